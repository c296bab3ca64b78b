/*
 * Keeps one client-side estimate of how far a unit save has got, held in static state. start
 * records the unit id and a time budget from its block count. completeIfMatches ends the save only
 * for the same id and then holds 100% for 900 ms, while clear wipes everything. isVisible and
 * getPercent are polled for drawing, and the percentage comes only from elapsed time against the
 * estimate.
 */
package net.mcreator.mobcrafter.client;

import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.util.Mth;

public final class UnitSaveProgressTracker {
	private UnitSaveProgressTracker() {
	}

	private static boolean saving = false;
	private static String savingUnitId = null;
	private static long startMs = 0L;
	private static long expectedMs = 0L;
	private static long showDoneUntilMs = 0L;

	public static void start(UnitData d) {
		// Ignored without a non-empty id, since completion is matched by that id; a second start
		// replaces any save still running.
		if (d == null || d.id == null || d.id.isEmpty()) return;
		saving = true;
		savingUnitId = d.id;
		startMs = System.currentTimeMillis();
		int blocks = d.blocks != null ? d.blocks.size() : 0;
		int limbBlocks = countLimbBlocks(d);
		// Estimated save time grows with the number of blocks
		float est = 2500f + (blocks + limbBlocks) * 3.0f;
		if (!Float.isFinite(est)) est = 5000f;
		// Clamped to 2.5 to 20 seconds, e.g. 500 body and 100 limb blocks give 2500 + 600 * 3 =
		// 4300 ms, while 7000 blocks give 23500, which is capped at 20000.
		expectedMs = (long) Mth.m_14036_(est, 2500f, 20000f);
		showDoneUntilMs = 0L;
	}

	public static void completeIfMatches(String unitId) {
		if (unitId == null || unitId.isEmpty()) return;
		if (!saving) return;
		if (savingUnitId == null) return;
		if (!savingUnitId.equals(unitId)) return;

		saving = false;
		// A later start resets this window to zero, so a new save never shows a stale 100.
		showDoneUntilMs = System.currentTimeMillis() + 900L;
	}

	public static void clear() {
		saving = false;
		savingUnitId = null;
		startMs = 0L;
		expectedMs = 0L;
		showDoneUntilMs = 0L;
	}

	public static boolean isVisible() {
		if (saving) return true;
		return System.currentTimeMillis() < showDoneUntilMs;
	}

	public static int getPercent() {
		long now = System.currentTimeMillis();
		// The done window is checked first and reports 100 until it expires.
		if (now < showDoneUntilMs) return 100;
		if (!saving) return -1;

		long elapsed = Math.max(0L, now - startMs);
		long denom = Math.max(1L, expectedMs);
		int pct = (int) ((elapsed * 100L) / denom);
		// Capped at 99 so only completion reaches 100: with 4300 ms expected, 2150 ms elapsed
		// gives 50, and anything past 4300 ms stays at 99.
		return Mth.m_14045_(pct, 0, 99);
	}

	/**
	 * Sums block counts over the seven limb slots, counting a missing limb or block list as zero.
	 */
	private static int countLimbBlocks(UnitData d) {
		if (d == null || d.limbs == null) return 0;
		int n = 0;
		n += d.limbs.leftArm != null && d.limbs.leftArm.blocks != null ? d.limbs.leftArm.blocks.size() : 0;
		n += d.limbs.rightArm != null && d.limbs.rightArm.blocks != null ? d.limbs.rightArm.blocks.size() : 0;
		n += d.limbs.leftLeg != null && d.limbs.leftLeg.blocks != null ? d.limbs.leftLeg.blocks.size() : 0;
		n += d.limbs.rightLeg != null && d.limbs.rightLeg.blocks != null ? d.limbs.rightLeg.blocks.size() : 0;
		n += d.limbs.wings != null && d.limbs.wings.blocks != null ? d.limbs.wings.blocks.size() : 0;
		n += d.limbs.tail != null && d.limbs.tail.blocks != null ? d.limbs.tail.blocks.size() : 0;
		n += d.limbs.breath != null && d.limbs.breath.blocks != null ? d.limbs.breath.blocks.size() : 0;
		return n;
	}
}
