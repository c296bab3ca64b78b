/*
 * Client request for one unit's full data, answered through UnitSyncUtil.sendUnitDataTo. The
 * handler applies two rate limits on the server thread, then loads and serializes the unit on
 * UnitConfigLoader.IO_EXECUTOR. It then returns to the server thread to find the player again and
 * check view access before sending. A request that is throttled, fails to load or serialize, or is
 * denied gets no reply.
 */
package net.mcreator.mobcrafter.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitJsonCodec;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S request for full UnitData by unitId.
 */
public class UnitDataRequestPacket {
    private final String unitId;

    public UnitDataRequestPacket(String unitId) {
        this.unitId = unitId;
    }

    public UnitDataRequestPacket(FriendlyByteBuf buf) {
        this.unitId = buf.m_130136_(32767);
    }

    public static void encode(UnitDataRequestPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.unitId);
    }

    public static UnitDataRequestPacket decode(FriendlyByteBuf buf) {
        return new UnitDataRequestPacket(buf);
    }

    public static void handle(UnitDataRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer p = ctx.getSender();
            if (p == null) return;
            // This first limit is shared by all unit ids for the player, and the next one is keyed
            // per id; a null id is keyed as an empty string.
            if (!net.mcreator.mobcrafter.network.RequestRateLimiter.allow(p, "unitdata:any", 50)) return;
            String uid = msg.unitId == null ? "" : msg.unitId;
            if (!net.mcreator.mobcrafter.network.RequestRateLimiter.allow(p, "unitdata:" + uid, 800)) {
                // Intentionally quiet.
                return;
            }

            MinecraftServer server = p.f_8924_;
            // Only the UUID goes into the background task, and the player is looked up again on
            // the server thread because they may have left in the meantime.
            final java.util.UUID playerId = p.m_20148_();
            UnitConfigLoader.IO_EXECUTOR.submit(() -> {
                try {
                    UnitData unit = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
                    if (unit == null) return;

                    String json = UnitJsonCodec.toJsonStringV2(unit);
                    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

                    server.execute(() -> {
                        ServerPlayer sp = server.m_6846_().m_11259_(playerId);
                        if (sp == null) return;
                        // View access is checked after loading, against the player object found at
                        // send time.
                        if (!UnitAccess.canView(sp, unit)) return;
                        UnitSyncUtil.sendUnitDataTo(sp, unit, json, bytes);
                    });
                } catch (Exception ignored) {
                }
            });
        });
        ctx.setPacketHandled(true);
    }
}
