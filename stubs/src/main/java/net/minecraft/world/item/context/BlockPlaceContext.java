// Stand-in for Minecraft (host, not rebuilt): a block being placed: on the clicked block if it
// may be replaced, else on the block beside it.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
	private final BlockPos pos;
	private final boolean replaceClicked;

	public BlockPlaceContext(UseOnContext context) {
		super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.hit());
		BlockPos clicked = context.m_8083_();
		replaceClicked = m_43725_().m_8055_(clicked).m_60734_().m_6864_(m_43725_().m_8055_(clicked), this);
		pos = replaceClicked ? clicked : clicked.m_121945_(context.m_43719_());
	}

	@Override
	public BlockPos m_8083_() {
		return pos;
	}

	/** canPlace: the spot may be replaced */
	public boolean m_7059_() {
		return replaceClicked || m_43725_().m_8055_(pos).m_60734_().m_6864_(m_43725_().m_8055_(pos), this);
	}
}
