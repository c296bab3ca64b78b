// Stand-in for Minecraft's launcher (host, not rebuilt): the class the game starts from. It
// loads the mods as Forge would, starts the integrated server with one world and one operator
// player who logs in, and then reads the lines a player's input would produce, one per line.
// Argument: the game folder (default: the working directory).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class Main {
	private static Main current;
	private ServerPlayer actor;
	private final PrintStream out;
	private final List<String> printed = new ArrayList<>();
	public final MinecraftServer server;
	public final ServerPlayer player;
	public final Minecraft client;

	private Main(Path gameDir, PrintStream out) {
		current = this;
		this.out = out;
		FMLPaths.setGameDir(gameDir);
		ModLoader.loadMods().forEach(this::print);
		server = new MinecraftServer();
		client = Minecraft.start(server);
		for (ModConfig config : ModLoadingContext.get().getConfigs())
			if (config.getType() == ModConfig.Type.SERVER)
				config.getSpec().load();
		server.createCommands();
		ForgeChunkManager.validateTickets(server.m_129783_());
		MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
		player = login("Dev", true);
		client.sync(server.m_129783_(), player);
	}

	public static void main(String[] args) throws Exception {
		Main game = start(Paths.get(args.length > 0 ? args[0] : ""), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			game.run(line);
		System.exit(0);
	}

	/** Starts a new world in the game folder; the mods are loaded by the first start only. */
	public static Main start(Path gameDir, PrintStream out) {
		return new Main(gameDir, out);
	}

	private ServerPlayer login(String name, boolean op) {
		ServerLevel level = server.m_129783_();
		ServerPlayer p = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
		if (op)
			server.m_6846_().op(p.m_20148_());
		p.m_7678_(0.5, 64, 0.5, 0, 0);
		level.m_7967_(p);
		server.m_6846_().add(p);
		print(name + " joined the game");
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		return p;
	}

	/** Prints a line and keeps it for the caller of run. */
	public void print(String line) {
		printed.add(line);
		out.println(line);
	}

	/** A message that arrived at a player's client: the main player's plain, another's by name. */
	public static void print(Player to, String channel, String text) {
		if (current == null)
			return;
		String who = current.player == null || to.m_20148_().equals(current.player.m_20148_()) ? "" : " " + to.m_36316_().getName();
		current.print("[" + channel + who + "] " + text);
	}

	/** The player whose input is being played; the client of this process is theirs. */
	public static ServerPlayer actor() {
		return current == null ? null : current.actor != null ? current.actor : current.player;
	}

	/** Runs code with another player's input, as their client would (it sends as them). */
	public void runAs(ServerPlayer p, Runnable action) {
		ServerPlayer before = actor;
		actor = p;
		try {
			client.sync(server.m_129783_(), p);
			action.run();
		} finally {
			actor = before;
			client.sync(server.m_129783_(), actor());
		}
	}

	/** Runs one input line as the main player; returns what it printed. */
	public List<String> run(String line) {
		printed.clear();
		try {
			runAs(player, line.trim());
		} catch (RuntimeException e) {
			print("error: " + e);
		}
		return new ArrayList<>(printed);
	}

	private void runAs(ServerPlayer p, String line) {
		if (line.isEmpty())
			return;
		runAs(p, () -> runLine(p, line));
	}

	private void runLine(ServerPlayer p, String line) {
		if (line.startsWith("/")) {
			server.m_129892_().m_230957_(p.m_20203_(), line);
			return;
		}
		String[] w = line.split("\\s+");
		switch (w[0].toLowerCase(Locale.ROOT)) {
			case "tick" -> {
				int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
				for (int i = 0; i < n; i++) {
					server.tickServer();
					client.sync(server.m_129783_(), p);
					client.m_91398_();
				}
			}
			case "tp" -> p.m_7678_(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), w.length > 4 ? Float.parseFloat(w[4]) : p.m_146908_(),
					w.length > 5 ? Float.parseFloat(w[5]) : p.m_146909_());
			case "sneak" -> p.m_20260_("on".equalsIgnoreCase(w[1]));
			case "key" -> client.f_91066_.keys().stream().filter(k -> k.name().equals(w[1])).findFirst()
					.ifPresentOrElse(k -> k.m_7249_("down".equalsIgnoreCase(w[2])), () -> print("Unknown key: " + w[1]));
			case "entities" -> {
				for (Entity e : p.m_9236_().entities())
					if (e.m_20182_().m_82557_(p.m_20182_()) <= 64 * 64)
						print(describe(e));
			}
			case "give" -> {
				Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(w[1]));
				if (item == null)
					print("Unknown item: " + w[1]);
				else {
					// What the hand held moves on into the inventory.
					ItemStack held = p.m_21205_();
					p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, w.length > 2 ? Integer.parseInt(w[2]) : 1));
					p.m_150109_().m_36054_(held);
				}
			}
			case "setblock" -> {
				Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(w[4]));
				if (block == null)
					print("Unknown block: " + w[4]);
				else
					p.m_9236_().m_46597_(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), block.m_49966_());
			}
			case "use" -> {
				if (w.length == 1)
					useItem(p);
				else if (w[1].equals("entity"))
					useEntity(p, entity(p, w[2]));
				else if (w[1].equals("block"))
					useBlock(p, new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
				else
					print("Unknown line: " + line);
			}
			case "attack" -> {
				if (w.length == 1)
					MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(client.f_91074_));
				else if (w[1].equals("entity"))
					attackEntity(p, entity(p, w[2]));
				else if (w[1].equals("block")) {
					BlockPos pos = new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
					MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(client.f_91074_, pos));
					MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(p, pos));
				} else
					print("Unknown line: " + line);
			}
			case "screen" -> printScreen();
			case "frame" -> frame();
			case "particles" -> new java.util.TreeMap<>(server.m_129783_().particlesSent).forEach((type, n) -> print(type + "=" + n));
			case "click" -> {
				Screen.shiftDown = w[w.length - 1].equals("shift");
				try {
					if (w.length > 2 && !w[2].equals("shift")) {
						// A position on the screen: the left button goes down there and up again.
						double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]);
						screen().m_6375_(x, y, 0);
						screen().m_6348_(x, y, 0);
					} else {
						AbstractWidget widget = widget(Integer.parseInt(w[1]));
						widget.m_6375_(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0, 0);
					}
				} finally {
					Screen.shiftDown = false;
				}
			}
			case "scroll" -> screen().m_6050_(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
			case "type" -> {
				if (widget(Integer.parseInt(w[1])) instanceof EditBox box)
					box.type(line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
				else
					print("Widget " + w[1] + " takes no text");
			}
			case "close" -> {
				if (client.f_91080_ != null)
					client.f_91080_.m_7379_();
			}
			case "join" -> login(w[1], false);
			case "as" -> {
				ServerPlayer other = server.m_6846_().m_11255_(w[1]);
				if (other == null)
					print("No player " + w[1]);
				else
					runAs(other, line.substring(line.indexOf(w[1]) + w[1].length()).trim());
			}
			default -> print("Unknown line: " + line);
		}
	}

	/**
	 * One frame: each entity within 160 blocks of the client's player that has a renderer is drawn
	 * through it, camera-relative; printed per entity is what it drew: vertices into buffers,
	 * vertices drawn from vertex buffers, and the box the buffered ones span.
	 */
	private void frame() {
		LocalPlayer self = client.f_91074_;
		Vec3 cam = client.f_91063_.m_109153_().m_90583_();
		for (Entity e : List.copyOf(client.f_91073_.entities())) {
			EntityRenderer<Entity> renderer = client.renderer(e);
			if (renderer == null || e == self || e.m_20182_().m_82557_(cam) > 160 * 160 || !renderer.m_5523_(e, new Frustum(), cam.f_82479_, cam.f_82480_, cam.f_82481_))
				continue;
			PoseStack pose = new PoseStack();
			pose.m_85837_(e.m_20185_() - cam.f_82479_, e.m_20186_() - cam.f_82480_, e.m_20189_() - cam.f_82481_);
			MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
			VertexBuffer.drawnVertices = 0;
			renderer.m_7392_(e, e.m_146908_(), 1.0F, pose, buffer, 15728880);
			print(String.format(Locale.ROOT, "%d %s: %d vertices, %d from vertex buffers, box %s", e.m_19879_(), e.m_6095_(), buffer.vertices(), VertexBuffer.drawnVertices,
					buffer.bounds()));
		}
	}

	private Screen screen() {
		if (client.f_91080_ == null)
			throw new IllegalStateException("No screen is open");
		return client.f_91080_;
	}

	private List<AbstractWidget> widgets() {
		return screen().renderables().stream().filter(r -> r instanceof AbstractWidget).map(r -> (AbstractWidget) r).toList();
	}

	private AbstractWidget widget(int index) {
		return widgets().get(index);
	}

	/** The open screen: its widgets by index, then the text it drew. */
	private void printScreen() {
		Screen screen = client.f_91080_;
		if (screen == null) {
			print("No screen");
			return;
		}
		print("Screen " + screen.getClass().getSimpleName() + ": " + screen.m_96636_().getString());
		List<AbstractWidget> widgets = widgets();
		for (int i = 0; i < widgets.size(); i++) {
			AbstractWidget w = widgets.get(i);
			String value = w instanceof EditBox box ? " value=\"" + box.m_94155_() + "\"" : "";
			print(String.format(Locale.ROOT, "  [%d] %s \"%s\"%s%s%s", i, w.getClass().getSimpleName(), w.m_6035_() == null ? "" : w.m_6035_().getString(), value,
					w.f_93624_ ? "" : " hidden", w.f_93623_ ? "" : " inactive"));
		}
		GuiGraphics graphics = new GuiGraphics();
		screen.m_88315_(graphics, -1, -1, 0f);
		for (String t : graphics.text)
			print("  | " + t);
	}

	private static Entity entity(ServerPlayer p, String id) {
		Entity e = p.m_9236_().m_6815_(Integer.parseInt(id));
		if (e == null)
			throw new IllegalArgumentException("No entity " + id);
		return e;
	}

	/**
	 * A right-click in the air, with each hand until one acts: the client's pass, then the server's.
	 * An empty hand posts the client's RightClickEmpty, and the server hears nothing of it.
	 */
	private void useItem(ServerPlayer p) {
		for (InteractionHand hand : InteractionHand.values()) {
			boolean clientActed = useItem(client.f_91074_, hand).m_19077_();
			if (useItem(p, hand).m_19077_() || clientActed)
				return;
		}
	}

	private static InteractionResult useItem(Player player, InteractionHand hand) {
		if (player == null)
			return InteractionResult.PASS;
		if (player.m_21120_(hand).m_41619_()) {
			if (player.m_9236_().f_46443_)
				MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(player, hand));
			return InteractionResult.PASS;
		}
		PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
		if (MinecraftForge.EVENT_BUS.post(event))
			return event.getCancellationResult();
		return player.m_21120_(hand).m_41720_().m_7203_(player.m_9236_(), player, hand).m_19089_();
	}

	/**
	 * A right-click on a block's face toward the player: the block's own use unless sneaking with
	 * something in hand, else the held item's use on it; the client's pass, then the server's.
	 */
	private void useBlock(ServerPlayer p, BlockPos pos) {
		Direction face = p.m_20186_() >= pos.m_123342_() + 1 ? Direction.UP : Direction.m_122364_(p.m_146908_()).m_122424_();
		Vec3 at = Vec3.m_82512_(pos).m_82520_(face.m_122429_() * 0.5, face.m_122430_() * 0.5, face.m_122431_() * 0.5);
		BlockHitResult hit = new BlockHitResult(at, face, pos, false);
		for (InteractionHand hand : InteractionHand.values()) {
			boolean clientActed = useBlock(client.f_91074_, hand, hit).m_19077_();
			if (useBlock(p, hand, hit).m_19077_() || clientActed)
				return;
		}
	}

	private static InteractionResult useBlock(Player player, InteractionHand hand, BlockHitResult hit) {
		if (player == null)
			return InteractionResult.PASS;
		PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit);
		if (MinecraftForge.EVENT_BUS.post(event))
			return event.getCancellationResult();
		Level level = player.m_9236_();
		BlockState state = level.m_8055_(hit.m_82425_());
		boolean bothEmpty = player.m_21205_().m_41619_() && player.m_21206_().m_41619_();
		if (!player.m_6144_() || bothEmpty) {
			InteractionResult used = state.m_60734_().m_6227_(state, level, hit.m_82425_(), player, hand, hit);
			if (used.m_19077_())
				return used;
		}
		ItemStack stack = player.m_21120_(hand);
		return stack.m_41619_() ? InteractionResult.PASS : stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
	}

	/** A right-click on an entity, with each hand until one acts: the client's pass, then the server's. */
	private void useEntity(ServerPlayer p, Entity target) {
		for (InteractionHand hand : InteractionHand.values()) {
			boolean clientActed = interact(client.f_91074_, client.twin(target), hand).m_19077_();
			if (interact(p, target, hand).m_19077_() || clientActed)
				return;
		}
	}

	private static InteractionResult interact(Player player, Entity target, InteractionHand hand) {
		if (player == null || target == null)
			return InteractionResult.PASS;
		Vec3 at = player.m_20182_().m_82546_(target.m_20182_());
		PlayerInteractEvent.EntityInteractSpecific specific = new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, at);
		InteractionResult result = MinecraftForge.EVENT_BUS.post(specific) ? specific.getCancellationResult() : target.m_7111_(player, at, hand);
		if (result.m_19077_())
			return result;
		PlayerInteractEvent.EntityInteract plain = new PlayerInteractEvent.EntityInteract(player, hand, target);
		return MinecraftForge.EVENT_BUS.post(plain) ? plain.getCancellationResult() : player.m_36157_(target, hand);
	}

	/**
	 * A left-click on an entity: the attack is sent to the server, then the client's player
	 * attacks its twin (a client event that cancels stops the client's hit only); then the
	 * server's player attacks the entity.
	 */
	private void attackEntity(ServerPlayer p, Entity target) {
		if (client.f_91074_ != null && client.twin(target) != null)
			client.f_91074_.m_5706_(client.twin(target));
		p.m_5706_(target);
	}

	/** id, type, what the entity saves as text or UUIDs (its own data), position, health */
	private static String describe(Entity e) {
		CompoundTag tag = e.m_20240_(new CompoundTag());
		StringBuilder saved = new StringBuilder();
		for (String key : tag.m_128431_()) {
			if (List.of("UUID", "CustomName").contains(key))
				continue;
			if (tag.m_128425_(key, Tag.TAG_STRING) && !tag.m_128461_(key).isEmpty())
				saved.append(' ').append(key).append('=').append(tag.m_128461_(key));
			else if (tag.m_128403_(key))
				saved.append(' ').append(key).append('=').append(tag.m_128342_(key));
		}
		String health = e instanceof LivingEntity l ? String.format(Locale.ROOT, " health=%.1f", l.m_21223_()) : "";
		return String.format(Locale.ROOT, "%d %s%s pos=(%.1f, %.1f, %.1f)%s", e.m_19879_(), e.m_6095_(), saved, e.m_20185_(), e.m_20186_(), e.m_20189_(), health);
	}
}
