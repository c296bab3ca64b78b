package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {

    private enum RightPanel { LEADER, ABILITY, RANGED }

    private final List<Button> squadButtons = new ArrayList<>();
    private final List<Button> perkButtons = new ArrayList<>();
    private Button tabCombat;
    private Button tabSupport;
    private Button tabUtility;
    private Button buyButton;
    private Button recallButton;
    private Button statHpButton;
    private Button statMeleeButton;
    private Button statRangedButton;
    private Button statSpeedButton;
    private Button subTabLeader;
    private Button subTabAbility;
    private Button subTabRanged;
    private RightPanel rightPanel = RightPanel.LEADER;

    /**
     * These hold per-slot ability drafts for four slots. Index i matches index i of the button
     * arrays below.
     */
    private final String[] abilityTriggerTypes = new String[4];
    private final String[] abilityEffectTypes = new String[4];
    private final float[] abilityTriggerValues = new float[4];
    private final int[] abilityCooldownValues = new int[4];
    private final int[] abilitySummonCounts = new int[4];

    private final Button[] abilityTriggerBtns = new Button[4];
    private final Button[] abilityEffectBtns = new Button[4];
    private final Button[] abilityTriggerValueBtns = new Button[4];
    private final Button[] abilityCooldownBtns = new Button[4];
    private final Button[] summonPrevButtons = new Button[4];
    private final Button[] summonPickButtons = new Button[4];
    private final Button[] summonNextButtons = new Button[4];
    private final Button[] summonCountButtons = new Button[4];

    private Button saveAbilityButton;

    private LeaderPerk.Category selectedCategory = LeaderPerk.Category.COMBAT;
    private LeaderPerk selectedPerk = null;

    /**
     * Starting at -1 makes the first tick rebuild, unless the shared version is also -1.
     */
    private int lastStateVersion = -1;
    private String leaderRangedUiStateKey = "";

    private boolean abilityWidgetsInitialized = false;

    /**
     * Ability widgets are built once, hidden, and registered on first use. Later panel switches
     * only toggle their visibility, and the flag keeps repeat calls from adding duplicate widgets.
     */
    private void ensureAbilityWidgetsInitialized() {
        if (abilityWidgetsInitialized) return;
        final int left = this.f_97735_;
        final int top = this.f_97736_;

        saveAbilityButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.ability_save"),
                b -> saveLeaderAbilities())
                .m_252987_(left + 522, top + 244, 66, 18)
                .m_253136_();
        saveAbilityButton.f_93624_ = false;
        this.m_142416_(saveAbilityButton);

        for (int i = 0; i < 4; i++) {
            // The lambdas capture fi, a per-iteration copy of i, so each button acts on its own
            // slot.
            final int fi = i;
            int ax = left + 312;
            // Each of the four slots is a 60-pixel block with three 16-pixel rows: trigger,
            // effect, then summon. For slot 2 these rows are at top+166, top+182 and top+198.
            int ay = top + 46 + i * 60;
            // The value column starts 4 pixels past the 86-wide type buttons, at ax+90.
            int valueX = ax + 86 + 4;
            int ey = ay + 16;
            int sy = ey + 16;
            // These are starting values only; the slot state is overwritten when the panel is
            // synced.
            abilityTriggerTypes[i] = "HP_BELOW";
            abilityEffectTypes[i] = "BURST_BOOST";
            abilityTriggerValues[i] = 0.5f;
            abilityCooldownValues[i] = 600;
            abilitySummonCounts[i] = 1;

            abilityTriggerBtns[i] = Button.m_253074_(triggerButtonLabel(fi), b -> {
                cycleTriggerType(fi);
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax, ay, 86, 14).m_253136_();
            abilityTriggerBtns[i].f_93624_ = false;
            this.m_142416_(abilityTriggerBtns[i]);

            // The label starts empty and is filled in by updateAbilityButtonMessages.
            abilityTriggerValueBtns[i] = Button.m_253074_(Component.m_237119_(), b -> {
                // Holding Shift steps the value backward; a plain click steps it forward.
                cycleAbilityTriggerValue(fi, m_96638_() ? -1 : 1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(valueX, ay, 48, 14).m_253136_();
            abilityTriggerValueBtns[i].f_93624_ = false;
            this.m_142416_(abilityTriggerValueBtns[i]);

            abilityEffectBtns[i] = Button.m_253074_(effectButtonLabel(fi), b -> {
                cycleEffectType(fi);
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax, ey, 86, 14).m_253136_();
            abilityEffectBtns[i].f_93624_ = false;
            this.m_142416_(abilityEffectBtns[i]);

            abilityCooldownBtns[i] = Button.m_253074_(Component.m_237119_(), b -> {
                cycleAbilityCooldown(fi, m_96638_() ? -1 : 1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(valueX, ey, 48, 14).m_253136_();
            abilityCooldownBtns[i].f_93624_ = false;
            this.m_142416_(abilityCooldownBtns[i]);

            summonPrevButtons[i] = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_left"), b -> {
                cycleSummonOption(fi, -1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax, sy, 14, 14).m_253136_();
            summonPrevButtons[i].f_93624_ = false;
            this.m_142416_(summonPrevButtons[i]);

            // Clicking the picker itself advances the option, the same as the right arrow.
            summonPickButtons[i] = Button.m_253074_(Component.m_237119_(), b -> {
                cycleSummonOption(fi, 1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax + 16, sy, 52, 14).m_253136_();
            summonPickButtons[i].f_93624_ = false;
            this.m_142416_(summonPickButtons[i]);

            summonNextButtons[i] = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_right"), b -> {
                cycleSummonOption(fi, 1);
                // The right arrow sits after the left arrow (14), a 2-pixel gap and the 52-wide
                // picker: ax + 16 + 52 + 2 = ax + 70.
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax + 16 + 52 + 2, sy, 14, 14).m_253136_();
            summonNextButtons[i].f_93624_ = false;
            this.m_142416_(summonNextButtons[i]);

            summonCountButtons[i] = Button.m_253074_(Component.m_237119_(), b -> {
                cycleAbilitySummonCount(fi, m_96638_() ? -1 : 1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(valueX, sy, 48, 14).m_253136_();
            summonCountButtons[i].f_93624_ = false;
            this.m_142416_(summonCountButtons[i]);
        }

        abilityWidgetsInitialized = true;
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        // The full rebuild runs only when the shared state version changes. The other refreshes
        // below run every tick without forcing.
        if (this.lastStateVersion != LeaderPerkClientState.version) {
            this.lastStateVersion = LeaderPerkClientState.version;
            updateFromClientState();
            if (this.rightPanel == RightPanel.ABILITY) syncAbilityPanelFromState();
        }
        refreshLeaderUnitDataIfNeeded();
        updateBuyButtonState();
        if (this.rightPanel == RightPanel.ABILITY) {
            refreshAbilityUiState(false);
        }
        if (this.rightPanel == RightPanel.RANGED) {
            refreshLeaderRangedUiState(false);
        }
    }

    private void updateFromClientState() {
        int n = LeaderPerkClientState.squads.size();
        for (int i = 0; i < this.squadButtons.size(); i++) {
            Button b = this.squadButtons.get(i);
            // Squad buttons beyond the number of squads in the state are hidden, not removed.
            if (i < n) {
                LeaderPerkClientState.SquadEntry e = LeaderPerkClientState.squads.get(i);
                String name = squadButtonLabel(e);
                Component msg = Component.m_237113_(name);
                // The selected squad is prefixed with a yellow "> ".
                if (LeaderPerkClientState.hasSelection && e.squadId == LeaderPerkClientState.selectedSquadId) {
                    msg = Component.m_237113_("> ").m_130940_(ChatFormatting.YELLOW).m_7220_(msg);
                }
                b.m_93666_(msg);
                b.f_93624_ = true;
                b.f_93623_ = true;
            } else {
                b.f_93624_ = false;
            }
        }

        boolean hasSel = LeaderPerkClientState.hasSelection;
        if (this.tabCombat != null) this.tabCombat.f_93623_ = hasSel;
        if (this.tabSupport != null) this.tabSupport.f_93623_ = hasSel;
        if (this.tabUtility != null) this.tabUtility.f_93623_ = hasSel;
        // The sub-tab of the current panel is made inactive, so it reads as the selected tab.
        if (this.subTabLeader != null) this.subTabLeader.f_93623_ = hasSel && this.rightPanel != RightPanel.LEADER;
        if (this.subTabAbility != null) this.subTabAbility.f_93623_ = hasSel && this.rightPanel != RightPanel.ABILITY;
        if (this.subTabRanged != null) this.subTabRanged.f_93623_ = hasSel && this.rightPanel != RightPanel.RANGED;

        for (int i = 0; i < this.perkButtons.size(); i++) {
            Button b = this.perkButtons.get(i);
            if (!hasSel) {
                b.f_93624_ = false;
                continue;
            }

            LeaderPerk p = getVisiblePerk(i);
            if (p == null) {
                b.f_93624_ = false;
                continue;
            }

            b.f_93624_ = true;
            b.m_93666_(perkLabel(p));
            b.f_93623_ = true;
        }

        // With no squad selected the perk selection is cleared. Otherwise it falls back to the
        // first perk of the current category, or null if that category is empty.
        if (!hasSel) {
            selectedPerk = null;
        } else {
            // keep selection within the selected category
            if (selectedPerk == null || selectedPerk.category != selectedCategory) {
                selectedPerk = getVisiblePerk(0);
            }
        }

        // Ranged drafts are refreshed from state before the ranged editor is reloaded from them
        // below.
        syncLeaderRangedDraftsFromState();

        if (this.rightPanel == RightPanel.ABILITY) {
            ensureAbilityWidgetsInitialized();
        } else if (this.rightPanel == RightPanel.RANGED) {
            ensureRangedWidgetsInitialized();
        }

        updateBuyButtonState();
        updateAbilityWidgetVisibility();
        if (this.rightPanel == RightPanel.ABILITY) {
            ensureSummonOptionsLoaded();
            syncAbilityPanelFromState();
            refreshAbilityUiState(true);
        }
        if (this.rightPanel == RightPanel.RANGED) {
            ensureRangedReferenceOptionsLoaded();
            syncLeaderRangedEditorFromDraft();
            refreshLeaderRangedUiState(true);
        } else {
            // Off the ranged panel the cached UI key is cleared, so no key from an earlier ranged
            // view is carried over.
            this.leaderRangedUiStateKey = "";
        }
    }

    /**
     * The label falls back from display name to commander name to the id, e.g. "#7". Blank names
     * count as absent.
     */
    private String squadButtonLabel(LeaderPerkClientState.SquadEntry squad) {
        if (squad == null) return "";
        if (squad.displayName != null && !squad.displayName.isBlank()) return squad.displayName;
        if (squad.commanderName != null && !squad.commanderName.isBlank()) return squad.commanderName;
        return "#" + squad.squadId;
    }

    private void updateBuyButtonState() {
        boolean hasSelection = LeaderPerkClientState.hasSelection;
        if (this.subTabLeader != null) this.subTabLeader.f_93623_ = hasSelection && this.rightPanel != RightPanel.LEADER;
        if (this.subTabAbility != null) this.subTabAbility.f_93623_ = hasSelection && this.rightPanel != RightPanel.ABILITY;
        if (this.subTabRanged != null) this.subTabRanged.f_93623_ = hasSelection && this.rightPanel != RightPanel.RANGED;
        if (this.recallButton != null) {
            this.recallButton.f_93623_ = LeaderPerkClientState.hasSelection && LeaderPerkClientState.isOwner;
            // Recall stays visible on the leader and ranged panels, but is hidden on the ability
            // panel.
            this.recallButton.f_93624_ = (this.rightPanel != RightPanel.ABILITY);
        }
        boolean isLeaderPanel = (this.rightPanel == RightPanel.LEADER);
        // Stat buttons only need at least one point, while the buy button compares points with the
        // perk's cost.
        boolean canSpend = isLeaderPanel && LeaderPerkClientState.hasSelection && LeaderPerkClientState.isOwner && LeaderPerkClientState.points > 0;
        UnitData leaderUnit = getCurrentLeaderUnitData();
        boolean showRangedEditor = this.rightPanel == RightPanel.RANGED && LeaderPerkClientState.hasSelection;
        boolean canEditRanged = showRangedEditor && LeaderPerkClientState.isOwner && leaderUnit != null && leaderUnit.rangedEnabled;
        if (this.statHpButton != null) {
            this.statHpButton.f_93624_ = isLeaderPanel;
            this.statHpButton.f_93623_ = canSpend;
        }
        if (this.statMeleeButton != null) {
            this.statMeleeButton.f_93624_ = isLeaderPanel;
            this.statMeleeButton.f_93623_ = canSpend;
        }
        if (this.statRangedButton != null) {
            this.statRangedButton.f_93624_ = isLeaderPanel;
            this.statRangedButton.f_93623_ = canSpend;
        }
        if (this.statSpeedButton != null) {
            this.statSpeedButton.f_93624_ = isLeaderPanel;
            this.statSpeedButton.f_93623_ = canSpend;
        }
        updateLeaderRangedWidgetVisibility(showRangedEditor, canEditRanged);

        // Sub-tabs, stat buttons and ranged widgets are updated before this return, so they stay
        // correct even when the buy button does not exist.
        if (this.buyButton == null) return;
        this.buyButton.f_93624_ = isLeaderPanel;
        LeaderPerk p = selectedPerk;
        // The buy checks run in a fixed order: ownership and selection, then max level, then
        // required leader level, then prerequisite, and finally points against cost. The first
        // failing check disables the button.
        if (p == null || !LeaderPerkClientState.hasSelection || !LeaderPerkClientState.isOwner) {
            this.buyButton.f_93623_ = false;
            return;
        }

        int currentLv = LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, p);
        currentLv = p.clampLevel(currentLv);
        if (currentLv >= p.maxLevel) {
            this.buyButton.f_93623_ = false;
            return;
        }
        if (LeaderPerkClientState.leaderLevel < p.requiredLevel) {
            this.buyButton.f_93623_ = false;
            return;
        }

        if (p.prerequisiteId != null && !p.prerequisiteId.isBlank()) {
            LeaderPerk pre = LeaderPerk.fromId(p.prerequisiteId);
            // An unknown prerequisite id (fromId gives null) does not block buying; only an
            // owned-at-level-0 prerequisite does.
            if (pre != null && LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, pre) <= 0) {
                this.buyButton.f_93623_ = false;
                return;
            }
        }

        this.buyButton.f_93623_ = LeaderPerkClientState.points >= p.costPoints;
    }

    private void switchRightPanel(RightPanel panel) {
        if (panel == null) return;
        // Leaving the ranged panel writes the editor into the draft first; otherwise unsaved edits
        // would be lost when the panel is next loaded from the draft.
        if (this.rightPanel == RightPanel.RANGED) {
            storeLeaderRangedEditorIntoDraft();
        }
        this.rightPanel = panel;
        if (this.rightPanel == RightPanel.ABILITY) {
            ensureAbilityWidgetsInitialized();
            ensureSummonOptionsLoaded();
            syncAbilityPanelFromState();
            refreshAbilityUiState(true);
        } else if (this.rightPanel == RightPanel.RANGED) {
            ensureRangedWidgetsInitialized();
            ensureRangedReferenceOptionsLoaded();
            syncLeaderRangedEditorFromDraft();
            refreshLeaderRangedUiState(true);
        }
        updateAbilityWidgetVisibility();
        updateBuyButtonState();
    }

    /**
     * Slot is an index counted only among perks of the selected category, in enum order. A slot
     * past the end returns null.
     */
    private LeaderPerk getVisiblePerk(int slot) {
        int idx = 0;
        for (LeaderPerk p : LeaderPerk.values()) {
            if (p.category != this.selectedCategory) continue;
            if (idx == slot) return p;
            idx++;
        }
        return null;
    }

    private Component perkLabel(LeaderPerk p) {
        // The name is cut down with a limit of 108 before the status is appended.
        String name = ellipsize(perkName(p).getString(), 108);
        MutableComponent out = Component.m_237113_(name);
        out.m_7220_(Component.m_237113_(" "));
        out.m_7220_(perkStatus(p));
        return out;
    }

    /**
     * A missing translation resolves to its own key, so a result equal to the key means the
     * humanized perk id is used instead.
     */
    private Component perkName(LeaderPerk p) {
        String key = "perk.mob_crafter." + p.perkId + ".name";
        MutableComponent translated = Component.m_237115_(key);
        String resolved = translated.getString();
        if (resolved != null && !resolved.equals(key)) return translated;
        return Component.m_237113_(humanizeId(p.perkId));
    }

    private Component perkDescription(LeaderPerk p) {
        String key = "perk.mob_crafter." + p.perkId + ".desc";
        MutableComponent translated = Component.m_237115_(key);
        String resolved = translated.getString();
        if (resolved != null && !resolved.equals(key)) return translated;
        return Component.m_237113_(defaultPerkDescription(p));
    }

    private Component perkStatus(LeaderPerk p) {
        int lv = LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, p);
        lv = p.clampLevel(lv);
        // The "max" status also requires level above 0, so a perk whose max level is 0 is not
        // shown as maxed.
        if (lv >= p.maxLevel && lv > 0) {
            return Component.m_237110_("gui.mob_crafter.guistrategydocument.status.max_level", lv, p.maxLevel).m_130940_(ChatFormatting.GREEN);
        }
        if (lv > 0) {
            return Component.m_237110_("gui.mob_crafter.guistrategydocument.status.level", lv, p.maxLevel).m_130940_(ChatFormatting.YELLOW);
        }

        // This lock test repeats the buy button's level and prerequisite checks, so the label
        // agrees with whether buying is allowed.
        boolean locked = false;
        if (LeaderPerkClientState.leaderLevel < p.requiredLevel) locked = true;
        if (p.prerequisiteId != null && !p.prerequisiteId.isBlank()) {
            LeaderPerk pre = LeaderPerk.fromId(p.prerequisiteId);
            if (pre != null && LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, pre) <= 0) locked = true;
        }

        if (locked) return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked").m_130940_(ChatFormatting.RED);
        return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.available").m_130940_(ChatFormatting.YELLOW);
    }

    private Component perkEffectSummary(LeaderPerk p) {
        java.util.List<Component> parts = new java.util.ArrayList<>();
        appendPerkStatSummaryParts(parts, p);
        appendPerkUnlockSummaryParts(parts, p);
        // A perk with no stat or unlock effects is summarized as "-".
        if (parts.isEmpty()) return Component.m_237113_("-");

        // The result reads like "(HP+2/Lv, Melee+15%/Lv)", with gray punctuation and aqua parts.
        MutableComponent out = Component.m_237113_("(").m_130940_(ChatFormatting.GRAY);
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out = out.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
            out = out.m_7220_(parts.get(i).m_6881_().m_130940_(ChatFormatting.AQUA));
        }
        out = out.m_7220_(Component.m_237113_(")").m_130940_(ChatFormatting.GRAY));
        return out;
    }

    private void appendPerkStatSummaryParts(java.util.List<Component> parts, LeaderPerk perk) {
        if (perk.bonusHp != 0.0f) {
            // Whole values print without decimals and others print with one decimal, e.g. 2.0
            // gives "+2/Lv" and 2.5 gives "+2.5/Lv".
            String hp = Math.abs(perk.bonusHp - Math.round(perk.bonusHp)) < 0.0001f
                    ? String.valueOf(Math.round(perk.bonusHp))
                    : String.format(java.util.Locale.ROOT, "%.1f", perk.bonusHp);
            parts.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.effect.hp").m_7220_(Component.m_237113_("+" + hp + "/Lv")));
        }
        if (perk.meleeMultiplierAdd != 0.0f) {
            // The multiplier is shown as a rounded percent, e.g. 0.15 gives "+15%/Lv".
            int pct = Math.round(perk.meleeMultiplierAdd * 100.0f);
            parts.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.effect.melee").m_7220_(Component.m_237113_("+" + pct + "%/Lv")));
        }
        if (perk.rangedMultiplierAdd != 0.0f) {
            int pct = Math.round(perk.rangedMultiplierAdd * 100.0f);
            parts.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.effect.ranged").m_7220_(Component.m_237113_("+" + pct + "%/Lv")));
        }
        if (perk.speedMultiplierAdd != 0.0f) {
            int pct = Math.round(perk.speedMultiplierAdd * 100.0f);
            parts.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.effect.speed").m_7220_(Component.m_237113_("+" + pct + "%/Lv")));
        }
    }

    private void appendPerkUnlockSummaryParts(java.util.List<Component> parts, LeaderPerk perk) {
        // Only the listed perks add an unlock label; every other perk adds nothing here.
        switch (perk) {
            case RANGED_SECONDARY -> parts.add(localizedJaEnComponent("第2射撃解放", "Ranged II"));
            case RANGED_TERTIARY -> parts.add(localizedJaEnComponent("第3射撃解放", "Ranged III"));
            case ABILITY_SLOT_2 -> parts.add(localizedJaEnComponent("能力枠2", "Ability II"));
            case ABILITY_SLOT_3 -> parts.add(localizedJaEnComponent("能力枠3", "Ability III"));
            case ABILITY_SLOT_4 -> parts.add(localizedJaEnComponent("能力枠4", "Ability IV"));
            case ABILITY_DEFENSIVE_FIELD -> parts.add(localizedJaEnComponent("防御フィールド解放", "Defensive Field"));
            case ABILITY_EMERGENCY_EVASION -> parts.add(localizedJaEnComponent("緊急回避解放", "Evasion"));
            case ABILITY_COMMAND_AURA -> parts.add(localizedJaEnComponent("指揮オーラ解放", "Command Aura"));
            case ABILITY_SUMMON_UNIT -> parts.add(localizedJaEnComponent("援軍/配下解放", "Reinforce/Subord."));
            default -> {
            }
        }
    }
}
