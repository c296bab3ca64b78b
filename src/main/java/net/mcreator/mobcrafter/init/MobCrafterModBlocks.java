/*
 * Registers the mod's one standalone block, boneblock, whose item form is registered by
 * MobCrafterModItems.BONEBLOCK.
 */
package net.mcreator.mobcrafter.init;

import net.mcreator.mobcrafter.block.BoneblockBlock;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MobCrafterModBlocks {
	public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, "mob_crafter");

	/**
	 * BoneblockBlock::new serves as the supplier, so the block is built only when the register
	 * fires.
	 */
	public static final RegistryObject<Block> BONEBLOCK = REGISTRY.register("boneblock", BoneblockBlock::new);
}
