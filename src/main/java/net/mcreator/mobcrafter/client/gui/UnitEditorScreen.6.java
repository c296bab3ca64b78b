package net.mcreator.mobcrafter.client.gui;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;
import net.mcreator.mobcrafter.unit.UnitBlockDef;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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

	private enum PreviewOverlay {
		NONE,
		PROJECTILE_ORIGIN,
		SEAT_EDITOR
	}

	private List<UnitData> units = new ArrayList<>();
	private int selectedIndex = -1;
	private Tab currentTab = Tab.BASIC;
	private int guiLeft;
	private int guiTop;
	private Button limbEditToggleButton;
	private Button limbPartButton;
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
	private PreviewOverlay previewOverlay = PreviewOverlay.NONE;
	private Button previewOverlayLaunchButton;
	private Button previewOverlaySeatsButton;
	private Button projectileSelectButton;
	private boolean draggingRotate = false;
	private boolean draggingPan = false;

	private enum LimbPart {
		LEFT_ARM,
		RIGHT_ARM,
		LEFT_LEG,
		RIGHT_LEG,
		WINGS,
		TAIL,
		BREATH
	}

	private enum LimbSelectMode {
		SINGLE,
		CONNECTED_SAME,
		CONNECTED_ANY,
		LINE_X
	}

	private boolean limbEditEnabled = false;
	private LimbPart limbPart = LimbPart.LEFT_ARM;
	private LimbMode limbMode = LimbMode.ADD;
	private LimbSelectMode limbSelectMode = LimbSelectMode.SINGLE;
	private int limbConnectedCap = 200;

	private static final class LimbPartState {
		boolean hasPivot = false;
		int pivotX, pivotY, pivotZ;
		String axis = "X";
		float walkSwingDeg = 28.0f;
		float idleSwingDeg = 8.0f;
		boolean alwaysAnimate = false;
		float idleSpeed = 0.40f;
		float walkSpeed = 0.60f;
		final Set<RelPosKey> blocks = new HashSet<>();

		final Set<Long> relBlockKeys = new HashSet<>();

		/**
		 * Must restore exactly the field initializers' values, since isPristineLimbState compares
		 * against those same literals.
		 */
		void clear() {
			hasPivot = false;
			pivotZ = 0;
			pivotY = 0;
			pivotX = 0;
			axis = "X";
			walkSwingDeg = 28.0f;
			idleSwingDeg = 8.0f;
			alwaysAnimate = false;
			idleSpeed = 0.40f;
			walkSpeed = 0.60f;
			blocks.clear();
			relBlockKeys.clear();
		}
	}

	private final LimbPartState limbLeftArm = new LimbPartState();
	private final LimbPartState limbRightArm = new LimbPartState();
	private final LimbPartState limbLeftLeg = new LimbPartState();
	private final LimbPartState limbRightLeg = new LimbPartState();
	private final LimbPartState limbWings = new LimbPartState();
	private final LimbPartState limbTail = new LimbPartState();
	private final LimbPartState limbBreath = new LimbPartState();

	// Block index cache so click detection doesn't re-scan the whole unit blocks.
	@Nullable
	private List<UnitBlockDef> limbBlockIndexBlocksRef = null;
	/**
	 * Integer.MIN_VALUE together with a null blocks reference marks "no index built". These three
	 * fields are always set and reset together with limbBlockIndexBlocksRef.
	 */
	private int limbBlockIndexPivotDx = Integer.MIN_VALUE;
	private int limbBlockIndexPivotDy = Integer.MIN_VALUE;
	private int limbBlockIndexPivotDz = Integer.MIN_VALUE;
	@Nullable
	private LongOpenHashSet limbBlockIndexAll = null;
	@Nullable
	private Long2ObjectOpenHashMap<String> limbBlockIndexIdByPos = null;

	// Picks the candidate panel rect that overlaps visible widgets and the preview the least
	// (larger area wins on ties).
	private int[] getProjectilePickerDockRect() {
		int gap = 8;
		int margin = 12;
		int preferredW = 230;
		int preferredH = 176;
		List<int[]> candidates = new ArrayList<>();
		int rightX = guiLeft + 480 + gap;
		int rightW = f_96543_ - rightX - margin;
		// With margin 12 this is max(132, 246) = 246.
		int sideH = Math.max(132, 270 - margin * 2);
		if (rightW >= 180) {
			candidates.add(new int[]{rightX, guiTop + margin, Math.min(preferredW, rightW), sideH});
		}
		int leftW = guiLeft - gap - margin;
		if (leftW >= 180) {
			candidates.add(new int[]{margin, guiTop + margin, Math.min(preferredW, leftW), sideH});
		}
		int anchorCenterX = projectileSelectButton == null ? guiLeft + 240
				: projectileSelectButton.m_252754_() + projectileSelectButton.m_5711_() / 2;
		int maxScreenW = Math.max(180, f_96543_ - margin * 2);
		int belowY = guiTop + 270 + gap;
		int belowH = f_96544_ - belowY - margin;
		if (belowH >= 120) {
			int panelW = Math.min(preferredW, maxScreenW);
			// Centres the panel on the projectile select button, or on guiLeft + 240 without one.
			// With anchor 300 and panelW 230, the start is 185 before the margin bounds.
			int panelX = Mth.m_14045_(anchorCenterX - panelW / 2, margin, f_96543_ - margin - panelW);
			candidates.add(new int[]{panelX, belowY, panelW, Math.min(preferredH, belowH)});
		}
		int aboveH = guiTop - gap - margin;
		if (aboveH >= 120) {
			int panelW = Math.min(preferredW, maxScreenW);
			int panelX = Mth.m_14045_(anchorCenterX - panelW / 2, margin, f_96543_ - margin - panelW);
			int panelH = Math.min(preferredH, aboveH);
			// Placed so the panel's bottom ends gap pixels above guiTop.
			candidates.add(new int[]{panelX, guiTop - gap - panelH, panelW, panelH});
		}
		int bodyX = guiLeft + 12;
		int bodyY = guiTop + 58;
		int bodyRight = guiLeft + 480 - 12;
		int bodyBottom = guiTop + 270 - 38;
		int bodyW = bodyRight - bodyX;
		int bodyH = bodyBottom - bodyY;
		if (bodyW >= 170 && bodyH >= 120) {
			int innerGap = 10;
			// Here bodyW is 456 and bodyH is 174, so columnW is max(170, 223) = 223, panelW is 223
			// and panelH is 174.
			int columnW = Math.max(170, (bodyW - innerGap) / 2);
			int panelW = Math.min(preferredW, columnW);
			int panelH = Math.min(preferredH, bodyH);
			candidates.add(new int[]{bodyX, bodyY, panelW, panelH});
			candidates.add(new int[]{bodyRight - panelW, bodyY, panelW, panelH});
			if (bodyH > panelH + 8) {
				candidates.add(new int[]{bodyX, bodyBottom - panelH, panelW, panelH});
				candidates.add(new int[]{bodyRight - panelW, bodyBottom - panelH, panelW, panelH});
			}
			int centeredX = Mth.m_14045_(anchorCenterX - panelW / 2, bodyX, bodyRight - panelW);
			candidates.add(new int[]{centeredX, bodyY, panelW, panelH});
		}
		List<int[]> obstacles = collectVisibleWidgetRectsForPicker();
		int[] preview = getAttackProjectilePreviewRect();
		// The preview is padded 4 on each side, a bit more than the 3 used for widgets, so the
		// picker keeps clear of it.
		obstacles.add(new int[]{preview[0] - 4, preview[1] - 4, preview[2] + 8, preview[3] + 8});
		if (!candidates.isEmpty()) {
			int bestIndex = 0;
			// Overlap is summed as a long because several large intersections could exceed int.
			long bestOverlap = Long.MAX_VALUE;
			int bestArea = -1;
			for (int i = 0; i < candidates.size(); i++) {
				int[] rect = candidates.get(i);
				long overlap = computePickerRectOverlap(rect, obstacles);
				int area = rect[2] * rect[3];
				// Least overlap wins, and larger area breaks ties. On a full tie the earlier
				// candidate stays, so the order candidates are added in sets the preference.
				if (overlap < bestOverlap || overlap == bestOverlap && area > bestArea) {
					bestOverlap = overlap;
					bestArea = area;
					bestIndex = i;
				}
			}
			return candidates.get(bestIndex);
		}
		int overlayW = Math.min(preferredW, 456);
		int overlayH = Math.min(preferredH, 246);
		return new int[]{guiLeft + 12, guiTop + 58, overlayW, overlayH};
	}

	private List<int[]> collectVisibleWidgetRectsForPicker() {
		List<int[]> rects = new ArrayList<>();
		for (Renderable renderable : f_169369_) {
			// Widgets with f_93624_ false are ignored, and zero-sized ones are skipped below.
			if (renderable instanceof AbstractWidget widget && widget.f_93624_) {
				int widgetW = widget.m_5711_();
				int widgetH = widget.m_93694_();
				if (widgetW > 0 && widgetH > 0) {
					rects.add(new int[]{widget.m_252754_() - 3, widget.m_252907_() - 3, widgetW + 6, widgetH + 6});
				}
			}
		}
		return rects;
	}

	private long computePickerRectOverlap(int[] rect, List<int[]> obstacles) {
		long total = 0L;
		for (int[] obstacle : obstacles) {
			// Width or height is zero or negative when the rects don't intersect. Obstacles that
			// overlap each other are each counted, so shared area adds twice.
			int overlapW = Math.min(rect[0] + rect[2], obstacle[0] + obstacle[2]) - Math.max(rect[0], obstacle[0]);
			int overlapH = Math.min(rect[1] + rect[3], obstacle[1] + obstacle[3]) - Math.max(rect[1], obstacle[1]);
			if (overlapW > 0 && overlapH > 0) {
				total += (long) overlapW * overlapH;
			}
		}
		return total;
	}

	private void updatePreviewButtonLabels() {
		if (limbEditToggleButton != null) {
			limbEditToggleButton.m_93666_(limbEditLabel());
		}
		if (limbPartButton != null) {
			limbPartButton.m_93666_(limbPartLabel());
		}
		if (limbModeButton != null) {
			limbModeButton.m_93666_(limbModeLabel());
		}
		if (limbConnCapButton != null) {
			limbConnCapButton.m_93666_(limbConnCapLabel());
		}
		if (limbConnButton != null) {
			limbConnButton.m_93666_(limbConnLabel());
		}
		if (limbAxisButton != null) {
			limbAxisButton.m_93666_(limbAxisLabel());
		}
		if (limbWalkSwingButton != null) {
			limbWalkSwingButton.m_93666_(limbWalkSwingLabel());
		}
		if (limbIdleSwingButton != null) {
			limbIdleSwingButton.m_93666_(limbIdleSwingLabel());
		}
		if (limbIdleSpeedButton != null) {
			limbIdleSpeedButton.m_93666_(limbIdleSpeedLabel());
		}
		if (limbWalkSpeedButton != null) {
			limbWalkSpeedButton.m_93666_(limbWalkSpeedLabel());
		}
		if (previewOverlayLaunchButton != null) {
			boolean on = previewOverlay == PreviewOverlay.PROJECTILE_ORIGIN;
			previewOverlayLaunchButton.m_93666_(Component.m_237113_(on ? "\u00e2\u02dc\u2026 " : "")
					.m_7220_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.launch_short", "Launch")));
		}
		if (previewOverlaySeatsButton != null) {
			boolean on = previewOverlay == PreviewOverlay.SEAT_EDITOR;
			previewOverlaySeatsButton.m_93666_(Component.m_237113_(on ? "\u00e2\u02dc\u2026 " : "")
					.m_7220_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.seats_short", "Seats")));
		}
		// The part button stays active so a part can be picked while editing is off. The rest
		// follow limbEditEnabled.
		boolean active = limbEditEnabled;
		boolean capVisible = limbSelectMode == LimbSelectMode.CONNECTED_SAME
				|| limbSelectMode == LimbSelectMode.CONNECTED_ANY;
		if (limbPartButton != null) {
			limbPartButton.f_93623_ = true;
		}
		if (limbModeButton != null) {
			limbModeButton.f_93623_ = active;
		}
		if (limbConnCapButton != null) {
			limbConnCapButton.f_93624_ = capVisible;
			// The cap button only shows in the connected modes and is only clickable when editing
			// is on.
			limbConnCapButton.f_93623_ = active && capVisible;
		}
		if (limbConnButton != null) {
			limbConnButton.f_93623_ = active;
		}
		if (limbAxisButton != null) {
			limbAxisButton.f_93623_ = active;
		}
		if (limbWalkSwingButton != null) {
			limbWalkSwingButton.f_93623_ = active;
		}
		if (limbIdleSwingButton != null) {
			limbIdleSwingButton.f_93623_ = active;
		}
		if (limbIdleSpeedButton != null) {
			limbIdleSpeedButton.f_93623_ = active;
		}
		if (limbWalkSpeedButton != null) {
			limbWalkSpeedButton.f_93623_ = active;
		}
		if (limbMirrorButton != null) {
			// Mirroring is offered only for the four left/right parts.
			boolean canMirror = limbPart == LimbPart.LEFT_ARM || limbPart == LimbPart.RIGHT_ARM
					|| limbPart == LimbPart.LEFT_LEG || limbPart == LimbPart.RIGHT_LEG;
			limbMirrorButton.f_93623_ = active && canMirror;
		}
		if (limbClearButton != null) {
			limbClearButton.f_93623_ = active;
		}
		if (limbSaveButton != null) {
			limbSaveButton.f_93623_ = active;
		}
	}

	private Component limbEditLabel() {
		return Component.m_237110_("gui.mob_crafter.uniteditor.toggle_with_state",
				new Object[]{trOrEn("gui.mob_crafter.uniteditor.limb.edit_prefix", "Limb Edit:"),
						onOff(limbEditEnabled)});
	}

	private Component limbPartLabel() {
		return limbPartName(limbPart);
	}

	private Component limbModeLabel() {
		// If building the translated component throws, the raw enum name is shown instead.
		try {
			String key = "gui.mob_crafter.uniteditor.preview.mode." + limbMode.name().toLowerCase();
			return Component.m_237115_(key);
		} catch (Throwable ignored) {
			return Component.m_237113_(limbMode.name());
		}
	}

	private Component limbConnLabel() {
		return switch (limbSelectMode) {
			case SINGLE -> Component.m_237115_("gui.mob_crafter.uniteditor.preview.select_mode.single");
			case CONNECTED_SAME -> Component.m_237115_("gui.mob_crafter.uniteditor.preview.select_mode.conn_same");
			case CONNECTED_ANY -> Component.m_237115_("gui.mob_crafter.uniteditor.preview.select_mode.conn_any");
			case LINE_X -> Component.m_237115_("gui.mob_crafter.uniteditor.preview.select_mode.line_x");
		};
	}

	private Component limbConnCapLabel() {
		int v = Mth.m_14045_(limbConnectedCap, 10, 20000);
		return Component.m_237110_("gui.mob_crafter.uniteditor.preview.select_cap", new Object[]{v});
	}

	// Ctrl multiplies the step by 10, Shift decreases instead of increasing.
	private void adjustLimbConnectedCap() {
		int baseStep = 50;
		if (m_96637_()) {
			baseStep *= 10;
		}
		int step = m_96638_() ? -baseStep : baseStep;
		limbConnectedCap = Mth.m_14045_(limbConnectedCap + step, 10, 20000);
		setLimbStatus(Component.m_237110_("gui.mob_crafter.uniteditor.preview.status.select_cap",
				new Object[]{limbConnectedCap}).getString());
		updatePreviewButtonLabels();
	}

	/**
	 * A null state counts as pristine. Only blocks is checked among the two block collections, and
	 * every default literal here must match LimbPartState.
	 */
	private static boolean isPristineLimbState(LimbPartState s) {
		if (s == null) {
			return true;
		}
		if (s.hasPivot) {
			return false;
		}
		if (!s.blocks.isEmpty()) {
			return false;
		}
		if (!"X".equals(s.axis)) {
			return false;
		}
		if (s.walkSwingDeg != 28.0f) {
			return false;
		}
		if (s.idleSwingDeg != 8.0f) {
			return false;
		}
		if (s.alwaysAnimate) {
			return false;
		}
		if (s.idleSpeed != 0.40f) {
			return false;
		}
		return s.walkSpeed == 0.60f;
	}

	private boolean isAllLimbUiPristine() {
		return isPristineLimbState(limbLeftArm) && isPristineLimbState(limbRightArm) && isPristineLimbState(limbLeftLeg)
				&& isPristineLimbState(limbRightLeg) && isPristineLimbState(limbWings) && isPristineLimbState(limbTail)
				&& isPristineLimbState(limbBreath);
	}

	// Rebuilds the pivot-relative block index only when the block list or pivot changed.
	private void ensureLimbBlockIndex(UnitData data) {
		if (data != null && data.blocks != null && !data.blocks.isEmpty()) {
			// Reuse depends on the same list instance (==), not equal contents, and on an
			// unchanged pivot. A block list edited in place keeps the old index until a different
			// list object or pivot arrives.
			if (limbBlockIndexAll != null && limbBlockIndexIdByPos != null && limbBlockIndexBlocksRef == data.blocks
					&& limbBlockIndexPivotDx == data.pivotDx && limbBlockIndexPivotDy == data.pivotDy
					&& limbBlockIndexPivotDz == data.pivotDz) {
				return;
			}
			limbBlockIndexBlocksRef = data.blocks;
			limbBlockIndexPivotDx = data.pivotDx;
			limbBlockIndexPivotDy = data.pivotDy;
			limbBlockIndexPivotDz = data.pivotDz;
			// Sized at twice the block count, with a floor of 16. For example, 5 blocks give 16
			// and 100 blocks give 200.
			int cap = Math.max(16, data.blocks.size() * 2);
			LongOpenHashSet all = new LongOpenHashSet(cap);
			Long2ObjectOpenHashMap<String> idByPos = new Long2ObjectOpenHashMap<>(cap);
			for (UnitBlockDef def : data.blocks) {
				// Entries with a null or empty blockId are left out of both structures, so clicks
				// there find nothing.
				if (def == null || def.blockId == null || def.blockId.isEmpty()) {
					continue;
				}
				// Keys are relative to the pivot. A block at dx 5 with pivotDx 3 is stored at x 2,
				// so a pivot change requires a rebuild.
				int x = def.dx - data.pivotDx;
				int y = def.dy - data.pivotDy;
				int z = def.dz - data.pivotDz;
				long key = BlockPos.m_121882_(x, y, z);
				all.add(key);
				// When two defs share a position, the later def's id wins and the set keeps one
				// key.
				idByPos.put(key, def.blockId);
			}
			limbBlockIndexAll = all;
			limbBlockIndexIdByPos = idByPos;
			return;
		}
		// A null or empty unit drops the cache, so the next non-empty unit always rebuilds.
		limbBlockIndexBlocksRef = null;
		limbBlockIndexPivotDz = Integer.MIN_VALUE;
		limbBlockIndexPivotDy = Integer.MIN_VALUE;
		limbBlockIndexPivotDx = Integer.MIN_VALUE;
		limbBlockIndexAll = null;
		limbBlockIndexIdByPos = null;
	}

	private Component limbAxisLabel() {
		LimbPartState st = getLimbState(limbPart);
		String axis = st != null && st.axis != null ? st.axis : "X";
		return Component.m_237113_("Axis " + axis);
	}

	private Component limbWalkSwingLabel() {
		LimbPartState st = getLimbState(limbPart);
		float v = st != null ? st.walkSwingDeg : 28.0f;
		return Component.m_237113_("Walk " + fmtFloat1(v) + "\u00c2\u00b0");
	}

	private Component limbIdleSwingLabel() {
		LimbPartState st = getLimbState(limbPart);
		float v = st != null ? st.idleSwingDeg : 8.0f;
		return Component.m_237113_("Idle " + fmtFloat1(v) + "\u00c2\u00b0");
	}

	private Component limbIdleSpeedLabel() {
		LimbPartState st = getLimbState(limbPart);
		float v = st != null ? st.idleSpeed : 0.40f;
		// Non-positive or NaN speeds are shown as the default, the same rule cycleSpeed applies.
		if (v <= 0.0f || Float.isNaN(v)) {
			v = 0.40f;
		}
		return Component.m_237113_("IdleSp " + fmtFloat2(v));
	}

	private Component limbWalkSpeedLabel() {
		LimbPartState st = getLimbState(limbPart);
		float v = st != null ? st.walkSpeed : 0.60f;
		if (v <= 0.0f || Float.isNaN(v)) {
			v = 0.60f;
		}
		return Component.m_237113_("WalkSp " + fmtFloat2(v));
	}

	// Snaps to the nearest preset step, then moves one step up or down (wrapping around).
	private static float cycleSpeed(float current, float def, boolean down) {
		// Example: 0.45 snaps to 0.4, then goes up to 0.6 or down to 0.3. At the ends it wraps, so
		// 3.0 up gives 0.1 and 0.1 down gives 3.0.
		float[] steps = {0.1f, 0.2f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f, 1.2f, 1.5f, 2.0f, 3.0f};
		float v = current;
		// NaN or non-positive speeds start from the default, matching what the speed labels
		// display.
		if (Float.isNaN(v) || v <= 0.0f) {
			v = def;
		}
		int idx = 0;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < steps.length; i++) {
			float d = Math.abs(steps[i] - v);
			// Strict < sends an exact tie to the lower step.
			if (d < best) {
				best = d;
				idx = i;
			}
		}
		idx = down ? idx - 1 : idx + 1;
		if (idx < 0) {
			idx = steps.length - 1;
		}
		if (idx >= steps.length) {
			idx = 0;
		}
		return steps[idx];
	}

	private void adjustLimbIdleSpeed() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		// Holding Shift cycles to the next lower step.
		boolean down = Screen.m_96638_();
		st.idleSpeed = cycleSpeed(st.idleSpeed, 0.40f, down);
		setLimbStatus(Component.m_237110_("gui.mob_crafter.uniteditor.preview.status.idle_speed",
				new Object[]{fmtFloat2(st.idleSpeed)}).getString());
		updatePreviewButtonLabels();
	}

	private void adjustLimbWalkSpeed() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		boolean down = Screen.m_96638_();
		st.walkSpeed = cycleSpeed(st.walkSpeed, 0.60f, down);
		setLimbStatus(Component.m_237110_("gui.mob_crafter.uniteditor.preview.status.walk_speed",
				new Object[]{fmtFloat2(st.walkSpeed)}).getString());
		updatePreviewButtonLabels();
	}

	private static String fmtFloat2(float v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private int labelYFor(int fieldY) {
		return labelYFor(fieldY, 0);
	}

	private int labelYFor(int fieldY, int extraGap) {
		// A negative extraGap counts as 0, so the label never moves down toward the field.
		return fieldY - f_96547_.f_92710_ - 1 - Math.max(0, extraGap);
	}

	private UnitData getSelectedUnit() {
		if (units != null && !units.isEmpty()) {
			if (selectedIndex >= 0 && selectedIndex < units.size()) {
				return units.get(selectedIndex);
			}
			return null;
		}
		return null;
	}

	private void selectPrevious() {
		if (units != null && !units.isEmpty()) {
			// Adding size before the modulo keeps the result non-negative. With 3 units, 0 goes to
			// 2, and an unset -1 goes to 1.
			selectedIndex = (selectedIndex - 1 + units.size()) % units.size();
			syncFromSelectedUnit();
		}
	}

	private void selectNext() {
		if (units != null && !units.isEmpty()) {
			// From the unset index -1 this lands on 0.
			selectedIndex = (selectedIndex + 1) % units.size();
			syncFromSelectedUnit();
		}
	}

	private void switchTab(Tab tab) {
		currentTab = tab;
		// Leaving the preview ends any drag, so a rotate or pan started there doesn't carry over
		// to another tab.
		if (tab != Tab.PREVIEW) {
			draggingRotate = false;
			draggingPan = false;
		}
		updateTabVisibility();
		updatePreviewButtonLabels();
		// The clock reset and data request happen only on entering the preview, after visibility
		// and labels are updated.
		if (tab == Tab.PREVIEW) {
			resetPreviewAnimClock();
			maybeRequestSelectedUnitData(false, true);
		}
	}
}
