/*
 * Carries a vehicle's yaw from server to client as an int entity id followed by a float, eight
 * bytes in all. handle queues a call to the mountYawSync method of the client handler class,
 * naming both as strings, so this class holds no direct reference to client code.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.util.ClientInvoke;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C：同步载具的偏航角，由客户端处理器 mountYawSync 按 entityId 处理。
 */
public class MountYawSyncPacket {
    public final int entityId;
    public final float yaw;

    public MountYawSyncPacket(int entityId, float yaw) {
        this.entityId = entityId;
        this.yaw = yaw;
    }

    public static void encode(MountYawSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.writeFloat(msg.yaw);
    }

    public static MountYawSyncPacket decode(FriendlyByteBuf buf) {
        int id = buf.readInt();
        float yaw = buf.readFloat();
        return new MountYawSyncPacket(id, yaw);
    }

    public static void handle(MountYawSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> ClientInvoke.invokeOnClient(
                "net.mcreator.mobcrafter.client.network.ClientPacketHandlers",
                "mountYawSync", msg));
        // Set outside the queued task, so it happens before the client handler runs.
        c.setPacketHandled(true);
    }
}
