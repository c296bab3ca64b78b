package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only editor screen. Tooltips are split per tab, and currentTab decides which tab method
 * can respond.
 */
@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {
        /**
         * Exactly one tab is active at a time. Only BASIC-independent ATTACK and PREVIEW have
         * tooltip methods here.
         */
        private enum Tab {
                BASIC,
                AI_MOVE,
                ATTACK,
                PREVIEW
        }

        /**
         * Starts on BASIC, so both tooltip methods return false until another tab is selected.
         */
        private Tab currentTab = Tab.BASIC;
        private Button previewResetViewButton;
        private Button previewReloadDataButton;
        private Button limbEditToggleButton;
        private Button limbModeButton;
        private Button limbConnCapButton;
        private Button limbConnButton;
        private Button limbAxisButton;
        private Button limbWalkSwingButton;
        private Button limbIdleSwingButton;
        private Button limbIdleSpeedButton;
        private Button limbWalkSpeedButton;
        private Button limbMirrorButton;
        private Button limbClearButton;
        private Button limbSaveButton;
        private Button meleeEnabledButton;
        private Button rangedEnabledButton;
        private EditBox meleeRangeField;
        private EditBox meleeDamageField;
        private EditBox meleeCooldownField;
        private EditBox rangedRangeField;
        private EditBox projectileDamageField;
        private EditBox rangedCooldownField;
        private EditBox projectileSpeedField;
        private EditBox projectileSizeField;
        private Button projectileCategoryButton;
        private Button projectileSelectButton;
        /**
         * A single overlay instance is reused. projectilePickerOpen decides whether its area takes
         * part in hover checks.
         */
        private final UnitReferencePickerOverlay projectilePickerOverlay = new UnitReferencePickerOverlay();
        private boolean projectilePickerOpen = false;
        private Button projectileShootSoundPrevButton;
        private Button projectileShootSoundCycleButton;
        private Button projectileShootSoundTestButton;
        /**
         * There are four impact potion slots. Each slot has a previous button and a pick button at
         * the same index.
         */
        private final Button[] impactPotionPickPrevButtons = new Button[4];
        private final Button[] impactPotionPickButtons = new Button[4];

        /**
         * Returns true when the pointer is over an Attack tab control or the projectile preview,
         * whether or not a tooltip was drawn. Returns false on any other tab or when nothing
         * matched. Checks run in a fixed order and the first match wins, so overlapping controls
         * resolve to the one tested earlier.
         */
        private boolean renderAttackTabTooltips(GuiGraphics g, int mouseX, int mouseY) {
                if (currentTab != Tab.ATTACK) return false;
                // While the picker is open, any point inside it is claimed before the controls are
                // tested. Controls that lie beneath the overlay therefore never show their own
                // tooltip through it.
                if (projectilePickerOpen && projectilePickerOverlay.contains(mouseX, mouseY)) {
                        return true;
                }

                // Enabled toggles
                if (meleeEnabledButton != null && meleeEnabledButton.f_93624_ && meleeEnabledButton.m_5953_(mouseX, mouseY)) {
                        return true;
                }
                if (rangedEnabledButton != null && rangedEnabledButton.f_93624_ && rangedEnabledButton.m_5953_(mouseX, mouseY)) {
                        return true;
                }

                // Every control test uses the same three-part guard: a non-null reference, then
                // f_93624_, then m_5953_ at the pointer. The null check lets controls that were
                // never created on this screen be skipped safely.
                if (projectileCategoryButton != null && projectileCategoryButton.f_93624_ && projectileCategoryButton.m_5953_(mouseX, mouseY)) {
                	net.minecraft.network.chat.Component line1 = trOrEn(
                			"gui.mob_crafter.unitref.tooltip_category_1",
                			"Filter projectile candidates by folder/category."
                	);
                	net.minecraft.network.chat.Component line2 = trOrEn(
                			"gui.mob_crafter.unitref.tooltip_category_2",
                			"Click to open the folder list."
                	);
                	// Each tooltip is drawn at the pointer from a list of lines, one per
                	// translated component, in the order they were built.
                	g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                	return true;
                }

                // The shoot sound step and cycle buttons claim the hover silently. Only the test
                // button below draws a tooltip.
                if (projectileShootSoundPrevButton != null && projectileShootSoundPrevButton.f_93624_ && projectileShootSoundPrevButton.m_5953_(mouseX, mouseY)) {
                        return true;
                }
                if (projectileShootSoundCycleButton != null && projectileShootSoundCycleButton.f_93624_ && projectileShootSoundCycleButton.m_5953_(mouseX, mouseY)) {
                        return true;
                }
                if (projectileShootSoundTestButton != null && projectileShootSoundTestButton.f_93624_ && projectileShootSoundTestButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn(
                                "gui.mob_crafter.uniteditor.tooltip_sound_test_1",
                                "Plays the current shoot sound locally."
                        );
                        net.minecraft.network.chat.Component line2 = trOrEn(
                                "gui.mob_crafter.uniteditor.tooltip_sound_test_2",
                                "Uses the Volume/Pitch fields."
                        );
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }

                // The bound of 4 matches the length of both impact potion arrays. If those arrays
                // are resized, this loop must change with them. Null slots are skipped.
                for (int i = 0; i < 4; i++) {
                        if (impactPotionPickPrevButtons[i] != null && impactPotionPickPrevButtons[i].f_93624_ && impactPotionPickPrevButtons[i].m_5953_(mouseX, mouseY)) {
                                return true;
                        }
                        if (impactPotionPickButtons[i] != null && impactPotionPickButtons[i].f_93624_ && impactPotionPickButtons[i].m_5953_(mouseX, mouseY)) {
                                return true;
                        }
                }

                // Fields
                if (meleeRangeField != null && meleeRangeField.f_93624_ && meleeRangeField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_range_1", "Melee attack range (blocks).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_range_2", "If enabled and target is within range, the unit can hit.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (meleeDamageField != null && meleeDamageField.f_93624_ && meleeDamageField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_damage_1", "Melee damage (4.0 \u00e2\u2030\u02c6 vanilla zombie).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_damage_2", "Auto cost adds max(0, (meleeDamage-4)\u00c3\u20141), rounded up.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (meleeCooldownField != null && meleeCooldownField.f_93624_ && meleeCooldownField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_cooldown_1", "Melee cooldown in ticks (20 ticks = 1 second).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_cooldown_2", "Smaller = attacks more often.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }

                if (rangedRangeField != null && rangedRangeField.f_93624_ && rangedRangeField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_ranged_range_1", "Ranged attack range (blocks).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_ranged_range_2", "Auto cost adds range\u00c3\u20140.05 (when ranged is enabled).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (projectileDamageField != null && projectileDamageField.f_93624_ && projectileDamageField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_damage_1", "Projectile damage.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_damage_2", "Auto cost adds dmg\u00c3\u20141.0 (when ranged is enabled).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (rangedCooldownField != null && rangedCooldownField.f_93624_ && rangedCooldownField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_ranged_cooldown_1", "Ranged cooldown in ticks (20 ticks = 1 second).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_ranged_cooldown_2", "Smaller = shoots more often.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (projectileSpeedField != null && projectileSpeedField.f_93624_ && projectileSpeedField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_speed_1", "Projectile speed.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_speed_2", "Auto cost adds 0.5/speed (speed>0). Slower = higher cost.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (projectileSizeField != null && projectileSizeField.f_93624_ && projectileSizeField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_size_1", "Projectile visual size (render scale).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_size_2", "Visual only (does not change damage or hit logic).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }

                // The select button is checked after the fields, so a field overlapping it keeps
                // the hover.
                if (projectileSelectButton != null && projectileSelectButton.f_93624_ && projectileSelectButton.m_5953_(mouseX, mouseY)) {
                	net.minecraft.network.chat.Component line1 = trOrEn(
                			"gui.mob_crafter.uniteditor.tooltip_projectile_select_1",
                			"Select the unit used as the projectile."
                	);
                	net.minecraft.network.chat.Component line2 = trOrEn(
                			"gui.mob_crafter.uniteditor.tooltip_projectile_select_2",
                			"(self) / empty means it fires its own unit as the projectile."
                	);
                	// This third line shares its key prefix with the category tooltip, because
                	// both describe the folder-filtered candidate list.
                	net.minecraft.network.chat.Component line3 = trOrEn(
                			"gui.mob_crafter.unitref.tooltip_projectile_dropdown",
                			"Candidates are filtered by the selected folder."
                	);
                	g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
                	return true;
                }

                // Reached only when no control matched, so a control lying over the preview area
                // takes precedence over the preview tooltip.
                int[] preview = getAttackProjectilePreviewRect();
                // The preview rect is read as {x, y, width, height} with half-open bounds. For
                // example, {10, 20, 50, 40} matches x 10..59 and y 20..59, so a point at x = 60
                // falls outside.
                if (mouseX >= preview[0] && mouseX < preview[0] + preview[2]
                                && mouseY >= preview[1] && mouseY < preview[1] + preview[3]) {
                        List<FormattedCharSequence> lines = new ArrayList<>();
                        // Built as a mutable list because an optional third line may be appended
                        // below.
                        lines.add(trOrEn(
                                        "gui.mob_crafter.unitref.tooltip_projectile_preview_1",
                                        "Preview uses projectile travel yaw/pitch plus frontYaw correction."
                        ).m_7532_());
                        lines.add(trOrEn(
                                        "gui.mob_crafter.unitref.tooltip_projectile_preview_2",
                                        "Spin yaw/pitch/roll are applied with the same order as the in-game renderer."
                        ).m_7532_());
                        UnitReferenceOptions.Option option = getSelectedProjectileOption();
                        // The extra line is added only when an option is selected and it is
                        // flagged missing. It shows the stored id followed by the fallback label,
                        // so an unresolved projectile id stays visible in the tooltip.
                        if (option != null && option.missing) {
                                lines.add(Component.m_237113_(option.id + " -> " + trOrEn(
                                                "gui.mob_crafter.unitref.projectile_missing_fallback",
                                                "Flame"
                                ).getString()).m_7532_());
                        }
                        // The tooltip has two lines, or three when the selected projectile is
                        // missing.
                        g.m_280245_(this.f_96547_, lines, mouseX, mouseY);
                        return true;
                }
                // Nothing on the Attack tab is under the pointer.
                return false;
        }

        /**
         * Returns true when a Preview tab control under the pointer matched and its tooltip was
         * drawn. Returns false on any other tab or when nothing matched. As in the Attack tab, the
         * first match in this order wins.
         */
        private boolean renderPreviewTabTooltips(GuiGraphics g, int mouseX, int mouseY) {
                if (currentTab != Tab.PREVIEW) return false;
                // The order of the checks below sets precedence if controls overlap. It does not
                // follow the field declaration order.
                if (this.previewResetViewButton != null && this.previewResetViewButton.f_93624_ && this.previewResetViewButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_preview_reset_view_1", "Reset the 3D camera (yaw/pitch/zoom/pan).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbEditToggleButton != null && this.limbEditToggleButton.f_93624_ && this.limbEditToggleButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_edit_toggle_1", "Toggle limb edit mode (paint blocks onto the selected limb).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_edit_toggle_2", "Edit OFF = camera controls only.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbAxisButton != null && this.limbAxisButton.f_93624_ && this.limbAxisButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_axis_1", "Select the rotation axis used for swing animations.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbWalkSwingButton != null && this.limbWalkSwingButton.f_93624_ && this.limbWalkSwingButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_walk_swing_1", "Walk swing angle (degrees).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_walk_swing_2", "Bigger = wider motion while walking.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbIdleSwingButton != null && this.limbIdleSwingButton.f_93624_ && this.limbIdleSwingButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_idle_swing_1", "Idle swing angle (degrees).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_idle_swing_2", "Bigger = more motion while standing.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbIdleSpeedButton != null && this.limbIdleSpeedButton.f_93624_ && this.limbIdleSpeedButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_idle_speed_1", "Idle animation speed multiplier.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbWalkSpeedButton != null && this.limbWalkSpeedButton.f_93624_ && this.limbWalkSpeedButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_walk_speed_1", "Walk animation speed multiplier.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbMirrorButton != null && this.limbMirrorButton.f_93624_ && this.limbMirrorButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_mirror_1", "Mirror the selected left limb to the right side.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                // The mode button is tested after mirror, so mirror wins wherever the two overlap.
                if (this.limbModeButton != null && this.limbModeButton.f_93624_ && this.limbModeButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_mode_1", "Edit mode: ADD / REMOVE / PIVOT.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_mode_2", "PIVOT moves the limb rotation origin.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }

                if (this.limbClearButton != null && this.limbClearButton.f_93624_ && this.limbClearButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_clear_1", "Clear blocks and pivot data of the selected limb.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_clear_2", "This affects appearance only.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.previewReloadDataButton != null && this.previewReloadDataButton.f_93624_ && this.previewReloadDataButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_preview_reload_1", "Reload the unit data from disk (discard unsaved limb changes).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbSaveButton != null && this.limbSaveButton.f_93624_ && this.limbSaveButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_save_1", "Save limb edits to the server unit definition (JSON).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_save_2", "Requires permission (owner or public-edit shared unit).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbConnCapButton != null && this.limbConnCapButton.f_93624_ && this.limbConnCapButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_conn_cap_1", "Selection cap for Connected/Line modes.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_conn_cap_2", "Shift-click to decrease.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbConnButton != null && this.limbConnButton.f_93624_ && this.limbConnButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_conn_1", "Change selection mode: Single / Connected / Line.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                // Nothing on the Preview tab is under the pointer.
                return false;
        }

}
