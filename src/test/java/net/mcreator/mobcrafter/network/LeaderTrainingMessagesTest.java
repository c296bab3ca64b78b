/*
 * Exercises the leader-training packets end to end. The tests cover requesting and registering the
 * nearest squad leader, spending points, resummoning a dead registered leader for emeralds, buying
 * perks, editing ranged settings and replacing special abilities. Packets go through the mod's
 * packet handler, whose delivered list records each packet with its direction, and the server's
 * replies are read back at once from static client-state classes. start clears those client states
 * and this player's rate limiter, so nothing carries over between tests. Training progress lives
 * in LeaderTrainingSavedData, keyed by owner id and squad id, and a refusal shows either as a
 * status text or as the delivered count growing only by the request itself.
 */
package net.mcreator.mobcrafter.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.client.LeaderTrainingClientState;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitCostCalculator;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

class LeaderTrainingMessagesTest {
	/**
	 * The squad id of the player's own leader. Squad 0 stands for no squad, while 8, 9 and 99
	 * serve as other squads.
	 */
	private static final long SQUAD = 7L;
	/** Total exp100 for level 3: two unspent points. */
	private static final long LEVEL_3 = LeaderTrainingRecord.requiredTotalExp100ForLevel(3);

	@TempDir
	Path gameDir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Main game;
	private ServerLevel level;
	private LeaderTrainingSavedData training;
	private UUID dev;

	private void start() {
		// A fixed extra cost makes the summon price at least 5 emeralds.
		Games.writeUnit(gameDir, "knight", "\"projectileFireModeExtraCostEmeralds\":4");
		game = Games.start(gameDir, out);
		level = game.server.m_129783_();
		training = LeaderTrainingSavedData.get(level);
		dev = game.player.m_20148_();
		// The client states are static and outlive a single game, so they are cleared before each
		// test, along with the rate limiter for this player's id.
		LeaderTrainingClientState.clear();
		LeaderPerkClientState.clear();
		RequestRateLimiter.clearForPlayer(dev);
	}

	/**
	 * Role 0 with the commander flag marks a leader; role 1 without the flag marks a member.
	 */
	private StructureEntity unit(ServerPlayer owner, long squad, boolean leader) throws Exception {
		StructureEntity u = MobCrafterAPI.summonNamedUnit(level, owner, "knight");
		u.setSquadId(squad);
		u.setSquadRole((byte) (leader ? 0 : 1));
		u.setCommander(leader);
		return u;
	}

	private static void send(Object msg) {
		// The assertions right after each call read the reply's effect at once, with no ticking in
		// between.
		MobCrafterMod.PACKET_HANDLER.sendToServer(msg);
	}

	@Test
	void requestAndRegisterSyncTheNearestLeaderToTheClientState() throws Exception {
		start();
		unit(game.player, SQUAD, true);
		// Gives exactly the exp for level 3, leaving two points unspent.
		training.addExp100(dev, SQUAD, LEVEL_3);

		send(new LeaderTrainingRequestPacket());
		assertTrue(LeaderTrainingClientState.hasData);
		assertFalse(LeaderTrainingClientState.registered, "a request only reports");
		assertTrue(LeaderTrainingClientState.leaderAlive);
		assertEquals(SQUAD, LeaderTrainingClientState.squadId);

		send(new LeaderTrainingRegisterPacket());
		assertTrue(LeaderTrainingClientState.registered);
		assertEquals(3, LeaderTrainingClientState.level);
		assertEquals(LEVEL_3, LeaderTrainingClientState.exp100);
		assertEquals(2, LeaderTrainingClientState.unspent);
		LeaderTrainingRecord rec = training.get(dev, SQUAD);
		assertTrue(rec.registered);
		assertEquals("knight", rec.registeredUnitId);
		// The last four deliveries show each request answered by exactly one sync packet back to
		// the client.
		assertEquals(List.of("LeaderTrainingRequestPacket PLAY_TO_SERVER", "LeaderTrainingSyncPacket PLAY_TO_CLIENT",
				"LeaderTrainingRegisterPacket PLAY_TO_SERVER", "LeaderTrainingSyncPacket PLAY_TO_CLIENT"),
				MobCrafterMod.PACKET_HANDLER.delivered.subList(MobCrafterMod.PACKET_HANDLER.delivered.size() - 4,
						MobCrafterMod.PACKET_HANDLER.delivered.size()));
	}

