// Stand-in for Minecraft (host, not rebuilt): a chunk position, 16 by 16 blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Keeps only coordinates, packing and equality, while Minecraft's ChunkPos also gives block
 * bounds, distances and region positions.
 */
public class ChunkPos {
	public final int f_45578_, f_45579_;

	public ChunkPos(int x, int z) {
		f_45578_ = x;
		f_45579_ = z;
	}

	public ChunkPos(BlockPos pos) {
		this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
	}

	public ChunkPos(long packed) {
		this((int) packed, (int) (packed >>> 32));
	}

	/** asLong */
	public static long m_45589_(int x, int z) {
		return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
	}

	/** asLong(BlockPos) */
	public static long m_151388_(BlockPos pos) {
		return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
	}

	/** toLong */
	public long m_45588_() {
		return m_45589_(f_45578_, f_45579_);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(m_45588_());
	}

	@Override
	public String toString() {
		return "[" + f_45578_ + ", " + f_45579_ + "]";
	}
}
