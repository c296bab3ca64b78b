/*
 * Decides which leader ability slots and effect types a leader's perk levels allow, and rewrites
 * submitted ability lists to fit. A perk counts as owned when LeaderPerk.getLevel returns above
 * zero for it. sanitizeLeaderAbilities cuts the list to the unlocked slot count. sanitizeAbility
 * then rebuilds each entry, swapping a locked effect for BURST_BOOST and clamping trigger,
 * cooldown and effect values into fixed ranges.
 */
package net.mcreator.mobcrafter.training;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.ability.AbilityEffectType;
import net.mcreator.mobcrafter.ability.AbilityTriggerType;
import net.minecraft.util.Mth;

/**
 * Leader ability slot/effect unlock router.
 * This class centralizes which slots and effect payloads are currently legal
 * for leader ability data sanitization.
 */
public final class LeaderAbilityUnlocks {
	private LeaderAbilityUnlocks() {}

	public static final int MAX_ABILITY_SLOTS = 4;
	/**
	 * Indexed by slot. Slot 0 holds null because the first slot is always open, and the array
	 * length must stay equal to MAX_ABILITY_SLOTS for the lookups below.
	 */
	private static final LeaderPerk[] SLOT_UNLOCK_PERKS = {
			null,
			LeaderPerk.ABILITY_SLOT_2,
			LeaderPerk.ABILITY_SLOT_3,
			LeaderPerk.ABILITY_SLOT_4
	};
	/**
	 * Fixes the order of the effect lists returned to callers. BURST_BOOST has no unlock perk, so
	 * it always lands in the unlocked list.
	 */
	private static final String[] EFFECT_ORDER = {
			AbilityEffectType.BURST_BOOST.name(),
			AbilityEffectType.SUMMON_UNIT.name(),
			AbilityEffectType.SUBORDINATE_SUMMON.name(),
			AbilityEffectType.DEFENSIVE_FIELD.name(),
			AbilityEffectType.EMERGENCY_EVASION.name(),
			AbilityEffectType.COMMAND_AURA.name()
	};

	/**
	 * Counts slots as a contiguous run from slot 0 and stops at the first locked one. Owning
	 * ABILITY_SLOT_2 and ABILITY_SLOT_4 but not ABILITY_SLOT_3 gives 2, not 3.
	 */
	public static int getUnlockedSlotCount(Map<String, Integer> perkLevels) {
		int count = 1;
		for (int slot = 1; slot < MAX_ABILITY_SLOTS; slot++) {
			if (!isSlotUnlocked(perkLevels, slot)) break;
			count++;
		}
		return count;
	}

	/**
	 * Indexes at or below zero are always open and indexes at or past MAX_ABILITY_SLOTS are always
	 * closed, so out-of-range input never reaches the array.
	 */
	public static boolean isSlotUnlocked(Map<String, Integer> perkLevels, int slotIndex) {
		if (slotIndex <= 0) return true;
		if (slotIndex >= MAX_ABILITY_SLOTS) return false;
		LeaderPerk required = getSlotUnlockPerk(slotIndex);
		return required == null || LeaderPerk.getLevel(perkLevels, required) > 0;
	}

	public static LeaderPerk getSlotUnlockPerk(int slotIndex) {
		return slotIndex > 0 && slotIndex < SLOT_UNLOCK_PERKS.length ? SLOT_UNLOCK_PERKS[slotIndex] : null;
	}

	public static boolean isEffectUnlocked(Map<String, Integer> perkLevels, String effectType) {
		LeaderPerk required = getEffectUnlockPerk(effectType);
		return required == null || LeaderPerk.getLevel(perkLevels, required) > 0;
	}

	/**
	 * Normalizes the name through AbilityEffectType.fromString first, so raw input is accepted.
	 * Both summon effects share the ABILITY_SUMMON_UNIT perk, and an effect with no case, such as
	 * BURST_BOOST, needs no perk.
	 */
	public static LeaderPerk getEffectUnlockPerk(String effectType) {
		return switch (AbilityEffectType.fromString(effectType).name()) {
			case "SUMMON_UNIT" -> LeaderPerk.ABILITY_SUMMON_UNIT;
			case "SUBORDINATE_SUMMON" -> LeaderPerk.ABILITY_SUMMON_UNIT;
			case "DEFENSIVE_FIELD" -> LeaderPerk.ABILITY_DEFENSIVE_FIELD;
			case "EMERGENCY_EVASION" -> LeaderPerk.ABILITY_EMERGENCY_EVASION;
			case "COMMAND_AURA" -> LeaderPerk.ABILITY_COMMAND_AURA;
			default -> null;
		};
	}

	public static List<String> getUnlockedEffectTypes(Map<String, Integer> perkLevels) {
		List<String> out = new ArrayList<>();
		for (String effectType : EFFECT_ORDER) {
			if (isEffectUnlocked(perkLevels, effectType)) out.add(effectType);
		}
		if (out.isEmpty()) out.add(AbilityEffectType.BURST_BOOST.name());
		return out;
	}

