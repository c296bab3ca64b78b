/*
 * Tests the unit rules: summon and automatic emerald costs, owner and sharing access checks, and
 * the client's per-unit request throttle. The cost tests start from the meleeUnit helper and
 * change one field at a time, so each expected total builds on the one asserted before it. The
 * access test starts a game in a fresh temporary folder with its output thrown away and joins a
 * second player, then checks the game's own player against him.
 */
package net.mcreator.mobcrafter.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

class UnitRulesTest {
	/**
	 * Builds a unit two blocks tall with only melee enabled, so its cost depends on the damage
	 * alone; at 4 damage the effective cost is just the base of 1.
	 */
	static UnitData meleeUnit(float damage) {
		UnitData data = new UnitData("u", "U", 0, 0, 0);
		data.sizeY = 2;
		data.meleeEnabled = true;
		data.meleeDamage = damage;
		return data;
	}

	@Test
	void summonCostAddsFireModeMountAndImpactExtras() {
		UnitData data = meleeUnit(10f); // 1 + (10 - 4) = 7
		assertEquals(7, UnitCostCalculator.getFinalSummonCostEmeralds(data));

		data.projectileFireModeExtraCostEmeralds = 3;
		data.mountEnabled = true;
		data.mountAllowFloat = true;
		data.movementType = "FLOAT";
		data.mountExtraCostEmeralds = 5; // a float mount costs at least 30
		data.projectileImpactEffects = List.of(new ProjectileImpactEffectDef(), new ProjectileImpactEffectDef()); // 2 each
		assertEquals(7 + 3 + 30 + 4, UnitCostCalculator.getFinalSummonCostEmeralds(data));

		data.projectileImpactEffectsExtraCostEmeralds = 9; // an explicit cost replaces the per-effect one
		data.projectileFireModeExtraCostEmeralds = -5; // negative extras count as zero
		assertEquals(7 + 30 + 9, UnitCostCalculator.getFinalSummonCostEmeralds(data));
		// A null unit still gets the base cost of 1 instead of failing.
		assertEquals(1, UnitCostCalculator.getFinalSummonCostEmeralds(null));
	}

	@Test
	void autoCostPenalisesSizeHealthAndHeavyHits() {
		assertEquals(1, UnitConfigLoader.getEffectiveCostEmeralds(meleeUnit(4f)));
		// 1 + 16 + (20 - 14)^2 / 60 = 17.6, rounded up
		assertEquals(18, UnitConfigLoader.getEffectiveCostEmeralds(meleeUnit(20f)));

		UnitData big = meleeUnit(4f);
		big.sizeY = 4; // 1.2 blocks over the free 2.8 -> 9.6
		big.maxHealth = 80f; // +2
		// Base 1 plus 9.6 for height plus 2 for health gives 12.6, which rounds up to 13.
		assertEquals(13, UnitConfigLoader.getEffectiveCostEmeralds(big));

		UnitData ranged = new UnitData("r", "R", 0, 0, 0);
		ranged.sizeY = 2;
		ranged.rangedEnabled = true;
		ranged.projectileDamage = 3f;
		ranged.rangedAttackRange = 20f;
		ranged.projectileSpeed = 0.5f; // 3 + 1 + 1 = 5 on top of the base
		assertEquals(6, UnitConfigLoader.getEffectiveCostEmeralds(ranged));
	}

	@Test
	void accessFollowsOwnerSharingAndPublicEditing(@TempDir Path gameDir) {
		// Printed output goes into a buffer nobody reads, and the temporary folder serves as the
		// game directory, so each run starts with no saved state.
		Main game = Main.start(gameDir, new PrintStream(new ByteArrayOutputStream()));
		game.run("join bob");
		ServerPlayer owner = game.player;
		// bob is found through the server only after the join command has added him.
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");

		UnitData unowned = new UnitData("a", "A", 0, 0, 0);
		assertTrue(UnitAccess.canView(bob, unowned), "a unit without owner is shared");
		assertTrue(unowned.shared);
		assertFalse(UnitAccess.canEdit(bob, unowned), "shared is not editable unless public-editable");

		UnitData mine = new UnitData("b", "B", 0, 0, 0);
		mine.ownerUuid = owner.m_20148_().toString();
		assertTrue(UnitAccess.isOwner(owner, mine));
		assertTrue(UnitAccess.canEdit(owner, mine));
		assertFalse(UnitAccess.canView(bob, mine));
		assertFalse(UnitAccess.canSummon(bob, mine));

		mine.shared = true;
		// Sharing lets another player summon the unit but not edit it; editing also needs
		// publicEditable.
		assertTrue(UnitAccess.canSummon(bob, mine));
		assertFalse(UnitAccess.canEdit(bob, mine));
		mine.publicEditable = true;
		assertTrue(UnitAccess.canEdit(bob, mine));

		// An owner id that does not parse as a UUID counts as no owner.
		mine.ownerUuid = "not-a-uuid";
		assertNull(UnitAccess.getOwnerUuid(mine));
	}

	@Test
	void clientUnitRequestsAreThrottledPerUnit() {
		// The first request for t1 at 1000 passes; at 1400 only 400 have gone by inside the 500
		// window, so it is refused. At 1500 exactly 500 have gone by and it passes, so the refused
		// call did not restart the timer, and a gap equal to the window counts as elapsed.
		assertTrue(UnitSyncCache.shouldRequestUnitDataNow("t1", 1000, 500));
		assertFalse(UnitSyncCache.shouldRequestUnitDataNow("t1", 1400, 500));
		assertTrue(UnitSyncCache.shouldRequestUnitDataNow("t2", 1400, 500), "another unit has its own timer");
		assertTrue(UnitSyncCache.shouldRequestUnitDataNow("t1", 1500, 500));
		// An empty unit id is refused even long after every earlier request.
		assertFalse(UnitSyncCache.shouldRequestUnitDataNow("", 9999, 500));
	}
}
