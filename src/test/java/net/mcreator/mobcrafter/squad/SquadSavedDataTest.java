/*
 * Checks SquadSavedData, which keeps squad records under long ids. The first actor to edit a squad
 * becomes its owner and edits by anyone else are refused. Records hold names, a commander entity,
 * whether the leader is alive, the current order and the last chunk of each member. The second
 * test writes a record with m_7176_ and reads it back through the private static load method.
 */
package net.mcreator.mobcrafter.squad;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

class SquadSavedDataTest {
	@Test
	void theFirstEditorOwnsASquadAndOthersAreRefused(@TempDir Path gameDir) {
		Main game = Main.start(gameDir, new PrintStream(new ByteArrayOutputStream()));
		SquadSavedData squads = SquadSavedData.get(game.server);
		UUID owner = UUID.randomUUID(), other = UUID.randomUUID(), leader = UUID.randomUUID();

		// A null actor can neither claim nor edit a squad.
		assertFalse(squads.trySetNames(5L, null, "A", "B"), "nobody can claim without an actor");
		assertTrue(squads.trySetNames(5L, owner, "Red", "Rex"));
		assertTrue(squads.isOwnedBy(5L, owner));
		assertFalse(squads.trySetNames(5L, other, "Blue", "Bo"));
		assertEquals("Red", squads.get(5L).squadName);

		assertTrue(squads.trySetCommanderEntity(5L, owner, leader));
		assertTrue(squads.trySetLeaderAlive(5L, owner, false));
		// Marking the leader dead also clears the commander entity set just above.
		assertNull(squads.get(5L).commanderEntityUuid, "a dead leader is no longer the commander");

		// Setting an order on unknown id 2 creates that squad for owner, and a null order is
		// stored as type NONE.
		assertTrue(squads.trySetOrder(2L, owner, null));
		assertEquals(SquadOrder.Type.NONE, squads.get(2L).currentOrder.type);
		// Both squads created by this owner come back, 2 before 5.
		assertEquals(List.of(2L, 5L), squads.listSquadIdsForOwner(owner));
		assertFalse(squads.tryRemoveMemberChunk(5L, owner, leader), "nothing to remove");
		// Id 0 is rejected rather than given a record.
		assertThrows(IllegalArgumentException.class, () -> squads.getOrCreate(0L));
	}

	@Test
	void squadsSurviveSaveAndLoad() throws Exception {
		// Built without a server, so only the tag round trip is exercised.
		SquadSavedData squads = new SquadSavedData();
		UUID owner = UUID.randomUUID(), member = UUID.randomUUID(), target = UUID.randomUUID();
		squads.trySetNames(9L, owner, "Blue", "Bo");
		squads.tryUpdateMemberChunk(9L, owner, member, 123456789L);
		BlockPos pos = new BlockPos(-300, -12, 4500);
		squads.trySetOrder(9L, owner, new SquadOrder(SquadOrder.Type.ATTACK_MOVE_TO, pos, target, -4, owner, 77L));

		CompoundTag tag = squads.m_7176_(new CompoundTag());
		// load is private, so it is reached by reflection and invoked with a null receiver as a
		// static method.
		Method load = SquadSavedData.class.getDeclaredMethod("load", CompoundTag.class);
		load.setAccessible(true);
		SquadRecord r = ((SquadSavedData) load.invoke(null, tag)).get(9L);

		assertEquals(owner, r.ownerUuid);
		assertEquals("Bo", r.commanderName);
		// leaderAlive was never set, and its default value survives the round trip.
		assertTrue(r.leaderAlive);
		assertEquals(123456789L, r.memberLastChunk.get(member));
		assertEquals(SquadOrder.Type.ATTACK_MOVE_TO, r.currentOrder.type);
		assertEquals(pos, r.currentOrder.targetPos);
		assertEquals(target, r.currentOrder.targetEntityUuid);
		assertEquals(0, r.currentOrder.radiusBlocks, "a negative radius is stored as 0");
		assertEquals(77L, r.currentOrder.issuedAtGameTime);
	}
}
