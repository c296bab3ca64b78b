// Stand-in for Minecraft (host, not rebuilt): shapes as lists of boxes, and the face tests
// blocks use to hide faces between neighbours (sampled on a 16 by 16 grid).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Shapes {
	private static final VoxelShape EMPTY = new VoxelShape(List.of());
	private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

	/** empty */
	public static VoxelShape m_83040_() {
		return EMPTY;
	}

	/** block */
	public static VoxelShape m_83144_() {
		return BLOCK;
	}

	/** create: one box */
	public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
		return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
	}

	/**
	 * getFaceShape: the parts of the shape lying on the block's face toward the direction, as
	 * flat boxes in the face's two remaining axes (x and y of the returned boxes).
	 */
	public static VoxelShape m_83121_(VoxelShape shape, Direction side) {
		List<AABB> out = new ArrayList<>();
		for (AABB b : shape.m_83299_()) {
			double lo, hi;
			double[] uv;
			switch (side) {
				case DOWN, UP -> {
					lo = b.f_82289_;
					hi = b.f_82292_;
					uv = new double[] {b.f_82288_, b.f_82290_, b.f_82291_, b.f_82293_};
				}
				case NORTH, SOUTH -> {
					lo = b.f_82290_;
					hi = b.f_82293_;
					uv = new double[] {b.f_82288_, b.f_82289_, b.f_82291_, b.f_82292_};
				}
				default -> {
					lo = b.f_82288_;
					hi = b.f_82291_;
					uv = new double[] {b.f_82290_, b.f_82289_, b.f_82293_, b.f_82292_};
				}
			}
			boolean positive = side == Direction.UP || side == Direction.SOUTH || side == Direction.EAST;
			if (positive ? hi >= 1.0 : lo <= 0.0)
				out.add(new AABB(uv[0], uv[1], 0, uv[2], uv[3], 1));
		}
		return new VoxelShape(out);
	}

	/** joinIsNotEmpty: whether the operation leaves any area */
	public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 16; j++) {
				double u = (i + 0.5) / 16, v = (j + 0.5) / 16;
				if (op.m_82701_(covers(a, u, v), covers(b, u, v)))
					return true;
			}
		return false;
	}

	private static boolean covers(VoxelShape s, double u, double v) {
		for (AABB box : s.m_83299_())
			if (u >= box.f_82288_ && u < box.f_82291_ && v >= box.f_82289_ && v < box.f_82292_)
				return true;
		return false;
	}
}
