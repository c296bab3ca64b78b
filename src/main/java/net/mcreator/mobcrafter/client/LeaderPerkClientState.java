/*
 * Keeps client-side copies of leader command state in public static fields: the squad list and
 * selection, leader name, level and experience, training points, perk bits and levels, special
 * abilities and two extra ranged attack configs. clear() puts every other field back to its
 * declared starting value and increments version, which is never reset, so version changes on each
 * clear.
 */
package net.mcreator.mobcrafter.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;

/**
 * Client-side cache for leader command state.
 */
public final class LeaderPerkClientState {
    private LeaderPerkClientState() {}

    /**
     * Starts at 0; in this class only clear() changes it, adding one per call.
     */
    public static int version = 0;

    public static final List<SquadEntry> squads = new ArrayList<>();
    public static long selectedSquadId = 0L;
    public static boolean hasSelection = false;
    public static boolean isOwner = false;

    public static String leaderName = "";
    public static int leaderLevel = 1;
    public static long leaderExp100 = 0L;
    public static int points = 0;

    public static int leaderEntityId = -1;

    // Leader-bound training points
    public static int hpPoints = 0;
    public static int meleePoints = 0;
    public static int rangedPoints = 0;
    public static int speedPoints = 0;

    // Per-perk enablement bits and levels
    public static int perkMask = 0;
    public static final Map<String, Integer> perkLevels = new HashMap<>();
    public static final List<AbilityData> specialAbilities = new ArrayList<>();
    public static LeaderExtraRangedAttackConfig secondaryRangedConfig =
            LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
    public static LeaderExtraRangedAttackConfig tertiaryRangedConfig =
            LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);

    public static String statusText = "";

    /**
     * The final collections are emptied in place rather than replaced, so references to them held
     * elsewhere stay valid, while the two ranged configs are rebuilt from defaultsFor with their
     * own slots; version is bumped last, after all values are reset.
     */
    public static void clear() {
        squads.clear();
        selectedSquadId = 0L;
        hasSelection = false;
        isOwner = false;
        leaderName = "";
        leaderLevel = 1;
        leaderExp100 = 0L;
        points = 0;
        leaderEntityId = -1;
        hpPoints = 0;
        meleePoints = 0;
        rangedPoints = 0;
        speedPoints = 0;
        perkMask = 0;
        perkLevels.clear();
        specialAbilities.clear();
        secondaryRangedConfig = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
        tertiaryRangedConfig = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
        statusText = "";
        version++;
    }

    public static final class SquadEntry {
        public final long squadId;
        public final String displayName;
        public final String commanderName;
        public final boolean owner;

        /**
         * Null names are stored as empty strings, so displayName and commanderName are never null;
         * squadId and owner are kept as given.
         */
        public SquadEntry(long squadId, String displayName, String commanderName, boolean owner) {
            this.squadId = squadId;
            this.displayName = displayName == null ? "" : displayName;
            this.commanderName = commanderName == null ? "" : commanderName;
            this.owner = owner;
        }
    }
}
