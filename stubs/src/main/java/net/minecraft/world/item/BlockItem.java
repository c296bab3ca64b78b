// Stand-in for Minecraft (host, not rebuilt): the item that places a block: on the clicked block
// when that block may be replaced, else beside it on the clicked face.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Item.Properties properties) {
		super(properties);
		this.block = block;
		Block.BY_BLOCK.put(block, this);
	}

	public Block m_40614_() {
		return block;
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		return m_40576_(new BlockPlaceContext(context));
	}

	/** place */
	public InteractionResult m_40576_(BlockPlaceContext context) {
		if (!context.m_7059_())
			return InteractionResult.FAIL;
		BlockState state = block.m_5573_(context);
		if (state == null || !state.m_60710_(context.m_43725_(), context.m_8083_()))
			return InteractionResult.FAIL;
		if (!context.m_43725_().f_46443_) {
			context.m_43725_().m_7731_(context.m_8083_(), state, 11);
			if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_)
				context.m_43722_().m_41774_(1);
		}
		return InteractionResult.m_19078_(context.m_43725_().f_46443_);
	}
}
