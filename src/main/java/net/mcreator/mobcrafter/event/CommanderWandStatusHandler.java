package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Display periodic status tips when the player is holding the Commander Wand.
 * This serves as a basic guide within gameplay to hint at the
 * Commander Wand controls.
 */
@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommanderWandStatusHandler {
    /**
     * Called each tick on the client for each player. If the player is
     * holding the Commander Wand in either hand, show a compact status
     * message in the action bar every couple seconds with available controls.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Only run the logic on the client side
        var player = event.player;
        var level = player.m_9236_();
        // Continues only when m_5776_() is true, the opposite check to
        // CommanderWandRangeParticles.
        if (!level.m_5776_()) {
            return;
        }
        // Check if the player is holding the Commander Wand in main or off hand
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        // Either hand counts here, so the tip can show in hands where the left-click orders do
        // nothing.
        boolean holdingWand = main.m_150930_(MobCrafterModItems.COMMANDER_WAND.get()) || off.m_150930_(MobCrafterModItems.COMMANDER_WAND.get());
        if (!holdingWand) {
            return;
        }
        // Show a reminder message every 40 ticks (~2s)
        if (player.f_19797_ % 40 == 0) {
            // Keep this text in step with the handlers. Shift+L sends AttackTargetPacket, and
            // Shift+R sends AttackMovePacket.
            player.m_5661_(Component.m_237113_("[CommanderWand] L:Attack-Move  |  Shift+L:Focus  |  R:GUI  |  Shift+R:Attack-Move  |  Bare hand R:Unit Command"), true);
        }
    }
}
