package net.mcreator.mobcrafter.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import javax.annotation.Nullable;
import net.mcreator.mobcrafter.client.renderer.UnitRenderBlockCache;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {
	private int previewBoxX;
	private int previewBoxY;
	private int previewBoxW;
	private int previewBoxH;
	private LimbPart limbPart = LimbPart.LEFT_ARM;

	/**
	 * Key for a pivot-relative block offset; equals and hashCode use all three coordinates, so the
	 * same offset added twice is stored once.
	 */
	private static final class RelPosKey {
		final int x;
		final int y;
		final int z;

		RelPosKey(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (!(o instanceof RelPosKey)) {
				return false;
			} else {
				RelPosKey other = (RelPosKey)o;
				return this.x == other.x && this.y == other.y && this.z == other.z;
			}
		}

		public int hashCode() {
			int result = Integer.hashCode(this.x);
			result = 31 * result + Integer.hashCode(this.y);
			result = 31 * result + Integer.hashCode(this.z);
			return result;
		}
	}

	/**
	 * Per-limb editor state. The field initialisers and clear() hold the same defaults, so a
	 * default changed in one place must change in the other.
	 */
	private static final class LimbPartState {
		boolean hasPivot = false;
		int pivotX;
		int pivotY;
		int pivotZ;
		String axis = "X";
		float walkSwingDeg = 28.0F;
		float idleSwingDeg = 8.0F;
		boolean alwaysAnimate = false;
		float idleSpeed = 0.4F;
		float walkSpeed = 0.6F;
		final Set<RelPosKey> blocks = new HashSet<>();
		final Set<Long> relBlockKeys = new HashSet<>();

		void clear() {
			this.hasPivot = false;
			this.pivotZ = 0;
			this.pivotY = 0;
			this.pivotX = 0;
			this.axis = "X";
			this.walkSwingDeg = 28.0F;
			this.idleSwingDeg = 8.0F;
			this.alwaysAnimate = false;
			this.idleSpeed = 0.4F;
			this.walkSpeed = 0.6F;
			this.blocks.clear();
			this.relBlockKeys.clear();
		}
	}

	private final LimbPartState limbLeftArm = new LimbPartState();
	private final LimbPartState limbRightArm = new LimbPartState();
	private final LimbPartState limbLeftLeg = new LimbPartState();
	private final LimbPartState limbRightLeg = new LimbPartState();
	private final LimbPartState limbWings = new LimbPartState();
	private final LimbPartState limbTail = new LimbPartState();
	private final LimbPartState limbBreath = new LimbPartState();

	private static final class PickEntry {
		final int blockX;
		final int blockY;
		final int blockZ;
		final int minX;
		final int minY;
		final int maxX;
		final int maxY;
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
			return mx >= this.minX && mx <= this.maxX && my >= this.minY && my <= this.maxY;
		}
	}

	/**
	 * While this list holds entries, findTopPick uses only them and never tries the ray pick.
	 */
	private final List<PickEntry> pickEntries = new ArrayList<>();
	private boolean previewRayPickActive = false;
	@Nullable
	private Matrix4f previewPickBase;
	@Nullable
	private Matrix4f previewPickInv;
	@Nullable
	private LongOpenHashSet previewPickBlocks;
	private boolean previewPickSpaceAbsolute = false;
	private int previewPickBlocksFingerprint = Integer.MIN_VALUE;
	private boolean previewPickBlocksAbsSpace = false;
	private int previewPickMinBX;
	private int previewPickMinBY;
	private int previewPickMinBZ;
	private int previewPickMaxBX;
	private int previewPickMaxBY;
	private int previewPickMaxBZ;
	private int previewPickLastMx = Integer.MIN_VALUE;
	private int previewPickLastMy = Integer.MIN_VALUE;
	@Nullable
	private PickEntry previewPickLast;

	/**
	 * Each LimbPart constant maps to its own state field; a new constant needs its own case here.
	 */
	private LimbPartState getSelectedLimbState() {
		LimbPartState state;
		switch (this.limbPart) {
			case LEFT_ARM -> state = this.limbLeftArm;
			case RIGHT_ARM -> state = this.limbRightArm;
			case LEFT_LEG -> state = this.limbLeftLeg;
			case RIGHT_LEG -> state = this.limbRightLeg;
			case WINGS -> state = this.limbWings;
			case TAIL -> state = this.limbTail;
			case BREATH -> state = this.limbBreath;
			default -> throw new IncompatibleClassChangeError();
		}

		return state;
	}

	// Width and height of the box after rotating it by yaw, then pitch, around (cx, cy, cz).
	private static float[] computeRotatedExtents(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float cx, float cy, float cz, float yawDeg, float pitchDeg) {
		float yaw = (float)Math.toRadians((double)yawDeg);
		float pitch = (float)Math.toRadians((double)pitchDeg);
		float cosY = (float)Math.cos((double)yaw);
		float sinY = (float)Math.sin((double)yaw);
		float cosP = (float)Math.cos((double)pitch);
		float sinP = (float)Math.sin((double)pitch);
		float rMinX = Float.POSITIVE_INFINITY;
		float rMinY = Float.POSITIVE_INFINITY;
		float rMaxX = Float.NEGATIVE_INFINITY;
		float rMaxY = Float.NEGATIVE_INFINITY;

		// A 2 x 3 x 4 box at yaw 0 and pitch 0 gives {2, 3}; at yaw 90 the width becomes the z
		// depth, about {4, 3}. Pitch uses z after yaw, so it tilts the already turned box.
		for(int xi = 0; xi < 2; ++xi) {
			float x = (xi == 0 ? minX : maxX) - cx;

			for(int yi = 0; yi < 2; ++yi) {
				float y = (yi == 0 ? minY : maxY) - cy;

				for(int zi = 0; zi < 2; ++zi) {
					float z = (zi == 0 ? minZ : maxZ) - cz;
					float x1 = x * cosY + z * sinY;
					float z1 = -x * sinY + z * cosY;
					float y1 = y;
					float y2 = y1 * cosP - z1 * sinP;
					rMinX = Math.min(rMinX, x1);
					rMaxX = Math.max(rMaxX, x1);
					rMinY = Math.min(rMinY, y2);
					rMaxY = Math.max(rMaxY, y2);
				}
			}
		}

		return new float[]{rMaxX - rMinX, rMaxY - rMinY};
	}

	/**
	 * Adds the pivot back to the limb's relative offsets. Returns null, not an empty set, when the
	 * limb is null, has no pivot or has no blocks; null offsets are skipped.
	 */
	private static HashSet<Long> buildAbsLimbBlockSetPreview(LimbPartState limb) {
		if (limb != null && limb.hasPivot && limb.blocks != null && !limb.blocks.isEmpty()) {
			HashSet<Long> s = new HashSet<>(Math.max(16, limb.blocks.size() * 2));

			for(RelPosKey p : limb.blocks) {
				if (p != null) {
					int x = limb.pivotX + p.x;
					int y = limb.pivotY + p.y;
					int z = limb.pivotZ + p.z;
					s.add(BlockPos.m_121882_(x, y, z));
				}
			}

			return s;
		} else {
			return null;
		}
	}

	// Limb blocks plus their six face neighbours.
	private static Set<Long> buildLimbBoundaryPreview(Set<Long>... limbSets) {
		int approx = 0;
		boolean any = false;
		if (limbSets != null) {
			for(Set<Long> s : limbSets) {
				if (s != null && !s.isEmpty()) {
					approx += s.size();
					any = true;
				}
			}
		}

		// Null when every set is null or empty, so callers get null rather than an empty set.
		if (!any) {
			return null;
		} else {
			// Each block contributes itself and six neighbours, seven keys; one block yields 7
			// keys, two face-adjacent blocks yield 12.
			HashSet<Long> out = new HashSet<>(Math.max(64, approx * 8));
			if (limbSets != null) {
				for(Set<Long> s : limbSets) {
					if (s != null) {
						for(Long l : s) {
							long k = l;
							out.add(k);
							int x = BlockPos.m_121983_(k);
							int y = BlockPos.m_122008_(k);
							int z = BlockPos.m_122015_(k);
							out.add(BlockPos.m_121882_(x + 1, y, z));
							out.add(BlockPos.m_121882_(x - 1, y, z));
							out.add(BlockPos.m_121882_(x, y + 1, z));
							out.add(BlockPos.m_121882_(x, y - 1, z));
							out.add(BlockPos.m_121882_(x, y, z + 1));
							out.add(BlockPos.m_121882_(x, y, z - 1));
						}
					}
				}
			}

			return out;
		}
	}

	/**
	 * Records the screen rectangle of the block drawn at the pose stack's current transform; the
	 * matrix is copied, so the stack is left unchanged.
	 */
	private void addPickEntryForCurrentPose(PoseStack poseStack, int bx, int by, int bz) {
		float minSX = Float.POSITIVE_INFINITY;
		float minSY = Float.POSITIVE_INFINITY;
		float maxSX = Float.NEGATIVE_INFINITY;
		float maxSY = Float.NEGATIVE_INFINITY;
		// The largest transformed z of the eight corners is kept; findTopPick treats a larger
		// value as nearer.
		float maxDepth = Float.NEGATIVE_INFINITY;
		Matrix4f m = new Matrix4f(poseStack.m_85850_().m_252922_());

		// Project the eight corners of the unit block to get its screen rectangle.
		for(int xi = 0; xi < 2; ++xi) {
			// Corners span -0.5..0.5 on x and z and 0..1 on y: a unit cell centred horizontally on
			// the origin and resting on it.
			float x = xi == 0 ? -0.5F : 0.5F;

			for(int yi = 0; yi < 2; ++yi) {
				float y = yi == 0 ? 0.0F : 1.0F;

				for(int zi = 0; zi < 2; ++zi) {
					float z = zi == 0 ? -0.5F : 0.5F;
					Vector3f v = new Vector3f(x, y, z);
					m.transformPosition(v);
					minSX = Math.min(minSX, v.x);
					minSY = Math.min(minSY, v.y);
					maxSX = Math.max(maxSX, v.x);
					maxSY = Math.max(maxSY, v.y);
					maxDepth = Math.max(maxDepth, v.z);
				}
			}
		}

		// Only the x values are checked; a non-finite projection adds no entry.
		if (Float.isFinite(minSX) && Float.isFinite(maxSX)) {
			int iMinX = Mth.m_14143_(minSX);
			int iMinY = Mth.m_14143_(minSY);
			int iMaxX = Mth.m_14167_(maxSX);
			int iMaxY = Mth.m_14167_(maxSY);
			// Each edge goes through Mth.m_14045_ with the preview box's first and last pixel; a
			// box at x 10 with width 100 gives 10 and 109.
			iMinX = Mth.m_14045_(iMinX, this.previewBoxX, this.previewBoxX + this.previewBoxW - 1);
			iMaxX = Mth.m_14045_(iMaxX, this.previewBoxX, this.previewBoxX + this.previewBoxW - 1);
			iMinY = Mth.m_14045_(iMinY, this.previewBoxY, this.previewBoxY + this.previewBoxH - 1);
			iMaxY = Mth.m_14045_(iMaxY, this.previewBoxY, this.previewBoxY + this.previewBoxH - 1);
			this.pickEntries.add(new PickEntry(bx, by, bz, iMinX, iMinY, iMaxX, iMaxY, maxDepth));
		}
	}

	private PickEntry findTopPick(int mx, int my) {
		if (!this.pickEntries.isEmpty()) {
			PickEntry best = null;
			float bestDepth = Float.NEGATIVE_INFINITY;

			for(PickEntry e : this.pickEntries) {
				// Strict greater-than keeps the earliest of several entries at equal depth.
				if (e.contains(mx, my) && e.depth > bestDepth) {
					bestDepth = e.depth;
					best = e;
				}
			}

			return best;
		} else if (this.previewRayPickActive && this.previewPickInv != null && this.previewPickBase != null && this.previewPickBlocks != null) {
			// Reuses the last hit for an unchanged mouse position; a miss is stored as null, is
			// never reused and is recomputed on every call.
			if (mx == this.previewPickLastMx && my == this.previewPickLastMy && this.previewPickLast != null) {
				return this.previewPickLast;
			} else {
				PickEntry p = this.rayPickBlock(mx, my);
				this.previewPickLastMx = mx;
				this.previewPickLastMy = my;
				this.previewPickLast = p;
				return p;
			}
		} else {
			return null;
		}
	}

	/**
	 * Rebuilds the ray-pick block set only when the cache fingerprint or the coordinate space
	 * changes.
	 */
	private void ensurePreviewPickBlocks(UnitRenderBlockCache.CacheEntry cache, UnitData data, boolean absSpace) {
		if (cache != null && data != null) {
			int fp = cache.getFingerprint();
			if (this.previewPickBlocks != null && this.previewPickBlocksFingerprint == fp && this.previewPickBlocksAbsSpace == absSpace) {
				return;
			}

			List<UnitRenderBlockCache.RenderBlock> rbs = cache.getRenderBlocks();
			if (rbs != null && !rbs.isEmpty()) {
				LongOpenHashSet s = new LongOpenHashSet(Math.max(16, rbs.size() * 2));
				int px = data.pivotDx;
				int py = data.pivotDy;
				int pz = data.pivotDz;

				for(UnitRenderBlockCache.RenderBlock rb : rbs) {
					// Null entries, null states and states for which m_60795_ holds are left out
					// and so can never be hit.
					if (rb != null && rb.state != null && !rb.state.m_60795_()) {
						// Absolute space keeps the cache's dx, dy and dz as they are; otherwise
						// keys are made relative to the unit's pivot offset.
						if (absSpace) {
							s.add(BlockPos.m_121882_(rb.dx, rb.dy, rb.dz));
						} else {
							int bx = rb.dx - px;
							int by = rb.dy - py;
							int bz = rb.dz - pz;
							s.add(BlockPos.m_121882_(bx, by, bz));
						}
					}
				}

				this.previewPickBlocks = s;
				this.previewPickBlocksFingerprint = fp;
				this.previewPickBlocksAbsSpace = absSpace;
				// The old hit belongs to the previous block set, so the per-mouse cache is reset
				// with it.
				this.previewPickLast = null;
				this.previewPickLastMx = Integer.MIN_VALUE;
				this.previewPickLastMy = Integer.MIN_VALUE;
			} else {
				// With no render blocks the set is null; the early return needs a non-null set, so
				// the next call rebuilds again.
				this.previewPickBlocks = null;
				this.previewPickBlocksFingerprint = fp;
			}
		}
	}

	// Unprojects the mouse position into a ray, clips it to the pick bounds and walks the voxel grid.
	@Nullable
	private PickEntry rayPickBlock(int mx, int my) {
		if (this.previewPickInv != null && this.previewPickBase != null && this.previewPickBlocks != null && !this.previewPickBlocks.isEmpty()) {
			UnitData data = this.getSelectedUnit();
			if (data == null) {
				return null;
			} else {
				// Screen z 0 and 1000 are unprojected; t runs 0..1 along that segment, which is
				// why tEnter and tExit start at 0 and 1.
				Vector3f p0 = new Vector3f((float)mx, (float)my, 0.0F);
				Vector3f p1 = new Vector3f((float)mx, (float)my, 1000.0F);

				// Any failure in the inverse transform counts as no hit.
				try {
					this.previewPickInv.transformPosition(p0);
					this.previewPickInv.transformPosition(p1);
				} catch (Throwable ignored) {
					return null;
				}

				float dirX = p1.x - p0.x;
				float dirY = p1.y - p0.y;
				float dirZ = p1.z - p0.z;
				float dirLen2 = dirX * dirX + dirY * dirY + dirZ * dirZ;
				// A near-zero direction, such as both points mapping to the same spot, gives no
				// ray to walk.
				if (!(dirLen2 > 1.0E-8F)) {
					return null;
				} else {
					float minX = (float)this.previewPickMinBX;
					float minY = (float)this.previewPickMinBY;
					float minZ = (float)this.previewPickMinBZ;
					// Bounds are block indices, so the far face is max + 1: cells min..max cover
					// [min, max + 1).
					float maxX = (float)(this.previewPickMaxBX + 1);
					float maxY = (float)(this.previewPickMaxBY + 1);
					float maxZ = (float)(this.previewPickMaxBZ + 1);
					float tEnter = 0.0F;
					float tExit = 1.0F;
					BiFunction<Float, Float, float[]> slab = (p, d) -> {
						if (d == 0.0F) {
							return new float[]{Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY};
						} else {
							float inv1 = 1.0F / d;
							return new float[]{inv1, p};
						}
					};
					float inv;
					float t0;
					float t1;
					// A ray parallel to this slab can only hit if its origin already lies between
					// the faces.
					if (dirX == 0.0F) {
						if (p0.x < minX || p0.x > maxX) {
							return null;
						}
					} else {
						inv = 1.0F / dirX;
						t0 = (minX - p0.x) * inv;
						t1 = (maxX - p0.x) * inv;
						// Swap so t0 is the near face when the direction is negative.
						if (t0 > t1) {
							float tmp = t0;
							t0 = t1;
							t1 = tmp;
						}

						tEnter = Math.max(tEnter, t0);
						tExit = Math.min(tExit, t1);
						if (tEnter > tExit) {
							return null;
						}
					}

					if (dirY == 0.0F) {
						if (p0.y < minY || p0.y > maxY) {
							return null;
						}
					} else {
						inv = 1.0F / dirY;
						t0 = (minY - p0.y) * inv;
						t1 = (maxY - p0.y) * inv;
						if (t0 > t1) {
							float tmp = t0;
							t0 = t1;
							t1 = tmp;
						}

						tEnter = Math.max(tEnter, t0);
						tExit = Math.min(tExit, t1);
						if (tEnter > tExit) {
							return null;
						}
					}

					if (dirZ == 0.0F) {
						if (p0.z < minZ || p0.z > maxZ) {
							return null;
						}
					} else {
						inv = 1.0F / dirZ;
						t0 = (minZ - p0.z) * inv;
						t1 = (maxZ - p0.z) * inv;
						if (t0 > t1) {
							float tmp = t0;
							t0 = t1;
							t1 = tmp;
						}

						tEnter = Math.max(tEnter, t0);
						tExit = Math.min(tExit, t1);
						if (tEnter > tExit) {
							return null;
						}
					}

					float sx = p0.x + dirX * tEnter;
					float sy = p0.y + dirY * tEnter;
					float sz = p0.z + dirZ * tEnter;
					int x = Mth.m_14143_(sx);
					int y = Mth.m_14143_(sy);
					int z = Mth.m_14143_(sz);
					int stepX = dirX > 0.0F ? 1 : (dirX < 0.0F ? -1 : 0);
					int stepY = dirY > 0.0F ? 1 : (dirY < 0.0F ? -1 : 0);
					int stepZ = dirZ > 0.0F ? 1 : (dirZ < 0.0F ? -1 : 0);
					// The t needed to cross one whole cell on each axis; with dirX 0.25 one cell
					// takes t 4.
					float tDeltaX = stepX == 0 ? Float.POSITIVE_INFINITY : Math.abs(1.0F / dirX);
					float tDeltaY = stepY == 0 ? Float.POSITIVE_INFINITY : Math.abs(1.0F / dirY);
					float tDeltaZ = stepZ == 0 ? Float.POSITIVE_INFINITY : Math.abs(1.0F / dirZ);
					// The next boundary is x + 1 when stepping up and x itself when stepping down.
					float nextBx = stepX > 0 ? (float)(x + 1) : (float)x;
					float nextBy = stepY > 0 ? (float)(y + 1) : (float)y;
					float nextBz = stepZ > 0 ? (float)(z + 1) : (float)z;
					float tMaxX = stepX == 0 ? Float.POSITIVE_INFINITY : (nextBx - sx) / dirX;
					float tMaxY = stepY == 0 ? Float.POSITIVE_INFINITY : (nextBy - sy) / dirY;
					float tMaxZ = stepZ == 0 ? Float.POSITIVE_INFINITY : (nextBz - sz) / dirZ;
					// Caps the walk length; running out of steps counts as no hit.
					int maxSteps = 8192;
					float t = tEnter;

					while(maxSteps-- > 0) {
						if (x < this.previewPickMinBX || x > this.previewPickMaxBX || y < this.previewPickMinBY || y > this.previewPickMaxBY || z < this.previewPickMinBZ || z > this.previewPickMaxBZ) {
							return null;
						}

						long key = BlockPos.m_121882_(x, y, z);
						if (this.previewPickBlocks.contains(key)) {
							// In absolute space the grid cell drives the projection, but the
							// returned coordinates are made relative to the pivot, so callers get
							// the same space as in relative mode.
							if (this.previewPickSpaceAbsolute) {
								int bx = x - data.pivotDx;
								int by = y - data.pivotDy;
								int bz = z - data.pivotDz;
								return this.projectBlockPickEntry(this.previewPickBase, x, y, z, bx, by, bz);
							}

							return this.projectBlockPickEntry(this.previewPickBase, x, y, z);
						}

						// On a tie the y or z branch wins, and on an x and z tie z is stepped.
						if (tMaxX < tMaxY) {
							if (tMaxX < tMaxZ) {
								x += stepX;
								t = tMaxX;
								tMaxX += tDeltaX;
							} else {
								z += stepZ;
								t = tMaxZ;
								tMaxZ += tDeltaZ;
							}
						} else if (tMaxY < tMaxZ) {
							y += stepY;
							t = tMaxY;
							tMaxY += tDeltaY;
						} else {
							z += stepZ;
							t = tMaxZ;
							tMaxZ += tDeltaZ;
						}

						// Past tExit the ray has left the clipped segment.
						if (t > tExit) {
							return null;
						}
					}

					return null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Projects grid cell (gridX, gridY, gridZ) but labels the entry with outBX, outBY and outBZ,
	 * so the drawn cell and the reported block can differ by the pivot offset.
	 */
	@Nullable
	private PickEntry projectBlockPickEntry(Matrix4f base, int gridX, int gridY, int gridZ, int outBX, int outBY, int outBZ) {
		if (base == null) {
			return null;
		} else {
			float minSX = Float.POSITIVE_INFINITY;
			float minSY = Float.POSITIVE_INFINITY;
			float maxSX = Float.NEGATIVE_INFINITY;
			float maxSY = Float.NEGATIVE_INFINITY;
			float maxDepth = Float.NEGATIVE_INFINITY;
			Matrix4f m = new Matrix4f(base);
			// The +0.5 on x and z moves the centred corner pattern onto cell [grid, grid + 1); y
			// needs no shift since corners already run 0..1.
			m.translate((float)gridX + 0.5F, (float)gridY, (float)gridZ + 0.5F);

			for(int xi = 0; xi < 2; ++xi) {
				float x = xi == 0 ? -0.5F : 0.5F;

				for(int yi = 0; yi < 2; ++yi) {
					float y = yi == 0 ? 0.0F : 1.0F;

					for(int zi = 0; zi < 2; ++zi) {
						float z = zi == 0 ? -0.5F : 0.5F;
						Vector3f v = new Vector3f(x, y, z);
						m.transformPosition(v);
						minSX = Math.min(minSX, v.x);
						minSY = Math.min(minSY, v.y);
						maxSX = Math.max(maxSX, v.x);
						maxSY = Math.max(maxSY, v.y);
						maxDepth = Math.max(maxDepth, v.z);
					}
				}
			}

			if (Float.isFinite(minSX) && Float.isFinite(maxSX)) {
				int iMinX = Mth.m_14143_(minSX);
				int iMinY = Mth.m_14143_(minSY);
				int iMaxX = Mth.m_14167_(maxSX);
				int iMaxY = Mth.m_14167_(maxSY);
				iMinX = Mth.m_14045_(iMinX, this.previewBoxX, this.previewBoxX + this.previewBoxW - 1);
				iMaxX = Mth.m_14045_(iMaxX, this.previewBoxX, this.previewBoxX + this.previewBoxW - 1);
				iMinY = Mth.m_14045_(iMinY, this.previewBoxY, this.previewBoxY + this.previewBoxH - 1);
				iMaxY = Mth.m_14045_(iMaxY, this.previewBoxY, this.previewBoxY + this.previewBoxH - 1);
				// Null when a minimum passes its maximum after the bounds step.
				return iMinX <= iMaxX && iMinY <= iMaxY ? new PickEntry(outBX, outBY, outBZ, iMinX, iMinY, iMaxX, iMaxY, maxDepth) : null;
			} else {
				return null;
			}
		}
	}

	@Nullable
	private PickEntry projectBlockPickEntry(Matrix4f base, int bx, int by, int bz) {
		return this.projectBlockPickEntry(base, bx, by, bz, bx, by, bz);
	}

	private boolean isBlockInSelectedLimb(int bx, int by, int bz) {
		return isBlockInLimb(this.getLimbState(this.limbPart), bx, by, bz);
	}

	/**
	 * Screen position of the centre of the cell whose minimum corner is (fx, fy, fz), rounded to
	 * whole pixels; null if the projection is not finite.
	 */
	@Nullable
	private int[] projectFloatPointToScreen(Matrix4f base, float fx, float fy, float fz) {
		if (base == null) {
			return null;
		} else {
			Matrix4f m = new Matrix4f(base);
			m.translate(fx + 0.5F, fy + 0.5F, fz + 0.5F);
			Vector3f v = new Vector3f(0.0F, 0.0F, 0.0F);
			m.transformPosition(v);
			if (Float.isFinite(v.x) && Float.isFinite(v.y)) {
				int sx = Math.round(v.x);
				int sy = Math.round(v.y);
				return new int[]{sx, sy};
			} else {
				return null;
			}
		}
	}
}
