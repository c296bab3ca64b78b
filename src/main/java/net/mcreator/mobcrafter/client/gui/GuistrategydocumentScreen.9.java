package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.training.LeaderAbilityUnlocks;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {
	/**
	 * Guards the static caches, which are shared by all screen instances; readers copy the list
	 * reference under this lock.
	 */
	private static final Object SUMMON_OPTION_CACHE_LOCK = new Object();
	private static int cachedSummonOptionVersion = Integer.MIN_VALUE;
	private static String cachedSummonOptionLanguage = "";
	private static List<UnitReferenceOptions.Option> cachedSummonOptions = List.of();
	private static List<UnitReferenceOptions.Option> cachedRangedReferenceOptions = List.of();
	/**
	 * Trigger values are snapped to the nearest entry of the table for the trigger type. HP
	 * entries are fractions, so 0.33 is shown as 33%.
	 */
	private static final float[] ABILITY_TRIGGER_HP_OPTIONS = new float[]{0.15F, 0.25F, 0.33F, 0.5F, 0.66F, 0.75F};
	private static final float[] ABILITY_TRIGGER_ENEMY_COUNT_OPTIONS = new float[]{1.0F, 2.0F, 3.0F, 4.0F, 5.0F, 6.0F};
	/**
	 * IN_COMBAT has no tunable value, so its only option is 0.
	 */
	private static final float[] ABILITY_TRIGGER_AUTO_OPTIONS = new float[]{0.0F};
	private static final float[] ABILITY_TRIGGER_TIME_OPTIONS = new float[]{5.0F, 10.0F, 15.0F, 20.0F, 30.0F, 45.0F, 60.0F, 90.0F};
	private static final float[] ABILITY_TRIGGER_DISTANCE_OPTIONS = new float[]{4.0F, 8.0F, 12.0F, 16.0F, 24.0F, 32.0F};
	/**
	 * Cooldowns are stored in twentieths of a second. 100 is shown as 5s and 7200 as 360s.
	 */
	private static final int[] ABILITY_COOLDOWN_OPTIONS = new int[]{100, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3600, 4800, 7200};
	private static final int[] ABILITY_SUMMON_COUNT_OPTIONS = new int[]{1, 2, 3, 4};
	/**
	 * Each per-slot array has one entry for each of the four ability slots, indexed 0 to 3.
	 */
	private final String[] abilityTriggerTypes = new String[4];
	private final String[] abilityEffectTypes = new String[4];
	private final float[] abilityTriggerValues = new float[4];
	private final int[] abilityCooldownValues = new int[4];
	private final int[] abilitySummonCounts = new int[4];
	private final Button[] summonPickButtons = new Button[4];
	private final int[] summonOptionIndices = new int[4];
	private final List<UnitReferenceOptions.Option> summonOptions = new ArrayList<>();
	private final List<UnitReferenceOptions.Option> rangedReferenceOptions = new ArrayList<>();
	private LeaderExtraRangedAttackConfig secondaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
	private LeaderExtraRangedAttackConfig tertiaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
	private String appliedSummonOptionCacheKey = "";
	private String appliedRangedReferenceCacheKey = "";

	private Component effectButtonLabel(int i) {
		if (!isAbilitySlotUnlocked(i)) {
			LeaderPerk p = getAbilitySlotUnlockPerk(i);
			if (p != null) {
				return Component.m_237113_(ellipsize(perkName(p).getString(), 82));
			}
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		return Component.m_237113_(ellipsize(effectLabel(abilityEffectTypes[i]).getString(), 82));
	}

	private Component abilityTriggerValueButtonLabel(int i) {
		if (!isAbilitySlotUnlocked(i)) {
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		return Component.m_237113_(ellipsize(formatAbilityTriggerValue(i), 44));
	}

	private Component abilityCooldownButtonLabel(int i) {
		if (!isAbilitySlotUnlocked(i)) {
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		return Component.m_237113_(ellipsize(formatAbilityCooldownValue(i), 44));
	}

	private Component summonCountButtonLabel(int i) {
		if (!isAbilitySlotUnlocked(i)) {
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		return Component.m_237113_("x" + abilitySummonCounts[i]);
	}
	private static Component triggerLabel(String t) {
		// A null trigger is shown as HP_BELOW, matching the fallback used by the summaries.
		if (t == null) t = "HP_BELOW";
		return Component.m_237115_("gui.mob_crafter.ability.trigger." + t.toLowerCase());
	}
	private Component effectLabel(String e) {
		// A null effect is shown as BURST_BOOST, the same default used in the summary and the
		// tooltip.
		if (e == null) e = "BURST_BOOST";
		return switch (e) {
			case "SUBORDINATE_SUMMON" -> localizedJaEnComponent("配下生成", "Subordinate Spawn");
			default -> Component.m_237115_("gui.mob_crafter.guistrategydocument.ability.name." + e.toLowerCase());
		};
	}

	private String abilityTriggerSummaryText(int i) {
		String type = abilityTriggerTypes[i] == null ? "HP_BELOW" : abilityTriggerTypes[i];
		float raw = abilityTriggerValues[i];
		return switch (type) {
			case "HP_BELOW" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.hp_below", Math.round(Mth.m_14036_(raw, 0.0F, 1.0F) * 100.0F)).getString();
			// The enemy count is shown as at least 1 even when the stored value is lower.
			case "ENEMY_COUNT_ABOVE" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.enemy_count", Math.max(1, Math.round(raw))).getString();
			case "TIME_ELAPSED" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.time_elapsed", fmtCompact(Math.max(0.0F, raw))).getString();
			case "LEADER_DISTANCE" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.leader_distance", fmtCompact(Math.max(0.0F, raw))).getString();
			default -> Component.m_237115_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.in_combat").getString();
		};
	}

	private String abilityEffectSummaryText(int i) {
		String type = abilityEffectTypes[i] == null ? "BURST_BOOST" : abilityEffectTypes[i];
		// A fresh AbilityData supplies the numbers in the summary, so these figures are the
		// defaults, not values set per slot. Tick durations are divided by 20 to give seconds.
		AbilityData defaults = new AbilityData();
		return switch (type) {
			case "SUMMON_UNIT" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect.summon", summonOptionLabel(getSelectedSummonUnitId(i)), Math.max(1, abilitySummonCounts[i])).getString();
			case "SUBORDINATE_SUMMON" -> localizedJaEnText("%s を 1体だけ永続召喚", "Permanently summons 1 %s", summonOptionLabel(getSelectedSummonUnitId(i)));
			case "DEFENSIVE_FIELD" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect.defensive_field", fmtCompact(defaults.fieldRadius), fmtCompact(defaults.fieldDurationTicks / 20.0F)).getString();
			case "EMERGENCY_EVASION" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.ability.summary.effect.emergency_evasion").getString();
			case "COMMAND_AURA" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect.command_aura", fmtCompact(defaults.auraRadius), Math.round(defaults.boostDamageMultiplier * 100.0F), Math.round(defaults.boostSpeedMultiplier * 100.0F)).getString();
			default -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect.burst_boost", Math.round(defaults.boostDamageMultiplier * 100.0F), Math.round(defaults.boostSpeedMultiplier * 100.0F), fmtCompact(defaults.boostDurationTicks / 20.0F)).getString();
		};
	}

	/**
	 * A null or unrecognised trigger type uses the HP options.
	 */
	private float[] getAbilityTriggerOptions(String triggerType) {
		if (triggerType == null) {
			return ABILITY_TRIGGER_HP_OPTIONS;
		}
		return switch (triggerType) {
			case "ENEMY_COUNT_ABOVE" -> ABILITY_TRIGGER_ENEMY_COUNT_OPTIONS;
			case "IN_COMBAT" -> ABILITY_TRIGGER_AUTO_OPTIONS;
			case "TIME_ELAPSED" -> ABILITY_TRIGGER_TIME_OPTIONS;
			case "LEADER_DISTANCE" -> ABILITY_TRIGGER_DISTANCE_OPTIONS;
			default -> ABILITY_TRIGGER_HP_OPTIONS;
		};
	}

	private float coerceAbilityTriggerValue(String triggerType, float raw) {
		float[] options = getAbilityTriggerOptions(triggerType);
		return options[findClosestFloatOptionIndex(raw, options)];
	}

	private int coerceAbilityCooldown(int raw) {
		return ABILITY_COOLDOWN_OPTIONS[findClosestIntOptionIndex(raw, ABILITY_COOLDOWN_OPTIONS)];
	}

	private int coerceAbilitySummonCount(int raw) {
		return ABILITY_SUMMON_COUNT_OPTIONS[findClosestIntOptionIndex(raw, ABILITY_SUMMON_COUNT_OPTIONS)];
	}

	private String formatAbilityTriggerValue(int i) {
		String type = abilityTriggerTypes[i] == null ? "HP_BELOW" : abilityTriggerTypes[i];
		float raw = abilityTriggerValues[i];
		return switch (type) {
			case "HP_BELOW" -> Math.round(Mth.m_14036_(raw, 0.0F, 1.0F) * 100.0F) + "%";
			case "ENEMY_COUNT_ABOVE" -> String.valueOf(Math.max(1, Math.round(raw)));
			case "TIME_ELAPSED" -> fmtCompact(Math.max(0.0F, raw)) + "s";
			case "LEADER_DISTANCE" -> fmtCompact(Math.max(0.0F, raw)) + "m";
			default -> trOrEn("gui.mob_crafter.common.auto", "Auto").getString();
		};
	}

	private String formatAbilityCooldownValue(int i) {
		float secs = abilityCooldownValues[i] / 20.0F;
		// Values within 0.05 of a whole second print without decimals. Every table entry is a
		// multiple of 20, so only values that were not snapped show a fraction, for example 30 as
		// 1.5s.
		if (Math.abs(secs - Math.round(secs)) < 0.05F) {
			return Math.round(secs) + "s";
		}
		// Locale.ROOT keeps the decimal point as '.' whatever the client language is.
		return String.format(Locale.ROOT, "%.1fs", secs);
	}

	private List<Component> buildAbilityTooltipLines(int i) {
		List<Component> lines = new ArrayList<>();
		if (!isAbilitySlotUnlocked(i)) {
			LeaderPerk unlockPerk = getAbilitySlotUnlockPerk(i);
			// The slot number is shown 1-based.
			lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.slot_locked", i + 1).m_130940_(ChatFormatting.GOLD));
			if (unlockPerk != null) {
				lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.unlock_perk", perkName(unlockPerk)).m_130940_(ChatFormatting.AQUA));
				lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.unlock_requirements",
						unlockPerk.requiredLevel, unlockPerk.costPoints).m_130940_(ChatFormatting.GRAY));
				// A prerequisite id with no matching perk is shown as the raw id.
				if (unlockPerk.prerequisiteId != null && !unlockPerk.prerequisiteId.isBlank()) {
					LeaderPerk pre = LeaderPerk.fromId(unlockPerk.prerequisiteId);
					Component preName = pre == null ? Component.m_237113_(unlockPerk.prerequisiteId) : perkName(pre);
					lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_prerequisite", preName)
							.m_130940_(ChatFormatting.DARK_GRAY));
				}
			}
			return lines;
		}
		String type = abilityEffectTypes[i] == null ? "BURST_BOOST" : abilityEffectTypes[i];
		lines.add(effectLabel(type).m_6881_().m_130940_(ChatFormatting.GOLD));
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.condition", abilityTriggerSummaryText(i)).m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect", abilityEffectSummaryText(i)));
		// Parentheses are stripped from the cooldown hint before it is placed in the line.
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.cooldown", buildCdHint(i).replace("(", "").replace(")", "")).m_130940_(ChatFormatting.AQUA));
		if (isSummonEffectType(type)) {
			appendActualIdLine(lines, getSelectedSummonUnitId(i));
		}
		// Effects still locked by perk levels are listed after the slot summary, each with the
		// perk that unlocks it.
		for (String lockedEffect : LeaderAbilityUnlocks.getLockedEffectTypes(LeaderPerkClientState.perkLevels)) {
			LeaderPerk perk = LeaderAbilityUnlocks.getEffectUnlockPerk(lockedEffect);
			if (perk != null) {
				lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.locked_effect",
						effectLabel(lockedEffect), perkName(perk)).m_130940_(ChatFormatting.DARK_GRAY));
			}
		}
		return lines;
	}
	private void refreshUnitOptionCaches() {
		final String language = currentLanguageKey();
		// Combines the local unit cache version with the server unit list revision
		final int version = UnitConfigLoader.getAllUnitsCacheVersion() * 31 + UnitEditorClient.getServerUnitListRevision();
		synchronized (SUMMON_OPTION_CACHE_LOCK) {
			// The shared cache is reused only when both lists are non-empty and the version and
			// language match, so an empty result is rebuilt on every call instead of being kept.
			if (!cachedSummonOptions.isEmpty() && !cachedRangedReferenceOptions.isEmpty()
					&& cachedSummonOptionVersion == version && cachedSummonOptionLanguage.equals(language)) {
				return;
			}
			List<UnitData> availableUnits = UnitEditorClient.getServerUnitListSnapshot();
			// An empty server snapshot falls back to the locally loaded units; a load failure is
			// swallowed and leaves the list empty, so the next call tries again.
			if (availableUnits.isEmpty()) {
				availableUnits = new ArrayList<>();
				try {
					availableUnits.addAll(UnitConfigLoader.loadAllUnits());
				} catch (Exception ignored) {
				}
			}
			cachedSummonOptionVersion = version;
			cachedSummonOptionLanguage = language;
			// Immutable copies are stored because the same lists are handed to every open screen
			// through the snapshots below.
			cachedSummonOptions = List.copyOf(UnitReferenceOptions.buildSummonOptions(availableUnits, ""));
			cachedRangedReferenceOptions = List.copyOf(UnitReferenceOptions.buildRangedReferenceOptions(availableUnits, ""));
		}
	}

	private void ensureSummonOptionsLoaded() {
		// Selected ids are read before the option list is replaced, because they are looked up by
		// index into summonOptions; clearing the list first would lose every slot's choice.
		String[] selectedIds = new String[4];
		for (int i = 0; i < 4; i++) {
			selectedIds[i] = getSelectedSummonUnitId(i);
		}
		String cacheKey = buildUnitOptionCacheKey();
		refreshUnitOptionCaches();
		if (!cacheKey.equals(appliedSummonOptionCacheKey)) {
			List<UnitReferenceOptions.Option> summonSnapshot;
			synchronized (SUMMON_OPTION_CACHE_LOCK) {
				summonSnapshot = cachedSummonOptions;
			}
			summonOptions.clear();
			summonOptions.addAll(summonSnapshot);
			appliedSummonOptionCacheKey = cacheKey;
		}
		// Runs for every captured id before the indices are restored below, so the lookups in
		// setSummonOptionById see whatever it adds.
		for (String selectedId : selectedIds) {
			UnitReferenceOptions.ensureMissingOption(summonOptions, selectedId, trOrEn("gui.mob_crafter.unitref.summon_missing", "Missing unit").getString());
		}
		for (int i = 0; i < 4; i++) {
			setSummonOptionById(i, selectedIds[i]);
			updateSummonPickerLabel(i);
		}
	}

	private void ensureRangedReferenceOptionsLoaded() {
		// Reference ids are captured before the shared list is reapplied, for the same reason as
		// in ensureSummonOptionsLoaded.
		String secondaryRefId = secondaryRangedDraft == null ? "" : secondaryRangedDraft.referenceUnitId;
		String tertiaryRefId = tertiaryRangedDraft == null ? "" : tertiaryRangedDraft.referenceUnitId;
		String selectedRefId = getCurrentLeaderRangedDraft() == null ? "" : getCurrentLeaderRangedDraft().referenceUnitId;
		String cacheKey = buildUnitOptionCacheKey();
		refreshUnitOptionCaches();
		if (!cacheKey.equals(appliedRangedReferenceCacheKey)) {
			List<UnitReferenceOptions.Option> rangedSnapshot;
			synchronized (SUMMON_OPTION_CACHE_LOCK) {
				rangedSnapshot = cachedRangedReferenceOptions;
			}
			rangedReferenceOptions.clear();
			rangedReferenceOptions.addAll(rangedSnapshot);
			appliedRangedReferenceCacheKey = cacheKey;
		}
		UnitReferenceOptions.ensureMissingOption(rangedReferenceOptions, secondaryRefId, trOrEn("gui.mob_crafter.unitref.reference_missing", "Missing reference").getString());
		UnitReferenceOptions.ensureMissingOption(rangedReferenceOptions, tertiaryRefId, trOrEn("gui.mob_crafter.unitref.reference_missing", "Missing reference").getString());
		UnitReferenceOptions.ensureMissingOption(rangedReferenceOptions, selectedRefId, trOrEn("gui.mob_crafter.unitref.reference_missing", "Missing reference").getString());
		// Writes the captured ids back, turning null into an empty string.
		if (secondaryRangedDraft != null) {
			secondaryRangedDraft.referenceUnitId = secondaryRefId == null ? "" : secondaryRefId;
		}
		if (tertiaryRangedDraft != null) {
			tertiaryRangedDraft.referenceUnitId = tertiaryRefId == null ? "" : tertiaryRefId;
		}
		setRangedReferenceById(selectedRefId, false);
		updateRangedReferencePickerLabel();
	}
	/**
	 * Deltas of any size are accepted; the loop below adds the list size until the index is
	 * non-negative.
	 */
	private void cycleSummonOption(int slot, int delta) {
		// An empty list returns early, which also keeps the modulo below from dividing by zero.
		if (slot < 0 || slot >= 4 || summonOptions.isEmpty()) return;
		int next = summonOptionIndices[slot] + delta;
		int size = summonOptions.size();
		// Wrap negative indices around to the end of the list
		while (next < 0) next += size;
		// The modulo wraps forward past the end. With 4 options, index 3 plus 1 gives 0, and index
		// 0 minus 1 gives 3.
		summonOptionIndices[slot] = next % size;
		updateSummonPickerLabel(slot);
	}

	private void setSummonOptionById(int slot, String id) {
		String key = id == null ? "" : id.trim();
		// An id that is null, blank or absent from the list selects index 0.
		int found = 0;
		for (int i = 0; i < summonOptions.size(); i++) {
			if (summonOptions.get(i).id.equals(key)) { found = i; break; }
		}
		summonOptionIndices[slot] = found;
		updateSummonPickerLabel(slot);
	}

	private String getSelectedSummonUnitId(int slot) {
		// An out-of-range slot or an empty option list yields an empty id.
		if (slot < 0 || slot >= 4 || summonOptions.isEmpty()) return "";
		int idx = Mth.m_14045_(summonOptionIndices[slot], 0, summonOptions.size() - 1);
		return summonOptions.get(idx).id;
	}

	private void updateSummonPickerLabel(int slot) {
		if (slot < 0 || slot >= 4 || summonPickButtons[slot] == null) return;
		if (summonOptions.isEmpty()) {
			summonPickButtons[slot].m_93666_(Component.m_237113_("-"));
			return;
		}
		int idx = Mth.m_14045_(summonOptionIndices[slot], 0, summonOptions.size() - 1);
		UnitReferenceOptions.Option option = summonOptions.get(idx);
		summonPickButtons[slot].m_93666_(Component.m_237113_(ellipsize(option.label, 46)));
	}
}
