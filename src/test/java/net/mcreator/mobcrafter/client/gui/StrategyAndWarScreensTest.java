/*
 * Plays the strategy document and war declaration screens in a test game, clicking buttons by
 * index and reading the printed screen lines. start writes a knight unit, boots the game and
 * clears client perk state and the player's rate limit. leader summons a commanding knight and
 * names its squad over the editor channel. open uses the document and waits for unit data read off
 * the server thread. The tests check that bought perks and points change the training record and
 * the leader's health, that abilities, fire modes and recalls apply, and that declared war turns a
 * knight against a player and his units.
 */
package net.mcreator.mobcrafter.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.RequestRateLimiter;
import net.mcreator.mobcrafter.network.SquadSetupPacket;
import net.mcreator.mobcrafter.security.WarDeclarationData;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

class StrategyAndWarScreensTest {
	@TempDir
	Path gameDir;
	/**
	 * game is set by start or directly by a test; dev and training are set only by start, so the
	 * war test, which skips start, leaves them null.
	 */
	private Main game;
	private UUID dev;
	private LeaderTrainingSavedData training;

	/**
	 * The unit file is written before the game boots, so the first lookup of units finds the
	 * knight.
	 */
	private void start() {
		Games.writeUnit(gameDir, "knight", "\"meleeEnabled\":true,\"meleeDamage\":6,\"rangedEnabled\":true");
		game = Games.start(gameDir);
		dev = game.player.m_20148_();
		training = LeaderTrainingSavedData.get(game.server.m_129783_());
		// These two are static state, cleared so a previous test's perk view or request times do
		// not carry over.
		LeaderPerkClientState.clear();
		RequestRateLimiter.clearForPlayer(dev);
	}

