/*
 * Client-only setup that pairs each of the three menu types with the screen class that draws it,
 * so that opening one of these menus on the client shows the matching GUI.
 */
package net.mcreator.mobcrafter.init;

import net.mcreator.mobcrafter.client.gui.GuiclonerScreen;
import net.mcreator.mobcrafter.client.gui.GuisummoncoreScreen;
import net.mcreator.mobcrafter.client.gui.GuiunitcontrolScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = {Dist.CLIENT})
public class MobCrafterModScreens {
	@SubscribeEvent
	public static void clientLoad(FMLClientSetupEvent event) {
		// Registration is queued to run on the main client thread after the parallel setup phase
		// rather than inside it.
		event.enqueueWork(() -> {
			MenuScreens.m_96206_(MobCrafterModMenus.GUISUMMONCORE.get(), GuisummoncoreScreen::new);
			MenuScreens.m_96206_(MobCrafterModMenus.GUICLONER.get(), GuiclonerScreen::new);
			MenuScreens.m_96206_(MobCrafterModMenus.GUIUNITCONTROL.get(), GuiunitcontrolScreen::new);
		});
	}
}
