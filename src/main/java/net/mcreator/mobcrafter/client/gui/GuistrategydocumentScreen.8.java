package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.network.LeaderTrainingAbilitiesEditPacket;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.training.LeaderAbilityUnlocks;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Container screen for the strategy document. The right side shows one of three panels: leader,
 * abilities or ranged attacks. The ability editor and the leader ranged-attack editor keep local
 * drafts here until they are sent.
 */
@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {

	private Button saveRangedButton;
	private Button rangedCorePageButton;
	private Button rangedProjectilePageButton;
	private Button rangedPrimarySlotButton;
	private Button rangedSecondarySlotButton;
	private Button rangedTertiarySlotButton;
	private Button rangedModeButton;
	private Button rangedShotCountButton;
	private Button rangedCooldownPercentButton;
	private Button rangedDelayButton;
	private Button rangedDamagePercentButton;
	private Button rangedShotIntervalButton;
	private Button rangedRangeButton;
	private Button rangedProjectileSpeedButton;
	private Button rangedProjectileSizeButton;
	private Button rangedSoundVolumeButton;
	private Button rangedSoundPitchButton;
	private Button rangedLaunchPresetButton;
	private Button rangedSpinPresetButton;
	private Button rangedReferencePrevButton;
	private Button rangedReferencePickButton;
	private Button rangedReferenceNextButton;
	private boolean rangedReferencePickerOpen = false;
	private Button rangedSoundPrevButton;
	private Button rangedSoundPickButton;
	private Button rangedSoundNextButton;
	private Button rangedSoundTestButton;

	/**
	 * Selects which right-hand panel is active. The widget update methods use this value to decide
	 * the f_93624_ flag of every panel button.
	 */
	private enum RightPanel { LEADER, ABILITY, RANGED }

	/**
	 * PRIMARY is view-only. Only SECONDARY and TERTIARY show the core and projectile editor pages.
	 */
	private enum LeaderRangedPanelTab { PRIMARY, SECONDARY, TERTIARY }
	private enum LeaderRangedEditorPage { CORE, PROJECTILE }

	private RightPanel rightPanel = RightPanel.LEADER;
	private LeaderRangedPanelTab leaderRangedPanelTab = LeaderRangedPanelTab.PRIMARY;
	private LeaderRangedEditorPage leaderRangedEditorPage = LeaderRangedEditorPage.CORE;

	private static final String[] TRIGGER_TYPE_VALUES  = { "HP_BELOW", "ENEMY_COUNT_ABOVE", "IN_COMBAT", "TIME_ELAPSED", "LEADER_DISTANCE" };
	/**
	 * Cooldowns are in ticks. At 20 ticks per second, 100 is 5 s and 7200 is 6 min.
	 */
	private static final int[] ABILITY_COOLDOWN_OPTIONS = { 100, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3600, 4800, 7200 };
	private static final int[] ABILITY_SUMMON_COUNT_OPTIONS = { 1, 2, 3, 4 };

	/**
	 * All per-slot arrays are indexed by ability slot 0 to 3, and the loops hardcode 4. Resizing
	 * one array means resizing all of them.
	 */
	private final String[]  abilityTriggerTypes  = new String[4];
	private final String[]  abilityEffectTypes   = new String[4];
	private final float[]   abilityTriggerValues = new float[4];
	private final int[]     abilityCooldownValues = new int[4];
	private final int[]     abilitySummonCounts = new int[4];
	private final Button[]  abilityTriggerBtns   = new Button[4];
	private final Button[]  abilityEffectBtns    = new Button[4];
	private final Button[]  abilityTriggerValueBtns = new Button[4];
	private final Button[]  abilityCooldownBtns = new Button[4];
	private final Button[]  summonPrevButtons    = new Button[4];
	private final Button[]  summonPickButtons    = new Button[4];
	private final Button[]  summonNextButtons    = new Button[4];
	private final Button[]  summonCountButtons   = new Button[4];
	private final int[]     summonOptionIndices  = new int[4];

	private Button saveAbilityButton;

	private final List<UnitReferenceOptions.Option> summonOptions = new ArrayList<>();

	/**
	 * Ranged drafts start from the slot defaults, and the tooltip lookup reads them per slot.
	 */
	private LeaderExtraRangedAttackConfig secondaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
	private LeaderExtraRangedAttackConfig tertiaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
	private final EnumMap<LeaderExtraRangedAttackConfig.Slot, List<Component>> rangedTooltipCache = new EnumMap<>(LeaderExtraRangedAttackConfig.Slot.class);

	/**
	 * A slot counts as unlocked when its matching RANGED_SECONDARY or RANGED_TERTIARY perk level
	 * is above 0. A cached list, when present, is returned without rebuilding.
	 */
	private List<Component> getCachedRangedTooltip(LeaderExtraRangedAttackConfig.Slot slot) {
		List<Component> cached = rangedTooltipCache.get(slot);
		if (cached != null) return cached;
		UnitData leaderUnit = getCurrentLeaderUnitData();
		boolean unlocked = slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
				? LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_SECONDARY) > 0
				: LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_TERTIARY) > 0;
		return buildLeaderRangedTooltipLines(leaderUnit,
				slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY ? secondaryRangedDraft : tertiaryRangedDraft,
				slot,
				unlocked);
	}

	/**
	 * Buttons may not exist yet, hence the null checks. Summon picker buttons need the ability
	 * panel, an unlocked slot and a summon effect. The count button additionally needs a
	 * reinforcement summon.
	 */
	private void updateAbilityWidgetVisibility() {
		boolean ab = rightPanel == RightPanel.ABILITY;
		for (int i = 0; i < 4; i++) {
			if (abilityTriggerBtns[i] != null) abilityTriggerBtns[i].f_93624_ = ab;
			if (abilityTriggerValueBtns[i] != null) abilityTriggerValueBtns[i].f_93624_ = ab;
			if (abilityEffectBtns[i] != null) abilityEffectBtns[i].f_93624_ = ab;
			if (abilityCooldownBtns[i] != null) abilityCooldownBtns[i].f_93624_ = ab;
			boolean summon = ab && isAbilitySlotUnlocked(i) && isSummonEffectType(abilityEffectTypes[i]);
			boolean reinforcement = ab && isAbilitySlotUnlocked(i) && isReinforcementSummon(abilityEffectTypes[i]);
			if (summonPrevButtons[i] != null) summonPrevButtons[i].f_93624_ = summon;
			if (summonPickButtons[i] != null) summonPickButtons[i].f_93624_ = summon;
			if (summonNextButtons[i] != null) summonNextButtons[i].f_93624_ = summon;
			if (summonCountButtons[i] != null) summonCountButtons[i].f_93624_ = reinforcement;
		}
		if (saveAbilityButton != null) saveAbilityButton.f_93624_ = ab;
	}

	/**
	 * Tab buttons follow showRangedEditor. The editor pages and the save button need a non-PRIMARY
	 * tab as well.
	 */
	private void updateLeaderRangedWidgetVisibility(boolean showRangedEditor, boolean canEditRanged) {
		boolean editableTab = showRangedEditor && leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY;
		boolean showCore = editableTab && leaderRangedEditorPage == LeaderRangedEditorPage.CORE;
		boolean showProjectile = editableTab && leaderRangedEditorPage == LeaderRangedEditorPage.PROJECTILE;
		// Leaving the editable tabs closes the reference picker, so it is not reopened on return.
		if (!editableTab) rangedReferencePickerOpen = false;
		if (saveRangedButton != null) {
			saveRangedButton.f_93624_ = editableTab;
			// Save takes canEditRanged as its f_93623_ value, unlike the tab and page buttons.
			saveRangedButton.f_93623_ = canEditRanged;
		}
		if (rangedCorePageButton != null) {
			rangedCorePageButton.f_93624_ = editableTab;
			// The page button for the page already shown gets false, so only the other page can be
			// chosen.
			rangedCorePageButton.f_93623_ = canEditRanged && leaderRangedEditorPage != LeaderRangedEditorPage.CORE;
		}
		if (rangedProjectilePageButton != null) {
			rangedProjectilePageButton.f_93624_ = editableTab;
			rangedProjectilePageButton.f_93623_ = canEditRanged && leaderRangedEditorPage != LeaderRangedEditorPage.PROJECTILE;
		}
		if (rangedPrimarySlotButton != null) {
			rangedPrimarySlotButton.f_93624_ = showRangedEditor;
			// The tab button for the current tab gets false in the same way, and tabs do not
			// depend on canEditRanged.
			rangedPrimarySlotButton.f_93623_ = leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY;
		}
		if (rangedSecondarySlotButton != null) {
			rangedSecondarySlotButton.f_93624_ = showRangedEditor;
			rangedSecondarySlotButton.f_93623_ = leaderRangedPanelTab != LeaderRangedPanelTab.SECONDARY;
		}
		if (rangedTertiarySlotButton != null) {
			rangedTertiarySlotButton.f_93624_ = showRangedEditor;
			rangedTertiarySlotButton.f_93623_ = leaderRangedPanelTab != LeaderRangedPanelTab.TERTIARY;
		}
		if (rangedModeButton != null) {
			rangedModeButton.f_93624_ = showCore;
			rangedModeButton.f_93623_ = canEditRanged;
		}
		if (rangedShotCountButton != null) {
			rangedShotCountButton.f_93624_ = showCore;
			rangedShotCountButton.f_93623_ = canEditRanged;
		}
		if (rangedCooldownPercentButton != null) {
			rangedCooldownPercentButton.f_93624_ = showCore;
			rangedCooldownPercentButton.f_93623_ = canEditRanged;
		}
		if (rangedDelayButton != null) {
			rangedDelayButton.f_93624_ = showCore;
			rangedDelayButton.f_93623_ = canEditRanged;
		}
		if (rangedDamagePercentButton != null) {
			rangedDamagePercentButton.f_93624_ = showCore;
			rangedDamagePercentButton.f_93623_ = canEditRanged;
		}
		if (rangedShotIntervalButton != null) {
			rangedShotIntervalButton.f_93624_ = showCore;
			rangedShotIntervalButton.f_93623_ = canEditRanged;
		}
		if (rangedReferencePrevButton != null) {
			rangedReferencePrevButton.f_93624_ = showCore;
			rangedReferencePrevButton.f_93623_ = canEditRanged;
		}
		if (rangedReferencePickButton != null) {
			rangedReferencePickButton.f_93624_ = showCore;
			rangedReferencePickButton.f_93623_ = canEditRanged;
		}
		if (rangedReferenceNextButton != null) {
			rangedReferenceNextButton.f_93624_ = showCore;
			rangedReferenceNextButton.f_93623_ = canEditRanged;
		}
		if (rangedRangeButton != null) {
			rangedRangeButton.f_93624_ = showProjectile;
			rangedRangeButton.f_93623_ = canEditRanged;
		}
		if (rangedProjectileSpeedButton != null) {
			rangedProjectileSpeedButton.f_93624_ = showProjectile;
			rangedProjectileSpeedButton.f_93623_ = canEditRanged;
		}
		if (rangedProjectileSizeButton != null) {
			rangedProjectileSizeButton.f_93624_ = showProjectile;
			rangedProjectileSizeButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundVolumeButton != null) {
			rangedSoundVolumeButton.f_93624_ = showProjectile;
			rangedSoundVolumeButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundPitchButton != null) {
			rangedSoundPitchButton.f_93624_ = showProjectile;
			rangedSoundPitchButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundTestButton != null) {
			rangedSoundTestButton.f_93624_ = showProjectile;
			rangedSoundTestButton.f_93623_ = canEditRanged;
		}
		if (rangedLaunchPresetButton != null) {
			rangedLaunchPresetButton.f_93624_ = showProjectile;
			rangedLaunchPresetButton.f_93623_ = canEditRanged;
		}
		if (rangedSpinPresetButton != null) {
			rangedSpinPresetButton.f_93624_ = showProjectile;
			rangedSpinPresetButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundPrevButton != null) {
			rangedSoundPrevButton.f_93624_ = showProjectile;
			rangedSoundPrevButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundPickButton != null) {
			rangedSoundPickButton.f_93624_ = showProjectile;
			rangedSoundPickButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundNextButton != null) {
			rangedSoundNextButton.f_93624_ = showProjectile;
			rangedSoundNextButton.f_93623_ = canEditRanged;
		}
	}

	/**
	 * Repeats the per-slot rules of updateAbilityWidgetVisibility for one slot. Keep both in step.
	 */
	private void updateSummonFieldVisibility(int slot) {
		boolean ab = rightPanel == RightPanel.ABILITY;
		boolean summon = ab && isAbilitySlotUnlocked(slot) && isSummonEffectType(abilityEffectTypes[slot]);
		boolean reinforcement = ab && isAbilitySlotUnlocked(slot) && isReinforcementSummon(abilityEffectTypes[slot]);
		if (summonPrevButtons[slot] != null) summonPrevButtons[slot].f_93624_ = summon;
		if (summonPickButtons[slot] != null) summonPickButtons[slot].f_93624_ = summon;
		if (summonNextButtons[slot] != null) summonNextButtons[slot].f_93624_ = summon;
		if (summonCountButtons[slot] != null) summonCountButtons[slot].f_93624_ = reinforcement;
	}

	/**
	 * Fills all four slots even when the state list is shorter, using a fresh AbilityData for
	 * gaps. Null or empty trigger falls back to HP_BELOW. Null or empty effect falls back to
	 * BURST_BOOST, then is coerced to an unlocked effect.
	 */
	private void syncAbilityPanelFromState() {
		for (int i = 0; i < 4; i++) {
			AbilityData ab = i < LeaderPerkClientState.specialAbilities.size() ? LeaderPerkClientState.specialAbilities.get(i) : null;
			if (ab == null) {
				ab = new AbilityData();
			}
			// Called on the shared state objects themselves, not on copies made here.
			ab.ensureId();
			abilityTriggerTypes[i] = ab.triggerType != null && !ab.triggerType.isEmpty() ? ab.triggerType : "HP_BELOW";
			abilityEffectTypes[i] = coerceUnlockedAbilityEffectType(
				ab.effectType != null && !ab.effectType.isEmpty() ? ab.effectType : "BURST_BOOST");
			abilityTriggerValues[i] = coerceAbilityTriggerValue(abilityTriggerTypes[i], ab.triggerValue);
			abilityCooldownValues[i] = coerceAbilityCooldown(ab.cooldownTicks);
			setSummonOptionById(i, ab.summonUnitId);
			// Non-reinforcement effects always store a summon count of 1.
			abilitySummonCounts[i] = isReinforcementSummon(abilityEffectTypes[i]) ? coerceAbilitySummonCount(ab.summonCount) : 1;
			updateAbilityButtonMessages(i);
			updateSummonFieldVisibility(i);
		}
	}

	/**
	 * Does nothing without a selected squad. Only the first getUnlockedSlotCount slots are sent,
	 * so drafts in locked slots are dropped. That count must not exceed 4.
	 */
	private void saveLeaderAbilities() {
		if (!LeaderPerkClientState.hasSelection) return;
		List<AbilityData> abilities = new ArrayList<>();
		int slotCount = LeaderAbilityUnlocks.getUnlockedSlotCount(LeaderPerkClientState.perkLevels);
		for (int i = 0; i < slotCount; i++) {
			// Builds new objects rather than editing LeaderPerkClientState.specialAbilities.
			AbilityData ab = new AbilityData();
			ab.triggerType = abilityTriggerTypes[i];
			ab.effectType = coerceUnlockedAbilityEffectType(abilityEffectTypes[i]);
			ab.triggerValue = abilityTriggerValues[i];
			ab.cooldownTicks = abilityCooldownValues[i];
			ab.summonUnitId = getSelectedSummonUnitId(i);
			ab.summonCount = isReinforcementSummon(ab.effectType) ? abilitySummonCounts[i] : 1;
			ab.ensureId();
			abilities.add(ab);
		}
		MobCrafterEditorNetwork.CHANNEL.sendToServer(
				new LeaderTrainingAbilitiesEditPacket(LeaderPerkClientState.selectedSquadId, abilities));
	}

	/**
	 * An unrecognised current value counts as index 0, so it moves to ENEMY_COUNT_ABOVE.
	 * LEADER_DISTANCE wraps back to HP_BELOW.
	 */
	private void cycleTriggerType(int slot) {
		if (!isAbilitySlotUnlocked(slot)) return;
		String cur = abilityTriggerTypes[slot];
		int idx = 0;
		for (int k = 0; k < TRIGGER_TYPE_VALUES.length; k++) {
			if (TRIGGER_TYPE_VALUES[k].equals(cur)) { idx = k; break; }
		}
		abilityTriggerTypes[slot] = TRIGGER_TYPE_VALUES[(idx + 1) % TRIGGER_TYPE_VALUES.length];
		// Each trigger type has its own value options, so the old value is re-coerced to fit the
		// new type.
		abilityTriggerValues[slot] = coerceAbilityTriggerValue(abilityTriggerTypes[slot], abilityTriggerValues[slot]);
	}

	private void cycleAbilityTriggerValue(int slot, int delta) {
		if (!isAbilitySlotUnlocked(slot)) return;
		float[] options = getAbilityTriggerOptions(abilityTriggerTypes[slot]);
		// The value is snapped to the nearest option first. An off-list value then steps relative
		// to its closest neighbour.
		int nextIndex = cycleOptionIndex(findClosestFloatOptionIndex(abilityTriggerValues[slot], options), options.length, delta);
		abilityTriggerValues[slot] = options[nextIndex];
	}

	private void cycleAbilityCooldown(int slot, int delta) {
		if (!isAbilitySlotUnlocked(slot)) return;
		abilityCooldownValues[slot] = cycleIntOption(abilityCooldownValues[slot], ABILITY_COOLDOWN_OPTIONS, delta);
	}

	private void cycleAbilitySummonCount(int slot, int delta) {
		if (!isAbilitySlotUnlocked(slot)) return;
		abilitySummonCounts[slot] = cycleIntOption(abilitySummonCounts[slot], ABILITY_SUMMON_COUNT_OPTIONS, delta);
	}

	/**
	 * With only one unlocked effect, the slot keeps that effect.
	 */
	private void cycleEffectType(int slot) {
		if (!isAbilitySlotUnlocked(slot)) return;
		List<String> unlockedEffects = getUnlockedAbilityEffectTypes();
		String current = coerceUnlockedAbilityEffectType(abilityEffectTypes[slot]);
		int idx = unlockedEffects.indexOf(current);
		if (idx < 0) idx = 0;
		abilityEffectTypes[slot] = unlockedEffects.get((idx + 1) % unlockedEffects.size());
		// Preselect the first real summon option when switching to a summon effect with nothing chosen
		if (isSummonEffectType(abilityEffectTypes[slot]) && getSelectedSummonUnitId(slot).isEmpty() && summonOptions.size() > 1) {
			summonOptionIndices[slot] = 1;
		}
		// Subordinate summons are fixed at one unit, and their cooldown is raised to at least 3600
		// ticks (3 min). A longer cooldown is kept.
		if ("SUBORDINATE_SUMMON".equals(abilityEffectTypes[slot])) {
			abilitySummonCounts[slot] = 1;
			abilityCooldownValues[slot] = Math.max(abilityCooldownValues[slot], 3600);
		}
		updateSummonFieldVisibility(slot);
	}

	private void updateAbilityButtonMessages(int slot) {
		// Out-of-range slots are ignored so callers need no bounds check.
		if (slot < 0 || slot >= 4) return;
		if (abilityTriggerBtns[slot] != null) abilityTriggerBtns[slot].m_93666_(triggerButtonLabel(slot));
		if (abilityEffectBtns[slot] != null) abilityEffectBtns[slot].m_93666_(effectButtonLabel(slot));
		if (abilityTriggerValueBtns[slot] != null) abilityTriggerValueBtns[slot].m_93666_(abilityTriggerValueButtonLabel(slot));
		if (abilityCooldownBtns[slot] != null) abilityCooldownBtns[slot].m_93666_(abilityCooldownButtonLabel(slot));
		boolean slotUnlocked = isAbilitySlotUnlocked(slot);
		if (abilityTriggerBtns[slot] != null) abilityTriggerBtns[slot].f_93623_ = slotUnlocked;
		// Cycling needs at least two unlocked effects, so with one the button gets false.
		if (abilityEffectBtns[slot] != null) abilityEffectBtns[slot].f_93623_ = slotUnlocked && getUnlockedAbilityEffectTypes().size() > 1;
		// IN_COMBAT has no threshold to edit.
		if (abilityTriggerValueBtns[slot] != null) abilityTriggerValueBtns[slot].f_93623_ = slotUnlocked && !"IN_COMBAT".equals(abilityTriggerTypes[slot]);
		if (abilityCooldownBtns[slot] != null) abilityCooldownBtns[slot].f_93623_ = slotUnlocked;
		boolean summonType = isSummonEffectType(abilityEffectTypes[slot]);
		boolean reinforcementType = isReinforcementSummon(abilityEffectTypes[slot]);
		if (summonPrevButtons[slot] != null) summonPrevButtons[slot].f_93623_ = slotUnlocked && summonType;
		if (summonPickButtons[slot] != null) summonPickButtons[slot].f_93623_ = slotUnlocked && summonType;
		if (summonNextButtons[slot] != null) summonNextButtons[slot].f_93623_ = slotUnlocked && summonType;
		if (summonCountButtons[slot] != null) summonCountButtons[slot].f_93623_ = slotUnlocked && reinforcementType;
		if (summonCountButtons[slot] != null) summonCountButtons[slot].m_93666_(summonCountButtonLabel(slot));
		updateSummonPickerLabel(slot);
	}

	private Component triggerButtonLabel(int slot) {
		if (!isAbilitySlotUnlocked(slot)) {
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		// Locked slots show the locked text instead. The summary is shortened by ellipsize with a
		// limit of 82.
		return Component.m_237113_(ellipsize(abilityTriggerSummaryText(slot), 82));
	}

}
