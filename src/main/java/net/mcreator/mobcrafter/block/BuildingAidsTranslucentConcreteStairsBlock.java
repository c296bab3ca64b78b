/*
 * Stairs that hide a face against another stair of this class only when the neighbour's touching
 * side fully covers that face. Both shapes are computed at the origin in an empty level, reduced
 * to their faces on the shared side, and compared. Any uncovered area falls back to the parent
 * rule. updateShape also pushes a client redraw when the state changes.
 */
package net.mcreator.mobcrafter.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BuildingAidsTranslucentConcreteStairsBlock extends StairBlock {

    public BuildingAidsTranslucentConcreteStairsBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(baseState, properties);
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacentBlockState, Direction side) {
        // Skip this face when the neighbouring stair's opposite face fully covers it.
        if (!(adjacentBlockState.m_60734_() instanceof BuildingAidsTranslucentConcreteStairsBlock)) {
            return super.m_6104_(state, adjacentBlockState, side);
        }

        // The occlusion shape depends only on the state, so it is computed at the origin. When it
        // is empty, the full shape is used instead.
        VoxelShape myShape = state.m_60768_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        if (myShape.m_83281_()) myShape = state.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);

        VoxelShape otherShape = adjacentBlockState.m_60768_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        if (otherShape.m_83281_()) otherShape = adjacentBlockState.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);

        VoxelShape myFace = Shapes.m_83121_(myShape, side);
        // The neighbour touches this block with its opposite side, so its face is taken on the
        // reversed direction.
        VoxelShape otherFace = Shapes.m_83121_(otherShape, side.m_122424_());
        // An empty face on either side leaves nothing to compare.
        if (myFace.m_83281_() || otherFace.m_83281_()) {
            return super.m_6104_(state, adjacentBlockState, side);
        }

        // True means part of this face is not covered by the neighbour -> face is rendered.
        boolean myHasUncoveredArea = Shapes.m_83157_(myFace, otherFace, BooleanOp.f_82685_);
        if (!myHasUncoveredArea) {
            return true;
        }

        return super.m_6104_(state, adjacentBlockState, side);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos pos, BlockPos facingPos) {
        BlockState updated = super.m_7417_(state, facing, facingState, level, pos, facingPos);
        // Force a client-side visual refresh whenever the state changes.
        if (updated != state && level instanceof Level l && l.f_46443_) {
            // Flag 3 is sent only on the client, so the changed stair shape is redrawn.
            l.m_7260_(pos, state, updated, 3);
        }
        return updated;
    }
}
