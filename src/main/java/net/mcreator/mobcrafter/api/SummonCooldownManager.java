/*
 * Tracks the tick of each player's last summon of each unit in a static, concurrently accessed
 * nested map. markSummoned records a summon, while canSummon and getRemainingTicks compare the
 * caller's current tick and cooldown against that record. A missing record or a non-positive
 * cooldown counts as ready.
 */
package net.mcreator.mobcrafter.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SummonCooldownManager {

    // Map playerUuid -> (unitId -> lastSummonTick)
    private static final Map<UUID, Map<String, Long>> LAST_SUMMON_TICKS = new ConcurrentHashMap<>();

    // Checks whether the cooldown since the player's last summon of this unit has elapsed
    public static boolean canSummon(UUID playerId, String unitId, long currentTick, int cooldownTicks) {
        if (cooldownTicks <= 0) return true; // no cooldown

        Map<String, Long> unitMap = LAST_SUMMON_TICKS.get(playerId);
        if (unitMap == null) return true;

        Long last = unitMap.get(unitId);
        if (last == null) return true;

        long elapsed = currentTick - last;
        // Example: with the last summon at tick 1000 and a cooldown of 600, summoning is allowed
        // from tick 1600 onward.
        return elapsed >= cooldownTicks;
    }

    // Returns remaining cooldown in ticks (0 if ready)
    public static long getRemainingTicks(UUID playerId, String unitId, long currentTick, int cooldownTicks) {
        if (cooldownTicks <= 0) return 0;

        Map<String, Long> unitMap = LAST_SUMMON_TICKS.get(playerId);
        if (unitMap == null) return 0;

        Long last = unitMap.get(unitId);
        if (last == null) return 0;

        long elapsed = currentTick - last;
        long remaining = cooldownTicks - elapsed;
        // Example: last tick 1000, cooldown 600, now 1450 gives 150 left; at 1700 the raw value is
        // -100, so 0 is returned.
        return Math.max(0, remaining);
    }

    // Mark summoning used
    public static void markSummoned(UUID playerId, String unitId, long currentTick) {
        // Creates the player's inner map on their first summon; the put then overwrites any
        // earlier tick for that unit.
        Map<String, Long> unitMap = LAST_SUMMON_TICKS.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
        unitMap.put(unitId, currentTick);
    }
}
