/*
 * Carries a rider's movement input (forward, strafe, jump, yaw, pitch) from client to server and
 * applies it to the StructureEntity the sender is riding. decode reads the view angles only when
 * eight bytes remain, and handle replaces any missing angle with the player's own value. On the
 * server thread, handle drops the packet unless the sender rides a StructureEntity with the stated
 * id, owns it and passes its mount-control check. When the mob_crafter.debug_mount system property
 * is set, each stage is logged, throttled per player by shouldLog.
 */
package net.mcreator.mobcrafter.network;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class MountControlPacket {
    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property is the
     * text "true", ignoring case.
     */
    private static final boolean DEBUG_MOUNT = Boolean.getBoolean("mob_crafter.debug_mount");
    // avoid spamming logs: (player UUID) => next allowed tick
    private static final ConcurrentHashMap<UUID, Integer> NEXT_LOG_TICK = new ConcurrentHashMap<>();

    /**
     * Lets one log burst through per player every 20 ticks and moves the window forward as a side
     * effect, so it must be called once per packet. Example: a first call at tick 100 finds the
     * default MIN_VALUE, logs and stores 120; a call at tick 110 returns false; one at 120 logs
     * again. Any exception yields false, which turns logging off for that call.
     */
    private static boolean shouldLog(ServerPlayer sp) {
        try {
            int nowTick = sp.f_19797_;
            int nextTick = NEXT_LOG_TICK.getOrDefault(sp.m_20148_(), Integer.MIN_VALUE);
            if (nowTick < nextTick)
                return false;
            NEXT_LOG_TICK.put(sp.m_20148_(), nowTick + 20);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
    public final int entityId;
    public final float forward;
    public final float strafe;
    public final boolean jump;
    public final float yaw;
    public final float pitch;

    public MountControlPacket(int entityId, float forward, float strafe, boolean jump, float yaw, float pitch) {
        this.entityId = entityId;
        this.forward = forward;
        this.strafe = strafe;
        this.jump = jump;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public static void encode(MountControlPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.writeFloat(msg.forward);
        buf.writeFloat(msg.strafe);
        buf.writeBoolean(msg.jump);
        buf.writeFloat(msg.yaw);
        buf.writeFloat(msg.pitch);
    }

    public static MountControlPacket decode(FriendlyByteBuf buf) {
        int id = buf.readInt();
        float forward = buf.readFloat();
        float strafe = buf.readFloat();
        boolean jump = buf.readBoolean();

        // NaN marks an angle the payload did not carry; handle swaps it for the player's current
        // value.
        float yaw = Float.NaN, pitch = Float.NaN;
        try {
            // Two floats take eight bytes, so a payload that ends after the jump flag leaves both
            // angles as NaN.
            if (buf.readableBytes() >= 8) {
                yaw = buf.readFloat();
                pitch = buf.readFloat();
            }
        } catch (Throwable ignored) {
            yaw = Float.NaN;
            pitch = Float.NaN;
        }
        return new MountControlPacket(id, forward, strafe, jump, yaw, pitch);
    }

    public static void handle(MountControlPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sp = context.getSender();
            if (sp == null)
                return;

            // Computed once so that every log line for this packet shares one throttle decision.
            boolean logNow = DEBUG_MOUNT && shouldLog(sp);

            if (logNow) {
                try {
                    MobCrafterMod.LOGGER.info(
                            "[mount dbg] recv player={} entId={} fwd={} str={} jump={} yaw={} pitch={} vehicle={}",
                            sp.m_36316_().getName(), msg.entityId, msg.forward, msg.strafe, msg.jump, msg.yaw,
                            msg.pitch, sp.m_20202_() != null ? sp.m_20202_().getClass().getSimpleName() : "null");
                } catch (Throwable ignore) {
                }
            }

            // Checks run in this order: vehicle type, entity id, owner, mount-control permission;
            // the first one that fails drops the packet without any reply to the client.
            Entity vehicle = sp.m_20202_();
            if (!(vehicle instanceof StructureEntity unit)) {
                if (logNow) {
                    try {
                        MobCrafterMod.LOGGER.info("[mount dbg] drop: vehicle is not StructureEntity");
                    } catch (Throwable ignore) {
                    }
                }
                return;
            }
            // Rejects input aimed at an entity other than the one the player is riding now.
            if (unit.m_19879_() != msg.entityId) {
                if (logNow) {
                    try {
                        MobCrafterMod.LOGGER.info(
                                "[mount dbg] drop: entityId mismatch (vehId={}, msgId={})",
                                unit.m_19879_(), msg.entityId);
                    } catch (Throwable ignore) {
                    }
                }
                return;
            }
            // A unit with no owner can never be controlled through this packet.
            if (unit.getOwnerUUID() == null || !unit.getOwnerUUID().equals(sp.m_20148_())) {
                if (logNow) {
                    try {
                        MobCrafterMod.LOGGER.info("[mount dbg] drop: not owner (ownerUUID={})", unit.getOwnerUUID());
                    } catch (Throwable ignore) {
                    }
                }
                return;
            }
            if (!unit.isMountControlAllowedFor(sp)) {
                if (logNow) {
                    try {
                        MobCrafterMod.LOGGER.info("[mount dbg] drop: mount control not allowed");
                    } catch (Throwable ignore) {
                    }
                }
                return;
            }

            // sanitize yaw/pitch (NaN -> 使用玩家当前朝向)
            float yaw = Float.isFinite(msg.yaw) ? msg.yaw : sp.m_146908_();
            float pitch = Float.isFinite(msg.pitch) ? msg.pitch : sp.m_146909_();

            // Movement values pass through unchanged; only the angles may have been substituted.
            unit.applyMountControlFromClient(msg.forward, msg.strafe, msg.jump, yaw, pitch);
            if (logNow) {
                try {
                    MobCrafterMod.LOGGER.info(
                            "[mount dbg] applied ent={} fwd={} str={} jump={} yaw={} pitch={}",
                            unit.m_19879_(), msg.forward, msg.strafe, msg.jump, yaw, pitch);
                } catch (Throwable ignore) {
                }
            }
        });
        // Marked handled at once; the queued work runs later on the server thread.
        context.setPacketHandled(true);
    }
}
