package net.mcreator.mobcrafter.client.gui;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.client.renderer.UnitBlockRenderUtil;
import net.mcreator.mobcrafter.client.renderer.UnitRenderBlockCache;
import net.mcreator.mobcrafter.unit.UnitBlockDef;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {
	private enum Tab {
		BASIC, AI_MOVE, ATTACK, PREVIEW,
	}

	private enum PreviewOverlay {
		NONE, PROJECTILE_ORIGIN, SEAT_EDITOR,
	}

	private Tab currentTab = Tab.BASIC;
	private PreviewOverlay previewOverlay = PreviewOverlay.NONE;

	private EditBox previewLaunchXField;
	private EditBox previewLaunchYField;
	private EditBox previewLaunchZField;

	// Seat editor
	private int previewSelectedSeatIndex = 0;
	private List<UnitMountSeatDef> previewEditSeats = new ArrayList<>();
	private float previewYawDeg = 25f;
	private float previewPitchDeg = 18f;
	private float previewZoom = 1.0f;
	private float previewPanX = 0.0f;
	private float previewPanY = 0.0f;
	private int previewBoxX;
	private int previewBoxY;
	private int previewBoxW;
	private int previewBoxH;

	private int latestMouseX = 0;
	private int latestMouseY = 0;



	/**
	 * Preview data diagnostics. If the selected unit has no blocks yet, data is requested from the server and the
	 * request/receive ages are shown in the preview box.
	 */
	private long previewLastDataRequestMs = 0L;
	private long previewLastDataReceiveMs = 0L;

	/**
	 * Limb editing mode for the preview. While enabled, limb animation is paused and the selected limb and its pivot
	 * are highlighted.
	 */
	private boolean limbEditEnabled = false;



	/**
	 * Editable state for one limb. clear() must restore exactly the field defaults above so a
	 * reset limb matches a new one.
	 */
	private static final class LimbPartState {
		boolean hasPivot = false;
		int pivotX, pivotY, pivotZ;
		String axis = "X";
		float walkSwingDeg = 28f;
		float idleSwingDeg = 8f;
		boolean alwaysAnimate = false;
		float idleSpeed = 0.4f;
		float walkSpeed = 0.6f;
		final Set<RelPosKey> blocks = new HashSet<>();
		final Set<Long> relBlockKeys = new HashSet<>();

		void clear() {
			hasPivot = false;
			pivotX = 0;
			pivotY = 0;
			pivotZ = 0;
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

	private final LimbPartState limbLeftArm = new LimbPartState();
	private final LimbPartState limbRightArm = new LimbPartState();
	private final LimbPartState limbLeftLeg = new LimbPartState();
	private final LimbPartState limbRightLeg = new LimbPartState();
	private final LimbPartState limbWings = new LimbPartState();
	private final LimbPartState limbTail = new LimbPartState();
	private final LimbPartState limbBreath = new LimbPartState();

	/** Prevents repeated limb auto-loading from overwriting in-progress edits. */
	private boolean limbsEverLoadedForUnit = false;

	/**
	 * A block's screen rectangle with inclusive bounds, plus a depth value for choosing the
	 * topmost hit.
	 */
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
			return mx >= minX && mx <= maxX && my >= minY && my <= maxY;
		}
	}

	private final List<PickEntry> pickEntries = new ArrayList<>();

	// Ray-based picking state for huge units.
	private boolean previewRayPickActive = false;
	@Nullable
	private Matrix4f previewPickBase;
	@Nullable
	private Matrix4f previewPickInv;
	/**
	 * If true, previewPickBase maps absolute model coords (dx,dy,dz) which matches the lightweight renderer path.
	 * <p>
	 * If false, previewPickBase maps block coords relative to the pivot.
	 */
	private boolean previewPickSpaceAbsolute = false;
	private int previewPickMinBX, previewPickMinBY, previewPickMinBZ;
	private int previewPickMaxBX, previewPickMaxBY, previewPickMaxBZ;

	private int previewPickLastMx = Integer.MIN_VALUE;
	private int previewPickLastMy = Integer.MIN_VALUE;
	@Nullable
	private PickEntry previewPickLast;

	/**
	 * Draws the 3D preview and rebuilds all picking state for this frame. Pick data is cleared
	 * first so a frame that returns early (no unit, no blocks, empty bounds) never leaves hover or
	 * selection tied to an older frame. The Integer.MIN_VALUE mouse sentinels make the first
	 * lookup after this miss any cached hit.
	 */
	private void renderPreview3D(GuiGraphics guiGraphics, float partialTicks) {
		pickEntries.clear();
		previewRayPickActive = false;
		previewPickBase = null;
		previewPickInv = null;
		previewPickLast = null;
		previewPickLastMx = Integer.MIN_VALUE;
		previewPickLastMy = Integer.MIN_VALUE;

		// Prefer the real synced data (which may be lightweight for massive units).
		UnitData data = getSelectedUnit();
		if (data == null)
			return;

		// Some sync paths send a lightweight DTO (blocks omitted). If we have no blocks,
		// pull them from the cached server unit.
		if ((data.blocks == null || data.blocks.isEmpty()) && data.id != null) {
			UnitData cached = UnitEditorClient.getServerUnitById(data.id);
			if (cached != null && cached.blocks != null && !cached.blocks.isEmpty()) {
				boolean keepRenderLightweight = data.renderLightweight;
				// This assigns the cached list object itself, so both units share one block list
				// from here on.
				data.blocks = cached.blocks;
				data.originX = cached.originX;
				data.originY = cached.originY;
				data.originZ = cached.originZ;
				data.pivotDx = cached.pivotDx;
				data.pivotDy = cached.pivotDy;
				data.pivotDz = cached.pivotDz;
				data.sizeX = cached.sizeX;
				data.sizeY = cached.sizeY;
				data.sizeZ = cached.sizeZ;
				data.scale = cached.scale;
				// Keep the render strategy sticky once we know this unit is "huge".
				data.renderLightweight = keepRenderLightweight;
			}
		}

		// Keep limb overlay data synced even for lightweight sync payloads.
		if (data.id != null) {
			UnitData cached = UnitEditorClient.getServerUnitById(data.id);
			// Limbs are filled only while still null, so later cache updates never replace them.
			if (cached != null && cached.limbs != null && data.limbs == null) {
				data.limbs = cached.limbs;

				// Only auto-load limbs from server if the UI is still pristine.
				// This prevents later sync updates from undoing local edits.
				if (isAllLimbUiPristine() && !limbsEverLoadedForUnit) {
					loadLimbStateFromUnit(data);
					updatePreviewButtonLabels();
				}
			}
		}

		if (data.blocks == null || data.blocks.isEmpty()) {
			// Request data from server so lists populate when the server later sends it.
			maybeRequestSelectedUnitData(true, true);
			// Show a tiny status hint so the box doesn't look empty.
			guiGraphics.m_280056_(this.f_96547_, "(loading...)", previewBoxX + 8, previewBoxY + 52, 0xFFB0B0B0, false);
			long now = System.currentTimeMillis();
			if (previewLastDataRequestMs > 0) {
				// Clamped at zero so a backwards clock never shows a negative age. For example,
				// 1500 ms shows as "1.5s ago".
				long age = Math.max(0L, now - previewLastDataRequestMs);
				guiGraphics.m_280056_(this.f_96547_, "req: " + (age / 1000f) + "s ago", previewBoxX + 8, previewBoxY + 64, 0xFF909090, false);
			}
			if (previewLastDataReceiveMs > 0) {
				long age = Math.max(0L, now - previewLastDataReceiveMs);
				guiGraphics.m_280056_(this.f_96547_, "recv: " + (age / 1000f) + "s ago", previewBoxX + 8, previewBoxY + 76, 0xFF909090, false);
			}
			return;
		}

		boolean lightweightRendered = false;



		// Massive units: use the chunked lightweight renderer instead of per-block submissions.
		if (data.renderLightweight) {
			// On the preview tab, render a copy carrying the preview limb set so limbs can animate.
			UnitData renderData = data;
			if (currentTab == Tab.PREVIEW) {
				UnitData copy = shallowCopyForPreviewRender(data);
				if (copy != null) {
					copy.limbs = buildLimbSetForPreview(data, true);
					renderData = copy;
				}
			}

			// Clip to the preview box so massive units never draw outside.
			guiGraphics.m_280588_(previewBoxX, previewBoxY, previewBoxX + previewBoxW, previewBoxY + previewBoxH);
			try {

				// Render the lightweight (chunked) body.
				UnitEditorClient.renderUnitPreview3DLightweightInBox(
						guiGraphics,
						previewBoxX,
						previewBoxY,
						previewBoxW,
						previewBoxH,
						renderData,
						previewYawDeg,
						previewPitchDeg,
						previewZoom,
						previewPanX,
						previewPanY,
						true,
						true,
						!limbEditEnabled,
						partialTicks);
			} finally {
				guiGraphics.m_280618_();
			}
			lightweightRendered = true;
			// Limb editing continues below to build pick data and highlights.
			if (!limbEditEnabled)
				return;

		}

		// Compute bounds (relative coords, with pivot/center alignment) for positioning.
		float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;

		// Track min/max ABS block coordinates for ray-pick bounds (dx,dy,dz).
		int minAbsX = Integer.MAX_VALUE, minAbsY = Integer.MAX_VALUE, minAbsZ = Integer.MAX_VALUE;
		int maxAbsX = Integer.MIN_VALUE, maxAbsY = Integer.MIN_VALUE, maxAbsZ = Integer.MIN_VALUE;

		for (UnitBlockDef def : data.blocks) {
			if (def == null)
				continue;
			if (def.blockId == null || def.blockId.isEmpty())
				continue;

			final int absX = def.dx;
			final int absY = def.dy;
			final int absZ = def.dz;
			if (absX < minAbsX)
				minAbsX = absX;
			if (absY < minAbsY)
				minAbsY = absY;
			if (absZ < minAbsZ)
				minAbsZ = absZ;
			if (absX > maxAbsX)
				maxAbsX = absX;
			if (absY > maxAbsY)
				maxAbsY = absY;
			if (absZ > maxAbsZ)
				maxAbsZ = absZ;

			// Relative to pivot, offset by +0.5 on X/Z to the block center.
			float cx = (absX - data.pivotDx) + 0.5f;
			float cy = (absY - data.pivotDy);
			float cz = (absZ - data.pivotDz) + 0.5f;

			float minxB = cx - 0.5f;
			float maxxB = cx + 0.5f;
			float minyB = cy;
			float maxyB = cy + 1f;
			float minzB = cz - 0.5f;
			float maxzB = cz + 0.5f;

			if (minxB < minX)
				minX = minxB;
			if (minyB < minY)
				minY = minyB;
			if (minzB < minZ)
				minZ = minzB;
			if (maxxB > maxX)
				maxX = maxxB;
			if (maxyB > maxY)
				maxY = maxyB;
			if (maxzB > maxZ)
				maxZ = maxzB;
		}

		// If every block was skipped (null or empty id), bounds stay infinite and nothing is
		// drawn.
		if (!Float.isFinite(minX) || !Float.isFinite(maxX))
			return;

		float centerX = (minX + maxX) * 0.5f;
		float centerY = (minY + maxY) * 0.5f;
		float centerZ = (minZ + maxZ) * 0.5f;

		// Fit scale to the preview box.
		float scale;
		if (lightweightRendered) {
			float sx; // Use unit metadata when available, fall back to computed bounds.
			float sy;
			float sz;
			// Stored size is used when positive; otherwise the computed extent is used, at least
			// 1.
			if (data.sizeX > 0)
				sx = (float) data.sizeX;
			else
				sx = Math.max(1f, maxX - minX);
			if (data.sizeY > 0)
				sy = (float) data.sizeY;
			else
				sy = Math.max(1f, maxY - minY);
			if (data.sizeZ > 0)
				sz = (float) data.sizeZ;
			else
				sz = Math.max(1f, maxZ - minZ);
			// XZ diagonal: Pythagorean of horizontal extents.
			float diagXZ = (float) Math.sqrt(sx * sx + sz * sz);
			if (!Float.isFinite(diagXZ) || diagXZ <= 0.001f)
				diagXZ = Math.max(sx, sz);
			// Conservative projection estimate for pitched overlay: pitch blends between XZ and Y.
			float pitchRad = (float) Math.toRadians(previewPitchDeg);
			float c = (float) Math.cos(pitchRad);
			float s = (float) Math.sin(pitchRad);
			// Width is dominated by XZ projection in most views.
			float projW = Math.max(0.001f, diagXZ);
			// Height blends between Y when flat and the XZ diagonal when pitched.
			float projH = Math.max(0.001f, sy * Math.abs(c) + diagXZ * Math.abs(s));
			float margin = 0.92f;
			float fitScaleX = (previewBoxW * margin) / projW;
			float fitScaleY = (previewBoxH * margin) / projH;
			float base = Math.min(fitScaleX, fitScaleY);
			// Zoom is floored at 0.05 here, then scale is clamped to 0.15..120. The
			// non-lightweight branch clamps to 0.25..90 instead.
			scale = base * Math.max(0.05f, previewZoom);
			if (!Float.isFinite(scale) || scale <= 0f)
				scale = 1f;
			scale = Mth.m_14036_(scale, 0.15f, 120f);
		} else {
			// Rotation-aware screen extents of the bounds around the local center.
			float[] rotExt = computeRotatedExtents(minX, minY, minZ, maxX, maxY, maxZ, centerX, centerY, centerZ, previewYawDeg, previewPitchDeg);
			float rotW = Math.max(0.001f, rotExt[0]);
			float rotH = Math.max(0.001f, rotExt[1]);
			float margin = 0.88f;
			float fitScaleX = (previewBoxW * margin) / rotW;
			float fitScaleY = (previewBoxH * margin) / rotH;
			float baseScale = Math.min(fitScaleX, fitScaleY);
			scale = baseScale * previewZoom;
			scale = Mth.m_14036_(scale, 0.25f, 90f);
		}

		PoseStack poseStack = guiGraphics.m_280168_();
		poseStack.m_85836_();

		float screenCenterX = previewBoxX + (previewBoxW / 2.0f) + previewPanX;
		float screenCenterY = previewBoxY + (previewBoxH / 2.0f) + previewPanY;
		// Push into a higher UI layer; use higher z in lightweight mode.
		poseStack.m_252880_(screenCenterX, screenCenterY, lightweightRendered ? 220.0f : 200.0f);
		// The negative Y scale flips model Y up, because GUI Y grows downward.
		poseStack.m_85841_(scale, -scale, scale);

		// Apply the unit's front-facing yaw offset so yaw 0 shows the front.
		float yawDeg = previewYawDeg - data.frontYaw;
		poseStack.m_252781_(Axis.f_252436_.m_252977_(yawDeg)); // Yaw (Y axis)
		poseStack.m_252781_(Axis.f_252529_.m_252977_(previewPitchDeg)); // Pitch (X axis)
		// Centering last means the rotations above turn the model about its bounds center.
		poseStack.m_252880_(-centerX, -centerY, -centerZ);

		Minecraft mc = Minecraft.m_91087_();
		BlockRenderDispatcher blockRenderer = mc.m_91289_();
		// Avoid creating an unused BufferSource in lightweight mode.
		MultiBufferSource.BufferSource buffer = lightweightRendered ? null : mc.m_91269_().m_110104_();
		int light = data.emitsLight ? 15728880 : 13631696;

		UnitRenderBlockCache.CacheEntry cache = UnitRenderBlockCache.get(data);
		List<UnitRenderBlockCache.RenderBlock> renderBlocks = cache != null ? cache.getRenderBlocks() : null;

		// If the lightweight renderer saved the exact pose matrix it used to draw, prefer that for ray picking.
		if (lightweightRendered && data.id != null && cache != null) {
			try {
				Matrix4f m = UnitEditorClient.getLastGuiLightPreviewPickBase(cache.getFingerprint());
				if (m != null) {
					previewPickBase = m;
					previewPickInv = new Matrix4f(m).invert();
					previewPickSpaceAbsolute = true;
				}
			} catch (Throwable ignored) {
			}
		}

		try {
			// Ray picking is used for extremely large units. For normal sized units,
			// the per-block pass populates `pickEntries` for exact hit highlighting.
			final int RAY_PICK_THRESHOLD_BLOCKS = 12_000;

			if (lightweightRendered && limbEditEnabled && renderBlocks != null && renderBlocks.size() >= RAY_PICK_THRESHOLD_BLOCKS) {
				previewRayPickActive = true;

				// If we couldn't get the exact matrix from the lightweight renderer, build a best-effort
				// relative pick-space from the current pose.
				if (previewPickBase == null || previewPickInv == null) {
					// The fallback matrix is a copy of the pose after scale, rotation and
					// centering. It maps pivot-relative block coords, hence the relative flag.
					previewPickBase = new Matrix4f(poseStack.m_85850_().m_252922_());
					previewPickInv = new Matrix4f(previewPickBase).invert();
					previewPickSpaceAbsolute = false;
				}

				// Pick bounds:
				//  - absolute pick-space: ABS block coords (dx,dy,dz)
				//  - relative pick-space: block coords relative to pivot
				if (previewPickSpaceAbsolute) {
					previewPickMinBX = minAbsX;
					previewPickMinBY = minAbsY;
					previewPickMinBZ = minAbsZ;
					previewPickMaxBX = maxAbsX;
					previewPickMaxBY = maxAbsY;
					previewPickMaxBZ = maxAbsZ;
				} else {
					// Relative bounds include the +1 block extent, so floor(min) and ceil(max)-1
					// give inclusive block indices. For example, X bounds -2.0..3.0 become blocks
					// -2..2.
					previewPickMinBX = Mth.m_14143_(minX);
					previewPickMinBY = Mth.m_14143_(minY);
					previewPickMinBZ = Mth.m_14143_(minZ);
					previewPickMaxBX = Mth.m_14167_(maxX) - 1;
					previewPickMaxBY = Mth.m_14167_(maxY) - 1;
					previewPickMaxBZ = Mth.m_14167_(maxZ) - 1;
				}

				ensurePreviewPickBlocks(cache, data, previewPickSpaceAbsolute);
			}
		} catch (Throwable ignored) {
			previewRayPickActive = false;
			previewPickBase = null;
			previewPickInv = null;
			previewPickSpaceAbsolute = false;
		}

		// Animate only when we're NOT currently editing limbs.
		// This keeps clicks/drags accurate.
		boolean animateLimbs = !limbEditEnabled;
		float t = 0f;
		if (animateLimbs) {
			t = getPreviewAnimTime(partialTicks);
		}

		// Wings "book" animation: chosen once so we can reliably detect whether a wing block is left or right.
		char previewWingsSideAxis = chooseSideAxisForBookFlap(limbWings);

		// Overlay data for limb bounds - use relative preview coordinates
		final Set<Long> limbBoundaryBlocks = animateLimbs ? buildLimbBoundaryPreview(
				buildAbsLimbBlockSetPreview(limbLeftArm),
				buildAbsLimbBlockSetPreview(limbRightArm),
				buildAbsLimbBlockSetPreview(limbLeftLeg),
				buildAbsLimbBlockSetPreview(limbRightLeg),
				buildAbsLimbBlockSetPreview(limbWings),
				buildAbsLimbBlockSetPreview(limbTail),
				buildAbsLimbBlockSetPreview(limbBreath)) : null;

		// The per-block pass runs only with cached render blocks and no ray picking; in every
		// other case the loop below parses data.blocks again.
		if (renderBlocks != null && !previewRayPickActive) {
			for (UnitRenderBlockCache.RenderBlock rb : renderBlocks) {
				BlockState state = rb.state;
				if (state == null || state.m_60795_())
					continue;

				int bx = rb.dx - data.pivotDx;
				int by = rb.dy - data.pivotDy;
				int bz = rb.dz - data.pivotDz;

				poseStack.m_85836_();

				// Limb animation preview: apply per-part rotation around pivot.
				if (animateLimbs) {
					// Breath is a separate check, not part of the else-if chain below, so a block
					// can both bob vertically and also swing with one other limb.
					if (isBlockInLimb(limbBreath, bx, by, bz)) {
						LimbPartState st = limbBreath;

						// Zero or negative speeds fall back to 0.6, so a bad value slows nothing
						// to a standstill.
						float idleSpeed = st.idleSpeed <= 0 ? 0.6f : st.idleSpeed;
						float walkSpeed = st.walkSpeed <= 0 ? 0.6f : st.walkSpeed;
						// Swing degrees become a vertical amplitude in blocks: the default 8° idle
						// gives 8/45*0.25 ≈ 0.044, and the default 28° walk gives 28/90*0.4 ≈
						// 0.124.
						float idleAmpBlocks = (st.idleSwingDeg / 45.0f) * 0.25f;
						float walkAmpBlocks = (st.walkSwingDeg / 90.0f) * 0.4f;
						if (Float.isNaN(idleAmpBlocks))
							idleAmpBlocks = 0;
						if (Float.isNaN(walkAmpBlocks))
							walkAmpBlocks = 0;
						// Without alwaysAnimate the walk term is damped to 60%.
						float sf = st.alwaysAnimate ? 1.0f : 0.6f;
						float y = Mth.m_14031_(t * 0.1f * idleSpeed + 0.0f) * idleAmpBlocks + Mth.m_14031_(t * 0.15f * walkSpeed + 0.0f)
								* walkAmpBlocks * sf;
						poseStack.m_252880_(0, y, 0);
					}
					LimbPartState st = null;
					float ang = 0f;
					float phase = 0f;

					// The first matching limb wins, so a block listed in two limbs uses the
					// earlier one. Right arm and left leg get a phase of π, so they swing against
					// left arm and right leg.
					if (isBlockInLimb(limbLeftArm, bx, by, bz)) {
						st = limbLeftArm;
						phase = 0f;
					} else if (isBlockInLimb(limbRightArm, bx, by, bz)) {
						st = limbRightArm;
						phase = (float) Math.PI;
					} else if (isBlockInLimb(limbLeftLeg, bx, by, bz)) {
						st = limbLeftLeg;
						phase = (float) Math.PI;
					} else if (isBlockInLimb(limbRightLeg, bx, by, bz)) {
						st = limbRightLeg;
						phase = 0f;
					} else if (isBlockInLimb(limbWings, bx, by, bz)) {
						st = limbWings;
						phase = 0f;
					} else if (isBlockInLimb(limbTail, bx, by, bz)) {
						// Tail animates as a whip: same base axis as other parts, but add a phase
						// offset based on distance from pivot so it ripples.
						st = limbTail;
						phase = 0f;
					}

					// A limb without a pivot does not rotate, even if it has blocks.
					if (st != null && st.hasPivot) {
						float extraPhase = 0f;
						if (st == limbTail) {
							int relX = bx - st.pivotX;
							int relY = by - st.pivotY;
							int relZ = bz - st.pivotZ;
							// The tail ripple uses Manhattan distance from the pivot. For a block
							// at (2,-1,0) relative to it, seg = 3 and the extra phase is 1.35 rad.
							int seg = Math.abs(relX) + Math.abs(relY) + Math.abs(relZ);
							extraPhase = seg * 0.45f;
						}
						ang = computePreviewLimbAngleDeg(st, t, phase + extraPhase);

						// Wings: show a "book" flap instead of a uniform swing.
						if (st == limbWings) {
							// Use the configured swing amplitude so UI sliders still matter.
							float dir = st.walkSwingDeg != 0f ? st.walkSwingDeg : st.idleSwingDeg;
							if (dir == 0f)
								dir = 1f;
							ang = Math.copySign(Math.abs(ang), dir);

							int sideCoord = (previewWingsSideAxis == 'Y') ? (by - st.pivotY)
									: (previewWingsSideAxis == 'Z' ? (bz - st.pivotZ) : (bx - st.pivotX));
							// A block level with the pivot on the side axis counts as the positive
							// side.
							float sideSign = sideCoord >= 0 ? 1.0f : -1.0f;

							// Mirror rotation for left side so both wings open symmetrically.
							ang *= sideSign;
						}

						// The pivot sits at the block's X/Z center and bottom Y, which matches the
						// per-block translate below. The translate, rotate, translate-back order
						// makes the rotation happen about that point.
						float px = st.pivotX + 0.5f;
						float py = (float) st.pivotY;
						float pz = st.pivotZ + 0.5f;
						poseStack.m_252880_(px, py, pz);
						mulPoseAxisDegrees(poseStack, st.axis, ang);
						poseStack.m_252880_(-px, -py, -pz);
					}
				}

				poseStack.m_85837_(bx + 0.5, by, bz + 0.5);

				// Track screen bounds for picking.
				addPickEntryForCurrentPose(poseStack, bx, by, bz);

				// Skip face culling if this block has limb boundary overlay
				long key = BlockPos.m_121882_(bx, by, bz);
				byte hiddenMask = rb.hiddenFacesMask;
				if (limbBoundaryBlocks != null && limbBoundaryBlocks.contains(key)) {
					// A mask of 0 draws every face of boundary blocks, even ones a neighbour would
					// normally hide.
					hiddenMask = 0; // Don't hide any faces for limb boundary blocks
				}

				if (!lightweightRendered) {
					UnitBlockRenderUtil.renderSingleBlockWithFaceCulling(
							blockRenderer, state, hiddenMask, false,
							poseStack, buffer, light, OverlayTexture.f_118083_);
				}

				// Every push in this loop needs this pop, or the pose leaks into the next block.
				poseStack.m_85849_();
			}
		} else {
			// fallback to the slower per-frame parsing path
			for (UnitBlockDef def : data.blocks) {
				if (def == null)
					continue;
				if (def.blockId == null || def.blockId.isEmpty())
					continue;

				BlockState state = MobCrafterAPI.buildBlockState(def);
				if (state == null || state.m_60795_())
					continue;

				int bx = def.dx - data.pivotDx;
				int by = def.dy - data.pivotDy;
				int bz = def.dz - data.pivotDz;

				poseStack.m_85836_();

				if (animateLimbs) {
					if (isBlockInLimb(limbBreath, bx, by, bz)) {
						LimbPartState st = limbBreath;

						float idleSpeed = st.idleSpeed <= 0 ? 0.6f : st.idleSpeed;
						float walkSpeed = st.walkSpeed <= 0 ? 0.6f : st.walkSpeed;
						float idleAmpBlocks = (st.idleSwingDeg / 45.0f) * 0.25f;
						float walkAmpBlocks = (st.walkSwingDeg / 90.0f) * 0.4f;
						if (Float.isNaN(idleAmpBlocks))
							idleAmpBlocks = 0;
						if (Float.isNaN(walkAmpBlocks))
							walkAmpBlocks = 0;
						float sf = st.alwaysAnimate ? 1.0f : 0.6f;
						float y = Mth.m_14031_(t * 0.1f * idleSpeed + 0.0f) * idleAmpBlocks + Mth.m_14031_(t * 0.15f * walkSpeed + 0.0f)
								* walkAmpBlocks * sf;
						poseStack.m_252880_(0, y, 0);
					}
					LimbPartState st = null;
					float ang = 0f;
					float phase = 0f;

					if (isBlockInLimb(limbLeftArm, bx, by, bz)) {
						st = limbLeftArm;
						phase = 0f;
					} else if (isBlockInLimb(limbRightArm, bx, by, bz)) {
						st = limbRightArm;
						phase = (float) Math.PI;
					} else if (isBlockInLimb(limbLeftLeg, bx, by, bz)) {
						st = limbLeftLeg;
						phase = (float) Math.PI;
					} else if (isBlockInLimb(limbRightLeg, bx, by, bz)) {
						st = limbRightLeg;
						phase = 0f;
					} else if (isBlockInLimb(limbWings, bx, by, bz)) {
						st = limbWings;
						phase = 0f;
					} else if (isBlockInLimb(limbTail, bx, by, bz)) {
						st = limbTail;
						phase = 0f;
					}

					if (st != null && st.hasPivot) {
						float extraPhase = 0f;
						if (st == limbTail) {
							int relX = bx - st.pivotX;
							int relY = by - st.pivotY;
							int relZ = bz - st.pivotZ;
							int seg = Math.abs(relX) + Math.abs(relY) + Math.abs(relZ);
							extraPhase = seg * 0.45f;
						}
						ang = computePreviewLimbAngleDeg(st, t, phase + extraPhase);

						if (st == limbWings) {
							// Use the configured swing amplitude so UI sliders still matter.
							float dir = st.walkSwingDeg != 0f ? st.walkSwingDeg : st.idleSwingDeg;
							if (dir == 0f)
								dir = 1f;
							ang = Math.copySign(Math.abs(ang), dir);

							// Mirror rotation for left side so both wings open symmetrically.
							int sideCoord = (previewWingsSideAxis == 'Y') ? (by - st.pivotY)
									: (previewWingsSideAxis == 'Z' ? (bz - st.pivotZ) : (bx - st.pivotX));
							float sideSign = sideCoord >= 0 ? 1.0f : -1.0f;
							ang *= sideSign;
						}

						float px = st.pivotX + 0.5f;
						float py = (float) st.pivotY;
						float pz = st.pivotZ + 0.5f;
						poseStack.m_252880_(px, py, pz);
						mulPoseAxisDegrees(poseStack, st.axis, ang);
						poseStack.m_252880_(-px, -py, -pz);
					}
				}

				poseStack.m_85837_(bx + 0.5, by, bz + 0.5);
				addPickEntryForCurrentPose(poseStack, bx, by, bz);
				if (!lightweightRendered) {
					blockRenderer.m_110912_(state, poseStack, buffer, light, OverlayTexture.f_118083_);
				}
				poseStack.m_85849_();
			}
		}

		if (!lightweightRendered && buffer != null) {
			buffer.m_109911_();
		}

		poseStack.m_85849_();

		// Draw selection overlays based on what we actually rendered.
		PickEntry hovered = findTopPick(latestMouseX, latestMouseY);
		LimbPartState cur = getSelectedLimbState();
		if (limbEditEnabled) {
			PickEntry pivotPick = null;
			if (previewRayPickActive) {
				if (cur != null && cur.hasPivot && previewPickBase != null) {
					try {
						// Draw the selected limb by projecting its rel-blocks (sampled when very large).
						if (cur.relBlockKeys != null && !cur.relBlockKeys.isEmpty()) {
							// In ray mode we don't store screen-space pickEntries, but we can still render the
							// selected limb as a tinted overlay so it's obvious what you're editing.
							final int MAX_RECTS = 4500;
							int sz = cur.relBlockKeys.size();
							// Large limbs are sampled by taking every step-th key, with step =
							// ceil(size / MAX_RECTS). 10,000 keys give step 3, which draws about
							// 3,334 rectangles.
							int step = sz > MAX_RECTS ? (sz + MAX_RECTS - 1) / MAX_RECTS : 1;
							int i = 0;
							for (long rk : cur.relBlockKeys) {
								if (step > 1 && (i++ % step) != 0)
									continue;
								int rx = BlockPos.m_121983_(rk);
								int ry = BlockPos.m_122008_(rk);
								int rz = BlockPos.m_122015_(rk);
								// Limb keys are relative to the limb pivot. Adding the pivot gives
								// unit-pivot-relative coords, and adding the unit pivot on top
								// gives absolute coords.
								int bx = cur.pivotX + rx;
								int by = cur.pivotY + ry;
								int bz = cur.pivotZ + rz;
								PickEntry pe;
								if (previewPickSpaceAbsolute) {
									int ax = data.pivotDx + bx;
									int ay = data.pivotDy + by;
									int az = data.pivotDz + bz;
									pe = projectBlockPickEntry(previewPickBase, ax, ay, az, bx, by, bz);
								} else {
									pe = projectBlockPickEntry(previewPickBase, bx, by, bz);
								}
								if (pe != null) {
									// Pick rectangles are inclusive, and the fill's far edge is
									// exclusive, hence the +1.
									guiGraphics.m_280509_(pe.minX, pe.minY, pe.maxX + 1, pe.maxY + 1, 0x8000FF00);
								}
							}
						}
					} catch (Throwable ignored) {
					}
					// Pivot
					if (previewPickSpaceAbsolute) {
						int ax = data.pivotDx + cur.pivotX;
						int ay = data.pivotDy + cur.pivotY;
						int az = data.pivotDz + cur.pivotZ;
						pivotPick = projectBlockPickEntry(previewPickBase, ax, ay, az, cur.pivotX, cur.pivotY, cur.pivotZ);
					} else {
						pivotPick = projectBlockPickEntry(previewPickBase, cur.pivotX, cur.pivotY, cur.pivotZ);
					}
					if (pivotPick != null) {
						guiGraphics.m_280509_(pivotPick.minX, pivotPick.minY, pivotPick.maxX + 1, pivotPick.maxY + 1, 0x80FF00FF);
					}
				}
			} else {
				for (PickEntry e : pickEntries) {
					// Selected limb blocks
					if (isBlockInSelectedLimb(e.blockX, e.blockY, e.blockZ)) {
						guiGraphics.m_280509_(e.minX, e.minY, e.maxX + 1, e.maxY + 1, 0x8000FF00);
					}
					// Pivot
					if (cur != null && cur.hasPivot && e.blockX == cur.pivotX && e.blockY == cur.pivotY && e.blockZ == cur.pivotZ) {
						guiGraphics.m_280509_(e.minX, e.minY, e.maxX + 1, e.maxY + 1, 0x80FF00FF);
						pivotPick = e;
					}
				}
			}

			// Show a visible 2D pivot marker when we have a pivot,
			// with a cross through it to make it easier to understand what we'll rotate around.
			if (pivotPick != null) {
				// The pivot marker sits at the integer center of its pick rectangle, and the cross
				// spans the whole preview box.
				int cx = (pivotPick.minX + pivotPick.maxX) / 2;
				int cy = (pivotPick.minY + pivotPick.maxY) / 2;
				int col = 0xA0FF0000; // alpha + red
				// 2D cross through the pivot inside the preview box.
				guiGraphics.m_280509_(previewBoxX, cy, previewBoxX + previewBoxW, cy + 1, col);
				guiGraphics.m_280509_(cx, previewBoxY, cx + 1, previewBoxY + previewBoxH, col);
				// Strong marker.
				guiGraphics.m_280509_(cx - 2, cy, cx + 3, cy + 1, 0xFFFF0000);
				guiGraphics.m_280509_(cx, cy - 2, cx + 1, cy + 3, 0xFFFF0000);
			}
		}
		// Hover highlight on top
		if (hovered != null) {
			guiGraphics.m_280509_(hovered.minX, hovered.minY, hovered.maxX + 1, hovered.maxY + 1, 0x80FFFF00);
		}

		// Preview overlays (rendered last so they can't be hidden by block rendering)
		if (previewOverlay == PreviewOverlay.PROJECTILE_ORIGIN && previewPickBase != null) {
			// Text in the launch field takes precedence, with the stored offset as the fallback
			// value.
			float loX = previewLaunchXField != null ? parseFloatOr(data.projectileLaunchOffsetX, previewLaunchXField.m_94155_())
					: data.projectileLaunchOffsetX;
			float loY = previewLaunchYField != null ? parseFloatOr(data.projectileLaunchOffsetY, previewLaunchYField.m_94155_())
					: data.projectileLaunchOffsetY;
			float loZ = previewLaunchZField != null ? parseFloatOr(data.projectileLaunchOffsetZ, previewLaunchZField.m_94155_())
					: data.projectileLaunchOffsetZ;
			// Launch point = pivot + offset.
			float gx = (data.pivotDx + loX);
			float gy = (data.pivotDy + loY);
			float gz = (data.pivotDz + loZ);
			if (previewPickSpaceAbsolute) {
			}
			int[] sc = projectFloatPointToScreen(previewPickBase, gx, gy, gz);
			if (sc != null) {
				drawOverlayMarkerCross(guiGraphics, sc[0], sc[1], 0xFFFF6600, 0xFFFF8800);
			}
		}

		if (previewOverlay == PreviewOverlay.SEAT_EDITOR && previewPickBase != null && !previewEditSeats.isEmpty()) {
			// Colors repeat every four seats.
			int[] seatColors = {0xFF00AAFF, 0xFF00FF88, 0xFFFFDD00, 0xFFFF44AA};
			for (int si = 0; si < previewEditSeats.size(); si++) {
				UnitMountSeatDef seat = previewEditSeats.get(si);
				float gx = (data.pivotDx + seat.x);
				float gy = (data.pivotDy + seat.y);
				float gz = (data.pivotDz + seat.z);
				int[] sc = projectFloatPointToScreen(previewPickBase, gx, gy, gz);
				if (sc != null) {
					// The selected seat gets a larger diamond with a white second color.
					boolean selected = (si == previewSelectedSeatIndex);
					int col = seatColors[si % seatColors.length];
					if (selected) {
						drawOverlayMarkerDiamond(guiGraphics, sc[0], sc[1], 5, col, 0xFFFFFFFF);
					} else {
						drawOverlayMarkerDiamond(guiGraphics, sc[0], sc[1], 3, col, col);
					}
				}
			}
		}
	}


}