	@Test
	void onlyAnOwnedLivingLeaderWithin16BlocksCanBeRegistered() throws Exception {
		start();
		// Preset to true, so the request can be seen clearing it when no squad unit is near.
		LeaderTrainingClientState.hasData = true;
		send(new LeaderTrainingRequestPacket());
		assertFalse(LeaderTrainingClientState.hasData, "no squad unit near: the client state is cleared");

		unit(game.player, SQUAD, false);
		send(new LeaderTrainingRequestPacket());
		assertTrue(LeaderTrainingClientState.hasData, "any squad member tells the squad");
		assertEquals(SQUAD, LeaderTrainingClientState.squadId);
		assertFalse(LeaderTrainingClientState.leaderAlive);

		send(new LeaderTrainingRegisterPacket());
		assertFalse(LeaderTrainingClientState.hasData, "a member is not a leader");
		// far leads squad 8 but is moved to x 20.5, outside the 16-block radius. Bob's leader of
		// squad 9 is near, but it is not the player's.
		StructureEntity far = unit(game.player, 8L, true);
		far.m_6021_(20.5, 64, 0.5);
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		unit(bob, 9L, true);
		send(new LeaderTrainingRegisterPacket());
		assertFalse(LeaderTrainingClientState.hasData, "a leader 20 blocks away and another player's leader don't count");
		assertNull(training.get(dev, 8L));
		assertNull(training.get(dev, 9L));

		// Moving far to x 10.5 brings it inside 16 blocks, so the same register request now
		// succeeds for squad 8.
		far.m_6021_(10.5, 64, 0.5);
		send(new LeaderTrainingRegisterPacket());
		assertEquals(8L, LeaderTrainingClientState.squadId);
		assertTrue(training.get(dev, 8L).registered);
	}

	@Test
	void aPointSpendIsRefusedForAnUnknownStatASquadNotOwnedOrWithoutPoints() throws Exception {
		start();
		unit(game.player, SQUAD, true);
		training.addExp100(dev, SQUAD, LEVEL_3);
		// Spending one point on HP here leaves one point unspent.
		send(new LeaderTrainingSpendPointPacket(SQUAD, "HP")); // one of the two points

		// A refused request adds only its own delivery, so three sends raising the count by
		// exactly three means no reply went back.
		int delivered = MobCrafterMod.PACKET_HANDLER.delivered.size();
		send(new LeaderTrainingSpendPointPacket(SQUAD, "luck"));
		send(new LeaderTrainingSpendPointPacket(0L, "HP"));
		send(new LeaderTrainingSpendPointPacket(99L, "HP"));
		assertEquals(delivered + 3, MobCrafterMod.PACKET_HANDLER.delivered.size(), "unknown stat, no squad, not owned: no reply");
		assertNull(training.get(dev, 99L));

		// speed takes the last point, so MELEE is refused for lack of points. Both HP and speed
		// are accepted despite their different letter case, and the record ends as 1 HP, 0 melee,
		// 0 ranged, 1 speed and 0 unspent.
		send(new LeaderTrainingSpendPointPacket(SQUAD, "speed"));
		send(new LeaderTrainingSpendPointPacket(SQUAD, "MELEE"));
		assertEquals("Not enough points", LeaderPerkClientState.statusText);
		LeaderTrainingRecord rec = training.get(dev, SQUAD);
		assertEquals(List.of(1, 0, 0, 1, 0), List.of(rec.hpPoints, rec.meleePoints, rec.rangedPoints, rec.speedPoints, rec.unspentPoints));
	}

