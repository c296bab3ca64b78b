/*
 * Defines a fixed table of leader perks and turns a leader's perks into stat bonuses. Perks can be
 * read in two forms: an int purchase mask, where each perk's bitIndex bit counts that perk once,
 * or a map from perkId to level, where each bonus is scaled by the level clamped to maxLevel. HP
 * bonuses are summed as flat values, while melee, ranged and speed return 1 plus the summed
 * fractions. Cost, required level and prerequisite are stored as data; the methods here only read
 * bitIndex, maxLevel and the four bonus fields.
 */
package net.mcreator.mobcrafter.training;

import java.util.Locale;
import java.util.Map;

/**
 * Leader perks system.
 *
 * Each perk has an id, a category, a bit index in the purchase mask, a point cost,
 * a required leader level, a max level and an optional prerequisite perk id.
 *
 * Formulas are defined by the multiplier fields (added per purchased perk and
 * may stack). A value of 0 means "no effect".
 */
public enum LeaderPerk {
	//
	// Stat perks
	//
	VANGUARD_HEART(  "vanguard_heart", Category.COMBAT, 0, 1, 1, 5, null, 10.0f, 0.00f, 0.00f, 0.00f),
	/**
	 * Arguments follow constructor order: id, category, bit index, cost, required level, max
	 * level, prerequisite id, HP, melee, ranged, speed. For example, SHARP_BLADE at level 3 adds
	 * 0.06 to melee, giving a multiplier of 1.06.
	 */
	SHARP_BLADE(     "sharp_blade",    Category.COMBAT, 1, 1, 1, 5, null, 0.00f, 0.02f, 0.00f, 0.00f),
	EAGLE_EYE(       "eagle_eye",      Category.COMBAT, 2, 1, 1, 5, null, 0.00f, 0.00f, 0.02f, 0.00f),
	SPRINTER(        "sprinter",       Category.SUPPORT, 3, 1, 1, 5, null, 0.00f, 0.00f, 0.00f, 0.01f),

	/**
	 * The prerequisite is stored as a perkId string, which fromId can turn back into a constant.
	 */
	HARDENED(        "hardened",       Category.SUPPORT, 4, 1, 10, 5,  "vanguard_heart", 2.00f, 0.00f, 0.00f, 0.00f),
	MARKSMAN(        "marksman",       Category.UTILITY, 5, 1, 10, 5,  "eagle_eye",      0.00f, 0.00f, 0.03f, 0.00f),

	VITALITY(        "vitality",       Category.COMBAT, 6, 2, 5, 5, null, 5.00f, 0.00f, 0.00f, 0.00f),

	MARKSMAN_ELITE(  "marksman_elite", Category.UTILITY, 7, 2, 18, 3,  "marksman",        0.00f, 0.00f, 0.04f, 0.00f),
	/**
	 * All four bonuses are zero, so this perk leaves every sum unchanged whether it is purchased
	 * or levelled.
	 */
	RANGED_SECONDARY("ranged_secondary",Category.UTILITY, 8,7, 24, 1,  "marksman",        0.00f, 0.00f, 0.00f, 0.00f),
	RANGED_TERTIARY( "ranged_tertiary",Category.UTILITY, 9,10, 38, 1,  "ranged_secondary", 0.00f, 0.00f, 0.00f, 0.00f),

	//
	// Ability perks
	//
	/**
	 * Marker perk for ability slot #2.
	 * It does not directly modify multipliers/HP.
	 */
	ABILITY_SLOT_2(  "ability_slot_2", Category.COMBAT, 10, 2, 6, 1, null, 0.00f, 0.00f, 0.00f, 0.00f),

	/**
	 * Marker perk for ability slot #3.
	 */
	ABILITY_SLOT_3(  "ability_slot_3", Category.COMBAT, 11, 4, 14, 1,  "ability_slot_2", 0.00f, 0.00f, 0.00f, 0.00f),
	ABILITY_DEFENSIVE_FIELD("ability_defensive_field", Category.COMBAT, 12, 3, 10, 1, "ability_slot_2", 0.00f, 0.00f, 0.00f, 0.00f),

	/**
	 * Marker perk for ability slot #4.
	 */
	ABILITY_SLOT_4(  "ability_slot_4", Category.SUPPORT, 13, 5, 24, 1,  "ability_slot_3", 0.00f, 0.00f, 0.00f, 0.00f),
	ABILITY_EMERGENCY_EVASION("ability_emergency_evasion", Category.SUPPORT, 14, 3, 12, 1, "ability_slot_2", 0.00f, 0.00f, 0.00f, 0.00f),
	ABILITY_COMMAND_AURA("ability_command_aura", Category.SUPPORT, 15, 4, 22, 1, "ability_slot_3", 0.00f, 0.00f, 0.00f, 0.00f),
	/**
	 * Bit indices run from 0 to 16 with no repeats. A new perk needs an unused index below 32,
	 * because Java masks the shift count and 1 << 32 equals 1, which would collide with bit 0.
	 */
	ABILITY_SUMMON_UNIT("ability_summon_unit", Category.SUPPORT, 16, 4, 16, 1, "ability_slot_2", 0.00f, 0.00f, 0.00f, 0.00f);

	public enum Category {
		COMBAT,
		SUPPORT,
		UTILITY;

		public static Category fromString(String s) {
			// A null input becomes an empty string, for which valueOf throws and COMBAT is
			// returned. Matching ignores case and surrounding spaces, so " support " gives
			// SUPPORT.
			String k = s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
			try {
				return Category.valueOf(k);
			} catch (Throwable ignored) {
				return COMBAT;
			}
		}
	}

