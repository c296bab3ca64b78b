/*
 * Mirrors the owner index, but keys StructureEntity UUIDs by the entity's unitId string in a
 * per-ServerLevel map. onJoin, onLeave and onUnitIdChanged keep the map current, and
 * getUnitsByUnitId resolves the stored ids lazily through the level. During that walk it drops ids
 * that no longer resolve, fail m_6084_, or now carry a different unitId. Both null and empty
 * strings count as having no unitId throughout.
 */
package net.mcreator.mobcrafter.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * unitId -> StructureEntity list indexing, resolving entities by UUID through the ServerLevel.
 */
public final class UnitIdEntityIndex {
    private UnitIdEntityIndex() {
    }

    /**
     * Weak keys let an unloaded level's index be dropped; only this outer map is synchronized.
     */
    private static final Map<ServerLevel, LevelIndex> INDICES = Collections.synchronizedMap(new WeakHashMap<>());

    private static LevelIndex index(ServerLevel level) {
        // Lookups create the per-level index too, even when they end up finding nothing.
        return INDICES.computeIfAbsent(level, l -> new LevelIndex());
    }

    public static void onJoin(StructureEntity entity) {
        if (entity == null) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        String unitId = entity.getUnitId();
        // Entities without a unitId are skipped. A later id assignment has to go through
        // onUnitIdChanged to index them.
        if (unitId == null || unitId.isEmpty()) {
            return;
        }
        index(level).add(unitId, entity.m_20148_());
    }

    public static void onLeave(StructureEntity entity) {
        if (entity == null) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        String unitId = entity.getUnitId();
        if (unitId == null || unitId.isEmpty()) {
            return;
        }
        // The unitId is read at leave time. If it changed without onUnitIdChanged, the stale id
        // stays until an iteration removes it.
        index(level).remove(unitId, entity.m_20148_());
    }

    public static void onUnitIdChanged(StructureEntity entity, String oldUnitId, String newUnitId) {
        if (entity == null) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID id = entity.m_20148_();
        LevelIndex idx = index(level);
        // Example: "a" to "b" moves the UUID between the two sets. "a" to "" only removes it, and
        // "" to "b" only adds it.
        if (oldUnitId != null && !oldUnitId.isEmpty()) {
            idx.remove(oldUnitId, id);
        }
        if (newUnitId != null && !newUnitId.isEmpty()) {
            idx.add(newUnitId, id);
        }
    }

    public static Iterable<StructureEntity> getUnitsByUnitId(ServerLevel level, String unitId) {
        if (level == null || unitId == null || unitId.isEmpty()) {
            return Collections.emptyList();
        }
        LevelIndex idx = index(level);
        // The set returned is the live index set, so removals made by the iterator update the
        // index directly.
        Set<UUID> ids = idx.get(unitId);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        // Each iterator() call starts over the current set, resolving entities only as the caller
        // advances.
        return () -> new Iterator<>() {
            private final Iterator<UUID> it = ids.iterator();
            private StructureEntity next;

            @Override
            public boolean hasNext() {
                // A buffered entity is kept until next() hands it out, so calling hasNext twice is
                // harmless.
                if (next != null) {
                    return true;
                }
                while (it.hasNext()) {
                    UUID id = it.next();
                    Entity e = level.m_8791_(id);
                    if (e instanceof StructureEntity se) {
                        if (!se.m_6084_()) {
                            it.remove();
                            continue;
                        }
                        String current = se.getUnitId();
                        // A mismatch means the unitId changed without the index being updated, so
                        // the id is dropped here.
                        if (current == null || !current.equals(unitId)) {
                            it.remove();
                            continue;
                        }
                        next = se;
                        return true;
                    } else {
                        // A null lookup or an entity of another type is pruned as well.
                        it.remove();
                    }
                }
                return false;
            }

            @Override
            public StructureEntity next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                StructureEntity out = next;
                // Resetting next forces the following hasNext to look further along the set.
                next = null;
                return out;
            }
        };
    }

    private static final class LevelIndex {
        private final Map<String, Set<UUID>> unitIdToEntities = new HashMap<>();

        void add(String unitId, UUID entityId) {
            unitIdToEntities
                    .computeIfAbsent(unitId, k -> new HashSet<>())
                    .add(entityId);
        }

        /**
         * The key is removed as soon as its set empties, though iterator pruning can still leave
         * an empty set mapped.
         */
        void remove(String unitId, UUID entityId) {
            Set<UUID> set = unitIdToEntities.get(unitId);
            if (set == null) {
                return;
            }
            set.remove(entityId);
            if (set.isEmpty()) {
                unitIdToEntities.remove(unitId);
            }
        }

        Set<UUID> get(String unitId) {
            Set<UUID> set = unitIdToEntities.get(unitId);
            if (set == null) {
                // The immutable empty set is only checked for emptiness by callers, never iterated
                // for removal.
                return Collections.emptySet();
            }
            return set;
        }
    }
}
