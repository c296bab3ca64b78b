/*
 * Per-player cooldown gate keyed by a string. allow records the wall-clock time of each accepted
 * request per player and key, and refuses another request for that key within cooldownMs.
 * clearForPlayer drops all of a player's entries.
 */
package net.mcreator.mobcrafter.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * 轻量服务器限流：按玩家与 key 记录上次放行时间，冷却期内的请求被拒绝。
 */
public final class RequestRateLimiter {
    private static final int MAX_KEYS_PER_PLAYER = 256;
    private static final Map<UUID, Map<String, Long>> LAST_ALLOWED_MS = new ConcurrentHashMap<>();

    private RequestRateLimiter() {}

    public static boolean allow(ServerPlayer player, String key, long cooldownMs) {
        if (player == null) return false;
        if (key == null || key.isEmpty()) return false;
        // A cooldown of zero or less lets every call through without recording a time.
        if (cooldownMs <= 0) return true;

        long now = System.currentTimeMillis();
        UUID uuid = player.m_20148_();
        Map<String, Long> byKey = LAST_ALLOWED_MS.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>());
        // Clearing wipes every cooldown of that player, so the next request for each key is
        // allowed.
        if (byKey.size() > MAX_KEYS_PER_PLAYER) {
            // Safety valve: avoid unbounded growth.
            byKey.clear();
        }
        Long last = byKey.get(key);
        // With a 500 ms cooldown and a pass at 1000, a call at 1300 is refused and one at 1500
        // passes; refusals don't reset the time.
        if (last != null && (now - last) < cooldownMs) {
            return false;
        }
        byKey.put(key, now);
        return true;
    }

    public static void clearForPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        LAST_ALLOWED_MS.remove(playerUuid);
    }
}