	public final String perkId;
	public final Category category;
	public final int bitIndex;
	public final int costPoints;
	public final int requiredLevel;
	public final int maxLevel;
	public final String prerequisiteId;

	//
	// Multiplier fields (uniform formulas)
	// - bonusHp is additive, multiplied by perk level.
	// - All other values are additive percentages, stored as fraction and multiplied by perk level.
	//

	public final float bonusHp;
	public final float meleeMultiplierAdd;   // e.g. 0.02 = +2% per level
	public final float rangedMultiplierAdd;  // e.g. 0.02 = +2% per level
	public final float speedMultiplierAdd;   // e.g. 0.01 = +1% per level

	LeaderPerk(String perkId,
				Category category,
				int bitIndex,
				int costPoints,
				int requiredLevel,
				int maxLevel,
				String prerequisiteId,
				float bonusHp,
				float meleeMultiplierAdd,
				float rangedMultiplierAdd,
				float speedMultiplierAdd) {
		this.perkId = perkId;
		this.category = category;
		this.bitIndex = bitIndex;
		this.costPoints = costPoints;
		this.requiredLevel = requiredLevel;
		// The floor of 1 keeps clampLevel from capping every level to 0 when a constant passes 0
		// or less.
		this.maxLevel = Math.max(1, maxLevel);
		this.prerequisiteId = prerequisiteId;
		this.bonusHp = bonusHp;
		this.meleeMultiplierAdd = meleeMultiplierAdd;
		this.rangedMultiplierAdd = rangedMultiplierAdd;
		this.speedMultiplierAdd = speedMultiplierAdd;
	}

	/**
	 * With maxLevel 5, an input of -2 gives 0 and an input of 7 gives 5.
	 */
	public int clampLevel(int level) {
		if (level < 0) return 0;
		if (level > this.maxLevel) return this.maxLevel;
		return level;
	}

	public int bit() { return 1 << bitIndex; }

	public boolean isPurchased(int perkMask) {
		return (perkMask & bit()) != 0;
	}

	public static LeaderPerk fromId(String perkId) {
		if (perkId == null) return null;
		// Only whitespace is trimmed and the match is case-sensitive, so "Eagle_Eye" returns null.
		String key = perkId.trim();
		for (LeaderPerk p : values()) {
			if (p.perkId.equals(key)) return p;
		}
		return null;
	}

	/**
	 * Level is ignored here. A mask with bits 0 and 6 set (VANGUARD_HEART and VITALITY) gives 10 +
	 * 5 = 15.
	 */
	public static float bonusHpFromMask(int mask) {
		float sum = 0.0f;
		for (LeaderPerk p : values()) {
			if (p.isPurchased(mask)) sum += p.bonusHp;
		}
		return sum;
	}

	public static float meleeMultiplierFromMask(int mask) {
		float add = 0.0f;
		for (LeaderPerk p : values()) {
			if (p.isPurchased(mask)) add += p.meleeMultiplierAdd;
		}
		// An empty mask gives 1.0, and a mask with only SHARP_BLADE set gives 1.02.
		return 1.0f + add;
	}

	public static float rangedMultiplierFromMask(int mask) {
		float add = 0.0f;
		for (LeaderPerk p : values()) {
			if (p.isPurchased(mask)) add += p.rangedMultiplierAdd;
		}
		// Purchasing EAGLE_EYE, MARKSMAN and MARKSMAN_ELITE sums 0.02 + 0.03 + 0.04, giving 1.09.
		return 1.0f + add;
	}

	public static float speedMultiplierFromMask(int mask) {
		float add = 0.0f;
		for (LeaderPerk p : values()) {
			if (p.isPurchased(mask)) add += p.speedMultiplierAdd;
		}
		return 1.0f + add;
	}

	//
	// Levelled perks
	//
	public static int getLevel(Map<String, Integer> levels, LeaderPerk perk) {
		// A missing key, a null map or a negative stored level all count as level 0.
		if (levels == null || perk == null) return 0;
		Integer v = levels.get(perk.perkId);
		return v == null ? 0 : Math.max(0, v);
	}

	public static float bonusHpFromLevels(Map<String, Integer> levels) {
		float sum = 0.0f;
		for (LeaderPerk p : values()) {
			// Levels above the cap are clamped first, so VANGUARD_HEART stored at level 8 counts
			// as 5 and gives 50 HP.
			int lv = p.clampLevel(getLevel(levels, p));
			if (lv > 0) sum += p.bonusHp * lv;
		}
		return sum;
	}

	public static float meleeMultiplierFromLevels(Map<String, Integer> levels) {
		float add = 0.0f;
		for (LeaderPerk p : values()) {
			int lv = p.clampLevel(getLevel(levels, p));
			if (lv > 0) add += p.meleeMultiplierAdd * lv;
		}
		return 1.0f + add;
	}

	public static float rangedMultiplierFromLevels(Map<String, Integer> levels) {
		float add = 0.0f;
		for (LeaderPerk p : values()) {
			int lv = p.clampLevel(getLevel(levels, p));
			// EAGLE_EYE 5, MARKSMAN 5 and MARKSMAN_ELITE 3 give 0.10 + 0.15 + 0.12, so the
			// multiplier is 1.37.
			if (lv > 0) add += p.rangedMultiplierAdd * lv;
		}
		return 1.0f + add;
	}

	public static float speedMultiplierFromLevels(Map<String, Integer> levels) {
		float add = 0.0f;
		for (LeaderPerk p : values()) {
			int lv = p.clampLevel(getLevel(levels, p));
			// SPRINTER at its maximum level of 5 is the only speed source, so speed tops out at
			// 1.05.
			if (lv > 0) add += p.speedMultiplierAdd * lv;
		}
		return 1.0f + add;
	}
}
