// Stand-in for Minecraft's client (host, not rebuilt). It draws nothing: it keeps a client level
// whose entities mirror the server's (position, rotation, motion, health, synced data, names,
// held items, riding) and whose player is the twin of the player whose input is being played.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
	private static Minecraft instance;
	/** The size screens are laid out in (the window in GUI pixels). */
	public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360;
	/** level, player */
	public ClientLevel f_91073_;
	public LocalPlayer f_91074_;
	/** font, screen */
	public final Font f_91062_ = new Font();
	public Screen f_91080_;
	/** options */
	public final net.minecraft.client.Options f_91066_ = new net.minecraft.client.Options();
	private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window(GUI_WIDTH, GUI_HEIGHT);
	/** The integrated server this client plays on. */
	public net.minecraft.server.MinecraftServer server;

	/** getInstance */
	public static Minecraft m_91087_() {
		return instance;
	}

	/** Starts the client for a new world. */
	public static Minecraft start(net.minecraft.server.MinecraftServer server) {
		instance = new Minecraft();
		instance.server = server;
		instance.f_91073_ = new ClientLevel(server.m_129783_());
		return instance;
	}

	/** The tints and renderers the mods registered at client setup. */
	public static final net.minecraft.client.color.block.BlockColors BLOCK_COLORS = new net.minecraft.client.color.block.BlockColors();
	public static final net.minecraft.client.color.item.ItemColors ITEM_COLORS = new net.minecraft.client.color.item.ItemColors();
	public static final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> RENDERERS = new java.util.HashMap<>();
	private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();
	private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
	/** gameRenderer */
	public final net.minecraft.client.renderer.GameRenderer f_91063_ = new net.minecraft.client.renderer.GameRenderer();

	private final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> renderers = new java.util.HashMap<>();

	/** The renderer bound to an entity type, made once; null when none is. */
	@SuppressWarnings("unchecked")
	public <T extends Entity> net.minecraft.client.renderer.entity.EntityRenderer<T> renderer(T entity) {
		net.minecraft.client.renderer.entity.EntityRendererProvider<?> provider = RENDERERS.get(entity.m_6095_());
		if (provider == null)
			return null;
		return (net.minecraft.client.renderer.entity.EntityRenderer<T>) renderers.computeIfAbsent(entity.m_6095_(),
				t -> provider.m_174009_(new net.minecraft.client.renderer.entity.EntityRendererProvider.Context()));
	}

	/** getBlockRenderer */
	public net.minecraft.client.renderer.block.BlockRenderDispatcher m_91289_() {
		return blockRenderer;
	}

	/** renderBuffers */
	public net.minecraft.client.renderer.RenderBuffers m_91269_() {
		return renderBuffers;
	}

	/** getBlockColors */
	public net.minecraft.client.color.block.BlockColors m_91298_() {
		return BLOCK_COLORS;
	}

	/** getLanguageManager */
	public net.minecraft.client.resources.language.LanguageManager m_91102_() {
		return net.minecraft.client.resources.language.LanguageManager.INSTANCE;
	}

	/** getWindow */
	public com.mojang.blaze3d.platform.Window m_91268_() {
		return window;
	}

	/** getConnection */
	public net.minecraft.client.multiplayer.ClientPacketListener m_91403_() {
		return new net.minecraft.client.multiplayer.ClientPacketListener(server);
	}

	/** setScreen: the old one is removed, the new one laid out */
	public void m_91152_(Screen screen) {
		if (f_91080_ != null)
			f_91080_.m_7861_();
		f_91080_ = screen;
		if (screen != null)
			screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
	}

	/** The client twin of a server entity, or null. */
	public Entity twin(Entity server) {
		return server == null ? null : f_91073_.m_6815_(server.m_19879_());
	}

	/** Brings the client level in step with the server level; the actor's twin is the player. */
	public void sync(ServerLevel server, ServerPlayer actor) {
		f_91073_.setGameTime(server.m_46467_());
		for (Entity e : List.copyOf(f_91073_.entities()))
			if (server.m_6815_(e.m_19879_()) == null)
				f_91073_.removeEntity(e);
		for (Entity s : List.copyOf(server.entities())) {
			Entity c = f_91073_.m_6815_(s.m_19879_());
			if (c == null) {
				c = s instanceof Player p ? new LocalPlayer(f_91073_, p.m_36316_()) : s.m_6095_().m_20615_(f_91073_);
				if (c == null)
					continue;
				c.m_20234_(s.m_19879_());
				c.m_20084_(s.m_20148_());
				f_91073_.m_7967_(c);
			}
			copy(s, c);
		}
		for (Entity s : server.entities()) {
			Entity c = twin(s), v = twin(s.m_20202_());
			if (c != null && c.m_20202_() != v) {
				c.m_8127_();
				if (v != null)
					c.m_7998_(v, true);
			}
		}
		f_91074_ = (LocalPlayer) twin(actor);
	}

	private static void copy(Entity s, Entity c) {
		c.m_7678_(s.m_20185_(), s.m_20186_(), s.m_20189_(), s.m_146908_(), s.m_146909_());
		c.f_19859_ = s.f_19859_;
		c.m_20256_(s.m_20184_());
		c.m_6593_(s.m_8077_());
		c.m_20260_(s.m_6144_());
		c.m_20088_().copyFrom(s.m_20088_());
		if (s instanceof LivingEntity ls && c instanceof LivingEntity lc) {
			lc.m_21153_(ls.m_21223_());
			lc.f_20883_ = ls.f_20883_;
			lc.f_20885_ = ls.f_20885_;
			for (InteractionHand h : InteractionHand.values())
				lc.m_21008_(h, ls.m_21120_(h));
		}
	}

	/** tick: Forge's client tick events around the open screen's and the client entities' tick */
	public void m_91398_() {
		MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
		if (f_91080_ != null)
			f_91080_.m_86600_();
		for (Entity e : new ArrayList<>(f_91073_.entities()))
			if (f_91073_.entities().contains(e))
				e.m_8119_();
		MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
	}
}
