package net.mcreator.mobcrafter.client.gui;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;
import net.mcreator.mobcrafter.unit.UnitBlockDef;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitLimbData;
import net.mcreator.mobcrafter.unit.UnitRelPos;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

	private enum LimbMode {
		ADD,
		REMOVE,
		PIVOT
	}

	private enum LimbSelectMode {
		SINGLE, // only the clicked block
		CONNECTED_SAME, // 3D flood fill, same block type
		CONNECTED_ANY, // 3D flood fill, any adjacent blocks
		LINE_X // same Y as clicked block, sharing its X or Z
	}
	private LimbPart limbPart = LimbPart.LEFT_ARM;
	private LimbMode limbMode = LimbMode.ADD;
	private LimbSelectMode limbSelectMode = LimbSelectMode.SINGLE;
	private int limbConnectedCap = 200;
	private String limbStatusMessage = "";
	private int limbStatusTicks = 0;

	// ===== Limb editing =====
	private static final class RelPosKey {
		/**
		 * Coordinates are in whichever space the owning set uses: unit-pivot space for selection
		 * targets, limb-pivot space inside LimbPartState.
		 */
		final int x;
		final int y;
		final int z;

		RelPosKey(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof RelPosKey k)) {
				return false;
			}
			return x == k.x && y == k.y && z == k.z;
		}

		@Override
		public int hashCode() {
			int r = Integer.hashCode(x);
			r = 31 * r + Integer.hashCode(y);
			r = 31 * r + Integer.hashCode(z);
			return r;
		}
	}

	private static final class LimbPartState {
		boolean hasPivot = false;
		int pivotX, pivotY, pivotZ;
		String axis = "X";
		float walkSwingDeg = 28f;
		float idleSwingDeg = 8f;
		boolean alwaysAnimate = false;
		float idleSpeed = 0.4f;
		float walkSpeed = 0.6f;

		// Positions relative to PIVOT
		final Set<RelPosKey> blocks = new HashSet<>();
		final Set<Long> relBlockKeys = new HashSet<>();

		void clear() {
			hasPivot = false;
			pivotX = pivotY = pivotZ = 0;
			axis = "X";
			walkSwingDeg = 28f;
			idleSwingDeg = 8f;
			alwaysAnimate = false;
			idleSpeed = 0.4f;
			walkSpeed = 0.6f;
			blocks.clear();
			relBlockKeys.clear();
		}
	}

	@Nullable
	private LongOpenHashSet limbBlockIndexAll = null;

	@Nullable
	private Long2ObjectOpenHashMap<String> limbBlockIndexIdByPos = null;



	private static final class PickEntry {
		final int blockX, blockY, blockZ;
		final int minX, minY, maxX, maxY;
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

		/**
		 * Bounds are inclusive on all four edges.
		 */
		boolean contains(int mx, int my) {
			return mx >= minX && mx <= maxX && my >= minY && my <= maxY;
		}
	}

	private void loadOneLimb(UnitData d, LimbPartState dst, UnitLimbData src) {
		if (dst == null) {
			return;
		}
		// A missing or empty limb leaves dst untouched, including hasPivot.
		if (src == null || src.blocks == null || src.blocks.isEmpty()) {
			return;
		}
		dst.hasPivot = true;
		dst.axis = src.axis != null && !src.axis.isEmpty() ? src.axis : "X";
		dst.walkSwingDeg = src.walkSwingDeg;
		dst.idleSwingDeg = src.idleSwingDeg;
		dst.alwaysAnimate = src.alwaysAnimate;
		// Only speeds are clamped on load; swing angles are copied as saved and are clamped only
		// by the adjust buttons.
		dst.idleSpeed = clampOrDefault(src.idleSpeed, 0.4f, 0.05f, 5.0f);
		dst.walkSpeed = clampOrDefault(src.walkSpeed, 0.6f, 0.05f, 5.0f);
		// Convert saved pivot to editor-local coordinates (relative to the unit pivot)
		dst.pivotX = src.pivotDx - d.pivotDx;
		dst.pivotY = src.pivotDy - d.pivotDy;
		dst.pivotZ = src.pivotDz - d.pivotDz;
		for (UnitRelPos p : src.blocks) {
			if (p == null) {
				continue;
			}
			RelPosKey k = new RelPosKey(p.x, p.y, p.z);
			dst.blocks.add(k);
			dst.relBlockKeys.add(BlockPos.m_121882_(k.x, k.y, k.z));
		}
	}

	/**
	 * NaN and exactly 0 both fall back to def; other values are clamped, e.g. 10 becomes 5.0 and
	 * 0.01 becomes 0.05.
	 */
	private static float clampOrDefault(float v, float def, float min, float max) {
		if (Float.isNaN(v)) {
			return def;
		}
		if (v == 0.0f) {
			return def;
		}
		return Mth.m_14036_(v, min, max);
	}

	private void setLimbStatus(String msg) {
		this.limbStatusMessage = msg;
		// Sets the display counter to 120 ticks; a new message always restarts it.
		this.limbStatusTicks = 120;
	}

	/**
	 * Apply current limb selection tool at screen coords.
	 *
	 * @return number of blocks affected (0 if none)
	 */
	private int applyLimbSelectionAt(int mx, int my, boolean showStatus) {
		UnitData data = getSelectedUnit();
		if (data == null) {
			return 0;
		}

		PickEntry pick = findTopPick(mx, my);
		if (pick == null) {
			if (showStatus) {
				setLimbStatus(Component
						.m_237115_("gui.mob_crafter.uniteditor.preview.status.no_block").getString());
			}
			return 0;
		}

		LimbPartState state = getLimbState(limbPart);

		// Pivot mode: move pivot to clicked block
		if (limbMode == LimbMode.PIVOT) {
			if (!state.hasPivot) {
				state.hasPivot = true;
				state.pivotX = pick.blockX;
				state.pivotY = pick.blockY;
				state.pivotZ = pick.blockZ;
				if (showStatus) {
					setLimbStatus(Component
							.m_237115_("gui.mob_crafter.uniteditor.preview.status.pivot_set").getString());
				}
				return 1;
			}

			int oldX = state.pivotX;
			int oldY = state.pivotY;
			int oldZ = state.pivotZ;

			int newX = pick.blockX;
			int newY = pick.blockY;
			int newZ = pick.blockZ;

			// No-op if same
			if (oldX == newX && oldY == newY && oldZ == newZ) {
				if (showStatus) {
					setLimbStatus(Component
							.m_237115_("gui.mob_crafter.uniteditor.preview.status.pivot_unchanged").getString());
				}
				return 0;
			}

			// Shift existing limb blocks so they stay visually in place.
			// Relative block position r is relative to old pivot: abs = oldPivot + r
			// After pivot move: abs = newPivot + r2  => r2 = oldPivot + r - newPivot
			HashSet<RelPosKey> shifted = new HashSet<>(Math.max(16, state.blocks.size() * 2));
			HashSet<Long> shiftedKeys = new HashSet<>(Math.max(16, state.blocks.size() * 2));

			for (RelPosKey rel : state.blocks) {
				int absX = oldX + rel.x;
				int absY = oldY + rel.y;
				int absZ = oldZ + rel.z;
				RelPosKey newRel = new RelPosKey(absX - newX, absY - newY, absZ - newZ);
				shifted.add(newRel);
				shiftedKeys.add(BlockPos.m_121882_(newRel.x, newRel.y, newRel.z));
			}

			// Apply new pivot + shifted limb
			state.pivotX = newX;
			state.pivotY = newY;
			state.pivotZ = newZ;

			// blocks and relBlockKeys are swapped together so the two sets keep holding the same
			// positions.
			state.blocks.clear();
			state.relBlockKeys.clear();
			state.blocks.addAll(shifted);
			state.relBlockKeys.addAll(shiftedKeys);

			if (showStatus) {
				setLimbStatus(Component
						.m_237115_("gui.mob_crafter.uniteditor.preview.status.pivot_moved").getString());
			}
			return 1;
		}

		// First selection in ADD mode sets pivot automatically
		if (limbMode == LimbMode.ADD && !state.hasPivot) {
			state.hasPivot = true;
			state.pivotX = pick.blockX;
			state.pivotY = pick.blockY;
			state.pivotZ = pick.blockZ;
		}

		// REMOVE on a limb with no pivot has nothing to act on.
		if (!state.hasPivot) {
			if (showStatus) {
				setLimbStatus(Component
						.m_237115_("gui.mob_crafter.uniteditor.preview.status.no_pivot").getString());
			}
			return 0;
		}

		// Build target set (absolute positions)
		Set<RelPosKey> targets = new HashSet<>();

		switch (limbSelectMode) {
			case SINGLE:
				targets.add(new RelPosKey(pick.blockX, pick.blockY, pick.blockZ));
				break;
			case CONNECTED_SAME:
				// The user cap is held to 10..20000, e.g. 5 becomes 10.
				targets = collectConnectedBlocks(data, pick.blockX, pick.blockY, pick.blockZ,
						Mth.m_14045_(limbConnectedCap, 10, 20000), true);
				break;
			case CONNECTED_ANY:
				targets = collectConnectedBlocks(data, pick.blockX, pick.blockY, pick.blockZ,
						Mth.m_14045_(limbConnectedCap, 10, 20000), false);
				break;
			case LINE_X:
				targets = collectLineBlocks(data, pick.blockX, pick.blockY, pick.blockZ,
						LimbSelectMode.LINE_X, 20000);
				break;
			default:
				targets.add(new RelPosKey(pick.blockX, pick.blockY, pick.blockZ));
				break;
		}

		int applied = 0;
		for (RelPosKey abs : targets) {
			// Store relative to pivot
			RelPosKey rel = new RelPosKey(abs.x - state.pivotX, abs.y - state.pivotY, abs.z - state.pivotZ);
			if (limbMode == LimbMode.ADD) {
				// add and remove return false for duplicates or absent positions, so applied
				// counts only real changes.
				if (state.blocks.add(rel)) {
					state.relBlockKeys.add(BlockPos.m_121882_(rel.x, rel.y, rel.z));
					applied++;
				}
			} else {
				if (state.blocks.remove(rel)) {
					state.relBlockKeys.remove(BlockPos.m_121882_(rel.x, rel.y, rel.z));
					applied++;
				}
			}
		}

		// If we removed the last block, clear entirely
		if (limbMode == LimbMode.REMOVE && state.blocks.isEmpty()) {
			state.clear();
		}

		if (showStatus) {
			if (limbMode == LimbMode.ADD) {
				setLimbStatus(Component
						.m_237110_("gui.mob_crafter.uniteditor.preview.status.blocks_added", applied).getString());
			} else {
				setLimbStatus(Component
						.m_237110_("gui.mob_crafter.uniteditor.preview.status.blocks_removed", applied).getString());
			}
		}

		return applied;
	}

	private int applyLimbSelectionAt(int mx, int my) {
		return applyLimbSelectionAt(mx, my, true);
	}

	private Set<RelPosKey> collectConnectedBlocks(UnitData data, int startX, int startY, int startZ, int max,
			boolean sameBlockOnly) {
		Set<RelPosKey> visited = new HashSet<>();
		ensureLimbBlockIndex(data);
		if (limbBlockIndexAll == null || limbBlockIndexIdByPos == null) {
			return visited;
		}
		LongOpenHashSet all = limbBlockIndexAll;
		Long2ObjectOpenHashMap<String> idByPos = limbBlockIndexIdByPos;

		long startKey = BlockPos.m_121882_(startX, startY, startZ);
		// An unindexed or id-less start block yields an empty set, and the caller then applies
		// nothing.
		if (!all.contains(startKey)) {
			return visited;
		}
		String startId = idByPos.get(startKey);
		if (startId == null) {
			return visited;
		}

		ArrayDeque<RelPosKey> q = new ArrayDeque<>();
		RelPosKey start = new RelPosKey(startX, startY, startZ);
		visited.add(start);
		q.add(start);

		while (!q.isEmpty()) {
			RelPosKey cur = q.removeFirst();

			// The cap is checked only when a position leaves the queue, so a single expansion can
			// still add up to 18 neighbours; the result may hold up to max + 17 positions.
			if (visited.size() >= max) {
				setLimbStatus(Component
						.m_237110_("gui.mob_crafter.uniteditor.preview.status.connected_capped", max).getString());
				break;
			}

			int x = cur.x, y = cur.y, z = cur.z;

			// Faces and edges give 18 neighbours; the 8 corner diagonals are never tried, so
			// blocks touching only at a corner are not connected.
			if (sameBlockOnly) {
				// -------------------------
				// 18-neighborhood (same ID)
				// -------------------------
				// faces
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y + 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y - 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y, z - 1);
				// edges
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y + 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y - 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y + 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y - 1, z);

				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y, z - 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y, z - 1);

				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y + 1, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y + 1, z - 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y - 1, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y - 1, z - 1);
			} else {
				// -------------------------
				// 18-neighborhood (any block)
				// -------------------------
				// faces
				tryAddNeighborAny(all, visited, q, x + 1, y, z);
				tryAddNeighborAny(all, visited, q, x - 1, y, z);
				tryAddNeighborAny(all, visited, q, x, y + 1, z);
				tryAddNeighborAny(all, visited, q, x, y - 1, z);
				tryAddNeighborAny(all, visited, q, x, y, z + 1);
				tryAddNeighborAny(all, visited, q, x, y, z - 1);
				// edges
				tryAddNeighborAny(all, visited, q, x + 1, y + 1, z);
				tryAddNeighborAny(all, visited, q, x + 1, y - 1, z);
				tryAddNeighborAny(all, visited, q, x - 1, y + 1, z);
				tryAddNeighborAny(all, visited, q, x - 1, y - 1, z);

				tryAddNeighborAny(all, visited, q, x + 1, y, z + 1);
				tryAddNeighborAny(all, visited, q, x + 1, y, z - 1);
				tryAddNeighborAny(all, visited, q, x - 1, y, z + 1);
				tryAddNeighborAny(all, visited, q, x - 1, y, z - 1);

				tryAddNeighborAny(all, visited, q, x, y + 1, z + 1);
				tryAddNeighborAny(all, visited, q, x, y + 1, z - 1);
				tryAddNeighborAny(all, visited, q, x, y - 1, z + 1);
				tryAddNeighborAny(all, visited, q, x, y - 1, z - 1);
			}
		}

		return visited;
	}

	private Set<RelPosKey> collectLineBlocks(UnitData data, int startX, int startY, int startZ, LimbSelectMode mode,
			int max) {
		Set<RelPosKey> out = new HashSet<>();
		if (data == null || data.blocks == null || data.blocks.isEmpty()) {
			return out;
		}

		// Iterate the full unit blocks and select those that lie on the same line
		for (UnitBlockDef def : data.blocks) {
			if (def == null || def.blockId == null || def.blockId.isEmpty()) {
				continue;
			}
			// Coordinates are taken relative to the unit pivot, the same space as picked block
			// positions.
			int x = def.dx - data.pivotDx;
			int y = def.dy - data.pivotDy;
			int z = def.dz - data.pivotDz;

			boolean match = false;
			switch (mode) {
				case LINE_X:
					// Matches a horizontal cross through the clicked block: its whole row along X
					// and its whole row along Z, both on the same Y.
					match = y == startY && (z == startZ || x == startX);
					break;
				default:
					break;
			}
			if (!match) {
				continue;
			}

			RelPosKey k = new RelPosKey(x, y, z);
			out.add(k);
			if (out.size() >= max) {
				setLimbStatus(Component
						.m_237110_("gui.mob_crafter.uniteditor.preview.status.line_capped", max).getString());
				break;
			}
		}
		return out;
	}

	private static void tryAddNeighborSameId(LongOpenHashSet all, Long2ObjectOpenHashMap<String> idByPos, String startId,
			Set<RelPosKey> visited, ArrayDeque<RelPosKey> q, int x, int y, int z) {
		long key = BlockPos.m_121882_(x, y, z);
		if (!all.contains(key)) {
			return;
		}
		String id = idByPos.get(key);
		if (id == null || !id.equals(startId)) {
			return;
		}
		RelPosKey n = new RelPosKey(x, y, z);
		if (visited.add(n)) {
			q.add(n);
		}
	}

	private static void tryAddNeighborAny(LongOpenHashSet all, Set<RelPosKey> visited, ArrayDeque<RelPosKey> q, int x,
			int y, int z) {
		long key = BlockPos.m_121882_(x, y, z);
		if (!all.contains(key)) {
			return;
		}
		RelPosKey n = new RelPosKey(x, y, z);
		if (visited.add(n)) {
			q.add(n);
		}
	}

	private void toggleLimbConnected() {
		// Cycle order: SINGLE, CONNECTED_SAME, CONNECTED_ANY, LINE_X, then back to SINGLE.
		limbSelectMode = switch (limbSelectMode) {
			case SINGLE -> LimbSelectMode.CONNECTED_SAME;
			case CONNECTED_SAME -> LimbSelectMode.CONNECTED_ANY;
			case CONNECTED_ANY -> LimbSelectMode.LINE_X;
			case LINE_X -> LimbSelectMode.SINGLE;
		};
		updatePreviewButtonLabels();
	}

	private void cycleLimbAxis() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		// Lowercase or padded axis names are normalised first; anything other than X or Y cycles
		// back to X.
		String a = st.axis == null ? "X" : st.axis.trim().toUpperCase();
		st.axis = switch (a) {
			case "X" -> "Y";
			case "Y" -> "Z";
			default -> "X";
		};
		setLimbStatus(Component
				.m_237110_("gui.mob_crafter.uniteditor.preview.status.axis_set", st.axis).getString());
		updatePreviewButtonLabels();
	}

	private void adjustLimbWalkSwing() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		float step = m_96638_() ? -2f : 2f; // Shift = decrease
		// Holding Shift steps down; the result stays within 0..90 degrees.
		st.walkSwingDeg = Mth.m_14036_(st.walkSwingDeg + step, 0f, 90f);
		setLimbStatus(Component
				.m_237110_("gui.mob_crafter.uniteditor.preview.status.walk_swing", fmtFloat1(st.walkSwingDeg)).getString());
		updatePreviewButtonLabels();
	}

	private void adjustLimbIdleSwing() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		float step = m_96638_() ? -1f : 1f;
		// Holding Shift steps down; the result stays within 0..45 degrees.
		st.idleSwingDeg = Mth.m_14036_(st.idleSwingDeg + step, 0f, 45f);
		setLimbStatus(Component
				.m_237110_("gui.mob_crafter.uniteditor.preview.status.idle_swing", fmtFloat1(st.idleSwingDeg)).getString());
		updatePreviewButtonLabels();
	}

	private static String fmtFloat(float v) {
		return Float.toString(v);
	}

	private static String fmtInt(int v) {
		return Integer.toString(v);
	}

	private static String fmtFloat1(float v) {
		// Locale.ROOT keeps '.' as the decimal separator whatever the client locale.
		return String.format(Locale.ROOT, "%.1f", v);
	}

	/**
	 * A null, blank or unparsable string keeps cur; null is covered because the
	 * NullPointerException is caught.
	 */
	private static float parseFloatOr(float cur, String s) {
		try {
			String t = s.trim();
			if (t.isEmpty()) {
				return cur;
			}
			return Float.parseFloat(t);
		} catch (Exception ignored) {
			return cur;
		}
	}

	private static int parseIntOr(int cur, String s) {
		try {
			String t = s.trim();
			if (t.isEmpty()) {
				return cur;
			}
			return Integer.parseInt(t);
		} catch (Exception ignored) {
			return cur;
		}
	}

	/**
	 * Returns def for null, blank or unparsable input.
	 */
	private static double safeParseDouble(String s, double def) {
		try {
			if (s == null) {
				return def;
			}
			String t = s.trim();
			if (t.isEmpty()) {
				return def;
			}
			return Double.parseDouble(t);
		} catch (Exception ignored) {
			return def;
		}
	}
}
