/*
 * Checks the squad messages from end to end. Each test starts a world from a temporary game
 * directory holding one "knight" unit file. It summons knights into squads and sends squad setup,
 * order request and recall messages through the mod's channels. It then checks the saved squad
 * records, the unit file, the client-side order snapshot, unit positions and the text captured in
 * out. Games.said(out) returns only what was printed since its last call, so it is called before a
 * send to drop earlier output. Tests that need a second player join "bob" and send as him through
 * runAs.
 */
package net.mcreator.mobcrafter.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.client.SquadOrderClientState;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

class SquadMessagesTest {
	/**
	 * JUnit gives each test method a new instance, so every test gets its own empty directory and
	 * its own out buffer.
	 */
	@TempDir
	Path gameDir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * The knight file is written with no extra fields before the world starts, so it exists when
	 * the units are loaded.
	 */
	private Main start() {
		Games.writeUnit(gameDir, "knight", "");
		return Games.start(gameDir, out);
	}

	/** A unit of the owner in the squad: its leader (commander, role 0) or a member (role 1) following the leader. */
	private static StructureEntity inSquad(Main game, ServerPlayer owner, long squadId, StructureEntity leader) throws Exception {
		// Every squad unit in these tests is a knight, summoned in the level taken from m_129783_
		// and owned by the given player.
		StructureEntity unit = MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), owner, "knight");
		unit.setSquadId(squadId);
		// With no leader given, the unit becomes a commander, and the assert checks that
		// setCommander alone makes it the squad leader.
		if (leader == null) {
			unit.setCommander(true);
			assertTrue(unit.isSquadLeader());
		} else {
			// A member needs both role 1 and the leader's id to be linked to its leader; the squad
			// id it gets is whatever the caller passed, which may differ from the leader's.
			unit.setSquadRole((byte) 1);
			unit.setCommanderUUID(leader.m_20148_());
		}
		return unit;
	}

	private static long orderReplies() {
		// CHANNEL.delivered keeps every delivered message, so this counts only the order replies,
		// and a test must clear the list first to count only its own.
		return MobCrafterEditorNetwork.CHANNEL.delivered.stream().filter(d -> d.startsWith("SquadOrderSyncPacket ")).count();
	}

	private static double distance(StructureEntity unit, ServerPlayer player) {
		Vec3 a = unit.m_20182_(), b = player.m_20182_();
		// This is a flat distance that leaves out the middle coordinate, so height differences do
		// not count; differences of 3 and 4 give 5.
		return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
	}

	@Test
	void squadSetupNamesTheCommandersSquad() throws Exception {
		Main game = start();
		StructureEntity leader = inSquad(game, game.player, 101L, null);
		// Drops the summon output so the check below sees only what the setup printed.
		Games.said(out);

		// A send outside runAs comes from game.player, the operator "Dev".
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadSetupPacket(leader.m_19879_(), "Red", "Rex"));

		SquadRecord squad = SquadSavedData.get(game.server).get(101L);
		assertEquals("Red", squad.squadName);
		assertEquals("Rex", squad.commanderName);
		assertEquals(game.player.m_20148_(), squad.ownerUuid, "the first setup claims the squad");
		assertEquals(leader.m_20148_(), squad.commanderEntityUuid);
		assertEquals("Red", UnitConfigLoader.loadUnitFromDisk("knight").squadName, "the names are saved in the unit file");
		// The leader's custom name joins the squad name and the commander name with " / ".
		assertEquals("Red / Rex", leader.m_8077_().getString());
		assertTrue(Games.said(out).contains("[action bar] Squad setup saved."));
	}

	@Test
	void squadSetupIsRefusedForOthersAndOnlyCommandersNameTheSquad() throws Exception {
		Main game = start();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		StructureEntity leader = inSquad(game, game.player, 102L, null);
		// The member carries squad id 103 but follows a leader in squad 102, so its setup below
		// must not create a record for 103.
		StructureEntity member = inSquad(game, game.player, 103L, leader);
		// Bob's own commander carries the same squad id 102 that Dev claims first on the next
		// line.
		StructureEntity bobsLeader = inSquad(game, bob, 102L, null);
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadSetupPacket(leader.m_19879_(), "Red", "Rex"));
		Games.said(out);

		// Bob sends a setup for Dev's leader, which he does not control, and gets the general
		// refusal.
		game.runAs(bob, () -> MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadSetupPacket(leader.m_19879_(), "Bob", "Bo")));
		assertTrue(Games.said(out).contains("[action bar bob] You do not have permission to do that."));
		assertEquals("Red", SquadSavedData.get(game.server).get(102L).squadName);

		// Bob controls this unit, but squad 102 is already Dev's, so the squad-specific refusal is
		// expected and the record keeps Dev's names and commander.
		game.runAs(bob, () -> MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadSetupPacket(bobsLeader.m_19879_(), "Bob", "Bo")));
		assertTrue(Games.said(out).contains("[action bar bob] You do not have permission to change this squad."), "bob's commander cannot take over Dev's squad");
		SquadRecord squad = SquadSavedData.get(game.server).get(102L);
		assertEquals("Red", squad.squadName);
		assertEquals(leader.m_20148_(), squad.commanderEntityUuid);

		// A member's setup still saves the names to the shared knight unit file, though no squad
		// record is named.
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadSetupPacket(member.m_19879_(), "Blue", "Bo"));
		assertTrue(Games.said(out).contains("Squad setup saved."));
		assertEquals("Blue", UnitConfigLoader.loadUnitFromDisk("knight").squadName);
		assertNull(SquadSavedData.get(game.server).get(103L), "a member does not name its squad");

		// Deleting the file and clearing the cache forces the next setup to fail while loading the
		// unit; either failure text is accepted.
		Files.delete(gameDir.resolve("config/mob_crafter/units/knight.json"));
		UnitConfigLoader.invalidateAllUnitsCache();
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadSetupPacket(leader.m_19879_(), "Green", "Gus"));
		String missing = Games.said(out);
		assertTrue(missing.contains("Unit not found: ") || missing.contains("Failed to load the unit: "), missing);
		// The failed setup leaves the earlier squad name in place.
		assertEquals("Red", SquadSavedData.get(game.server).get(102L).squadName);
	}

	@Test
	void anOrderRequestIsAnsweredWithTheSquadsOrder() throws Exception {
		Main game = start();
		StructureEntity leader = inSquad(game, game.player, 104L, null);
		BlockPos target = new BlockPos(40, 64, -12);
		// The order is written straight into the saved data, with 42 as its game time, so only the
		// request/reply path is under test.
		SquadSavedData.get(game.server).trySetOrder(104L, game.player.m_20148_(), new SquadOrder(SquadOrder.Type.MOVE_TO, target, null, 0, game.player.m_20148_(), 42L));

		MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadOrderRequestPacket(leader.m_19879_()));

		// The reply reaches the client-side state keyed by squad id, here 104.
		SquadOrderClientState.Snapshot order = SquadOrderClientState.get(104L);
		assertEquals("MOVE_TO", order.typeName);
		assertEquals(target, order.targetPos);
		assertEquals(42L, order.issuedAtGameTime);
	}

	@Test
	void orderRequestsGetNoAnswerWithoutTheRightToSeeTheOrder() throws Exception {
		Main game = start();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		ServerLevel level = game.server.m_129783_();
		SquadSavedData squads = SquadSavedData.get(level);
		StructureEntity devs = inSquad(game, game.player, 105L, null);
		StructureEntity bobs = inSquad(game, bob, 106L, null);
		// This knight never gets a squad id.
		StructureEntity noSquad = MobCrafterAPI.summonNamedUnit(level, game.player, "knight");
		// Squad 107 is set on the unit, but no record is made for it, since names are never set.
		StructureEntity noRecord = inSquad(game, game.player, 107L, null);
		// A unit summoned with a null owner, placed in squad 108, whose record is made below with
		// no owner.
		StructureEntity unowned = MobCrafterAPI.summonUnit(level, new BlockPos(5, 64, 5), UnitConfigLoader.loadUnitFromDisk("knight"), null);
		unowned.setSquadId(108L);
		squads.trySetNames(105L, game.player.m_20148_(), "Red", "Rex");
		squads.trySetNames(106L, bob.m_20148_(), "Bob", "Bo");
		squads.getOrCreate(108L);
		// Clears earlier traffic so orderReplies counts only the answers to the five requests
		// below.
		MobCrafterEditorNetwork.CHANNEL.delivered.clear();

		game.runAs(bob, () -> MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadOrderRequestPacket(devs.m_19879_())));
		game.runAs(bob, () -> MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadOrderRequestPacket(unowned.m_19879_())));
		// Dev is an operator and may control bob's unit, but bob's squad record stays bob's.
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadOrderRequestPacket(bobs.m_19879_()));
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadOrderRequestPacket(noSquad.m_19879_()));
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadOrderRequestPacket(noRecord.m_19879_()));
		// Passing the delivered list as the message shows what did arrive if the count is wrong.
		assertEquals(0, orderReplies(), MobCrafterEditorNetwork.CHANNEL.delivered.toString());

		// The config value is static, so the finally block turns it back off for the tests that
		// follow.
		MobCrafterServerConfig.ALLOW_CONTROL_UNOWNED_UNITS.set(true);
		try {
			game.runAs(bob, () -> MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadOrderRequestPacket(unowned.m_19879_())));
		} finally {
			MobCrafterServerConfig.ALLOW_CONTROL_UNOWNED_UNITS.set(false);
		}
		assertEquals(1, orderReplies(), "the server may allow control of unowned units");
		// The reply for the unowned squad shows NONE, since no order was ever set for 108.
		assertEquals("NONE", SquadOrderClientState.get(108L).typeName);
	}

	@Test
	void aRecalledSquadsMembersFollowTheSavedOrderToThePlayer() throws Exception {
		Main game = start();
		StructureEntity leader = inSquad(game, game.player, 110L, null);
		StructureEntity member = inSquad(game, game.player, 110L, leader);
		game.run("tp 30 64 30");

		// Recalls go through MobCrafterMod.PACKET_HANDLER, not the editor channel; the player was
		// moved away first so the member has ground to cover.
		MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(110L));

		// The recall stores a FOLLOW_OWNER order in the squad record before any tick runs.
		assertEquals(SquadOrder.Type.FOLLOW_OWNER, SquadSavedData.get(game.server).get(110L).currentOrder.type);
		// 300 ticks give the member time to walk after its leader towards the player; it must end
		// within 8 blocks.
		game.run("tick 300");
		assertTrue(distance(member, game.player) < 8, "the member came, keeping its place behind: " + member.m_20182_());
	}

	@Test
	void anEmergencyRecallTeleportsForAnEmeraldWhileItsChunksStayForced() throws Exception {
		Main game = start();
		ServerLevel level = game.server.m_129783_();
		UUID dev = game.player.m_20148_();
		// The player stands here before the summons, so the units spawn around this point.
		game.run("tp 100 64 100");
		StructureEntity leader = inSquad(game, game.player, 111L, null);
		StructureEntity member = inSquad(game, game.player, 111L, leader);
		game.run("tick 60"); // the units record the chunk they are in
		// unitChunk is the value memberLastChunk should hold for the leader once it has recorded
		// its chunk.
		long unitChunk = new ChunkPos(leader.m_20183_()).m_45588_();
		assertEquals(unitChunk, SquadSavedData.get(level).get(111L).memberLastChunk.get(leader.m_20148_()));
		// The player moves far from the units before paying for the emergency recall.
		game.run("tp -200 64 -200");
		game.run("give minecraft:emerald 1");
		Games.said(out);

		// The second argument true asks for the emergency recall, which costs an emerald.
		MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(111L, true));

		String recallSaid = Games.said(out);
		// Both the leader and the member are counted in the first pass.
		assertTrue(recallSaid.contains("[action bar] Emergency recall: teleported 2 unit(s)."), recallSaid);
		assertTrue(distance(leader, game.player) < 4, "teleported: " + leader.m_20182_());
		assertTrue(distance(member, game.player) < 4, "teleported: " + member.m_20182_());
		List<BlockPos> spots = List.of(leader.m_20183_(), member.m_20183_());
		assertNotEquals(spots.get(0), spots.get(1), "each unit lands on its own spot");
		assertTrue(game.player.m_21205_().m_41619_(), "the emerald is paid");
		// After the first pass, the forced chunk tickets under Dev's id still include the units'
		// chunk.
		assertTrue(level.forcedChunkTickets("mob_crafter").get(dev).contains(unitChunk));

		// A squad unit that loads from the forced chunk before the second pass is brought too.
		StructureEntity late = MobCrafterAPI.summonUnit(level, new BlockPos(100, 64, 100), leader.getUnitData(), dev);
		late.setSquadId(111L);
		late.setSquadRole((byte) 1);
		// Four ticks later the tickets are still held, so the second pass has not run yet.
		game.run("tick 4");
		assertTrue(level.forcedChunkTickets("mob_crafter").containsKey(dev), "held until the second pass");
		// The next single tick runs the second pass, which brings the late unit and then releases
		// the chunks.
		List<String> lines = game.run("tick");
		assertTrue(lines.contains("[action bar] Teleported 1 more unit(s)."), lines.toString());
		assertTrue(distance(late, game.player) < 4, "teleported: " + late.m_20182_());
		assertFalse(spots.contains(late.m_20183_()), "a late unit lands on a spot of its own");
		assertFalse(level.forcedChunkTickets("mob_crafter").containsKey(dev), "the chunks are released");
	}

	@Test
	void recallsAreRefusedWithoutAnEmeraldForOthersAndWhileCoolingDown() throws Exception {
		Main game = start();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		StructureEntity leader = inSquad(game, game.player, 112L, null);
		SquadSavedData squads = SquadSavedData.get(game.server);
		// Setting names gives squad 112 a record owned by Dev, so bob's recall below can be judged
		// against it.
		squads.trySetNames(112L, game.player.m_20148_(), "Red", "Rex");
		game.run("tp 30 64 30");
		Games.said(out);

		// Dev has no emerald yet, so the emergency recall is refused, and it sets no order and
		// forces no chunks.
		MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(112L, true));
		assertTrue(Games.said(out).contains("[action bar] Emergency recall needs "));
		assertEquals(SquadOrder.Type.NONE, squads.get(112L).currentOrder.type);
		assertTrue(game.server.m_129783_().forcedChunkTickets("mob_crafter").isEmpty());

		game.runAs(bob, () -> MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(112L)));
		assertTrue(Games.said(out).contains("[action bar bob] You cannot recall this squad."));
		assertEquals(SquadOrder.Type.NONE, squads.get(112L).currentOrder.type);
		// Bob's refused recall does not change the leader's command either.
		assertNotEquals("follow_aggressive", leader.getCurrentCommand());

		// Dev's plain recall succeeds and starts the squad's cooldown.
		MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(112L));
		assertTrue(Games.said(out).contains("Recalled "));
		// Clearing the order lets the NONE check below prove that none of the ignored recalls set
		// one again.
		squads.trySetOrder(112L, game.player.m_20148_(), null);
		MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(112L));
		MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(0L));
		game.run("give minecraft:emerald 1");
		// Even with an emerald in hand, this emergency recall falls inside the cooldown.
		MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(112L, true));
		assertEquals("", Games.said(out), "a recall of the same squad within 3 seconds, and squad 0, are ignored");
		assertEquals(1, Games.emeralds(game.player), "an ignored emergency recall keeps its emerald");
		assertEquals(SquadOrder.Type.NONE, squads.get(112L).currentOrder.type);
	}
}
