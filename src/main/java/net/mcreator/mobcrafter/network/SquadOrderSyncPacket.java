/*
 * Server-to-client copy of one squad's current order, flattened to a squad id, an order type name,
 * an optional target block and an issue time. The wire form is a long, a string, a presence flag,
 * an optional BlockPos and a long. The buffer constructor reads these in the order encode writes
 * them. On the client, handle passes the values to SquadOrderClientState.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.client.SquadOrderClientState;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public class SquadOrderSyncPacket {
    private final long squadId;
    private final String typeName;
    private final BlockPos targetPos;
    private final long issuedAt;

    public SquadOrderSyncPacket(long squadId, SquadOrder order) {
        this.squadId = squadId;
        // A missing order or missing type becomes NONE with no target and issue time 0, so encode
        // always has a type name to write.
        if (order == null || order.type == null) {
            this.typeName = SquadOrder.Type.NONE.name();
            this.targetPos = null;
            this.issuedAt = 0L;
        } else {
            this.typeName = order.type.name();
            this.targetPos = order.targetPos;
            this.issuedAt = order.issuedAtGameTime;
        }
    }

    public SquadOrderSyncPacket(FriendlyByteBuf buf) {
        this.squadId = buf.readLong();
        // The reader accepts at most 64 characters for the type name.
        this.typeName = buf.m_130136_(64);
        // The flag tells whether a BlockPos follows; an order without a target writes false and no
        // position bytes.
        boolean hasPos = buf.readBoolean();
        this.targetPos = hasPos ? buf.m_130135_() : null;
        this.issuedAt = buf.readLong();
    }

    public static void encode(SquadOrderSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.squadId);
        buf.m_130070_(msg.typeName != null ? msg.typeName : SquadOrder.Type.NONE.name());
        buf.writeBoolean(msg.targetPos != null);
        if (msg.targetPos != null) {
            buf.m_130064_(msg.targetPos);
        }
        buf.writeLong(msg.issuedAt);
    }

    public static SquadOrderSyncPacket decode(FriendlyByteBuf buf) {
        return new SquadOrderSyncPacket(buf);
    }

    public static void handle(SquadOrderSyncPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // The distribution check keeps handleClient, which is marked client-only, from being
            // called on a dedicated server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                handleClient(msg);
            }
        });
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SquadOrderSyncPacket msg) {
        SquadOrderClientState.update(msg.squadId, msg.typeName, msg.targetPos, msg.issuedAt);
    }
}
