/*
 * Defines a small square panel that attaches to a floor, ceiling or wall face and can be
 * waterlogged. Placement first asks the parent for an orientation. If none comes back, it builds
 * one from the clicked face and keeps it only when canSurvive accepts it. canSurvive extends the
 * parent's sturdy-face rule to slabs, blocks that support their centre, and face-attached blocks
 * that are themselves held by a sturdy face. The panel keeps no connection state, so shape updates
 * only schedule water ticks and apply the parent's survival check.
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BuildingAidsSmallSquarePanelBlock extends FaceAttachedHorizontalDirectionalBlock implements SimpleWaterloggedBlock {
   /**
    * A public alias for the parent's attach-face property; FACE and the parent's field are the
    * same property object.
    */
   public static final EnumProperty<AttachFace> FACE;
   public static final DirectionProperty FACING;
   public static final BooleanProperty WATERLOGGED;
   private static final VoxelShape FLOOR;
   private static final VoxelShape CEILING;
   private static final VoxelShape NORTH;
   private static final VoxelShape SOUTH;
   private static final VoxelShape WEST;
   private static final VoxelShape EAST;

   public BuildingAidsSmallSquarePanelBlock(BlockBehaviour.Properties props) {
      super(props.m_60955_());
      // Default state: wall-mounted, facing north, dry.
      this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACE, AttachFace.WALL).m_61124_(FACING, Direction.NORTH).m_61124_(WATERLOGGED, false));
   }

   protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
      // All three properties must be registered here, or setValue in the constructor and during
      // placement would throw.
      builder.m_61104_(new Property[]{FACE, FACING, WATERLOGGED});
   }

   @Override
   public BlockState m_5573_(BlockPlaceContext ctx) {
      BlockState base = super.m_5573_(ctx);
      if (base == null) {
         // Fall back to building the state from the clicked face and check survival with the custom rules.
         Direction clickedFace = ctx.m_43719_();
         AttachFace face;
         Direction facing;
         // For example, clicking the top of a block gives FLOOR with the player's horizontal
         // facing. Clicking a block's east side gives WALL facing EAST, held by the clicked block
         // to the west.
         if (clickedFace == Direction.UP) {
            face = AttachFace.FLOOR;
            facing = ctx.m_8125_();
         } else if (clickedFace == Direction.DOWN) {
            face = AttachFace.CEILING;
            facing = ctx.m_8125_();
         } else {
            face = AttachFace.WALL;
            facing = clickedFace;
         }

         base = this.m_49966_().m_61124_(FACE, face).m_61124_(FACING, facing);
         // The fallback state is dropped when even the extended survival rules reject it, so
         // nothing is placed.
         if (!base.m_60710_(ctx.m_43725_(), ctx.m_8083_())) {
            return null;
         }
      }

      FluidState fluid = ctx.m_43725_().m_6425_(ctx.m_8083_());
      // Only a water source marks the panel waterlogged; flowing water has a different fluid type.
      boolean water = fluid.m_76152_() == Fluids.f_76193_;
      return base.m_61124_(WATERLOGGED, water);
   }

   /**
    * Returns a 9-by-9-pixel square, 2 pixels thick, centred on the face the panel rests against,
    * chosen by face and then facing.
    */
   public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
      AttachFace face = state.m_61143_(FACE);
      if (face == AttachFace.FLOOR) {
         return FLOOR;
      } else if (face == AttachFace.CEILING) {
         return CEILING;
      } else {
         Direction dir = state.m_61143_(FACING);

         VoxelShape shape;
         switch(dir) {
         case NORTH:
            shape = NORTH;
            break;
         case SOUTH:
            shape = SOUTH;
            break;
         case WEST:
            shape = WEST;
            break;
         case EAST:
            shape = EAST;
            break;
         default:
            shape = NORTH;
         }

         return shape;
      }
   }

   /**
    * Lets skylight pass through every state of this block.
    */
   public boolean m_7923_(BlockState state) {
      return true;
   }

   public FluidState m_5888_(BlockState state) {
      // A waterlogged state reports a still water source. Otherwise the parent's fluid state is
      // used.
      return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
   }

   public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos pos, BlockPos facingPos) {
      if (state.m_61143_(WATERLOGGED)) {
         // Keeps nearby water updating. The parent then returns air if the panel's support is
         // gone.
         level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
      }

      return super.m_7417_(state, facing, facingState, level, pos, facingPos);
   }

   public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
      if (super.m_7898_(state, level, pos)) {
         return true;
      } else {
         // Also allow slabs and face-attached blocks that are themselves anchored to a sturdy face.
         Direction connected = m_53200_(state);
         // The support lies opposite the connected direction; a panel facing SOUTH is held by the
         // block to its north, whose south face is tested.
         BlockPos supportPos = pos.m_121945_(connected.m_122424_());
         Direction supportFace = connected;
         BlockState supportState = level.m_8055_(supportPos);
         // Slabs always hold the panel, whichever half or type they are.
         if (supportState.m_60734_() instanceof SlabBlock) {
            return true;
         } else if (!Block.m_49863_(level, supportPos, supportFace) && !supportState.m_60783_(level, supportPos, supportFace)) {
            // A face-attached block such as a lever or button counts only if the block holding it
            // has a sturdy face toward it.
            return supportState.m_60734_() instanceof FaceAttachedHorizontalDirectionalBlock ? isAnchoredToSturdyBlock(level, supportPos, supportState) : false;
         } else {
            return true;
         }
      }
   }

   private static boolean isAnchoredToSturdyBlock(LevelReader level, BlockPos supportPos, BlockState supportState) {
      Direction supportConnected = m_53200_(supportState);
      // Looks one cell behind the supporting block, opposite that block's own connected direction,
      // and requires the face there to be sturdy.
      BlockPos behindPos = supportPos.m_121945_(supportConnected.m_122424_());
      Direction behindFace = supportConnected;
      BlockState behindState = level.m_8055_(behindPos);
      return behindState.m_60783_(level, behindPos, behindFace);
   }

   static {
      FACE = FaceAttachedHorizontalDirectionalBlock.f_53179_;
      FACING = FaceAttachedHorizontalDirectionalBlock.f_54117_;
      WATERLOGGED = BooleanProperty.m_61465_("waterlogged");
      // Coordinates are in pixels: 3.5 to 12.5 gives a 9-pixel square centred on the block face,
      // and the depth of 2 keeps the panel against the supporting side.
      FLOOR = Block.m_49796_(3.5D, 0.0D, 3.5D, 12.5D, 2.0D, 12.5D);
      CEILING = Block.m_49796_(3.5D, 14.0D, 3.5D, 12.5D, 16.0D, 12.5D);
      NORTH = Block.m_49796_(3.5D, 3.5D, 14.0D, 12.5D, 12.5D, 16.0D);
      SOUTH = Block.m_49796_(3.5D, 3.5D, 0.0D, 12.5D, 12.5D, 2.0D);
      WEST = Block.m_49796_(14.0D, 3.5D, 3.5D, 16.0D, 12.5D, 12.5D);
      EAST = Block.m_49796_(0.0D, 3.5D, 3.5D, 2.0D, 12.5D, 12.5D);
   }
}
