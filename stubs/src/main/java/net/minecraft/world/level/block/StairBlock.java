// Stand-in for Minecraft (host, not rebuilt): stairs, facing the way the player looks.
package net.minecraft.world.level.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class StairBlock extends Block implements SimpleWaterloggedBlock {
	public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_;
	public static final BooleanProperty f_56844_ = BooleanProperty.m_61465_("waterlogged");
	private final BlockState baseState;

	public StairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
		super(properties);
		this.baseState = baseState;
		m_49959_(m_49966_().m_61124_(f_56844_, false));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_56841_, f_56844_);
	}

	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		// Only facing comes from the context here, while Minecraft's stairs also set half, shape
		// and waterlogged when placed.
		return m_49966_().m_61124_(f_56841_, context.m_8125_());
	}
}
