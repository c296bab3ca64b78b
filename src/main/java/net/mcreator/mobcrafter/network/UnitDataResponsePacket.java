/*
 * Server-to-client packet that holds one unit as a single JSON string, either serialized here with
 * UnitJsonCodec.toJsonStringV2 or passed in already built. Both value constructors turn null into
 * an empty string, and the decoder accepts up to 32767 characters. On receipt it calls
 * unitDataResponse on ClientPacketHandlers by name through ClientInvoke, so this class has no
 * compile-time link to client code.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitJsonCodec;
import net.mcreator.mobcrafter.util.ClientInvoke;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C with a single Unit JSON payload.
 */
public class UnitDataResponsePacket {
    private final String unitJson;

    public UnitDataResponsePacket(UnitData unit) {
        this.unitJson = unit == null ? "" : UnitJsonCodec.toJsonStringV2(unit);
    }

    /**
     * Builds a response packet from an already-serialized JSON payload.
     */
    public UnitDataResponsePacket(String unitJson) {
        this.unitJson = unitJson == null ? "" : unitJson;
    }

    public UnitDataResponsePacket(FriendlyByteBuf buf) {
        this.unitJson = buf.m_130136_(32767);
    }

    public static void encode(UnitDataResponsePacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.unitJson == null ? "" : msg.unitJson);
    }

    public static UnitDataResponsePacket decode(FriendlyByteBuf buf) {
        return new UnitDataResponsePacket(buf);
    }

    public static void handle(UnitDataResponsePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The target is named by strings, so renaming that class or method is not caught at
        // compile time.
        ctx.enqueueWork(() -> net.mcreator.mobcrafter.util.ClientInvoke.invokeOnClient(
            "net.mcreator.mobcrafter.client.network.ClientPacketHandlers",
            "unitDataResponse",
            msg
        ));
        ctx.setPacketHandled(true);
    }

    public String getUnitJson() { return unitJson; }
}
