/*
 * Captures a structure around a boneblock into a saved UnitData by breadth-first flood fill,
 * rebuilds block states from stored "name=value" strings through a shared cache, summons
 * StructureEntity units near a player, and launches vanilla or structure projectiles for those
 * units. Summoning runs summonUnitFromData, then pickClusteredSummonOrigin, which keeps a
 * per-player session so rapid summons spread over a ring of offsets, then summonUnit. Projectile
 * calls funnel from spawnProjectile through spawnProjectileFromTo into
 * spawnProjectileFromToWithMultipliers. That method either hands vanilla ids to
 * spawnVanillaProjectileFrom or loads the projectile unit and configures a
 * StructureProjectileEntity. The two static concurrent maps, the cluster sessions and
 * BLOCKSTATE_CACHE, hold the state kept between calls.
 */
package net.mcreator.mobcrafter.api;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.MobCrafterModEntities;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.StructureProjectileEntity;
import net.mcreator.mobcrafter.unit.ProjectileReferenceUtil;
import net.mcreator.mobcrafter.unit.UnitBlockDef;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public class MobCrafterAPI {

    /**
     * Each summon pushes the session expiry this many ticks past the current game time. Summons
     * less than 20 ticks apart therefore share one base origin and walk the offset table, while a
     * longer pause starts a fresh cluster at the player's current spot.
     */
    private static final long SUMMON_CLUSTER_WINDOW_TICKS = 20L;

    // Small deterministic offsets (center + ring) used to avoid summoning units on top of each other.
    private static final int[][] SUMMON_OFFSETS_XZ = new int[][]{
        {0, 0},
        {2, 0}, {-2, 0}, {0, 2}, {0, -2},
        {2, 2}, {2, -2}, {-2, 2}, {-2, -2},
        {4, 0}, {-4, 0}, {0, 4}, {0, -4},
        {4, 2}, {4, -2}, {-4, 2}, {-4, -2},
        {2, 4}, {-2, 4}, {2, -4}, {-2, -4}
    };

    /**
     * Per-player cluster state: the dimension and base origin fixed when a burst starts, the game
     * time after which the burst is over, and the offset index to try next. The index only grows;
     * it is reduced modulo the table length when read, so it never needs resetting within a
     * session.
     */
    private static class SummonClusterSession {
        final ResourceKey<Level> dimension;
        final BlockPos baseOrigin;
        long expiresAt;
        int index;

        SummonClusterSession(ResourceKey<Level> dimension, BlockPos baseOrigin, long expiresAt) {
            this.dimension = dimension;
            this.baseOrigin = baseOrigin;
            this.expiresAt = expiresAt;
            this.index = 0;
        }
    }

    /**
     * Keyed by player UUID. An entry is replaced when it has expired or the player is in another
     * dimension, and this class never removes entries, so the map keeps one session per player who
     * has summoned.
     */
    private static final java.util.concurrent.ConcurrentHashMap<UUID, SummonClusterSession> SUMMON_CLUSTER_SESSIONS =
        new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns false for null inputs, and true whenever the check throws, so an exception never
     * rejects a candidate. The result only steers which offset is chosen; a false here does not
     * stop a spawn, because the caller falls back to a default spot.
     */
    private static boolean isProbablyClearSpawn(ServerLevel level, BlockPos origin) {
        if (level == null || origin == null) return false;
        try {
            // Relaxed check: only ensure the two blocks AT the origin are passable
            BlockState originState = level.m_8055_(origin);
            BlockState aboveState = level.m_8055_(origin.m_7494_());
            boolean usable = originState.m_60812_(level, origin).m_83281_() && aboveState.m_60812_(level, origin.m_7494_()).m_83281_();
            return usable;
        } catch (Throwable ignored) {
            return true; // Assume valid if check fails
        }
    }

    /**
     * Returns null only for a null level or player. Otherwise a new session starts when none
     * exists, it expired, or its dimension differs from the level's; that session's base is the
     * spot in front of the player. Example: a fresh burst tries offset 0, the base itself; if
     * clear, index becomes 1. A second summon within 20 ticks starts at (2,0); if that is blocked
     * it takes (-2,0) and stores index 3.
     */
    private static BlockPos pickClusteredSummonOrigin(ServerLevel level, Player player) {
        if (level == null || player == null) return null;
        long now = level.m_46467_();
        UUID id = player.m_20148_();
        SummonClusterSession session = SUMMON_CLUSTER_SESSIONS.get(id);

        BlockPos defaultOrigin = player.m_20183_().m_5484_(player.m_6350_(), 2);
        if (session == null || session.expiresAt < now || session.dimension == null
            || !session.dimension.equals(level.m_46472_())) {
            session = new SummonClusterSession(level.m_46472_(), defaultOrigin, now + SUMMON_CLUSTER_WINDOW_TICKS);
            SUMMON_CLUSTER_SESSIONS.put(id, session);
            // Immediately pick center spot for first summon in a fresh burst
        } else {
            session.expiresAt = now + SUMMON_CLUSTER_WINDOW_TICKS;
        }

        // Scanning starts at the stored index and wraps modulo the table length, so each of the 21
        // offsets is tried at most once per call.
        int startIndex = session.index;
        for (int attempt = 0; attempt < SUMMON_OFFSETS_XZ.length; attempt++) {
            int idx = startIndex + attempt;
            int[] offset = SUMMON_OFFSETS_XZ[idx % SUMMON_OFFSETS_XZ.length];
            BlockPos candidate = session.baseOrigin.m_7918_(offset[0], 0, offset[1]);
            if (isProbablyClearSpawn(level, candidate)) {
                session.index = idx + 1;
                return candidate;
            }
        }

        // Fallback: keep moving outward-ish (still deterministic) and let normal collision logic deal with it.
        session.index = startIndex + 1;
        // When all 21 offsets fail, the index still advances by one and the default origin is
        // returned. That origin is recomputed from the player's current position, so it can differ
        // from the session base if the player moved during the burst.
        return defaultOrigin;
    }

    /**
     * Maps "blockId|props" to the built state, including the air state cached for ids that failed
     * to resolve. On a miss the whole map is cleared once it holds more than BLOCKSTATE_CACHE_MAX
     * entries, so it stays around that size without any per-entry eviction.
     */
    private static final ConcurrentHashMap<String, BlockState> BLOCKSTATE_CACHE = new ConcurrentHashMap<>();
    private static final int BLOCKSTATE_CACHE_MAX = 8192;

    /**
     * True only for the nineteen blocks listed below. The capture uses this to treat those blocks
     * as terrain unless they sit close to the boneblock, and it also limits their flood-fill
     * spread to face neighbours.
     */
    private static boolean isGroundCandidate(Block block) {
        // Only treat generic terrain-ish blocks as potential ground.
        // Any other block will always be treated as structure.
        if (block == Blocks.f_50440_
            || block == Blocks.f_50493_
            || block == Blocks.f_50546_
            || block == Blocks.f_152549_
            || block == Blocks.f_50599_
            || block == Blocks.f_50069_
            || block == Blocks.f_50652_
            || block == Blocks.f_152550_
            || block == Blocks.f_50122_
            || block == Blocks.f_50228_
            || block == Blocks.f_50334_
            || block == Blocks.f_49992_
            || block == Blocks.f_49993_
            || block == Blocks.f_50062_
            || block == Blocks.f_50394_
            || block == Blocks.f_49994_
            || block == Blocks.f_50134_
            || block == Blocks.f_50259_
            || block == Blocks.f_50752_) {
            return true;
        }
        return false;
    }

    /**
     * Matches only the registry id mob_crafter:boneblock; a block with no registry key yields
     * false.
     */
    private static boolean isBoneblock(Block block) {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(block);
        if (key == null) return false;
        return "mob_crafter".equals(key.m_135827_()) && "boneblock".equals(key.m_135815_());
    }

    /**
     * Builds "name=value" pairs joined by commas in the map's iteration order, the same format
     * buildBlockState splits on commas and the first '='. Returns null when the state has no
     * properties, so captured defs for property-less blocks carry null rather than an empty
     * string.
     */
    private static String serializeBlockStateProperties(BlockState state) {
        if (state == null) return null;
        Map<Property<?>, Comparable<?>> values = state.m_61148_();
        if (values == null || values.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            Property<?> prop = e.getKey();
            Comparable<?> value = e.getValue();
            if (prop == null || value == null) continue;
            if (!first) sb.append(",");
            first = false;

            sb.append(prop.m_61708_());
            sb.append("=");
            sb.append(getPropertyValueName(prop, value));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Generic so that the property's own name conversion can be called even though the caller only
     * holds a wildcard property and value.
     */
    private static <T extends Comparable<T>> String getPropertyValueName(Property<T> property, Comparable<?> value) {
        // Falls back to toString() if the value does not match the property's type.
        try {
            @SuppressWarnings("unchecked")
            T typed = (T) value;
            return property.m_6940_(typed);
        } catch (ClassCastException ignored) {
            return value.toString();
        }
    }

    /**
     * A null def or a null or empty blockId returns the air default without touching the cache.
     * Otherwise the key is the id plus the trimmed property string, so "a|x=1" and "a| x=1 " share
     * one entry while differently ordered properties get separate entries. Each comma part is
     * split at its first '='. Parts with no '=', unknown property names and unparsable values are
     * skipped silently. Example: "facing=north, junk" applies facing and ignores "junk".
     */
    public static BlockState buildBlockState(UnitBlockDef def) {
        if (def == null || def.blockId == null || def.blockId.isEmpty()) {
            return Blocks.f_50016_.m_49966_();
        }

        String props = def.blockState == null ? "" : def.blockState.trim();
        String cacheKey = def.blockId + "|" + props;
        BlockState cached = BLOCKSTATE_CACHE.get(cacheKey);
        if (cached != null) return cached;

        // The size check runs before insertion, so the map can exceed the limit by one entry
        // before the next miss clears it; cleared entries are rebuilt on later lookups.
        if (BLOCKSTATE_CACHE.size() > BLOCKSTATE_CACHE_MAX) {
            BLOCKSTATE_CACHE.clear();
        }

        Block block;
        try {
            // An id the ResourceLocation constructor rejects lands in the catch and is cached as
            // air, so the failure is not retried until the cache is next cleared.
            block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(def.blockId));
        } catch (Exception e) {
            BlockState air = Blocks.f_50016_.m_49966_();
            BLOCKSTATE_CACHE.put(cacheKey, air);
            return air;
        }

        if (block == null) {
            BlockState air = Blocks.f_50016_.m_49966_();
            BLOCKSTATE_CACHE.put(cacheKey, air);
            return air;
        }

        BlockState state = block.m_49966_();
        if (props.isEmpty()) {
            BLOCKSTATE_CACHE.put(cacheKey, state);
            return state;
        }

        StateDefinition<Block, BlockState> definition = block.m_49965_();
        String[] parts = props.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            String[] kv = trimmed.split("=", 2);
            if (kv.length != 2) continue;
            String name = kv[0].trim();
            String valueStr = kv[1].trim();
            Property<?> prop = definition.m_61081_(name);
            if (prop == null) continue;
            // Apply property value using generic helper to handle type variance.
            state = applyProperty(state, prop, valueStr);
        }

        BLOCKSTATE_CACHE.put(cacheKey, state);
        return state;
    }

    /**
     * Returns the input state unchanged when the value string does not parse for this property or
     * when setting it throws. buildBlockState therefore never fails on a bad value; it just leaves
     * that property at its current setting.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState applyProperty(BlockState state, Property<?> property, String valueStr) {
        // Raw types sidestep the wildcard mismatch between the property and its parsed value.
        Optional<?> opt = property.m_6215_(valueStr);
        if (opt.isPresent()) {
            try {
                return (BlockState) state.m_61124_((Property) property, (Comparable) opt.get());
            } catch (Exception e) {
                return state;
            }
        }
        return state;
    }

    /**
     * Breadth-first flood fill from bonePos. Each taken block is stored with its offset from
     * bonePos, so the boneblock position becomes (0,0,0). The loop ends when the queue empties or
     * the unit holds MAX_BLOCKS blocks, and whatever was gathered by then is kept. After the fill
     * it derives the pivot and size from the stored offsets, then writes the unit through
     * UnitConfigLoader before returning it.
     */
    public static UnitData captureStructureFromBoneblock(ServerLevel level,
                                                         BlockPos bonePos,
                                                         Player owner,
                                                         String unitId,
                                                         String displayName) throws IOException {
        // MAX_RADIUS caps the distance from bonePos on each axis separately, bounding the fill to
        // a cube 641 blocks wide. Math.max keeps the block budget at least 1 even if the config
        // value is zero or negative.
        final int MAX_RADIUS = 320;
        final int MAX_BLOCKS = Math.max(1, MobCrafterServerConfig.CAPTURE_MAX_BLOCKS.get());
        final int GROUND_STRUCT_RADIUS_XZ = 4;
        final int GROUND_STRUCT_RADIUS_Y = 2;

        UnitData unit = new UnitData(unitId, displayName, bonePos.m_123341_(), bonePos.m_123342_(), bonePos.m_123343_());
        unit.scale = 1.0F;
        if (owner != null) {
            unit.ownerUuid = owner.m_20148_().toString();
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Positions are marked visited when queued, not when read, so a position reached from
        // several neighbours is queued only once.
        Set<BlockPos> visited = new HashSet<>();
        queue.add(bonePos);
        visited.add(bonePos);

        while (!queue.isEmpty() && unit.blocks.size() < MAX_BLOCKS) {
            BlockPos pos = queue.removeFirst();
            BlockState state = level.m_8055_(pos);
            Block block = state.m_60734_();
            // This continue comes before the neighbour step, so such a position neither joins the
            // unit nor spreads the fill; a gap of these positions separates structures.
            if (state.m_60795_()) continue;

            boolean groundCandidate = isGroundCandidate(block);
            boolean boneBlock = isBoneblock(block);
            int dx = pos.m_123341_() - bonePos.m_123341_();
            int dy = pos.m_123342_() - bonePos.m_123342_();
            int dz = pos.m_123343_() - bonePos.m_123343_();
            // Example: a ground block at dx=4, dy=-2, dz=-3 counts as near the bone, while one at
            // dx=5 or dy=3 does not.
            boolean nearBone = Math.abs(dx) <= GROUND_STRUCT_RADIUS_XZ
                && Math.abs(dz) <= GROUND_STRUCT_RADIUS_XZ
                && Math.abs(dy) <= GROUND_STRUCT_RADIUS_Y;

            boolean include;
            if (boneBlock) {
                // Always skip boneblocks themselves, but continue exploring through them.
                include = false;
            } else if (!groundCandidate) {
                // Non-ground candidates are always part of the structure; the flood-fill is
                // already constrained by MAX_RADIUS.
                include = true;
            } else {
                // Ground-ish blocks are only treated as structure if they are close enough to the
                // boneblock horizontally and within a couple of blocks vertically. Everything else
                // is treated as terrain and excluded.
                include = nearBone;
            }

            if (include) {
                // A block without a registry key is not recorded, but because include is true it
                // still spreads the fill to its neighbours.
                ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(block);
                if (key != null) {
                    String props = serializeBlockStateProperties(state);
                    unit.blocks.add(new UnitBlockDef(new BlockPos(dx, dy, dz), key, props));
                }
            }

            // Ground-ish blocks only spread through face neighbours, not through edges.
            boolean allowDiagonal = !groundCandidate;
            // Excluded ground blocks do not spread the fill, so it stops at terrain outside the
            // 9x5x9 box.
            if (include || boneBlock) {
                // Boneblocks are never stored but still spread the fill, so a structure can be
                // reached through another boneblock inside it.
                enqueueNeighbors18(queue, visited, pos, bonePos, MAX_RADIUS, allowDiagonal);
            }
        }

        // Compute stable attachment pivot:
        // - dy = minimum connected block depth (usually 0 for bottom of structure)
        // - dx, dz = center of the bounding box of connected blocks
        if (!unit.blocks.isEmpty()) {
            // Example: stored dx from -3 to 4 gives pivotDx (-3+4)/2 = 0 and sizeX 8. Integer
            // division truncates toward zero, so dx from -5 to -2 gives -7/2 = -3. With dy from -1
            // to 5, pivotDy is -1 and sizeY is 7.
            int minDx = Integer.MAX_VALUE, maxDx = Integer.MIN_VALUE;
            int minDy = Integer.MAX_VALUE, maxDy = Integer.MIN_VALUE;
            int minDz = Integer.MAX_VALUE, maxDz = Integer.MIN_VALUE;
            for (UnitBlockDef def : unit.blocks) {
                int bdx = def.dx;
                int bdy = def.dy;
                int bdz = def.dz;
                if (bdx < minDx) { minDx = bdx; }
                if (bdx > maxDx) { maxDx = bdx; }
                if (bdy < minDy) { minDy = bdy; }
                if (bdy > maxDy) { maxDy = bdy; }
                if (bdz < minDz) { minDz = bdz; }
                if (bdz > maxDz) { maxDz = bdz; }
            }
            unit.pivotDx = (minDx + maxDx) / 2;
            unit.pivotDy = minDy;
            unit.pivotDz = (minDz + maxDz) / 2;
            unit.sizeX = (maxDx - minDx + 1);
            unit.sizeY = (maxDy - minDy + 1);
            unit.sizeZ = (maxDz - minDz + 1);
        } else {
            unit.pivotDx = 0;
            unit.pivotDy = 0;
            unit.pivotDz = 0;
            unit.sizeX = 0;
            unit.sizeY = 0;
            unit.sizeZ = 0;
        }

        // The unit is only returned after a successful save; an IOException from saving propagates
        // and the caller gets no unit.
        UnitConfigLoader.saveUnit(unit);
        return unit;
    }

    /**
     * Same capture with no owner, so no ownerUuid is assigned to the unit.
     */
    public static UnitData captureStructureFromBoneBlock(ServerLevel level,
                                                         BlockPos bonePos,
                                                         String unitId,
                                                         String displayName) throws IOException {
        // Convenience overload without an owner.
        return captureStructureFromBoneblock(level, bonePos, null, unitId, displayName);
    }

    /**
     * Follows up to 18 neighbours: the 6 face neighbours always, and the 12 edge neighbours only
     * when allowDiagonal is set. The 8 corner offsets (±1,±1,±1) are never followed, so blocks
     * touching only at a corner join the unit only if some other path reaches them.
     */
    private static void enqueueNeighbors18(ArrayDeque<BlockPos> queue,
                                           Set<BlockPos> visited,
                                           BlockPos pos,
                                           BlockPos origin,
                                           int maxRadius,
                                           boolean allowDiagonal) {
        final int[][] face6 = new int[][]{
                {1, 0, 0}, {-1, 0, 0},
                {0, 1, 0}, {0, -1, 0},
                {0, 0, 1}, {0, 0, -1}
        };

        final int[][] edge12 = new int[][]{
                {1, 1, 0}, {1, -1, 0},
                {-1, 1, 0}, {-1, -1, 0},
                {1, 0, 1}, {1, 0, -1},
                {-1, 0, 1}, {-1, 0, -1},
                {0, 1, 1}, {0, 1, -1},
                {0, -1, 1}, {0, -1, -1}
        };

        // Always allow 6 faces.
        enqueueOffsets(queue, visited, pos, origin, maxRadius, face6);

        // Edge neighbours are only followed when allowed (non-ground blocks).
        if (allowDiagonal) {
            enqueueOffsets(queue, visited, pos, origin, maxRadius, edge12);
        }
    }

    /**
     * A candidate beyond maxRadius on any axis is neither queued nor marked visited; it is simply
     * rejected again each time a neighbour reaches it.
     */
    private static void enqueueOffsets(ArrayDeque<BlockPos> queue,
                                       Set<BlockPos> visited,
                                       BlockPos pos,
                                       BlockPos origin,
                                       int maxRadius,
                                       int[][] offsets) {
        for (int[] off : offsets) {
            BlockPos next = pos.m_7918_(off[0], off[1], off[2]);
            if (visited.contains(next)) continue;
            if (Math.abs(next.m_123341_() - origin.m_123341_()) > maxRadius) continue;
            if (Math.abs(next.m_123342_() - origin.m_123342_()) > maxRadius) continue;
            if (Math.abs(next.m_123343_() - origin.m_123343_()) > maxRadius) continue;
            visited.add(next);
            queue.add(next);
        }
    }

    /**
     * Returns null when the unit has no blocks or the STRUCTURE_ENTITY registration is null.
     * Otherwise it creates the entity, copies the unit id, owner, origin and data into it, applies
     * faction, scale and yaw, and adds it to the level. Example: origin (10,64,-3) in float mode
     * puts the entity at (10.5, 65.5, -2.5), centred on the block.
     */
    public static StructureEntity summonUnit(ServerLevel level,
                                             BlockPos origin,
                                             UnitData unit,
                                             UUID owner) {
        if (unit == null || unit.blocks == null || unit.blocks.isEmpty()) return null;

        StructureEntity entity = null;
        if (MobCrafterModEntities.STRUCTURE_ENTITY != null) {
            entity = MobCrafterModEntities.STRUCTURE_ENTITY.get().m_20615_(level);
            entity.setUnitId(unit.id);
            entity.setOwnerUUID(owner);
            entity.setOrigin(origin);
            entity.setUnitData(unit);

            // Make enemy-side units aggressive by default so they hunt the player
            try {
                if (owner == null) {
                    // Only ownerless units are checked, so a player-owned unit never gets this
                    // default command. The faction is trimmed and lower-cased, so " Enemy " also
                    // matches.
                    String factionName = unit.faction == null ? "" : unit.faction.trim().toLowerCase();
                    if (factionName.equals("enemy") || factionName.equals("hostile") || factionName.equals("monster")) {
                        // Start patrolling/aggressive immediately so they target players
                        entity.setCurrentCommand("patrol");
                    }
                }
            } catch (Throwable ignored) {}

            // A zero or negative scale is treated as 1, so a unit saved without a usable scale
            // still renders at normal size.
            float scale = unit.scale <= 0.0F ? 1.0F : unit.scale;
            entity.setDisplayScale(scale);

            float yaw = unit.frontYaw;

            // Floating units (the default movement type) spawn 1.5 blocks above the origin.
            boolean floatMode = unit.movementType == null
                    || unit.movementType.isEmpty()
                    || unit.movementType.equalsIgnoreCase("float");

            double spawnY = origin.m_123342_() + (floatMode ? 1.5d : 0.0d);
            // Positions the entity at the block centre with the unit's front yaw and a pitch of 0.
            // The head yaw is set next so the head starts facing the same way.
            entity.m_7678_(origin.m_123341_() + 0.5, spawnY, origin.m_123343_() + 0.5, yaw, 0.0F);
            // Align the head with the body yaw.
            entity.m_5616_(yaw);
            level.m_7967_(entity);
        }
        return entity;
    }

    /**
     * Loads a unit from disk and summons it in front of the player.
     */
    public static StructureEntity summonNamedUnit(ServerLevel level,
                                                  Player player,
                                                  String unitId) throws IOException {
        // Any IOException from loading propagates to the caller, and nothing is summoned in that
        // case.
        UnitData unit = UnitConfigLoader.loadUnitFromDisk(unitId);
        return summonUnitFromData(level, player, unit);
    }

    /**
     * Summons a loaded UnitData in front of the player and returns the spawned StructureEntity.
     */
    public static StructureEntity summonUnitFromData(ServerLevel level, Player player, UnitData unit) {
        if (level == null || player == null || unit == null) return null;
        // Uses the clustered origin so repeated summons by the same player within the window do
        // not stack on one spot.
        BlockPos origin = pickClusteredSummonOrigin(level, player);
        if (origin == null) {
            origin = player.m_20183_().m_5484_(player.m_6350_(), 2);
        }
        return summonUnit(level, origin, unit, player.m_20148_());
    }

    /**
     * Returns null for a configured id that is a vanilla projectile, so callers can read null as
     * "vanilla projectile". Otherwise it returns whatever UnitConfigLoader loads for that id, and
     * load errors propagate.
     */
    public static UnitData resolveProjectileUnit(UnitData shooterUnit) throws IOException {
        String projectileId = ProjectileReferenceUtil.resolveConfiguredProjectileId(shooterUnit);
        if (ProjectileReferenceUtil.isVanillaProjectileId(projectileId)) {
            return null;
        }
        return UnitConfigLoader.loadUnit(projectileId);
    }

    private static boolean isVanillaProjectileId(String projectileId) {
        return ProjectileReferenceUtil.isVanillaProjectileId(projectileId);
    }

    private static void spawnVanillaProjectile(ServerLevel level, StructureEntity shooter, UnitData shooterData,
                                               double targetPosX, double targetPosY, double targetPosZ) {
        String id = ProjectileReferenceUtil.resolveConfiguredProjectileIdOrFallback(shooterData).toLowerCase(Locale.ROOT);
        Vec3 from = new Vec3(shooter.m_20185_(), shooter.m_20186_() + 0.4, shooter.m_20189_());
        Vec3 to = new Vec3(targetPosX, targetPosY, targetPosZ);
        Vec3 dir = to.m_82546_(from);
        if (dir.m_82556_() < 1.0e-8D) dir = shooter.m_20154_();
        dir = dir.m_82541_();

        float speed = shooterData.projectileSpeed > 0 ? shooterData.projectileSpeed : 1F;
        float damage = shooterData.projectileDamage > 0 ? shooterData.projectileDamage : 4F;

        if (id.equals("vanilla:arrow")) {
            Arrow arrow = EntityType.f_20548_.m_20615_(level);
            if (arrow == null) return;
            arrow.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            arrow.m_5602_(shooter);
            arrow.m_36781_(damage); // base damage
            arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed * 2.5F, 0F);
            level.m_7967_(arrow);
        } else if (id.equals("vanilla:small_fireball")) {
            SmallFireball fb = new SmallFireball(level, shooter, dir.f_82479_, dir.f_82480_, dir.f_82481_);
            fb.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            level.m_7967_(fb);
        } else if (id.equals("vanilla:fireball")) {
            LargeFireball fb = new LargeFireball(level, shooter, dir.f_82479_, dir.f_82480_, dir.f_82481_, (int) Math.max(1, damage / 2));
            fb.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            level.m_7967_(fb);
        }
    }

    /**
     * Spawns a projectile (vanilla or structure) from shooter muzzle toward target.
     */
    public static void spawnProjectile(ServerLevel level, StructureEntity shooter, UnitData shooterData,
                                       double targetPosX, double targetPosY, double targetPosZ) {
        // Starts 0.4 above the shooter's position on the Y argument and passes gravity 0. The
        // multiplier method only sets gravity when it is positive, so the projectile keeps its own
        // default.
        spawnProjectileFromTo(level, shooter, shooterData,
                shooter.m_20185_(), shooter.m_20186_() + 0.4, shooter.m_20189_(),
                targetPosX, targetPosY, targetPosZ,
                0.0F);
    }

    /**
     * Spawns a projectile from explicit (from) position toward (to).
     */
    public static void spawnProjectileFromTo(ServerLevel level, StructureEntity shooter, UnitData shooterData,
                                             double fromX, double fromY, double fromZ,
                                             double targetPosX, double targetPosY, double targetPosZ,
                                             float gravityPerTick) {
        // Multipliers of 1.0 leave the shooter's configured speed and damage unscaled.
        spawnProjectileFromToWithMultipliers(level, shooter, shooterData,
            fromX, fromY, fromZ,
            targetPosX, targetPosY, targetPosZ,
            gravityPerTick,
            1.0F,
            1.0F);
    }

    /**
     * Does nothing unless the shooter data exists and has ranged attacks enabled. Non-positive
     * multipliers are reset to 1, so a multiplier of -2 acts as 1. Vanilla ids go to
     * spawnVanillaProjectileFrom. Other ids load a projectile unit; if loading throws or returns
     * null, a small fireball is fired along the same line instead.
     */
    public static void spawnProjectileFromToWithMultipliers(ServerLevel level, StructureEntity shooter, UnitData shooterData,
                                                            double fromX, double fromY, double fromZ,
                                                            double targetPosX, double targetPosY, double targetPosZ,
                                                            float gravityPerTick,
                                                            float damageMultiplier,
                                                            float speedMultiplier) {
        if (shooterData == null || !shooterData.rangedEnabled) return;

        if (damageMultiplier <= 0.0F) {
            damageMultiplier = 1.0F;
        }
        if (speedMultiplier <= 0.0F) {
            speedMultiplier = 1.0F;
        }

        String resolvedProjectileId = ProjectileReferenceUtil.resolveConfiguredProjectileIdOrFallback(shooterData);
        if (isVanillaProjectileId(resolvedProjectileId)) {
            spawnVanillaProjectileFrom(level, shooter, shooterData, resolvedProjectileId,
                    new Vec3(fromX, fromY, fromZ), targetPosX, targetPosY, targetPosZ,
                    damageMultiplier, speedMultiplier);
            return;
        }

        // structure projectile
        UnitData projectileUnit;
        try {
            projectileUnit = UnitConfigLoader.loadUnit(resolvedProjectileId);
        } catch (IOException e) {
            MobCrafterMod.LOGGER.error("Failed to load projectile unit for {}", shooterData.id, e);
            // Visible vanilla fallback so at least something shoots.
            spawnVanillaProjectileFrom(level, shooter, shooterData, "vanilla:small_fireball",
                    new Vec3(fromX, fromY, fromZ), targetPosX, targetPosY, targetPosZ,
                    damageMultiplier, speedMultiplier);
            return;
        }
        if (projectileUnit == null) {
            // Visible vanilla fallback so at least something shoots with the correct direction.
            spawnVanillaProjectileFrom(level, shooter, shooterData, "vanilla:small_fireball",
                    new Vec3(fromX, fromY, fromZ), targetPosX, targetPosY, targetPosZ,
                    damageMultiplier, speedMultiplier);
            return;
        }

        StructureProjectileEntity proj = MobCrafterModEntities.STRUCTURE_PROJECTILE.get().m_20615_(level);
        // A projectile that could not be created ends the call without spawning anything and
        // without the fallback fireball.
        if (proj == null) return;
        proj.m_6034_(fromX, fromY, fromZ);
        proj.m_5602_(shooter);

        // Ensure projectile collisions know it is friendly
        proj.setShooterFriendlyInfo(shooter, shooterData);

        proj.setProjectileUnitId(projectileUnit.id);
        // Zero or negative configured values fall back to speed 1 and damage 4 before the
        // multipliers apply. Example: projectileSpeed 0 with speedMultiplier 1.5 gives speed 1.5,
        // and projectileDamage 6 with damageMultiplier 2 gives 12.
        float speed = shooterData.projectileSpeed > 0 ? shooterData.projectileSpeed : 1F;
        float damage = shooterData.projectileDamage > 0 ? shooterData.projectileDamage : 4F;
        speed *= speedMultiplier;
        damage *= damageMultiplier;
        proj.setProjectileStats(speed, damage);

        // Visual configuration
        try {
            // Each optional visual setter is wrapped on its own, so a throw skips only that one
            // setting and the projectile still launches.
            proj.setProjectileSpin(shooterData.projectileSpinYaw, shooterData.projectileSpinPitch, shooterData.projectileSpinRoll);
        } catch (Throwable ignored) {
        }

        float renderScale = shooterData.projectileSize;
        // A zero or negative projectileSize renders the projectile at 0.4 scale.
        if (renderScale <= 0.0F) {
            renderScale = 0.4F;
        }
        try {
            proj.setProjectileRenderScale(renderScale);
        } catch (Throwable ignored) {
        }

        try {
            proj.setImpactEffects(shooterData.projectileImpactEffects);
        } catch (Throwable ignored) {
        }

        // Only a positive gravity is applied; zero or negative values leave whatever gravity the
        // projectile entity already has.
        if (gravityPerTick > 0.0F) {
            try {
                proj.setGravityPerTick(gravityPerTick);
            } catch (Throwable ignored) {
            }
        }

        // Launch toward the target.
        proj.shootTowards(new Vec3(targetPosX, targetPosY, targetPosZ), speed);

        // Play the on-shoot sound for the projectile (uses shooter data)
        if (shooterData.projectileShootSoundId != null && !shooterData.projectileShootSoundId.isEmpty()) {
            try {
                // A sound id the ResourceLocation constructor rejects throws here and is
                // swallowed, so the projectile still spawns silently.
                ResourceLocation key = new ResourceLocation(shooterData.projectileShootSoundId.trim());
                SoundEvent soundEvent = BuiltInRegistries.f_256894_.m_7745_(key);
                if (soundEvent != null) {
                    float volume = shooterData.projectileShootSoundVolume;
                    float pitch = shooterData.projectileShootSoundPitch;
                    // Non-finite volume or pitch fall back to 1, then both are clamped. Example:
                    // volume 5 becomes 2, and pitch 0.1 becomes 0.5. The sound plays at the launch
                    // point in the HOSTILE category, with null in the player argument.
                    if (!Float.isFinite(volume)) volume = 1.0F;
                    if (!Float.isFinite(pitch)) pitch = 1.0F;
                    volume = Mth.m_14036_(volume, 0.0F, 2.0F);
                    pitch = Mth.m_14036_(pitch, 0.5F, 2.0F);
                    level.m_6263_(null, fromX, fromY, fromZ, soundEvent, SoundSource.HOSTILE, volume, pitch);
                }
            } catch (Exception ignored) {
                // Ignore sound errors - don't crash the projectile spawn
            }
        }

        // The projectile is added to the level only after every setting, the launch and the sound
        // have been applied.
        level.m_7967_(proj);
    }

    /**
     * A null start falls back to 0.4 above the shooter, and non-positive multipliers become 1.
     * When the target equals the start, the direction has no length and nothing spawns at all.
     * Unrecognised ids also spawn nothing.
     */
    private static void spawnVanillaProjectileFrom(ServerLevel level, StructureEntity shooter, UnitData shooterData,
                                                  String projectileId, Vec3 from,
                                                  double targetPosX, double targetPosY, double targetPosZ,
                                                  float damageMultiplier, float speedMultiplier) {
        if (from == null) from = new Vec3(shooter.m_20185_(), shooter.m_20186_() + 0.4, shooter.m_20189_());
        if (damageMultiplier <= 0.0F) damageMultiplier = 1.0F;
        if (speedMultiplier <= 0.0F) speedMultiplier = 1.0F;
        Vec3 to = new Vec3(targetPosX, targetPosY, targetPosZ);
        Vec3 dir = to.m_82546_(from);
        if (dir.m_82556_() < 1.0e-8D) return;
        dir = dir.m_82541_();

        String id = ProjectileReferenceUtil.normalizeProjectileId(projectileId);

        float speed = shooterData.projectileSpeed > 0 ? shooterData.projectileSpeed : 1F;
        // Example for the arrow branch: speed 1 with speedMultiplier 1 launches at velocity 2.5,
        // and damage 4 with damageMultiplier 1.5 sets base damage 6.
        float damage = shooterData.projectileDamage > 0 ? shooterData.projectileDamage : 4F;

        if (id.equals("vanilla:arrow")) {
            Arrow arrow = EntityType.f_20548_.m_20615_(level);
            if (arrow == null) return;
            arrow.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            arrow.m_5602_(shooter);
            arrow.m_36781_(damage * damageMultiplier);
            arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed * speedMultiplier * 2.5F, 0F);
            level.m_7967_(arrow);
        } else if (id.equals("vanilla:small_fireball")) {
            // The small fireball takes only the direction, so configured damage, speed and both
            // multipliers have no effect on it.
            SmallFireball fb = new SmallFireball(level, shooter, dir.f_82479_, dir.f_82480_, dir.f_82481_);
            fb.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            level.m_7967_(fb);
        } else if (id.equals("vanilla:fireball")) {
            // The scaled damage is halved and floored at 1 before the int cast. Example: damage 7
            // gives 3.5, which becomes 3; damage 1 gives 0.5, raised to 1.
            float scaled = damage * damageMultiplier;
            LargeFireball fb = new LargeFireball(level, shooter, dir.f_82479_, dir.f_82480_, dir.f_82481_, (int) Math.max(1, scaled / 2));
            fb.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            level.m_7967_(fb);
        }
    }

    /**
     * Alias for spawnProjectile.
     */
    public static void spawnProjectilePlaceholder(ServerLevel level, StructureEntity shooter, UnitData shooterData,
                                                  double targetPosX, double targetPosY, double targetPosZ) {
        spawnProjectile(level, shooter, shooterData, targetPosX, targetPosY, targetPosZ);
    }
}
