package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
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
     * Guards cachedSummonOptions. The cache is static and shared by every instance of this screen,
     * so reads of it happen under this lock.
     */
    private static final Object SUMMON_OPTION_CACHE_LOCK = new Object();
    /**
     * Starts as an empty immutable list, so lookups before any refresh find nothing and fall back
     * to the raw id.
     */
    private static List<UnitReferenceOptions.Option> cachedSummonOptions = List.of();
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

    private enum LeaderRangedPanelTab {
        PRIMARY,
        SECONDARY,
        TERTIARY
    }

    private enum LeaderRangedEditorPage {
        CORE,
        PROJECTILE
    }

    /**
     * The screen opens on the read-only primary tab, so none of the ranged values can be edited
     * until another tab is chosen.
     */
    private LeaderRangedPanelTab leaderRangedPanelTab = LeaderRangedPanelTab.PRIMARY;
    private LeaderRangedEditorPage leaderRangedEditorPage = LeaderRangedEditorPage.CORE;
    private final List<UnitReferenceOptions.Option> summonOptions = new ArrayList<>();
    private final List<UnitReferenceOptions.Option> rangedReferenceOptions = new ArrayList<>();
    /**
     * Each extra slot keeps its own draft, starting from that slot's defaults.
     */
    private LeaderExtraRangedAttackConfig secondaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
    private LeaderExtraRangedAttackConfig tertiaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
    private LeaderExtraRangedAttackConfig.Slot selectedLeaderRangedSlot = LeaderExtraRangedAttackConfig.Slot.SECONDARY;
    private int rangedReferenceOptionIndex = 0;
    /**
     * Each option table lists, in ascending order, the only values the matching cycle method
     * assigns.
     */
    private static final int[] RANGED_SHOT_COUNT_OPTIONS = {1, 2, 3, 4, 5, 6, 8, 10, 12};
    private static final int[] RANGED_COOLDOWN_PERCENT_OPTIONS = {50, 75, 100, 125, 150, 200, 250, 300, 400};
    /**
     * Delay choices are in ticks, so 0 to 100 ticks is 0 to 5 seconds at 20 ticks per second.
     */
    private static final int[] RANGED_DELAY_OPTIONS = {0, 5, 10, 20, 40, 60, 80, 100};
    private static final int[] RANGED_DAMAGE_PERCENT_OPTIONS = {25, 50, 75, 100, 125, 150, 200, 300, 400, 500};

    private List<Component> buildLeaderRangedTooltipLines(UnitData leaderUnit, LeaderExtraRangedAttackConfig draft,
            LeaderExtraRangedAttackConfig.Slot slot, boolean unlocked) {
        List<Component> lines = new ArrayList<>();
        // A missing draft is replaced by the slot defaults, so the tooltip always has values to
        // show.
        if (draft == null) {
            draft = LeaderExtraRangedAttackConfig.defaultsFor(slot);
        }
        // Values are clamped to the slot's limits before the summary is built, so the lines never
        // show out-of-range numbers.
        draft.clampFor(slot);
        // The style is applied to a copy, so the status component itself keeps its own style.
        lines.add(buildLeaderRangedStatusLine(slot, unlocked).m_6881_().m_130940_(unlocked ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        lines.addAll(buildLeaderRangedSummaryLines(leaderUnit, draft, slot, unlocked));
        appendActualIdLine(lines, draft.referenceUnitId);
        return lines;
    }

    private String leaderRangedReferenceLabel(String id) {
        // Reference options load lazily on first use. If they are still empty afterwards, the
        // lookup below falls back to unitDisplayLabel.
        if (rangedReferenceOptions.isEmpty()) {
            ensureRangedReferenceOptionsLoaded();
        }
        String target = id == null ? "" : id.trim();
        // A blank id means no separate reference, shown as the primary-reference label.
        if (target.isEmpty()) {
            return Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.reference_primary").getString();
        }
        for (UnitReferenceOptions.Option option : rangedReferenceOptions) {
            if (option.id.equals(target)) {
                return option.label;
            }
        }
        // Ids not among the reference options go through the shared summon cache and, failing
        // that, appear as the raw id.
        return unitDisplayLabel(target);
    }

    private String summonOptionLabel(String id) {
        String target = id == null ? "" : id.trim();
        if (target.isEmpty()) {
            return Component.m_237115_("gui.mob_crafter.guistrategydocument.ability.summon.none").getString();
        }
        for (UnitReferenceOptions.Option option : summonOptions) {
            if (option.id.equals(target)) {
                return option.label;
            }
        }
        return unitDisplayLabel(target);
    }

    /**
     * Blank ids show as "-". Known ids show their cached label, and anything else shows the
     * trimmed id.
     */
    private String unitDisplayLabel(String id) {
        String target = id == null ? "" : id.trim();
        if (target.isEmpty()) {
            return "-";
        }
        refreshUnitOptionCaches();
        // Iteration happens under the lock because the static cache is shared between screen
        // instances.
        synchronized (SUMMON_OPTION_CACHE_LOCK) {
            for (UnitReferenceOptions.Option option : GuistrategydocumentScreen.cachedSummonOptions) {
                if (option.id.equals(target)) {
                    return option.label;
                }
            }
        }
        return target;
    }

    private void appendActualIdLine(List<Component> lines, String id) {
        String target = id == null ? "" : id.trim();
        // Blank ids add no line, so callers can pass unset ids without checking them first.
        if (target.isEmpty()) {
            return;
        }
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.actual_id", new Object[]{target}).m_130940_(ChatFormatting.DARK_GRAY));
    }

    private List<Component> buildLeaderRangedReferenceTooltipLines() {
        if (rangedReferenceOptions.isEmpty()) {
            ensureRangedReferenceOptionsLoaded();
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_reference_1"));
        // After a load attempt that still finds no options, the hint line is shown instead of a
        // selection.
        if (rangedReferenceOptions.isEmpty()) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_reference_2"));
            return lines;
        }
        // The stored index may be stale, so it is clamped into range. With 3 options, an index of
        // 7 becomes 2. The list is not empty at this point, so the upper bound is at least 0.
        int idx = Mth.m_14045_(rangedReferenceOptionIndex, 0, rangedReferenceOptions.size() - 1);
        UnitReferenceOptions.Option option = rangedReferenceOptions.get(idx);
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.tooltip_ranged_reference_3", new Object[]{option.label}));
        appendActualIdLine(lines, option.id);
        return lines;
    }

    private List<Component> buildLeaderRangedSoundTooltipLines(LeaderExtraRangedAttackConfig.Slot slot) {
        List<Component> lines = buildRangedControlTooltipLines(slot,
                "gui.mob_crafter.guistrategydocument.tooltip_ranged_sound_1",
                "gui.mob_crafter.guistrategydocument.tooltip_ranged_sound_2");
        // Any slot other than SECONDARY reads the tertiary draft.
        LeaderExtraRangedAttackConfig draft = (slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY) ? secondaryRangedDraft : tertiaryRangedDraft;
        // A missing draft counts as an empty sound id and is shown as inherited.
        String soundId = normalizeMinecraftDefaultId(draft == null ? "" : draft.projectileShootSoundId);
        if (soundId.isEmpty()) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.sound_current_inherit").m_130940_(ChatFormatting.AQUA));
        } else {
            lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.sound_current", new Object[]{compactIdForField(soundId)}).m_130940_(ChatFormatting.AQUA));
            appendActualIdLine(lines, soundId);
        }
        return lines;
    }

    /**
     * Buttons that were never created are null and are skipped. With a null draft every button is
     * left as it is, but the picker labels below are still refreshed.
     */
    private void updateLeaderRangedButtonMessages(LeaderExtraRangedAttackConfig draft) {
        if (rangedModeButton != null && draft != null) {
            // 154 is the width for the wide buttons and 60 for the narrow ones. Values longer than
            // this are shortened by ellipsize.
            rangedModeButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.mode_short"), localizedFireMode(draft.fireMode), 154));
        }
        if (rangedShotCountButton != null && draft != null) {
            rangedShotCountButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.count_short"), String.valueOf(draft.shotCount), 60));
        }
        if (rangedCooldownPercentButton != null && draft != null) {
            rangedCooldownPercentButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.cooldown_short"), draft.cooldownPercent + "%", 60));
        }
        if (rangedDelayButton != null && draft != null) {
            rangedDelayButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.delay_short"), formatRangedTickValue(draft.delayTicks), 60));
        }
        if (rangedDamagePercentButton != null && draft != null) {
            rangedDamagePercentButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.damage_short"), draft.damagePercent + "%", 60));
        }
        if (rangedShotIntervalButton != null && draft != null) {
            rangedShotIntervalButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.interval_short"), formatRangedTickValue(draft.shotIntervalTicks), 154));
        }
        if (rangedRangeButton != null && draft != null) {
            rangedRangeButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_ranged_range", "Range"), optionalFloatButtonValue(draft.rangedAttackRange), 60));
        }
        if (rangedProjectileSpeedButton != null && draft != null) {
            rangedProjectileSpeedButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_projectile_speed", "Speed"), optionalFloatButtonValue(draft.projectileSpeed), 60));
        }
        if (rangedProjectileSizeButton != null && draft != null) {
            rangedProjectileSizeButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_projectile_size", "Size"), optionalFloatButtonValue(draft.projectileSize), 60));
        }
        if (rangedSoundVolumeButton != null && draft != null) {
            rangedSoundVolumeButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_volume", "Vol"), optionalFloatButtonValue(draft.projectileShootSoundVolume), 60));
        }
        if (rangedSoundPitchButton != null && draft != null) {
            rangedSoundPitchButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_pitch", "Pitch"), optionalFloatButtonValue(draft.projectileShootSoundPitch), 60));
        }
        if (rangedLaunchPresetButton != null && draft != null) {
            rangedLaunchPresetButton.m_93666_(buildRangedButtonMessage(
                    trOrEn("gui.mob_crafter.uniteditor.preview.overlay.launch_short", "Launch"),
                    vectorPresetLabel(RANGED_LAUNCH_PRESETS, draft.projectileLaunchOffsetX, draft.projectileLaunchOffsetY, draft.projectileLaunchOffsetZ),
                    60));
        }
        if (rangedSpinPresetButton != null && draft != null) {
            rangedSpinPresetButton.m_93666_(buildRangedButtonMessage(
                    trOrEn("gui.mob_crafter.guistrategydocument.ranged.spin_short", "Spin"),
                    vectorPresetLabel(RANGED_SPIN_PRESETS, draft.projectileSpinYaw, draft.projectileSpinPitch, draft.projectileSpinRoll),
                    154));
        }
        updateRangedReferencePickerLabel();
        updateRangedSoundPickerLabel();
    }

    // Only the value is shown on the button; the label is not rendered.
    private Component buildRangedButtonMessage(Component label, String value, int width) {
        // Null or blank values show as "-", so a button never has an empty message.
        String valueText = (value == null || value.isBlank()) ? "-" : value;
        return Component.m_237113_(ellipsize(valueText, width));
    }

    private boolean isSummonEffectType(String effectType) {
        return "SUMMON_UNIT".equals(effectType) || "SUBORDINATE_SUMMON".equals(effectType);
    }

    private boolean isReinforcementSummon(String effectType) {
        return "SUMMON_UNIT".equals(effectType);
    }

    private Component localizedJaEnComponent(String jaText, String enText) {
        // Any language key starting with "ja" gets the Japanese text. Every other language gets
        // the English text.
        return Component.m_237113_(currentLanguageKey().startsWith("ja") ? jaText : enText);
    }

    private String localizedJaEnText(String jaText, String enText, Object... args) {
        String pattern = currentLanguageKey().startsWith("ja") ? jaText : enText;
        try {
            // Locale.ROOT keeps the number format the same whatever the player's locale.
            return String.format(Locale.ROOT, pattern, args);
        } catch (Exception ignored) {
            return pattern;
        }
    }

    private String formatRangedTickValue(int ticks) {
        // Ticks are also shown in seconds at 20 ticks per second. For example, 30 becomes "30t / "
        // + fmtCompact(1.5) + "s".
        return ticks + "t / " + fmtCompact(ticks / 20.0F) + "s";
    }

    private String optionalFloatButtonValue(float value) {
        // Values without an override show the localized inherit text instead of a number.
        return LeaderExtraRangedAttackConfig.hasFloatOverride(value) ? fmtCompact(value) : Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.option_inherit").getString();
    }

    private List<Component> buildPrimaryRangedSummaryLines(UnitData leaderUnit) {
        List<Component> lines = new ArrayList<>();
        // A missing leader or one without ranged attacks yields only the single no-primary line.
        if (leaderUnit == null || !leaderUnit.rangedEnabled) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.summary_no_primary"));
            return lines;
        }
        String projectileLabel = unitDisplayLabel(leaderUnit.projectileUnitId);
        // A blank sound id shows "-". Any other id is normalized and then compacted to fit the
        // line.
        String soundId = (leaderUnit.projectileShootSoundId == null || leaderUnit.projectileShootSoundId.isBlank()) ? "-" : compactIdForField(normalizeMinecraftDefaultId(leaderUnit.projectileShootSoundId));
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.primary_readonly"));
        lines.add(Component.m_237113_(
                trOrEn("gui.mob_crafter.guistrategydocument.ranged.mode_short", "Mode").getString()
                        + ": " + localizedFireMode(leaderUnit.projectileFireMode)
                        + " / "
                        + trOrEn("gui.mob_crafter.uniteditor.label_ranged_range", "Range").getString()
                        + ": " + fmtCompact(leaderUnit.rangedAttackRange)
        ));
        lines.add(Component.m_237113_(
                trOrEn("gui.mob_crafter.uniteditor.label_projectile_speed", "Speed").getString()
                        + ": " + fmtCompact(leaderUnit.projectileSpeed)
                        + " / "
                        + trOrEn("gui.mob_crafter.uniteditor.label_projectile_size", "Size").getString()
                        + ": " + fmtCompact(leaderUnit.projectileSize)
                        + " / Dmg: " + fmtCompact(leaderUnit.projectileDamage)
        ));
        lines.add(Component.m_237113_(
                trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound", "Sound").getString()
                        + ": " + soundId
                        + " / "
                        + trOrEn("gui.mob_crafter.guistrategydocument.ranged.reference_short", "Ref").getString()
                        + ": " + projectileLabel
        ));
        lines.add(Component.m_237113_(
                trOrEn("gui.mob_crafter.uniteditor.preview.overlay.launch_short", "Launch").getString()
                        + ": " + fmtCompact(leaderUnit.projectileLaunchOffsetX) + "/" + fmtCompact(leaderUnit.projectileLaunchOffsetY) + "/" + fmtCompact(leaderUnit.projectileLaunchOffsetZ)
                        + " / "
                        + trOrEn("gui.mob_crafter.guistrategydocument.ranged.spin_short", "Spin").getString()
                        + ": " + fmtCompact(leaderUnit.projectileSpinYaw) + "/" + fmtCompact(leaderUnit.projectileSpinPitch) + "/" + fmtCompact(leaderUnit.projectileSpinRoll)
        ));
        return lines;
    }

    private List<Component> buildPrimaryRangedTooltipLines(UnitData leaderUnit) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_primary_1").m_130940_(ChatFormatting.GOLD));
        lines.addAll(buildPrimaryRangedSummaryLines(leaderUnit));
        // appendActualIdLine already ignores blank ids, so only a missing leader needs this check.
        if (leaderUnit != null) {
            appendActualIdLine(lines, leaderUnit.projectileUnitId);
        }
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_primary_2").m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    private List<Component> buildRangedPageTooltipLines(LeaderRangedEditorPage page) {
        String line1 = (page == LeaderRangedEditorPage.CORE)
                ? "gui.mob_crafter.guistrategydocument.tooltip_ranged_page_core_1"
                : "gui.mob_crafter.guistrategydocument.tooltip_ranged_page_projectile_1";
        String line2 = (page == LeaderRangedEditorPage.CORE)
                ? "gui.mob_crafter.guistrategydocument.tooltip_ranged_page_core_2"
                : "gui.mob_crafter.guistrategydocument.tooltip_ranged_page_projectile_2";
        return buildRangedControlTooltipLines(selectedLeaderRangedSlot, line1, line2);
    }

    private List<Component> buildRangedPageContextLines() {
        List<Component> lines = new ArrayList<>();
        // On the primary tab the editor page is ignored, because that tab has no editable pages.
        if (leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_primary"));
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_primary_hint"));
            return lines;
        }
        if (leaderRangedEditorPage == LeaderRangedEditorPage.CORE) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_core"));
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_core_hint"));
            return lines;
        }
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_projectile"));
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_projectile_hint"));
        return lines;
    }

    private List<Component> buildRangedControlTooltipLines(LeaderExtraRangedAttackConfig.Slot slot, String line1Key, String line2Key) {
        List<Component> lines = new ArrayList<>();
        // A slot counts as unlocked once its perk level is above 0. Any slot other than SECONDARY
        // is checked against RANGED_TERTIARY.
        boolean unlocked = (slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY)
                ? LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_SECONDARY) > 0
                : LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_TERTIARY) > 0;
        lines.add(buildLeaderRangedStatusLine(slot, unlocked).m_6881_().m_130940_(unlocked ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        // Null or blank keys are skipped, so callers can ask for fewer than two lines.
        if (line1Key != null && !line1Key.isBlank()) {
            lines.add(Component.m_237115_(line1Key));
        }
        if (line2Key != null && !line2Key.isBlank()) {
            lines.add(Component.m_237115_(line2Key).m_130940_(ChatFormatting.GRAY));
        }
        return lines;
    }

    // The primary tab is read-only, so there is nothing to edit there.
    private LeaderExtraRangedAttackConfig getEditableLeaderRangedDraft() {
        // Returning null here makes every cycle method below do nothing while the primary tab is
        // shown.
        return leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY ? null : getCurrentLeaderRangedDraft();
    }

    private void cycleLeaderRangedShotCount(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        // The new value is taken from RANGED_SHOT_COUNT_OPTIONS, moving by delta steps through the
        // table.
        draft.shotCount = cycleIntOption(draft.shotCount, RANGED_SHOT_COUNT_OPTIONS, delta);
    }

    private void cycleLeaderRangedCooldownPercent(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        draft.cooldownPercent = cycleIntOption(draft.cooldownPercent, RANGED_COOLDOWN_PERCENT_OPTIONS, delta);
    }

    private void cycleLeaderRangedDelay(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        draft.delayTicks = cycleIntOption(draft.delayTicks, RANGED_DELAY_OPTIONS, delta);
    }

    private void cycleLeaderRangedDamagePercent(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        draft.damagePercent = cycleIntOption(draft.damagePercent, RANGED_DAMAGE_PERCENT_OPTIONS, delta);
    }
}
