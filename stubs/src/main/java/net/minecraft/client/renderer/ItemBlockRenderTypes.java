// Stand-in for Minecraft's renderer (host, not rebuilt): the render layer of each block.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
	private static final Map<Block, RenderType> LAYERS = new ConcurrentHashMap<>();

	/** getChunkRenderType: solid unless a layer was set */
	public static RenderType m_109282_(BlockState state) {
		return LAYERS.getOrDefault(state.m_60734_(), RenderType.m_110451_());
	}

	/** Forge's setRenderLayer */
	public static void setRenderLayer(Block block, RenderType type) {
		LAYERS.put(block, type);
	}
}
