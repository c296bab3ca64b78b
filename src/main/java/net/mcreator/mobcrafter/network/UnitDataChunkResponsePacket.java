/*
 * Server-to-client packet carrying one numbered piece of a unit's data: the unit id, the piece's
 * index, the total number of pieces and a raw byte payload. On receipt it passes all four values
 * to UnitEditorClient.applyServerUnitDataChunk on the client's main thread, and does nothing on a
 * dedicated server.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.client.gui.UnitEditorClient;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public class UnitDataChunkResponsePacket {

    public final String unitId;
    public final int index;
    public final int total;
    public final byte[] payload;

    public UnitDataChunkResponsePacket(String unitId, int index, int total, byte[] payload) {
        this.unitId = unitId;
        this.index = index;
        this.total = total;
        this.payload = payload;
    }

    public UnitDataChunkResponsePacket(FriendlyByteBuf buf) {
        this.unitId = buf.m_130136_(32767);
        this.index = buf.m_130242_();
        this.total = buf.m_130242_();
        // Read as a length-prefixed byte array, matching encode, which writes a null payload as an
        // empty array.
        this.payload = buf.m_130052_();
    }

    public static void encode(UnitDataChunkResponsePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.unitId == null ? "" : msg.unitId, 32767);
        buf.m_130130_(msg.index);
        buf.m_130130_(msg.total);
        buf.m_130087_(msg.payload == null ? new byte[0] : msg.payload);
    }

    public static UnitDataChunkResponsePacket decode(FriendlyByteBuf buf) {
        return new UnitDataChunkResponsePacket(buf);
    }

    public static void handle(UnitDataChunkResponsePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // This check ensures the client-only method below is called only on the client.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                handleClient(msg);
            }
        });
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(UnitDataChunkResponsePacket msg) {
        UnitEditorClient.applyServerUnitDataChunk(msg.unitId, msg.index, msg.total, msg.payload);
    }
}
