package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.item.CommanderWandItem;
import net.mcreator.mobcrafter.network.AttackMovePacket;
import net.mcreator.mobcrafter.network.AttackTargetPacket;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handle left clicks with the Commander Wand held to send attack move orders for
 * selected units. When a block or entity is hit, the targeted position is
 * floored to integer coordinates and sent to the server via
 * {@link AttackMovePacket}. If the commander holds Shift while left
 * clicking an entity it requests the units to focus fire on that entity.
 */
@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommanderWandLeftClickHandler {

    /**
     * Called on the client when the player left clicks empty space. A ray trace
     * of up to 20 blocks from the player's eye determines the targeted
     * position, which is sent to the server.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        net.minecraft.world.entity.player.Player player = event.getEntity();
        net.minecraft.world.level.Level level = player.m_9236_();
        net.minecraft.world.item.ItemStack stack = player.m_21205_();
        // Returns unless f_46443_ holds. This handler only sends packets to the server and never
        // applies the order itself.
        if (!level.f_46443_) {
            return;
        }
        // Only the m_21205_() stack is checked, so a wand in the other hand does not trigger
        // orders here.
        if (!(stack.m_41720_() instanceof CommanderWandItem)) {
            return;
        }
        // Ray trace from the player's eye to see what block is being aimed at
        handleAttackMoveRay(level, player);
    }

    /**
     * Called when the player left clicks on a block. On the client side the
     * targeted position is ray traced and sent as an attack move order.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        net.minecraft.world.entity.player.Player player = event.getEntity();
        net.minecraft.world.level.Level level = player.m_9236_();
        net.minecraft.world.item.ItemStack stack = player.m_21205_();
        if (!level.f_46443_) {
            return;
        }
        if (!(stack.m_41720_() instanceof CommanderWandItem)) {
            return;
        }
        // Ray trace from the player's eye to find the aimed position
        handleAttackMoveRay(level, player);
    }

    /**
     * Called when the player left clicks on an entity. With Shift held an
     * AttackTargetPacket asks the units to focus the clicked entity; otherwise
     * an AttackMovePacket targets the entity's position. The attack itself is
     * canceled.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onAttackEntity(AttackEntityEvent event) {
        net.minecraft.world.entity.player.Player player = event.getEntity();
        net.minecraft.world.level.Level level = player.m_9236_();
        net.minecraft.world.item.ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof CommanderWandItem)) {
            return;
        }
        if (!level.f_46443_) {
            if (event.getTarget() instanceof net.minecraft.world.entity.LivingEntity) {
                event.setCanceled(true);
            }
            return;
        }
        if (event.getTarget() instanceof net.minecraft.world.entity.LivingEntity lv) {
            // Flooring rather than an int cast makes negative coordinates round down, e.g. x =
            // -0.3 gives -1, not 0.
            int tx = (int) Math.floor(lv.m_20185_());
            int ty = (int) Math.floor(lv.m_20186_());
            int tz = (int) Math.floor(lv.m_20189_());
            // The Shift branch sends the entity's UUID, so units follow the target. The plain
            // branch sends a fixed block position taken at click time.
            if (player.m_6144_()) {
                // Shift left click: focus fire the targeted entity via packet
                MobCrafterMod.PACKET_HANDLER.sendToServer(new AttackTargetPacket(lv.m_20148_()));
            } else {
                // Move to the entity's position
                MobCrafterMod.PACKET_HANDLER.sendToServer(new AttackMovePacket(tx, ty, tz));
            }
            // Both branches cancel the attack. Non-living targets are not handled and the event
            // passes through uncanceled.
            event.setCanceled(true);
        }
    }

    /**
     * Perform a ray trace from the player's view to determine the position
     * being targeted. The resulting position is floored to integers and a
     * {@link AttackMovePacket} is sent to the server.
     */
    private static void handleAttackMoveRay(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player) {
        double range = 20.0;
        Vec3 start = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F);
        Vec3 end = start.m_82520_(look.f_82479_ * range, look.f_82480_ * range, look.f_82481_ * range);
        // OUTLINE with Fluid.NONE stops the ray at block outlines and lets it pass through fluids.
        ClipContext context = new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        HitResult hit = level.m_45547_(context);
        // Determine the target position: prefer block hit position if available
        Vec3 targetPos = (hit.m_6662_() == HitResult.Type.BLOCK) ? hit.m_82450_() : end;
        // A hit on a top face lies on the boundary: hitting the top of a block spanning y 63–64
        // gives y = 64.0, which floors to 64, the block above it.
        int tx = (int) Math.floor(targetPos.f_82479_);
        int ty = (int) Math.floor(targetPos.f_82480_);
        int tz = (int) Math.floor(targetPos.f_82481_);
        MobCrafterMod.PACKET_HANDLER.sendToServer(new AttackMovePacket(tx, ty, tz));
    }
}