	/** A knight that leads the squad, which is set up with the given names. */
	private StructureEntity leader(long squad, String squadName, String leaderName) throws Exception {
		StructureEntity u = MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), game.player, "knight");
		// Role 0 together with the commander flag makes this knight the squad's leader, whose
		// training the screens show.
		u.setSquadId(squad);
		u.setSquadRole((byte) 0);
		u.setCommander(true);
		// The names go through the client channel so the server handler stores them, as a screen
		// would.
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadSetupPacket(u.m_19879_(), squadName, leaderName));
		return u;
	}

	/** Opens the strategy document and lets the unit data it asked for arrive: it is read off the server thread. */
	private List<String> open() throws Exception {
		game.run("give mob_crafter:strategy_document");
		game.run("use");
		// The first tick sends the open and data requests. Waiting on an empty task submitted to
		// the IO executor waits out the reads queued ahead of it, and the next tick lets their
		// results reach the screen.
		game.run("tick");
		UnitConfigLoader.IO_EXECUTOR.submit(() -> null).get();
		game.run("tick");
		return game.run("screen");
	}

	/** Clicks a squad in the list; the perk view is asked for at most every 100 ms. */
	private List<String> select(int index) {
		// Cleared before each click so a second select within 100 ms still gets its perk view.
		RequestRateLimiter.clearForPlayer(dev);
		game.run("click " + index);
		game.run("tick");
		return game.run("screen");
	}

	private List<String> clickAndShow(String... clicks) {
		// All clicks are sent before a single tick, so the screen shown reflects all of them.
		for (String c : clicks)
			game.run("click " + c);
		game.run("tick");
		return game.run("screen");
	}

	@Test
	void theStrategyDocumentTrainsTheSelectedSquadsLeader() throws Exception {
		start();
		leader(21L, "Red", "Rex");
		StructureEntity max = leader(22L, "Blue", "Max");
		// Experience for level 7 goes to squad 22 only. The screen then shows Max at Lv.7 with 6
		// points, while Rex stays at Lv.1 with 0.
		training.addExp100(dev, 22L, LeaderTrainingRecord.requiredTotalExp100ForLevel(7));
		float hp = max.m_21233_();

		List<String> screen = open();
		assertEquals("Screen GuistrategydocumentScreen: Strategy Document", screen.get(0));
		// Red, listed first as button 0, starts selected, which the screen marks with "> ".
		assertTrue(screen.containsAll(List.of("  [0] Button \"> Red\"", "  [1] Button \"Blue\"", "  | Leader: Rex", "  | Lv.1  Points: 0")), screen.toString());

		screen = select(1);
		assertTrue(screen.containsAll(List.of("  [1] Button \"> Blue\"", "  | Leader: Max", "  | Lv.7  Points: 6", "  | Vanguard Heart", "  | HP: 40 + 0 = 40")),
				screen.toString());

		// 14 picks Vanguard Heart and 26 buys it. Points drop from 6 to 5, HP goes from 40 to 50,
		// and the leader's max health rises by the same 10.
		screen = clickAndShow("14", "26");
		assertTrue(screen.containsAll(List.of("  [14] Button \"Vanguard Heart Lv.1/5\"", "  | Lv.7  Points: 5", "  | HP: 40 + 10 = 50", "  | Purchased")),
				screen.toString());
		LeaderTrainingRecord rec = training.get(dev, 22L);
		assertEquals(Map.of("vanguard_heart", 1), rec.perkLevels);
		assertEquals(hp + 10f, max.m_21233_());

		// 22 to 25 spend one point each on HP, melee, ranged and speed. From 5 points that leaves
		// 1 unspent, and the one HP point adds 2, so the total goes from 50 to 52.
		screen = clickAndShow("22", "23", "24", "25");
		assertTrue(screen.containsAll(List.of("  | HP: 40 + 12 = 52", "  | Unspent points: 1", "  | Point spent")), screen.toString());
		assertEquals(List.of(1, 1, 1, 1, 1), List.of(rec.hpPoints, rec.meleePoints, rec.rangedPoints, rec.speedPoints, rec.unspentPoints));
		assertEquals(hp + 12f, max.m_21233_());
		assertNull(training.get(dev, 21L).perkLevels.get("vanguard_heart"), "the other squad's leader is untouched");

		// The last point is spent elsewhere while the screen still shows it.
		rec.unspentPoints = 0;
		// With the record at 0 points, buying Sharp Blade through 15 and 26 is refused. The screen
		// then shows 0 points and the perk still available, and perkLevels is unchanged.
		screen = clickAndShow("15", "26");
		assertTrue(screen.containsAll(List.of("  | Not enough points", "  | Lv.7  Points: 0", "  [15] Button \"Sharp Blade Available\"")), screen.toString());
		assertEquals(Map.of("vanguard_heart", 1), rec.perkLevels);
	}

	@Test
	void theStrategyDocumentSavesAbilitiesAndRangedSettingsAndRecallsTheSquad() throws Exception {
		start();
		StructureEntity rex = leader(23L, "Red", "Rex");
		StructureEntity max = leader(24L, "Blue", "Max");
		open();
		// Read before any click; the later checks on rec rely on it reflecting what the clicks
		// change.
		LeaderTrainingRecord rec = training.get(dev, 23L);

		// The clicks 12, 30 and 29 leave exactly one ability, triggered by ENEMY_COUNT_ABOVE and
		// shown on button 30 as "1+ enemies...".
		List<String> screen = clickAndShow("12", "30", "29");
		assertEquals(List.of("ENEMY_COUNT_ABOVE"), rec.specialAbilities.stream().map(a -> a.triggerType).toList());
		assertTrue(screen.contains("  [30] Button \"1+ enemies...\""), screen.toString());

		// After 13 and 67, the clicks 69 and 62 set the secondary fire mode to SPREAD. After 68
		// the same two clicks set the tertiary mode to ARC and leave the secondary one at SPREAD.
		clickAndShow("13", "67");
		screen = clickAndShow("69", "62");
		assertEquals("SPREAD", rec.secondaryRangedConfig.fireMode);
		assertTrue(screen.containsAll(List.of("  [69] Button \"Spread\"", "  | Ranged settings updated")), screen.toString());
		clickAndShow("68");
		screen = clickAndShow("69", "62");
		assertEquals("ARC", rec.tertiaryRangedConfig.fireMode);
		assertEquals("SPREAD", rec.secondaryRangedConfig.fireMode);
		assertTrue(screen.contains("  [69] Button \"Arc\""), screen.toString());

		game.run("tp 30 64 30");
		// A plain click on 28 sets Rex to follow_aggressive; 300 ticks later he must stand within
		// 8 blocks of the player at 30 64 30.
		assertEquals(List.of("[action bar] Recalled 1 unit(s)."), game.run("click 28"));
		assertEquals("follow_aggressive", rex.getCurrentCommand());
		game.run("tick 300");
		assertTrue(rex.m_20182_().m_82554_(game.player.m_20182_()) < 8, "the leader came: " + rex.m_20182_());

		select(1);
		game.run("tp -30 64 -30");
		game.run("give minecraft:emerald 1");
		// With Blue selected, a shift-click on 28 is the emergency recall. It teleports Max to
		// within 4 blocks and costs the single emerald given, leaving the main hand empty.
		assertEquals(List.of("[action bar] Emergency recall: teleported 1 unit(s)."), game.run("click 28 shift"));
		assertTrue(max.m_20182_().m_82554_(game.player.m_20182_()) < 4, "teleported: " + max.m_20182_());
		assertTrue(game.player.m_21205_().m_41619_(), "the emerald is paid");
	}

	@Test
	void theWarDeclarationScreenTogglesWarAndTheUnitsFollowIt() throws Exception {
		// This test does not call start, so this knight has melee only.
		Games.writeUnit(gameDir, "knight", "\"meleeEnabled\":true");
		Games.writeUnit(gameDir, "dummy", "");
		game = Games.start(gameDir);
		StructureEntity knight = MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), game.player, "knight");
		knight.setCurrentCommand("follow_aggressive");
		game.run("join bob");
		game.run("join alice");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		WarDeclarationData wars = WarDeclarationData.get(game.server);
		game.run("tick 40"); // the knight settles in its slot beside the owner, then bob stands 2 blocks from it
		// Locale.ROOT keeps the decimal separator a dot, so the tp command parses whatever the
		// default locale is.
		game.run(String.format(Locale.ROOT, "as bob tp %.2f 64 %.2f", knight.m_20185_() + 2, knight.m_20189_()));

		game.run("give mob_crafter:war_declaration_document");
		game.run("use");
		List<String> screen = game.run("screen");
		assertEquals("Screen GuiwardeclarationScreen: War Declaration", screen.get(0));
		// Each other player is a toggle, alice at 1 and bob at 2, both OFF; button 3 is hidden.
		assertTrue(screen.containsAll(List.of("  [1] Button \"[OFF] alice\"", "  [2] Button \"[OFF] bob\"", "  [3] Button \"-\" hidden")), screen.toString());
		game.run("tick 40");
		// 20 is a player's full health; standing 2 blocks from a follow_aggressive knight for 40
		// ticks leaves bob untouched while no war is declared.
		assertEquals(20f, bob.m_21223_(), "no war, no fight");

		assertEquals(List.of("[action bar] You declared war on bob."), game.run("click 2"));
		assertTrue(wars.isDeclared(game.player.m_20148_(), bob.m_20148_()));
		// The button label updates only after a tick.
		game.run("tick");
		assertTrue(game.run("screen").contains("  [2] Button \"[ON] bob\""));
		game.run("tick 100");
		float hurt = bob.m_21223_();
		assertTrue(hurt < 20f, "the knight attacks bob");

		assertEquals(List.of("[action bar] You withdrew your war declaration against bob."), game.run("click 2"));
		game.run("tick");
		assertTrue(game.run("screen").contains("  [2] Button \"[OFF] bob\""));
		game.run("tick 40");
		// Withdrawing stops the attacks: 40 ticks later bob's health still equals the value read
		// right after the fighting.
		assertEquals(hurt, bob.m_21223_(), "and stops once the war is withdrawn");

		// bob's units are targets too.
		StructureEntity dummy = MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), bob, "dummy");
		// bob takes his dummy to 40.5 64 0.5. With no war the dummy keeps full health, and once
		// click 2 declares war again the knight targets the dummy and damages it.
		game.run("as bob tp 40.5 64 0.5");
		game.run("tick 40");
		assertEquals(dummy.m_21233_(), dummy.m_21223_());
		game.run("click 2");
		game.run("tick 100");
		assertEquals(dummy.m_20148_(), knight.getAttackTargetUUID());
		assertTrue(dummy.m_21223_() < dummy.m_21233_(), "the knight attacks bob's unit");
	}
}
