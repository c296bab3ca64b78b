// Stand-in for Minecraft (host, not rebuilt): a block position, packed into a long as the game
// packs it (26 bits x, 26 bits z, 12 bits y).
package net.minecraft.core;

public class BlockPos extends Vec3i {
	public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
	private static final int XZ_BITS = 26, Y_BITS = 12;
	private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	/** A position that can be moved, to save making new ones in loops. */
	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() {
			super(0, 0, 0);
		}

		public MutableBlockPos(int x, int y, int z) {
			super(x, y, z);
		}

		/** set */
		public MutableBlockPos m_122178_(int x, int y, int z) {
			set(x, y, z);
			return this;
		}

		/** setWithOffset */
		public MutableBlockPos m_122159_(Vec3i pos, Direction d) {
			return m_122178_(pos.m_123341_() + d.m_122429_(), pos.m_123342_() + d.m_122430_(), pos.m_123343_() + d.m_122431_());
		}
	}

	/** containing: the block that holds the point */
	public static BlockPos m_274561_(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	/** above */
	public BlockPos m_7494_() {
		return m_7918_(0, 1, 0);
	}

	/** above(n) */
	public BlockPos m_6630_(int n) {
		return m_7918_(0, n, 0);
	}

	/** below */
	public BlockPos m_7495_() {
		return m_7918_(0, -1, 0);
	}

	/** offset */
	public BlockPos m_7918_(int dx, int dy, int dz) {
		return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
	}

	/** relative */
	public BlockPos m_121945_(Direction d) {
		return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_());
	}

	/** north, south, west, east */
	public BlockPos m_122012_() {
		return m_7918_(0, 0, -1);
	}

	public BlockPos m_122019_() {
		return m_7918_(0, 0, 1);
	}

	public BlockPos m_122024_() {
		return m_7918_(-1, 0, 0);
	}

	public BlockPos m_122029_() {
		return m_7918_(1, 0, 0);
	}

	/** asLong of coordinates */
	public static long m_121882_(int x, int y, int z) {
		return new BlockPos(x, y, z).m_121878_();
	}

	/** getX, getY, getZ of a packed position */
	public static int m_121983_(long packed) {
		return m_122022_(packed).m_123341_();
	}

	public static int m_122008_(long packed) {
		return m_122022_(packed).m_123342_();
	}

	public static int m_122015_(long packed) {
		return m_122022_(packed).m_123343_();
	}

	/** relative by n */
	public BlockPos m_5484_(Direction d, int n) {
		return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
	}

	/** asLong */
	public long m_121878_() {
		return ((m_123341_() & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((m_123343_() & XZ_MASK) << Y_BITS) | (m_123342_() & Y_MASK);
	}

	/** of(long) */
	public static BlockPos m_122022_(long packed) {
		int x = (int) (packed << 64 - XZ_BITS - Y_BITS - XZ_BITS >> 64 - XZ_BITS);
		int y = (int) (packed << 64 - Y_BITS >> 64 - Y_BITS);
		int z = (int) (packed << 64 - Y_BITS - XZ_BITS >> 64 - XZ_BITS);
		return new BlockPos(x, y, z);
	}
}
