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

	/** getInstance */
	public static Minecraft m_91087_() {
		return instance;
	}

	/** Starts the client for a new world. */
	public static Minecraft start() {
		instance = new Minecraft();
		instance.f_91073_ = new ClientLevel();
		return instance;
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
					c.m_20329_(v);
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

	/** tick: the client entities tick, the players excepted (they move by input). */
	public void m_91398_() {
		for (Entity e : new ArrayList<>(f_91073_.entities()))
			if (!(e instanceof Player) && f_91073_.entities().contains(e))
				e.m_8119_();
	}
}
