/*
 * Defines a half-thickness block that attaches to a floor, ceiling or wall, can hold water, and
 * picks one of eight boxes from its face and facing. Placement uses the parent's logic and, when
 * that returns null, derives face and facing from the clicked side. Survival is looser than the
 * parent's: a slab, a face passing either sturdiness test, or another face-attached block that is
 * itself anchored one step further also counts as support.
 */
package net.mcreator.mobcrafter.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BuildingAidsHalfRectangleBlock extends FaceAttachedHorizontalDirectionalBlock implements SimpleWaterloggedBlock {
	
	public static final EnumProperty<AttachFace> FACE = FaceAttachedHorizontalDirectionalBlock.f_53179_;
	public static final DirectionProperty FACING = FaceAttachedHorizontalDirectionalBlock.f_54117_;
	public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged");

	// Floor variant (半块在地板上)
	// 8x8像素截面，高度0-8
	private static final VoxelShape FLOOR_NS = Block.m_49796_(4, 0, 0, 12, 8, 16);
	/**
	 * Boxes are in 0 to 16 pixel units. The NS box is centred between 4 and 12 on the first axis
	 * and the EW box on the third, and each runs the full 16 along the other axis.
	 */
	private static final VoxelShape FLOOR_EW = Block.m_49796_(0, 0, 4, 16, 8, 12);
	
	// Ceiling variant (半块在天花板上)
	// 8x8像素截面，高度8-16
	private static final VoxelShape CEILING_NS = Block.m_49796_(4, 8, 0, 12, 16, 16);
	private static final VoxelShape CEILING_EW = Block.m_49796_(0, 8, 4, 16, 16, 12);
	
	// Wall variants - 四个方向的碰撞箱
	private static final VoxelShape WALL_NORTH = Block.m_49796_(0, 4, 8, 16, 12, 16);
	private static final VoxelShape WALL_SOUTH = Block.m_49796_(0, 4, 0, 16, 12, 8);
	private static final VoxelShape WALL_EAST = Block.m_49796_(0, 4, 0, 8, 12, 16);
	/**
	 * Each wall box is 8 thick and fills one half of the cube: WALL_NORTH covers 8 to 16 on the
	 * third axis and WALL_SOUTH covers 0 to 8, while EAST and WEST split the first axis the same
	 * way.
	 */
	private static final VoxelShape WALL_WEST = Block.m_49796_(8, 4, 0, 16, 12, 16);

	public BuildingAidsHalfRectangleBlock(BlockBehaviour.Properties props) {
		super(props.m_60955_());
		m_49959_(this.f_49792_.m_61090_().m_61124_(FACE, AttachFace.WALL)
				.m_61124_(FACING, Direction.NORTH).m_61124_(WATERLOGGED, Boolean.valueOf(false)));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(FACE, FACING, WATERLOGGED);
	}

	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		BlockState s = super.m_5573_(context);
		if (s == null) {
			Direction dir = context.m_43719_();
			AttachFace face;
			Direction facing;
			
			// Example: clicking a top face gives FLOOR with the facing from m_8125_, a bottom face
			// gives CEILING in the same way, and clicking an EAST side face gives a WALL state
			// facing EAST.
			if (dir == Direction.UP) {
				face = AttachFace.FLOOR;
				facing = context.m_8125_();
			} else if (dir == Direction.DOWN) {
				face = AttachFace.CEILING;
				facing = context.m_8125_();
			} else {
				face = AttachFace.WALL;
				facing = dir;
			}
			
			s = m_49966_().m_61124_(FACE, face).m_61124_(FACING, facing);
			// The fallback state is kept only if m_60710_ accepts it at the target position;
			// otherwise placement is refused.
			if (!s.m_60710_(context.m_43725_(), context.m_8083_())) {
				return null;
			}
		}
		FluidState fluidstate = context.m_43725_().m_6425_(context.m_8083_());
		// Only fluid whose type equals Fluids.f_76193_ sets WATERLOGGED, and this check applies on
		// both the parent path and the fallback path.
		boolean isWater = fluidstate.m_76152_() == Fluids.f_76193_;
		return s.m_61124_(WATERLOGGED, Boolean.valueOf(isWater));
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		AttachFace face = state.m_61143_(FACE);
		Direction facing = state.m_61143_(FACING);
		
		// Floor and ceiling each have two boxes, so NORTH and SOUTH share the NS box and EAST and
		// WEST share the EW box.
		if (face == AttachFace.FLOOR) {
			return (facing == Direction.EAST || facing == Direction.WEST)
					? FLOOR_EW
					: FLOOR_NS;
		} else if (face == AttachFace.CEILING) {
			return (facing == Direction.EAST || facing == Direction.WEST)
					? CEILING_EW
					: CEILING_NS;
		} else {
			// Wall attachment
			return switch (facing) {
				case NORTH -> WALL_NORTH;
				case SOUTH -> WALL_SOUTH;
				case EAST -> WALL_EAST;
				case WEST -> WALL_WEST;
				// Any facing other than the four listed falls back to the north wall box.
				default -> WALL_NORTH;
			};
		}
	}

	@Override
	public boolean m_7923_(BlockState state) {
		return true;
	}

	@Override
	public FluidState m_5888_(BlockState state) {
		return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor world,
			BlockPos pos, BlockPos facingPos) {
		if (state.m_61143_(WATERLOGGED)) {
			// Only waterlogged states register the fluid at this position, using the value m_6718_
			// returns for this world; the parent then produces the returned state.
			world.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(world));
		}
		return super.m_7417_(state, facing, facingState, world, pos, facingPos);
	}

	@Override
	public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
		if (super.m_7898_(state, world, pos)) {
			return true;
		}

		// The support position is one step from pos along m_122424_ applied to m_53200_(state),
		// and facing applies m_122424_ once more for the face tests.
		Direction supportDir = m_53200_(state).m_122424_();
		BlockPos supportPos = pos.m_121945_(supportDir);
		Direction facing = supportDir.m_122424_();
		BlockState supportState = world.m_8055_(supportPos);

		// Any slab at the support position is accepted, whatever its state.
		if (supportState.m_60734_() instanceof SlabBlock) {
			return true;
		}

		if (Block.m_49863_(world, supportPos, facing) || supportState.m_60783_(world, supportPos, facing)) {
			return true;
		}

		if (supportState.m_60734_() instanceof FaceAttachedHorizontalDirectionalBlock) {
			// A chain of face-attached blocks is checked only one link deep, and deeper chains are
			// not followed.
			return isAnchoredToSturdyBlock(world, supportPos, supportState);
		}

		return false;
	}

	private static boolean isAnchoredToSturdyBlock(LevelReader world, BlockPos supportPos, BlockState supportState) {
		Direction supportSupportDir = FaceAttachedHorizontalDirectionalBlock.m_53200_(supportState).m_122424_();
		BlockPos supportSupportPos = supportPos.m_121945_(supportSupportDir);
		Direction supportSupportFacing = supportSupportDir.m_122424_();
		BlockState supportSupportState = world.m_8055_(supportSupportPos);
		// For this second link only m_60783_ is tested; the slab check and the m_49863_ check used
		// for the first link do not apply here.
		return supportSupportState.m_60783_(world, supportSupportPos, supportSupportFacing);
	}
}
