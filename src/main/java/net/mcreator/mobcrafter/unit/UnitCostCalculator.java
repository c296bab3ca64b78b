/*
 * Computes the emerald cost of summoning a unit by adding fire-mode, mount and impact-effect
 * surcharges to the configured base cost, clamped so the result is at least 1.
 */
package net.mcreator.mobcrafter.unit;

public final class UnitCostCalculator {
	private UnitCostCalculator() {
	}

	public static int getFinalSummonCostEmeralds(UnitData data) {
		if (data == null)
			return 1;
		int base = UnitConfigLoader.getEffectiveCostEmeralds(data);
		if (base <= 0)
			base = 1;

		int extra = safeNonNegative(data.projectileFireModeExtraCostEmeralds);

		// 騎乗追加コスト（浮遊騎乗は最低 30）
		int mountExtra = 0;
		if (data.mountEnabled) {
			mountExtra = safeNonNegative(data.mountExtraCostEmeralds);
			boolean isFloat = data.movementType != null && data.movementType.equalsIgnoreCase("float");
			if (data.mountAllowFloat && isFloat && mountExtra < 30)
				mountExtra = 30;
		}

		// 着弾効果の追加コスト（未設定なら効果数 x2、最大 30）
		int impactExtra = safeNonNegative(data.projectileImpactEffectsExtraCostEmeralds);
		if (impactExtra == 0 && data.projectileImpactEffects != null && !data.projectileImpactEffects.isEmpty())
			impactExtra = Math.min(30, data.projectileImpactEffects.size() * 2);

		// Summed as long so large surcharges cannot wrap; e.g. base 5, fire-mode extra 2, a float
		// mount whose extra of 10 is raised to 30, and three impact effects with no explicit extra
		// giving 6, total 43.
		long sum = (long) base + extra + mountExtra + impactExtra;
		if (sum <= 0)
			return 1;
		if (sum > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		return (int) sum;
	}

	private static int safeNonNegative(int v) {
		return Math.max(0, v);
	}
}
