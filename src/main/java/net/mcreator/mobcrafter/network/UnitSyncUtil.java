/*
 * Pushes unit summaries and full unit data from the server to clients. Unit-list sends keep only
 * the units the player may view, add corruption diagnostics only for players allowed to see them,
 * and measure the Gson JSON of that payload. Unit-data sends serialize one unit with
 * UnitJsonCodec. Both compute a CRC32 fingerprint of the bytes and ask PlayerUnitSyncState whether
 * this player needs them, then send one packet when the bytes fit under the threshold or split
 * them into CHUNK_BYTES chunks. Several entry points load or serialize on
 * UnitConfigLoader.IO_EXECUTOR and hand the send back to the server thread, while the
 * precomputed-bytes overloads send on the calling thread.
 */
package net.mcreator.mobcrafter.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitJsonCodec;
import net.mcreator.mobcrafter.world.inventory.GuiclonerMenu;
import net.mcreator.mobcrafter.world.inventory.GuisummoncoreMenu;
import net.mcreator.mobcrafter.world.inventory.GuiunitcontrolMenu;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** 服务端同步工具：把单位摘要/单位数据推给客户端。 */
public final class UnitSyncUtil {

    /**
     * Returns the configured push radius, clamped to zero or more. Any Throwable while reading the
     * config falls back to 128 blocks. A result of 0 turns off the proximity part of target
     * selection.
     */
    private static double getUnitDataPushRadiusBlocks() {
        try {
            return Math.max(0.0, MobCrafterServerConfig.UNITDATA_PUSH_RADIUS_BLOCKS.get());
        } catch (Throwable ignored) {
            return 128.0;
        }
    }

    /**
     * Wrapper whose field names become the JSON keys of the chunked unit-list payload, so renaming
     * a field changes what chunk receivers get.
     */
    private static final class UnitListPayload {
        java.util.List<net.mcreator.mobcrafter.unit.UnitData> units;
        java.util.Map<String, String> corruptedSummaries;
    }

    private UnitSyncUtil() {}

    /**
     * Excluding only static fields replaces Gson's default exclusion of both static and transient
     * fields. Transient fields of UnitData are therefore written too, which affects byte size and
     * fingerprint.
     */
    private static final Gson UNIT_LIST_GSON = new GsonBuilder()
        .excludeFieldsWithModifiers(Modifier.STATIC)
        .create();

    /**
     * The thresholds compare UTF-8 byte counts, not string length: 10,000 characters that each
     * take three bytes in UTF-8 already reach 30000.
     */
    private static final int SAFE_UTF8_BYTES_FOR_SINGLE_PACKET = 30000;
    /**
     * One chunk size serves both unit lists and unit data. A 50000-byte payload gives total =
     * (50000 + 23999) / 24000 = 3 chunks of 24000, 24000 and 2000 bytes.
     */
    private static final int CHUNK_BYTES = 24000;
    private static final int SAFE_UTF8_BYTES_FOR_UNIT_LIST_SINGLE_PACKET = 30000;

    // ===== Interested-only unit-list sync =====

