/*
 * Keeps the latest order seen for each squad on the client, keyed by squad id, in a concurrent
 * map; update replaces a squad's whole entry and get reads it back.
 */
package net.mcreator.mobcrafter.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Small client-side cache for the current order of each squad.
 */
public final class SquadOrderClientState {
    public static final class Snapshot {
        public final String typeName;
        public final BlockPos targetPos;
        public final long issuedAtGameTime;

        public Snapshot(String typeName, BlockPos targetPos, long issuedAtGameTime) {
            // A null type name is stored as "NONE", so readers never get a null typeName.
            this.typeName = typeName != null ? typeName : "NONE";
            this.targetPos = targetPos;
            this.issuedAtGameTime = issuedAtGameTime;
        }
    }

    private static final Map<Long, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    private SquadOrderClientState() {}

    public static void update(long squadId, String typeName, BlockPos targetPos, long issuedAtGameTime) {
        // Id 0 is never stored, which matches get returning null for it.
        if (squadId == 0L) return;
        SNAPSHOTS.put(squadId, new Snapshot(typeName, targetPos, issuedAtGameTime));
    }

    public static Snapshot get(long squadId) {
        if (squadId == 0L) return null;
        // Returns null for any squad with no update yet.
        return SNAPSHOTS.get(squadId);
    }
}
