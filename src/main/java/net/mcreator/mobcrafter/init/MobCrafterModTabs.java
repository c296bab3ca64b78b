/*
 * Declares one creative-mode tab through a deferred register, which has to be attached to the mod
 * event bus before the tab exists; the tab shows a fixed list of the mod's items in a set order
 * and offers a search bar.
 */
package net.mcreator.mobcrafter.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class MobCrafterModTabs {
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.f_279569_, "mob_crafter");
	public static final RegistryObject<CreativeModeTab> MOB_CRAFTER = REGISTRY.register("mob_crafter",
			() -> CreativeModeTab.builder().m_257941_(Component.m_237115_("item_group.mob_crafter.mob_crafter")).m_257737_(() -> new ItemStack(Blocks.f_50677_)).m_257501_((parameters, tabData) -> {
				// Entries appear in the tab in the order they are added here.
				tabData.m_246326_(MobCrafterModItems.SUMMONCORE.get());
				tabData.m_246326_(MobCrafterModItems.COMMANDER_WAND.get());
				tabData.m_246326_(MobCrafterModItems.CLONER.get());
				tabData.m_246326_(MobCrafterModItems.CAPTURETOOL.get());
				// The block is added through its item form, since a tab holds items rather than
				// blocks.
				tabData.m_246326_(MobCrafterModBlocks.BONEBLOCK.get().m_5456_());
				tabData.m_246326_(MobCrafterModItems.MARSHAL_WAND.get());
			}).withSearchBar().m_257652_());
}
