// Stand-in for Minecraft (host, not rebuilt): the game's items the mod names, registered under
// their ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
	/** AIR */
	public static final Item f_41852_ = register("air");
	/** EMERALD */
	public static final Item f_42616_ = register("emerald");

	private static Item register(String id) {
		return BuiltInRegistries.f_257033_.register(new ResourceLocation(id), new Item(new Item.Properties()));
	}
}
