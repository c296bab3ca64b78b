package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

    private Tab currentTab = Tab.BASIC;

    private Button prevButton;
    private Button nextButton;
    private Button saveButton;

    // Tabs
    private Button tabBasicButton;
    private Button tabAIMoveButton;
    private Button tabAttackButton;
    private Button tabPreviewButton;

    // Basic tab widgets
    private Button movementTypeButton;
    private Button mainArmButton;
    private Button sharedButton;
    private Button publicEditableButton;
    private EditBox displayNameField;
    // - faction (string)
    // - behavior (string)
    private EditBox factionField;
    private Button factionDropdownButton;
    private final List<Button> factionPresetButtons = new ArrayList<>();
    private boolean factionDropdownOpen = false;
    private EditBox behaviorField;
    private Button behaviorDropdownButton;
    private final List<Button> behaviorPresetButtons = new ArrayList<>();
    private boolean behaviorDropdownOpen = false;
    private EditBox summonLimitField;
    private EditBox cooldownTicksField;
    private EditBox scaleField;
    private EditBox maxHealthField;

    // Basic tab (UI)
    private Button emitsLightButton;
    private Button renderLightweightButton;

    // AI/Move tab widgets
    private EditBox movementSpeedField;
    private EditBox frontYawField;
    private EditBox mountSeatCountField;

    // Attack tab (projectile extras)
    private EditBox projectileSpinYawField;
    private EditBox projectileSpinPitchField;
    private EditBox projectileSpinRollField;
    private Button projectileFireModeButton;
    private EditBox projectileSpreadCountField;

    /**
     * Handles hover tooltips for the BASIC tab only; on any other tab it returns false at once.
     * True means the hover was consumed, whether or not a tooltip was drawn, and false means no
     * widget matched. Each check needs a non-null widget and both the f_93624_ and m_5953_ tests
     * to pass. The first match in this order wins.
     */
    private boolean renderBasicTabTooltips(GuiGraphics g, int mouseX, int mouseY) {
        if (currentTab != Tab.BASIC) return false;
        // Returning true here without drawing anything is deliberate, so the hover counts as
        // handled and no other tooltip is shown for this field.
        if (displayNameField != null && displayNameField.f_93624_ && displayNameField.m_5953_(mouseX, mouseY)) {
            return true; // ★表示名は説明なし
        }
        // Dropdown toggles have no explanations (no tooltips).
        if (factionDropdownButton != null && factionDropdownButton.f_93624_ && factionDropdownButton.m_5953_(mouseX, mouseY)) return true;
        if (behaviorDropdownButton != null && behaviorDropdownButton.f_93624_ && behaviorDropdownButton.m_5953_(mouseX, mouseY)) return true;
        // Checked before the open dropdowns and the text fields, so this button's tooltip takes
        // priority whenever both report a hover.
        if (renderLightweightButton != null && renderLightweightButton.f_93624_ && renderLightweightButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_render_lightweight_1", "Simplified rendering mode for very large units.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_render_lightweight_2", "Skips interior blocks and draws the surface as a flat-color mesh to reduce lag.");
            Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_render_lightweight_3", "Visuals are simplified (affects preview and in-world rendering).");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
            return true;
        }
        // Preset buttons are tested before factionField and behaviorField. If an open preset list
        // and a field both report a hover, the preset tooltip wins. Preset buttons are only
        // considered while their dropdown flag is set, even if they still pass the f_93624_ test.
        if (factionDropdownOpen) {
            for (Button b : factionPresetButtons) {
                if (b != null && b.f_93624_ && b.m_5953_(mouseX, mouseY)) {
                    String id = b.m_6035_() != null ? b.m_6035_().getString() : "";
                    // The tooltip key comes from the button's position in factionPresetButtons, so
                    // the list must be filled in the same order as these cases: neutral, friendly,
                    // enemy, hostile, monster. A sixth or later button falls to the default, which
                    // reuses the faction field's first tooltip key. indexOf returns the first
                    // match, so a button added twice always maps to its first position.
                    int idx = factionPresetButtons.indexOf(b);
                    String key;
                    switch (idx) {
                        case 0 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_neutral";
                        case 1 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_friendly";
                        case 2 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_enemy";
                        case 3 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_hostile";
                        case 4 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_monster";
                        default -> key = "gui.mob_crafter.uniteditor.tooltip_faction_1";
                    }
                    // The button's own label is the fallback text, and "Faction preset" is used
                    // when the label is missing or empty.
                    Component line1 = trOrEn(key, id.isEmpty() ? "Faction preset" : id);
                    g.m_280245_(f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                    return true;
                }
            }
        }
        if (behaviorDropdownOpen) {
            for (Button b : behaviorPresetButtons) {
                if (b != null && b.f_93624_ && b.m_5953_(mouseX, mouseY)) {
                    // Same index rule as the faction presets. The list order must be passive,
                    // battle, aggressive, betray, and any button past index 3 reuses the behavior
                    // field's first tooltip key.
                    int idx = behaviorPresetButtons.indexOf(b);
                    String key;
                    switch (idx) {
                        case 0 -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_preset_passive";
                        case 1 -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_preset_battle";
                        case 2 -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_preset_aggressive";
                        case 3 -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_preset_betray";
                        default -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_1";
                    }
                    // Unlike the faction presets, the fallback never uses the button label.
                    Component line1 = trOrEn(key, "Behavior preset");
                    g.m_280245_(f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                    return true;
                }
            }
        }
        if (factionField != null && factionField.f_93624_ && factionField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_faction_1", "Faction affects targeting rules.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_faction_2", "Use the \u00e2\u2013\u00bc presets: neutral/friendly/enemy/hostile/monster.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (behaviorField != null && behaviorField.f_93624_ && behaviorField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_behavior_1", "Behavior controls when the unit attacks.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_behavior_2", "Use the \u00e2\u2013\u00bc presets: passive/battle/aggressive/betray.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }

        // This check runs after every toggle and field above it. The same keys also appear in
        // renderGenericWidgetTooltips with different fallback text for lines 1 and 3.
        if (movementTypeButton != null && movementTypeButton.f_93624_ && movementTypeButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_1", "ground: moves along terrain");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_2", "float: glides in the air (can move vertically)");
            Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_3", "Changes movement/controls and some mount rules.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (sharedButton != null && sharedButton.f_93624_ && sharedButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_shared_1", "Shared = visible/summonable by other players.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_shared_2", "Private units can only be viewed/summoned by the owner.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (publicEditableButton != null && publicEditableButton.f_93624_ && publicEditableButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_public_edit_1", "When Shared, allows other players to edit/rename/delete.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_public_edit_2", "Owner can always edit regardless of this toggle.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (mainArmButton != null && mainArmButton.f_93624_ && mainArmButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_main_arm_1", "Main arm affects held-item/attack animation basis.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_main_arm_2", "right/left/both are supported.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (summonLimitField != null && summonLimitField.f_93624_ && summonLimitField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_summon_limit_1", "Max simultaneous summons of this unit.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_summon_limit_2", "Server checks your units within a radius (128 blocks).");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (cooldownTicksField != null && cooldownTicksField.f_93624_ && cooldownTicksField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_cooldown_ticks_1", "Summon cooldown in ticks (20 ticks = 1 second).");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_cooldown_ticks_2", "Cooldown is enforced on the server.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (scaleField != null && scaleField.f_93624_ && scaleField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_scale_1", "Visual/body scale multiplier.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_scale_2", "Auto cost uses effectiveHeight = sizeY \u00c3\u2014 scale.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (maxHealthField != null && maxHealthField.f_93624_ && maxHealthField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_max_hp_1", "Max HP (default 40 if unset).");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_max_hp_2", "Auto cost adds max(0, (maxHP-40)/20), rounded up.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (emitsLightButton != null && emitsLightButton.f_93624_ && emitsLightButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_emits_light_1", "If ON, renders at full brightness (glows).");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_emits_light_2", "Visual only; does not change attack/cost.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }

        // Nothing on the BASIC tab matched, including the AI/Move and Attack widgets that are not
        // checked here.
        return false;
    }

    /**
     * Draws at most one tooltip per call, chosen in this order: suppressed AI/Move fields,
     * prev/next/save buttons, tab buttons, the movement type button, Attack-tab widgets, and then
     * a generic fallback for any other widget. Every specific check returns right after drawing,
     * so only the first match is shown.
     */
    private void renderGenericWidgetTooltips(GuiGraphics g, int mouseX, int mouseY) {
        if (currentTab == Tab.AI_MOVE) {
            // Movement speed / mount seat / front yaw have no explanation text.
            if (frontYawField != null && frontYawField.f_93624_ && frontYawField.m_5953_(mouseX, mouseY)) return;
            if (mountSeatCountField != null && mountSeatCountField.f_93624_ && mountSeatCountField.m_5953_(mouseX, mouseY)) return;
            if (movementSpeedField != null && movementSpeedField.f_93624_ && movementSpeedField.m_5953_(mouseX, mouseY)) return;
        }
        // Top/bottom buttons and tabs
        if (prevButton != null && prevButton.f_93624_ && prevButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_prev_1", "Previous unit");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_prev_2", "Does not save automatically.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (nextButton != null && nextButton.f_93624_ && nextButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_next_1", "Next unit");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_next_2", "Does not save automatically.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (saveButton != null && saveButton.f_93624_ && saveButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_save_1", "Save changes to the server.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_save_2", "If you close without saving, changes are lost.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }

        if (tabBasicButton != null && tabBasicButton.f_93624_ && tabBasicButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_basic_1", "Basic settings");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_basic_2", "Name, faction, behavior, costs, etc.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (tabAIMoveButton != null && tabAIMoveButton.f_93624_ && tabAIMoveButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_ai_1", "AI / Move settings");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_ai_2", "Movement speed, mounting, facing, etc.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (tabAttackButton != null && tabAttackButton.f_93624_ && tabAttackButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_attack_1", "Attack settings");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_attack_2", "Melee and ranged parameters.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (tabPreviewButton != null && tabPreviewButton.f_93624_ && tabPreviewButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_preview_1", "Preview");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_preview_2", "3D view and limb editing tools.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }

        // Basic tab widgets
        if (currentTab == Tab.BASIC && movementTypeButton != null && movementTypeButton.f_93624_ && movementTypeButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_1", "ground: walks on terrain");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_2", "float: glides in the air (can move vertically)");
            Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_3", "Pick based on the feel you want.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
            return;
        }

        // Attack tab widgets
        if (currentTab == Tab.ATTACK) {
            if (projectileFireModeButton != null && projectileFireModeButton.f_93624_ && projectileFireModeButton.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_fire_mode_1", "Changes how the unit fires.");
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_fire_mode_2", "SINGLE: 1 shot / BURST: 3 shots over time");
                Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_fire_mode_3", "SPREAD: shotgun (uses Spread shots) / ARC: lobbed");
                Component line4 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_fire_mode_4", "RAIN: 5 shots from above / CIRCLE: 12 shots around you");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_(), line4.m_7532_()), mouseX, mouseY);
                return;
            }
            if (projectileSpreadCountField != null && projectileSpreadCountField.f_93624_ && projectileSpreadCountField.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spread_count_1", "Only used in SPREAD fire mode.");
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spread_count_2", "Clamped to 1-12 (default 3). More shots = wider spread.");
                Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spread_count_3", "Each shot uses the same projectile damage setting.");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
                return;
            }
            if (projectileSpinYawField != null && projectileSpinYawField.f_93624_ && projectileSpinYawField.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_yaw_1", "Yaw spin: rotate around the vertical axis.");
                // All three spin fields share this second-line key, so changing its text changes
                // the tooltip for yaw, pitch and roll together.
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_common_2", "Unit: deg/tick (20 ticks = 1s). Visual only.");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                return;
            }
            if (projectileSpinPitchField != null && projectileSpinPitchField.f_93624_ && projectileSpinPitchField.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_pitch_1", "Pitch spin: rotate around the left-right axis (nod).");
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_common_2", "Unit: deg/tick (20 ticks = 1s). Visual only.");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                return;
            }
            if (projectileSpinRollField != null && projectileSpinRollField.f_93624_ && projectileSpinRollField.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_roll_1", "Roll spin: rotate around the forward axis (barrel roll).");
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_common_2", "Unit: deg/tick (20 ticks = 1s). Visual only.");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                return;
            }
        }

        // Generic fallback for any other widget
        for (Renderable renderable : this.f_169369_) {
            if (renderable instanceof AbstractWidget w) {
                if (w.f_93624_ && w.m_5953_(mouseX, mouseY)) {
                    Component title = w.m_6035_();
                    // A null message is replaced so the first tooltip line always has a component
                    // to split.
                    if (title == null) title = Component.m_237119_();
                    // EditBox gets the typing hint and every other widget type gets the click
                    // hint, so a widget subclass that is neither gets the button text.
                    if (w instanceof EditBox) {
                        Component hint = trOrEn("gui.mob_crafter.tooltip.editbox_1", "Type a value here.");
                        g.m_280245_(f_96547_, List.of(title.m_7532_(), hint.m_7532_()), mouseX, mouseY);
                    } else {
                        Component hint = trOrEn("gui.mob_crafter.tooltip.button_1", "Click to apply.");
                        g.m_280245_(f_96547_, List.of(title.m_7532_(), hint.m_7532_()), mouseX, mouseY);
                    }
                    return;
                }
            }
        }
    }


    /**
     * currentTab starts at BASIC. The tab-specific branches in both tooltip methods compare
     * against these constants, so a new tab only gets the generic fallback tooltips until branches
     * are added for it.
     */
    private enum Tab { BASIC, AI_MOVE, ATTACK, PREVIEW }

}
