/*
 * On client setup, binds the two extra menu types from MobCrafterExtraMenus to the screen
 * constructors used to open them.
 */
package net.mcreator.mobcrafter.init;

import net.mcreator.mobcrafter.client.gui.GuistrategydocumentScreen;
import net.mcreator.mobcrafter.client.gui.GuiwardeclarationScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side screen registrations for the strategy document and war
 * declaration menus, done in an FMLClientSetupEvent handler.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MobCrafterExtraScreens {
    private MobCrafterExtraScreens() {}

    @SubscribeEvent
    public static void clientLoad(FMLClientSetupEvent event) {
        // enqueueWork defers the bindings to the main thread after the parallel setup phase; the
        // menu types must already be registered, since .get() on each RegistryObject reads them.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(MobCrafterExtraMenus.GUISTRATEGYDOCUMENT.get(),
                    (menu, playerInventory, title) -> new GuistrategydocumentScreen(menu, playerInventory, title));
            MenuScreens.m_96206_(MobCrafterExtraMenus.GUIWARDECLARATION.get(),
                    (menu, playerInventory, title) -> new GuiwardeclarationScreen(menu, playerInventory, title));
        });
    }
}
