/*
 * Client request to rename a unit by id. The buffer constructor caps the id at 256 characters and
 * the name at 64. On the server thread, handle rate-limits the sender and rejects a blank name.
 * Then, under the unit's I/O lock, it loads the unit from disk, checks edit rights and saves the
 * trimmed name. After the lock is released it confirms to the player and resends the unit list.
 */
package net.mcreator.mobcrafter.network;

import java.io.IOException;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端 → 服务器：请求重命名单位（仅更新 UnitData.displayName，不修改唯一标识符）。
 * 需通过 UnitAccess.canEdit 校验；成功后重新下发单位列表。
 */
public class RenameUnitPacket {
    private final String unitId;
    private final String newName;

    public RenameUnitPacket(String unitId, String newName) {
        this.unitId = unitId;
        this.newName = newName;
    }

    public RenameUnitPacket(FriendlyByteBuf buf) {
        this.unitId = buf.m_130136_(256);
        this.newName = buf.m_130136_(64);
    }

    public static void encode(RenameUnitPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.unitId);
        buf.m_130070_(msg.newName);
    }

    public static RenameUnitPacket decode(FriendlyByteBuf buf) {
        return new RenameUnitPacket(buf);
    }

    public static void handle(RenameUnitPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Rate limiting comes first, so even renames that are rejected later use up the
            // sender's budget.
            if (!MobCrafterRateLimiter.allow(player.m_284548_(), "rename", player.m_20148_(),
                    MobCrafterServerConfig.RATE_LIMIT_UNIT_RENAME_PER_SECOND.get())) return;

            // Trimming means a name made only of spaces counts as empty and is refused.
            String trimmed = msg.newName == null ? "" : msg.newName.trim();
            if (trimmed.isEmpty()) {
                player.m_5661_(Component.m_237115_(
                        "message.mob_crafter.unit.rename.empty"), false);
                return;
            }
            try {
                // Load, permission check and save share one per-unit lock, so two renames of the
                // same unit cannot interleave between reading and writing its file.
                synchronized (UnitConfigLoader.getUnitIoLock(msg.unitId)) {
                    UnitData data = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
                    if (!UnitAccess.canEdit(player, data)) {
                        player.m_5661_(Component.m_237115_(
                                "message.mob_crafter.unit.rename.no_permission"), false);
                        return;
                    }
                    // Renaming to the current name reports success but skips both the save and the
                    // list resend.
                    if (stringEq(data.displayName, trimmed)) {
                        player.m_5661_(Component.m_237110_(
                                "message.mob_crafter.unit.rename.success", trimmed), false);
                        return;
                    }
                    data.displayName = trimmed;
                    UnitConfigLoader.saveUnit(data);
                }
                // The success message and the list resend run after the lock has been released.
                player.m_5661_(Component.m_237110_(
                        "message.mob_crafter.unit.rename.success", trimmed), false);
                // 重新下发单位列表
                UnitSyncUtil.sendUnitListToInterested(player.f_8924_);
            } catch (IOException e) {
                // Only IOException is caught here; the player sees the exception message inside
                // the failure text.
                MobCrafterMod.LOGGER.error("Failed to rename unit {}", msg.unitId, e);
                player.m_5661_(Component.m_237110_(
                        "message.mob_crafter.unit.rename.failed", e.getMessage()), false);
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Null-safe equality: two nulls match, while null and a string don't.
     */
    private static boolean stringEq(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }
}
