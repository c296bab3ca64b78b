/*
 * Keeps, per ServerLevel, a map from owner UUID to the set of StructureEntity UUIDs, and turns
 * those ids back into entities only when they are read. onJoin, onLeave and onOwnerChanged are the
 * write path and have to be called as an entity enters, leaves or changes owner. getOwnedUnits is
 * the read path. It resolves ids lazily through the level and prunes any that no longer resolve,
 * fail m_6084_, or report another owner. Only the outer level map is synchronized; the inner
 * HashMap and HashSets are not, and iteration removes from those shared sets.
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
 * ownerUUID -> StructureEntity list 的索引，统一维护 entityUUID 集合，
 * 取出时通过 ServerLevel 解析成实体。
 */
public final class UnitEntityIndex {
    private UnitEntityIndex() {
    }

    /**
     * The weak keys let a level's index be dropped once nothing else holds the level. The
     * synchronized wrapper guards only this outer map, not the LevelIndex contents.
     */
    private static final Map<ServerLevel, LevelIndex> INDICES = Collections.synchronizedMap(new WeakHashMap<>());

    private static LevelIndex index(ServerLevel level) {
        // Reads also create an index, so a getOwnedUnits call leaves an empty LevelIndex behind
        // for that level.
        return INDICES.computeIfAbsent(level, l -> new LevelIndex());
    }

    /**
     * 在实体加入世界时注册索引。
     */
    public static void onJoin(StructureEntity entity) {
        if (entity == null) {
            return;
        }
        // Client-side entities never reach the index, so all bookkeeping lives on the server.
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID owner = entity.getOwnerUUID();
        // An ownerless entity is not indexed here; it only enters the index later through
        // onOwnerChanged.
        if (owner == null) {
            return;
        }
        index(level).add(owner, entity.m_20148_());
    }

    /**
     * 在实体离开世界时移除索引。
     */
    public static void onLeave(StructureEntity entity) {
        if (entity == null) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID owner = entity.getOwnerUUID();
        if (owner == null) {
            return;
        }
        // The owner is read at leave time. If it changed without onOwnerChanged, this removes from
        // the wrong set, and the stale id stays until an iteration prunes it.
        index(level).remove(owner, entity.m_20148_());
    }

    /**
     * 主人变更时更新索引：从旧主人下移除，加入新主人下。
     */
    public static void onOwnerChanged(StructureEntity entity, UUID oldOwner, UUID newOwner) {
        if (entity == null) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID id = entity.m_20148_();
        LevelIndex idx = index(level);
        // Example: old owner A and new owner B move the id from A's set to B's. With old equal to
        // new, the id is removed and then re-added, so nothing changes.
        if (oldOwner != null) {
            idx.remove(oldOwner, id);
        }
        if (newOwner != null) {
            idx.add(newOwner, id);
        }
    }

    /**
     * 把同一主人的单位作为 Iterable 返回（按需从 ServerLevel 通过 UUID 解析）。
     * 注意：返回的 Iterable 不保证线程安全的迭代快照，如需在多线程环境下遍历，请先 new ArrayList<>(...)。
     */
    public static Iterable<StructureEntity> getOwnedUnits(ServerLevel level, UUID owner) {
        if (level == null || owner == null) {
            return Collections.emptyList();
        }
        LevelIndex idx = index(level);
        // This is the live set, not a copy, so the iterator's removals prune the index itself.
        Set<UUID> ids = idx.get(owner);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        // Every iterator() call starts a fresh pass over the same live set, so the Iterable can be
        // walked more than once.
        return () -> new Iterator<>() {
            private final Iterator<UUID> it = ids.iterator();
            private StructureEntity next;

            @Override
            public boolean hasNext() {
                // A resolved entity is buffered in next, so repeated hasNext calls do not skip
                // entries.
                if (next != null) {
                    return true;
                }
                while (it.hasNext()) {
                    UUID id = it.next();
                    // An id that resolves to null or to a non-StructureEntity falls to the else
                    // branch and is removed.
                    Entity e = level.m_8791_(id);
                    if (e instanceof StructureEntity se) {
                        if (!se.m_6084_()) {
                            // Pruning through the iterator can leave an owner mapped to an empty
                            // set; only LevelIndex.remove drops the key.
                            it.remove();
                            continue;
                        }
                        UUID o = se.getOwnerUUID();
                        // This catches entities whose owner changed without the index being told.
                        if (o == null || !o.equals(owner)) {
                            it.remove();
                            continue;
                        }
                        next = se;
                        return true;
                    } else {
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
                // Clearing next makes the following hasNext advance the underlying iterator.
                next = null;
                return out;
            }
        };
    }

    private static final class LevelIndex {
        private final Map<UUID, Set<UUID>> ownerToEntities = new HashMap<>();

        void add(UUID owner, UUID entityId) {
            ownerToEntities
                    .computeIfAbsent(owner, k -> new HashSet<>())
                    .add(entityId);
        }

        /**
         * Deleting the owner key once its set empties keeps add and remove from leaving empty sets
         * behind.
         */
        void remove(UUID owner, UUID entityId) {
            Set<UUID> set = ownerToEntities.get(owner);
            if (set == null) {
                return;
            }
            set.remove(entityId);
            if (set.isEmpty()) {
                ownerToEntities.remove(owner);
            }
        }

        Set<UUID> get(UUID owner) {
            Set<UUID> set = ownerToEntities.get(owner);
            if (set == null) {
                // The empty set is immutable; getOwnedUnits returns early on isEmpty, so it is
                // never iterated for removal.
                return Collections.emptySet();
            }
            return set;
        }
    }
}
