/*
 * Checks that unit lists and unit data travel from the server to the editor client inside a
 * started game. A request is sent through MobCrafterMod.PACKET_HANDLER, and serve() lets the
 * server finish its IO-executor work and then ticks so queued replies arrive on one player's
 * client. Assertions count the exact "Packet DIRECTION" strings in PACKET_HANDLER.delivered and
 * read client state from UnitEditorClient and UnitSyncCache. Units are written to disk before
 * start() unless the loader cache is invalidated afterwards. Repeated requests from one player
 * clear RequestRateLimiter first, because a request inside its cooldown is refused.
 */
package net.mcreator.mobcrafter.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.client.gui.UnitEditorClient;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

class UnitSyncMessagesTest {
	/**
	 * JUnit creates a fresh directory for each test, so units written by one test never show up in
	 * another.
	 */
	@TempDir
	Path gameDir;
	private Main game;

	/** A new world; the channel's record of delivered messages starts empty. */
	private void start() {
		game = Games.start(gameDir);
		// Clearing after the world starts keeps any start-up traffic out of the counts, so every
		// count covers only this test's own messages.
		MobCrafterMod.PACKET_HANDLER.delivered.clear();
	}

	/** The server finishes the IO-thread work, then one tick runs what it queued, on this player's client. */
	private void serve(String player) throws Exception {
		UnitConfigLoader.IO_EXECUTOR.submit(() -> null).get();
		// "Dev" is the default player, so its tick needs no prefix; serve("bob") runs "as bob
		// tick" instead.
		game.run(player.equals("Dev") ? "tick" : "as " + player + " tick");
	}

	private static long delivered(String message) {
		// Entries are matched whole, so "UnitListResponsePacket PLAY_TO_CLIENT" never counts the
		// "UnitListChunkResponsePacket PLAY_TO_CLIENT" entries.
		return MobCrafterMod.PACKET_HANDLER.delivered.stream().filter(message::equals).count();
	}

	private static Set<String> listedIds() {
		// A TreeSet drops duplicates and ignores order, so it compares equal to a Set.of with the
		// same ids.
		return UnitEditorClient.getServerUnitListSnapshot().stream().map(u -> u.id).collect(Collectors.toCollection(TreeSet::new));
	}

	/** A 16x16x16 stone cube: its JSON is far above the single-packet limit. */
	private void writeBigUnit(String id) throws Exception {
		StringBuilder blocks = new StringBuilder();
		// 16 × 16 × 16 = 4096 block objects; the empty-builder check leaves out the comma before
		// the first entry only.
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				for (int z = 0; z < 16; z++)
					blocks.append(blocks.length() == 0 ? "" : ",").append("{\"dx\":" + x + ",\"dy\":" + y + ",\"dz\":" + z + ",\"blockId\":\"minecraft:stone\"}");
		Path dir = Files.createDirectories(gameDir.resolve("config/mob_crafter/units"));
		Files.writeString(dir.resolve(id + ".json"), "{\"id\":\"" + id + "\",\"movementType\":\"walk\",\"blocks\":[" + blocks + "]}");
		// Without this the loader could keep serving a unit list read before the file existed.
		UnitConfigLoader.invalidateAllUnitsCache();
	}