	@Test
	void resummonBringsBackTheRegisteredLeaderForEmeralds() throws Exception {
		start();
		StructureEntity leader = unit(game.player, SQUAD, true);
		StructureEntity member = unit(game.player, SQUAD, false);
		member.setCommanderUUID(leader.m_20148_());
		training.addExp100(dev, SQUAD, LEVEL_3);
		send(new LeaderTrainingRegisterPacket());
		send(new LeaderTrainingSpendPointPacket(SQUAD, "HP"));
		// An amount of 10000 passed to m_6469_ leaves the leader not alive, as the next check
		// requires.
		leader.m_6469_(level.m_269111_().m_269264_(), 10_000f);
		assertFalse(leader.m_6084_());
		// The expected price comes from UnitCostCalculator on the knight definition. The extra
		// cost of 4 written in start keeps it at 5 or more.
		int cost = UnitCostCalculator.getFinalSummonCostEmeralds(UnitConfigLoader.loadUnitFromDisk("knight"));
		game.run("give minecraft:emerald 64");
		// Called before the resummon, so the later check sees what the resummon produced.
		Games.said(out);

		send(new LeaderTrainingResummonPacket());
		// The old leader is dead, so the resummoned leader is the one living unit other than the
		// member.
		StructureEntity back = Games.units(game).stream().filter(u -> u != member && u.m_6084_()).findFirst().orElseThrow();
		assertEquals("knight", back.getUnitId());
		assertEquals(SQUAD, back.getSquadId());
		assertTrue(back.isSquadLeader() && back.isCommander());
		assertEquals(back.m_20148_(), member.getCommanderUUID(), "nearby members follow the new leader");
		// The spent HP point shows as 2 more than a plain member's value.
		assertEquals(member.m_21233_() + 2f, back.m_21233_(), "the HP point spent applies to the new leader");
		// The player starts with 64 emeralds and should keep 64 minus the cost.
		assertEquals(64 - cost, Games.emeralds(game.player));
		assertTrue(Games.said(out).contains("[action bar] 再召喚コスト: " + cost));
		assertTrue(LeaderTrainingClientState.registered && LeaderTrainingClientState.leaderAlive);

		send(new LeaderPerkRequestPacket(SQUAD));
		assertTrue(LeaderPerkClientState.squads.stream().anyMatch(s -> s.squadId == SQUAD),
				"the squad of a resummoned leader is listed again");
	}

