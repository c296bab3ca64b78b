// Stand-in for Minecraft (host, not rebuilt): something blocks can be read from.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
	BlockState m_8055_(BlockPos pos);

	/** getFluidState */
	default FluidState m_6425_(BlockPos pos) {
		return m_8055_(pos).m_60819_();
	}

	/** getBlockEntity: none here */
	default BlockEntity m_7702_(BlockPos pos) {
		return null;
	}

	/** getHeight, getMinBuildHeight */
	default int m_141928_() {
		return 384;
	}

	default int m_141937_() {
		return -64;
	}
}