	private StructureEntity summon(String unitId) throws Exception {
		return MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), game.player, unitId);
	}

	@Test
	void theUnitListReachesTheEditorClient() throws Exception {
		Games.writeUnit(gameDir, "knight", "\"maxHealth\":55");
		Games.writeUnit(gameDir, "archer", "");
		start();
		// Applying one list raises the revision by exactly one, so the value is read before the
		// request.
		int revision = UnitEditorClient.getServerUnitListRevision();

		UnitEditorClient.requestUnitListFromServer();
		serve("Dev");

		assertEquals(1, delivered("UnitListResponsePacket PLAY_TO_CLIENT"));
		assertTrue(UnitEditorClient.hasServerUnitList());
		assertEquals(revision + 1, UnitEditorClient.getServerUnitListRevision());
		assertEquals(Set.of("archer", "knight"), listedIds());
		UnitData knight = UnitEditorClient.getServerUnitById("knight");
		assertEquals(55f, knight.maxHealth);
		// The summary still carries the height of the two-block unit even though its block list is
		// left out.
		assertEquals(2, knight.sizeY);
		assertTrue(knight.blocks.isEmpty(), "the list carries summaries, not blocks");
	}

	@Test
	void aLargeUnitListArrivesInChunksAndIsReassembled() throws Exception {
		Set<String> ids = new TreeSet<>();
		// Thirty units make the list too large for a single UnitListResponsePacket, which forces
		// the chunked path.
		for (int i = 0; i < 30; i++) {
			Games.writeUnit(gameDir, "unit" + i, "");
			ids.add("unit" + i);
		}
		start();
		int revision = UnitEditorClient.getServerUnitListRevision();

		UnitEditorClient.requestUnitListFromServer();
		serve("Dev");

		assertEquals(0, delivered("UnitListResponsePacket PLAY_TO_CLIENT"));
		assertTrue(delivered("UnitListChunkResponsePacket PLAY_TO_CLIENT") >= 2, MobCrafterMod.PACKET_HANDLER.delivered.toString());
		assertEquals(revision + 1, UnitEditorClient.getServerUnitListRevision(), "the list is applied once, when the last chunk is in");
		assertEquals(ids, listedIds());
		assertEquals("unit7", UnitEditorClient.getServerUnitById("unit7").displayName);
	}

	@Test
	void unitDataReachesTheClientCacheWholeOrInChunks() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		writeBigUnit("giant");
		start();

		UnitEditorClient.forceRequestServerUnitData("knight");
		serve("Dev");
		assertEquals(1, delivered("UnitDataResponsePacket PLAY_TO_CLIENT"));
		assertEquals(2, UnitSyncCache.getClientUnit("knight").blocks.size());

		RequestRateLimiter.clearForPlayer(game.player.m_20148_()); // the server takes one unit-data request per 50 ms from a player
		UnitEditorClient.forceRequestServerUnitData("giant");
		serve("Dev");
		// The count is still the 1 from the knight; the giant arrives only as chunk packets.
		assertEquals(1, delivered("UnitDataResponsePacket PLAY_TO_CLIENT"), "the giant does not fit in one packet");
		assertTrue(delivered("UnitDataChunkResponsePacket PLAY_TO_CLIENT") >= 2, MobCrafterMod.PACKET_HANDLER.delivered.toString());
		UnitData giant = UnitSyncCache.getClientUnit("giant");
		// 4096 blocks, and y running from 0 to 15 gives a height of 16.
		assertEquals(16 * 16 * 16, giant.blocks.size());
		assertEquals(16, giant.sizeY);
	}

	@Test
	void aSummonedUnitsDataIsAnsweredForItsEntityNearby() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		start();
		StructureEntity knight = summon("knight");
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		game.run("as bob tp 300 64 0");
		game.run("tp 100 64 0"); // out of tracking range (64), so nothing is pushed

		// The knight stays where Dev summoned it, while bob stands at x = 300, so bob's request
		// comes from beyond the 192-block answer range.
		game.runAs(bob, () -> MobCrafterMod.PACKET_HANDLER.sendToServer(new EntityUnitDataRequestPacket(knight.m_19879_(), "knight")));
		serve("bob");
		assertNull(UnitSyncCache.getClientUnit("knight"), "more than 192 blocks away: no answer");

		// The entity id is right but the unit id is not that entity's own, so no data may be sent.
		MobCrafterMod.PACKET_HANDLER.sendToServer(new EntityUnitDataRequestPacket(knight.m_19879_(), "archer"));
		serve("Dev");
		assertNull(UnitSyncCache.getClientUnit("knight"), "the id must be the entity's own");
		assertEquals(0, delivered("UnitDataResponsePacket PLAY_TO_CLIENT"));

		// Dev's refused request a moment ago still holds the cooldown, so it is cleared for the
		// valid request that follows.
		RequestRateLimiter.clearForPlayer(game.player.m_20148_());
		MobCrafterMod.PACKET_HANDLER.sendToServer(new EntityUnitDataRequestPacket(knight.m_19879_(), "knight"));
		serve("Dev");
		assertEquals(1, delivered("UnitDataResponsePacket PLAY_TO_CLIENT"));
		assertEquals(2, UnitSyncCache.getClientUnit("knight").blocks.size());
	}

	@Test
	void aPlayerWhoStartsTrackingAUnitIsPushedItsData() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		start();
		StructureEntity knight = summon("knight");

		game.run("tick"); // tracking starts; the data is serialized on the IO thread
		assertNull(UnitSyncCache.getClientUnit("knight"));
		serve("Dev");

		// The list holds only the pushed response and no request packet.
		assertEquals(List.of("UnitDataResponsePacket PLAY_TO_CLIENT"), MobCrafterMod.PACKET_HANDLER.delivered, "pushed, not asked for");
		assertEquals(2, UnitSyncCache.getClientUnit("knight").blocks.size());
		// twin returns the client-side copy of the server entity, which must have received the
		// blocks as well.
		StructureEntity onClient = (StructureEntity) game.client.twin(knight);
		assertEquals(2, onClient.getUnitData().blocks.size(), "the client's entity has its blocks");
	}

	@Test
	void aPrivateUnitIsListedAndSentOnlyToItsOwnerUnlessItIsOnTheField() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		start();
		Games.writeUnit(gameDir, "secret", "\"ownerUuid\":\"" + game.player.m_20148_() + "\",\"shared\":false");
		Files.writeString(gameDir.resolve("config/mob_crafter/units/broken.json"), "[]");
		UnitConfigLoader.invalidateAllUnitsCache();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");

		game.runAs(bob, () -> {
			UnitEditorClient.requestUnitListFromServer();
			UnitEditorClient.forceRequestServerUnitData("secret");
		});
		serve("bob");
		assertEquals(Set.of("knight"), listedIds());
		// Bob is refused the secret unit and is also shown no corrupted-file diagnostics, while
		// Dev gets both below.
		assertTrue(UnitEditorClient.getServerCorruptedSummaries().isEmpty(), "diagnostics are for operators");
		assertNull(UnitSyncCache.getClientUnit("secret"));

		UnitEditorClient.requestUnitListFromServer();
		UnitEditorClient.forceRequestServerUnitData("secret");
		serve("Dev");
		assertEquals(Set.of("knight", "secret"), listedIds());
		assertEquals(Set.of("broken"), UnitEditorClient.getServerCorruptedSummaries().keySet());
		assertEquals(2, UnitSyncCache.getClientUnit("secret").blocks.size());

		// Emptying the client cache means the next assertion can pass only through the tracking
		// push to bob.
		UnitSyncCache.clearClientUnits();
		summon("secret");
		game.run("as bob tick");
		serve("bob");
		assertEquals(2, UnitSyncCache.getClientUnit("secret").blocks.size(), "a unit on the field is sent to whoever tracks it");
	}

	@Test
	void anUnchangedListAndDataTheClientHasAreNotSentAgain() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		start();

		UnitEditorClient.requestUnitListFromServer();
		serve("Dev");
		assertEquals(Set.of("knight"), listedIds());

		RequestRateLimiter.clearForPlayer(game.player.m_20148_());
		int revision = UnitEditorClient.getServerUnitListRevision();
		UnitEditorClient.requestUnitListFromServer();
		serve("Dev");
		// Both requests reached the server but only the first one was answered, since the list had
		// not changed.
		assertEquals(2, delivered("UnitListRequestPacket PLAY_TO_SERVER"));
		assertEquals(1, delivered("UnitListResponsePacket PLAY_TO_CLIENT"), "the same list is not sent twice");
		assertEquals(revision, UnitEditorClient.getServerUnitListRevision());

		UnitEditorClient.forceRequestServerUnitData("knight");
		serve("Dev");
		assertNotNull(UnitSyncCache.getClientUnit("knight"));

		summon("knight");
		game.run("tick");
		serve("Dev");
		assertEquals(1, delivered("UnitDataResponsePacket PLAY_TO_CLIENT"), "the tracking push skips data the client already has");
	}
}
