// Stand-in for Minecraft (host, not rebuilt): glass: see-through, light passes.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class GlassBlock extends Block {
	public GlassBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public boolean m_7923_(BlockState state) {
		return true;
	}
}
