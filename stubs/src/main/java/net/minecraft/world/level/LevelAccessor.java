// Stand-in for Minecraft (host, not rebuilt): a level that can be changed.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends LevelReader {
	boolean m_7731_(BlockPos pos, BlockState state, int flags);

	/** scheduleTick for a fluid: fluids do not flow here */
	default void m_186469_(BlockPos pos, Fluid fluid, int delay) {
	}
}
