package net.mcreator.mobcrafter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.mcreator.mobcrafter.client.gui.UnitEditorClient;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Starts worlds for the tests, writes the unit files they use and plays the players' parts. */
public final class Games {
	private Games() {
	}

	/** A new world in its own game folder; what the client cached from other worlds is dropped. */
	public static Main start(Path gameDir) {
		return start(gameDir, OutputStream.nullOutputStream());
	}

	/** A new world whose printed lines also go to the given stream. */
	public static Main start(Path gameDir, OutputStream out) {
		Main game = Main.start(gameDir, new PrintStream(out, true));
		UnitConfigLoader.invalidateAllUnitsCache();
		UnitSyncCache.clearClientUnits();
		UnitEditorClient.applyServerUnitList(null, null);
		return game;
	}

	/**
	 * Lets the IO thread finish its work. The server thread keeps ticking meanwhile, as in the game,
	 * since that work may wait for it. Returns what those ticks printed.
	 */
	public static List<String> awaitIo(Main game, String tick) throws Exception {
		List<String> out = new ArrayList<>();
		Future<?> io = UnitConfigLoader.IO_EXECUTOR.submit(() -> null);
		while (true) {
			try {
				io.get(20, TimeUnit.MILLISECONDS);
				return out;
			} catch (TimeoutException e) {
				out.addAll(game.run(tick));
			}
		}
	}

	/** A unit file: a two-block stone figure plus the given JSON fields (without braces). */
	public static void writeUnit(Path gameDir, String id, String fields) {
		String json = "{\"id\":\"" + id + "\",\"displayName\":\"" + id + "\",\"movementType\":\"walk\","
				+ "\"blocks\":[{\"dx\":0,\"dy\":0,\"dz\":0,\"blockId\":\"minecraft:stone\"},{\"dx\":0,\"dy\":1,\"dz\":0,\"blockId\":\"minecraft:stone\"}]"
				+ (fields.isEmpty() ? "" : "," + fields) + "}";
		try {
			Path dir = gameDir.resolve("config/mob_crafter/units");
			Files.createDirectories(dir);
			Files.writeString(dir.resolve(id + ".json"), json);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		UnitConfigLoader.invalidateAllUnitsCache();
	}

	public static List<StructureEntity> units(Main game) {
		return game.server.m_129783_().entities().stream().filter(e -> e instanceof StructureEntity).map(e -> (StructureEntity) e).toList();
	}

	public static StructureEntity unit(Main game, String unitId) {
		return units(game).stream().filter(u -> unitId.equals(u.getUnitId())).findFirst().orElse(null);
	}

	/** Another player joins the world. */
	public static ServerPlayer join(Main game, String name) {
		game.run("join " + name);
		return game.server.m_6846_().m_11255_(name);
	}

	/** Sends a message from the player's client; returns what the game printed to out meanwhile. */
	public static String send(Main game, ByteArrayOutputStream out, ServerPlayer from, Object message) {
		out.reset();
		game.runAs(from, () -> MobCrafterMod.PACKET_HANDLER.sendToServer(message));
		return out.toString(StandardCharsets.UTF_8);
	}

	/** What the game printed to out since the last call. */
	public static String said(ByteArrayOutputStream out) {
		String s = out.toString(StandardCharsets.UTF_8);
		out.reset();
		return s;
	}

	/** How many of the item the player has, in all slots. */
	public static int count(ServerPlayer player, Item item) {
		Inventory inv = player.m_150109_();
		int n = 0;
		for (int i = 0; i < inv.m_6643_(); i++)
			if (inv.m_8020_(i).m_150930_(item))
				n += inv.m_8020_(i).m_41613_();
		return n;
	}

	public static int emeralds(ServerPlayer player) {
		return count(player, Items.f_42616_);
	}

	public static Zombie zombie(Main game, double x, double z) {
		ServerLevel level = game.server.m_129783_();
		Zombie zombie = EntityType.f_20501_.m_20615_(level);
		zombie.m_6034_(x, 64, z);
		level.m_7967_(zombie);
		return zombie;
	}
}
