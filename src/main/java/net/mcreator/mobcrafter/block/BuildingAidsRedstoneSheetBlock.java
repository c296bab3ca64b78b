/*
 * Defines a thin, dye-tinted sheet that attaches to a floor, ceiling or wall and can sit in water.
 * It stores four RedstoneSide values that record which neighbouring sheets or redstone wire it
 * links to. Placement, shape updates, neighbour changes, placing and removal all lead into
 * updateConnections, which picks a floor, ceiling or wall scanner and writes its four results into
 * the state. Placing and removing also rerun that computation for the six adjacent cells, so
 * existing sheets next to a changed cell gain or drop their links. Connection state is written to
 * the world only on the server, and only when the recomputed state differs from the stored one.
 */
package net.mcreator.mobcrafter.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BuildingAidsRedstoneSheetBlock extends FaceAttachedHorizontalDirectionalBlock implements SimpleWaterloggedBlock {
   public static final DirectionProperty FACING;
   public static final BooleanProperty WATERLOGGED;
   public static final EnumProperty<RedstoneSide> NORTH_CONNECTION;
   public static final EnumProperty<RedstoneSide> EAST_CONNECTION;
   public static final EnumProperty<RedstoneSide> SOUTH_CONNECTION;
   public static final EnumProperty<RedstoneSide> WEST_CONNECTION;
   private static final VoxelShape FLOOR;
   private static final VoxelShape CEILING;
   private static final VoxelShape NORTH;
   private static final VoxelShape SOUTH;
   private static final VoxelShape WEST;
   private static final VoxelShape EAST;
   /**
    * A colour value read from the dye when the block is constructed and returned by getTintColor.
    * It is not part of the block state, so every state of one block instance shares it.
    */
   private final int tintColor;

   public BuildingAidsRedstoneSheetBlock(DyeColor color, BlockBehaviour.Properties properties) {
      super(properties.m_60955_());
      this.tintColor = color.m_41070_();
      // Default state: wall-mounted, facing north, dry, with all four links NONE. Placement
      // overwrites these values.
      this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_53179_, AttachFace.WALL).m_61124_(FACING, Direction.NORTH).m_61124_(WATERLOGGED, false).m_61124_(NORTH_CONNECTION, RedstoneSide.NONE).m_61124_(EAST_CONNECTION, RedstoneSide.NONE).m_61124_(SOUTH_CONNECTION, RedstoneSide.NONE).m_61124_(WEST_CONNECTION, RedstoneSide.NONE));
   }

   public int getTintColor() {
      return this.tintColor;
   }

   protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
      // Each property used in the default state or during placement must be registered here,
      // because setValue throws for a property the state does not have.
      builder.m_61104_(new Property[]{f_53179_, FACING, WATERLOGGED, NORTH_CONNECTION, EAST_CONNECTION, SOUTH_CONNECTION, WEST_CONNECTION});
   }

   @Override
   public BlockState m_5573_(BlockPlaceContext ctx) {
      // The parent chooses face and facing from where the player looks and returns null when no
      // orientation can survive. That null is passed on, so the placement is refused.
      BlockState base = super.m_5573_(ctx);
      if (base == null) {
         return null;
      } else {
         FluidState fluid = ctx.m_43725_().m_6425_(ctx.m_8083_());
         // Only a water source counts. Flowing water reports a different fluid type, so the sheet
         // is not waterlogged there.
         boolean water = fluid.m_76152_() == Fluids.f_76193_;
         BlockState placed = base.m_61124_(WATERLOGGED, water);
         if (placed.m_61143_(f_53179_) == AttachFace.WALL) {
            Direction clickedFace = ctx.m_43719_();
            // For wall placement, the clicked side decides the facing when it is horizontal, so
            // the sheet lies against the block that was clicked rather than following the player's
            // view.
            if (clickedFace.m_122434_().m_122479_()) {
               placed = placed.m_61124_(FACING, clickedFace);
            }
         }

         // Links are computed before the state enters the world, so a new sheet already appears
         // joined to its neighbours.
         return updateConnections(ctx.m_43725_(), ctx.m_8083_(), placed);
      }
   }

   /**
    * Floor and ceiling shapes are full plates one pixel thick. Wall shapes sit on the side
    * opposite the facing: facing NORTH gives the box at z 15..16, next to the south block that
    * holds it.
    */
   public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
      AttachFace face = state.m_61143_(f_53179_);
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
      // A waterlogged state reports a still water source, so the cell acts as water. Otherwise the
      // parent's fluid state is used.
      return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
   }

   public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos pos, BlockPos facingPos) {
      if (state.m_61143_(WATERLOGGED)) {
         // Schedules a water tick so nearby water keeps updating next to a waterlogged sheet. This
         // happens before links are recomputed.
         level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
      }

      // The parent turns the state into air when the support is gone. updateConnections then
      // returns it unchanged, because it is no longer a sheet.
      BlockState updated = super.m_7417_(state, facing, facingState, level, pos, facingPos);
      return updateConnections(level, pos, updated);
   }

   public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
      super.m_6861_(state, level, pos, block, fromPos, isMoving);
      // Client levels skip this, so connection state changes only on the server. Flag 3 both
      // notifies neighbours and sends the change to clients.
      if (!level.f_46443_) {
         BlockState updated = updateConnections(level, pos, state);
         // setValue returns the same instance when no value changes, so an identity check detects
         // "nothing changed". Skipping the write avoids firing more neighbour updates.
         if (updated != state) {
            level.m_7731_(pos, updated, 3);
         }
      }

   }

   public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
      super.m_6807_(state, level, pos, oldState, isMoving);
      if (!level.f_46443_) {
         // A newly placed sheet makes adjacent sheets recompute, since their link toward this cell
         // may now change.
         refreshArea(level, pos);
      }

   }

   public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
      super.m_6810_(state, level, pos, newState, isMoving);
      if (!level.f_46443_) {
         // After removal the cell holds the new state. refreshOne ignores it unless it is still a
         // sheet, while the neighbouring sheets drop their link toward it.
         refreshArea(level, pos);
      }

   }

   // Recomputes connections for this position and its six neighbours.
   private static void refreshArea(Level level, BlockPos pos) {
      refreshOne(level, pos);
      refreshOne(level, pos.m_122012_());
      refreshOne(level, pos.m_122029_());
      refreshOne(level, pos.m_122019_());
      refreshOne(level, pos.m_122024_());
      refreshOne(level, pos.m_7494_());
      refreshOne(level, pos.m_7495_());
   }

   /**
    * Reads the current state, skips cells that are not sheets and writes only when the recomputed
    * links differ. This keeps it cheap to call on every cell around a change.
    */
   private static void refreshOne(Level level, BlockPos pos) {
      BlockState state = level.m_8055_(pos);
      if (state.m_60734_() instanceof BuildingAidsRedstoneSheetBlock) {
         BlockState updated = updateConnections(level, pos, state);
         if (updated != state) {
            level.m_7731_(pos, updated, 3);
         }
      }

   }

   public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
      if (super.m_7898_(state, level, pos)) {
         return true;
      } else {
         // Also allow slabs and face-attached blocks that are themselves anchored to a sturdy face.
         Direction connected = m_53200_(state);
         // The connected direction points away from the support, so the support is one step the
         // opposite way. For example, a sheet facing EAST is held by the block to its west, and
         // that block's east face is tested.
         BlockPos supportPos = pos.m_121945_(connected.m_122424_());
         Direction supportFace = connected;
         BlockState supportState = level.m_8055_(supportPos);
         // Any slab accepts the sheet, whatever its type and whichever face is checked.
         if (supportState.m_60734_() instanceof SlabBlock) {
            return true;
         } else if (!Block.m_49863_(level, supportPos, supportFace) && !supportState.m_60783_(level, supportPos, supportFace)) {
            // The last fallback covers face-attached blocks such as levers or buttons. They count
            // only if their own support offers a sturdy face.
            return supportState.m_60734_() instanceof FaceAttachedHorizontalDirectionalBlock ? isAnchoredToSturdyBlock(level, supportPos, supportState) : false;
         } else {
            return true;
         }
      }
   }

   /**
    * Returns the input unchanged for states that are not sheets. This covers the air returned by
    * updateShape and the cells scanned by refreshOne.
    */
   private static BlockState updateConnections(LevelAccessor level, BlockPos pos, BlockState state) {
      if (!(state.m_60734_() instanceof BuildingAidsRedstoneSheetBlock)) {
         return state;
      } else {
         AttachFace face = state.m_61143_(f_53179_);
         if (face == AttachFace.FLOOR) {
            return state.m_61124_(NORTH_CONNECTION, getConnectionSideFloor(level, pos, Direction.NORTH)).m_61124_(EAST_CONNECTION, getConnectionSideFloor(level, pos, Direction.EAST)).m_61124_(SOUTH_CONNECTION, getConnectionSideFloor(level, pos, Direction.SOUTH)).m_61124_(WEST_CONNECTION, getConnectionSideFloor(level, pos, Direction.WEST));
         } else if (face == AttachFace.CEILING) {
            return state.m_61124_(NORTH_CONNECTION, getConnectionSideCeiling(level, pos, Direction.NORTH)).m_61124_(EAST_CONNECTION, getConnectionSideCeiling(level, pos, Direction.EAST)).m_61124_(SOUTH_CONNECTION, getConnectionSideCeiling(level, pos, Direction.SOUTH)).m_61124_(WEST_CONNECTION, getConnectionSideCeiling(level, pos, Direction.WEST));
         } else {
            // On walls the four connection properties map to up, right, down and left relative to the facing.
            Direction facing = state.m_61143_(FACING);
            Direction localUp = Direction.UP;
            Direction localDown = Direction.DOWN;
            // Facing NORTH, counterclockwise gives WEST and clockwise gives EAST. So
            // EAST_CONNECTION records the west neighbour and WEST_CONNECTION records the east one.
            Direction localRight = facing.m_122428_();
            Direction localLeft = facing.m_122427_();
            return state.m_61124_(NORTH_CONNECTION, getConnectionSideWall(level, pos, localUp, state)).m_61124_(EAST_CONNECTION, getConnectionSideWall(level, pos, localRight, state)).m_61124_(SOUTH_CONNECTION, getConnectionSideWall(level, pos, localDown, state)).m_61124_(WEST_CONNECTION, getConnectionSideWall(level, pos, localLeft, state));
         }
      }
   }

   private static RedstoneSide getConnectionSideFloor(LevelAccessor level, BlockPos pos, Direction dir) {
      // Vertical directions never link on a floor sheet; updateConnections passes only the four
      // horizontal ones.
      if (!dir.m_122434_().m_122479_()) {
         return RedstoneSide.NONE;
      } else {
         BlockPos sidePos = pos.m_121945_(dir);
         BlockState sideState = level.m_8055_(sidePos);
         boolean sideIsConductor = sideState.m_60796_(level, sidePos);
         // A sheet or wire directly beside this cell wins first, with SIDE.
         if (isConnectableAny(level, sidePos)) {
            return RedstoneSide.SIDE;
         } else {
            BlockPos upPos;
            // Beside a conductor, a sheet or wire on top of it gives UP, marking a climb up that
            // block. Beside a non-conductor, one a step lower gives SIDE. The two checks exclude
            // each other, so at most one extra cell is read.
            if (sideIsConductor) {
               upPos = sidePos.m_7494_();
               if (isConnectableAny(level, upPos)) {
                  return RedstoneSide.UP;
               }
            }

            if (!sideIsConductor) {
               upPos = sidePos.m_7495_();
               if (isConnectableAny(level, upPos)) {
                  return RedstoneSide.SIDE;
               }
            }

            return RedstoneSide.NONE;
         }
      }
   }

   private static RedstoneSide getConnectionSideCeiling(LevelAccessor level, BlockPos pos, Direction dir) {
      if (!dir.m_122434_().m_122479_()) {
         return RedstoneSide.NONE;
      } else {
         BlockPos sidePos = pos.m_121945_(dir);
         BlockState sideState = level.m_8055_(sidePos);
         boolean sideIsConductor = sideState.m_60796_(level, sidePos);
         if (isConnectableAny(level, sidePos)) {
            return RedstoneSide.SIDE;
         } else {
            BlockPos downPos;
            // Mirror of the floor scan: beside a conductor the cell below is checked, beside a
            // non-conductor the cell above. Every link found is reported as SIDE.
            if (sideIsConductor) {
               downPos = sidePos.m_7495_();
               if (isConnectableAny(level, downPos)) {
                  return RedstoneSide.SIDE;
               }
            }

            if (!sideIsConductor) {
               downPos = sidePos.m_7494_();
               if (isConnectableAny(level, downPos)) {
                  return RedstoneSide.SIDE;
               }
            }

            return RedstoneSide.NONE;
         }
      }
   }

   /**
    * Checks up to three cells for a sheet or wire, stopping at the first hit with SIDE. First the
    * cell beside, then that cell shifted along the connected direction (away from the support),
    * then shifted the other way into the support's layer.
    */
   private static RedstoneSide getConnectionSideWall(LevelAccessor level, BlockPos pos, Direction dir, BlockState selfState) {
      BlockPos sidePos = pos.m_121945_(dir);
      if (isConnectableAny(level, sidePos)) {
         return RedstoneSide.SIDE;
      } else {
         Direction supportDir = m_53200_(selfState);
         BlockPos towardSupport = sidePos.m_121945_(supportDir);
         if (isConnectableAny(level, towardSupport)) {
            return RedstoneSide.SIDE;
         } else {
            BlockPos outward = sidePos.m_121945_(supportDir.m_122424_());
            return isConnectableAny(level, outward) ? RedstoneSide.SIDE : RedstoneSide.NONE;
         }
      }
   }

   /**
    * Matches only wall sheets whose facing equals the given direction.
    */
   private static boolean isConnectableWallSurface(LevelAccessor level, BlockPos targetPos, Direction outwardFacing) {
      BlockState targetState = level.m_8055_(targetPos);
      if (!(targetState.m_60734_() instanceof BuildingAidsRedstoneSheetBlock)) {
         return false;
      } else if (targetState.m_61143_(f_53179_) != AttachFace.WALL) {
         return false;
      } else {
         return targetState.m_61143_(FACING) == outwardFacing;
      }
   }

   /**
    * Floor variant: redstone wire or a floor-mounted sheet counts.
    */
   private static boolean isConnectableFloor(LevelAccessor level, BlockPos targetPos) {
      BlockState targetState = level.m_8055_(targetPos);
      if (targetState.m_60795_()) {
         return false;
      } else if (targetState.m_60713_(Blocks.f_50088_)) {
         return true;
      } else if (targetState.m_60734_() instanceof BuildingAidsRedstoneSheetBlock) {
         return targetState.m_61143_(f_53179_) == AttachFace.FLOOR;
      } else {
         return false;
      }
   }

   /**
    * Ceiling variant: only a ceiling-mounted sheet counts, not wire.
    */
   private static boolean isConnectableCeiling(LevelAccessor level, BlockPos targetPos) {
      BlockState targetState = level.m_8055_(targetPos);
      if (targetState.m_60795_()) {
         return false;
      } else if (targetState.m_60734_() instanceof BuildingAidsRedstoneSheetBlock) {
         return targetState.m_61143_(f_53179_) == AttachFace.CEILING;
      } else {
         return false;
      }
   }

   /**
    * True only for a wall sheet facing the same way as selfState.
    */
   private static boolean isConnectableWall(LevelAccessor level, BlockPos targetPos, BlockState selfState) {
      BlockState targetState = level.m_8055_(targetPos);
      if (!(targetState.m_60734_() instanceof BuildingAidsRedstoneSheetBlock)) {
         return false;
      } else if (targetState.m_61143_(f_53179_) != AttachFace.WALL) {
         return false;
      } else {
         return targetState.m_61143_(FACING) == selfState.m_61143_(FACING);
      }
   }

   private static boolean isAnchoredToSturdyBlock(LevelReader level, BlockPos supportPos, BlockState supportState) {
      Direction supportConnected = m_53200_(supportState);
      // Steps from the support one cell opposite its own connected direction, to the block holding
      // it, and requires that block's face toward the support to be sturdy. So only one level of
      // stacking on a face-attached block is accepted.
      BlockPos behindPos = supportPos.m_121945_(supportConnected.m_122424_());
      Direction behindFace = supportConnected;
      BlockState behindState = level.m_8055_(behindPos);
      return behindState.m_60783_(level, behindPos, behindFace);
   }

   private static boolean isConnectableAny(LevelAccessor level, BlockPos targetPos) {
      BlockState targetState = level.m_8055_(targetPos);
      // Air is rejected first. Otherwise redstone wire, or any sheet whatever its face or colour,
      // counts as connectable.
      if (targetState.m_60795_()) {
         return false;
      } else if (targetState.m_60713_(Blocks.f_50088_)) {
         return true;
      } else {
         return targetState.m_60734_() instanceof BuildingAidsRedstoneSheetBlock;
      }
   }

   static {
      FACING = FaceAttachedHorizontalDirectionalBlock.f_54117_;
      WATERLOGGED = BooleanProperty.m_61465_("waterlogged");
      // These four properties use the same names and value type as redstone wire's side
      // properties.
      NORTH_CONNECTION = EnumProperty.m_61587_("north", RedstoneSide.class);
      EAST_CONNECTION = EnumProperty.m_61587_("east", RedstoneSide.class);
      SOUTH_CONNECTION = EnumProperty.m_61587_("south", RedstoneSide.class);
      WEST_CONNECTION = EnumProperty.m_61587_("west", RedstoneSide.class);
      // Boxes are in pixels, 0 to 16 per block. Every shape here covers a full face and is one
      // pixel thick.
      FLOOR = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D);
      CEILING = Block.m_49796_(0.0D, 15.0D, 0.0D, 16.0D, 16.0D, 16.0D);
      NORTH = Block.m_49796_(0.0D, 0.0D, 15.0D, 16.0D, 16.0D, 16.0D);
      SOUTH = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 1.0D);
      WEST = Block.m_49796_(15.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
      EAST = Block.m_49796_(0.0D, 0.0D, 0.0D, 1.0D, 16.0D, 16.0D);
   }
}
