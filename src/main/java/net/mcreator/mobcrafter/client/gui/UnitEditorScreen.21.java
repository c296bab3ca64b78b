package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.mcreator.mobcrafter.client.renderer.UnitRenderBlockCache;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {


		private static final Logger LOGGER = LogManager.getLogger("MobCrafter.ScaleDbg");

		private enum Tab { BASIC, AI_MOVE, ATTACK, PREVIEW }

		private enum PreviewOverlay { NONE, PROJECTILE_ORIGIN, SEAT_EDITOR }

		private List<UnitData> units = new ArrayList<>();
		/**
		 * -1 means no unit is selected.
		 */
		private int selectedIndex = -1;

		private Tab currentTab = Tab.BASIC;

// ===== PREVIEW: limb part list (Arm/Leg/Optional) + Config Connectors =====
		private Button limbPartButton;
		private Button limbConnButton;

		private int previewLimbListScroll = 0;

		private PreviewOverlay previewOverlay = PreviewOverlay.NONE;

		private EditBox previewLaunchXField;
		
		private EditBox previewLaunchYField;
		private EditBox previewLaunchZField;
		private EditBox previewSeatXField;
		private EditBox previewSeatYField;
		private EditBox previewSeatZField;
		// Faction (BASIC tab)
		private EditBox factionField;
		private net.minecraft.client.gui.components.Button factionDropdownButton;
		private final List<net.minecraft.client.gui.components.Button> factionPresetButtons = new ArrayList<>();
		private boolean factionDropdownOpen = false;

		// Behavior (BASIC tab)
		private EditBox behaviorField;
		private net.minecraft.client.gui.components.Button behaviorDropdownButton;
		private final List<net.minecraft.client.gui.components.Button> behaviorPresetButtons = new ArrayList<>();
		private boolean behaviorDropdownOpen = false;

			private Button projectileCategoryButton;
			private Button projectileSelectButton;
			private ProjectileCategoryListWidget projectileCategoryListWidget;
			private ProjectileOptionListWidget projectileOptionListWidget;
			private final UnitReferencePickerOverlay projectilePickerOverlay = new UnitReferencePickerOverlay();
		private boolean projectilePickerOpen = false;
		private boolean projectileCategoryDropdownOpen = false;
		private boolean projectileOptionDropdownOpen = false;

		private int attackScrollY = 0;
		private int attackScrollMax = 0;

		// messages
		private String message = "";

		// save progress
		private boolean saveInProgress = false;
		private String saveInProgressUnitId = null;
		private long saveProgressStartMs = 0L;
		private long saveProgressExpectedMs = 0L;
		private String postSavePreviewBuildingUnitId = null;
		private boolean postSavePreviewBuildingSeenStart = false;
		
		private int lastMouseX = 0;
		private int lastMouseY = 0;

		private boolean draggingRotate = false;
		private boolean draggingPan = false;

		private float previewZoom = 1.0f;

		private long previewLastDataReceiveMs = 0L;
		private boolean previewAutoReloadedOnce = false;

		// =========================
		// Preview Tab (limb config)
		// =========================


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

		/**
		 * clear() must restore the same defaults as the field initialisers and empty both block
		 * sets. The list shows the size of relBlockKeys.
		 */
		private static final class LimbPartState {
			boolean hasPivot = false;
			int pivotX;
			int pivotY;
			int pivotZ;
			String axis = "X";

			float idleSpeed = 0.4f;
			float walkSpeed = 0.6f;
			float idleSwingDeg = 8.0f;
			float walkSwingDeg = 28.0f;

			boolean alwaysAnimate = false;

			void clear() {
				hasPivot = false;
				pivotZ = 0;
				pivotY = 0;
				pivotX = 0;
				axis = "X";
				walkSwingDeg = 28.0f;
				idleSwingDeg = 8.0f;
				alwaysAnimate = false;
				idleSpeed = 0.4f;
				walkSpeed = 0.6f;
				blocks.clear();
				relBlockKeys.clear();
			}

			// Selected blocks for this limb part
			final Set<RelPosKey> blocks = new HashSet<>();

			// Selected blocks as packed long keys
			final Set<Long> relBlockKeys = new HashSet<>();
		}

		private String limbStateUnitId = null;
		private boolean limbStateForceReload = false;

		// Preview state guards
		private boolean limbsEverLoadedForUnit = false;

		private boolean limbPainting = false;

		// painting state guard
		private int limbPaintApplied = 0;
		/**
		 * Long.MIN_VALUE marks that no block has been painted yet in the current stroke.
		 */
		private long limbPaintLastKey = Long.MIN_VALUE;

		// Screen-space bounds of a preview block, used for click picking.
		private static final class PickEntry {
			final int blockX;
			final int blockY;
			final int blockZ;
			/**
			 * Bounds are inclusive on all four sides, which is how contains tests them.
			 */
			final int minX, minY, maxX, maxY; // inclusive screen pixel bounds
			final float depth;

			PickEntry(int blockX, int blockY, int blockZ, int minX, int minY, int maxX, int maxY, float depth) {
				this.blockX = blockX;
				this.blockY = blockY;
				this.blockZ = blockZ;
				this.minX = minX;
				this.minY = minY;
				this.maxX = maxX;
				this.maxY = maxY;
				this.depth = depth;
			}

			boolean contains(int mx, int my) {
				return mx >= minX && mx <= maxX && my >= minY && my <= maxY;
			}
		}

		/**
		 * Draws a 14 px band with 1 px border lines at the top and bottom. The label is inset by 4
		 * px horizontally and 3 px vertically. Nothing is drawn when w <= 0.
		 */
		private void drawPreviewSectionBand(GuiGraphics g, int x, int y, int w, String label, int bg, int border, int text) {
			int h = 14;
			int y0 = y;
			int y1 = y + h;
			if (w <= 0) return;
			g.m_280509_(x, y0, x + w, y1, bg);
			g.m_280509_(x, y0, x + w, y0 + 1, border);
			g.m_280509_(x, y1 - 1, x + w, y1, border);
			g.m_280056_(this.f_96547_, label, x + 4, y0 + 3, text, false);
		}

		private int drawLimbListItem(GuiGraphics g, int[] panel, int x, int y, int lineH, LimbPart p, int muted) {
			// A row that would cross into the bottom 26 px of the panel is not drawn. y is
			// returned unchanged, so every later row is skipped too.
			if (y + lineH > panel[1] + panel[3] - 26) return y;
			LimbPartState st = getLimbState(p);

			boolean selected = (p == this.limbPart);

			// Selection highlight
			if (selected) {
				// The highlight starts 1 px above the row and is inset 2 px from each panel edge.
				g.m_280509_(panel[0] + 2, y - 1, panel[0] + panel[2] - 2, y + lineH - 1, 0xFF3A3A3A);
			}

			int count = (st == null) ? 0 : st.relBlockKeys.size();
			boolean hasPivot = (st != null) && st.hasPivot;
			boolean always = (st != null) && st.alwaysAnimate;

			Component name = limbPartName(p);
			int color = selected ? 0xFFFFFFFF : muted;

			// Arrow for current selection
			if (selected) {
				drawTriangleRight(g, x - 8, y, 0xFF80C0FF);
			}

			// Status badges
			// - Pivot: colored when assigned, grey otherwise
			// - Always animate: colored when on, grey otherwise
			int badgeY = y + 2;
			int badgeX = x;

			drawSolidSquare(g, badgeX, badgeY, 6, hasPivot ? 0xFFB060FF : 0xFF404040);
			drawSolidSquare(g, badgeX + 8, badgeY, 6, always ? 0xFF60C0FF : 0xFF404040);

			int nameX = badgeX + 18;
			g.m_280614_(this.f_96547_, name, nameX, y, color, false);

			// Right aligned count number
			String cText = Integer.toString(count);
			int cW = this.f_96547_.m_92895_(cText);
			// Right-aligns the count 8 px inside the panel edge. For a panel at x 10, width 120,
			// and text 12 px wide, cX = 110.
			int cX = (panel[0] + panel[2] - 8) - cW;
			g.m_280056_(this.f_96547_, cText, cX, y, 0xFFB0B0B0, false);

			return y + lineH;
		}

private static String formatFloat1(float v) {
			// Locale.ROOT keeps the dot separator, so 28.0f is always "28.0" and never "28,0".
			return String.format(java.util.Locale.ROOT, "%.1f", v);
		}

		
		
			public void onServerUnitListUpdated(java.util.List<UnitData> newList) {
			// A null list is treated as empty.
			if (newList == null) newList = new ArrayList<>();
			UnitData _d = getSelectedUnit();
			LOGGER.info("[MC_SCALDBG] UnitListUpdated selId={} everLoaded={} stateId={} forceReload={}", _d != null ? _d.id : "null", limbsEverLoadedForUnit, limbStateUnitId, limbStateForceReload);

			// remember currently selected id
			String keepId = null;
			UnitData cur = getSelectedUnit();
			if (cur != null) keepId = cur.id;

			// Copies the list, so the later set() on the selected entry never writes into the
			// caller's list.
			this.units = new ArrayList<>(newList);

			// no units
			if (this.units.isEmpty()) {
				// With no units the selection is cleared, and the method returns before any editor
				// sync.
				this.selectedIndex = -1;
				rebuildProjectileOptions();

				updateTabVisibility();
				updateToggleButtonLabels();
				return;
			}

			// try to keep selection, otherwise fall back
			if (keepId != null) {
				// The first entry whose id matches keeps the selection.
				for (int i = 0; i < this.units.size(); i++) {
					if (this.units.get(i) != null && keepId.equals(this.units.get(i).id)) {
						this.selectedIndex = i;
						break;
					}
				}
			} else {
				this.selectedIndex = findInitialIndex();
			}

			rebuildProjectileOptions();

			// Sync the editor from the refreshed list without refreshing limbs
			syncFromSelectedUnit(false);

			updateTabVisibility();
			updateToggleButtonLabels();
		}

		public void onServerUnitDataUpdated(UnitData unit) {
			// Only updates for the currently selected unit are applied; others are dropped.
			if (unit == null || unit.id == null) return;
			UnitData cur = getSelectedUnit();
			if (cur == null) return;
			if (!unit.id.equals(cur.id)) return;
			// Records when preview data last arrived and allows one automatic reload again.
			previewLastDataReceiveMs = System.currentTimeMillis();
			previewAutoReloadedOnce = false;
			LOGGER.info("[MC_SCALDBG] UnitDataUpdated unitId={} limbs={} everLoaded={} stateId={} forceReload={}", unit.id, unit.limbs != null, limbsEverLoadedForUnit, limbStateUnitId, limbStateForceReload);

			// Incoming UnitData may have limbs=null; keep the current client limbs in that case.
			if (unit.limbs == null && cur != null && cur.limbs != null) {
				unit.limbs = cur.limbs;
				LOGGER.info("[MC_SCALDBG][Fix6b] UnitDataUpdated: preserved client limbs for unit={}", unit.id);
			}

			// Update list entry in-place
			this.units.set(this.selectedIndex, unit);

			// Refresh editor UI from selected unit
			rebuildProjectileOptions();
			syncFromSelectedUnit();

			// Reseed limbs from the newly received unit
			loadLimbStateFromUnit(unit);

			// Keep button labels in sync when returning to PREVIEW
			updatePreviewButtonLabels();

			// A pending save for this unit is finished once its update arrives;
			// report whether the preview is still being rebuilt.
			if (saveInProgress && saveInProgressUnitId != null && saveInProgressUnitId.equals(unit.id)) {
				saveInProgress = false;
				saveInProgressUnitId = null;
				saveProgressStartMs = 0L;
				saveProgressExpectedMs = 0L;

				// A failing cache lookup must not stop the save from being marked finished.
				try {
					UnitRenderBlockCache.get(unit); // may start a rebuild
				} catch (Throwable ignored) {}

				// Checked after the lookup, so a rebuild it just started is reported as still
				// updating.
				if (UnitRenderBlockCache.isBuilding(unit.id)) {
					postSavePreviewBuildingUnitId = unit.id;
					postSavePreviewBuildingSeenStart = true;
					message = trOrEn("gui.mob_crafter.uniteditor.msg_saving_preview", "Saving... (updating preview)").getString();
				} else {
					postSavePreviewBuildingUnitId = null;
					postSavePreviewBuildingSeenStart = false;
					message = trOrEn("gui.mob_crafter.uniteditor.msg_saved", "Saved.").getString();
				}
			}
		}

		/**
		 * Priority order: the open projectile picker, then child widgets, then attack tab
		 * scrolling, then the preview list and zoom.
		 */
		@Override
		public boolean m_6050_(double mouseX, double mouseY, double delta) {
			// Scroll projectile picker first when open
			if (currentTab == Tab.ATTACK && projectilePickerOpen) {
				if (projectilePickerOverlay.mouseScrolled(mouseX, mouseY, delta)) return true;
			}

			if (super.m_6050_(mouseX, mouseY, delta)) return true;

			// Attack tab scroll
			if (currentTab == Tab.ATTACK) {
				int[] r = getAttackScrollViewportRect();
				if (isInRect(mouseX, mouseY, r)) {
					if (attackScrollMax > 0) {
						int step = 14;
						// Positive delta scrolls up by 14 px per unit. The offset stays within
						// 0..attackScrollMax, and widgets are repositioned afterwards.
						attackScrollY = net.minecraft.util.Mth.m_14045_(attackScrollY - (int) (delta * step), 0, attackScrollMax);
						updateTabVisibility();
						return true;
					}
				}
			}

			// Preview tab scroll (left panel list + zoom)
			if (currentTab == Tab.PREVIEW) {
				int[] left = getPreviewLeftPanelRect();
				if (isInRect(mouseX, mouseY, left)) {
					// --- limb list scroll ---
					// List region is constrained by ConfigConnectors button + bottom buttons
					int listY = left[1] + 20;
					// The list top sits 6 px below the limb part button and the bottom 6 px above
					// the connector button. The last 26 px of the panel are kept for the bottom
					// buttons.
					if (limbPartButton != null) listY = Math.max(listY, limbPartButton.m_252907_() + limbPartButton.m_93694_() + 6);

					int listEndY = (left[1] + left[3]) - 26;
					if (limbConnButton != null) listEndY = Math.min(listEndY, limbConnButton.m_252907_() - 6);

					int lineH = this.f_96547_.f_92714_ + 2;
					// Content height is 3 section headers plus 7 limb rows plus two 2 px gaps.
					// With a line height of 9, lineH is 11 and this gives 33 + 77 + 4 = 114. It
					// must match the hit layout in m_6375_ and the drawn list.
					int listContentH = (lineH * 3) + (lineH * 7) + 4;
					int listViewH = Math.max(0, listEndY - listY);
					int listScrollMax = Math.max(0, listContentH - listViewH);
					if (listScrollMax > 0) {
						int step = Math.max(6, lineH);
						// Step is at least 6 px, so a small font still scrolls visibly.
						previewLimbListScroll = net.minecraft.util.Mth.m_14045_(previewLimbListScroll - (int) (delta * step), 0, listScrollMax);
						return true;
					}
				}

				// --- zoom (only when hovering over preview box) ---
				if (isInPreviewBox(mouseX, mouseY)) {
					// A large negative delta could make the factor zero or negative and flip the
					// zoom. For example, delta -10 gives -0.2, which is raised to 0.2. The result
					// is then kept within 0.25 to 6.
					float factor = (float) (1.0 + (delta * 0.12));
					if (factor < 0.2f) factor = 0.2f;
					previewZoom = net.minecraft.util.Mth.m_14036_(previewZoom * factor, 0.25f, 6.0f);
					return true;
				}
			}

			return false;
		}

		/**
		 * Priority order: the projectile picker, then open dropdowns, then child widgets, then
		 * outside-click closing, then preview interactions.
		 */
		@Override
		public boolean m_6375_(double mouseX, double mouseY, int button) {
			// ===== PROJECTILE PICKER OVERLAY (ATTACK TAB) =====
			if (currentTab == Tab.ATTACK && projectilePickerOpen) {
				syncProjectilePickerOverlay();
				boolean handled = projectilePickerOverlay.mouseClicked(mouseX, mouseY, button, new UnitReferencePickerOverlay.Listener() {
					@Override public void onOptionSelected(UnitReferenceOptions.Option option) {
						selectProjectileOption(option);
					}
					@Override public void onCategorySelected(String categoryKey) {
						setProjectileCategory(categoryKey);
					}
				});
				if (handled) return true;

				// Consume clicks inside the open picker so other widgets don't steal them
				if (projectilePickerOverlay.contains(mouseX, mouseY)) return true;

				// Clicking either of the two picker buttons is NOT an "outside click"
				boolean onPickerButton =
					(projectileCategoryButton != null && projectileCategoryButton.m_5953_(mouseX, mouseY)) ||
					(projectileSelectButton != null && projectileSelectButton.m_5953_(mouseX, mouseY));

				// A click outside the picker closes it and is consumed, so it does not also reach
				// a widget underneath.
				if (!onPickerButton) {
					setProjectilePickerOpen(false);
					return true;
				}
			}


			// Let open dropdowns receive clicks first (even across preset region)

			if (currentTab == Tab.BASIC) {

				if (factionDropdownOpen) {

					for (net.minecraft.client.gui.components.Button b : this.factionPresetButtons) {

						// Buttons whose f_93624_ flag is false are skipped.
						if (b == null || !b.f_93624_) continue;

						if (b.m_5953_(mouseX, mouseY) && b.m_6375_(mouseX, mouseY, button)) return true;

					}

					// Clicks on the dropdown area that miss every preset are still consumed.
					if (isMouseOverFactionDropdown(mouseX, mouseY)) return true;

				}

				if (behaviorDropdownOpen) {

					for (net.minecraft.client.gui.components.Button b : this.behaviorPresetButtons) {

						if (b == null || !b.f_93624_) continue;

						if (b.m_5953_(mouseX, mouseY) && b.m_6375_(mouseX, mouseY, button)) return true;

					}

					if (isMouseOverBehaviorDropdown(mouseX, mouseY)) return true;

				}

			}

			if (currentTab == Tab.ATTACK) {
				if (projectileCategoryDropdownOpen && projectileCategoryListWidget != null && projectileCategoryListWidget.isDropdownVisible()) {
					if (projectileCategoryListWidget.m_6375_(mouseX, mouseY, button)) return true;
					if (isMouseOverProjectileCategoryDropdown(mouseX, mouseY)) return true;
				}

				if (projectileOptionDropdownOpen && projectileOptionListWidget != null && projectileOptionListWidget.isDropdownVisible()) {
					if (projectileOptionListWidget.m_6375_(mouseX, mouseY, button)) return true;
					if (isMouseOverProjectileOptionDropdown(mouseX, mouseY)) return true;
				}
			}
			// Runs after the dropdowns so an open list gets the click before widgets drawn under
			// it.
			if (super.m_6375_(mouseX, mouseY, button)) return true;

			// ===== Dropdown close logic (outside click) =====
			// Close BASIC/ATTACK dropdown surfaces when user clicks elsewhere.
			if (currentTab == Tab.BASIC && factionDropdownOpen) {
				boolean inside = isMouseOverFactionDropdown(mouseX, mouseY);
				boolean onFactionWidgets = ((factionField != null && factionField.m_5953_(mouseX, mouseY)) ||
						(factionDropdownButton != null && factionDropdownButton.m_5953_(mouseX, mouseY)));
				// Clicks on the field or its toggle button do not count as outside, so those
				// widgets handle their own toggling.
				if (!inside && !onFactionWidgets) {
					setFactionDropdownOpen(false);
					return true;
				}
			}

			if (currentTab == Tab.BASIC && behaviorDropdownOpen) {
				boolean inside = isMouseOverBehaviorDropdown(mouseX, mouseY);
				boolean onBehaviorWidgets = ((behaviorField != null && behaviorField.m_5953_(mouseX, mouseY)) ||
						(behaviorDropdownButton != null && behaviorDropdownButton.m_5953_(mouseX, mouseY)));
				if (!inside && !onBehaviorWidgets) {
					setBehaviorDropdownOpen(false);
					return true;
				}
			}

			// The category button is excluded so its own handler can toggle the list instead of it
			// being closed here.
			if (currentTab == Tab.ATTACK && projectileCategoryDropdownOpen && !isMouseOverProjectileCategoryDropdown(mouseX, mouseY) && (projectileCategoryButton == null || !projectileCategoryButton.m_5953_(mouseX, mouseY))) {
				setProjectileCategoryDropdownOpen(false);
				return true;
			}

			if (currentTab == Tab.ATTACK && projectileOptionDropdownOpen && !isMouseOverProjectileOptionDropdown(mouseX, mouseY) && (projectileSelectButton == null || !projectileSelectButton.m_5953_(mouseX, mouseY))) {
				setProjectileOptionDropdownOpen(false);
				return true;
			}

			if (currentTab == Tab.ATTACK && projectilePickerOpen && !projectilePickerOverlay.contains(mouseX, mouseY) && (projectileCategoryButton == null || !projectileCategoryButton.m_5953_(mouseX, mouseY)) && (projectileSelectButton == null || !projectileSelectButton.m_5953_(mouseX, mouseY))) {
				setProjectilePickerOpen(false);
				return true;
			}

			// Preview tab: select limb part from list, pick blocks for overlays, paint limbs, rotate/pan

			if (currentTab == Tab.PREVIEW) {
				// Clicking a limb in the sidebar list selects it.
				if (button == 0) {
					int[] left = getPreviewLeftPanelRect();
					if (isInRect(mouseX, mouseY, left)) {
						// List region is constrained by ConfigConnectors button + bottom buttons
						int listY = left[1] + 20;
						if (limbPartButton != null) listY = Math.max(listY, limbPartButton.m_252907_() + limbPartButton.m_93694_() + 6);
						int listEndY = (left[1] + left[3]) - 26;
						if (limbConnButton != null) listEndY = Math.min(listEndY, limbConnButton.m_252907_() - 6);

						if (mouseY >= listY && mouseY < listEndY) {
							int lineH = this.f_96547_.f_92714_ + 2;
							// Starts above listY by the scroll offset, so rows scrolled out of
							// view can only be hit inside listY..listEndY.
							int yCursor = listY - previewLimbListScroll;
							LimbPart hit = null;

							// ARMSET
							yCursor += lineH; // section header
							if (mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.LEFT_ARM; yCursor += lineH;
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.RIGHT_ARM; yCursor += lineH + 2;

							// LEGSET
							yCursor += lineH; // section header
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.LEFT_LEG; yCursor += lineH;
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.RIGHT_LEG; yCursor += lineH + 2;

							// OPTIONAL
							yCursor += lineH; // section header
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.WINGS; yCursor += lineH;
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.TAIL; yCursor += lineH;
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.BREATH;

							if (hit != null) {
								limbPart = hit;
								updatePreviewButtonLabels();
								return true;
							}
						}
					}
				}

				// Every click inside the preview box is consumed, even when no branch below acts
				// on it.
				if (isInPreviewBox(mouseX, mouseY)) {
					lastMouseX = (int) mouseX;
					lastMouseY = (int) mouseY;

					// LEFT CLICK
					// - If Projectile Origin or Seat Editor overlay is open: click picks the top block and writes it to fields.
					// - Otherwise: left click rotates (unless limb editing is enabled).
					if (button == 0 && previewOverlay != PreviewOverlay.NONE) {
						// Uses the topmost block under the cursor. Only the seat fields are
						// written back to the selected unit here; the launch fields are only set.
						PickEntry pick = findTopPick((int) mouseX, (int) mouseY);
						if (pick != null) {
							UnitData data = getSelectedUnit();
							if (data != null) {
								float ox = (float) pick.blockX;
								float oy = (float) pick.blockY;
								float oz = (float) pick.blockZ;

								if (previewOverlay == PreviewOverlay.PROJECTILE_ORIGIN) {
									if (previewLaunchXField != null) previewLaunchXField.m_94144_(fmtFloat(ox));
									if (previewLaunchYField != null) previewLaunchYField.m_94144_(fmtFloat(oy));
									if (previewLaunchZField != null) previewLaunchZField.m_94144_(fmtFloat(oz));

									
								} else if (previewOverlay == PreviewOverlay.SEAT_EDITOR) {
									if (previewSeatXField != null) previewSeatXField.m_94144_(fmtFloat(ox));
									if (previewSeatYField != null) previewSeatYField.m_94144_(fmtFloat(oy));
									if (previewSeatZField != null) previewSeatZField.m_94144_(fmtFloat(oz));
									flushSeatFieldToSelected();
								}
							}
						}
						// Returns even without a pick, so a click with an overlay open never
						// starts rotating.
						return true;
					}

					// LEFT CLICK PAINT/ERASE (when Config Connectors enabled AND no overlay open)
					if (limbEditEnabled && button == 0) {
						// Each new stroke resets the applied count and the last key, so the first
						// block is never treated as a repeat.
						limbPainting = true;
						limbPaintApplied = 0;
						limbPaintLastKey = Long.MIN_VALUE;
						limbPaintApplied += applyLimbSelectionAt((int) mouseX, (int) mouseY, false);
						return true;
					}

					// RIGHT CLICK = rotate (hold), Shift+RMB = pan
					if (button == 1) {
						if (m_96638_()) {
							draggingPan = true;
						} else {
							draggingRotate = true;
						}
						return true;
					}

					// Left-drag rotates only while limb editing is off; otherwise left click
					// paints.
					if (!limbEditEnabled && button == 0) {
						draggingRotate = true;
						return true;
					}

					return true;
				}
			}

			return false;
		}

}
