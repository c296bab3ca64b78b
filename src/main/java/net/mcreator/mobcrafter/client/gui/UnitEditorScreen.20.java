package net.mcreator.mobcrafter.client.gui;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

    private Button previewReloadDataButton;
    private Button limbEditToggleButton;
    private Button limbModeButton;
    private Button limbConnButton;
    private Button limbAxisButton;
    private Button limbWalkSwingButton;
    private Button limbIdleSwingButton;
    private Button limbIdleSpeedButton;
    private Button limbWalkSpeedButton;
    private Button limbMirrorButton;
    private Button limbSaveButton;
    private int previewLimbListScroll = 0;
    private boolean previewUseSideDock = false;
    private PreviewOverlay previewOverlay = PreviewOverlay.NONE;
    private EditBox previewLaunchXField;
    private EditBox previewLaunchYField;
    private EditBox previewLaunchZField;
    private EditBox previewSeatXField;
    private EditBox previewSeatYField;
    private EditBox previewSeatZField;
    private EditBox previewSeatYawField;
    private int previewBoxX;
    private int previewBoxY;
    private int previewBoxW;
    private int previewBoxH;
    private int latestMouseX = 0;
    private int latestMouseY = 0;

    /**
     * Chooses what the bottom bar shows. NONE shows the hint, summary and status text. The other
     * two values replace the hint with a coordinate editor on a coloured background.
     */
    private enum PreviewOverlay {
        NONE,
        PROJECTILE_ORIGIN,
        SEAT_EDITOR
    }

    // ----------------------------
    // Preview tab: Limb editor state
    // ----------------------------

    private enum LimbPart {
        LEFT_ARM,
        RIGHT_ARM,
        LEFT_LEG,
        RIGHT_LEG,
        WINGS,
        TAIL,
        BREATH
    }

    private boolean limbEditEnabled = false;
    private LimbPart limbPart = LimbPart.LEFT_ARM;
    private LimbMode limbMode = LimbMode.ADD;
    private String limbStatusMessage = "";

    /**
     * Per-part limb settings. The defaults in clear() repeat the field initializers, so a changed
     * default has to be edited in both places, or a cleared part will differ from a new one.
     */
    private static final class LimbPartState {

        boolean hasPivot = false;
        int pivotX, pivotY, pivotZ;
        String axis = "X";
        float walkSwingDeg = 28.0f;
        float idleSwingDeg = 8.0f;
        boolean alwaysAnimate = false;
        float idleSpeed = 0.4f;
        float walkSpeed = 0.6f;
        final Set<RelPosKey> blocks = new HashSet<>();
        final Set<Long> relBlockKeys = new HashSet<>();

        /**
         * Empties both block sets. Block counts shown in this screen come from relBlockKeys only.
         */
        void clear() {
            hasPivot = false;
            pivotX = pivotY = pivotZ = 0;
            axis = "X";
            walkSwingDeg = 28.0f;
            idleSwingDeg = 8.0f;
            alwaysAnimate = false;
            idleSpeed = 0.4f;
            walkSpeed = 0.6f;
            blocks.clear();
            relBlockKeys.clear();
        }
    }

    /**
     * Draws the whole preview tab each frame: the panels, the 3D preview, the scrolling limb list,
     * the selected part's properties and the bottom bar. It also stores the preview box rect and
     * the dock flag in fields, so it must run before anything that reads them.
     */
    private void drawPreviewTab(GuiGraphics g, float partialTicks) {
        int[] preview = getPreviewBoxRect();
        int[] left = getPreviewLeftPanelRect();
        int[] right = getPreviewRightPanelRect();
        int[] bottom = getPreviewBottomBarRect();
        // cache the preview box rect
        previewBoxX = preview[0];
        previewBoxY = preview[1];
        previewBoxW = preview[2];
        previewBoxH = preview[3];
        int border = 0xFFAAAAAA;
        int panelBg = 0xFF1A1A1A;
        int panelBg2 = 0xFF202020;
        int titleBg = 0xFF2A2A2A;
        int text = 0xFFE0E0E0;
        int muted = 0xFFB0B0B0;

        int[] dock = getPreviewSideDockRect();
        // A null dock rect means no side dock. The result is kept in previewUseSideDock for code
        // outside this method.
        boolean useDock = dock != null;
        previewUseSideDock = useDock;

        if (useDock) {
            int border2 = 0xFFAAAAAA;
            int bg = 0xFF151515;
            int title = 0xFF2A2A2A;

            g.m_280509_(dock[0] - 1, dock[1] - 1, dock[0] + dock[2] + 1, dock[1] + dock[3] + 1, border2);
            g.m_280509_(dock[0], dock[1], dock[0] + dock[2], dock[1] + dock[3], bg);

            g.m_280509_(dock[0], dock[1], dock[0] + dock[2], dock[1] + 16, title);
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.panel.edit"), dock[0] + 6, dock[1] + 4, text, false);
        }

        g.m_280509_(left[0] - 1, left[1] - 1, left[0] + left[2] + 1, left[1] + left[3] + 1, border);
        g.m_280509_(left[0], left[1], left[0] + left[2], left[1] + left[3], panelBg);
        g.m_280509_(left[0], left[1], left[0] + left[2], left[1] + 16, titleBg);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.panel.limbs"), left[0] + 6, left[1] + 4, text, false);

        int legendX = left[0] + left[2] - 6;
        legendX -= 8;
        // Legend entries are laid out from the right edge leftwards, each one 20 px further left
        // than the last.
        drawSolidSquare(g, legendX - 6, left[1] + 5, 6, 0xFF60C0FF);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.legend.always_short"), legendX + 2, left[1] + 4, 0xFF909090, false);

        legendX -= 20;
        drawSolidSquare(g, legendX - 6, left[1] + 5, 6, 0xFFB060FF);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.legend.pivot_short"), legendX + 2, left[1] + 4, 0xFF909090, false);

        g.m_280509_(right[0] - 1, right[1] - 1, right[0] + right[2] + 1, right[1] + right[3] + 1, border);
        g.m_280509_(right[0], right[1], right[0] + right[2], right[1] + right[3], panelBg);
        g.m_280509_(right[0], right[1], right[0] + right[2], right[1] + 16, titleBg);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.panel.properties"), right[0] + 6, right[1] + 4, text, false);

        g.m_280509_(bottom[0] - 1, bottom[1] - 1, bottom[0] + bottom[2] + 1, bottom[1] + bottom[3] + 1, border);
        g.m_280509_(bottom[0], bottom[1], bottom[0] + bottom[2], bottom[1] + bottom[3], panelBg2);

        g.m_280509_(previewBoxX - 2, previewBoxY - 2, previewBoxX + previewBoxW + 2, previewBoxY + previewBoxH + 2, border);
        g.m_280509_(previewBoxX, previewBoxY, previewBoxX + previewBoxW, previewBoxY + previewBoxH, 0xFF000000);

        this.renderPreview3D(g, partialTicks);

        int listX = left[0] + 6;
        int listY = left[1] + 20;
        // The list stops 26 px above the panel bottom. When the connection button exists, it stops
        // 6 px above that button instead, whichever is higher.
        int listEndY = left[1] + left[3] - 26;
        if (limbConnButton != null) {
            listEndY = Math.min(listEndY, limbConnButton.m_252907_() - 6);
        }

        int lineH = this.f_96547_.f_92714_ + 2;
        // Three category headers, seven items, and the two 2 px gaps between categories. This must
        // match the headers, items and gaps drawn below, or the last rows become unreachable by
        // scrolling. With lineH = 11 the total is 33 + 77 + 4 = 114.
        int listContentH = lineH * 3 + lineH * 7 + 4;
        int listViewH = Math.max(0, listEndY - listY);
        int listScrollMax = Math.max(0, listContentH - listViewH);
        // The scroll is clamped on every frame, so a resize or a shorter list view can never leave
        // it out of range. When the content fits, the maximum is 0 and the scroll snaps back to 0.
        previewLimbListScroll = Mth.m_14045_(previewLimbListScroll, 0, listScrollMax);

        // Rows are shifted up by the scroll amount. The region opened below on the panel's inner
        // bounds, under the 16 px title strip, hides rows that move outside it.
        int yCursor = listY - previewLimbListScroll;
        int headerColor = 0xFF80C0FF;
        int itemIndent = 8;
        g.m_280588_(left[0] + 1, left[1] + 17, left[0] + left[2] - 1, left[1] + left[3] - 1);
        int guideX = listX + itemIndent - 4;
        // The guide line uses unscrolled coordinates, so it always spans the visible list area.
        g.m_280509_(guideX, listY - 2, guideX + 1, listEndY, 0xFF333333);

        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.category.arms"), listX, yCursor, headerColor, false);
        yCursor += lineH;
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.LEFT_ARM, muted);
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.RIGHT_ARM, muted);

        yCursor += 2;
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.category.legs"), listX, yCursor, headerColor, false);
        yCursor += lineH;
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.LEFT_LEG, muted);
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.RIGHT_LEG, muted);

        yCursor += 2;
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.category.extras"), listX, yCursor, headerColor, false);
        yCursor += lineH;
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.WINGS, muted);
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.TAIL, muted);
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.BREATH, muted);

        // The scrollbar is drawn only when content overflows. That also guarantees listScrollMax >
        // 0 for the division in thumbY.
        if (listScrollMax > 0) {
            int sbX = left[0] + left[2] - 6;
            int sbTop = listY;
            int sbBot = listEndY;
            int sbH = Math.max(0, sbBot - sbTop);
            // The thumb is at least 8 px, so a track of 8 px or less has no room to move it.
            if (sbH > 8) {
                // Thumb size is proportional to the visible fraction, clamped to [8, sbH]. For
                // example, sbH = 60 with view 60 and content 114 gives 60 × 0.526 ≈ 31 px.
                int thumbH = Mth.m_14045_((int) (sbH * ((float) listViewH / (float) listContentH)), 8, sbH);
                int thumbY = sbTop + (int) ((sbH - thumbH) * ((float) previewLimbListScroll / (float) listScrollMax));
                g.m_280509_(sbX, sbTop, sbX + 3, sbBot, 0xFF2A2A2A);
                g.m_280509_(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xFF606060);
            }
        }
        // Closes the left-panel region opened before the list. The right panel opens its own
        // region next.
        g.m_280618_();

        g.m_280588_(right[0] + 1, right[1] + 17, right[0] + right[2] - 1, right[1] + right[3] - 1);

        // cur may be null. Every use below falls back to "-", 0 or false in that case.
        LimbPartState cur = getSelectedLimbState();
        // The switch expression has no default, so a new LimbPart constant will not compile until
        // it gets a key here. It also needs a list row and an update to listContentH.
        Component partName = Component.m_237115_(switch (limbPart) {
            case LEFT_ARM -> "gui.mob_crafter.uniteditor.preview.part.left_arm";
            case RIGHT_ARM -> "gui.mob_crafter.uniteditor.preview.part.right_arm";
            case LEFT_LEG -> "gui.mob_crafter.uniteditor.preview.part.left_leg";
            case RIGHT_LEG -> "gui.mob_crafter.uniteditor.preview.part.right_leg";
            case WINGS -> "gui.mob_crafter.uniteditor.preview.part.wings";
            case TAIL -> "gui.mob_crafter.uniteditor.preview.part.tail";
            case BREATH -> "gui.mob_crafter.uniteditor.preview.part.breath";
        });

        int infoX = right[0] + 6;
        int infoY = right[1] + 20;
        g.m_280614_(this.f_96547_, Component.m_237110_("gui.mob_crafter.uniteditor.preview.selected", partName), infoX, infoY, text, false);
        if (cur != null) {
            String pivotText = cur.hasPivot
                    ? (cur.pivotX + "," + cur.pivotY + "," + cur.pivotZ)
                    : "-";
            Component info2 = Component.m_237110_("gui.mob_crafter.uniteditor.preview.info.blocks_pivot", cur.relBlockKeys.size(), pivotText);
            Component info3 = Component.m_237110_(
                    "gui.mob_crafter.uniteditor.preview.info.always_speeds",
                    String.valueOf(cur.alwaysAnimate),
                    formatFloat1(cur.idleSpeed),
                    formatFloat1(cur.walkSpeed)
            );
            // The info lines sit at lineH steps of (font height + 2): offsets 0, h + 2 and 2h + 4.
            g.m_280614_(this.f_96547_, info2, infoX, infoY + (this.f_96547_.f_92714_ + 2), muted, false);
            g.m_280614_(this.f_96547_, info3, infoX, infoY + (this.f_96547_.f_92714_ * 2 + 4), muted, false);
        }

        if (useDock) {
            // The help block starts below the three info lines, with 6 px of extra space.
            int helpY = infoY + (this.f_96547_.f_92714_ * 3 + 10);
            int helpTitle = 0xFF80C0FF;
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.controls.title"), infoX, helpY, helpTitle, false);
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.controls.line1"), infoX, helpY + (this.f_96547_.f_92714_ + 2), muted, false);
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.controls.line2"), infoX, helpY + (this.f_96547_.f_92714_ * 2 + 4), muted, false);
        }

        int bandX = right[0] + 4;
        int bandW = right[2] - 8;
        int bandBg = 0xFF262626;
        int bandBorder = 0xFF3A3A3A;
        int bandText = 0xFF80C0FF;

        // Section bands appear only with the in-panel layout. Each band sits 16 px above the first
        // control of its section, and only when that button exists and has its f_93624_ flag set.
        if (!useDock) {
            if (limbEditToggleButton != null && limbEditToggleButton.f_93624_) {
                int tTop = limbEditToggleButton.m_252907_() - 16;
                drawPreviewSectionBand(g, bandX, tTop, bandW, Component.m_237115_("gui.mob_crafter.uniteditor.preview.section.transform").getString(), bandBg, bandBorder, bandText);
            }
            if (limbWalkSwingButton != null && limbWalkSwingButton.f_93624_) {
                int mTop = limbWalkSwingButton.m_252907_() - 16;
                drawPreviewSectionBand(g, bandX, mTop, bandW, Component.m_237115_("gui.mob_crafter.uniteditor.preview.section.motion").getString(), bandBg, bandBorder, bandText);
            }
            if (limbMirrorButton != null && limbMirrorButton.f_93624_) {
                int mmTop = limbMirrorButton.m_252907_() - 16;
                drawPreviewSectionBand(g, bandX, mmTop, bandW, Component.m_237115_("gui.mob_crafter.uniteditor.preview.section.mirror").getString(), bandBg, bandBorder, bandText);
            }
            if (limbModeButton != null && limbModeButton.f_93624_) {
                int mgTop = limbModeButton.m_252907_() - 16;
                drawPreviewSectionBand(g, bandX, mgTop, bandW, Component.m_237115_("gui.mob_crafter.uniteditor.preview.section.management").getString(), bandBg, bandBorder, bandText);
            }
        }
        // Closes the right-panel region. Captions are drawn after it, so they are not limited to
        // the panel's inner bounds.
        g.m_280618_();

        // Captions for preview panel controls (only when rendered in-panel, not in side dock).
        if (!useDock) {
            int cap = 0xFF909090;
            drawWidgetCaption(g, limbEditToggleButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.edit").getString(), cap);
            drawWidgetCaption(g, limbAxisButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.axis").getString(), cap);
            drawWidgetCaption(g, limbWalkSwingButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.walk_swing").getString(), cap);
            drawWidgetCaption(g, limbIdleSwingButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.idle_swing").getString(), cap);
            drawWidgetCaption(g, limbIdleSpeedButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.idle_speed").getString(), cap);
            drawWidgetCaption(g, limbWalkSpeedButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.walk_speed").getString(), cap);
            drawWidgetCaption(g, limbMirrorButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.mirror").getString(), cap);
            drawWidgetCaption(g, limbModeButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.mode").getString(), cap);
            drawWidgetCaption(g, limbConnButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.select").getString(), cap);
            drawWidgetCaption(g, previewReloadDataButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.reload").getString(), cap);
            drawWidgetCaption(g, limbSaveButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.save").getString(), cap);
        }

        String hint = getPreviewHoverHelp(latestMouseX, latestMouseY);
        // Hover help wins over the edit on/off hint. Either one is shown only when no overlay is
        // active.
        if (hint == null) {
            hint = Component.m_237115_(limbEditEnabled ? "gui.mob_crafter.uniteditor.preview.hint.edit_on" : "gui.mob_crafter.uniteditor.preview.hint.edit_off").getString();
        }

        int bottomTextX = bottom[0] + 6;
        int bottomTextY = bottom[1] + 6;

        if (previewOverlay == PreviewOverlay.PROJECTILE_ORIGIN) {
            // Solid background for overlay mode
            g.m_280509_(bottom[0], bottom[1], bottom[0] + bottom[2], bottom[1] + bottom[3], 0xFF1A1000);

            String launchLabel = Component.m_237115_("gui.mob_crafter.uniteditor.preview.launch.label").getString();
            g.m_280056_(this.f_96547_, launchLabel + "  [LMB: click block]", bottomTextX, bottom[1] + 4, 0xFFFF9944, false);

            // Draw X/Y/Z labels left of fields
            if (previewLaunchXField != null && previewLaunchXField.f_93624_) {
                // Only the X field is checked. The Y and Z fields are assumed to exist whenever X
                // does.
                g.m_280056_(this.f_96547_, "X:", previewLaunchXField.m_252754_() - 12, previewLaunchXField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Y:", previewLaunchYField.m_252754_() - 12, previewLaunchYField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Z:", previewLaunchZField.m_252754_() - 12, previewLaunchZField.m_252907_() + 5, 0xFFE0E0E0, false);
            }
        } else if (previewOverlay == PreviewOverlay.SEAT_EDITOR) {
            // Solid background for overlay mode
            g.m_280509_(bottom[0], bottom[1], bottom[0] + bottom[2], bottom[1] + bottom[3], 0xFF000A1A);

            String seatIdxTxt = Component.m_237110_("gui.mob_crafter.uniteditor.preview.seat.label", seatIndexLabel()).getString();
            g.m_280056_(this.f_96547_, seatIdxTxt + "  [LMB: click block]", bottomTextX, bottom[1] + 4, 0xFF44AAFF, false);
            // As with the launch fields, the Y, Z and Yaw fields are assumed to exist whenever the
            // X field does. Yaw's label sits 24 px left to fit the longer text.
            if (previewSeatXField != null && previewSeatXField.f_93624_) {
                g.m_280056_(this.f_96547_, "X:", previewSeatXField.m_252754_() - 12, previewSeatXField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Y:", previewSeatYField.m_252754_() - 12, previewSeatYField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Z:", previewSeatZField.m_252754_() - 12, previewSeatZField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Yaw:", previewSeatYawField.m_252754_() - 24, previewSeatYawField.m_252907_() + 5, 0xFFE0E0E0, false);
            }
        } else {
            g.m_280614_(this.f_96547_, Component.m_237113_(hint), bottomTextX, bottomTextY, muted, false);
        }

        Minecraft mc = Minecraft.m_91087_();
        // With a level loaded, the meter follows game time plus partialTicks. Without one, t is
        // just partialTicks and the dot barely moves.
        float t = (mc.f_91073_ != null) ? (mc.f_91073_.m_46467_() + partialTicks) : partialTicks;
        int meterW = 120;
        int meterH = 6;
        // Keep the animated meter clear of the Save button area.
        int meterX = bottom[0] + bottom[2] - 132 - meterW - 10;
        int meterY = bottom[1] + bottom[3] - 12;
        g.m_280509_(meterX - 1, meterY - 1, meterX + meterW + 1, meterY + meterH + 1, 0xFF3A3A3A);
        g.m_280509_(meterX, meterY, meterX + meterW, meterY + meterH, 0xFF101010);
        // osc stays in [0, 1]. At 0.18 rad per tick, one full sweep takes about 35 ticks. The dot
        // then ranges from meterX + 2 to meterX + 118.
        float osc = (float) (0.5 + 0.5 * Math.sin(t * 0.18));
        int dotX = meterX + 2 + (int) ((meterW - 4) * osc);
        g.m_280509_(dotX - 2, meterY + 1, dotX + 2, meterY + meterH - 1, 0xFF80C0FF);

        // The summary uses the same fallbacks as the info lines when no part state is selected.
        String sumAxis = (cur != null) ? cur.axis : "-";
        String sumBlocks = String.valueOf((cur != null) ? cur.relBlockKeys.size() : 0);
        String sumPivot = (cur != null && cur.hasPivot) ? (cur.pivotX + "," + cur.pivotY + "," + cur.pivotZ) : "-";
        String sumAlways = String.valueOf((cur != null) && cur.alwaysAnimate);
        Component summary = Component.m_237110_("gui.mob_crafter.uniteditor.preview.summary", partName, limbMode.name(), sumAxis, sumBlocks, sumPivot, sumAlways);

        if (previewOverlay == PreviewOverlay.NONE) {
            // The 132 px gap reserves the bottom bar's right edge, the same 132 the meter offset
            // uses. Change both together, or text and the meter will run into that area.
            int saveGap = 132;
            int maxRight = bottom[0] + bottom[2] - saveGap;
            g.m_280588_(bottom[0], bottom[1], maxRight, bottom[1] + bottom[3]);
            g.m_280614_(this.f_96547_, summary, bottomTextX, bottomTextY + (this.f_96547_.f_92714_ + 4), text, false);
            // The status message goes on the third line, in red, and only when it is non-empty. An
            // empty string means no message.
            if (!limbStatusMessage.isEmpty()) {
                g.m_280056_(this.f_96547_, limbStatusMessage, bottomTextX, bottomTextY + (this.f_96547_.f_92714_ * 2 + 6), 0xFFFF6060, false);
            }
            g.m_280618_();
        } else {
            // In overlay mode the summary is hidden, but a pending status message is still shown
            // in the same spot with the same right-edge limit.
            if (!limbStatusMessage.isEmpty()) {
                int saveGap = 132;
                int maxRight = bottom[0] + bottom[2] - saveGap;
                g.m_280588_(bottom[0], bottom[1], maxRight, bottom[1] + bottom[3]);
                g.m_280056_(this.f_96547_, limbStatusMessage, bottomTextX, bottomTextY + (this.f_96547_.f_92714_ * 2 + 6), 0xFFFF6060, false);
                g.m_280618_();
            }
        }
    }
}
