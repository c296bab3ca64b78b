package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.item.CommanderWandItem;
import net.mcreator.mobcrafter.network.AttackMovePacket;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handle right‑clicks with the Commander Wand held when sneaking to send
 * an attack move order. When the commander is holding the wand and is
 * sneaking while pressing the right mouse button, we perform a
 * ray trace similar to left click handling and send an AttackMovePacket
 * with the resulting block position.
 */
@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommanderWandRightClickHandler {

    /**
     * Listen for right‑click (use item) events. When a player uses the
     * commander wand whilst crouching, perform an attack move ray
     * trace and send a packet to the server. The event is canceled to
     * prevent other interactions on the client.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        net.minecraft.world.entity.player.Player player = event.getEntity();
        net.minecraft.world.level.Level level = player.m_9236_();
        // Uses the event's own stack, so the check covers whichever hand triggered the use. The
        // left-click handlers check only m_21205_().
        net.minecraft.world.item.ItemStack stack = event.getItemStack();
        if (!level.f_46443_) {
            return;
        }
        if (!(stack.m_41720_() instanceof CommanderWandItem)) {
            return;
        }
        // Only handle attack move when sneaking
        if (!player.m_6144_()) {
            return;
        }
        // Ray trace from the player's view to find the target position
        double range = 20.0;
        Vec3 start = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F);
        Vec3 end = start.m_82520_(look.f_82479_ * range, look.f_82480_ * range, look.f_82481_ * range);
        ClipContext context = new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        HitResult hit = level.m_45547_(context);
        Vec3 targetPos = (hit.m_6662_() == HitResult.Type.BLOCK) ? hit.m_82450_() : end;
        int tx = (int) Math.floor(targetPos.f_82479_);
        int ty = (int) Math.floor(targetPos.f_82480_);
        int tz = (int) Math.floor(targetPos.f_82481_);
        MobCrafterMod.PACKET_HANDLER.sendToServer(new AttackMovePacket(tx, ty, tz));
        // Cancel the interaction to avoid further handling of the right click
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
