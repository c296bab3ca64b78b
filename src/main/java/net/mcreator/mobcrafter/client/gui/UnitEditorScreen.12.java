package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.mcreator.mobcrafter.client.UnitSaveProgressTracker;
import net.mcreator.mobcrafter.client.renderer.UnitRenderBlockCache;
import net.mcreator.mobcrafter.unit.UnitCostCalculator;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

    private enum Tab {
        BASIC,
        AI_MOVE,
        ATTACK,
        PREVIEW
    }

    private List<UnitData> units = new ArrayList<>();
    /**
     * -1 means no unit is selected.
     */
    private int selectedIndex = -1;
    private Tab currentTab = Tab.BASIC;

    private int guiLeft;
    private int guiTop;


    private Button tabPreviewButton;


    private ProjectileCategoryListWidget projectileCategoryListWidget;
    private ProjectileOptionListWidget projectileOptionListWidget;
    private final UnitReferencePickerOverlay projectilePickerOverlay = new UnitReferencePickerOverlay();
    private boolean projectilePickerOpen = false;

    private boolean projectileCategoryDropdownOpen = false;
    private boolean projectileOptionDropdownOpen = false;




    private String message = "";

    // 保存中は進行状況(%)をメッセージ欄に表示する
    private boolean saveInProgress = false;
    private String saveInProgressUnitId = null;
    private long saveProgressStartMs = 0L;
    private long saveProgressExpectedMs = 0L;

    // 保存完了後にプレビュー用ブロックを裏で再ビルドしている間だけ
    // 「保存完了」表示を出さないためのゲート。
    private String postSavePreviewBuildingUnitId = null;
    private boolean postSavePreviewBuildingSeenStart = false;

    /**
     * Starts the time-based save progress display. A null unit is accepted: it gives a null id and
     * a block count of 0.
     */
    private void startSaveProgress(UnitData unit) {
        saveInProgress = true;
        saveInProgressUnitId = unit == null ? null : unit.id;
        saveProgressStartMs = System.currentTimeMillis();

        // トラッカーにも開始通知
        try {
            // A failure in the tracker is swallowed, so the screen's own progress state stays set
            // and the percent still shows.
            UnitSaveProgressTracker.start(unit);
        } catch (Throwable ignored) {}

        // 単純な目安: 基本待ち + ブロック数に応じて加算
        int blocks = (unit != null && unit.blocks != null) ? unit.blocks.size() : 0;
        int limbBlocks = countLimbBlocks(unit);
        float est = 2500f + ((float) (blocks + limbBlocks) * 3.0f);
        // Fallback used if the estimate is not a finite number.
        if (!Float.isFinite(est)) est = 5000f;
        // The expected save time grows by 3 ms per block on top of a 2500 ms base, and 2500 and
        // 20000 are passed as its bounds. For example, 1000 body blocks and 200 limb blocks give
        // 2500 + 1200 × 3 = 6100 ms.
        saveProgressExpectedMs = (long) Mth.m_14036_(est, 2500f, 20000f);

        updateSaveProgressMessage();
    }

    /**
     * Sums the block counts of the seven limb parts. A missing limbs object, part or block list
     * counts as 0.
     */
    private static int countLimbBlocks(UnitData unit) {
        if (unit == null || unit.limbs == null) return 0;
        int n = 0;
        n += (unit.limbs.leftArm != null && unit.limbs.leftArm.blocks != null) ? unit.limbs.leftArm.blocks.size() : 0;
        n += (unit.limbs.rightArm != null && unit.limbs.rightArm.blocks != null) ? unit.limbs.rightArm.blocks.size() : 0;
        n += (unit.limbs.leftLeg != null && unit.limbs.leftLeg.blocks != null) ? unit.limbs.leftLeg.blocks.size() : 0;
        n += (unit.limbs.rightLeg != null && unit.limbs.rightLeg.blocks != null) ? unit.limbs.rightLeg.blocks.size() : 0;
        n += (unit.limbs.wings != null && unit.limbs.wings.blocks != null) ? unit.limbs.wings.blocks.size() : 0;
        n += (unit.limbs.tail != null && unit.limbs.tail.blocks != null) ? unit.limbs.tail.blocks.size() : 0;
        n += (unit.limbs.breath != null && unit.limbs.breath.blocks != null) ? unit.limbs.breath.blocks.size() : 0;
        return n;
    }

    /**
     * Builds the "Saving... N%" text from elapsed versus expected time. It does nothing when no
     * save is running.
     */
    private void updateSaveProgressMessage() {
        if (!saveInProgress) return;
        long now = System.currentTimeMillis();
        // Negative elapsed time, such as after a system clock change, counts as 0. The divisor is
        // at least 1, so an expected time of 0 cannot divide by zero.
        long elapsed = Math.max(0L, now - saveProgressStartMs);
        long denom = Math.max(1L, saveProgressExpectedMs);
        // Integer percent of the expected time. For example, 2000 ms elapsed of 4000 ms expected
        // gives 50. The multiply is done in long, so long elapsed times do not overflow.
        int percent = (int) ((elapsed * 100L) / denom);
        percent = Mth.m_14045_(percent, 0, 99); // 保存中は99%で止める
        String base = trOrEn("gui.mob_crafter.uniteditor.msg_saving", "Saving...").getString();
        message = base + " " + percent + "%";
    }



    private String limbStatusMessage = "";
    private int limbStatusTicks = 0;

    private int latestMouseX = 0;
    private int latestMouseY = 0;

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.latestMouseX = mouseX;
        this.latestMouseY = mouseY;

        // Progress depends only on time, so it is recomputed every frame.
        if (this.saveInProgress) {
            this.updateSaveProgressMessage();
        }

        // 保存完了後、プレビューを裏で再ビルド中は保存完了表示を保留し、
        // 完了後に Saved を出す。
        if (!this.saveInProgress && this.postSavePreviewBuildingUnitId != null) {
            if (UnitRenderBlockCache.isBuilding(this.postSavePreviewBuildingUnitId)) {
                this.message = trOrEn("gui.mob_crafter.uniteditor.msg_saving_preview", "Saving... (updating preview)").getString();
            } else {
                // The rebuild has finished, so the gate is cleared and "Saved." replaces the
                // pending text.
                this.postSavePreviewBuildingUnitId = null;
                this.postSavePreviewBuildingSeenStart = false;
                this.message = trOrEn("gui.mob_crafter.uniteditor.msg_saved", "Saved.").getString();
            }
        }

        // Counts down once per render call, and the limb status text is cleared when the count
        // reaches 0.
        if (this.limbStatusTicks > 0) {
            this.limbStatusTicks--;
            if (this.limbStatusTicks == 0) this.limbStatusMessage = "";
        }


        // 背景
        this.m_280273_(guiGraphics);

        // The panel is 480×270 with a 1-pixel border on each side.
        int panelColor = 0xFFE0E0E0;
        guiGraphics.m_280509_(guiLeft, guiTop, guiLeft + 480, guiTop + 270, panelColor);
        int borderColor = 0xFF404040;
        guiGraphics.m_280509_(guiLeft, guiTop, guiLeft + 480, guiTop + 1, borderColor);
        guiGraphics.m_280509_(guiLeft, guiTop + 270 - 1, guiLeft + 480, guiTop + 270, borderColor);
        guiGraphics.m_280509_(guiLeft, guiTop, guiLeft + 1, guiTop + 270, borderColor);
        guiGraphics.m_280509_(guiLeft + 480 - 1, guiTop, guiLeft + 480, guiTop + 270, borderColor);

        if (currentTab == Tab.PREVIEW) {
            drawPreviewTab(guiGraphics, partialTicks);
        }

        boolean scissoredWidgets = false;
        if (currentTab == Tab.ATTACK) {
            // On the attack tab, widget rendering is limited to the scroll viewport. r holds x, y,
            // width and height. The matching call after super must run, or the clip would still
            // apply to everything drawn later.
            int[] r = getAttackScrollViewportRect();
            guiGraphics.m_280588_(r[0], r[1], r[0] + r[2], r[1] + r[3]);
            scissoredWidgets = true;
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        if (scissoredWidgets) guiGraphics.m_280618_();

        // The horizontal center of the 480-wide panel.
        int centerX = guiLeft + 240;
        String title = trOrEn("gui.mob_crafter.uniteditor.title", "Unit Editor").getString();
        int titleW = this.f_96547_.m_92895_(title);
        guiGraphics.m_280056_(
                this.f_96547_,
                title,
                centerX - (titleW / 2),
                guiTop + 10,
                0x404040,
                false
        );

        UnitData unit = getSelectedUnit();
        if (unit != null && !units.isEmpty()) {
            // The page number is shown 1-based, so index 0 appears as "1 / n".
            String page = (selectedIndex + 1) + " / " + units.size();
            guiGraphics.m_280056_(
                    this.f_96547_,
                    page,
                    centerX + (titleW / 2) + 10,
                    guiTop + 10,
                    0x404040,
                    false
            );

            String idText = trOrEn("gui.mob_crafter.uniteditor.label_id", "ID: ").getString() + unit.id;
            int idW = this.f_96547_.m_92895_(idText);
            guiGraphics.m_280056_(
                    this.f_96547_,
                    idText,
                    centerX - (idW / 2),
                    guiTop + 22,
                    0x404040,
                    false
            );

            int effectiveCost = UnitCostCalculator.getFinalSummonCostEmeralds(unit);
            String costText = trOrEn("gui.mob_crafter.uniteditor.label_cost", "Cost: ").getString() + effectiveCost + " " + trOrEn("gui.mob_crafter.uniteditor.label_cost_unit", "Emerald").getString();
            int costW = this.f_96547_.m_92895_(costText);
            // Right-aligned with a 10-pixel margin from the panel edge.
            int costX = guiLeft + 480 - 10 - costW; // 右寄せ
            guiGraphics.m_280056_(this.f_96547_, costText, costX, guiTop + 40, 0x404040, false);

            if (tabPreviewButton != null) {
                String unitName = (unit.displayName != null && !unit.displayName.isEmpty()) ? unit.displayName : unit.id;
                int nameX = tabPreviewButton.m_252754_() + tabPreviewButton.m_5711_() + 8;
                int nameY = tabPreviewButton.m_252907_() + 5;
                // 右端の余白までに収める
                int maxW = (guiLeft + 480 - 10) - nameX;
                if (maxW > 8) {
                    guiGraphics.m_280056_(this.f_96547_, shortenToWidth(unitName, maxW), nameX, nameY, 0x404040, false);
                }
            }
        } else {
            guiGraphics.m_280056_(
                    this.f_96547_,
                    trOrEn("gui.mob_crafter.uniteditor.msg_no_unit", "No unit.").getString(),
                    centerX - 40,
                    guiTop + 26,
                    0xFF4040,
                    false
            );
        }

        if (currentTab == Tab.ATTACK) {
            renderCommonButtons(guiGraphics, mouseX, mouseY, partialTicks);
        }

        if (currentTab == Tab.BASIC) {
            drawBasicTabLabels(guiGraphics);
            renderFactionDropdownOverlay(guiGraphics, mouseX, mouseY, partialTicks);
            renderBehaviorDropdownOverlay(guiGraphics, mouseX, mouseY, partialTicks);
        } else if (currentTab == Tab.AI_MOVE) {
            drawAIMoveTabLabels(guiGraphics, partialTicks);
        } else if (currentTab == Tab.ATTACK) {
            int[] r = getAttackScrollViewportRect();
            // A second clip over the same viewport covers the labels, the projectile preview, the
            // scrollbar and the dropdowns. It is ended after the dropdowns.
            guiGraphics.m_280588_(r[0], r[1], r[0] + r[2], r[1] + r[3]);
            drawAttackTabLabels(guiGraphics);
            renderAttackProjectilePreview(guiGraphics, mouseX, mouseY, partialTicks);
            drawAttackScrollBar(guiGraphics);

            // 攻撃: 発射物種別カテゴリ/案のドロップダウンはリスト本体の上に被せる
            if (projectileCategoryDropdownOpen && projectileCategoryListWidget != null && projectileCategoryListWidget.isDropdownVisible()) {
                projectileCategoryListWidget.renderOverlay(guiGraphics, mouseX, mouseY, partialTicks);
            }
            if (projectileOptionDropdownOpen && projectileOptionListWidget != null && projectileOptionListWidget.isDropdownVisible()) {
                projectileOptionListWidget.renderOverlay(guiGraphics, mouseX, mouseY, partialTicks);
            }

            guiGraphics.m_280618_();
        } else if (currentTab == Tab.PREVIEW) {
            drawPreviewTabOverlays(guiGraphics);
        }

        // The picker is drawn over a translucent black layer covering the whole 480×270 panel. It
        // is synced every frame before drawing.
        if (currentTab == Tab.ATTACK && projectilePickerOpen) {
            syncProjectilePickerOverlay();
            guiGraphics.m_280509_(guiLeft, guiTop, guiLeft + 480, guiTop + 270, 0x96000000);
            projectilePickerOverlay.render(
                    guiGraphics,
                    this.f_96547_,
                    mouseX,
                    mouseY,
                    trOrEn("gui.mob_crafter.unitref.selector.projectile_title", "Projectile selector"),
                    trOrEn("gui.mob_crafter.unitref.category_label", "Folder"),
                    trOrEn("gui.mob_crafter.unitref.selector.options", "Candidates"),
                    trOrEn("gui.mob_crafter.unitref.selector.uncategorized_hint", "Uncategorized = units folder root"),
                    trOrEn("gui.mob_crafter.unitref.selector.empty", "No candidates")
            );
        }


        // The message is drawn after the picker, so save progress stays visible over the dimmed
        // layer.
        if (!message.isEmpty()) {
            guiGraphics.m_280056_(
                    this.f_96547_,
                    message,
                    guiLeft + 10,
                    guiTop + 270 - 40,
                    0x40A040,
                    false
            );
        }

        boolean tooltipHandled = false;
        // The || chain short-circuits, so only the first tab handler that reports a tooltip draws
        // one. Generic widget tooltips appear only when no tab handler drew anything.
        tooltipHandled = renderBasicTabTooltips(guiGraphics, mouseX, mouseY);
        tooltipHandled = tooltipHandled || renderAIMoveTabTooltips(guiGraphics, mouseX, mouseY);
        tooltipHandled = tooltipHandled || renderAttackTabTooltips(guiGraphics, mouseX, mouseY);
        tooltipHandled = tooltipHandled || renderPreviewTabTooltips(guiGraphics, mouseX, mouseY);

        if (!tooltipHandled) {
            this.renderGenericWidgetTooltips(guiGraphics, mouseX, mouseY);
        }

    }

}
