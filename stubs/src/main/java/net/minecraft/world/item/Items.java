// Stand-in for Minecraft (host, not rebuilt): the game's items the mod names, registered under
// their ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Every item gets default properties and so stacks to 64, while in Minecraft ender pearls stack to
 * 16.
 */
public class Items {
	/** AIR */
	public static final Item f_41852_ = register("air");
	/** EMERALD */
	public static final Item f_42616_ = register("emerald");
	public static final Item f_42415_ = register("diamond");
	public static final Item f_42416_ = register("iron_ingot");
	public static final Item f_42417_ = register("gold_ingot");
	public static final Item f_42398_ = register("stick");
	public static final Item f_42451_ = register("redstone");
	public static final Item f_42516_ = register("paper");
	public static final Item f_42153_ = register("ender_pearl");
	public static final Item f_42584_ = register("glowstone_dust");

	private static Item register(String id) {
		return BuiltInRegistries.f_257033_.register(new ResourceLocation(id), new Item(new Item.Properties()));
	}
}
