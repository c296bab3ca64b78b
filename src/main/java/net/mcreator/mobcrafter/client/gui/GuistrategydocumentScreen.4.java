package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {
	private Button recallButton;
	private Button rangedReferencePickButton;
	private final UnitReferencePickerOverlay rangedReferencePickerOverlay = new UnitReferencePickerOverlay();
	private boolean rangedReferencePickerOpen = false;

	private enum RightPanel {
		LEADER, ABILITY, RANGED
	}

	private enum LeaderRangedPanelTab {
		PRIMARY, SECONDARY, TERTIARY
	}

	private enum LeaderRangedEditorPage {
		CORE, PROJECTILE
	}

	private RightPanel rightPanel = RightPanel.LEADER;
	private LeaderRangedPanelTab leaderRangedPanelTab = LeaderRangedPanelTab.PRIMARY;
	private LeaderRangedEditorPage leaderRangedEditorPage = LeaderRangedEditorPage.CORE;
	private final List<UnitReferenceOptions.Option> rangedReferenceOptions = new ArrayList<>();
	private String rangedReferencePickerCategory = "__primary__";
	private long lastLeaderUnitRefreshMs = 0L;
	private String lastLeaderUnitRefreshId = "";

	private List<Component> buildPerkEffectLines(LeaderPerk perk) {
		List<Component> lines = new ArrayList<>();
		// A null perk yields an empty list, never null.
		if (perk == null)
			return lines;
		// The stat summary always comes before any unlock lines. Perks without a case below get
		// only the summary.
		appendPerkStatSummaryParts(lines, perk);
		switch (perk) {
			case RANGED_SECONDARY -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7b2c2\u9060\u8ddd\u96e2\u30b9\u30ed\u30c3\u30c8", "Unlock: 2nd ranged slot"));
			case RANGED_TERTIARY -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7b2c3\u9060\u8ddd\u96e2\u30b9\u30ed\u30c3\u30c8", "Unlock: 3rd ranged slot"));
			case ABILITY_SLOT_2 -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7279\u6b8a\u80fd\u529b\u30b9\u30ed\u30c3\u30c82", "Unlock: ability slot 2"));
			case ABILITY_SLOT_3 -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7279\u6b8a\u80fd\u529b\u30b9\u30ed\u30c3\u30c83", "Unlock: ability slot 3"));
			case ABILITY_SLOT_4 -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7279\u6b8a\u80fd\u529b\u30b9\u30ed\u30c3\u30c84", "Unlock: ability slot 4"));
			case ABILITY_DEFENSIVE_FIELD -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u9632\u5fa1\u30d5\u30a3\u30fc\u30eb\u30c9", "Unlock: Defensive Field"));
			case ABILITY_EMERGENCY_EVASION -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7dca\u6025\u56de\u907f", "Unlock: Emergency Evasion"));
			case ABILITY_COMMAND_AURA -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u6307\u63ee\u30aa\u30fc\u30e9", "Unlock: Command Aura"));
			case ABILITY_SUMMON_UNIT -> {
				lines.add(localizedJaEnComponent("\u89e3\u653e: \u63f4\u8ecd\u53ec\u559a (60\u79d2)", "Unlock: Reinforcements (60s)"));
				lines.add(localizedJaEnComponent("\u89e3\u653e: \u914d\u4e0b\u751f\u6210 (1\u4f53\u5e38\u99d0)",
						"Unlock: Subordinate Spawn (1 persistent)"));
			}
			default -> {
			}
		}
		return lines;
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
		int ax = this.f_97735_;
		int ay = this.f_97736_;
		int ar = ax + this.f_97726_;
		int ab = ay + this.f_97727_;
		guiGraphics.m_280509_(ax, ay, ar, ab, 0xCC000000);
		guiGraphics.m_280509_(ax + 306, ay + 6, ar - 6, ab - 6, 0xEE000000);
		int splitX = ax + 125;
		// These 1 px lines separate the left list, the middle column and the right panel at x
		// offsets 125 and 305.
		guiGraphics.m_280509_(splitX, ay + 6, splitX + 1, ab - 6, 0xFF777777);
		int rightSplitX = ax + 305;
		guiGraphics.m_280509_(rightSplitX, ay + 6, rightSplitX + 1, ab - 6, 0xFF777777);
		// The ranged section boxes are drawn here in the background pass so the text drawn later
		// in the label pass sits on top of them.
		if (LeaderPerkClientState.hasSelection && this.rightPanel == RightPanel.RANGED) {
			renderRangedPanelBackground(guiGraphics, ax, ay);
		}
		if (this.rightPanel == RightPanel.LEADER) {
			renderLeaderPreview(guiGraphics, mouseX, mouseY, partialTicks);
		}
	}

	private int[] getRangedReferencePickerDockRect() {
		int gap = 8;
		int margin = 12;
		int preferredW = 230;
		int preferredH = 180;
		List<int[]> candidates = new ArrayList<>();

		int rightX = this.f_97735_ + this.f_97726_ + gap;
		int rightW = this.f_96543_ - rightX - margin;
		int sideH = Math.max(132, this.f_97727_ - margin * 2);
		// A side placement needs at least 180 px of free width. For example, with screen width
		// 640, leftPos 100 and imageWidth 420, rightX is 528 and rightW is 100, so the right dock
		// is skipped.
		if (rightW >= 180) {
			candidates.add(new int[] { rightX, this.f_97736_ + margin, Math.min(preferredW, rightW), sideH });
		}

		int leftW = this.f_97735_ - gap - margin;
		if (leftW >= 180) {
			candidates.add(new int[] { margin, this.f_97736_ + margin, Math.min(preferredW, leftW), sideH });
		}

		int anchorCenterX = this.rangedReferencePickButton == null
				? (this.f_97735_ + this.f_97726_ / 2)
				: this.rangedReferencePickButton.m_252754_() + this.rangedReferencePickButton.m_5711_() / 2;
		int maxScreenW = Math.max(180, this.f_96543_ - margin * 2);

		int belowY = this.f_97736_ + this.f_97727_ + gap;
		int belowH = this.f_96544_ - belowY - margin;
		if (belowH >= 120) {
			int panelW = Math.min(preferredW, maxScreenW);
			// Centres the panel under the pick button, then keeps it 12 px from both screen edges.
			int panelX = Mth.m_14045_(anchorCenterX - panelW / 2, margin, this.f_96543_ - margin - panelW);
			candidates.add(new int[] { panelX, belowY, panelW, Math.min(preferredH, belowH) });
		}

		int aboveH = this.f_97736_ - gap - margin;
		if (aboveH >= 120) {
			int panelW = Math.min(preferredW, maxScreenW);
			int panelX = Mth.m_14045_(anchorCenterX - panelW / 2, margin, this.f_96543_ - margin - panelW);
			int panelH = Math.min(preferredH, aboveH);
			candidates.add(new int[] { panelX, this.f_97736_ - gap - panelH, panelW, panelH });
		}

		int bodyX = this.f_97735_ + 8;
		int bodyY = this.f_97736_ + 34;
		int bodyRight = this.f_97735_ + this.f_97726_ - 8;
		int bodyBottom = this.f_97736_ + this.f_97727_ - 20;
		int bodyW = bodyRight - bodyX;
		int bodyH = bodyBottom - bodyY;
		if (bodyW >= 170 && bodyH >= 120) {
			int innerGap = 12;
			// The column is never narrower than 170, so panelW stays between 170 and 230 here.
			int columnW = Math.max(170, (bodyW - innerGap) / 2);
			int panelW = Math.min(preferredW, columnW);
			int panelH = Math.min(preferredH, bodyH);

			candidates.add(new int[] { bodyX, bodyY, panelW, panelH });
			candidates.add(new int[] { bodyRight - panelW, bodyY, panelW, panelH });

			// The bottom-aligned variants are only added when they differ from the top-aligned
			// ones by more than 8 px.
			if (bodyH > panelH + 8) {
				candidates.add(new int[] { bodyX, bodyBottom - panelH, panelW, panelH });
				candidates.add(new int[] { bodyRight - panelW, bodyBottom - panelH, panelW, panelH });
			}

			int centeredX = Mth.m_14045_(anchorCenterX - panelW / 2, bodyX, bodyRight - panelW);
			candidates.add(new int[] { centeredX, bodyY, panelW, panelH });
		}

		// Pick the candidate that covers the least visible widget area; on ties prefer the larger one.
		List<int[]> obstacles = collectVisibleWidgetRectsForPicker();
		if (!candidates.isEmpty()) {
			int bestIndex = 0;
			// Starting at Long.MAX_VALUE lets the first candidate always win the first comparison,
			// even when its overlap is large.
			long bestOverlap = Long.MAX_VALUE;
			int bestArea = -1;
			for (int i = 0; i < candidates.size(); i++) {
				int[] rect = candidates.get(i);
				long overlap = computePickerRectOverlap(rect, obstacles);
				int area = rect[2] * rect[3];
				// Lower overlap wins; on equal overlap the larger area wins, and because the
				// comparison is strict, an exact tie keeps the earlier candidate. The order
				// candidates are added in (right, left, below, above, then inside the body)
				// therefore acts as the preference order.
				if (overlap < bestOverlap || (overlap == bestOverlap && area > bestArea)) {
					bestOverlap = overlap;
					bestArea = area;
					bestIndex = i;
				}
			}
			return candidates.get(bestIndex);
		}

		// Reached only when no side, below, above or body placement fits; this falls back to the
		// body origin with the size shrunk by the container size minus 24.
		int overlayW = Math.min(preferredW, this.f_97726_ - 24);
		int overlayH = Math.min(preferredH, this.f_97727_ - 24);
		return new int[] { this.f_97735_ + 8, this.f_97736_ + 34, overlayW, overlayH };
	}

	private List<int[]> collectVisibleWidgetRectsForPicker() {
		List<int[]> rects = new ArrayList<>();
		for (Renderable renderable : this.f_169369_) {
			if (renderable instanceof AbstractWidget widget && widget.f_93624_) {
				int widgetW = widget.m_5711_();
				int widgetH = widget.m_93694_();
				if (widgetW <= 0 || widgetH <= 0)
					continue;
				// Each widget is padded by 3 px on every side so the picker also avoids sitting
				// flush against a widget.
				rects.add(new int[] { widget.m_252754_() - 3, widget.m_252907_() - 3, widgetW + 6, widgetH + 6 });
			}
		}
		return rects;
	}

	private long computePickerRectOverlap(int[] rect, List<int[]> obstacles) {
		long total = 0L;
		for (int[] obstacle : obstacles) {
			// Widths and heights can be negative for rects that don't intersect; those are skipped
			// below.
			int overlapW = Math.min(rect[0] + rect[2], obstacle[0] + obstacle[2]) - Math.max(rect[0], obstacle[0]);
			int overlapH = Math.min(rect[1] + rect[3], obstacle[1] + obstacle[3]) - Math.max(rect[1], obstacle[1]);
			if (overlapW <= 0 || overlapH <= 0)
				continue;
			// Products are summed as long so many large overlaps cannot overflow int. Obstacles
			// that overlap each other are counted once per obstacle.
			total += (long) overlapW * (long) overlapH;
		}
		return total;
	}

	private void syncRangedReferencePickerOverlay() {
		int[] rect = getRangedReferencePickerDockRect();
		this.rangedReferencePickerOverlay.setBounds(rect[0], rect[1], rect[2], rect[3]);
		this.rangedReferencePickerOverlay.setOptions(this.rangedReferenceOptions, this.rangedReferencePickerCategory,
				getSelectedRangedReferenceId());
	}

	private void setRangedReferencePickerOpen(boolean open) {
		// Opening is only allowed on the ranged panel with a non-primary tab. Closing (open ==
		// false) is always accepted.
		boolean allow = open
				&& this.rightPanel == RightPanel.RANGED
				&& this.leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY;
		this.rangedReferencePickerOpen = allow;
		if (allow) {
			ensureRangedReferenceOptionsLoaded();
			syncRangedReferencePickerOverlay();
		}
	}

	private void applyRangedReferenceOption(UnitReferenceOptions.Option option) {
		if (option == null)
			return;
		// The option lists are loaded before the id is applied, so the lookup by id sees the
		// current options.
		ensureRangedReferenceOptionsLoaded();
		setRangedReferenceById(option.id, true);
		this.rangedReferencePickerCategory = option.categoryKey;
		LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
		if (draft != null) {
			draft.referenceUnitId = option.id;
		}
		updateRangedReferencePickerLabel();
		// Choosing an option also closes the picker.
		setRangedReferencePickerOpen(false);
	}

	private void renderLeaderPreview(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		StructureEntity leader = getCurrentLeaderEntity();
		if (leader == null || !leader.m_6084_())
			return;

		UnitData leaderUnit = getCurrentLeaderUnitData();
		// The 3D unit preview needs block data; without it, or if that render throws, the entity
		// preview below is drawn instead.
		if (leaderUnit != null && leaderUnit.blocks != null && !leaderUnit.blocks.isEmpty()) {
			int previewSize = 72;
			int previewX = this.f_97735_ + this.f_97726_ - previewSize - 4;
			int previewY = this.f_97736_ + 202;
			try {
				UnitEditorClient.renderUnitPreview3D(guiGraphics, previewX, previewY, previewSize, leaderUnit,
						partialTicks);
				return;
			} catch (Throwable ignored) {
				// fall back to the entity preview below
			}
		}

		int x = this.f_97735_ + this.f_97726_ - 40;
		int y = this.f_97736_ + 268;
		LivingEntity le = leader;
		float h = le.m_20206_();
		float w = le.m_20205_();
		float maxDim = Math.max(h, w);
		// A non-finite or near-zero size would make the scale divide badly, so a 1.8 height is
		// assumed.
		if (!Float.isFinite(maxDim) || maxDim <= 0.01f)
			maxDim = 1.8f;
		float ref = 1.8f;
		// The scale is inversely proportional to the largest dimension. For example, maxDim 1.8
		// gives 36, 3.6 gives 18, 0.9 gives 72 which is held to 44, and 6.0 gives 10.8 which is
		// raised to 14.
		float scaled = 36.0f * (ref / maxDim);
		int scale = (int) Mth.m_14036_(scaled, 14.0f, 44.0f);
		try {
			InventoryScreen.m_274545_(guiGraphics, x, y, scale, x - mouseX, y - mouseY, le);
		} catch (Throwable ignored) {
		}
	}

	private void refreshLeaderUnitDataIfNeeded() {
		// With no squad selected, the tracking resets, so a later selection starts fresh.
		if (!LeaderPerkClientState.hasSelection) {
			lastLeaderUnitRefreshId = "";
			lastLeaderUnitRefreshMs = 0L;
			return;
		}

		StructureEntity leader = getCurrentLeaderEntity();
		if (leader == null || !leader.m_6084_())
			return;
		String unitId = leader.getUnitId();
		if (unitId == null || unitId.isBlank())
			return;
		// When the leader's unit changes, the throttle is reset so the new unit is requested on
		// this same call instead of waiting up to a second.
		if (!unitId.equals(lastLeaderUnitRefreshId)) {
			lastLeaderUnitRefreshId = unitId;
			lastLeaderUnitRefreshMs = 0L;
		}
		long now = Util.m_137550_();
		UnitData leaderUnit = getCurrentLeaderUnitData();
		boolean needsFullData = leaderUnit == null || leaderUnit.blocks == null || leaderUnit.blocks.isEmpty();
		if (needsFullData) {
			// The local async warm-up runs on every call while data is missing; only the server
			// request below is throttled.
			UnitEditorClient.warmClientUnitDataAsync(unitId);
		}
		if (!needsFullData) {
			return;
		}
		// ask the server at most once per second
		if (now - lastLeaderUnitRefreshMs < 1000L) {
			return;
		}
		lastLeaderUnitRefreshMs = now;
		UnitEditorClient.requestUnitDataFromServer(unitId);
	}

	private void renderRangedPanelBackground(GuiGraphics guiGraphics, int left, int top) {
		int sectionX = left + 312 - 4;
		int sectionWidth = 208;
		// The wide width spans from the 308 px offset to 10 px short of the right edge.
		int wideSectionWidth = this.f_97726_ - 308 - 10;
		if (this.leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
			// The primary tab uses a single wide box. The other tabs use two (core) or three
			// (projectile) narrow 208 px boxes plus a shared wide box lower down.
			drawRangedSectionBox(guiGraphics, sectionX, top + 98 - 8, wideSectionWidth, 102);
			return;
		}
		if (this.leaderRangedEditorPage == LeaderRangedEditorPage.CORE) {
			drawRangedSectionBox(guiGraphics, sectionX, top + 98 - 8, sectionWidth, 78);
			drawRangedSectionBox(guiGraphics, sectionX, top + 180 - 8, sectionWidth, 28);
		} else {
			drawRangedSectionBox(guiGraphics, sectionX, top + 98 - 8, sectionWidth, 46);
			drawRangedSectionBox(guiGraphics, sectionX, top + 142 - 8, sectionWidth, 46);
			drawRangedSectionBox(guiGraphics, sectionX, top + 186 - 8, sectionWidth, 28);
		}
		drawRangedSectionBox(guiGraphics, sectionX, top + 208 - 8, wideSectionWidth, 56);
	}

	private void drawRangedSectionBox(GuiGraphics guiGraphics, int x, int y, int width, int height) {
		// The translucent fill is drawn first, then the four 1 px borders inside the same rect, so
		// the box never extends past width by height.
		guiGraphics.m_280509_(x, y, x + width, y + height, 0x241A2430);
		guiGraphics.m_280509_(x, y, x + width, y + 1, 0x665B7485);
		guiGraphics.m_280509_(x, y + height - 1, x + width, y + height, 0x665B7485);
		guiGraphics.m_280509_(x, y, x + 1, y + height, 0x665B7485);
		guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, 0x665B7485);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Label coordinates here are relative to the container's top-left, unlike the absolute
		// coordinates used in the background pass.
		guiGraphics.m_280614_(this.f_96547_, this.f_96539_, 10, 6, 0xFFFFFF, false);
		int y = 12;
		guiGraphics.m_280614_(this.f_96547_,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.section_squads"),
				10, y + 14, 0xFFFFFF, false);

		int infoY = 196;
		String leader = (LeaderPerkClientState.leaderName == null || LeaderPerkClientState.leaderName.isBlank())
				? "(no name)"
				: LeaderPerkClientState.leaderName;
		guiGraphics.m_280614_(this.f_96547_,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.label_leader", leader), 10, infoY, 0xFFFFFF, false);
		guiGraphics.m_280614_(this.f_96547_,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.label_level_points", LeaderPerkClientState.leaderLevel,
						LeaderPerkClientState.points),
				10, infoY + 10, 0xFFFFFF, false);

		int rx = 310;
		int ry = 60;
		// With no squad selected, none of the right-hand panels render, only the prompt.
		if (!LeaderPerkClientState.hasSelection) {
			guiGraphics.m_280614_(this.f_96547_,
					Component.m_237115_("gui.mob_crafter.guistrategydocument.status.select_squad"), 130, 60,
					0xFFE066, false);
		} else {
			switch (this.rightPanel) {
				case LEADER -> renderLeaderPanel(guiGraphics, rx, ry);
				case ABILITY -> renderAbilityPanel(guiGraphics);
				case RANGED -> renderRangedPanel(guiGraphics, rx, ry);
			}
		}

		Component status = getFooterStatusMessage();
		if (status != null) {
			guiGraphics.m_280614_(this.f_96547_, status, 10, this.f_97727_ - 14, 0xFFE066, false);
		}
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		Map<AbstractWidget, Boolean> hiddenWidgets = Collections.emptyMap();
		if (this.rangedReferencePickerOpen) {
			// The overlay must be placed before the widgets are hidden, because the dock choice
			// measures only widgets that are still visible.
			syncRangedReferencePickerOverlay();
			// Widgets are hidden only for the base render so they don't draw through the picker.
			// The map is identity-keyed so each instance is restored exactly.
			hiddenWidgets = hideVisibleWidgetsForReferencePicker();
		}
		try {
			super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		} finally {
			restoreHiddenReferencePickerWidgets(hiddenWidgets);
		}
		if (LeaderPerkClientState.hasSelection && this.rightPanel == RightPanel.RANGED
				&& this.leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY) {
			renderRangedReferencePreview(guiGraphics, partialTicks, getCurrentLeaderUnitData());
		}
		if (this.rangedReferencePickerOpen) {
			syncRangedReferencePickerOverlay();
			// Runs after widgets are restored. The near-opaque fill dims the whole container
			// behind the picker overlay.
			guiGraphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_,
					0xF2000000);
			this.rangedReferencePickerOverlay.render(
					guiGraphics,
					this.f_96547_,
					mouseX,
					mouseY,
					trOrEn("gui.mob_crafter.unitref.selector.reference_title", "Reference selector"),
					trOrEn("gui.mob_crafter.unitref.category_label", "Folder"),
					trOrEn("gui.mob_crafter.unitref.selector.options", "Candidates"),
					trOrEn("gui.mob_crafter.unitref.selector.uncategorized_hint", "Uncategorized = units folder root"),
					trOrEn("gui.mob_crafter.unitref.selector.empty", "No candidates"));
		}
		renderStrategyDocumentTooltips(guiGraphics, mouseX, mouseY);
		// Tooltips are drawn last so they stay above the picker overlay.
		this.m_280072_(guiGraphics, mouseX, mouseY);
		if (this.recallButton != null && this.recallButton.f_93624_ && this.recallButton.m_198029_() && LeaderPerkClientState.hasSelection) {
			guiGraphics.m_280245_(this.f_96547_, buildRecallHintTooltipLines(), mouseX, mouseY);
		}
	}

	private Map<AbstractWidget, Boolean> hideVisibleWidgetsForReferencePicker() {
		Map<AbstractWidget, Boolean> hidden = new IdentityHashMap<>();
		for (Renderable renderable : this.f_169369_) {
			if (renderable instanceof AbstractWidget widget && widget.f_93624_) {
				hidden.put(widget, Boolean.TRUE);
				widget.f_93624_ = false;
			}
		}
		return hidden;
	}

}
