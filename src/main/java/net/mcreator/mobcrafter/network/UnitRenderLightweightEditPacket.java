/*
 * Handles a client request to turn one unit's lightweight-render flag on or off. On the server
 * thread, the handler rate-limits the sender and captures the server, the sender's UUID and the
 * admin flag. A task on the unit IO executor then loads the unit, checks edit permission, saves
 * the changed flag and queues the reply. The load, check and save all run under the per-unit IO
 * lock. Every message or sync back to the player is queued onto the server thread with
 * server.execute.
 */
package net.mcreator.mobcrafter.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: 切换单位的轻量渲染开关。
 * 流程：IO 线程加载 -> 权限校验 -> 落盘 -> 回写客户端。
 */
public class UnitRenderLightweightEditPacket {

    /**
     * Id of the unit to edit. encode sends null as an empty string, so the server sees "" rather
     * than null.
     */
    public final String unitId;
    /**
     * Requested state of the lightweight-render flag. The handler compares it with the stored
     * value before writing anything.
     */
    public final boolean enabled;

    public UnitRenderLightweightEditPacket(String unitId, boolean enabled) {
        this.unitId = unitId;
        this.enabled = enabled;
    }

    public static void encode(UnitRenderLightweightEditPacket msg, FriendlyByteBuf buf) {
        // The 256-character limit and the field order (string, then boolean) must match decode, so
        // the two methods change together.
        buf.m_130072_(msg.unitId == null ? "" : msg.unitId, 256);
        buf.writeBoolean(msg.enabled);
    }

    public static UnitRenderLightweightEditPacket decode(FriendlyByteBuf buf) {
        String unitId = buf.m_130136_(256);
        boolean enabled = buf.readBoolean();
        return new UnitRenderLightweightEditPacket(unitId, enabled);
    }

    public static void handle(UnitRenderLightweightEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Everything inside enqueueWork runs on the server thread, so the sender and config are
        // read here before the hand-off to the IO executor.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // The rate limit is keyed by this action name and the sender's UUID, with the
            // per-second budget read from server config. A refused request is dropped with no
            // reply.
            if (!MobCrafterRateLimiter.allow(sender.m_284548_(), "unit_edit_render_lightweight", sender.m_20148_(),
                    MobCrafterServerConfig.RATE_LIMIT_UNIT_EDIT_PER_SECOND.get())) {
                return;
            }
            final MinecraftServer server = sender.f_8924_;
            final UUID senderId = sender.m_20148_();
            // The server, UUID and admin flag are captured on the server thread, so the IO task
            // below works from these values rather than from the player object.
            final boolean isAdmin = MobCrafterServerConfig.hasAdminBypass(sender);
            UnitConfigLoader.IO_EXECUTOR.submit(() -> {
                // The per-unit lock is held from load through save, so no other task taking the
                // same unit's lock can run between this read and this write.
                synchronized (UnitConfigLoader.getUnitIoLock(msg.unitId)) {
                    UnitData data;
                    try {
                        // A failed load reports load_failed with the exception message and stops,
                        // and nothing is saved.
                        data = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
                    } catch (java.io.IOException e) {
                        String errMsg = e.getMessage();
                        server.execute(() -> {
                            // The player is resolved again from senderId on the server thread,
                            // because they may have left while the IO ran. If they are gone, the
                            // message is dropped.
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", errMsg), false);
                            }
                        });
                        return;
                    } catch (Exception e) {
                        String errMsg = e.getMessage();
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", errMsg), false);
                            }
                        });
                        return;
                    }
                    // A null result is reported as not_found, with the requested id as the
                    // argument.
                    if (data == null) {
                        String id = msg.unitId;
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237110_("message.mob_crafter.unit.not_found", id), false);
                            }
                        });
                        return;
                    }
                    // If the player left while the load ran, the request is dropped with no reply,
                    // because canEdit needs a live player. The lookup and the check run on the
                    // server thread.
                    // The admin flag comes from the moment the request arrived, not from now.
                    Boolean allowed = UnitAccess.canEditOnServerThread(server, senderId, data, isAdmin);
                    if (allowed == null) {
                        return;
                    }
                    if (!allowed) {
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237115_("message.mob_crafter.unit.no_permission"), false);
                            }
                        });
                        return;
                    }
                    // If the flag already has the requested value, the request ends here with no
                    // save, no sync and no message to the player.
                    if (data.renderLightweight == msg.enabled) {
                        return;
                    }
                    data.renderLightweight = msg.enabled;
                    UnitData finalData = data;
                    try {
                        // The save still runs inside the lock. On failure the player gets
                        // save_failed and no sync is sent, although the loaded object already
                        // holds the new value.
                        UnitConfigLoader.saveUnit(finalData);
                    } catch (Exception e) {
                        String errMsg = e.getMessage();
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237110_("message.mob_crafter.unit.save_failed", errMsg), false);
                            }
                        });
                        return;
                    }
                    // After a successful save, the summary list goes to players with a unit menu
                    // open and the unit data goes to interested or nearby players. The sender also
                    // gets the unit data directly, in case they are neither.
                    server.execute(() -> {
                        UnitSyncUtil.sendUnitListToInterested(server);
                        UnitSyncUtil.sendUnitDataToRelevantPlayers(server, finalData);
                        ServerPlayer p = server.m_6846_().m_11259_(senderId);
                        if (p != null) {
                            UnitSyncUtil.sendUnitDataTo(p, finalData);
                        }
                    });
                }
            });
        });
        // The packet is marked handled at once. The queued work and the IO task run later, so the
        // client gets no acknowledgement from this call.
        context.setPacketHandled(true);
    }
}
