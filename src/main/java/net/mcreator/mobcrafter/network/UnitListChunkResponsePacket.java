/*
 * Carries a sync id, an index, a total and a byte payload from server to client. The buffer
 * constructor reads the fields in the order encode writes them, and decode simply calls it. On
 * receipt the handler queues a call to unitListChunkResponse, named by class and method strings,
 * so this class names no client types directly.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.util.ClientInvoke;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class UnitListChunkResponsePacket {

    public final String syncId;
    public final int index;
    public final int total;
    public final byte[] payload;

    public UnitListChunkResponsePacket(String syncId, int index, int total, byte[] payload) {
        this.syncId = syncId;
        this.index = index;
        this.total = total;
        this.payload = payload;
    }

    public UnitListChunkResponsePacket(FriendlyByteBuf buf) {
        this.syncId = buf.m_130136_(Short.MAX_VALUE);
        this.index = buf.m_130242_();
        this.total = buf.m_130242_();
        this.payload = buf.m_130052_();
    }

    public static void encode(UnitListChunkResponsePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.syncId == null ? "" : msg.syncId, Short.MAX_VALUE);
        buf.m_130130_(msg.index);
        buf.m_130130_(msg.total);
        // A null payload goes out as zero bytes and a null syncId as an empty string, so the
        // receiver gets empty values instead of nulls.
        buf.m_130087_(msg.payload == null ? new byte[0] : msg.payload);
    }

    public static UnitListChunkResponsePacket decode(FriendlyByteBuf buf) {
        return new UnitListChunkResponsePacket(buf);
    }

    public static void handle(UnitListChunkResponsePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> ClientInvoke.invokeOnClient(
                "net.mcreator.mobcrafter.client.network.ClientPacketHandlers",
                "unitListChunkResponse", msg));
        ctx.setPacketHandled(true);
    }
}
