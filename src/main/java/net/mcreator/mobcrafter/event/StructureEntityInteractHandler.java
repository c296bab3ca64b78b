/*
 * Cycles a unit's standing command when its owner right-clicks it with an empty hand while not
 * sneaking, and shows the outcome above the hotbar. Squad soldiers are not cycled: their effective
 * squad command is re-synced from SquadSavedData and reported instead. A squad commander's new
 * command is also turned into a SquadOrder, stored for the squad and sent back to the clicking
 * player. Sneaking clicks are left for StructureEntityMountHandler.
 */
package net.mcreator.mobcrafter.event;

import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.SquadOrderSyncPacket;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StructureEntityInteractHandler {
    @SubscribeEvent
    public static void onEntityRightClick(PlayerInteractEvent.EntityInteractSpecific event) {
        Level level = event.getLevel();
        if (level.m_5776_())
            return;
        if (event.getTarget() instanceof StructureEntity unit) {
            Player player = event.getEntity();
            // Sneaking clicks go to StructureEntityMountHandler, which requires the same m_6144_
            // check, so the two handlers never both act on one click.
            if (player != null && player.m_6144_())
                return;
            if (!event.getItemStack().m_41619_())
                return;
            // A unit with no owner can be cycled by anyone; an owned unit only by its owner.
            if (unit.getOwnerUUID() != null && !unit.getOwnerUUID().equals(player.m_20148_()))
                return;
            String cmd = unit.getCurrentCommand();
            if (cmd == null || cmd.isEmpty())
                cmd = "stay";
            String lower = cmd.toLowerCase();
            // A soldier is a non-commander with squad role 1, a non-zero squad id and a known
            // commander; its command comes from the squad, so clicking it only reports status.
            boolean isSoldierInSquad = !unit.isCommander() && unit.getSquadRole() == 1 && unit.getSquadId() != 0L
                    && unit.getCommanderUUID() != null;
            if (isSoldierInSquad) {
                if (level instanceof ServerLevel serverLevel) {
                    SquadSavedData saved = SquadSavedData.get(serverLevel);
                    SquadRecord record = saved.get(unit.getSquadId());
                    SquadOrder order = record == null ? null : record.currentOrder;
                    // The unit is re-synced only when the squad has a real order; a missing record
                    // or an order of type NONE leaves the unit's state as it is.
                    if (order != null && order.type != null && order.type != SquadOrder.Type.NONE)
                        unit.forceSyncSquadOrderFromSavedData(serverLevel);
                }
                String eff = unit.getEffectiveCommandForStatus();
                if (eff == null || eff.isEmpty())
                    eff = "stay";
                String effLower = eff.toLowerCase();
                player.m_5661_(Component.m_237110_("message.mob_crafter.command.squad",
                        new Object[]{Component.m_237115_("mob_crafter.command." + effLower)}), true);
                // The interaction is consumed and cancelled, so the click does nothing further,
                // such as reaching other interaction logic.
                event.setCancellationResult(InteractionResult.CONSUME);
                event.setCanceled(true);
                return;
            }
            String next;
            // Commands advance stay → guard → follow → follow_aggressive → patrol → stay; an
            // unknown value restarts at stay, so "follow" becomes "follow_aggressive" and "charge"
            // becomes "stay".
            if ("stay".equals(lower)) {
                next = "guard";
            } else if ("guard".equals(lower)) {
                next = "follow";
            } else if ("follow".equals(lower)) {
                next = "follow_aggressive";
            } else if ("follow_aggressive".equals(lower)) {
                next = "patrol";
            } else if ("patrol".equals(lower)) {
                next = "stay";
            } else
                next = "stay";
            unit.setCurrentCommand(next);
            // Only a commander that leads a squad publishes the new command as a squad order.
            if (unit.isCommander() && unit.getSquadId() != 0L && level instanceof ServerLevel serverLevel) {
                long squadId = unit.getSquadId();
                long now = serverLevel.m_46467_();
                BlockPos here = unit.m_20183_();
                SquadOrder order;
                // Patrol and guard anchor the unit's origin at its current block, hold uses that
                // block without moving the origin, and both follow modes clear the squad order
                // with SquadOrder.none().
                if ("patrol".equalsIgnoreCase(next)) {
                    unit.setOrigin(here);
                    order = new SquadOrder(SquadOrder.Type.PATROL_AROUND, here, null, 0, player.m_20148_(), now);
                } else if ("guard".equalsIgnoreCase(next)) {
                    unit.setOrigin(here);
                    order = new SquadOrder(SquadOrder.Type.GUARD_POSITION, here, null, 0, player.m_20148_(), now);
                } else if ("stay".equalsIgnoreCase(next)) {
                    order = new SquadOrder(SquadOrder.Type.HOLD_POSITION, here, null, 0, player.m_20148_(), now);
                } else {
                    order = SquadOrder.none();
                }
                try {
                    SquadSavedData squads = SquadSavedData.get(serverLevel);
                    // The order is stored under the clicking player's UUID, and the sync packet is
                    // sent only if the store succeeded.
                    boolean ok = squads.trySetOrder(squadId, player.m_20148_(), order);
                    if (ok && player instanceof ServerPlayer sp)
                        MobCrafterEditorNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                                new SquadOrderSyncPacket(squadId, order));
                } catch (Throwable t) {
                }
            }
            // This message is shown even when the squad update failed or threw, since the
            // exception is swallowed above.
            player.m_5661_(Component.m_237110_("message.mob_crafter.command.changed",
                    new Object[]{Component.m_237115_("mob_crafter.command." + next)}), true);
            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
        }
    }
}
