package net.mcreator.mobcrafter.security;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Lightweight per-player / per-key rate limiter.
 *
 * Notes:
 * - Counts requests in fixed one-second (20 tick) windows of game time.
 * - State is stored in static maps.
 */
public final class MobCrafterRateLimiter {
    private MobCrafterRateLimiter() {
    }

    /**
     * One counting window for one key and one player. The count resets whenever a new 20-tick
     * window begins.
     */
    private static final class Window {
        long windowStartTick;
        int count;

        Window(long windowStartTick) {
            this.windowStartTick = windowStartTick;
            this.count = 0;
        }
    }

    private static final Map<String, Map<UUID, Window>> WINDOWS_BY_KEY = new ConcurrentHashMap<>();

    /**
     * Checks whether this request should be allowed.
     *
     * @param level server level
     * @param key logical command key
     * @param actorUuid acting player UUID (or null to deny)
     * @param maxPerSecond max allowed requests per second per player for this key (0 or less means unlimited)
     */
    public static boolean allow(ServerLevel level, String key, UUID actorUuid, int maxPerSecond) {
        if (level == null || key == null || actorUuid == null) {
            return false;
        }
        if (maxPerSecond <= 0) {
            return true;
        }

        long now = level.m_46467_();
        // Rounds down to the start of the current 20-tick window. For example, tick 45 gives 40,
        // and ticks 40 through 59 share one window.
        long windowStart = now - (now % 20L);

        // Entries are never removed, so one Window is kept for each key and player pair ever seen.
        Map<UUID, Window> byPlayer = WINDOWS_BY_KEY.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        Window w = byPlayer.computeIfAbsent(actorUuid, u -> new Window(windowStart));

        // A stale window is reused and reset rather than replaced.
        if (w.windowStartTick != windowStart) {
            w.windowStartTick = windowStart;
            w.count = 0;
        }

        // With maxPerSecond = 3, the fourth call in the same window is denied. Denied calls do not
        // raise the count.
        if (w.count >= maxPerSecond) {
            return false;
        }

        w.count++;
        return true;
    }
}
