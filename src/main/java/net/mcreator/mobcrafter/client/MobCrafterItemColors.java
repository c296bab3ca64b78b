package net.mcreator.mobcrafter.client;

import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers a color handler for the War Declaration Document.
 */
@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MobCrafterItemColors {
	private MobCrafterItemColors() {}

	@SubscribeEvent
	public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
		// Layer 1 gets a semi-transparent red tint (ARGB 0xA0FF0000); other layers stay white.
		final int tint = 0xA0FF0000;
		event.register((stack, tintIndex) -> {
			if (tintIndex == 1) return tint;
			// Opaque white leaves the other layers untinted.
			return 0xFFFFFFFF;
		}, MobCrafterModItems.WAR_DECLARATION_DOCUMENT.get());
	}
}
