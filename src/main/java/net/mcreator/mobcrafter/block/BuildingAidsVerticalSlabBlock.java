/*
 * A half-block slab standing against one of four sides that can merge into a full DOUBLE block and
 * hold water while single. TYPE stores which half is filled, or DOUBLE. Placement either turns an
 * existing single slab into DOUBLE or picks a half from the clicked face or the hit position.
 * Right-clicking with the slab's own item merges it on the server too. Shape, skylight and fluid
 * all follow TYPE, and DOUBLE is a full cube that blocks skylight and never reports water.
 */
package net.mcreator.mobcrafter.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BuildingAidsVerticalSlabBlock extends Block implements SimpleWaterloggedBlock {

    /**
     * Each constant serialises as its lowercase name, which becomes the state's type value.
     */
    public enum Type implements StringRepresentable {
        NORTH("north"), SOUTH("south"), WEST("west"), EAST("east"), DOUBLE("double");

        private final String name;

        Type(String name) { this.name = name; }

        @Override public String m_7912_() { return name; }

        /**
         * Up and down have no half, so they map to NORTH.
         */
        public static Type fromDirection(Direction dir) {
            return switch (dir) {
                case NORTH -> NORTH;
                case SOUTH -> SOUTH;
                case WEST -> WEST;
                case EAST -> EAST;
                default -> NORTH;
            };
        }

        public boolean isDouble() { return this == DOUBLE; }

        /**
         * Swaps the half for the opposite side, and DOUBLE stays DOUBLE.
         */
        public Type opposite() {
            return switch (this) {
                case NORTH -> SOUTH;
                case SOUTH -> NORTH;
                case WEST -> EAST;
                case EAST -> WEST;
                case DOUBLE -> DOUBLE;
            };
        }
    }

    public static final EnumProperty<Type> TYPE = EnumProperty.m_61587_("type", Type.class);
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged");

    /**
     * Each half is 8 pixels deep; NORTH fills z 0..8, the northern half of the cell.
     */
    private static final VoxelShape SHAPE_NORTH = Block.m_49796_(0, 0, 0, 16, 16, 8);
    private static final VoxelShape SHAPE_SOUTH = Block.m_49796_(0, 0, 8, 16, 16, 16);
    private static final VoxelShape SHAPE_WEST = Block.m_49796_(0, 0, 0, 8, 16, 16);
    private static final VoxelShape SHAPE_EAST = Block.m_49796_(8, 0, 0, 16, 16, 16);

    public BuildingAidsVerticalSlabBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state is a dry northern half.
        m_49959_(this.f_49792_.m_61090_().m_61124_(TYPE, Type.NORTH).m_61124_(WATERLOGGED, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        builder.m_61104_(TYPE, WATERLOGGED);
    }

    @Override public BlockState m_5573_(BlockPlaceContext ctx) {
        Level level = ctx.m_43725_();
        BlockPos pos = ctx.m_8083_();
        // The target position is read first because placing into this same block means merging
        // rather than creating a new slab.
        BlockState existing = level.m_8055_(pos);
        FluidState fluid = level.m_6425_(pos);
        boolean water = fluid.m_76152_() == Fluids.f_76193_;

        // If already this block, transform to DOUBLE.
        if (existing.m_60734_() == this) {
            Type cur = existing.m_61143_(TYPE);
            if (!cur.isDouble()) {
                // The merged block is always dry because a full cube cannot hold water. An
                // existing DOUBLE falls through to the normal choice below.
                return existing.m_61124_(TYPE, Type.DOUBLE).m_61124_(WATERLOGGED, false);
            }
        }

        Direction face = ctx.m_43719_();
        Direction playerDir = ctx.m_8125_();

        Type placeType;
        // Clicking the south face of a block gives face SOUTH and type NORTH, which is the half
        // touching the clicked block.
        if (face.m_122434_().m_122479_()) {
            // Clicked a side face -> put the slab against the clicked block
            placeType = Type.fromDirection(face.m_122424_());
        } else {
            // Clicked a top or bottom face -> pick the half from the hit position
            double localX = ctx.m_43720_().f_82479_ - pos.m_123341_();
            double localZ = ctx.m_43720_().f_82481_ - pos.m_123343_();
            // Clamp to 0..1 and pick half
            localX = Math.max(0, Math.min(1, localX));
            localZ = Math.max(0, Math.min(1, localZ));
            if (playerDir.m_122434_() == Direction.Axis.X) {
                // Player faces along X -> type = EAST/WEST
                if (playerDir == Direction.EAST) {
                    // For a player facing east, a hit at x 0.3 gives WEST and a hit at 0.7 gives
                    // EAST.
                    placeType = localX < 0.5 ? Type.WEST : Type.EAST;
                } else {
                    placeType = localX < 0.5 ? Type.WEST : Type.EAST;
                    // For a player facing west, the choice is reversed, so a hit at x 0.3 gives
                    // EAST.
                    placeType = localX < 0.5 ? Type.EAST : Type.WEST;
                }
            } else {
                // Player faces along Z -> type = NORTH/SOUTH
                if (playerDir == Direction.SOUTH) {
                    // For a player facing south, a hit at z 0.3 gives NORTH; for one facing north,
                    // the same hit gives SOUTH.
                    placeType = localZ < 0.5 ? Type.NORTH : Type.SOUTH;
                } else {
                    placeType = localZ < 0.5 ? Type.SOUTH : Type.NORTH;
                }
            }
        }
        // A new slab is built from the default state and takes its water from the target position.
        return m_49966_().m_61124_(TYPE, placeType).m_61124_(WATERLOGGED, water);
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        Type t = state.m_61143_(TYPE);
        // DOUBLE returns the full cube before the switch, so the switch's DOUBLE case is only a
        // fallback.
        if (t.isDouble()) return Shapes.m_83144_();
        return switch (t) {
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
            case DOUBLE -> Shapes.m_83144_();
        };
    }

    @Override public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        // The occlusion shape reuses the outline with an empty context, so face culling follows
        // the half that is actually filled.
        return m_5940_(state, level, pos, CollisionContext.m_82749_());
    }

    /**
     * Skylight passes only through single slabs.
     */
    @Override public boolean m_7923_(BlockState state) { return !state.m_61143_(TYPE).isDouble(); }

    @Override public FluidState m_5888_(BlockState state) {
        // A DOUBLE state never reports water, even if its flag was left true.
        if (state.m_61143_(WATERLOGGED) && !state.m_61143_(TYPE).isDouble()) {
            return Fluids.f_76193_.m_76068_(false);
        }
        return super.m_5888_(state);
    }

    @Override public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos pos, BlockPos facingPos) {
        if (state.m_61143_(WATERLOGGED)) {
            // This uses the same water tick scheduling as the square panel, so held water keeps
            // flowing after neighbour changes.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        return super.m_7417_(state, facing, facingState, level, pos, facingPos);
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        // Merging requires the slab's own item in the hand and a single slab in the clicked
        // position.
        if (held.m_150930_(m_5456_()) && state.m_60734_() == this) {
            Type cur = state.m_61143_(TYPE);
            if (!cur.isDouble()) {
                // Only the server changes the block and the stack, while both sides return success
                // so the client shows the hand swing.
                if (!level.f_46443_) {
                    level.m_7731_(pos, state.m_61124_(TYPE, Type.DOUBLE).m_61124_(WATERLOGGED, false), 3);
                    // The held stack shrinks by one unless the player can build instantly.
                    if (!player.m_150110_().f_35937_) held.m_41774_(1);
                }
                return InteractionResult.m_19078_(level.f_46443_);
            }
        }
        // Returning PASS lets the held item's normal use, such as placing it elsewhere, go ahead.
        return InteractionResult.PASS;
    }
}
