// Stand-in for Minecraft (host, not rebuilt): a block stuck to a floor, wall or ceiling, facing
// one of four ways.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class FaceAttachedHorizontalDirectionalBlock extends HorizontalDirectionalBlock {
	/** FACE */
	public static final EnumProperty<AttachFace> f_53179_ = EnumProperty.m_61587_("face", AttachFace.class);

	protected FaceAttachedHorizontalDirectionalBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/** getConnectedDirection: the way away from the block it hangs on */
	protected static Direction m_53200_(BlockState state) {
		return switch (state.m_61143_(f_53179_)) {
			case CEILING -> Direction.DOWN;
			case FLOOR -> Direction.UP;
			default -> state.m_61143_(f_54117_);
		};
	}

	/** getStateForPlacement: on the clicked face, facing the player or away from the wall */
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		Direction clicked = context.m_43719_();
		if (clicked == Direction.UP)
			return m_49966_().m_61124_(f_53179_, AttachFace.FLOOR).m_61124_(f_54117_, context.m_8125_());
		if (clicked == Direction.DOWN)
			return m_49966_().m_61124_(f_53179_, AttachFace.CEILING).m_61124_(f_54117_, context.m_8125_());
		return m_49966_().m_61124_(f_53179_, AttachFace.WALL).m_61124_(f_54117_, clicked);
	}
}
