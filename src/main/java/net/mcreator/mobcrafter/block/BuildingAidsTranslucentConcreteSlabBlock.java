package net.mcreator.mobcrafter.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * A neighbour of this same block hides the shared face only when it covers the whole of that face.
 */
public class BuildingAidsTranslucentConcreteSlabBlock extends SlabBlock {
    public BuildingAidsTranslucentConcreteSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacentBlockState, Direction side) {
        // Faces between slabs of this same block are not rendered where the neighbour fully covers them
        if (adjacentBlockState.m_60734_() == this) {
            SlabType type = state.m_61143_(f_56353_);
            SlabType adjacentType = adjacentBlockState.m_61143_(f_56353_);
            boolean covered;
            if (side == Direction.UP) covered = type != SlabType.BOTTOM && adjacentType != SlabType.TOP;
            else if (side == Direction.DOWN) covered = type != SlabType.TOP && adjacentType != SlabType.BOTTOM;
            else covered = adjacentType == SlabType.DOUBLE || adjacentType == type;
            if (covered) return true;
        }
        return super.m_6104_(state, adjacentBlockState, side);
    }
}
