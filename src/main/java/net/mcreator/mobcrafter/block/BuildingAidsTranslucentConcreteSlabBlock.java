package net.mcreator.mobcrafter.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A neighbour of this same block hides the shared face whatever its slab type, even when it covers
 * only part of that face.
 */
public class BuildingAidsTranslucentConcreteSlabBlock extends SlabBlock {
    public BuildingAidsTranslucentConcreteSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacentBlockState, Direction side) {
        // Faces between slabs of this same block are not rendered
        if (adjacentBlockState.m_60734_() == this) return true;
        return super.m_6104_(state, adjacentBlockState, side);
    }
}
