/*
 * Drives item behavior through a started game. The tests cover the commander wand issuing
 * attack-move and focus orders and showing its hint and particle ring, mounting and steering a
 * mount-enabled unit, the marshal wand forming and editing squads, the guidebook given on first
 * join and its pages, and the training potion. Before each test a fresh game is started with a
 * melee knight and a mountable horse definition, and the game and its level are kept in fields
 * that every test reads. Most steps send text commands through game.run and check the lines it
 * returns, such as action-bar messages and screen dumps.
 */
package net.mcreator.mobcrafter.item;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

class WandsGuidebookAndPotionTest {
	@TempDir
	Path gameDir;
	Main game;
	ServerLevel level;

	@BeforeEach
	void start() {
		// horse carries mountEnabled while knight does not, which is how the riding test tells a
		// rideable unit from one that refuses.
		Games.writeUnit(gameDir, "knight", "\"meleeEnabled\":true");
		Games.writeUnit(gameDir, "horse", "\"mountEnabled\":true");
		game = Games.start(gameDir);
		level = game.server.m_129783_();
	}

	/**
	 * Takes an owner so a test can give a unit to any player, not only the default one.
	 */
	private StructureEntity summon(ServerPlayer owner, String unitId) throws Exception {
		return MobCrafterAPI.summonNamedUnit(level, owner, unitId);
	}

	@Test
	void theCommanderWandSendsAttackMovesAndFocus() throws Exception {
		StructureEntity a = summon(game.player, "knight"), b = summon(game.player, "knight");
		game.run("give mob_crafter:commander_wand");
		// The last two numbers set the player's facing, tilted 10 down so the wand's ray meets the
		// ground ahead; the later position check expects the unit past 8 on that ground.
		game.run("tp 0.5 64 0.5 0 10");
		// One attack in the air with the wand puts both owned knights on attack_move at once.
		game.run("attack");
		assertEquals(List.of("attack_move", "attack_move"), List.of(a.getCurrentCommand(), b.getCurrentCommand()), "a left-click in the air");
		game.run("tick 120");
		assertTrue(a.m_20182_().f_82481_ > 8, "the unit went to the ground point the wand pointed at: " + a.m_20182_());
		// A second 120 ticks lets the unit arrive and drop the temporary order back to stay.
		game.run("tick 120");
		assertEquals("stay", a.getCurrentCommand(), "and returned to its command");

		game.run("tick 20");
		game.run("sneak on");
		game.run("use");
		assertEquals("attack_move", a.getCurrentCommand(), "a sneaking right-click");

		Zombie zombie = EntityType.f_20501_.m_20615_(level);
		zombie.m_6034_(3.5, 64, 3.5);
		level.m_7967_(zombie);
		game.run("tick 20");
		// Attacking the zombie while still sneaking makes it the units' attack target. The
		// zombie's two values staying equal shows that the wand's own hit was cancelled.
		game.run("attack entity " + zombie.m_19879_());
		assertEquals(zombie.m_20148_(), a.getAttackTargetUUID(), "a sneaking left-click on a mob focuses the units on it");
		assertEquals(zombie.m_21233_(), zombie.m_21223_(), "the wand's own hit is cancelled on the server too");
	}

	@Test
	void holdingTheCommanderWandShowsItsHintAndRange() {
		game.run("give mob_crafter:commander_wand");
		List<String> said = game.run("tick 40");
		assertTrue(said.contains("[action bar] [CommanderWand] L:Attack-Move  |  Shift+L:Focus  |  R:GUI  |  Shift+R:Attack-Move  |  Bare hand R:Unit Command"),
				said.toString());
		// 40 ticks at one ring every 5 ticks gives 8 rings, and 8 rings of 32 particles give 256.
		assertEquals(List.of("happy_villager=" + 32 * 8), game.run("particles"), "a ring of 32 every 5 ticks");
	}

