// Stand-in for Minecraft (host, not rebuilt): what blocks have in common: their settings and
// the behaviour a block kind may override (shape, placement, use, fluids, neighbours).
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
	protected final Properties f_60439_;

	protected BlockBehaviour(Properties properties) {
		f_60439_ = properties;
	}

	public Properties properties() {
		return f_60439_;
	}

	/** getShape */
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return f_60439_.air ? Shapes.m_83040_() : Shapes.m_83144_();
	}

	/** getCollisionShape */
	public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return f_60439_.noCollision ? Shapes.m_83040_() : m_5940_(state, level, pos, context);
	}

	/** getOcclusionShape */
	public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
		return m_5940_(state, level, pos, CollisionContext.m_82749_());
	}

	/** propagatesSkylightDown */
	public boolean m_7923_(BlockState state) {
		// Always false here, unlike Minecraft, where a state lets skylight pass down when its
		// shape is not a full block and it holds no fluid.
		return false;
	}

	/** getLightBlock */
	public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
		// Always 15 here, while Minecraft gives 15 only to states that render solid and otherwise
		// 0 or 1, depending on whether skylight passes down.
		return 15;
	}

	/** getFluidState */
	public FluidState m_5888_(BlockState state) {
		return Fluids.f_76191_.m_76145_();
	}

	/** updateShape: a neighbour changed */
	public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos pos, BlockPos facingPos) {
		return state;
	}

	/** use: a right-click on the block */
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	/** canSurvive */
	public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
		return true;
	}

	/** canBeReplaced: air and the like */
	public boolean m_6864_(BlockState state, BlockPlaceContext context) {
		return f_60439_.air;
	}

	/** skipRendering */
	public boolean m_6104_(BlockState state, BlockState adjacent, Direction side) {
		return false;
	}

	/** getRenderShape */
	public RenderShape m_7514_(BlockState state) {
		return f_60439_.air ? RenderShape.INVISIBLE : RenderShape.MODEL;
	}

	/** onPlace */
	public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
	}

	/** onRemove */
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
	}

	/** neighborChanged */
	public void m_6861_(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.Block block, BlockPos fromPos, boolean moving) {
	}

	@FunctionalInterface
	public interface StatePredicate {
		boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
	}

	public static class Properties {
		boolean air, noCollision, noOcclusion;
		float destroyTime, explosionResistance;
		SoundType soundType = SoundType.f_56742_;
		ToIntFunction<BlockState> lightEmission = s -> 0;
		/**
		 * All three tests default to true for every state here, while Minecraft's defaults depend
		 * on whether the collision shape is a full block.
		 */
		StatePredicate redstoneConductor = (s, l, p) -> true, suffocating = (s, l, p) -> true, viewBlocking = (s, l, p) -> true;

		/** of */
		public static Properties m_284310_() {
			return new Properties();
		}

		/** copy */
		public static Properties m_60926_(BlockBehaviour block) {
			Properties p = new Properties(), o = block.f_60439_;
			p.air = o.air;
			p.noCollision = o.noCollision;
			p.noOcclusion = o.noOcclusion;
			p.destroyTime = o.destroyTime;
			p.explosionResistance = o.explosionResistance;
			p.soundType = o.soundType;
			p.lightEmission = o.lightEmission;
			p.redstoneConductor = o.redstoneConductor;
			p.suffocating = o.suffocating;
			p.viewBlocking = o.viewBlocking;
			return p;
		}

		public Properties air() {
			air = true;
			noCollision = true;
			return this;
		}

		public boolean isAir() {
			return air;
		}

		public boolean noOcclusionSet() {
			return noOcclusion || air;
		}

		public boolean conducts(BlockState state, BlockGetter level, BlockPos pos) {
			return redstoneConductor.m_61035_(state, level, pos);
		}

		/** noOcclusion */
		public Properties m_60955_() {
			noOcclusion = true;
			return this;
		}

		/** noCollission */
		public Properties m_60910_() {
			noCollision = true;
			return this;
		}

		/** strength */
		public Properties m_60978_(float strength) {
			return m_60913_(strength, strength);
		}

		/** strength */
		public Properties m_60913_(float destroyTime, float explosionResistance) {
			this.destroyTime = destroyTime;
			this.explosionResistance = explosionResistance;
			return this;
		}

		/** sound */
		public Properties m_60918_(SoundType sound) {
			soundType = sound;
			return this;
		}

		/** lightLevel */
		public Properties m_60953_(ToIntFunction<BlockState> light) {
			lightEmission = light;
			return this;
		}

		/** isRedstoneConductor */
		public Properties m_60971_(StatePredicate p) {
			redstoneConductor = p;
			return this;
		}

		/** isSuffocating */
		public Properties m_60960_(StatePredicate p) {
			suffocating = p;
			return this;
		}

		/** isViewBlocking */
		public Properties m_60924_(StatePredicate p) {
			viewBlocking = p;
			return this;
		}
	}
}
