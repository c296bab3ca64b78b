// Stand-in for Minecraft (host, not rebuilt): the game's blocks the mod names, registered under
// their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Apart from glass, each block here is a plain Block. In Minecraft, sand, gravel, grass and
 * redstone wire have their own classes, so sand and gravel fall there but not here.
 */
public class Blocks {
	public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_().air()));
	public static final Block f_50069_ = register("stone");
	public static final Block f_50122_ = register("granite");
	public static final Block f_50228_ = register("diorite");
	public static final Block f_50334_ = register("andesite");
	public static final Block f_50440_ = register("grass_block");
	public static final Block f_50493_ = register("dirt");
	public static final Block f_50546_ = register("coarse_dirt");
	public static final Block f_50599_ = register("podzol");
	public static final Block f_50652_ = register("cobblestone");
	public static final Block f_49992_ = register("sand");
	public static final Block f_49993_ = register("red_sand");
	public static final Block f_49994_ = register("gravel");
	public static final Block f_50062_ = register("sandstone");
	public static final Block f_50394_ = register("red_sandstone");
	public static final Block f_50134_ = register("netherrack");
	public static final Block f_50259_ = register("snow_block");
	public static final Block f_50752_ = register("end_stone");
	public static final Block f_152549_ = register("rooted_dirt");
	public static final Block f_152550_ = register("deepslate");
	/** REDSTONE_WIRE, GLASS, WHITE_CONCRETE, BONE_BLOCK */
	public static final Block f_50088_ = register("redstone_wire", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()));
	public static final Block f_50147_ = register("glass", new GlassBlock(BlockBehaviour.Properties.m_284310_().m_60955_()));
	public static final Block f_50542_ = register("white_concrete");
	public static final Block f_50677_ = register("bone_block");

	static {
		// Non-white concretes get no field here, unlike Minecraft's Blocks.
		for (net.minecraft.world.item.DyeColor color : net.minecraft.world.item.DyeColor.values())
			if (color != net.minecraft.world.item.DyeColor.WHITE)
				register(color.m_41065_() + "_concrete");
	}

	private static Block register(String id) {
		return register(id, new Block(BlockBehaviour.Properties.m_284310_()));
	}

	private static Block register(String id, Block block) {
		return BuiltInRegistries.f_256975_.register(new ResourceLocation(id), block);
	}
}
