/*
 * Carries a unit id and a full limb set from client to server, where the handler rate-limits the
 * sender and passes the work to applyLimbs. applyLimbs runs on the unit IO executor and holds the
 * per-unit IO lock while it works. It loads the unit from disk and checks edit permission. It then
 * replies without writing when the limbs already match disk; otherwise it replaces only the limbs,
 * saves, caches them and serializes the JSON once. Every reply and broadcast is posted back
 * through server.execute, where the sender is looked up again by UUID. writeLimbSet/readLimbSet
 * and writeLimbData/readLimbData must keep the same field order.
 */
package net.mcreator.mobcrafter.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitLimbData;
import net.mcreator.mobcrafter.unit.UnitLimbSet;
import net.mcreator.mobcrafter.unit.UnitRelPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 肢体联机编辑网络包: 客户端提交整套 limbs 数据,
 * 服务器加载完整 UnitData、替换 limbs、持久化并广播回客户端.
 *
 * 约束:
 * - 线程: IO_EXECUTOR 做磁盘, server.execute 回主线程广播
 * - 联机路径: sendUnitDataTo 给发送者单独回推, sendUnitDataToRelevantPlayers 广播给其它可见玩家
 */
public class UnitLimbEditPacket {

    public final String unitId;
    public final UnitLimbSet limbs;
    /**
     * Caps how many block positions one limb writes or reads. Each position costs 12 bytes (three
     * ints), so one limb's block data is bounded at 500,000 × 12 = 6,000,000 bytes.
     */
    private static final int MAX_BLOCKS_PER_LIMB = 500_000;

    public UnitLimbEditPacket(String unitId, UnitLimbSet limbs) {
        this.unitId = unitId;
        this.limbs = limbs;
    }

    public static void encode(UnitLimbEditPacket msg, FriendlyByteBuf buf) {
        // A null unit id is written as an empty string so encoding does not fail; decode then
        // hands that empty id on to applyLimbs unchanged.
        buf.m_130070_(msg.unitId == null ? "" : msg.unitId);
        writeLimbSet(buf, msg.limbs);
    }

    public static UnitLimbEditPacket decode(FriendlyByteBuf buf) {
        // Field order must match encode: the id first, then the limb set.
        String unitId = buf.m_130136_(256);
        UnitLimbSet limbs = readLimbSet(buf);
        return new UnitLimbEditPacket(unitId, limbs);
    }

