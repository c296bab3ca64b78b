/*
 * Adds seven extra mod items, including documents, a guidebook and training potions, to the
 * creative tab whose id is mob_crafter:mob_crafter. The check runs while each creative tab's
 * contents are being built.
 */
package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds extra mod items to the mod's own creative tab.
 */
@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.MOD)
public class CreativeTabEvents {

    /**
     * If this does not equal the tab's registered id, the check below never matches and no items
     * are added.
     */
    private static final ResourceLocation MOB_CRAFTER_TAB_ID = new ResourceLocation("mob_crafter", "mob_crafter");

    @SubscribeEvent
    public static void onBuildCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // The event fires for every tab, so all other tabs are left untouched.
        if (!event.getTabKey().m_135782_().equals(MOB_CRAFTER_TAB_ID)) {
            return;
        }

        // Each .get() resolves a RegistryObject, which throws if that item was never registered.
        event.m_246326_(MobCrafterModItems.WAR_DECLARATION_DOCUMENT.get());
        event.m_246326_(MobCrafterModItems.STRATEGY_DOCUMENT.get());
        event.m_246326_(MobCrafterModItems.GUIDEBOOK.get());
        event.m_246326_(MobCrafterModItems.TRAINING_POTION_COPPER.get());
        event.m_246326_(MobCrafterModItems.TRAINING_POTION_SILVER.get());
        event.m_246326_(MobCrafterModItems.TRAINING_POTION_GOLD.get());
        event.m_246326_(MobCrafterModItems.TRAINING_POTION_DEBUG.get());
    }
}
