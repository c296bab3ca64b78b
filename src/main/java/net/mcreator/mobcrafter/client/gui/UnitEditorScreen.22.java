package net.mcreator.mobcrafter.client.gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {
	// ==========================================
	// TABS
	// ==========================================
	private enum Tab { BASIC, AI_MOVE, ATTACK, PREVIEW }
	private Tab currentTab = Tab.BASIC;
	private final UnitReferencePickerOverlay projectilePickerOverlay = new UnitReferencePickerOverlay();
	private boolean projectilePickerOpen = false;
	
	// ==========================================
	// PREVIEW INTERACTION
	// ==========================================
	private int lastMouseX = 0;
	private int lastMouseY = 0;
	
	private boolean draggingRotate = false;
	private boolean draggingPan = false;
	private float previewYawDeg = 25f;
	private float previewPitchDeg = 18f;
	private float previewPanX = 0f;
	private float previewPanY = 0f;
	
	private enum LimbMode { ADD, REMOVE, PIVOT }
	private boolean limbEditEnabled = false;
	private LimbMode limbMode = LimbMode.ADD;
	private boolean limbPainting = false;
	private int limbPaintApplied = 0;
	/**
	 * Long.MIN_VALUE marks that no block has been painted yet in the current drag. It is set back
	 * to this on left release.
	 */
	private long limbPaintLastKey = Long.MIN_VALUE;
	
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
		
		boolean contains(int mx, int my) {
			// The bounds are inclusive on all four edges.
			return mx >= minX && mx <= maxX && my >= minY && my <= maxY;
		}
	}
	
	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// The projectile picker gets the event first, but only on the ATTACK tab while it is open.
		if (currentTab == Tab.ATTACK && projectilePickerOpen
				&& this.projectilePickerOverlay.mouseDragged(mouseX, mouseY, button)) {
			return true;
		}
		if (super.m_7979_(mouseX, mouseY, button, dragX, dragY))
			return true;
		
		if (currentTab == Tab.PREVIEW) {
			if (limbEditEnabled && limbPainting && button == 0 && isInPreviewBox(mouseX, mouseY)) {
				PickEntry pick = findTopPick((int) mouseX, (int) mouseY);
				if (pick != null) {
					// Apply only once per block while the mouse stays over it
					long key = BlockPos.m_121882_(pick.blockX, pick.blockY, pick.blockZ);
					// Only the last block is remembered, so leaving a block and coming back to it
					// applies the selection again.
					if (key != limbPaintLastKey) {
						limbPaintLastKey = key;
						limbPaintApplied += applyLimbSelectionAt((int) mouseX, (int) mouseY, false);
					}
				}
				// The drag is consumed even when no block is under the cursor, so painting never
				// turns into rotating or panning.
				return true;
			}
			
			if (this.draggingRotate || this.draggingPan) {
				int mx = (int) mouseX;
				int my = (int) mouseY;
				int dx = mx - this.lastMouseX;
				int dy = my - this.lastMouseY;
				this.lastMouseX = mx;
				this.lastMouseY = my;
				
				if (this.draggingRotate) {
					this.previewYawDeg += dx * 0.60f;
					// Each pixel of drag turns the view by 0.6 degrees, so a 10 px move adds 6
					// degrees. Pitch stays within -89..89 so the view never flips past vertical.
					this.previewPitchDeg = Mth.m_14036_(this.previewPitchDeg + dy * 0.60f, -89f, 89f);
				} else if (this.draggingPan) {
					this.previewPanX += dx;
					this.previewPanY += dy;
				}
				return true;
			}
			
		}
		return false;
	}
	
	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (currentTab == Tab.ATTACK && projectilePickerOpen
				&& this.projectilePickerOverlay.mouseReleased(mouseX, mouseY, button)) {
			return true;
		}
		if (this.currentTab == Tab.PREVIEW) {
			// Releasing either button ends both rotate and pan, whichever one started the drag.
			if (button == 0 || button == 1) {
				this.draggingRotate = false;
				this.draggingPan = false;
			}
			if (button == 0 && this.limbPainting) {
				this.limbPainting = false;
				this.limbPaintLastKey = Long.MIN_VALUE;
				if (this.limbPaintApplied > 0)
					setLimbStatus((this.limbMode == LimbMode.ADD ? "Added " : "Removed ") + this.limbPaintApplied
							+ " blocks (drag)");
				else
					setLimbStatus((this.limbMode == LimbMode.ADD ? "Added " : "Removed ") + "0 blocks");
				this.limbPaintApplied = 0;
			}
		}
		return super.m_6348_(mouseX, mouseY, button);
	}
	
	@Override
	public boolean m_7043_() {
		return false;
	}
}