    /**
     * Runs the work on the main thread through enqueueWork. Packets without a sending player are
     * ignored. A sender over the configured per-second unit_edit limit is dropped with only a log
     * line and gets no chat reply.
     */
    public static void handle(UnitLimbEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) return;
            org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg").info(
                    "[MC_LIMB] LimbEditPacket.handle: unitId={} limbs={} sender={}",
                    msg.unitId, msg.limbs != null ? "non-null" : "null", sender.m_7755_().getString());
            if (!MobCrafterRateLimiter.allow(
                    sender.m_284548_(), "unit_edit", sender.m_20148_(),
                    MobCrafterServerConfig.RATE_LIMIT_UNIT_EDIT_PER_SECOND.get())) {
                org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg")
                        .warn("[MC_LIMB] LimbEditPacket: RATE_LIMITED unitId={}", msg.unitId);
                return;
            }
            // The admin bypass is worked out here on the main thread and passed on as a plain
            // boolean, so the IO task carries only the server, a UUID and values.
            applyLimbs(sender.f_8924_, sender.m_20148_(),
                    MobCrafterServerConfig.hasAdminBypass(sender), msg.unitId, msg.limbs);
        });
        // Marked handled at once, although the edit itself has only been queued at this point.
        context.setPacketHandled(true);
    }

    /**
     * Only submits a task and returns; everything inside runs later on IO_EXECUTOR. Each outcome
     * is reported back through server.execute: load error, missing unit, permission denied, no
     * change, save error or saved. There the player is fetched again by UUID and skipped if
     * offline.
     */
    static void applyLimbs(MinecraftServer server, UUID senderId, boolean isAdmin, String unitId, UnitLimbSet limbs) {
        Runnable task = () -> {
            // Load, compare, save and cache all happen inside this lock, so this task cannot
            // interleave with other code that locks the same unitId.
            synchronized (net.mcreator.mobcrafter.unit.UnitConfigLoader.getUnitIoLock(unitId)) {
                org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg").info(
                        "[MC_LIMB] applyLimbs: START unitId={}", unitId);
                UnitData data;
                // Both catch branches send the same load_failed message with the exception text.
                // Only the message string is captured for the main-thread lambda.
                try {
                    data = net.mcreator.mobcrafter.unit.UnitConfigLoader.loadUnitFromDisk(unitId);
                } catch (java.io.IOException e) {
                    String errMsg = e.getMessage();
                    server.execute(() -> {
                        ServerPlayer p = server.m_6846_().m_11259_(senderId);
                        if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", errMsg), false);
                    });
                    return;
                } catch (Exception e) {
                    String errMsg = e.getMessage();
                    server.execute(() -> {
                        ServerPlayer p = server.m_6846_().m_11259_(senderId);
                        if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", errMsg), false);
                    });
                    return;
                }
                // A null load result counts as a missing unit and is reported with the requested
                // id, not a loaded one.
                if (data == null) {
                    server.execute(() -> {
                        ServerPlayer p = server.m_6846_().m_11259_(senderId);
                        if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.not_found", unitId), false);
                    });
                    return;
                }
                // The player list and player are read on the main thread; null means disconnected.
                Boolean allowed = net.mcreator.mobcrafter.unit.UnitAccess.canEditOnServerThread(server, senderId, data, isAdmin);
                // Three outcomes: null drops the edit with only a log line, false replies
                // no_permission, and true continues to the compare and save.
                if (allowed == null) {
                    // 玩家已断开连接，丢弃本次编辑
                    org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg").warn(
                            "[MC_LIMB] applyLimbs: senderNow==null, dropping unitId={}", unitId);
                    return;
                }
                if (!allowed.booleanValue()) {
                    server.execute(() -> {
                        ServerPlayer p = server.m_6846_().m_11259_(senderId);
                        if (p != null) p.m_5661_(Component.m_237115_("message.mob_crafter.unit.no_permission"), false);
                    });
                    return;
                }

                // 无变更预检查：肢体与磁盘相同则直接回复"已保存"
                if (limbSetEq(data.limbs, limbs)) {
                    // Even though nothing is written, the sender still gets the saved message, its
                    // fingerprint cleared and a fresh copy of the unit, so its client resyncs to
                    // the disk state. Other players are sent nothing.
                    UnitData finalData = data;
                    server.execute(() -> {
                        ServerPlayer p = server.m_6846_().m_11259_(senderId);
                        if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.saved", finalData.id), true);
                        if (p != null) PlayerUnitSyncState.invalidateUnitDataFingerprint(p, finalData.id);
                        if (p != null) net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitDataTo(p, finalData);
                    });
                    return;
                }

                // 原地替换 limbs 字段，其它字段不动
                if (limbs != null) data.limbs = limbs;

                // A null limb set that differs from disk leaves the loaded limbs in place. The
                // save below then rewrites the unit with its existing limbs.
                UnitData finalData = data;
                // A failed save returns before the cache update and the broadcast, so the cache
                // and other clients keep the previous limbs.
                try {
                    net.mcreator.mobcrafter.unit.UnitConfigLoader.saveUnit(finalData);
                } catch (Exception e) {
                    String errMsg = e.getMessage();
                    server.execute(() -> {
                        ServerPlayer p = server.m_6846_().m_11259_(senderId);
                        if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.save_failed", errMsg), false);
                    });
                    return;
                }
                // 写后立即更新内存缓存
                net.mcreator.mobcrafter.unit.UnitConfigLoader.cacheLimbsForUnit(unitId, finalData.limbs);
                // 在 IO 线程上序列化一次，多个接收者共用，主线程只负责发包
                String preJson;
                byte[] preBytes;
                // Any failure here, including an Error, leaves both values null. That switches the
                // main-thread step to the UnitSyncUtil overloads that take only the UnitData.
                try {
                    preJson = net.mcreator.mobcrafter.unit.UnitJsonCodec.toJsonStringV2(finalData);
                    preBytes = preJson.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                } catch (Throwable t) {
                    preJson = null;
                    preBytes = null;
                }
                final String fJson = preJson;
                final byte[] fBytes = preBytes;
                // Main-thread order: the saved message to the sender, its fingerprint cleared, the
                // broadcast to relevant players, then the sender's own copy of the unit.
                server.execute(() -> {
                    ServerPlayer p = server.m_6846_().m_11259_(senderId);
                    if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.saved", finalData.id), true);
                    // 清除发送者指纹缓存
                    if (p != null) PlayerUnitSyncState.invalidateUnitDataFingerprint(p, finalData.id);
                    // 预序列化路径：IO 线程已算好 JSON+bytes，主线程只负责发包
                    if (fJson != null && fBytes != null) {
                        net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitDataToRelevantPlayers(server, finalData, fJson, fBytes);
                        if (p != null) net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitDataTo(p, finalData, fJson, fBytes);
                    } else {
                        net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitDataToRelevantPlayers(server, finalData);
                        if (p != null) net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitDataTo(p, finalData);
                    }
                });
            }
        };

        net.mcreator.mobcrafter.unit.UnitConfigLoader.IO_EXECUTOR.submit(task);
    }

    /**
     * Field-by-field equality used for the no-change shortcut. Two null sets are equal, a null and
     * a non-null set are not, and all seven limbs must match.
     */
    private static boolean limbSetEq(net.mcreator.mobcrafter.unit.UnitLimbSet a, net.mcreator.mobcrafter.unit.UnitLimbSet b) {
        if (a == null) return b == null;
        if (b == null) return false;
        return limbEq(a.leftArm, b.leftArm) && limbEq(a.rightArm, b.rightArm)
                && limbEq(a.leftLeg, b.leftLeg) && limbEq(a.rightLeg, b.rightLeg)
                && limbEq(a.wings, b.wings) && limbEq(a.tail, b.tail)
                && limbEq(a.breath, b.breath);
    }

    /**
     * Ints and the boolean compare with !=, and floats with Float.compare, so NaN equals NaN but
     * 0.0f and -0.0f differ. For example, an idleSwingDeg of 0.0 against -0.0 counts as a change
     * and leads to a save.
     */
    private static boolean limbEq(net.mcreator.mobcrafter.unit.UnitLimbData a, net.mcreator.mobcrafter.unit.UnitLimbData b) {
        if (a == null) return b == null;
        if (b == null) return false;
        if (a.pivotDx != b.pivotDx) return false;
        if (a.pivotDy != b.pivotDy) return false;
        if (a.pivotDz != b.pivotDz) return false;
        if (!stringEq(a.axis, b.axis)) return false;
        if (Float.compare(a.idleSwingDeg, b.idleSwingDeg) != 0) return false;
        if (Float.compare(a.walkSwingDeg, b.walkSwingDeg) != 0) return false;
        if (a.alwaysAnimate != b.alwaysAnimate) return false;
        if (Float.compare(a.idleSpeed, b.idleSpeed) != 0) return false;
        if (Float.compare(a.walkSpeed, b.walkSpeed) != 0) return false;
        return relPosListEq(a.blocks, b.blocks);
    }

    /**
     * Order-sensitive: the same positions in a different order count as different, so a merely
     * reordered list is saved again.
     */
    private static boolean relPosListEq(java.util.List<net.mcreator.mobcrafter.unit.UnitRelPos> a, java.util.List<net.mcreator.mobcrafter.unit.UnitRelPos> b) {
        if (a == null) return b == null;
        if (b == null) return false;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            net.mcreator.mobcrafter.unit.UnitRelPos pa = a.get(i);
            net.mcreator.mobcrafter.unit.UnitRelPos pb = b.get(i);
            if (!relPosEq(pa, pb)) return false;
        }
        return true;
    }

    private static boolean relPosEq(net.mcreator.mobcrafter.unit.UnitRelPos a, net.mcreator.mobcrafter.unit.UnitRelPos b) {
        if (a == null) return b == null;
        if (b == null) return false;
        return a.x == b.x && a.y == b.y && a.z == b.z;
    }

    /**
     * Null only equals null. A null axis and an empty axis differ here, even though writeLimbData
     * sends a null axis as an empty string.
     */
    private static boolean stringEq(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Layout: a presence flag, then seven limb records in the order leftArm, rightArm, leftLeg,
     * rightLeg, wings, tail, breath. Each record begins with its own presence flag.
     */
    private static void writeLimbSet(FriendlyByteBuf buf, UnitLimbSet limbs) {
        if (limbs == null) {
            buf.writeBoolean(false);
            return;
        }
        buf.writeBoolean(true);
        writeLimbData(buf, limbs.leftArm);
        writeLimbData(buf, limbs.rightArm);
        writeLimbData(buf, limbs.leftLeg);
        writeLimbData(buf, limbs.rightLeg);
        writeLimbData(buf, limbs.wings);
        writeLimbData(buf, limbs.tail);
        writeLimbData(buf, limbs.breath);
    }

    /**
     * The first four limbs are always read. Wings/tail and then breath are read only while bytes
     * remain, so a shorter payload without those trailing records still decodes, and those limbs
     * keep whatever new UnitLimbSet() gave them.
     */
    private static UnitLimbSet readLimbSet(FriendlyByteBuf buf) {
        boolean present = buf.readBoolean();
        if (!present) return null;
        UnitLimbSet limbs = new UnitLimbSet();
        limbs.leftArm = readLimbData(buf);
        limbs.rightArm = readLimbData(buf);
        limbs.leftLeg = readLimbData(buf);
        limbs.rightLeg = readLimbData(buf);
        
        // 尝试读取新的肢体数据，如果还有可读字节的话
        if (buf.isReadable()) {
            // On a failed read the reader index returns to mark. A field already assigned keeps
            // its value, for example wings when the tail read fails.
            int mark = buf.readerIndex();
            try {
                limbs.wings = readLimbData(buf);
                limbs.tail = readLimbData(buf);
            } catch (Throwable ignored) {
                buf.readerIndex(mark); // 读取失败重置
            }
        }
        // Checked separately from wings and tail, so a payload carrying those two but not breath
        // still decodes.
        if (buf.isReadable()) {
            int mark = buf.readerIndex();
            try {
                limbs.breath = readLimbData(buf);
            } catch (Throwable ignored) {
                buf.readerIndex(mark);
            }
        }
        
        return limbs;
    }

    /**
     * Record after the presence flag: three pivot ints, the axis (null sent as empty), two swing
     * floats, the alwaysAnimate boolean, two speed floats, the block count, then three ints per
     * block.
     */
    private static void writeLimbData(FriendlyByteBuf buf, UnitLimbData limb) {
        if (limb == null) {
            buf.writeBoolean(false);
            return;
        }
        buf.writeBoolean(true);
        buf.writeInt(limb.pivotDx);
        buf.writeInt(limb.pivotDy);
        buf.writeInt(limb.pivotDz);
        buf.m_130072_(limb.axis == null ? "" : limb.axis, 8);
        buf.writeFloat(limb.idleSwingDeg);
        buf.writeFloat(limb.walkSwingDeg);
        buf.writeBoolean(limb.alwaysAnimate);
        buf.writeFloat(limb.idleSpeed);
        buf.writeFloat(limb.walkSpeed);
        int count = limb.blocks == null ? 0 : limb.blocks.size();
        // A longer list is cut to the cap and only its first 500,000 positions are sent. The count
        // written is the cut value, so it matches the positions that follow.
        if (count > MAX_BLOCKS_PER_LIMB) {
            org.apache.logging.log4j.LogManager.getLogger("MobCrafter.LimbPacket")
                    .warn("[MobCrafter] writeLimbData: blocks {} truncated to {} to prevent OOM", count, MAX_BLOCKS_PER_LIMB);
            count = MAX_BLOCKS_PER_LIMB;
        }
        buf.m_130130_(count);
        // A null or empty block list writes nothing after the zero count, which the reader takes
        // as no blocks.
        if (count <= 0) return;

        for (int i = 0; i < count; i++) {
            // Each entry is written as x, y, z ints, the order readLimbData reads them back in.
            UnitRelPos p = limb.blocks.get(i);
            buf.writeInt(p.x);
            buf.writeInt(p.y);
            buf.writeInt(p.z);
        }
    }

    /**
     * Rebuilds a limb with the layout writeLimbData uses. It also accepts records that lack the
     * alwaysAnimate and two speed fields, falling back to false, 0.4 and 0.6.
     */
    private static UnitLimbData readLimbData(FriendlyByteBuf buf) {
        boolean present = buf.readBoolean();
        if (!present) return null;
        int pivotDx = buf.readInt();
        int pivotDy = buf.readInt();
        int pivotDz = buf.readInt();
        UnitLimbData limb = new UnitLimbData(pivotDx, pivotDy, pivotDz);
        limb.axis = buf.m_130136_(8);
        limb.idleSwingDeg = buf.readFloat();
        limb.walkSwingDeg = buf.readFloat();
        // 先按带动画字段的格式读取；方块数量校验失败时回退到不带动画字段的格式，只重读方块数量
        boolean always = false;
        float idleSpeed = 0.4f;
        float walkSpeed = 0.6f;
        int count;
        // mark sits just after walkSwingDeg. Each block needs 12 bytes, so a count of 10 requires
        // 120 readable bytes. A negative count, a count needing more bytes than remain, or a read
        // past the end sends the index back to mark so the count is read directly.
        int mark = buf.readerIndex();
        try {
            always = buf.readBoolean();
            idleSpeed = buf.readFloat();
            walkSpeed = buf.readFloat();
            count = buf.m_130242_();
            long required = (long) count * 12L;
            if (count < 0 || required > buf.readableBytes()) {
                throw new IllegalStateException("invalid limb block count");
            }
        } catch (Throwable ignored) {
            buf.readerIndex(mark);
            always = false;
            idleSpeed = 0.4f;
            walkSpeed = 0.6f;
            count = buf.m_130242_();
        }
        limb.alwaysAnimate = always;
        limb.idleSpeed = idleSpeed;
        limb.walkSpeed = walkSpeed;

        // A count above the cap reads only the first 500,000 positions and skips the rest. For a
        // count of 500,010 it reads 500,000 and skips 10 × 12 = 120 bytes, leaving the reader on
        // the next limb record.
        int readCount = Math.min(count, MAX_BLOCKS_PER_LIMB);
        if (count > MAX_BLOCKS_PER_LIMB) {
            org.apache.logging.log4j.LogManager.getLogger("MobCrafter.LimbPacket")
                    .warn("[MobCrafter] readLimbData: block count {} exceeds limit {}, truncating", count, MAX_BLOCKS_PER_LIMB);
        }
        // A negative count from the fallback path makes readCount negative, so no blocks are read
        // and nothing is skipped.
        for (int i = 0; i < readCount; i++) {
            int x = buf.readInt();
            int y = buf.readInt();
            int z = buf.readInt();
            limb.blocks.add(new UnitRelPos(x, y, z));
        }
        // 跳过未读取的字节避免流错位
        if (count > readCount) {
            buf.skipBytes((count - readCount) * 12);
        }
        return limb;
    }
}
