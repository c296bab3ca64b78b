/*
 * A flat square panel, 12 by 12 pixels and 2 thick, that attaches to a floor, ceiling or wall and
 * can hold water. Placement takes the attach face and horizontal facing from the face-attached
 * parent and then records whether the target position already holds water. The shape is chosen by
 * face first, and the facing is used only for wall placement. A waterlogged state reports source
 * water and schedules a water tick on each neighbour update so the water keeps flowing.
 */
package net.mcreator.mobcrafter.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BuildingAidsSquarePanelBlock extends FaceAttachedHorizontalDirectionalBlock implements SimpleWaterloggedBlock {
    /**
     * FACE and FACING reuse the parent's own properties, so the parent's placement and survival
     * logic fills and reads them.
     */
    public static final EnumProperty<AttachFace> FACE = FaceAttachedHorizontalDirectionalBlock.f_53179_;
    public static final DirectionProperty FACING = FaceAttachedHorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged");

    /**
     * Box coordinates are in pixels from 0 to 16: FLOOR spans 2..14 on x and z and 0..2 on y,
     * which is a 12 by 12 plate lying on the bottom.
     */
    private static final VoxelShape FLOOR = Block.m_49796_(2, 0, 2, 14, 2, 14);
    private static final VoxelShape CEILING = Block.m_49796_(2, 14, 2, 14, 16, 14);
    /**
     * A wall plate sits on the edge opposite its facing: a NORTH-facing panel occupies z 14..16,
     * at the south edge of the cell.
     */
    private static final VoxelShape NORTH = Block.m_49796_(2, 2, 14, 14, 14, 16);
    private static final VoxelShape SOUTH = Block.m_49796_(2, 2, 0, 14, 14, 2);
    private static final VoxelShape WEST = Block.m_49796_(14, 2, 2, 16, 14, 14);
    private static final VoxelShape EAST = Block.m_49796_(0, 2, 2, 2, 14, 14);

    public BuildingAidsSquarePanelBlock(BlockBehaviour.Properties props) {
        // The given properties are changed so the panel does not hide the faces of its neighbours.
        super(props.m_60955_());
        // The default state is a dry panel on a wall, facing north. The state definition registers
        // all three properties, which setting them here requires.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACE, AttachFace.WALL).m_61124_(FACING, Direction.NORTH).m_61124_(WATERLOGGED, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        builder.m_61104_(FACE, FACING, WATERLOGGED);
    }

    @Override public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockState base = super.m_5573_(ctx);
        // The parent returns null when no valid attachment exists, and passing that on cancels the
        // placement.
        if (base == null) return null;
        FluidState fluid = ctx.m_43725_().m_6425_(ctx.m_8083_());
        // Only water counts, so any other fluid leaves the panel dry.
        boolean water = fluid.m_76152_() == Fluids.f_76193_;
        return base.m_61124_(WATERLOGGED, water);
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        AttachFace face = state.m_61143_(FACE);
        // Floor and ceiling panels use the same shape whatever their facing.
        if (face == AttachFace.FLOOR) return FLOOR;
        if (face == AttachFace.CEILING) return CEILING;
        Direction dir = state.m_61143_(FACING);
        return switch (dir) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // FACING only takes horizontal values, so this branch falls back to the north shape.
            default -> NORTH;
        };
    }

    /**
     * Skylight passes down through the panel in every state.
     */
    @Override public boolean m_7923_(BlockState state) { return true; }

    @Override public FluidState m_5888_(BlockState state) {
        // The water reported is a still source, not a falling one.
        if (state.m_61143_(WATERLOGGED)) return Fluids.f_76193_.m_76068_(false);
        return super.m_5888_(state);
    }

    @Override public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos pos, BlockPos facingPos) {
        if (state.m_61143_(WATERLOGGED)) {
            // The water tick is scheduled with water's own delay, so the contained water can
            // spread into neighbours that have just changed.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        return super.m_7417_(state, facing, facingState, level, pos, facingPos);
    }
}