    private static boolean isUnitListInterested(ServerPlayer player) {
        // A player counts as interested only while their open menu is one of the three unit GUI
        // menus. Any Throwable during the check counts as not interested.
        if (player == null) return false;
        try {
            return player.f_36096_ instanceof GuisummoncoreMenu
                || player.f_36096_ instanceof GuiclonerMenu
                || player.f_36096_ instanceof GuiunitcontrolMenu;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 把单位列表广播给当前打开 GUI 的玩家 (IO 线程加载, 主线程发送)。 */
    public static void sendUnitListToInterested(MinecraftServer server) {
        // Units are loaded and the corrupted-error map is copied on the IO thread, so later
        // changes to the shared map do not alter what is sent. Interest is checked on the server
        // thread at send time, so players who closed their GUI in between are skipped. Any failure
        // is swallowed.
        if (server == null) return;
        UnitConfigLoader.IO_EXECUTOR.submit(() -> {
            try {
                java.util.List<UnitData> all = UnitConfigLoader.loadAllUnits();
                java.util.Map<String, String> corruptedSnapshot =
                    new java.util.LinkedHashMap<>(UnitConfigLoader.CORRUPTED_UNIT_ERRORS);
                server.execute(() -> {
                    for (ServerPlayer player : server.m_6846_().m_11314_()) {
                        if (isUnitListInterested(player)) {
                            sendUnitListTo(player, all, corruptedSnapshot);
                        }
                    }
                });
            } catch (Throwable ignored) {
                // Must not crash server
            }
        });
    }

    /** 把单个 UnitData 推给"可能订阅该单位"的玩家 (IO 线程序列化, 主线程发送)。 */
    public static void sendUnitDataToRelevantPlayers(MinecraftServer server, UnitData unit) {
        if (server == null) return;
        if (unit == null || unit.id == null || unit.id.isEmpty()) return;

        // Target gathering runs on the calling thread and reads live player and entity positions.
        final double radius = getUnitDataPushRadiusBlocks();
        final double r2 = radius * radius;

        java.util.Set<ServerPlayer> targets = new java.util.HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (isUnitListInterested(player)) {
                targets.add(player);
            }
        }

        // For each level that has players, every structure entity carrying this unit id adds the
        // players within the radius. Squared distances avoid a square root: with radius 128, r2 is
        // 16384, and a player 100 blocks off on x and 80 on z gives 10000 + 6400 = 16400, so they
        // are left out.
        if (radius > 0) {
            try {
                for (ServerLevel level : server.m_129785_()) {
                    java.util.List<ServerPlayer> players = level.m_6907_();
                    if (players == null || players.isEmpty()) continue;

                    for (net.mcreator.mobcrafter.entity.StructureEntity se
                            : net.mcreator.mobcrafter.entity.UnitIdEntityIndex.getUnitsByUnitId(level, unit.id)) {
                        double ex = se.m_20185_();
                        double ey = se.m_20186_();
                        double ez = se.m_20189_();

                        for (ServerPlayer p : players) {
                            // Players already chosen are skipped to save the distance math. The
                            // set also keeps each player only once.
                            if (targets.contains(p)) continue;
                            double dx = p.m_20185_() - ex;
                            double dy = p.m_20186_() - ey;
                            double dz = p.m_20189_() - ez;
                            if (dx * dx + dy * dy + dz * dz <= r2) {
                                targets.add(p);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Must not crash server
            }
        }

        // With no targets there is nothing to serialize, so the IO task is never queued.
        if (targets.isEmpty()) return;

        // Serialize on IO thread to keep main thread free
        UnitConfigLoader.IO_EXECUTOR.submit(() -> {
            final String unitJson;
            final byte[] unitBytes;
            try {
                unitJson = UnitJsonCodec.toJsonStringV2(unit);
                unitBytes = unitJson.getBytes(StandardCharsets.UTF_8);
            } catch (Throwable ignored) {
                return;
            }
            // The fingerprint is computed once and reused for every target's sync-state check.
            final int fp = SyncFingerprint.crc32(unitBytes);

            // Dispatch on main thread
            final String fJson = unitJson;
            final byte[] fBytes = unitBytes;
            server.execute(() -> {
                for (ServerPlayer player : targets) {
                    try {
                        // The view permission and fingerprint check run per player on the server
                        // thread. A failure for one player does not stop the others.
                        if (!UnitAccess.canView(player, unit)) continue;
                        if (!net.mcreator.mobcrafter.network.PlayerUnitSyncState.shouldSendUnitData(player, unit.id, fp)) continue;
                        dispatchUnitDataBytes(player, unit.id, fJson, fBytes);
                    } catch (Throwable ignored) {
                    }
                }
            });
        });
    }

    /** 把单个 UnitData 推给"可能订阅该单位"的玩家（使用预序列化数据）。 */
    public static void sendUnitDataToRelevantPlayers(MinecraftServer server, UnitData unit,
                                                      String precomputedJson, byte[] precomputedBytes) {
        if (server == null) return;
        if (unit == null || unit.id == null || unit.id.isEmpty()) return;
        // If either precomputed value is missing, this falls back to the overload that serializes
        // the unit itself.
        if (precomputedJson == null || precomputedBytes == null) {
            // 回退到自行序列化的方式
            sendUnitDataToRelevantPlayers(server, unit);
            return;
        }

        // Target selection matches the other overload, but the sends below happen directly on the
        // calling thread with no IO hop.
        final double radius = getUnitDataPushRadiusBlocks();
        final double r2 = radius * radius;

        java.util.Set<ServerPlayer> targets = new java.util.HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (isUnitListInterested(player)) {
                targets.add(player);
            }
        }

        if (radius > 0) {
            try {
                for (ServerLevel level : server.m_129785_()) {
                    java.util.List<ServerPlayer> players = level.m_6907_();
                    if (players == null || players.isEmpty()) continue;

                    for (net.mcreator.mobcrafter.entity.StructureEntity se
                            : net.mcreator.mobcrafter.entity.UnitIdEntityIndex.getUnitsByUnitId(level, unit.id)) {
                        double ex = se.m_20185_();
                        double ey = se.m_20186_();
                        double ez = se.m_20189_();

                        for (ServerPlayer p : players) {
                            if (targets.contains(p)) continue;
                            double dx = p.m_20185_() - ex;
                            double dy = p.m_20186_() - ey;
                            double dz = p.m_20189_() - ez;
                            if (dx * dx + dy * dy + dz * dz <= r2) {
                                targets.add(p);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        if (targets.isEmpty()) return;

        // Callers must pass bytes that are the UTF-8 form of precomputedJson. The fingerprint and
        // size choice use the bytes, while a single packet carries the JSON string.
        final int fp = SyncFingerprint.crc32(precomputedBytes);
        for (ServerPlayer player : targets) {
            try {
                if (!UnitAccess.canView(player, unit)) continue;
                if (!net.mcreator.mobcrafter.network.PlayerUnitSyncState.shouldSendUnitData(player, unit.id, fp)) continue;
                dispatchUnitDataBytes(player, unit.id, precomputedJson, precomputedBytes);
            } catch (Throwable ignored) {
            }
        }
    }

    /** 广播单位列表给所有在线玩家。 */
    public static void sendUnitListToAll(MinecraftServer server) {
        if (server == null) return;
        // Loads every unit synchronously on the calling thread and sends to every online player,
        // whether or not they have a unit menu open.
        java.util.List<net.mcreator.mobcrafter.unit.UnitData> all = UnitConfigLoader.loadAllUnits();
        java.util.Map<String, String> corruptedSnapshot =
            new java.util.LinkedHashMap<>(UnitConfigLoader.CORRUPTED_UNIT_ERRORS);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sendUnitListTo(player, all, corruptedSnapshot);
        }
    }

    /** 推送单位数据到所有可见该单位的在线玩家。 */
    public static void sendUnitDataToAll(MinecraftServer server, UnitData unit) {
        if (server == null) return;
        if (unit == null || unit.id == null || unit.id.isEmpty()) return;
        // canView is checked here and again inside sendUnitDataTo, and each player triggers its
        // own serialization task.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            try {
                if (!UnitAccess.canView(player, unit)) continue;
                sendUnitDataTo(player, unit);
            } catch (Throwable ignored) {
                // ignore
            }
        }
    }

    /** 发送全量单位摘要表 + 损坏单位诊断信息。 */
    public static void sendUnitListTo(ServerPlayer player) {
        if (player == null) return;
        // Unlike sendUnitListToInterested, this loads units on the calling thread.
        java.util.List<net.mcreator.mobcrafter.unit.UnitData> all = UnitConfigLoader.loadAllUnits();
        java.util.Map<String, String> corruptedSnapshot =
            new java.util.LinkedHashMap<>(UnitConfigLoader.CORRUPTED_UNIT_ERRORS);
        sendUnitListTo(player, all, corruptedSnapshot);
    }

    public static void sendUnitListTo(
        ServerPlayer player,
        java.util.List<net.mcreator.mobcrafter.unit.UnitData> allUnits,
        java.util.Map<String, String> corruptedSnapshot
    ) {
        if (player == null) return;

        // A null unit list is treated as empty, so the payload may hold only diagnostics.
        java.util.List<net.mcreator.mobcrafter.unit.UnitData> all = allUnits == null ? java.util.List.of() : allUnits;
        java.util.List<net.mcreator.mobcrafter.unit.UnitData> summaries = new java.util.ArrayList<>();
        for (net.mcreator.mobcrafter.unit.UnitData src : all) {
            if (src == null) continue;
            try {
                // Units the player may not view are left out. A unit whose check or summary throws
                // is skipped instead of aborting the whole list.
                if (!UnitAccess.canView(player, src)) continue;
                summaries.add(UnitListResponsePacket.toSummary(src));
            } catch (Throwable ignored) {
                // ignore
            }
        }

        java.util.Map<String, String> corrupted = new java.util.LinkedHashMap<>();
        try {
            // Corruption errors go only to players allowed to see diagnostics; everyone else gets
            // an empty map.
            if (MobCrafterServerConfig.canSeeDiagnostics(player) && corruptedSnapshot != null) {
                corrupted.putAll(corruptedSnapshot);
            }
        } catch (Throwable ignored) {
            // ignore
        }

        final byte[] bytes;
        try {
            UnitListPayload payload = new UnitListPayload();
            payload.units = summaries;
            payload.corruptedSummaries = corrupted;
            // This JSON serves to measure size, compute the fingerprint and fill chunks. The
            // single-packet path instead sends the summaries and map in a UnitListResponsePacket.
            String json = UNIT_LIST_GSON.toJson(payload);
            bytes = json.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // If serialization fails, the list is sent as one packet with no fingerprint or size
            // check.
            var message = new UnitListResponsePacket(summaries, corrupted);
            MobCrafterMod.PACKET_HANDLER.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                message
            );
            return;
        }

        final int fp = SyncFingerprint.crc32(bytes);
        // PlayerUnitSyncState decides from the fingerprint whether this player needs the list. A
        // refused list is not sent at all.
        if (!net.mcreator.mobcrafter.network.PlayerUnitSyncState.shouldSendUnitList(player, fp)) {
            return;
        }

        if (bytes.length <= SAFE_UTF8_BYTES_FOR_UNIT_LIST_SINGLE_PACKET) {
            var message = new UnitListResponsePacket(summaries, corrupted);
            MobCrafterMod.PACKET_HANDLER.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                message
            );
            return;
        }

        // A fresh random syncId for each send gives all chunks of one list a shared id that
        // differs from every other send.
        final String syncId = UUID.randomUUID().toString();
        final int total = (bytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
        for (int i = 0; i < total; i++) {
            int start = i * CHUNK_BYTES;
            int end = Math.min(bytes.length, start + CHUNK_BYTES);
            int len = end - start;
            // Each chunk is copied into its own array. The last chunk is shorter when the size is
            // not a multiple of CHUNK_BYTES.
            byte[] part = new byte[len];
            System.arraycopy(bytes, start, part, 0, len);
            var msg = new UnitListChunkResponsePacket(syncId, i, total, part);
            MobCrafterMod.PACKET_HANDLER.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                msg
            );
        }
    }

    /** 发送单个单位数据 (IO 线程序列化, 主线程发包)。 */
    public static void sendUnitDataTo(ServerPlayer player, UnitData unit) {
        // Keeps the view check on.
        sendUnitDataTo(player, unit, false);
    }

    public static void sendUnitDataTo(ServerPlayer player, UnitData unit, boolean bypassCanView) {
        if (player == null) return;
        if (unit == null || unit.id == null || unit.id.isEmpty()) return;
        try {
            // The view check runs on the calling thread before the IO task is queued. A check that
            // throws counts as a refusal.
            if (!bypassCanView && !UnitAccess.canView(player, unit)) return;
        } catch (Throwable ignored) {
            return;
        }
        UnitConfigLoader.IO_EXECUTOR.submit(() -> {
            final String json;
            final byte[] bytes;
            try {
                json = UnitJsonCodec.toJsonStringV2(unit);
                bytes = json.getBytes(StandardCharsets.UTF_8);
            } catch (Throwable ignored) {
                return;
            }

            final int fp = SyncFingerprint.crc32(bytes);
            // Here the sync-state check runs on the IO thread, and only the packet send is moved
            // to the player's server thread.
            if (!net.mcreator.mobcrafter.network.PlayerUnitSyncState.shouldSendUnitData(player, unit.id, fp)) {
                return;
            }
            // Dispatch on main thread
            final String fJson = json;
            final byte[] fBytes = bytes;
            player.f_8924_.execute(() -> dispatchUnitDataBytes(player, unit.id, fJson, fBytes));
        });
    }

    /** 使用预序列化的 JSON+bytes 发送单个单位数据。 */
    public static void sendUnitDataTo(ServerPlayer player, UnitData unit,
                                       String precomputedJson, byte[] precomputedBytes) {
        // Sends synchronously on the calling thread. Unlike the broadcast overload, a missing
        // precomputed value returns without falling back to serialization.
        if (player == null || unit == null) return;
        if (precomputedJson == null || precomputedBytes == null) return;
        if (unit.id == null || unit.id.isEmpty()) return;
        try {
            if (!UnitAccess.canView(player, unit)) return;
        } catch (Throwable ignored) {
            return;
        }
        final int fp = SyncFingerprint.crc32(precomputedBytes);
        if (!net.mcreator.mobcrafter.network.PlayerUnitSyncState.shouldSendUnitData(player, unit.id, fp)) {
            return;
        }
        dispatchUnitDataBytes(player, unit.id, precomputedJson, precomputedBytes);
    }

    /** 使用预序列化的 JSON+bytes 发送单个单位数据（可选跳过 canView 检查）。 */
    public static void sendUnitDataTo(ServerPlayer player, UnitData unit,
                                       String precomputedJson, byte[] precomputedBytes,
                                       boolean bypassCanView) {
        // Same as the previous overload, except bypassCanView can skip the view check.
        if (player == null || unit == null) return;
        if (precomputedJson == null || precomputedBytes == null) return;
        if (unit.id == null || unit.id.isEmpty()) return;
        try {
            if (!bypassCanView && !UnitAccess.canView(player, unit)) return;
        } catch (Throwable ignored) {
            return;
        }
        final int fp = SyncFingerprint.crc32(precomputedBytes);
        if (!net.mcreator.mobcrafter.network.PlayerUnitSyncState.shouldSendUnitData(player, unit.id, fp)) {
            return;
        }
        dispatchUnitDataBytes(player, unit.id, precomputedJson, precomputedBytes);
    }

    /** 根据序列化后的字节大小决定单包发送还是分块发送。 */
    private static void dispatchUnitDataBytes(ServerPlayer player, String unitId,
                                               String json, byte[] bytes) {
        // A payload within the threshold goes as one packet carrying the JSON string. Larger
        // payloads are cut into CHUNK_BYTES pieces of the raw bytes, keyed by unit id with index
        // and total so the receiver can reassemble them.
        if (bytes.length <= SAFE_UTF8_BYTES_FOR_SINGLE_PACKET) {
            MobCrafterMod.PACKET_HANDLER.sendTo(
                new UnitDataResponsePacket(json),
                player.f_8906_.f_9742_,
                net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
            );
            return;
        }
        int total = (bytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
        for (int i = 0; i < total; i++) {
            int start = i * CHUNK_BYTES;
            int end = Math.min(bytes.length, start + CHUNK_BYTES);
            int len = end - start;
            byte[] part = new byte[len];
            System.arraycopy(bytes, start, part, 0, len);
            MobCrafterMod.PACKET_HANDLER.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new UnitDataChunkResponsePacket(unitId, i, total, part)
            );
        }
    }
}
