// Stand-in for Forge's client (host, not rebuilt): an item's client extras; here its custom
// renderer, which draws nothing.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
	IClientItemExtensions DEFAULT = new IClientItemExtensions() {
	};

	static IClientItemExtensions of(ItemStack stack) {
		return DEFAULT;
	}

	default BlockEntityWithoutLevelRenderer getCustomRenderer() {
		return BlockEntityWithoutLevelRenderer.INSTANCE;
	}
}
