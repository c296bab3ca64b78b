package net.mcreator.mobcrafter.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * <p>Per-player state for unit network sync: last sent fingerprints so we can skip
 * resending the same unit list or unitData when nothing has changed.</p>
 */
public final class PlayerUnitSyncState {

    /**
     * When a player's map holds more than this many unit ids, it is cleared whole. Every unit's
     * data is then sent once more.
     */
    private static final int MAX_UNITDATA_KEYS_PER_PLAYER = 512;

    private static final class PlayerState {
        final Map<String, Integer> unitDataFingerprintById = new ConcurrentHashMap<>();
        volatile Integer lastUnitListFingerprint = null;
    }

    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();

    private PlayerUnitSyncState() {}

    /**
     * Returns true if unitData for the given unit should be sent to this player (changed or first time).
     */
    public static boolean shouldSendUnitData(ServerPlayer player, String unitId, int fingerprint) {
        if (player == null) return false;
        if (unitId == null || unitId.isEmpty()) return false;
        // State is created on first use for each player and stays until clearForPlayer removes it.
        PlayerState state = STATES.computeIfAbsent(player.m_20148_(), u -> new PlayerState());
        if (state.unitDataFingerprintById.size() > MAX_UNITDATA_KEYS_PER_PLAYER) {
            // Safety valve: avoid unbounded growth.
            state.unitDataFingerprintById.clear();
        }
        Integer prev = state.unitDataFingerprintById.get(unitId);
        // An equal fingerprint means this version was already sent, so nothing is sent again.
        if (prev != null && prev == fingerprint) return false;
        state.unitDataFingerprintById.put(unitId, fingerprint);
        return true;
    }

    /**
     * Returns true if the unit list should be sent to this player (changed or first time).
     */
    public static boolean shouldSendUnitList(ServerPlayer player, int fingerprint) {
        if (player == null) return false;
        // There is one list fingerprint per player. The first call for a player always returns
        // true because no earlier value exists.
        PlayerState state = STATES.computeIfAbsent(player.m_20148_(), u -> new PlayerState());
        Integer prev = state.lastUnitListFingerprint;
        if (prev != null && prev == fingerprint) return false;
        state.lastUnitListFingerprint = fingerprint;
        return true;
    }

    /**
     * Clear all sync state for this player.
     */
    public static void clearForPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        STATES.remove(playerUuid);
    }

    /**
     * Clear unitData fingerprint for a specific unit, so the next check sends its unitData again.
     */
    public static void invalidateUnitDataFingerprint(ServerPlayer player, String unitId) {
        // No state is created for unknown players. Without state, the next shouldSendUnitData
        // returns true anyway.
        if (player == null || unitId == null || unitId.isEmpty()) return;
        PlayerState state = STATES.get(player.m_20148_());
        if (state != null) {
            state.unitDataFingerprintById.remove(unitId);
        }
    }
}
