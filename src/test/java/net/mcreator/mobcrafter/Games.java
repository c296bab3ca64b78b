package net.mcreator.mobcrafter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.mcreator.mobcrafter.client.gui.UnitEditorClient;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.client.main.Main;

/** Starts worlds for the tests and writes the unit files they use. */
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
}
