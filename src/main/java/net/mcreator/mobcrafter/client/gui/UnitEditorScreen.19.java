package net.mcreator.mobcrafter.client.gui;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(value = Dist.CLIENT)
public class UnitEditorScreen extends Screen {

	// ── 팔다리 피벗 상태 ────────────────────────────────────────────
	private static final class LimbPartState {
		boolean hasPivot = false;
		int pivotX, pivotY, pivotZ;
		String  axis = "X";
		float walkSwingDeg = 28f;
		float idleSwingDeg = 8f;
		boolean alwaysAnimate = false;
		float idleSpeed = 0.4f;
		float walkSpeed = 0.6f;
		final Set<RelPosKey>  blocks      = new HashSet<>();
		/**
		 * Keys are offsets from the pivot packed by BlockPos, so they must be rebuilt whenever the
		 * pivot moves.
		 */
		final Set<Long>       relBlockKeys = new HashSet<>();

		/**
		 * Restores the field initializer values; keep both in sync.
		 */
		void clear() {
			hasPivot = false; pivotX = pivotY = pivotZ = 0; axis = "X";
			walkSwingDeg = 28f; idleSwingDeg = 8f; alwaysAnimate = false;
			idleSpeed = 0.4f; walkSpeed = 0.6f;
			blocks.clear(); relBlockKeys.clear();
		}
	}

	private final LimbPartState limbLeftArm   = new LimbPartState();
	private final LimbPartState limbRightArm  = new LimbPartState();
	private final LimbPartState limbLeftLeg   = new LimbPartState();
	private final LimbPartState limbRightLeg  = new LimbPartState();
	private final LimbPartState limbWings     = new LimbPartState();
	private final LimbPartState limbTail      = new LimbPartState();
	private final LimbPartState limbBreath    = new LimbPartState();

	// ── 오버레이 마커 (십자·다이아몬드) ──
	private void drawOverlayMarkerCross(GuiGraphics g, int sx, int sy, int colInner, int colOuter) {
		int r = 5;
		// Outer bars first, then inner bars, then a white 3x3 centre, each painted over the one
		// before.
		g.m_280509_(sx-r, sy-1, sx+r+1, sy+2, colOuter);
		g.m_280509_(sx-1, sy-r, sx+2, sy+r+1, colOuter);
		g.m_280509_(sx-r+1, sy, sx+r, sy+1, colInner);
		g.m_280509_(sx, sy-r+1, sx+1, sy+r, colInner);
		g.m_280509_(sx-1, sy-1, sx+2, sy+2, 0xFFFFFFFF);
	}

	private void drawOverlayMarkerDiamond(GuiGraphics g, int sx, int sy, int r, int fill, int border) {
		for (int dy = -r; dy <= r; dy++) {
			// Row half-width; r=3 gives row widths 1,3,5,7,5,3,1.
			int hw = r - Math.abs(dy);
			g.m_280509_(sx-hw, sy+dy, sx+hw+1, sy+dy+1, fill);
		}
		for (int dy = -r; dy <= r; dy++) {
			int hw = r - Math.abs(dy);
			// Marks only each row's two end pixels; at the tips hw is 0 and both land on one
			// pixel.
			g.m_280509_(sx-hw, sy+dy, sx-hw+1, sy+dy+1, border);
			g.m_280509_(sx+hw, sy+dy, sx+hw+1, sy+dy+1, border);
		}
	}

	private boolean isBlockInAnyLimb(int bx, int by, int bz) {
		return isBlockInLimb(limbLeftArm,  bx, by, bz) || isBlockInLimb(limbRightArm, bx, by, bz)
			|| isBlockInLimb(limbLeftLeg,  bx, by, bz) || isBlockInLimb(limbRightLeg, bx, by, bz)
			|| isBlockInLimb(limbWings,    bx, by, bz) || isBlockInLimb(limbTail,     bx, by, bz)
			|| isBlockInLimb(limbBreath,   bx, by, bz);
	}

	// 피벗 기준 상대 좌표의 키로 조회
	private boolean isBlockInLimb(LimbPartState state, int bx, int by, int bz) {
		// Without a pivot no block counts, even if keys remain.
		if (state == null || !state.hasPivot) return false;
		int rx = bx - state.pivotX, ry = by - state.pivotY, rz = bz - state.pivotZ;
		return state.relBlockKeys.contains(BlockPos.m_121882_(rx, ry, rz));
	}

}
