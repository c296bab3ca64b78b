/*
 * Answers a client's request for its war declaration list. On the server thread, it reads the
 * sender's declared enemies from the WarDeclarationData of the sender's level and sends them back,
 * only to that player, in a WarDeclarationSyncPacket.
 */
package net.mcreator.mobcrafter.network;

import java.util.UUID;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.security.WarDeclarationData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> Server：请求同步自己的宣战列表。
 */
public class WarDeclarationRequestPacket {

    /**
     * The request carries no data, so encode writes nothing and decode returns a fresh instance.
     */
    public static void encode(WarDeclarationRequestPacket msg, FriendlyByteBuf buf) {
        // no payload
    }

    public static WarDeclarationRequestPacket decode(FriendlyByteBuf buf) {
        return new WarDeclarationRequestPacket();
    }

    public static void handle(WarDeclarationRequestPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // The data lookup needs a ServerLevel; otherwise the request is dropped without a
            // reply.
            if (!(player.m_9236_() instanceof ServerLevel level)) return;

            WarDeclarationData data = WarDeclarationData.get(level);
            java.util.Set<UUID> enemies = data.getDeclaredEnemies(player.m_20148_());
            MobCrafterMod.PACKET_HANDLER.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new WarDeclarationSyncPacket(enemies)
            );
        });
        // Marked handled right after the work is queued, before the reply is sent.
        ctx.setPacketHandled(true);
    }
}