	@Test
	void resummonRefusesWithoutChargingWhenItCannotSummon() throws Exception {
		start();
		game.run("give minecraft:emerald 64");
		send(new LeaderTrainingResummonPacket());
		// Each refusal is identified by its own chat line: no squad unit near, leader not
		// registered, leader still alive, and too few emeralds.
		assertTrue(Games.said(out).contains("近くに分隊ユニットがいません"), "no squad unit near");

		StructureEntity leader = unit(game.player, SQUAD, true);
		unit(game.player, SQUAD, false);
		send(new LeaderTrainingResummonPacket());
		assertTrue(Games.said(out).contains("この分隊長は未登録です"), "not registered");

		send(new LeaderTrainingRegisterPacket());
		// Set to false on the client, so the reply can be seen setting it back to true.
		LeaderTrainingClientState.leaderAlive = false;
		send(new LeaderTrainingResummonPacket());
		assertTrue(Games.said(out).contains("分隊長は既にいます"), "the leader still lives");
		assertTrue(LeaderTrainingClientState.leaderAlive, "and the client is told so");

		leader.m_146870_();
		// One emerald in hand is below the price of at least 5, so the resummon is refused and the
		// emerald is kept.
		game.player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42616_, 1));
		Games.said(out);
		send(new LeaderTrainingResummonPacket());
		assertTrue(Games.said(out).contains("エメラルドが足りません"), "too few emeralds");
		assertEquals(1, Games.emeralds(game.player));
		assertEquals(1, Games.units(game).size(), "nothing was summoned");

		// With f_35937_ set to true, a unit appears while the single emerald stays, which the
		// message calls a free creative resummon.
		game.player.m_150110_().f_35937_ = true;
		send(new LeaderTrainingResummonPacket());
		assertEquals(2, Games.units(game).size(), "creative players resummon for free");
		assertEquals(1, Games.emeralds(game.player));
	}

	@Test
	void aRefusedPerkPurchaseSaysWhyAndChangesNothing() throws Exception {
		start();
		unit(game.player, SQUAD, true);
		LeaderTrainingRecord rec = training.addExp100(dev, SQUAD, LEVEL_3);
		// ABILITY_SLOT_2 is already at level 1, so buying it again hits the maximum.
		rec.setPerkLevel(LeaderPerk.ABILITY_SLOT_2, 1);

		// Insertion order keeps each answer beside its case, and buy reads the status text right
		// after sending.
		Map<String, String> answers = new LinkedHashMap<>();
		for (String perk : List.of("nope", "ability_slot_2", "hardened"))
			answers.put(perk, buy(SQUAD, perk));
		// Squad 0 gets Invalid perk, the same text as an unknown perk name.
		answers.put("no squad", buy(0L, "sprinter"));
		answers.put("squad 99", buy(99L, "sprinter"));
		// Raising the level to 10 gets marksman past the level check, so it fails on its
		// prerequisite instead. Clearing the unspent points then makes sprinter fail for lack of
		// points.
		rec.level = 10;
		answers.put("marksman", buy(SQUAD, "marksman"));
		rec.unspentPoints = 0;
		answers.put("sprinter", buy(SQUAD, "sprinter"));

		assertEquals(Map.of("nope", "Invalid perk", "ability_slot_2", "Max level", "hardened", "Level too low", "no squad", "Invalid perk",
				"squad 99", "Not your squad", "marksman", "Prerequisite missing", "sprinter", "Not enough points"), answers);
		// Only the preset perk remains, so none of the refused purchases changed the record.
		assertEquals(Map.of("ability_slot_2", 1), rec.perkLevels);
		assertNull(training.get(dev, 99L), "no record is made for a squad that isn't the player's");
	}

	private String buy(long squad, String perk) {
		send(new LeaderPerkBuyPacket(squad, perk));
		return LeaderPerkClientState.statusText;
	}

	@Test
	void rangedSettingsAreSavedClampedInTheTrainingRecord() throws Exception {
		start();
		LeaderTrainingRecord rec = training.addExp100(dev, SQUAD, LEVEL_3);
		rec.setPerkLevel(LeaderPerk.RANGED_SECONDARY, 1);
		LeaderExtraRangedAttackConfig secondary = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
		// Every value here lies outside what is saved: the padded lowercase mode becomes RAIN, 99
		// shots clamp to 12, a 5 percent cooldown rises to 25, a speed of 50 drops to 8, and a
		// blank sound id becomes null.
		secondary.fireMode = " rain ";
		secondary.shotCount = 99;
		secondary.cooldownPercent = 5;
		secondary.projectileSpeed = 50f;
		secondary.projectileShootSoundId = "   ";

		// null is passed for the tertiary slot, which is then saved as its defaults with fire mode
		// SPREAD.
		send(new LeaderRangedConfigEditPacket(SQUAD, secondary, null));
		assertEquals("RangedUpdated", LeaderPerkClientState.statusText);
		LeaderExtraRangedAttackConfig saved = rec.secondaryRangedConfig;
		assertEquals(List.of("RAIN", 12, 25), List.of(saved.fireMode, saved.shotCount, saved.cooldownPercent));
		assertEquals(8f, saved.projectileSpeed);
		assertNull(saved.projectileShootSoundId);
		assertEquals("SPREAD", rec.tertiaryRangedConfig.fireMode, "a missing slot is saved as its defaults");
		assertEquals(12, LeaderPerkClientState.secondaryRangedConfig.shotCount);
		// The saved config is a separate object from the one sent, so later changes to secondary
		// don't reach the record.
		assertNotSame(secondary, saved);

		int delivered = MobCrafterMod.PACKET_HANDLER.delivered.size();
		// With squad 0 the count grows only by the request, so no reply was sent.
		send(new LeaderRangedConfigEditPacket(0L, secondary, null));
		assertEquals(delivered + 1, MobCrafterMod.PACKET_HANDLER.delivered.size(), "no squad: no reply");
		send(new LeaderRangedConfigEditPacket(99L, secondary, null));
		assertEquals("Not your squad", LeaderPerkClientState.statusText);
		assertNull(training.get(dev, 99L));
	}

	@Test
	void anEmptyAbilityListClearsTheLeadersAndOneForASquadWithoutARecordIsDropped() throws Exception {
		start();
		LeaderTrainingRecord rec = training.addExp100(dev, SQUAD, LEVEL_3);
		send(new LeaderPerkRequestPacket(SQUAD));
		List<AbilityData> wanted = List.of(new AbilityData());
		// Ability edits go through the editor network channel rather than the mod's packet
		// handler.
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new LeaderTrainingAbilitiesEditPacket(SQUAD, wanted));
		assertEquals(1, rec.specialAbilities.size());

		// An empty list sets the record's abilities to null rather than to an empty list.
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new LeaderTrainingAbilitiesEditPacket(SQUAD, List.of()));
		assertNull(rec.specialAbilities, "an empty list clears them");
		assertTrue(LeaderPerkClientState.specialAbilities.isEmpty());

		int delivered = MobCrafterEditorNetwork.CHANNEL.delivered.size();
		// Squad 99 has no training record, so the edit is dropped and no record is created.
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new LeaderTrainingAbilitiesEditPacket(99L, wanted));
		assertEquals(delivered + 1, MobCrafterEditorNetwork.CHANNEL.delivered.size(), "no training record: dropped");
		assertNull(training.get(dev, 99L));
	}
}
