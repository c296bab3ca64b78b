/*
 * Checks how UnitConfigLoader keeps units on disk under config/mob_crafter/units. Each test starts
 * a game in a temporary directory and invalidates the all-units cache. saveUnit writes
 * formatVersion 2 JSON with a block palette, and loadAllUnits lists units while recording
 * unreadable files in CORRUPTED_UNIT_ERRORS instead of throwing. loadUnitFromDisk reads one unit,
 * taking its category from the subfolder and its limbs from a sidecar file, and deleteUnit removes
 * it.
 */
package net.mcreator.mobcrafter.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

class UnitConfigLoaderTest {
	@TempDir
	Path gameDir;
	Path unitsDir;

	@BeforeEach
	void start() {
		Main.start(gameDir, new PrintStream(new ByteArrayOutputStream()));
		// The cache is static, so without this a list from an earlier test's directory could be
		// returned.
		UnitConfigLoader.invalidateAllUnitsCache();
		unitsDir = gameDir.resolve("config/mob_crafter/units");
	}

	static UnitData golem() {
		UnitData data = new UnitData("golem", "Stone Golem", 0, 64, 0);
		data.blocks.add(new UnitBlockDef(new BlockPos(0, 0, 0), new ResourceLocation("minecraft:stone")));
		data.blocks.add(new UnitBlockDef(new BlockPos(0, 1, 0), new ResourceLocation("minecraft:stone")));
		// Only this block carries a block-state string, which the load must keep.
		data.blocks.add(new UnitBlockDef(new BlockPos(0, 2, 0), new ResourceLocation("minecraft:oak_stairs"), "facing=north"));
		return data;
	}

	@Test
	void savesListsLoadsAndDeletesAUnit() throws Exception {
		UnitConfigLoader.saveUnit(golem());

		Path file = unitsDir.resolve("golem.json");
		assertTrue(Files.exists(file));
		JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		assertEquals(2, json.get("formatVersion").getAsInt());
		// Two palette entries cover three blocks because both stone blocks share one.
		assertEquals(2, json.getAsJsonObject("blocks").getAsJsonArray("palette").size(), "stone is stored once");
		assertEquals(12, json.getAsJsonObject("blocks").getAsJsonArray("instances").size());

		List<UnitData> all = UnitConfigLoader.loadAllUnits();
		assertEquals(List.of("golem"), all.stream().map(u -> u.id).toList());

		UnitData loaded = UnitConfigLoader.loadUnitFromDisk("golem");
		assertEquals("Stone Golem", loaded.displayName);
		assertEquals(3, loaded.blocks.size());
		assertEquals("facing=north", loaded.blocks.get(2).blockState);
		// Blocks at y 0, 1 and 2 give a height of 3.
		assertEquals(3, loaded.sizeY);
		// The golem sets neither an arm nor a cost, so these values come from the load.
		assertEquals("right", loaded.mainArm);
		assertTrue(loaded.costEmeralds >= 1);

		assertTrue(UnitConfigLoader.deleteUnit("golem"));
		assertFalse(Files.exists(file));
		assertTrue(UnitConfigLoader.loadAllUnits().isEmpty());
		// A second delete finds no file and returns false.
		assertFalse(UnitConfigLoader.deleteUnit("golem"));
	}

	@Test
	void aListReadWhileAUnitIsSavedIsNotKept() throws Exception {
		Files.createDirectories(unitsDir);
		Path slow = unitsDir.resolve("slow.json"); // a pipe: reading it waits until it is written
		// mkfifo needs a Unix-like system; the named pipe stalls loadAllUnits in the middle of its
		// directory read.
		new ProcessBuilder("mkfifo", slow.toString()).start().waitFor();
		CompletableFuture<List<UnitData>> reading = CompletableFuture.supplyAsync(UnitConfigLoader::loadAllUnits);
		// Opening the write end waits for the reader, so the golem is saved while the listing is
		// still in progress.
		try (OutputStream pipe = Files.newOutputStream(slow)) { // opens once the list reaches the pipe
			UnitConfigLoader.saveUnit(golem());
			pipe.write("{}".getBytes());
		}
		// The pipe is deleted only after the stalled read has finished.
		reading.get();
		Files.delete(slow);
		// The listing that overlapped the save must not be cached, or the golem would be missing
		// from this fresh listing.
		assertEquals(List.of("golem"), UnitConfigLoader.loadAllUnits().stream().map(u -> u.id).toList(), "the unit saved meanwhile is listed");
	}

	@Test
	void aCorruptFileIsReportedNotThrown() throws Exception {
		UnitConfigLoader.saveUnit(golem());
		// Cut-off JSON makes this file unreadable.
		Files.writeString(unitsDir.resolve("broken.json"), "{ \"id\": \"broken\", ");
		UnitConfigLoader.invalidateAllUnitsCache();

		List<UnitData> all = UnitConfigLoader.loadAllUnits();

		assertEquals(List.of("golem"), all.stream().map(u -> u.id).toList());
		assertTrue(UnitConfigLoader.CORRUPTED_UNIT_ERRORS.containsKey("broken"), UnitConfigLoader.CORRUPTED_UNIT_ERRORS.toString());
		// Unlike the listing, a single-unit load throws when the file does not exist.
		assertThrows(java.io.IOException.class, () -> UnitConfigLoader.loadUnitFromDisk("missing"));
	}

	@Test
	void subfoldersGiveTheCategoryAndLimbsComeFromTheSidecar() throws Exception {
		Files.createDirectories(unitsDir.resolve("monsters"));
		// The unit sits in the monsters subfolder and names itself with the display_name key.
		Files.writeString(unitsDir.resolve("monsters/orc.json"), "{\"id\":\"orc\",\"display_name\":\"Orc\",\"blocks\":[{\"dx\":0,\"dy\":0,\"dz\":0,\"blockId\":\"minecraft:dirt\"}]}");
		Files.writeString(unitsDir.resolve("monsters/orc_limbs.json"), "{\"leftArm\":{\"axis\":\"Z\",\"blocks\":[{\"x\":0,\"y\":0,\"z\":0}]}}");

		UnitData orc = UnitConfigLoader.loadUnitFromDisk("orc");

		assertEquals("monsters", orc.category);
		assertEquals("Orc", orc.displayName);
		// The axis and blocks come from the orc_limbs.json sidecar next to the unit file.
		assertEquals("Z", orc.limbs.leftArm.axis);
		assertEquals(1, orc.limbs.leftArm.blocks.size());

		// Saving folds the sidecar into the unit file and removes it.
		UnitConfigLoader.saveUnit(orc);
		assertFalse(Files.exists(unitsDir.resolve("monsters/orc_limbs.json")));
		assertTrue(Files.readString(unitsDir.resolve("monsters/orc.json")).contains("\"limbs\""));
	}
}
