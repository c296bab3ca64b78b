/*
 * Runs the mobcrafter commands in a scripted game and checks their chat replies, the units they
 * place or remove, and the unit files they rewrite. File conversion runs on the loader's IO
 * executor, so those tests wait on it and tick before the reply appears. One test reads the game's
 * output stream for a reply that the command runner does not return.
 */
package net.mcreator.mobcrafter.command;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

class MobCrafterCommandsTest {
	@TempDir
	Path gameDir;

	@Test
	void summonUnownedPutsTheUnitTwoBlocksAheadAndEnemiesPatrol() {
		// The two factions differ only in case and name: the enemy unit starts on patrol, the
		// other on stay.
		Games.writeUnit(gameDir, "knight", "\"faction\":\"player\"");
		Games.writeUnit(gameDir, "orc", "\"faction\":\"Enemy\"");
		Main game = Games.start(gameDir);

		assertEquals(List.of("[chat] Summoned unowned unit: knight"), game.run("/mobcrafter summon_unowned knight"));
		StructureEntity knight = Games.unit(game, "knight");
		// The player faces south, so two blocks ahead of them lands the origin on 0, 64, 2.
		assertEquals(new BlockPos(0, 64, 2), knight.getOrigin(), "two blocks ahead of the player, who faces south");
		assertNull(knight.getOwnerUUID());
		assertEquals("stay", knight.getCurrentCommand());
		game.run("/mobcrafter summon_unowned knight");
		game.run("tick 60");
		StructureEntity other = Games.units(game).get(1);
		// The two knights are summoned on the same block; after 60 ticks they must have separated
		// yet stay near that block.
		assertTrue(knight.m_20182_().m_82557_(other.m_20182_()) > 0.25, "units summoned on one spot move apart");
		for (StructureEntity k : List.of(knight, other))
			assertTrue(k.m_20182_().m_82557_(new Vec3(0.5, 64, 2.5)) < 16, "but stay near the spot");

		// Facing west (yaw 90) from 10, 64, 10, two blocks ahead is x 8.
		game.run("tp 10 64 10 90 0");
		game.run("/mobcrafter summon_unowned orc");
		StructureEntity orc = Games.unit(game, "orc");
		assertEquals(new BlockPos(8, 64, 10), orc.getOrigin(), "ahead of a player facing west");
		assertEquals("patrol", orc.getCurrentCommand());

		assertEquals(List.of("[chat] Failed to load unit: nosuch"), game.run("/mobcrafter summon_unowned nosuch"));
	}

	@Test
	void cleanupRemovesOnlyOwnerlessUnitsInRange() {
		Games.writeUnit(gameDir, "knight", "");
		Main game = Games.start(gameDir);
		game.run("/mobcrafter summon_unowned knight");
		game.run("/mobcrafter summon_unowned knight");
		// An owned copy, built from the data of an unowned knight that was already summoned.
		StructureEntity owned = MobCrafterAPI.summonUnitFromData(game.server.m_129783_(), game.player, Games.unit(game, "knight").getUnitData());
		game.run("tp 100 64 100");
		game.run("/mobcrafter summon_unowned knight");
		game.run("tp 0 64 0");

		// Of the four units, only the two unowned ones near 0, 64, 0 lie within 16 blocks. The
		// unowned one at 100, 64, 100 and the owned one stay.
		List<String> out = game.run("/mobcrafter cleanup_unowned_units 16");

		assertEquals(List.of("[chat] Removed 2 unowned unit(s) within 16 blocks."), out, "in English");
		List<StructureEntity> left = Games.units(game);
		assertEquals(2, left.size());
		assertTrue(left.contains(owned), "an owned unit stays");
		assertTrue(left.stream().anyMatch(u -> u.m_20185_() > 50), "an ownerless unit out of range stays");
	}

	@Test
	void convertRewritesUnitFilesInVersionTwo() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		Games.writeUnit(gameDir, "orc", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Main game = Games.start(gameDir, out);
		Path knight = gameDir.resolve("config/mob_crafter/units/knight.json");
		// The written file has no formatVersion until it is converted.
		assertFalse(Files.readString(knight).contains("formatVersion"));

		game.run("/mobcrafter convert_units_to_v2");
		// The conversion runs on the IO executor. Waiting on an empty task there and then ticking
		// brings the result to chat.
		UnitConfigLoader.IO_EXECUTOR.submit(() -> null).get();
		assertEquals(List.of("[chat] convert_units_to_v2 done: ok=2 failed=0"), game.run("tick"));
		assertTrue(Files.readString(knight).contains("\"formatVersion\":2"));

		game.run("/mobcrafter convert_unit_to_v2 orc");
		UnitConfigLoader.IO_EXECUTOR.submit(() -> null).get();
		assertEquals(List.of("[chat] convert_unit_to_v2 done: orc"), game.run("tick"));
		game.run("/mobcrafter convert_unit_to_v2 gone");
		UnitConfigLoader.IO_EXECUTOR.submit(() -> null).get();
		// A missing unit file fails, and the reply names an IOException.
		assertTrue(game.run("tick").get(0).startsWith("[chat] convert_unit_to_v2 failed: gone (IOException"));
		// Chat trims what a player types, so a blank id comes only from another command source.
		game.server.m_129892_().m_230957_(game.player.m_20203_(), "mobcrafter convert_unit_to_v2    ");
		// This call bypasses game.run, so the reply is read from the captured output stream, line
		// separator included.
		assertTrue(out.toString().endsWith("[chat] unitId is empty" + System.lineSeparator()), out.toString());
	}

	@Test
	void playersBelowThePermissionLevelHaveNoMobcrafterCommand() {
		Main game = Games.start(gameDir);
		game.run("join bob");
		// Bob is below the permission level, so the command is not known to him at all.
		assertEquals("[chat bob] Unknown command", game.run("as bob /mobcrafter cleanup_unowned_units").get(0));
	}
}
