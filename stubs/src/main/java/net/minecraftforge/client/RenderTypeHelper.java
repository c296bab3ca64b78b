// Stand-in for Forge's client (host, not rebuilt): the entity layer that draws a block layer.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class RenderTypeHelper {
	private static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("textures/atlas/blocks.png");

	public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
		return chunkRenderType == RenderType.m_110466_() ? RenderType.m_110473_(BLOCK_ATLAS) : RenderType.m_110446_(BLOCK_ATLAS);
	}
}