	@Test
	void aPlayerRidesAndSteersTheirOwnMountEnabledUnit() throws Exception {
		StructureEntity horse = summon(game.player, "horse"), knight = summon(game.player, "knight");
		// A second player, Alex, is needed to show a unit refusing a rider who does not own it.
		game.run("join Alex");
		game.run("tick 5");
		// Mounting is a sneaking use on the unit. Sneak is turned off again before ticking,
		// because a sneaking rider gets off, as shown further down.
		game.run("sneak on");
		game.run("use entity " + knight.m_19879_());
		game.run("sneak off");
		game.run("tick 2");
		assertNull(game.player.m_20202_(), "a unit that isn't mount-enabled refuses");

		game.run("as Alex sneak on");
		game.run("as Alex use entity " + horse.m_19879_());
		game.run("as Alex sneak off");
		game.run("tick 2");
		assertTrue(horse.m_20197_().isEmpty(), "someone else's unit refuses");

		game.run("sneak on");
		game.run("use entity " + horse.m_19879_());
		game.run("sneak off");
		game.run("tick 2");
		assertSame(horse, game.player.m_20202_());
		// Records z before pressing forward; the check expects z to grow by more than one block in
		// 20 ticks.
		double z = horse.m_20189_();
		game.run("key forward down");
		game.run("tick 20");
		assertTrue(horse.m_20189_() > z + 1, "the forward key walks the unit the way the rider looks");
		game.run("key forward up");
		// Sneaking while riding dismounts within 3 ticks, leaving the player at height 64 beside
		// the horse.
		game.run("sneak on");
		game.run("tick 3");
		assertNull(game.player.m_20202_(), "a sneaking rider gets off");
		assertEquals(64, game.player.m_20186_(), 0.01, "onto the ground beside the unit");
		z = horse.m_20189_();
		// Pressing forward again after the dismount must leave the horse where it was, so steering
		// follows only a current rider.
		game.run("key forward down");
		game.run("tick 20");
		assertEquals(z, horse.m_20189_(), 0.01, "the forward key no longer walks the unit");

		game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_); // the guidebook
		// Places the player 3 blocks short of the horse on z with yaw 0 and pitch 0, facing it.
		// Sneak is still on from the dismount, so the following use is a sneaking click in the
		// air.
		game.run(String.format(Locale.ROOT, "tp %f 64 %f 0 0", horse.m_20185_(), horse.m_20189_() - 3));
		game.run("use");
		game.run("sneak off");
		game.run("tick 2");
		assertSame(horse, game.player.m_20202_(), "a sneaking empty-hand click in the air mounts the unit faced");
	}

	@Test
	void theMarshalWandFormsRecruitsJoinsLeavesAndDisbandsSquads() throws Exception {
		StructureEntity leader = summon(game.player, "knight"), soldier = summon(game.player, "knight");
		game.run("give mob_crafter:marshal_wand");
		game.run("tick 5");
		game.run("sneak on");
		// A sneaking use on an unsquadded unit appoints it commander of a new squad, and exactly
		// one matching action-bar line is expected.
		assertEquals(1, game.run("use entity " + leader.m_19879_()).stream().filter(s -> s.startsWith("[action bar] Appointed as commander of squad ")).count());
		assertTrue(leader.isSquadLeader());
		assertTrue(game.run("screen").contains("  | Current order: None"), "the new squad's order");
		// Fills field 0 with the squad name and field 1 with the commander name, then button 2
		// saves. The unit's name then reads squad / commander.
		game.run("type 0 Iron");
		game.run("type 1 Rex");
		assertEquals(List.of("[action bar] Squad setup saved."), game.run("click 2"));
		assertEquals("Iron / Rex", leader.m_8077_().getString());
		SquadRecord record = SquadSavedData.get(level).get(leader.getSquadId());
		assertEquals(List.of("Iron", "Rex"), List.of(record.squadName, record.commanderName));

		// Without sneaking, using the leader recruits nearby free units. Using the soldier then
		// toggles it: the first use makes it leave the squad, and the second joins it to the
		// nearest commander.
		game.run("sneak off");
		assertEquals(List.of("[action bar] Recruited 1 unit(s) into the squad."), game.run("use entity " + leader.m_19879_()));
		assertEquals(leader.getSquadId(), soldier.getSquadId());
		assertEquals(List.of("[action bar] Left the squad."), game.run("use entity " + soldier.m_19879_()));
		assertEquals(0L, soldier.getSquadId());
		assertEquals(List.of("[action bar] Joined squad Iron."), game.run("use entity " + soldier.m_19879_()));
		assertEquals(leader.getSquadId(), soldier.getSquadId(), "a free unit joins the nearest commander");
		// A sneaking use on the leader disbands the squad, putting both units back to squad id 0,
		// which means no squad.
		game.run("sneak on");
		assertEquals(List.of("[action bar] Squad disbanded (2 unit(s))."), game.run("use entity " + leader.m_19879_()));
		assertEquals(List.of(0L, 0L), List.of(leader.getSquadId(), soldier.getSquadId()));
	}

	@Test
	void aNewPlayerGetsTheGuidebookOnceAndItsPagesTurn() {
		// The guidebook is given on first join, so exactly one is already held when the test
		// starts, and posting the login event again must not add a second.
		assertEquals(1, Games.count(game.player, MobCrafterModItems.GUIDEBOOK.get()));
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player));
		assertEquals(1, Games.count(game.player, MobCrafterModItems.GUIDEBOOK.get()), "not at the next login");

		// A second book is given and opened. Button 2 turns forward and button 0 turns back across
		// the 7 pages.
		game.run("give mob_crafter:guidebook");
		game.run("use");
		List<String> page = game.run("screen");
		assertTrue(page.get(0).startsWith("Screen GuidebookScreen"), page.toString());
		assertTrue(page.contains("  | 1 / 7"), page.toString());
		game.run("click 2");
		assertTrue(game.run("screen").contains("  | 2 / 7"));
		game.run("click 0");
		assertTrue(game.run("screen").contains("  | 1 / 7"));
	}

	@Test
	void theTrainingPotionTrainsOnlyOnesSquadLeader() throws Exception {
		StructureEntity leader = summon(game.player, "knight"), other = summon(game.player, "knight");
		// Squad 5 with the commander flag makes this knight a leader; the other knight has
		// neither.
		leader.setSquadId(5L);
		leader.setCommander(true);
		game.run("tick 5");
		// Two potions are given, so a refused use can be told apart from a consumed one by the
		// stack count.
		game.run("give mob_crafter:training_potion_copper 2");
		assertEquals(List.of("[action bar] Only squad leaders can be trained."), game.run("use entity " + other.m_19879_()));
		assertEquals(2, game.player.m_21205_().m_41613_(), "the potion is kept");

		game.run("use entity " + leader.m_19879_());
		assertEquals(1, game.player.m_21205_().m_41613_(), "one potion is used up");
		// Training is recorded per owner and squad id, so the lookup uses the player's id with
		// squad 5.
		assertTrue(LeaderTrainingSavedData.get(level).get(game.player.m_20148_(), 5L).exp100 > 0);
	}
}
