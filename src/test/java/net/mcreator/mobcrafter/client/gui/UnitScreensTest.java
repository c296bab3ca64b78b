/*
 * Drives the summon core, cloner and commander wand screens in a scripted game started in a
 * temporary directory. Text commands such as "give", "use", "click" and "type" act as the player,
 * and "screen" prints the open screen's lines. The checks read those lines, the chat replies, the
 * unit files on disk and the entities in the world. Unit lists reach the screen off the server
 * thread, so settle runs between opening a screen and reading it.
 */
package net.mcreator.mobcrafter.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.client.main.Main;

class UnitScreensTest {
	@TempDir
	Path gameDir;

	/** Lets the unit list the screen asked for arrive: it is loaded off the server thread. */
	private static List<String> settle(Main game) throws Exception {
		// Waits on an empty task sent to the executor that loads units, then ticks once so the
		// loaded list can reach the screen before its lines are returned.
		UnitConfigLoader.IO_EXECUTOR.submit(() -> null).get();
		game.run("tick");
		return game.run("screen");
	}

	@Test
	void theSummonCoreListsSummonsRenamesAndDeletesUnits() throws Exception {
		Main game = Games.start(gameDir);
		Games.writeUnit(gameDir, "knight", "\"meleeEnabled\":true,\"meleeDamage\":6,\"ownerUuid\":\"" + game.player.m_20148_() + "\"");
		game.run("give minecraft:emerald 1");
		game.run("give mob_crafter:summoncore");
		game.run("use");
		List<String> screen = settle(game);
		assertTrue(screen.contains("  | knight"), screen.toString());
		// The unit costs 3 emeralds but the player holds only 1, so the first summon click must
		// fail and spawn nothing.
		assertTrue(screen.contains("  | Cost: 3 emeralds"), screen.toString());

		assertEquals(List.of("[chat] Not enough emeralds (3 needed)."), game.run("click 3"));
		assertTrue(Games.units(game).isEmpty());

		// A fresh core and 5 more emeralds make 6 in all, enough for the summon.
		game.run("close");
		game.run("give minecraft:emerald 5");
		game.run("give mob_crafter:summoncore");
		game.run("use");
		settle(game);
		game.run("click 3");
		StructureEntity knight = Games.unit(game, "knight");
		assertNotNull(knight);
		assertEquals(game.player.m_20148_(), knight.getOwnerUUID());
		assertTrue(knight.m_20189_() > game.player.m_20189_(), "in front of the player, who faces south");
		assertEquals(3, Games.emeralds(game.player), "1 + 5 emeralds less the cost of 3");

		game.run("type 1 Sir Knight");
		// The new name is on disk as soon as the click returns, but the list shows it only after a
		// settle.
		assertEquals(List.of("[chat] Unit renamed to Sir Knight."), game.run("click 2"));
		assertEquals("Sir Knight", UnitConfigLoader.loadUnitFromDisk("knight").displayName);
		assertTrue(settle(game).contains("  | Sir Knight"), "the list follows");

		// Once the only unit is deleted, the list falls back to its empty-state line.
		assertEquals(List.of("[chat] Unit deleted: knight"), game.run("click 4"));
		assertTrue(settle(game).contains("  | No units available."));
	}

	@Test
	void theClonerClonesTheSelectedUnitForTwoEmeralds() throws Exception {
		Main game = Games.start(gameDir);
		game.run("give mob_crafter:cloner");
		game.run("use");
		assertEquals(List.of("[chat] No unit selected."), game.run("click 1"), "an empty library");
		game.run("close");

		Games.writeUnit(gameDir, "knight", "");
		game.run("give minecraft:emerald 3");
		game.run("give mob_crafter:cloner");
		game.run("use");
		game.run("click 1");
		assertNotNull(Games.unit(game, "knight"));
		// 3 emeralds less the clone price of 2.
		assertEquals(1, Games.emeralds(game.player));
	}

	@Test
	void theCommanderWandScreenCommandsTheUnitsWithinSixteenBlocks() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		Main game = Games.start(gameDir);
		StructureEntity near = MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), game.player, "knight");
		StructureEntity far = MobCrafterAPI.summonUnit(game.server.m_129783_(), new net.minecraft.core.BlockPos(40, 64, 40), near.getUnitData(), game.player.m_20148_());
		game.run("give mob_crafter:commander_wand");
		game.run("use");
		List<String> screen = game.run("screen");
		// The first line names the screen class and title, and the next five hold the buttons in
		// the order the loop checks them.
		assertEquals("Screen GuiunitcontrolScreen: Unit Control", screen.get(0));

		List<String> labels = List.of("Follow", "Follow+", "Stay", "Guard", "Patrol");
		List<String> commands = List.of("follow", "follow_aggressive", "stay", "guard", "patrol");
		for (int i = 0; i < labels.size(); i++) {
			assertTrue(screen.get(i + 1).contains("\"" + labels.get(i) + "\""), screen.toString());
			game.run("click " + i);
			assertEquals(commands.get(i), near.getCurrentCommand());
			assertEquals("stay", far.getCurrentCommand(), "beyond 16 blocks");
			game.run("tick 20");
		}
	}
}
