/*
 * Hooks into Forge's game event bus so that when the command tree is built, the mod's commands are
 * added through the dispatcher the event supplies.
 */
package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.command.MobCrafterCommands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the mod's commands.
 */
@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobCrafterCommandEvents {
    /**
     * Never instantiated; only the static handler is used.
     */
    private MobCrafterCommandEvents() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        MobCrafterCommands.register(event.getDispatcher());
    }
}
