// Stand-in for Minecraft's renderer (host, not rebuilt): draws items with animated models; here
// nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
	public static final BlockEntityWithoutLevelRenderer INSTANCE = new BlockEntityWithoutLevelRenderer();

	/** renderByItem */
	public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
	}
}
