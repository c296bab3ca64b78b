/*
 * Carries no fields; the server answers the sending player with the full unit list. On the main
 * thread the request is first rate-limited under the unitlist key with 800L. The IO executor then
 * loads all units and copies the corrupted-unit error map. Both are sent from the main thread,
 * where the player is looked up by UUID, so a player who has left in the meantime gets nothing.
 */
package net.mcreator.mobcrafter.network;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端 → 服务器: "请给我最新单位列表".
 */
public class UnitListRequestPacket {

    public UnitListRequestPacket() {}

    public UnitListRequestPacket(FriendlyByteBuf buf) {}

    public static void encode(UnitListRequestPacket msg, FriendlyByteBuf buf) {}

    public static UnitListRequestPacket decode(FriendlyByteBuf buf) {
        return new UnitListRequestPacket(buf);
    }

    public static void handle(UnitListRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            // 限流
            if (!RequestRateLimiter.allow(player, "unitlist", 800L)) return;

            // Only the server and the UUID are carried into the IO task, not the player object.
            MinecraftServer server = player.f_8924_;
            UUID playerId = player.m_20148_();

            UnitConfigLoader.IO_EXECUTOR.submit(() -> {
                List<UnitData> all = UnitConfigLoader.loadAllUnits();
                // Copied on the IO thread so the send works on a snapshot that keeps the source
                // map's iteration order and is not affected by later changes to
                // CORRUPTED_UNIT_ERRORS.
                Map<String, String> corruptedSnapshot = new LinkedHashMap<>(UnitConfigLoader.CORRUPTED_UNIT_ERRORS);
                server.execute(() -> {
                    ServerPlayer p = server.m_6846_().m_11259_(playerId);
                    if (p != null) {
                        net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitListTo(p, all, corruptedSnapshot);
                    }
                });
            });
        });
        ctx.setPacketHandled(true);
    }
}