	public static List<String> getLockedEffectTypes(Map<String, Integer> perkLevels) {
		List<String> out = new ArrayList<>();
		for (String effectType : EFFECT_ORDER) {
			if (!isEffectUnlocked(perkLevels, effectType)) out.add(effectType);
		}
		return out;
	}

	/**
	 * Returns the canonical enum name when its perk is owned and BURST_BOOST otherwise, so the
	 * result is always usable by the leader.
	 */
	public static String coerceUnlockedEffectType(Map<String, Integer> perkLevels, String effectType) {
		String normalized = AbilityEffectType.fromString(effectType).name();
		if (isEffectUnlocked(perkLevels, normalized)) return normalized;
		return AbilityEffectType.BURST_BOOST.name();
	}

	public static List<AbilityData> sanitizeLeaderAbilities(List<AbilityData> source, Map<String, Integer> perkLevels) {
		if (source == null || source.isEmpty()) return Collections.emptyList();
		// Five entries with two slots unlocked keep only the first two. Null entries are dropped,
		// so the result can be shorter than count.
		int count = Math.min(Math.min(source.size(), getUnlockedSlotCount(perkLevels)), MAX_ABILITY_SLOTS);
		List<AbilityData> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			AbilityData sanitized = sanitizeAbility(source.get(i), perkLevels);
			if (sanitized != null) out.add(sanitized);
		}
		return out;
	}

	private static AbilityData sanitizeAbility(AbilityData src, Map<String, Integer> perkLevels) {
		if (src == null) return null;
		// Starts from a fresh object, so only the fields checked below carry over from the source.
		AbilityData out = new AbilityData();
		if (src.abilityId != null && !src.abilityId.isEmpty()) {
			// Keeps only letters, digits, underscores and hyphens, then caps the id at 32
			// characters before ensureId runs.
			String id = src.abilityId.replaceAll("[^a-zA-Z0-9_\\-]", "");
			out.abilityId = id.substring(0, Math.min(32, id.length()));
		}
		out.ensureId();
		out.triggerType = AbilityTriggerType.fromString(src.triggerType).name();
		// Each trigger type has its own range. ENEMY_COUNT_ABOVE truncates to an int first, so 2.9
		// becomes 2 and 9 becomes 6.
		switch (out.getTriggerTypeEnum()) {
			case HP_BELOW -> out.triggerValue = Mth.m_14036_(src.triggerValue, 0.15F, 0.75F);
			case ENEMY_COUNT_ABOVE -> out.triggerValue = Math.max(1, Math.min(6, (int) src.triggerValue));
			case IN_COMBAT -> out.triggerValue = 0.0F;
			case TIME_ELAPSED -> out.triggerValue = Mth.m_14036_(src.triggerValue, 5.0F, 90.0F);
			case LEADER_DISTANCE -> out.triggerValue = Mth.m_14036_(src.triggerValue, 4.0F, 32.0F);
			default -> {
			}
		}
		// This must be set before the effect blocks below, because they test the coerced type
		// rather than the source's.
		out.effectType = coerceUnlockedEffectType(perkLevels, src.effectType);
		out.cooldownTicks = Math.max(100, Math.min(2400, src.cooldownTicks));
		if (out.getEffectTypeEnum() == AbilityEffectType.SUMMON_UNIT
				|| out.getEffectTypeEnum() == AbilityEffectType.SUBORDINATE_SUMMON) {
			if (src.summonUnitId != null) {
				String unitId = src.summonUnitId.trim();
				out.summonUnitId = unitId.substring(0, Math.min(256, unitId.length()));
			}
			if (out.getEffectTypeEnum() == AbilityEffectType.SUBORDINATE_SUMMON) {
				// Re-clamps the raw source cooldown into 3600–7200, replacing the 100–2400 value
				// set above. A source cooldown of 200 ends at 3600.
				out.cooldownTicks = Math.max(3600, Math.min(7200, src.cooldownTicks));
				out.summonCount = 1;
				out.summonReturnTicks = 0;
			} else {
				out.summonCount = Math.max(1, Math.min(4, src.summonCount));
				out.summonReturnTicks = 1200;
			}
		}
		if (out.getEffectTypeEnum() == AbilityEffectType.BURST_BOOST
				|| out.getEffectTypeEnum() == AbilityEffectType.COMMAND_AURA) {
			out.boostDamageMultiplier = Mth.m_14036_(src.boostDamageMultiplier, 0.1F, 10.0F);
			out.boostSpeedMultiplier = Mth.m_14036_(src.boostSpeedMultiplier, 0.1F, 10.0F);
			out.boostDurationTicks = Math.max(20, Math.min(6000, src.boostDurationTicks));
		}
		if (out.getEffectTypeEnum() == AbilityEffectType.DEFENSIVE_FIELD) {
			out.fieldRadius = Mth.m_14036_(src.fieldRadius, 1.0F, 16.0F);
			out.fieldDurationTicks = Math.max(20, Math.min(6000, src.fieldDurationTicks));
		}
		if (out.getEffectTypeEnum() == AbilityEffectType.COMMAND_AURA) {
			out.auraRadius = Mth.m_14036_(src.auraRadius, 2.0F, 32.0F);
		}
		return out;
	}
}
