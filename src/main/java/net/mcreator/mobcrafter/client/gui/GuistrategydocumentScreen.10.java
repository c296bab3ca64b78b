package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.network.LeaderRangedConfigEditPacket;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {

    private static enum RightPanel {
        LEADER, ABILITY, RANGED
    }

    private static enum LeaderRangedPanelTab {
        PRIMARY, SECONDARY, TERTIARY
    }

    private static enum LeaderRangedEditorPage {
        CORE, PROJECTILE
    }

    private RightPanel rightPanel = RightPanel.LEADER;
    private LeaderRangedPanelTab leaderRangedPanelTab = LeaderRangedPanelTab.PRIMARY;
    private LeaderRangedEditorPage leaderRangedEditorPage = LeaderRangedEditorPage.CORE;

    /**
     * One entry per ability slot, indexed by slot number 0..3.
     */
    private final String[] abilityEffectTypes = new String[4];
    private final List<UnitReferenceOptions.Option> rangedReferenceOptions = new ArrayList<>();
    private Button rangedReferencePickButton;
    private boolean rangedReferencePickerOpen = false;
    private LeaderExtraRangedAttackConfig secondaryRangedDraft = LeaderExtraRangedAttackConfig
        .defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
    private LeaderExtraRangedAttackConfig tertiaryRangedDraft = LeaderExtraRangedAttackConfig
        .defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
    private LeaderExtraRangedAttackConfig.Slot selectedLeaderRangedSlot = LeaderExtraRangedAttackConfig.Slot.SECONDARY;
    private int rangedReferenceOptionIndex = 0;
    private String rangedReferencePickerCategory = "__primary__";
    private Button rangedSoundPickButton;
    private List<String> rangedSoundPresetOptions = null;

    private List<Component> buildSummonPickerTooltipLines(int slot) {
        // Locked slots and non-summon effects fall back to the regular ability tooltip.
        if (!isAbilitySlotUnlocked(slot) || !isSummonEffectType(abilityEffectTypes[slot])) {
            return buildAbilityTooltipLines(slot);
        }
        List<Component> lines = new ArrayList<>();
        // A slot with no effect type yet is labelled as BURST_BOOST.
        String type = abilityEffectTypes[slot] == null ? "BURST_BOOST" : abilityEffectTypes[slot];
        String unitId = getSelectedSummonUnitId(slot);
        lines.add(effectLabel(type).m_6881_().m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.condition", new Object[] {
            abilityTriggerSummaryText(slot)
        }).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect", new Object[] {
            abilityEffectSummaryText(slot)
        }));
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.cooldown", new Object[] {
            buildCdHint(slot).replace("(", "").replace(")", "")
        }).m_130940_(ChatFormatting.AQUA));
        appendActualIdLine(lines, unitId);
        return lines;
    }

    private void syncLeaderRangedDraftsFromState() {
        // Each sync replaces both drafts wholesale, discarding unsaved edits. An absent client
        // config falls back to the slot's defaults.
        secondaryRangedDraft = LeaderPerkClientState.secondaryRangedConfig == null
            ? LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY)
            : LeaderPerkClientState.secondaryRangedConfig.copy();
        tertiaryRangedDraft = LeaderPerkClientState.tertiaryRangedConfig == null
            ? LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY)
            : LeaderPerkClientState.tertiaryRangedConfig.copy();
        secondaryRangedDraft.clampFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
        tertiaryRangedDraft.clampFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
    }

    private void switchLeaderRangedTab(LeaderRangedPanelTab tab) {
        if (tab == null) {
            return;
        }
        // The editor is stored while selectedLeaderRangedSlot still names the old slot, so pending
        // edits land in the draft of the tab being left, not the one being opened.
        storeLeaderRangedEditorIntoDraft();
        this.leaderRangedPanelTab = tab;
        // Choosing PRIMARY leaves selectedLeaderRangedSlot at the last extra slot, so
        // getCurrentLeaderRangedDraft still returns that slot's draft on the PRIMARY tab.
        if (tab == LeaderRangedPanelTab.SECONDARY) {
            this.selectedLeaderRangedSlot = LeaderExtraRangedAttackConfig.Slot.SECONDARY;
        } else if (tab == LeaderRangedPanelTab.TERTIARY) {
            this.selectedLeaderRangedSlot = LeaderExtraRangedAttackConfig.Slot.TERTIARY;
        }
        // Editor widgets are only refreshed while the ranged panel is showing.
        if (this.rightPanel == RightPanel.RANGED) {
            ensureRangedReferenceOptionsLoaded();
            syncLeaderRangedEditorFromDraft();
            refreshLeaderRangedUiState(true);
        }
    }

    private LeaderExtraRangedAttackConfig getCurrentLeaderRangedDraft() {
        return this.selectedLeaderRangedSlot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
            ? this.secondaryRangedDraft
            : this.tertiaryRangedDraft;
    }

    private void syncLeaderRangedEditorFromDraft() {
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        // A null draft is replaced by defaults for this sync only. The defaults are not stored
        // back into the field.
        if (draft == null) {
            draft = LeaderExtraRangedAttackConfig.defaultsFor(this.selectedLeaderRangedSlot);
        }
        draft.clampFor(this.selectedLeaderRangedSlot);
        ensureRangedReferenceOptionsLoaded();
        // While the picker is open, its category is not reset, so browsing another category
        // survives a resync.
        setRangedReferenceById(draft.referenceUnitId, !this.rangedReferencePickerOpen);
        updateRangedReferencePickerLabel();
        updateRangedSoundPickerLabel();
    }

    private void storeLeaderRangedEditorIntoDraft() {
        // The PRIMARY tab has no editable draft, so nothing is written back from it.
        if (this.leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
            return;
        }
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        // A missing or unknown fire mode falls back to BURST for the secondary slot and SPREAD for
        // the tertiary slot.
        draft.fireMode = LeaderExtraRangedAttackConfig.normalizeFireMode(draft.fireMode,
            this.selectedLeaderRangedSlot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
                ? "BURST"
                : "SPREAD");
        // The reference id always comes from the picker, overwriting whatever the draft held. It
        // is "" when there are no options.
        draft.referenceUnitId = getSelectedRangedReferenceId();
        draft.clampFor(this.selectedLeaderRangedSlot);
    }

    /**
     * Built once and cached. Entry 0 is the empty id, meaning inherit. Candidates that fail to
     * parse or are not in the sound registry are skipped.
     */
    private List<String> getBaseRangedSoundPresetOptions() {
        if (this.rangedSoundPresetOptions != null) {
            return this.rangedSoundPresetOptions;
        }
        List<String> out = new ArrayList<>();
        out.add("");
        for (String id : RANGED_SOUND_PRESET_CANDIDATES) {
            try {
                ResourceLocation key = new ResourceLocation(id);
                if (BuiltInRegistries.f_256894_.m_7804_(key)) {
                    out.add(key.toString());
                }
            } catch (Exception ignored) {
            }
        }
        this.rangedSoundPresetOptions = List.copyOf(out);
        return this.rangedSoundPresetOptions;
    }

    /**
     * A custom sound id outside the presets is appended to a fresh list, so cycling can start from
     * it. The cached base list is never modified.
     */
    private List<String> getRangedSoundPresetOptions() {
        List<String> base = getBaseRangedSoundPresetOptions();
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        String current = normalizeMinecraftDefaultId(draft == null ? "" : draft.projectileShootSoundId);
        if (!current.isEmpty() && !base.contains(current)) {
            List<String> out = new ArrayList<>(base);
            out.add(current);
            return out;
        }
        return base;
    }

    private void cycleLeaderRangedSoundId(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        List<String> options = getRangedSoundPresetOptions();
        String current = normalizeMinecraftDefaultId(draft.projectileShootSoundId);
        // An id not found in the options is treated as index 0 before stepping.
        int index = options.indexOf(current);
        if (index < 0) {
            index = 0;
        }
        String nextValue = options.get(cycleOptionIndex(index, options.size(), delta));
        draft.projectileShootSoundId = normalizeMinecraftDefaultId(nextValue);
        // The empty inherit entry is stored as null rather than "".
        if (draft.projectileShootSoundId != null && draft.projectileShootSoundId.isEmpty()) {
            draft.projectileShootSoundId = null;
        }
        updateRangedSoundPickerLabel();
    }

    private void updateRangedSoundPickerLabel() {
        if (this.rangedSoundPickButton == null) {
            return;
        }
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        String soundId = normalizeMinecraftDefaultId(draft == null ? "" : draft.projectileShootSoundId);
        // An empty sound id shows the inherit label instead of an id.
        String label = soundId.isEmpty()
            ? Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.option_inherit").getString()
            : compactIdForField(soundId);
        // Labels are shortened by ellipsize to a limit of 126.
        this.rangedSoundPickButton.m_93666_(Component.m_237113_(ellipsize(label, 126)));
    }

    private void testPlayLeaderRangedSound() {
        Minecraft mc = Minecraft.m_91087_();
        // A sound can only be previewed when a local player exists.
        if (mc == null || mc.f_91074_ == null) {
            return;
        }
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        UnitData leaderUnit = getCurrentLeaderUnitData();
        String soundId = normalizeMinecraftDefaultId(draft == null ? "" : draft.projectileShootSoundId);
        // With no draft sound, the preview uses the leader unit's own shoot sound.
        if (soundId.isEmpty() && leaderUnit != null) {
            soundId = normalizeMinecraftDefaultId(leaderUnit.projectileShootSoundId);
        }
        if (soundId.isEmpty()) {
            this.setLocalStatusMessage(trOrEn("gui.mob_crafter.uniteditor.msg_sound_test_empty",
                "No sound ID."));
            return;
        }
        ResourceLocation key;
        try {
            key = new ResourceLocation(soundId);
        } catch (Exception ex) {
            this.setLocalStatusMessage(trOrEn("gui.mob_crafter.uniteditor.msg_sound_test_invalid",
                "Invalid sound ID."));
            return;
        }
        // An id that parses but is not registered is reported, and nothing plays.
        if (!BuiltInRegistries.f_256894_.m_7804_(key)) {
            this.setLocalStatusMessage(Component.m_237110_("gui.mob_crafter.uniteditor.msg_sound_test_not_found",
                new Object[] {key.toString()}));
            return;
        }
        SoundEvent soundEvent = BuiltInRegistries.f_256894_.m_7745_(key);
        // Volume and pitch use the draft override if present, else the leader unit's value when
        // finite and above 0, else 1.0.
        float volume = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileShootSoundVolume,
            leaderUnit == null ? 1.0F : leaderUnit.projectileShootSoundVolume,
            1.0F);
        float pitch = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileShootSoundPitch,
            leaderUnit == null ? 1.0F : leaderUnit.projectileShootSoundPitch,
            1.0F);
        // Preview is clamped to volume 0..4 and pitch 0.1..2, so a configured pitch of 3.0 plays
        // at 2.0.
        mc.f_91074_.m_5496_(soundEvent, Mth.m_14036_(volume, 0.0F, 4.0F), Mth.m_14036_(pitch, 0.1F, 2.0F));
        this.setLocalStatusMessage(Component.m_237110_("gui.mob_crafter.uniteditor.msg_sound_test_play",
            new Object[] {key.toString()}));
    }

    private float resolvePreviewFloat(float overrideValue, float fallbackValue, float defaultValue) {
        if (LeaderExtraRangedAttackConfig.hasFloatOverride(overrideValue)) {
            return overrideValue;
        }
        // A fallback of 0, a negative value or NaN is rejected. For example, a unit volume of 0
        // previews at 1.0.
        if (Float.isFinite(fallbackValue) && fallbackValue > 0.0F) {
            return fallbackValue;
        }
        return defaultValue;
    }

    private void cycleLeaderRangedMode(int delta) {
        // This uses getCurrentLeaderRangedDraft, so on the PRIMARY tab it still cycles the last
        // extra slot's mode. An unrecognised mode is normalised before its index is looked up.
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        String current = LeaderExtraRangedAttackConfig.normalizeFireMode(draft.fireMode,
            this.selectedLeaderRangedSlot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
                ? "BURST"
                : "SPREAD");
        draft.fireMode = LeaderExtraRangedAttackConfig.SUPPORTED_FIRE_MODES[
            cycleOptionIndex(findStringOptionIndex(current, LeaderExtraRangedAttackConfig.SUPPORTED_FIRE_MODES),
                LeaderExtraRangedAttackConfig.SUPPORTED_FIRE_MODES.length,
                delta)];
    }

    /**
     * Nothing is sent without a selected squad. The open editor is stored first, then both drafts
     * go out together in one packet.
     */
    private void saveLeaderRangedConfigs() {
        if (!LeaderPerkClientState.hasSelection) {
            return;
        }
        storeLeaderRangedEditorIntoDraft();
        MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderRangedConfigEditPacket(
            LeaderPerkClientState.selectedSquadId,
            this.secondaryRangedDraft,
            this.tertiaryRangedDraft
        ));
    }

    private void cycleLeaderRangedReference(int delta) {
        if (this.leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
            return;
        }
        ensureRangedReferenceOptionsLoaded();
        if (this.rangedReferenceOptions.isEmpty()) {
            return;
        }
        // Negative steps wrap by adding the size until non-negative, then the modulo wraps forward
        // steps. With 5 options, index 0 and delta -1 gives 4, and index 4 and delta +1 gives 0.
        int next = this.rangedReferenceOptionIndex + delta;
        int size = this.rangedReferenceOptions.size();
        while (next < 0) {
            next += size;
        }
        this.rangedReferenceOptionIndex = next % size;
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        if (draft != null) {
            draft.referenceUnitId = getSelectedRangedReferenceId();
        }
        // The picker category follows the newly selected option.
        if (this.rangedReferenceOptionIndex >= 0 && this.rangedReferenceOptionIndex < this.rangedReferenceOptions.size()) {
            this.rangedReferencePickerCategory = this.rangedReferenceOptions.get(this.rangedReferenceOptionIndex).categoryKey;
        }
        updateRangedReferencePickerLabel();
    }

    private void setRangedReferenceById(String id) {
        setRangedReferenceById(id, true);
    }

    private void setRangedReferenceById(String id, boolean updatePickerCategory) {
        String target = id == null ? "" : id.trim();
        // An id that matches no option, including null or blank, leaves index 0, so the first
        // option becomes the selection rather than an invalid index.
        int found = 0;
        for (int i = 0; i < this.rangedReferenceOptions.size(); ++i) {
            if (this.rangedReferenceOptions.get(i).id.equals(target)) {
                found = i;
                break;
            }
        }
        this.rangedReferenceOptionIndex = found;
        if (updatePickerCategory && found >= 0 && found < this.rangedReferenceOptions.size()) {
            this.rangedReferencePickerCategory = this.rangedReferenceOptions.get(found).categoryKey;
        }
    }

    private String getSelectedRangedReferenceId() {
        if (this.rangedReferenceOptions.isEmpty()) {
            return "";
        }
        // The index is clamped into range so a stale index cannot read past the list.
        int idx = Mth.m_14045_(this.rangedReferenceOptionIndex, 0, this.rangedReferenceOptions.size() - 1);
        return this.rangedReferenceOptions.get(idx).id;
    }

    private void updateRangedReferencePickerLabel() {
        if (this.rangedReferencePickButton == null) {
            return;
        }
        if (this.rangedReferenceOptions.isEmpty()) {
            this.rangedReferencePickButton.m_93666_(Component.m_237113_("-"));
            return;
        }
        int idx = Mth.m_14045_(this.rangedReferenceOptionIndex, 0, this.rangedReferenceOptions.size() - 1);
        this.rangedReferencePickButton.m_93666_(Component.m_237113_(ellipsize(this.rangedReferenceOptions.get(idx).label, 126)));
    }

    private String leaderRangedSlotName(LeaderExtraRangedAttackConfig.Slot slot) {
        String key = slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
            ? "gui.mob_crafter.guistrategydocument.ranged.slot_secondary"
            : "gui.mob_crafter.guistrategydocument.ranged.slot_tertiary";
        return Component.m_237115_(key).getString();
    }

    private Component leaderRangedTabLabel(LeaderRangedPanelTab tab) {
        String key = switch (tab) {
            case PRIMARY -> "gui.mob_crafter.guistrategydocument.ranged.slot_primary";
            case SECONDARY -> "gui.mob_crafter.guistrategydocument.ranged.slot_secondary";
            case TERTIARY -> "gui.mob_crafter.guistrategydocument.ranged.slot_tertiary";
        };
        Component base = Component.m_237115_(key);
        if (tab == this.leaderRangedPanelTab) {
            // The active tab is marked with a yellow "> " prefix and yellow text.
            return Component.m_237113_("> ").m_130940_(ChatFormatting.YELLOW).m_7220_(base.m_6881_().m_130940_(ChatFormatting.YELLOW));
        }
        return base;
    }

    private String leaderRangedPanelTabName(LeaderRangedPanelTab tab) {
        return switch (tab) {
            case PRIMARY -> Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.slot_primary").getString();
            case SECONDARY -> this.leaderRangedSlotName(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
            case TERTIARY -> this.leaderRangedSlotName(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
        };
    }

    private Component leaderRangedPageLabel(LeaderRangedEditorPage page) {
        String key = page == LeaderRangedEditorPage.CORE
            ? "gui.mob_crafter.guistrategydocument.ranged.page_core"
            : "gui.mob_crafter.guistrategydocument.ranged.page_projectile";
        Component base = Component.m_237115_(key);
        if (page == this.leaderRangedEditorPage) {
            return Component.m_237113_("> ").m_130940_(ChatFormatting.YELLOW).m_7220_(base.m_6881_().m_130940_(ChatFormatting.YELLOW));
        }
        return base;
    }

    private Component buildLeaderRangedStatusLine(LeaderExtraRangedAttackConfig.Slot slot, boolean unlocked) {
        LeaderExtraRangedAttackConfig config = slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
            ? this.secondaryRangedDraft
            : this.tertiaryRangedDraft;
        if (config == null) {
            config = LeaderExtraRangedAttackConfig.defaultsFor(slot);
        }
        // clampFor runs on the stored draft itself, so building a status line can change the
        // draft.
        config.clampFor(slot);
        String slotName = leaderRangedSlotName(slot);
        if (!unlocked) {
            return Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.status_locked", new Object[] {
                slotName, localizedFireMode(config.fireMode), config.shotCount
            });
        }
        return Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.status_enabled", new Object[] {
            slotName, localizedFireMode(config.fireMode), config.shotCount, config.cooldownPercent
        });
    }

    private List<Component> buildLeaderRangedSummaryLines(UnitData leaderUnit,
                                                          LeaderExtraRangedAttackConfig draft,
                                                          LeaderExtraRangedAttackConfig.Slot slot,
                                                          boolean unlocked) {
        List<Component> lines = new ArrayList<>();
        // Defaults stand in only for display when no draft exists.
        LeaderExtraRangedAttackConfig config = draft == null
            ? LeaderExtraRangedAttackConfig.defaultsFor(slot)
            : draft;
        config.clampFor(slot);
        // Without a primary ranged attack, the summary is this single line.
        if (leaderUnit == null || !leaderUnit.rangedEnabled) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.summary_no_primary"));
            return lines;
        }
        if (!unlocked) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.summary_locked"));
        }
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.summary_line1", new Object[] {
            this.leaderRangedSlotName(slot),
            fmtCompact(config.delayTicks / 20.0f),
            this.localizedFireMode(config.fireMode),
            config.shotCount,
            fmtCompact(config.shotIntervalTicks / 20.0f)
        }));
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.summary_line2", new Object[] {
            config.cooldownPercent,
            config.damagePercent,
            this.leaderRangedReferenceLabel(config.referenceUnitId)
        }));
        String projectileOverrides = this.buildLeaderRangedProjectileOverrideText(config);
        if (projectileOverrides.isEmpty()) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.summary_line3_base"));
        } else {
            lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.summary_line3_custom", new Object[] {
                projectileOverrides
            }));
        }
        return lines;
    }

}
