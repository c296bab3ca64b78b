/*
 * Registers one BlockItem per Building Aids block by walking every DyeColor and Shape and reusing
 * each block's id; calling MobCrafterBuildingAidsBlocks.get also loads that class, so its blocks
 * are queued first.
 */
package net.mcreator.mobcrafter.init;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers BlockItems for every color variant of a Building Aids block.
 */
public final class MobCrafterBuildingAidsItems {
    private MobCrafterBuildingAidsItems() {}

    public static final DeferredRegister<Item> REGISTRY =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mob_crafter");

    static {
        for (DyeColor color : DyeColor.values()) {
            for (MobCrafterBuildingAidsBlocks.Shape shape : MobCrafterBuildingAidsBlocks.Shape.values()) {
                RegistryObject<Block> block = MobCrafterBuildingAidsBlocks.get(color, shape);
                blockItem(block);
            }
        }
    }

    /**
     * block.get() sits inside the supplier because the block exists only once its deferred
     * register has fired.
     */
    private static RegistryObject<Item> blockItem(RegistryObject<Block> block) {
        return REGISTRY.register(block.getId().m_135815_(),
                () -> new BlockItem(block.get(), new Item.Properties()));
    }
}
