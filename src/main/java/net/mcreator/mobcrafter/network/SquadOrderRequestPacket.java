/*
 * Client asks the server for the current order of the squad that a given unit belongs to. handle
 * resolves the entity id in the sender's level. It then checks, in turn, that the entity is a
 * StructureEntity, the rate limit, view permission, a nonzero squad id, an existing squad record
 * and ownership. If all pass, it replies to the sender alone with a SquadOrderSyncPacket; any
 * failed check ends handling with no reply.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.security.UnitCommandAuth;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SquadOrderRequestPacket {
    private final int entityId;

    public SquadOrderRequestPacket(int entityId) {
        this.entityId = entityId;
    }

    public SquadOrderRequestPacket(FriendlyByteBuf buf) {
        this.entityId = buf.readInt();
    }

    public static void encode(SquadOrderRequestPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
    }

    public static SquadOrderRequestPacket decode(FriendlyByteBuf buf) {
        return new SquadOrderRequestPacket(buf);
    }

    public static void handle(SquadOrderRequestPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null)
                return;
            ServerLevel level = sender.m_284548_();
            Entity entity = level.m_6815_(msg.entityId);
            if (!(entity instanceof StructureEntity unit))
                return;
            // Checked after the entity lookup, so ids that don't name a StructureEntity return
            // before the rate limiter is consulted.
            if (!MobCrafterRateLimiter.allow(level, "squad", sender.m_20148_(),
                    MobCrafterServerConfig.RATE_LIMIT_SQUAD_PER_SECOND.get()))
                return;
            if (!UnitCommandAuth.canViewSquadOrder(sender, unit))
                return;
            long squadId = unit.getSquadId();
            // Squad id 0 means the unit belongs to no squad.
            if (squadId == 0L)
                return;
            SquadSavedData data = SquadSavedData.get(level);
            SquadRecord record = data.get(squadId);
            if (record == null) {
                return;
            }
            // A record with a null owner is readable by anyone who passed the earlier checks.
            if (record.ownerUuid != null && !record.ownerUuid.equals(sender.m_20148_())) {
                return;
            }
            // The reply goes only to the requesting player.
            MobCrafterEditorNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sender),
                    new SquadOrderSyncPacket(squadId, record.currentOrder));
        });
        ctx.setPacketHandled(true);
    }
}
