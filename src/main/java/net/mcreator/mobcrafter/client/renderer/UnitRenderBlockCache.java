/*
 * Turns a unit's block list into cached render data, one entry per unit id. get() first tries a
 * weak reference to the same UnitData object, then a structural fingerprint. Otherwise it advances
 * a BuildJob that collects block states, computes hidden-face masks and drops enclosed blocks, a
 * bounded amount per call. For lightweight units the job then hands greedy meshing of body, limbs
 * and tail segments to one background thread, which reads only colour and translucency caches
 * filled earlier on the calling thread. buildImmediate does all of this in one call, and the
 * preview methods reuse the mesher on optionally downsampled blocks.
 */
package net.mcreator.mobcrafter.client.renderer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.unit.UnitBlockDef;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitLimbData;
import net.mcreator.mobcrafter.unit.UnitLimbSet;
import net.mcreator.mobcrafter.unit.UnitRelPos;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * Преобразует {@link UnitData#blocks} в список "видимых" блоков для рендера:
 * - убираем блоки, полностью окружённые 6 полноценными соседями (внутренние);
 * - для lightweight делаем greedy-meshing по цвету (уменьшает количество quads).
 *
 * Кэш защищён от повторного тяжёлого отсеивания: fingerprint меняется только от структуры юнита.
 */
public final class UnitRenderBlockCache {

    private UnitRenderBlockCache() {}

    /**
     * Last published entry per unit id. get() writes it only when a job finishes or a synchronous
     * build runs, and invalidate() removes it; partial entries returned during a build are never
     * stored here.
     */
    private static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
    /**
     * At most one build job per unit id. get() reuses a cached entry only when no key exists here,
     * so an entry is not served from its fast paths while its unit is being rebuilt.
     */
    private static final Map<String, BuildJob> JOBS = new ConcurrentHashMap<>();

    /**
     * Work units per tick: definitions in phase 1, blocks in phase 2. Example with 4000 blocks:
     * phase 1 takes 5 get() calls and phase 2 another 5, because a budget used up in phase 1
     * leaves nothing for phase 2 in the same call.
     */
    private static final int BUILD_BUDGET_PER_GET = 800; // per call, per in-flight job (amortized)
    /**
     * Once this many jobs are registered, get() builds a new or changed unit with buildImmediate
     * instead of adding another job.
     */
    private static final int MAX_INFLIGHT_JOBS = 32; // safety cap for concurrent jobs

    // RGB24 quantization mask for mesh colors.
    private static final int MESH_COLOR_QUANT_MASK = 0xF8F8F8;

    // Phase step per tail segment.
    private static final float TAIL_PHASE_STEP_RAD = 0.45F;

    /**
     * Alpha placed in the top byte of mesh colours for translucent states; opaque states get 255.
     * MeshQuad sets its translucent flag for any alpha other than 255.
     */
    private static final int MESH_TRANSLUCENT_ALPHA = 96; // semi-transparent for translucent blocks

    /**
     * One RandomSource per thread, so isStateTranslucent can reseed and reuse it without sharing
     * random state between threads.
     */
    private static final ThreadLocal<net.minecraft.util.RandomSource> TL_RANDOM =
            ThreadLocal.withInitial(net.minecraft.util.RandomSource::m_216327_);

    /**
     * Per-state translucency, filled by isStateTranslucent and precacheStateVisuals. The cached
     * mesh path only reads it and treats a state with no entry as opaque.
     */
    private static final java.util.Map<net.minecraft.world.level.block.state.BlockState, Boolean> TRANSLUCENT_STATE_CACHE = new ConcurrentHashMap<>();
    /**
     * Per-state RGB from colorForState, filled in precacheStateVisuals. The cached path returns
     * 0xAAAAAA for a state that was never stored.
     */
    private static final java.util.Map<net.minecraft.world.level.block.state.BlockState, Integer> STATE_RGB_CACHE = new ConcurrentHashMap<>();

    // Single low-priority daemon worker for async mesh builds.
    private static final java.util.concurrent.ExecutorService MESH_BUILD_EXECUTOR = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        // Every mesh build shares this one thread, so builds for different units run one after
        // another in submission order.
        Thread t = new Thread(r, "MobCrafter-UnitMeshBuild");
        t.setDaemon(true);
        try { t.setPriority(Thread.MIN_PRIORITY); } catch (Throwable ignored) {}
        return t;
    });

    /**
     * Precompute per-state visuals (color + translucency) for the cached-only mesh build.
     */
    private static void precacheStateVisuals(@Nullable List<RenderBlock> blocks) {
        if (blocks == null || blocks.isEmpty()) return;
        // One reusable single-position getter and one mutable position serve every block. Each
        // state is coloured at the position of the first block carrying it; later blocks with the
        // same state reuse that value.
        SinglePosBlockGetter colorGetter = new SinglePosBlockGetter();
        net.minecraft.core.BlockPos.MutableBlockPos tmpPos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (RenderBlock rb : blocks) {
            if (rb == null || rb.state == null || rb.state.m_60795_()) continue;
            net.minecraft.world.level.block.state.BlockState state = rb.state;
            // containsKey rather than get, so a state already settled as opaque (false) is not
            // evaluated again.
            if (!TRANSLUCENT_STATE_CACHE.containsKey(state)) {
                // If evaluation throws, the state is recorded as opaque, so the worker always
                // finds a definite answer.
                try { isStateTranslucent(state); } catch (Throwable ignored) { TRANSLUCENT_STATE_CACHE.put(state, Boolean.FALSE); }
            }
            if (!STATE_RGB_CACHE.containsKey(state)) {
                try {
                    tmpPos.m_122178_(rb.dx, rb.dy, rb.dz);
                    colorGetter.set(rb.dx, rb.dy, rb.dz, state);
                    // colorForState may itself return its white or grey fallback when no colour
                    // source answers; only the low 24 bits are stored.
                    int rgb = colorForState(state, colorGetter, tmpPos) & 0x00FFFFFF;
                    STATE_RGB_CACHE.put(state, rgb);
                } catch (Throwable ignored) {
                    // A failing colour lookup stores the same grey that cachedRgbForState returns
                    // for unknown states, so both paths agree.
                    STATE_RGB_CACHE.put(state, 0xAAAAAA);
                }
            }
        }
    }

    /**
     * Read-only counterpart of colorForState for the worker thread. It never computes anything and
     * only reads STATE_RGB_CACHE.
     */
    private static int cachedRgbForState(net.minecraft.world.level.block.state.BlockState state) {
        if (state == null) return 0xAAAAAA;
        Integer c = STATE_RGB_CACHE.get(state);
        return (c != null) ? (c & 0x00FFFFFF) : 0xAAAAAA;
    }

    /**
     * Read-only counterpart of isStateTranslucent: a missing entry counts as opaque instead of
     * triggering a model lookup.
     */
    private static boolean cachedIsStateTranslucent(net.minecraft.world.level.block.state.BlockState state) {
        if (state == null) return false;
        Boolean cached = TRANSLUCENT_STATE_CACHE.get(state);
        return cached != null && cached;
    }

    /**
     * Example: a translucent state with rgb 0x387818 gives 0x60387818, because 96 is 0x60; an
     * opaque state gives 0xFF387818.
     */
    private static int cachedArgbForState(net.minecraft.world.level.block.state.BlockState state, int rgb) {
        int a = cachedIsStateTranslucent(state) ? MESH_TRANSLUCENT_ALPHA : 255;
        return ((a & 0xFF) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Tries two render-type sources in order and caches the outcome, true or false, so each state
     * is evaluated at most once per cache lifetime.
     */
    private static boolean isStateTranslucent(net.minecraft.world.level.block.state.BlockState state) {
        if (state == null) return false;
        Boolean cached = TRANSLUCENT_STATE_CACHE.get(state);
        if (cached != null) return cached;

        boolean translucent = false;
        try {
            // First source: the layer returned by ItemBlockRenderTypes.m_109282_. It counts as
            // translucent if it is the same object as RenderType.m_110466_() or if its toString
            // contains "translucent" in any case.
            net.minecraft.client.renderer.RenderType rt =
                    net.minecraft.client.renderer.ItemBlockRenderTypes.m_109282_(state);
            translucent = (rt == net.minecraft.client.renderer.RenderType.m_110466_());
            if (!translucent && rt != null) {
                String s = rt.toString();
                if (s != null && s.toLowerCase(java.util.Locale.ROOT).contains("translucent")) translucent = true;
            }
        } catch (Throwable ignored) {}

        // Second source, used only when the first said no or threw: every render type the baked
        // model reports for the state. The per-thread random is reseeded to a fixed value first,
        // so repeated queries for one state give the same answer.
        if (!translucent) {
            try {
                net.minecraft.client.resources.model.BakedModel model =
                        net.minecraft.client.Minecraft.m_91087_().m_91289_().m_110910_(state);
                net.minecraft.util.RandomSource rand = TL_RANDOM.get();
                rand.m_188584_(42L);
                for (net.minecraft.client.renderer.RenderType rt : model.getRenderTypes(state, rand, net.minecraftforge.client.model.data.ModelData.EMPTY)) {
                    if (rt == net.minecraft.client.renderer.RenderType.m_110466_()) { translucent = true; break; }
                    if (rt != null) {
                        String s = rt.toString();
                        if (s != null && s.toLowerCase(java.util.Locale.ROOT).contains("translucent")) { translucent = true; break; }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Stored even when both lookups threw, so a failing state settles as opaque instead of
        // being retried on every call.
        TRANSLUCENT_STATE_CACHE.put(state, translucent);
        return translucent;
    }

    /**
     * Non-cached variant used by synchronous and preview builds; it can compute and store
     * translucency on demand through isStateTranslucent.
     */
    private static int argbForState(net.minecraft.world.level.block.state.BlockState state, int rgb) {
        int a = isStateTranslucent(state) ? MESH_TRANSLUCENT_ALPHA : 255;
        return ((a & 0xFF) << 24) | (rgb & 0x00FFFFFF);
    }
    /**
     * Returns the best entry available now: a finished cached one, a partial one with blocks but
     * no meshes, the previous entry, or null. Meant to be called repeatedly; each call advances
     * the unit's job by one budget. Entries are keyed by data.id, so two UnitData objects with the
     * same id share one slot.
     */
    public static CacheEntry get(UnitData data) {

        // Without an id there is no slot, so nothing is built or cached.
        if (data == null || data.id == null || data.id.isEmpty()) return null;

        CacheEntry existing = CACHE.get(data.id);

        // Fast path: avoid recomputing fingerprint (it can be expensive for big units).
        if (existing != null && !JOBS.containsKey(data.id)) {
            // Identity check on the weakly held source. Changes made to the same instance are not
            // detected here; invalidate() removes the entry so the next call rebuilds.
            WeakReference<UnitData> sr = existing.sourceRef;
            if (sr != null && sr.get() == data) return existing;
        }

        // Walks every block definition. Reached on the first call for a new instance, while a job
        // exists, or after the weak reference was cleared.
        int fingerprint = fingerprint(data);

        // Same structure from a different instance: the entry is reused and this instance becomes
        // the fast-path source.
        if (existing != null && existing.fingerprint == fingerprint && !JOBS.containsKey(data.id)) {
            // Refresh weak ref so we don't have to recompute fingerprint every frame for the same instance.
            existing.sourceRef = new WeakReference<>(data);
            return existing;
        }

        // Budgeted build that survives re-evaluations and may run across frames AND asynchronously.
        BuildJob job = JOBS.get(data.id);
        // A job for another fingerprint is cancelled and removed. remove(key, job) removes the
        // mapping only if the id still maps to that exact job.
        if (job == null || job.fingerprint != fingerprint) {
            if (job != null) {
                job.cancel();
                JOBS.remove(data.id, job);
            }
            // Checked after the outdated job was removed, so replacing a unit's own job does not
            // count toward the cap.
            if (JOBS.size() >= MAX_INFLIGHT_JOBS) {
                // Too many concurrent jobs: build synchronously.
                CacheEntry built = buildImmediate(data, fingerprint);
                if (built != null) {
                    built.sourceRef = new WeakReference<>(data);
                    CACHE.put(data.id, built);
                } else {
                    // A synchronous build that finds no drawable block drops the previous entry.
                    CACHE.remove(data.id);
                }
                return built;
            }
            // The new job has done no work yet; the tick below runs its first budget in this same
            // call.
            job = new BuildJob(data, fingerprint);
            JOBS.put(data.id, job);
        }

        // tick returns non-null only when the job is finished or the unit has no blocks; the entry
        // is then published with this instance as its source and the job is dropped.
        CacheEntry built = job.tick(BUILD_BUDGET_PER_GET);
        if (built != null) {
            built.sourceRef = new WeakReference<>(data);
            CACHE.put(data.id, built);
            // remove(key) without the job argument drops whatever job is registered for the id.
            JOBS.remove(data.id);
            return built;
        }

        // While building, return a partial entry with blocks only (no meshes).
        // NOTE: async mesh build may still be in progress, but the core blocks are available.
        if (job.renderBlocks != null && !job.renderBlocks.isEmpty()) {
            // While the async mesh build runs, keep showing the previous entry if there is one.
            if (job.isAsyncBuildInProgress() && existing != null) {
                return existing;
            }
            // job.renderBlocks is set only after phase 2, so this entry carries the culled blocks
            // and limb sets but no meshes. It is not stored in CACHE, so the next call checks the
            // job again.
            return new CacheEntry(fingerprint, job.renderBlocks,
                    null, null, null, null, null, job.limbAbsBlocks,
                    job.pivotDy, job.pivotCenterX, job.pivotCenterZ);
        }

        // Nothing ready yet, return the previous cache entry (if any)
        return existing;
    }

    /**
     * Evict a single unit model entry and cancel its build job.
     * Safe to call from any thread (ConcurrentHashMap).
     */
    public static void invalidate(String unitId) {
        // Removing the entry and then the job means the next get() rebuilds from scratch. cancel()
        // sets the job's flag and cancels its mesh future if one was started.
        if (unitId == null || unitId.isEmpty()) return;
        CACHE.remove(unitId);
        BuildJob job = JOBS.remove(unitId);
        if (job != null) job.cancel();
    }

    /**
     * True if a cache build job is currently in progress for this unit.
     */
    public static boolean isBuilding(String unitId) {
        // True from the first get() that starts a job until that job's result is published or
        // invalidate() runs. Synchronous builds never register a job.
        if (unitId == null || unitId.isEmpty()) return false;
        return JOBS.containsKey(unitId);
    }

    /**
     * Order-sensitive 31-based hash over everything that shapes the output: id, pivot, size,
     * lightweight flag, limb layout, and each block's position, id and state. Example: two units
     * that differ only in one block's dy differ by that difference times a power of 31, modulo
     * 2^32. Different structures can still collide; get() would then keep the old entry.
     */
    private static int fingerprint(UnitData data) {
        int h = 1;
        h = 31 * h + (data.id != null ? data.id.hashCode() : 0);
        h = 31 * h + data.pivotDx;
        h = 31 * h + data.pivotDy;
        h = 31 * h + data.pivotDz;
        h = 31 * h + data.sizeX;
        h = 31 * h + data.sizeY;
        h = 31 * h + data.sizeZ;
        h = 31 * h + (data.renderLightweight ? 1 : 0);

        // Limb definitions affect lightweight mesh splitting.
        h = 31 * h + limbFingerprint(data.limbs);

        if (data.blocks != null) {
            for (UnitBlockDef def : data.blocks) {
                // A null definition only multiplies, so a list [null, A] hashes differently from
                // [A].
                if (def == null) { h = 31 * h; continue; }
                h = 31 * h + def.dx;
                h = 31 * h + def.dy;
                h = 31 * h + def.dz;
                h = 31 * h + (def.blockId != null ? def.blockId.hashCode() : 0);
                h = 31 * h + (def.blockState != null ? def.blockState.hashCode() : 0);
            }
        }
        return h;
    }

    /**
     * Each limb fills a fixed slot in this order; a missing limb contributes 0 but keeps its slot,
     * so moving data from one limb slot to another changes the result.
     */
    private static int limbFingerprint(UnitLimbSet limbs) {
        if (limbs == null) return 0;
        int h = 1;
        h = 31 * h + limbFingerprintOne(limbs.leftArm);
        h = 31 * h + limbFingerprintOne(limbs.rightArm);
        h = 31 * h + limbFingerprintOne(limbs.leftLeg);
        h = 31 * h + limbFingerprintOne(limbs.rightLeg);
        h = 31 * h + limbFingerprintWings(limbs.wings);
        h = 31 * h + limbFingerprintOne(limbs.tail);
        h = 31 * h + limbFingerprintOne(limbs.breath);
        return h;
    }

    /**
     * Wings also hash their upper-cased axis, because the axis steers the book-flap split. "x" and
     * "X" hash alike, and a null axis hashes like an empty one.
     */
    private static int limbFingerprintWings(UnitLimbData limb) {
        if (limb == null) return 0;
        int h = limbFingerprintOne(limb);
        String axis = limb.axis != null ? limb.axis : "";
        h = 31 * h + axis.toUpperCase(java.util.Locale.ROOT).hashCode();
        return h;
    }

    /**
     * Pivot, block count and relative positions. Hashing the count separates an empty block list
     * from an absent one.
     */
    private static int limbFingerprintOne(UnitLimbData limb) {
        if (limb == null) return 0;
        int h = 1;
        h = 31 * h + limb.pivotDx;
        h = 31 * h + limb.pivotDy;
        h = 31 * h + limb.pivotDz;
        if (limb.blocks != null) {
            h = 31 * h + limb.blocks.size();
            for (UnitRelPos p : limb.blocks) {
                if (p == null) { h = 31 * h; continue; }
                h = 31 * h + p.x;
                h = 31 * h + p.y;
                h = 31 * h + p.z;
            }
        }
        return h;
    }

    /**
     * Single-call version of the BuildJob phases: collect states, compute face masks and
     * occlusion, choose all or surface blocks, and for lightweight units build body, limb and tail
     * meshes on the calling thread with live colour lookups.
     */
    private static CacheEntry buildImmediate(UnitData data, int fingerprint) {
        // Returns null for a unit with no blocks, whereas BuildJob returns an empty entry; get()
        // then removes any cached entry.
        if (data == null || data.blocks == null || data.blocks.isEmpty()) return null;

        int pivotDx = data.pivotDx;
        int pivotDy = data.pivotDy;
        int pivotDz = data.pivotDz;
        // An even size puts the centre on a block edge, so 0.5 is added. Example: pivotDx 2 with
        // sizeX 4 gives 2.5; with sizeX 5 it gives 2.0.
        float pivotCenterX = pivotDx + (data.sizeX % 2 == 0 ? 0.5f : 0.0f);
        float pivotCenterZ = pivotDz + (data.sizeZ % 2 == 0 ? 0.5f : 0.0f);

        // Two definitions at one position leave the later one in byPos, but both stay in the all
        // list.
        Map<Long, RenderBlock> byPos = new HashMap<>(data.blocks.size() * 2);
        List<RenderBlock> all = new ArrayList<>(data.blocks.size());

        for (UnitBlockDef def : data.blocks) {
            if (def == null) continue;
            if (def.blockId == null || def.blockId.isEmpty()) continue;

            BlockState state = MobCrafterAPI.buildBlockState(def);
            // Definitions without a state, or whose state returns true from m_60795_, are dropped,
            // so later steps can rely on a usable state for every block.
            if (state == null || state.m_60795_()) continue;

            RenderBlock rb = new RenderBlock(def.dx, def.dy, def.dz, state);
            long key = BlockPos.m_121882_(rb.dx, rb.dy, rb.dz);
            byPos.put(key, rb);
            all.add(rb);
        }
        if (all.isEmpty()) return null;

        // Precompute which faces are hidden (vanilla culling) once.
        BlockGetter getter = new VirtualBlockGetter(byPos);
        // VirtualBlockGetter answers neighbour queries from byPos, so vanilla culling sees only
        // the unit's own blocks and treats every other position as empty.
        for (RenderBlock rb : all) {
            rb.hiddenFacesMask = computeHiddenFacesMask(rb, byPos, getter);
        }

        // Surface shell = blocks that are not fully enclosed by full neighbors.
        List<RenderBlock> surface = new ArrayList<>(all.size());
        // Occlusion uses only byPos and the states, so it can run after all masks or, as in
        // BuildJob, in the same pass.
        for (RenderBlock rb : all) {
            if (!isInteriorOccluded(rb, byPos)) {
                surface.add(rb);
            }
        }

        // Если отсеивание почти ничего не убрало (поверхность >= 95%), рендерим все блоки.
        final List<RenderBlock> renderBlocks = (surface.size() >= all.size() * 0.95f) ? all : surface;

        Set<Long> meshExcludedBlocks = null;
        List<MeshQuad> meshQuads = null;
        List<RenderBlock> lightweightIndividualBlocks = null;
        LimbMeshQuads limbMeshQuads = null;
        List<TailWaveSegmentMesh> tailWaveMeshQuads = null;

        // Limb sets come from limb definitions alone, so a limb position with no block still
        // appears in them.
        final LimbAbsBlocks limbAbsBlocks = buildLimbAbsBlocks(data.limbs);
        final LongSet multiLimbOverlapKeys = buildMultiLimbOverlapKeys(limbAbsBlocks);

        if (data.renderLightweight) {
            // The exclusion set is every limb position, so the body mesh holds only non-limb
            // blocks; limbs get their own meshes below.
            meshExcludedBlocks = buildMeshExcludedBlocks(data);
            meshQuads = buildMeshQuads(renderBlocks, meshExcludedBlocks);

            // Lightweight-only: limbs get separate batched meshes so per-limb transforms can be applied
            // while the body mesh stays static.
            limbMeshQuads = buildLimbMeshQuads(data, renderBlocks, byPos, multiLimbOverlapKeys);
            tailWaveMeshQuads = buildTailWaveMeshQuads(data, renderBlocks, byPos, multiLimbOverlapKeys);

            // Individual blocks are collected only when a body mesh exists; otherwise the field
            // stays null.
            if (meshQuads != null && !meshQuads.isEmpty()) {
                lightweightIndividualBlocks = buildLightweightIndividualBlocks(renderBlocks, meshExcludedBlocks, multiLimbOverlapKeys);
            }
        }

        return new CacheEntry(fingerprint, renderBlocks, meshQuads, meshExcludedBlocks, lightweightIndividualBlocks, limbMeshQuads, tailWaveMeshQuads, limbAbsBlocks, pivotDy, pivotCenterX, pivotCenterZ);
    }

    /**
     * Resumable version of buildImmediate. A phase counter and cursor persist across get() calls,
     * and each tick spends one budget. Only phase 3 involves another thread, communicating through
     * the volatile canceled flag and meshBuildFuture.
     */
    private static final class BuildJob {
        private final UnitData data;
        private final int fingerprint;
        // cached pivot values (immutable during job)
        private final int pivotDy;
        private final float pivotCenterX;
        private final float pivotCenterZ;

        // phase: 1 = collect blocks, 2 = compute masks + occlusion, 3 = build lightweight meshes, 4 = done
        private int phase = 1;
        /**
         * Cursor into data.blocks in phase 1 and into all in phase 2; reset to 0 on each phase
         * change.
         */
        private int index = 0;

        private final Map<Long, RenderBlock> byPos;
        private final List<RenderBlock> all;
        private final List<RenderBlock> surface;

        /**
         * Null until phase 2 ends; get() checks it to decide whether a partial entry can be
         * returned.
         */
        private List<RenderBlock> renderBlocks;
        private List<MeshQuad> meshQuads;
        private Set<Long> meshExcludedBlocks;
        private List<RenderBlock> lightweightIndividualBlocks;
        private LimbMeshQuads limbMeshQuads;
        private List<TailWaveSegmentMesh> tailWaveMeshQuads;

        // limb absolute-block sets
        private LimbAbsBlocks limbAbsBlocks;

        /**
         * Written by cancel() on the caller's thread and read both by tick and by the worker
         * lambda before it starts building.
         */
        private volatile boolean canceled;
        /**
         * Null until phase 3 first runs; read by get() through isAsyncBuildInProgress.
         */
        private volatile CompletableFuture<MeshBuildResult> meshBuildFuture;

        /**
         * Pivot values are read once here, so every entry this job produces reports the same
         * pivot.
         */
        private BuildJob(UnitData data, int fingerprint) {
            this.data = data;
            this.fingerprint = fingerprint;
            int pivotDx = data.pivotDx;
            this.pivotDy = data.pivotDy;
            int pivotDz = data.pivotDz;
            this.pivotCenterX = pivotDx + (data.sizeX % 2 == 0 ? 0.5f : 0.0f);
            this.pivotCenterZ = pivotDz + (data.sizeZ % 2 == 0 ? 0.5f : 0.0f);

            int expected = data.blocks != null ? data.blocks.size() : 0;
            // A floor of 16 gives an empty or tiny unit a usable initial capacity.
            this.byPos = new HashMap<>(Math.max(16, expected * 2));
            this.all = new ArrayList<>(Math.max(16, expected));
            this.surface = new ArrayList<>(Math.max(16, expected));
        }

        /**
         * Does at most budget steps in the current phase, then returns null (more work, or waiting
         * on the worker) or a finished entry. A phase that finishes with budget left falls through
         * to the next in the same call. A cancelled job always returns null.
         */
        private CacheEntry tick(int budget) {
            if (data == null || canceled) return null;
            // A unit with no definitions finishes at once with an empty entry that get() caches.
            if (data.blocks == null || data.blocks.isEmpty()) return emptyEntry();

            // At least one step per call even for a zero or negative budget, so a job always
            // progresses.
            int remaining = Math.max(1, budget);

            if (phase == 1) {
                List<UnitBlockDef> defs = data.blocks;
                // The cursor advances past skipped definitions too, so nulls and entries without
                // an id still consume budget.
                while (remaining-- > 0 && index < defs.size()) {
                    UnitBlockDef def = defs.get(index++);
                    if (def == null) continue;
                    if (def.blockId == null || def.blockId.isEmpty()) continue;

                    BlockState state = MobCrafterAPI.buildBlockState(def);
                    if (state == null || state.m_60795_()) continue;

                    RenderBlock rb = new RenderBlock(def.dx, def.dy, def.dz, state);
                    long key = BlockPos.m_121882_(rb.dx, rb.dy, rb.dz);
                    byPos.put(key, rb);
                    all.add(rb);
                }
                // Returning before phase 2 keeps byPos incomplete only while phase 1 is still
                // running; phase 2 needs every block present for neighbour checks.
                if (index < defs.size()) return null;
                // If no definition yields a drawable block, the job finishes with an entry that
                // has no blocks, so get() stores it and unregisters the job.
                if (all.isEmpty()) return emptyEntry();
                phase = 2;
                index = 0;
            }

            if (phase == 2) {
                // A new getter per tick only wraps byPos, which no longer changes once phase 1 has
                // finished.
                BlockGetter getter = new VirtualBlockGetter(byPos);
                while (remaining-- > 0 && index < all.size()) {
                    RenderBlock rb = all.get(index++);
                    // The face mask and the interior test are done in the same pass; both read
                    // only byPos.
                    rb.hiddenFacesMask = UnitRenderBlockCache.computeHiddenFacesMask(rb, byPos, getter);
                    if (!isInteriorOccluded(rb, byPos)) {
                        surface.add(rb);
                    }
                }
                if (index < all.size()) return null;

                // Same 95% rule as buildImmediate: unless culling removes more than 5% of the
                // blocks, every block is drawn.
                renderBlocks = (surface.size() >= all.size() * 0.95f) ? all : surface;

                // Built once per job; phase 3 reuses it.
                if (limbAbsBlocks == null) {
                    limbAbsBlocks = buildLimbAbsBlocks(data.limbs);
                }
                if (data != null && data.renderLightweight) {
                    // The async mesh build needs color + translucency decisions.
                    // Precompute them ONCE here (render thread) so the worker only reads caches.
                    UnitRenderBlockCache.precacheStateVisuals(renderBlocks);
                    // Returning null here ends this call even if budget remains, so the async
                    // build starts on the next tick.
                    phase = 3;
                    index = 0;
                    return null;
                }
                // Non-LW path doesn't use async mesh building.
                return new CacheEntry(fingerprint, renderBlocks, /*meshQuads*/ null, /*meshExcludedBlocks*/ null,
                        /*lw*/ null, /*limbMeshQuads*/ null, /*tailWaveMeshQuads*/ null, limbAbsBlocks,
                        pivotDy, pivotCenterX, pivotCenterZ);
            }

            if (phase == 3) {
                // Build lightweight meshes asynchronously (expensive on big units, runs only once per unit version)
                if (limbAbsBlocks == null) {
                    limbAbsBlocks = buildLimbAbsBlocks(data.limbs);
                }
                // Start async build once.
                if (meshBuildFuture == null) {
                    // Fields are copied into final locals for the lambda. byPos and renderBlocks
                    // are no longer modified after phase 2, and the worker only reads them.
                    final UnitData dataRef = data;
                    final List<RenderBlock> renderBlocksRef = renderBlocks;
                    final Map<Long, RenderBlock> byPosRef = byPos;
                    final LimbAbsBlocks limbAbsBlocksRef = limbAbsBlocks;
                    // Runs on the single mesh thread. Any throwable becomes an empty result, so
                    // phase 4 still finishes with blocks and without meshes.
                    meshBuildFuture = CompletableFuture.supplyAsync(() -> {
                        // Checked once before work begins; cancelling later does not end the
                        // running build, but phase 3 then ignores its result.
                        if (canceled) return MeshBuildResult.empty();
                        try {
                            // Uses the cached-only builders, which read STATE_RGB_CACHE and
                            // TRANSLUCENT_STATE_CACHE instead of calling colour or model lookups.
                            Set<Long> excluded = buildMeshExcludedBlocks(dataRef);
                            LongSet multiOverlap = buildMultiLimbOverlapKeys(limbAbsBlocksRef);
                            List<MeshQuad> body = buildMeshQuadsCached(renderBlocksRef, excluded);
                            LimbMeshQuads limb = buildLimbMeshQuadsCached(dataRef, renderBlocksRef, byPosRef, multiOverlap);
                            List<TailWaveSegmentMesh> tailWave = buildTailWaveMeshQuadsCached(dataRef, renderBlocksRef, byPosRef, multiOverlap);
                            // Отдельные блоки строим только если body-mesh не пустой.
                            List<RenderBlock> lwIndividual = null;
                            if (body != null && !body.isEmpty()) {
                                lwIndividual = buildLightweightIndividualBlocks(renderBlocksRef, excluded, multiOverlap);
                            }
                            return new MeshBuildResult(body, excluded, lwIndividual, limb, tailWave);
                        } catch (Throwable ignored) {
                            return MeshBuildResult.empty();
                        }
                    }, MESH_BUILD_EXECUTOR);
                }

                // Not ready -> caller will show fallback.
                if (!meshBuildFuture.isDone()) return null;

                // Ready -> integrate
                try {
                    // getNow(null) never blocks, and the future is already done here. A cancelled
                    // future throws, and the catch clears every mesh field.
                    MeshBuildResult r = meshBuildFuture.getNow(null);
                    // A result that arrives after cancel() is not copied.
                    if (r != null && !canceled) {
                        meshQuads = r.meshQuads;
                        meshExcludedBlocks = r.meshExcludedBlocks;
                        lightweightIndividualBlocks = r.lightweightIndividualBlocks;
                        limbMeshQuads = r.limbMeshQuads;
                        tailWaveMeshQuads = r.tailWaveMeshQuads;
                    }
                } catch (Throwable ignored) {
                    meshQuads = null;
                    meshExcludedBlocks = null;
                    lightweightIndividualBlocks = null;
                    limbMeshQuads = null;
                    tailWaveMeshQuads = null;
                }

                // Phase 4 is reached even when meshing failed, so the job always finishes once its
                // future is done.
                phase = 4;
            }

            if (phase == 4) {
                // surface serves as the fallback if renderBlocks was never set.
                return new CacheEntry(fingerprint, renderBlocks != null ? renderBlocks : surface,
                        meshQuads, meshExcludedBlocks, lightweightIndividualBlocks, limbMeshQuads, tailWaveMeshQuads, limbAbsBlocks,
                        pivotDy, pivotCenterX, pivotCenterZ);
            }

            return null;
        }

        /**
         * Entry with no blocks, meshes or limb sets, used when the unit defines no drawable
         * blocks; get() caches it like any finished entry.
         */
        private CacheEntry emptyEntry() {
            return new CacheEntry(fingerprint, Collections.<RenderBlock>emptyList(), null, null, null, null, null, null,
                    pivotDy, pivotCenterX, pivotCenterZ);
        }

        /**
         * The flag is set first, so tick and the worker see it even if cancelling the future
         * throws.
         */
        private void cancel() {
            canceled = true;
            try {
                CompletableFuture<MeshBuildResult> f = meshBuildFuture;
                if (f != null) f.cancel(true);
            } catch (Throwable ignored) {}
        }

        /**
         * False before phase 3 starts the build and after it completes; get() uses it to keep
         * serving the previous entry while meshes are built.
         */
        boolean isAsyncBuildInProgress() {
            CompletableFuture<MeshBuildResult> f = meshBuildFuture;
            return f != null && !f.isDone();
        }
    }

    /**
     * Hand-off from the worker to phase 3. The empty result has every field null, which leaves the
     * entry with blocks but no lightweight meshes.
     */
    private static final class MeshBuildResult {
        @Nullable final List<MeshQuad> meshQuads;
        @Nullable final Set<Long> meshExcludedBlocks;
        @Nullable final List<RenderBlock> lightweightIndividualBlocks;
        @Nullable final LimbMeshQuads limbMeshQuads;
        @Nullable final List<TailWaveSegmentMesh> tailWaveMeshQuads;

        private MeshBuildResult(@Nullable List<MeshQuad> meshQuads,
                                @Nullable Set<Long> meshExcludedBlocks,
                                @Nullable List<RenderBlock> lightweightIndividualBlocks,
                                @Nullable LimbMeshQuads limbMeshQuads,
                                @Nullable List<TailWaveSegmentMesh> tailWaveMeshQuads) {
            this.meshQuads = meshQuads;
            this.meshExcludedBlocks = meshExcludedBlocks;
            this.lightweightIndividualBlocks = lightweightIndividualBlocks;
            this.limbMeshQuads = limbMeshQuads;
            this.tailWaveMeshQuads = tailWaveMeshQuads;
        }

        static MeshBuildResult empty() {
            return new MeshBuildResult(null, null, null, null, null);
        }
    }

    /**
     * Absolute position keys per limb (limb pivot plus relative position), the boundary set, and
     * the wing split axis. Built only when at least one limb has positions; each limb's set is
     * null rather than empty when that limb has none.
     */
    private static final class LimbAbsBlocks {
        @Nullable final LongSet leftArm;
        @Nullable final LongSet rightArm;
        @Nullable final LongSet leftLeg;
        @Nullable final LongSet rightLeg;
        @Nullable final LongSet wings;
        @Nullable final LongSet tail;
        @Nullable final LongSet breath;
        /**
         * Every limb position plus its six face neighbours, from buildLimbBoundary.
         */
        @Nullable final LongSet boundary;

        // axis used to split wings into two sides for book-like flapping
        final char wingSideAxis;

        private LimbAbsBlocks(@Nullable LongSet leftArm,
                              @Nullable LongSet rightArm,
                              @Nullable LongSet leftLeg,
                              @Nullable LongSet rightLeg,
                              @Nullable LongSet wings,
                              @Nullable LongSet tail,
                              @Nullable LongSet breath,
                              @Nullable LongSet boundary,
                              char wingSideAxis) {
            this.leftArm = leftArm;
            this.rightArm = rightArm;
            this.leftLeg = leftLeg;
            this.rightLeg = rightLeg;
            this.wings = wings;
            this.tail = tail;
            this.breath = breath;
            this.boundary = boundary;
            this.wingSideAxis = wingSideAxis;
        }
    }

    /**
     * Returns null when no limb has any position, so every CacheEntry limb-set getter returns null
     * and getWingSideAxis returns 'X'.
     */
    @Nullable
    private static LimbAbsBlocks buildLimbAbsBlocks(@Nullable UnitLimbSet limbs) {
        if (limbs == null) return null;
        LongOpenHashSet la = buildAbsLimbBlockSet(limbs.leftArm);
        LongOpenHashSet ra = buildAbsLimbBlockSet(limbs.rightArm);
        LongOpenHashSet ll = buildAbsLimbBlockSet(limbs.leftLeg);
        LongOpenHashSet rl = buildAbsLimbBlockSet(limbs.rightLeg);
        LongOpenHashSet wi = buildAbsLimbBlockSet(limbs.wings);
        LongOpenHashSet ta = buildAbsLimbBlockSet(limbs.tail);
        LongOpenHashSet br = buildAbsLimbBlockSet(limbs.breath);

        // Если нет ни одной конечности — нечего анимировать/скрывать.
        if ((la == null || la.isEmpty())
                && (ra == null || ra.isEmpty())
                && (ll == null || ll.isEmpty())
                && (rl == null || rl.isEmpty())
                && (wi == null || wi.isEmpty())
                && (ta == null || ta.isEmpty())
                && (br == null || br.isEmpty())) {
            return null;
        }
        LongOpenHashSet boundary = buildLimbBoundary(la, ra, ll, rl, wi, ta, br);
        // Uses the same axis choice as buildLimbMeshQuads, so the stored axis matches the halves
        // in wingsPos and wingsNeg.
        char wingSideAxis = chooseSideAxisForBookFlap(limbs.wings);
        return new LimbAbsBlocks(la, ra, ll, rl, wi, ta, br, boundary, wingSideAxis);
    }

    /**
     * Example: pivot (2, 5, 0) with relative position (1, -1, 3) gives key (3, 4, 3). Duplicates
     * collapse in the set, and a limb with only null positions returns null.
     */
    @Nullable
    private static LongOpenHashSet buildAbsLimbBlockSet(@Nullable UnitLimbData limb) {
        if (limb == null || limb.blocks == null || limb.blocks.isEmpty()) return null;
        LongOpenHashSet s = new LongOpenHashSet(Math.max(16, limb.blocks.size() * 2));
        for (UnitRelPos p : limb.blocks) {
            if (p == null) continue;
            int x = limb.pivotDx + p.x;
            int y = limb.pivotDy + p.y;
            int z = limb.pivotDz + p.z;
            s.add(BlockPos.m_121882_(x, y, z));
        }
        return s.isEmpty() ? null : s;
    }

    /**
     * Boundary = all limb blocks + their 6-neighbors.
     */
    @Nullable
    private static LongOpenHashSet buildLimbBoundary(@Nullable LongSet... limbSets) {
        // Two passes: the first sizes the output and detects whether any set has entries, the
        // second adds each key and its six face neighbours. Example: one limb block at (0, 0, 0)
        // gives seven keys; adjacent blocks (0, 0, 0) and (1, 0, 0) give twelve, since each lies
        // in the other's neighbourhood.
        int approx = 0;
        boolean any = false;
        if (limbSets != null) {
            for (LongSet s : limbSets) {
                if (s == null || s.isEmpty()) continue;
                approx += s.size();
                any = true;
            }
        }
        if (!any) return null;

        // Eight slots per key cover the key plus six neighbours.
        LongOpenHashSet out = new LongOpenHashSet(Math.max(64, approx * 8));
        if (limbSets != null) {
            for (LongSet s : limbSets) {
                if (s == null || s.isEmpty()) continue;
                for (long k : s) {
                    out.add(k);
                    int x = BlockPos.m_121983_(k);
                    int y = BlockPos.m_122008_(k);
                    int z = BlockPos.m_122015_(k);
                    out.add(BlockPos.m_121882_(x + 1, y, z));
                    out.add(BlockPos.m_121882_(x - 1, y, z));
                    out.add(BlockPos.m_121882_(x, y + 1, z));
                    out.add(BlockPos.m_121882_(x, y - 1, z));
                    out.add(BlockPos.m_121882_(x, y, z + 1));
                    out.add(BlockPos.m_121882_(x, y, z - 1));
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Находит клеточные позиции, которые принадлежат более чем одной конечности.
     */
    @Nullable
    private static LongSet buildMultiLimbOverlapKeys(@Nullable LimbAbsBlocks limbAbsBlocks) {
        // Limb sets are fed into seen in a fixed order; a key already seen from an earlier limb
        // goes into overlap. Example: a position in both leftArm and wings lands in overlap once,
        // and so does a position in three limbs. Returns null when no position is shared.
        if (limbAbsBlocks == null) return null;
        LongOpenHashSet seen = new LongOpenHashSet();
        LongOpenHashSet overlap = new LongOpenHashSet();

        addOverlapFromSet(seen, overlap, limbAbsBlocks.leftArm);
        addOverlapFromSet(seen, overlap, limbAbsBlocks.rightArm);
        addOverlapFromSet(seen, overlap, limbAbsBlocks.leftLeg);
        addOverlapFromSet(seen, overlap, limbAbsBlocks.rightLeg);
        addOverlapFromSet(seen, overlap, limbAbsBlocks.wings);
        addOverlapFromSet(seen, overlap, limbAbsBlocks.tail);
        addOverlapFromSet(seen, overlap, limbAbsBlocks.breath);

        return overlap.isEmpty() ? null : overlap;
    }

    private static void addOverlapFromSet(LongOpenHashSet seen, LongOpenHashSet overlap, @Nullable LongSet keys) {
        if (keys == null || keys.isEmpty()) return;
        for (long k : keys) {
            // add returns false for a key already present, which marks a second limb claiming that
            // position.
            if (!seen.add(k)) {
                overlap.add(k);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Lightweight mesh building (greedy)
    // ---------------------------------------------------------------------

    private static List<MeshQuad> buildMeshQuads(List<RenderBlock> blocks) {
        return buildMeshQuads(blocks, null);
    }

    private static List<MeshQuad> buildMeshQuads(List<RenderBlock> blocks, Set<Long> excluded) {
        // Quantization example: 0x3A7F19 & 0xF8F8F8 = 0x387818. Shades that differ only in the low
        // three bits of each channel get one colour and can merge into one quad.
        return buildMeshQuadsInternal(blocks, excluded, false, MESH_COLOR_QUANT_MASK, 0, false);
    }

    /**
     * Called only from the worker in phase 3, after precacheStateVisuals has filled both caches
     * for these blocks.
     */
    private static List<MeshQuad> buildMeshQuadsCached(List<RenderBlock> blocks, Set<Long> excluded) {
        // Async-safe path: uses only cached color/translucent.
        return buildMeshQuadsInternal(blocks, excluded, false, MESH_COLOR_QUANT_MASK, 0, true);
    }

     /**
      * Preview entry point with caller-chosen quantization. Monochrome gives every face monoRgb,
      * so faces of different states can merge; alpha still follows translucency, so translucent
      * and opaque faces stay apart.
      */
     public static List<MeshQuad> buildPreviewMeshQuads(List<RenderBlock> blocks, Set<Long> excluded,
                                                       boolean monochrome, int quantMask, int monoRgb) {
         return buildMeshQuadsInternal(blocks, excluded, monochrome, quantMask, monoRgb, false);
     }

     // Preview-only: downsample blocks by a factor of 2^shift. This dramatically reduces the number of blocks and quads for huge
     // models in the editor preview without affecting the actual saved unit data.
     public static List<MeshQuad> buildPreviewMeshQuadsDownsampled(List<RenderBlock> blocks, Set<Long> excluded,
                                                                   boolean monochrome, int quantMask, int monoRgb,
                                                                   int downsampleShift) {
         // A shift of zero or less meshes the blocks as given.
         if (downsampleShift <= 0) {
             return buildMeshQuadsInternal(blocks, excluded, monochrome, quantMask, monoRgb, false);
         }
         // Blocks and excluded keys shrink with the same shift, so exclusions line up with coarse
         // cells. Example: shift 1 maps x 6 and 7 to 3, and x -1 and -2 to -1, because the shift
         // is arithmetic.
         DownsampledBlocks ds = downsampleRenderBlocks(blocks, downsampleShift);
         Set<Long> excludedDs = downsampleKeys(excluded, downsampleShift);
         return buildMeshQuadsInternal(ds.blocks, excludedDs, monochrome, quantMask, monoRgb, false);
     }

    /**
     * Collects each visible face of every model-shaped block into six direction buckets keyed by
     * plane coordinate, then greedily merges each plane into single-colour rectangles. A face is
     * added when the culling mask leaves it visible or when it faces an excluded block, which is
     * drawn elsewhere. Returns null for no input or no faces.
     */
    private static List<MeshQuad> buildMeshQuadsInternal(List<RenderBlock> blocks,
                                                         Set<Long> excluded,
                                                         boolean monochrome,
                                                         int quantMask,
                                                         int monoRgb,
                                                         boolean cachedOnly) {
        if (blocks == null || blocks.isEmpty()) return null;

        // Planes for DOWN, UP, NORTH, SOUTH, WEST, EAST
        HashMap<Integer, ArrayList<FaceCell>>[] planes = new HashMap[6];
        for (int i = 0; i < planes.length; i++) planes[i] = new HashMap<>();

        SinglePosBlockGetter colorGetter = new SinglePosBlockGetter();
        net.minecraft.core.BlockPos.MutableBlockPos tmpPos = new net.minecraft.core.BlockPos.MutableBlockPos();

        for (RenderBlock rb : blocks) {
            if (rb == null || rb.state == null) continue;
            if (rb.state.m_60795_()) continue;
            if (rb.state.m_60799_() != RenderShape.MODEL) continue; // lightweight-only: model blocks

            // Excluded blocks contribute no faces here; they belong to limb meshes or individual
            // blocks.
            if (excluded != null && !excluded.isEmpty()) {
                long key = BlockPos.m_121882_(rb.dx, rb.dy, rb.dz);
                if (excluded.contains(key)) continue;
            }

            // Three colour sources: one monoRgb for all, the worker-side cache, or a live lookup.
            // Only the last two are masked by quantMask.
            int rgb;
            if (monochrome) {
                rgb = monoRgb & 0x00FFFFFF;
            } else if (cachedOnly) {
                rgb = (cachedRgbForState(rb.state)) & (quantMask & 0x00FFFFFF);
            } else {
                tmpPos.m_122178_(rb.dx, rb.dy, rb.dz);
                colorGetter.set(rb.dx, rb.dy, rb.dz, rb.state);
                rgb = colorForState(rb.state, colorGetter, tmpPos) & (quantMask & 0x00FFFFFF);
            }
            // Translucency comes from the cache on the worker path and from live evaluation
            // elsewhere, matching the colour source chosen above.
            int argb = cachedOnly ? cachedArgbForState(rb.state, rgb) : argbForState(rb.state, rgb);

            // Add exposed faces into per-plane maps. We use integer cell coordinates in plane space.
            // For each direction, plane coordinate is:
            // DOWN: y, UP: y+1, NORTH: z, SOUTH: z+1, WEST: x, EAST: x+1
            byte hidden = rb.hiddenFacesMask;
            // Example: a block at (4, 2, 7) with no hidden faces puts its UP face in plane 3 of
            // the UP bucket at (u, v) = (4, 7), and its EAST face in plane 5 of the EAST bucket at
            // (u, v) = (7, 2).
            int x = rb.dx, y = rb.dy, z = rb.dz;

            // A face is emitted when it is not culled, or when its neighbor is excluded from the body mesh.
            boolean hasExcluded = excluded != null && !excluded.isEmpty();

            // Without the exclusion clause, a body face against a limb block would stay culled and
            // leave an opening once that limb moves away in its own mesh.
            if ((hidden & faceBit(net.minecraft.core.Direction.DOWN)) == 0
                    || (hasExcluded && excluded.contains(BlockPos.m_121882_(x, y - 1, z)))) {
                addCell(planes[net.minecraft.core.Direction.DOWN.ordinal()], y, x, z, argb);
            }
            if ((hidden & faceBit(net.minecraft.core.Direction.UP)) == 0
                    || (hasExcluded && excluded.contains(BlockPos.m_121882_(x, y + 1, z)))) {
                addCell(planes[net.minecraft.core.Direction.UP.ordinal()], y + 1, x, z, argb);
            }
            if ((hidden & faceBit(net.minecraft.core.Direction.NORTH)) == 0
                    || (hasExcluded && excluded.contains(BlockPos.m_121882_(x, y, z - 1)))) {
                addCell(planes[net.minecraft.core.Direction.NORTH.ordinal()], z, x, y, argb);
            }
            if ((hidden & faceBit(net.minecraft.core.Direction.SOUTH)) == 0
                    || (hasExcluded && excluded.contains(BlockPos.m_121882_(x, y, z + 1)))) {
                addCell(planes[net.minecraft.core.Direction.SOUTH.ordinal()], z + 1, x, y, argb);
            }
            if ((hidden & faceBit(net.minecraft.core.Direction.WEST)) == 0
                    || (hasExcluded && excluded.contains(BlockPos.m_121882_(x - 1, y, z)))) {
                addCell(planes[net.minecraft.core.Direction.WEST.ordinal()], x, z, y, argb);
            }
            if ((hidden & faceBit(net.minecraft.core.Direction.EAST)) == 0
                    || (hasExcluded && excluded.contains(BlockPos.m_121882_(x + 1, y, z)))) {
                addCell(planes[net.minecraft.core.Direction.EAST.ordinal()], x + 1, z, y, argb);
            }
        }

        // Output is grouped by Direction.values() order; within one direction, planes follow
        // HashMap iteration order.
        ArrayList<MeshQuad> out = new ArrayList<>();
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
            HashMap<Integer, ArrayList<FaceCell>> byPlane = planes[dir.ordinal()];
            if (byPlane == null || byPlane.isEmpty()) continue;
            for (Map.Entry<Integer, ArrayList<FaceCell>> e : byPlane.entrySet()) {
                int plane = e.getKey();
                ArrayList<FaceCell> cells = e.getValue();
                if (cells == null || cells.isEmpty()) continue;
                greedyMergePlane(dir, plane, cells, out);
            }
        }
        // Null rather than empty, which callers test together with isEmpty.
        return out.isEmpty() ? null : out;
    }

    /**
     * Union of all limb positions as boxed longs; null when no limb has positions, which the
     * mesher treats as nothing excluded. Only the definitions matter, not whether a block exists
     * there.
     */
    private static Set<Long> buildMeshExcludedBlocks(UnitData data) {
        if (data == null || data.limbs == null) return null;
        HashSet<Long> limbBlocks = new HashSet<>();
        addLimbAbsBlocks(limbBlocks, data.limbs.leftArm);
        addLimbAbsBlocks(limbBlocks, data.limbs.rightArm);
        addLimbAbsBlocks(limbBlocks, data.limbs.leftLeg);
        addLimbAbsBlocks(limbBlocks, data.limbs.rightLeg);
        addLimbAbsBlocks(limbBlocks, data.limbs.wings);
        addLimbAbsBlocks(limbBlocks, data.limbs.tail);
        addLimbAbsBlocks(limbBlocks, data.limbs.breath);
        return limbBlocks.isEmpty() ? null : limbBlocks;
    }

    // === Limb meshes (lightweight-only) ===

    private static final class LimbMeshQuads {
        /**
         * Each list is null when that limb has no positions left or its blocks emit no faces.
         */
        final List<MeshQuad> leftArm;
        final List<MeshQuad> rightArm;
        final List<MeshQuad> leftLeg;
        final List<MeshQuad> rightLeg;
        final List<MeshQuad> wings;
        /**
         * The two halves of the wings along the split axis, set only when both halves yield quads;
         * wings still holds the whole limb regardless of the split.
         */
        @Nullable final List<MeshQuad> wingsPos;
        @Nullable final List<MeshQuad> wingsNeg;
        final List<MeshQuad> tail;
        final List<MeshQuad> breath;

        LimbMeshQuads(List<MeshQuad> leftArm,
                      List<MeshQuad> rightArm,
                      List<MeshQuad> leftLeg,
                      List<MeshQuad> rightLeg,
                      List<MeshQuad> wings,
                      @Nullable List<MeshQuad> wingsPos,
                      @Nullable List<MeshQuad> wingsNeg,
                      List<MeshQuad> tail,
                      List<MeshQuad> breath) {
            this.leftArm = leftArm;
            this.rightArm = rightArm;
            this.leftLeg = leftLeg;
            this.rightLeg = rightLeg;
            this.wings = wings;
            this.wingsPos = wingsPos;
            this.wingsNeg = wingsNeg;
            this.tail = tail;
            this.breath = breath;
        }

        /**
         * wingsPos and wingsNeg are not checked here.
         */
        boolean isEmpty() {
            return (leftArm == null || leftArm.isEmpty())
                    && (rightArm == null || rightArm.isEmpty())
                    && (leftLeg == null || leftLeg.isEmpty())
                    && (rightLeg == null || rightLeg.isEmpty())
                    && (wings == null || wings.isEmpty())
                    && (tail == null || tail.isEmpty())
                    && (breath == null || breath.isEmpty());
        }
    }

    /**
     * Examples: " y " gives 'Y', "zx" gives 'Z', and "w" or a blank string gives 'X'.
     */
    private static char normalizeAxisChar(@Nullable String axis) {
        if (axis == null) return 'X';
        String a = axis.trim().toUpperCase();
        if (a.isEmpty()) return 'X';
        char c = a.charAt(0);
        if (c == 'X' || c == 'Y' || c == 'Z') return c;
        return 'X';
    }

    /**
     * Для крыльев вида "книга" нужно разделить крыло на 2 стороны,
     * ориентированные перпендикулярно оси вращения.
     *
     * Ось вращения может быть любой (X/Y/Z) через {@code UnitLimbData.axis}.
     */
    private static char chooseSideAxisForBookFlap(@Nullable UnitLimbData limb) {
        // Example: rotation axis 'Y' with relative positions spanning x 0..6, y 0..2 and z -1..1
        // skips Y and picks X, range 6 against Z's 2. Ties go to the earlier of X, Y, Z, since
        // only a strictly larger range replaces the choice.
        if (limb == null || limb.blocks == null || limb.blocks.isEmpty()) return 'X';

        char rot = normalizeAxisChar(limb.axis);

        // Считаем "размах" крыла по каждой оси в пределах лимба (нужен для автосплита).
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (UnitRelPos p : limb.blocks) {
            if (p == null) continue;
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
        }
        // A limb holding only null positions leaves the minima at MAX_VALUE; its ranges then count
        // as 0.
        int rangeX = (minX == Integer.MAX_VALUE) ? 0 : (maxX - minX);
        int rangeY = (minY == Integer.MAX_VALUE) ? 0 : (maxY - minY);
        int rangeZ = (minZ == Integer.MAX_VALUE) ? 0 : (maxZ - minZ);

        // Берём самую большую ось, перпендикулярную rotAxis.
        // Так для axis=X => Y/Z; для axis=Y => X/Z; для axis=Z => X/Y.
        int bestRange = -1;
        char best = 'X';
        if (rot != 'X' && rangeX > bestRange) { bestRange = rangeX; best = 'X'; }
        if (rot != 'Y' && rangeY > bestRange) { bestRange = rangeY; best = 'Y'; }
        if (rot != 'Z' && rangeZ > bestRange) { bestRange = rangeZ; best = 'Z'; }

        // Страховка: ни одна ось не выбрана.
        if (bestRange < 0) {
            // выбираем первую валидную, отличную от rot
            if (rot != 'X') return 'X';
            if (rot != 'Z') return 'Z';
            return 'Y';
        }
        return best;
    }

    /**
     * The side comes from the relative coordinate along sideAxis, before the pivot is added: zero
     * and positive go to posKeys, negative to negKeys. Example: with sideAxis 'Z', relative z -2
     * goes to negKeys and z 0 to posKeys.
     */
    private static void addWingsAbsBlocksSplit(Set<Long> posKeys, Set<Long> negKeys,
                                                       @Nullable UnitLimbData wings,
                                                       char sideAxis) {
        if (wings == null || wings.blocks == null || wings.blocks.isEmpty()) return;
        int px = wings.pivotDx;
        int py = wings.pivotDy;
        int pz = wings.pivotDz;

        for (UnitRelPos p : wings.blocks) {
            if (p == null) continue;
            int x = px + p.x;
            int y = py + p.y;
            int z = pz + p.z;

            int sideCoord = (sideAxis == 'Y') ? p.y : (sideAxis == 'Z') ? p.z : p.x;
            long k = BlockPos.m_121882_(x, y, z);
            if (sideCoord >= 0) posKeys.add(k);
            else negKeys.add(k);
        }
    }

    /**
     * Хвост для lightweight режима строим отдельными mesh-сегментами.
     * Для каждого сегмента задаём дополнительный фазовый сдвиг, чтобы получилась "змейка".
     */
    public static final class TailWaveSegmentMesh {
        /**
         * Phase offset for this segment: bucket index times bucket size times TAIL_PHASE_STEP_RAD,
         * so it follows distance along the tail rather than segment count.
         */
        public final float extraPhaseRad;
        /**
         * Greedy quads of this segment's blocks only, with seams toward every other block forced
         * open.
         */
        public final List<MeshQuad> mesh;

        private TailWaveSegmentMesh(float extraPhaseRad, List<MeshQuad> mesh) {
            this.extraPhaseRad = extraPhaseRad;
            this.mesh = mesh;
        }
    }

    @Nullable
    private static List<TailWaveSegmentMesh> buildTailWaveMeshQuads(UnitData data,
                                                                   List<RenderBlock> renderBlocks,
                                                                   Map<Long, RenderBlock> byPos,
                                                                   @Nullable LongSet multiLimbOverlapKeys) {
        return buildTailWaveMeshQuads(data, renderBlocks, byPos, multiLimbOverlapKeys, false);
    }

    /**
     * Splits the tail along its longest axis into distance buckets and meshes each bucket as its
     * own limb mesh with forced seams. Positions lying behind the pivot along that axis, after the
     * sign flip, all join bucket 0. Returns null when no bucket produces faces.
     */
    @Nullable
    private static List<TailWaveSegmentMesh> buildTailWaveMeshQuads(UnitData data,
                                                                   List<RenderBlock> renderBlocks,
                                                                   Map<Long, RenderBlock> byPos,
                                                                   @Nullable LongSet multiLimbOverlapKeys,
                                                                   boolean cachedOnly) {
        // Built only for lightweight units whose tail has positions.
        if (data == null || !data.renderLightweight || data.limbs == null || data.limbs.tail == null) return null;
        UnitLimbData tail = data.limbs.tail;
        if (tail.blocks == null || tail.blocks.isEmpty()) return null;
        if (renderBlocks == null || renderBlocks.isEmpty() || byPos == null || byPos.isEmpty()) return null;

        // Определяем "вытянутую" ось хвоста через bbox блоков.
        int minX = 0, maxX = 0, minY = 0, maxY = 0, minZ = 0, maxZ = 0;
        boolean hasAny = false;
        for (UnitRelPos p : tail.blocks) {
            if (p == null) continue;
            if (!hasAny) {
                minX = maxX = p.x;
                minY = maxY = p.y;
                minZ = maxZ = p.z;
                hasAny = true;
                continue;
            }
            if (p.x < minX) minX = p.x;
            if (p.x > maxX) maxX = p.x;
            if (p.y < minY) minY = p.y;
            if (p.y > maxY) maxY = p.y;
            if (p.z < minZ) minZ = p.z;
            if (p.z > maxZ) maxZ = p.z;
        }
        if (!hasAny) return null;

        int rangeX = maxX - minX;
        int rangeY = maxY - minY;
        int rangeZ = maxZ - minZ;
        // Ties favour X, then Y. Example: ranges X 2, Y 2, Z 1 give 'X'.
        char primaryAxis = (rangeX >= rangeY && rangeX >= rangeZ) ? 'X'
                : (rangeY >= rangeZ ? 'Y' : 'Z');

        // Нужен постоянный "знак" оси, чтобы сегменты продолжались одинаково для всех блоков.
        // Берём направление по максимальному пику.
        int axisSign = 1;
        // The sign comes from the coordinate with the largest magnitude along the primary axis,
        // the first one found winning a tie. Example: coordinates -5..2 give sign -1, so distance
        // is counted toward negative values.
        int maxAbs = 0;
        for (UnitRelPos p : tail.blocks) {
            if (p == null) continue;
            int c = (primaryAxis == 'X' ? p.x : (primaryAxis == 'Y' ? p.y : p.z));
            int a = Math.abs(c);
            if (a > maxAbs) {
                maxAbs = a;
                axisSign = (c >= 0 ? 1 : -1);
            }
        }
        if (maxAbs == 0) axisSign = 1;

        // Делим длину хвоста на ограниченное число сегментов.
        int maxSeg = 0;
        for (UnitRelPos p : tail.blocks) {
            if (p == null) continue;
            int c = (primaryAxis == 'X' ? p.x : (primaryAxis == 'Y' ? p.y : p.z));
            // Multiplying by the sign turns the coordinate into a distance from the pivot;
            // negative results clamp to 0.
            int seg = c * axisSign;
            if (seg < 0) seg = 0;
            if (seg > maxSeg) maxSeg = seg;
        }

        int LIMIT = 24; // максимум сегментов
        // Example: maxSeg 60 gives bucketSize ceil(61 / 24) = 3, so distances 0..2 share bucket 0
        // and distance 60 falls in bucket 20. With maxSeg 24 or less, each distance gets its own
        // bucket.
        int bucketSize = (maxSeg <= LIMIT) ? 1 : (int) Math.ceil((double) (maxSeg + 1) / (double) LIMIT);
        bucketSize = Math.max(1, bucketSize);

        // Группируем абсолютные блоки по бакетам.
        HashMap<Integer, HashSet<Long>> keysByBucket = new HashMap<>();
        int px = tail.pivotDx;
        int py = tail.pivotDy;
        int pz = tail.pivotDz;
        for (UnitRelPos p : tail.blocks) {
            if (p == null) continue;
            int c = (primaryAxis == 'X' ? p.x : (primaryAxis == 'Y' ? p.y : p.z));
            int seg = c * axisSign;
            if (seg < 0) seg = 0;
            int bucket = seg / bucketSize;

            // Absolute keys (pivot plus relative), so they match byPos and renderBlocks in the
            // mesher.
            long key = BlockPos.m_121882_(px + p.x, py + p.y, pz + p.z);
            // Клетки нескольких конечностей в сегменты не попадают (они рисуются отдельными блоками).
            if (multiLimbOverlapKeys != null && !multiLimbOverlapKeys.isEmpty() && multiLimbOverlapKeys.contains(key)) {
                continue;
            }
            keysByBucket.computeIfAbsent(bucket, k -> new HashSet<>()).add(key);
        }
        if (keysByBucket.isEmpty()) return null;

        // Sorted so segments are emitted root first, in order of growing phase.
        ArrayList<Integer> buckets = new ArrayList<>(keysByBucket.keySet());
        Collections.sort(buckets);

        ArrayList<TailWaveSegmentMesh> out = new ArrayList<>(Math.min(LIMIT, buckets.size()));
        for (int b : buckets) {
            HashSet<Long> keys = keysByBucket.get(b);
            if (keys == null || keys.isEmpty()) continue;
            // Each bucket is meshed against the full byPos, so faces toward other segments or the
            // body are forced and each segment stays closed when displaced.
            List<MeshQuad> mesh = buildLimbMeshQuadsOneInternal(renderBlocks, keys, byPos, /*forceSeams*/true,
                    /*monochrome*/false, MESH_COLOR_QUANT_MASK, 0, cachedOnly);
            // A bucket whose blocks emit no faces, such as culled or non-model blocks, is skipped,
            // leaving a gap in the phase sequence.
            if (mesh == null || mesh.isEmpty()) continue;

            // Фазовый сдвиг растёт от корня к кончику хвоста.
            float extraPhaseRad = (float) b * (float) bucketSize * TAIL_PHASE_STEP_RAD;
            // Example: bucket 4 with bucketSize 3 gives 4 * 3 * 0.45 = 5.4 radians.
            out.add(new TailWaveSegmentMesh(extraPhaseRad, mesh));
        }

        return out.isEmpty() ? null : out;
    }

    private static LimbMeshQuads buildLimbMeshQuads(UnitData data,
                                                   List<RenderBlock> renderBlocks,
                                                   Map<Long, RenderBlock> byPos,
                                                   @Nullable LongSet multiLimbOverlapKeys) {
        return buildLimbMeshQuads(data, renderBlocks, byPos, multiLimbOverlapKeys, false);
    }

    /**
     * Builds one key set per limb from its definitions, removes positions shared by several limbs
     * (drawn individually instead), and meshes each set separately with forced seams. Returns null
     * when every limb mesh is empty.
     */
    private static LimbMeshQuads buildLimbMeshQuads(UnitData data,
                                                   List<RenderBlock> renderBlocks,
                                                   Map<Long, RenderBlock> byPos,
                                                   @Nullable LongSet multiLimbOverlapKeys,
                                                   boolean cachedOnly) {
        // Non-lightweight units get no limb meshes.
        if (data == null || !data.renderLightweight || data.limbs == null) return null;
        if (renderBlocks == null || renderBlocks.isEmpty() || byPos == null || byPos.isEmpty()) return null;

        Set<Long> leftArmKeys = new HashSet<>();
        Set<Long> rightArmKeys = new HashSet<>();
        Set<Long> leftLegKeys = new HashSet<>();
        Set<Long> rightLegKeys = new HashSet<>();
        Set<Long> wingsKeys = new HashSet<>();
        Set<Long> wingsPosKeys = new HashSet<>();
        Set<Long> wingsNegKeys = new HashSet<>();
        Set<Long> tailKeys = new HashSet<>();
        Set<Long> breathKeys = new HashSet<>();

        addLimbAbsBlocks(leftArmKeys, data.limbs.leftArm);
        addLimbAbsBlocks(rightArmKeys, data.limbs.rightArm);
        addLimbAbsBlocks(leftLegKeys, data.limbs.leftLeg);
        addLimbAbsBlocks(rightLegKeys, data.limbs.rightLeg);
        addLimbAbsBlocks(wingsKeys, data.limbs.wings);

        // Book-like flapping: split wings into 2 sides along the axis perpendicular to rotation.
        char wingsSideAxis = chooseSideAxisForBookFlap(data.limbs.wings);
        // Uses the same axis choice that buildLimbAbsBlocks stores for CacheEntry.getWingSideAxis,
        // so both describe the same halves.
        addWingsAbsBlocksSplit(wingsPosKeys, wingsNegKeys, data.limbs.wings, wingsSideAxis);

        addLimbAbsBlocks(tailKeys, data.limbs.tail);
        addLimbAbsBlocks(breathKeys, data.limbs.breath);

        // Клетки, принадлежащие нескольким конечностям, вырезаем из всех limb-мешей:
        // они рисуются отдельными блоками.
        if (multiLimbOverlapKeys != null && !multiLimbOverlapKeys.isEmpty()) {
            for (long k : multiLimbOverlapKeys) {
                // Boxed once, because these sets hold Long rather than primitive longs.
                Long key = k;
                leftArmKeys.remove(key);
                rightArmKeys.remove(key);
                leftLegKeys.remove(key);
                rightLegKeys.remove(key);
                wingsKeys.remove(key);
                wingsPosKeys.remove(key);
                wingsNegKeys.remove(key);
                tailKeys.remove(key);
                breathKeys.remove(key);
            }
        }

        List<MeshQuad> leftArm = buildLimbMeshQuadsOne(renderBlocks, leftArmKeys, byPos, cachedOnly);
        List<MeshQuad> rightArm = buildLimbMeshQuadsOne(renderBlocks, rightArmKeys, byPos, cachedOnly);
        List<MeshQuad> leftLeg = buildLimbMeshQuadsOne(renderBlocks, leftLegKeys, byPos, cachedOnly);
        List<MeshQuad> rightLeg = buildLimbMeshQuadsOne(renderBlocks, rightLegKeys, byPos, cachedOnly);
        List<MeshQuad> wings = buildLimbMeshQuadsOne(renderBlocks, wingsKeys, byPos, cachedOnly);

        // Split only if both sides produce geometry.
        List<MeshQuad> wingsPos = null;
        List<MeshQuad> wingsNeg = null;
        // Both halves need keys and both must yield quads; otherwise the split is dropped and only
        // the whole-wing mesh remains.
        if (!wingsPosKeys.isEmpty() && !wingsNegKeys.isEmpty()) {
            wingsPos = buildLimbMeshQuadsOne(renderBlocks, wingsPosKeys, byPos, cachedOnly);
            wingsNeg = buildLimbMeshQuadsOne(renderBlocks, wingsNegKeys, byPos, cachedOnly);
            if (wingsPos == null || wingsPos.isEmpty() || wingsNeg == null || wingsNeg.isEmpty()) {
                wingsPos = null;
                wingsNeg = null;
            }
        }

        List<MeshQuad> tail = buildLimbMeshQuadsOne(renderBlocks, tailKeys, byPos, cachedOnly);
        List<MeshQuad> breath = buildLimbMeshQuadsOne(renderBlocks, breathKeys, byPos, cachedOnly);

        // Null when every limb list is empty, so get-methods on CacheEntry return null for all
        // limb meshes.
        LimbMeshQuads out = new LimbMeshQuads(leftArm, rightArm, leftLeg, rightLeg, wings, wingsPos, wingsNeg, tail, breath);
        return out.isEmpty() ? null : out;
    }

    private static List<MeshQuad> buildLimbMeshQuadsOne(List<RenderBlock> renderBlocks,
                                                         Set<Long> limbKeys,
                                                         Map<Long, RenderBlock> byPos) {
        // Limbs are animated as separate meshes, so boundary faces of limb-blocks that touch
        // the main body are always emitted.
        return buildLimbMeshQuadsOneInternal(renderBlocks, limbKeys, byPos, /*forceSeams*/true,
                /*monochrome*/false, MESH_COLOR_QUANT_MASK, 0, false);
    }

    private static List<MeshQuad> buildLimbMeshQuadsOne(List<RenderBlock> renderBlocks,
                                                         Set<Long> limbKeys,
                                                         Map<Long, RenderBlock> byPos,
                                                         boolean cachedOnly) {
        return buildLimbMeshQuadsOneInternal(renderBlocks, limbKeys, byPos, /*forceSeams*/true,
                /*monochrome*/false, MESH_COLOR_QUANT_MASK, 0, cachedOnly);
    }

    /**
     * Preview variant exposing seam forcing and colour options. A null byPos turns seam detection
     * off, because hasBodyNeighbor then finds no neighbours.
     */
    public static List<MeshQuad> buildPreviewLimbMeshQuads(List<RenderBlock> renderBlocks,
                                                           Set<Long> limbKeys,
                                                           Map<Long, RenderBlock> byPos,
                                                           boolean forceSeams,
                                                           boolean monochrome,
                                                           int quantMask,
                                                           int monoRgb) {
        return buildLimbMeshQuadsOneInternal(renderBlocks, limbKeys, byPos, forceSeams, monochrome, quantMask, monoRgb, false);
    }

    // Preview-only downsampled builder for limb meshes.
    public static List<MeshQuad> buildPreviewLimbMeshQuadsDownsampled(List<RenderBlock> renderBlocks,
                                                                      Set<Long> limbKeys,
                                                                      boolean forceSeams,
                                                                      boolean monochrome,
                                                                      int quantMask,
                                                                      int monoRgb,
                                                                      int downsampleShift) {
        // Without downsampling no body map is passed, so forceSeams has no effect on this path.
        if (downsampleShift <= 0) {
            return buildLimbMeshQuadsOneInternal(renderBlocks, limbKeys, null, forceSeams, monochrome, quantMask, monoRgb, false);
        }
        DownsampledBlocks ds = downsampleRenderBlocks(renderBlocks, downsampleShift);
        Set<Long> limbKeysDs = downsampleKeys(limbKeys, downsampleShift);
        // For seams we must use the SAME downsampled body-map, otherwise forceSeams won't detect neighbors.
        Map<Long, RenderBlock> byPos = forceSeams ? ds.byPos : null;
        // Blocks, keys and body map all use the coarse grid, so key lookups and seam checks agree.
        return buildLimbMeshQuadsOneInternal(ds.blocks, limbKeysDs, byPos, forceSeams, monochrome, quantMask, monoRgb, false);
    }

    /**
     * Downsampled blocks together with the map keyed by their coarse positions, so seam checks and
     * meshing share one grid.
     */
    private static final class DownsampledBlocks {
        final List<RenderBlock> blocks;
        final Map<Long, RenderBlock> byPos;
        DownsampledBlocks(List<RenderBlock> blocks, Map<Long, RenderBlock> byPos) {
            this.blocks = blocks;
            this.byPos = byPos;
        }
    }

    /**
     * For shift <= 0, returns the same list with a fresh position map. Otherwise keeps one block
     * per 2^shift cube, chosen by lowest RenderBlock.hash (the first on a tie), and returns new
     * RenderBlock objects with recomputed face masks, leaving the inputs untouched.
     */
    private static DownsampledBlocks downsampleRenderBlocks(List<RenderBlock> blocks, int shift) {
        if (blocks == null || blocks.isEmpty()) return new DownsampledBlocks(Collections.<RenderBlock>emptyList(), Collections.<Long, RenderBlock>emptyMap());
        if (shift <= 0) {
            Map<Long, RenderBlock> byPos = new HashMap<>(blocks.size() * 2);
            for (RenderBlock rb : blocks) {
                if (rb == null) continue;
                byPos.put(BlockPos.m_121882_(rb.dx, rb.dy, rb.dz), rb);
            }
            return new DownsampledBlocks(blocks, byPos);
        }

        // Coarse grid sampling: in each cell keep the block with the lowest position hash.
        final class Cell {
            net.minecraft.world.level.block.state.BlockState state;
            int bestHash;
        }
        HashMap<Long, Cell> cells = new HashMap<>(Math.max(16, blocks.size() / (1 << shift)));
        for (RenderBlock rb : blocks) {
            if (rb == null || rb.state == null || rb.state.m_60795_()) continue;
            // Example with shift 2: block (5, -3, 9) falls into cell (1, -1, 2).
            int x = rb.dx >> shift;
            int y = rb.dy >> shift;
            int z = rb.dz >> shift;
            long k = BlockPos.m_121882_(x, y, z);
            Cell c = cells.get(k);
            if (c == null) {
                c = new Cell();
                c.state = rb.state;
                c.bestHash = rb.hash;
                cells.put(k, c);
            } else if (rb.hash < c.bestHash) {
                // Deterministic selection
                c.state = rb.state;
                c.bestHash = rb.hash;
            }
        }

        if (cells.isEmpty()) return new DownsampledBlocks(Collections.<RenderBlock>emptyList(), Collections.<Long, RenderBlock>emptyMap());

        Map<Long, RenderBlock> byPos = new HashMap<>(cells.size() * 2);
        List<RenderBlock> out = new ArrayList<>(cells.size());
        for (Map.Entry<Long, Cell> e : cells.entrySet()) {
            long k = e.getKey();
            Cell c = e.getValue();
            if (c == null || c.state == null || c.state.m_60795_()) continue;
            int x = BlockPos.m_121983_(k);
            int y = BlockPos.m_122008_(k);
            int z = BlockPos.m_122015_(k);
            // Coarse blocks sit at cell coordinates, so positions in the result are in coarse
            // units rather than unit blocks.
            RenderBlock nb = new RenderBlock(x, y, z, c.state);
            long nk = BlockPos.m_121882_(nb.dx, nb.dy, nb.dz);
            byPos.put(nk, nb);
            out.add(nb);
        }

        // Recompute hidden faces on the downsampled grid for correct meshing.
        BlockGetter getter = new VirtualBlockGetter(byPos);
        // Masks are recomputed on the coarse grid; the original masks describe neighbours that no
        // longer exist at this scale.
        for (RenderBlock rb : out) {
            rb.hiddenFacesMask = computeHiddenFacesMask(rb, byPos, getter);
        }

        return new DownsampledBlocks(out, byPos);
    }

    /**
     * Same arithmetic shift as downsampleRenderBlocks, so each key maps to the coarse cell its
     * block fell into. Returns the input set itself for shift <= 0 and null for no keys.
     */
    private static Set<Long> downsampleKeys(Set<Long> keys, int shift) {
        if (keys == null || keys.isEmpty()) return null;
        if (shift <= 0) return keys;
        HashSet<Long> out = new HashSet<>(Math.max(16, keys.size() / (1 << shift)));
        for (Long lk : keys) {
            if (lk == null) continue;
            long k = lk;
            int x = BlockPos.m_121983_(k) >> shift;
            int y = BlockPos.m_122008_(k) >> shift;
            int z = BlockPos.m_122015_(k) >> shift;
            out.add(BlockPos.m_121882_(x, y, z));
        }
        return out;
    }

    /**
     * Meshes only blocks whose position is in limbKeys. With forceSeams, a face is also added when
     * its neighbour is a block in byPos outside this limb. Example: an arm block whose west
     * neighbour is a body block had that face culled; with forceSeams the face is added, so the
     * arm mesh is closed on that side.
     */
    private static List<MeshQuad> buildLimbMeshQuadsOneInternal(List<RenderBlock> renderBlocks,
                                                               Set<Long> limbKeys,
                                                               Map<Long, RenderBlock> byPos,
                                                               boolean forceSeams,
                                                               boolean monochrome,
                                                               int quantMask,
                                                               int monoRgb,
                                                               boolean cachedOnly) {
        if (limbKeys == null || limbKeys.isEmpty()) return null;
        if (renderBlocks == null || renderBlocks.isEmpty()) return null;

        // Planes for DOWN, UP, NORTH, SOUTH, WEST, EAST
        HashMap<Integer, ArrayList<FaceCell>>[] planes = new HashMap[6];
        for (int i = 0; i < planes.length; i++) planes[i] = new HashMap<>();

        SinglePosBlockGetter colorGetter = new SinglePosBlockGetter();
        net.minecraft.core.BlockPos.MutableBlockPos tmpPos = new net.minecraft.core.BlockPos.MutableBlockPos();

        for (RenderBlock rb : renderBlocks) {
            if (rb == null || rb.state == null) continue;
            if (rb.state.m_60795_()) continue;
            if (rb.state.m_60799_() != RenderShape.MODEL) continue; // lightweight-only: model blocks

            long key = BlockPos.m_121882_(rb.dx, rb.dy, rb.dz);
            // renderBlocks may be the surface list, so a limb position whose block was culled as
            // interior contributes nothing here.
            if (!limbKeys.contains(key)) continue;

            int rgb;
            if (monochrome) {
                rgb = monoRgb & 0x00FFFFFF;
            } else if (cachedOnly) {
                rgb = (cachedRgbForState(rb.state)) & (quantMask & 0x00FFFFFF);
            } else {
                tmpPos.m_122178_(rb.dx, rb.dy, rb.dz);
                colorGetter.set(rb.dx, rb.dy, rb.dz, rb.state);
                rgb = colorForState(rb.state, colorGetter, tmpPos) & (quantMask & 0x00FFFFFF);
            }
            int argb = cachedOnly ? cachedArgbForState(rb.state, rgb) : argbForState(rb.state, rgb);

            byte hidden = rb.hiddenFacesMask;
            int x = rb.dx, y = rb.dy, z = rb.dz;

            // If a face touches the body (a neighbor cell exists in byPos but is not part of this limb),
            // we force emitting that face.
            boolean forceDown = forceSeams && hasBodyNeighbor(byPos, limbKeys, x, y - 1, z);
            boolean forceUp = forceSeams && hasBodyNeighbor(byPos, limbKeys, x, y + 1, z);
            boolean forceNorth = forceSeams && hasBodyNeighbor(byPos, limbKeys, x, y, z - 1);
            boolean forceSouth = forceSeams && hasBodyNeighbor(byPos, limbKeys, x, y, z + 1);
            boolean forceWest = forceSeams && hasBodyNeighbor(byPos, limbKeys, x - 1, y, z);
            boolean forceEast = forceSeams && hasBodyNeighbor(byPos, limbKeys, x + 1, y, z);

            if ((hidden & faceBit(net.minecraft.core.Direction.DOWN)) == 0 || forceDown) addCell(planes[net.minecraft.core.Direction.DOWN.ordinal()], y, x, z, argb);
            if ((hidden & faceBit(net.minecraft.core.Direction.UP)) == 0 || forceUp) addCell(planes[net.minecraft.core.Direction.UP.ordinal()], y + 1, x, z, argb);
            if ((hidden & faceBit(net.minecraft.core.Direction.NORTH)) == 0 || forceNorth) addCell(planes[net.minecraft.core.Direction.NORTH.ordinal()], z, x, y, argb);
            if ((hidden & faceBit(net.minecraft.core.Direction.SOUTH)) == 0 || forceSouth) addCell(planes[net.minecraft.core.Direction.SOUTH.ordinal()], z + 1, x, y, argb);
            if ((hidden & faceBit(net.minecraft.core.Direction.WEST)) == 0 || forceWest) addCell(planes[net.minecraft.core.Direction.WEST.ordinal()], x, z, y, argb);
            if ((hidden & faceBit(net.minecraft.core.Direction.EAST)) == 0 || forceEast) addCell(planes[net.minecraft.core.Direction.EAST.ordinal()], x + 1, z, y, argb);
        }

        // Same greedy merge as the body mesher, per direction and plane.
        ArrayList<MeshQuad> out = new ArrayList<>();
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
            HashMap<Integer, ArrayList<FaceCell>> byPlane = planes[dir.ordinal()];
            if (byPlane == null || byPlane.isEmpty()) continue;
            for (Map.Entry<Integer, ArrayList<FaceCell>> e : byPlane.entrySet()) {
                int plane = e.getKey();
                ArrayList<FaceCell> cells = e.getValue();
                if (cells == null || cells.isEmpty()) continue;
                greedyMergePlane(dir, plane, cells, out);
            }
        }

        return out.isEmpty() ? null : out;
    }

    /**
     * Worker-side variants with cachedOnly set; they must run after precacheStateVisuals for the
     * same blocks.
     */
    private static LimbMeshQuads buildLimbMeshQuadsCached(UnitData data,
                                                         List<RenderBlock> renderBlocks,
                                                         Map<Long, RenderBlock> byPos,
                                                         @Nullable LongSet multiLimbOverlapKeys) {
        return buildLimbMeshQuads(data, renderBlocks, byPos, multiLimbOverlapKeys, true);
    }

    private static List<TailWaveSegmentMesh> buildTailWaveMeshQuadsCached(UnitData data,
                                                                         List<RenderBlock> renderBlocks,
                                                                         Map<Long, RenderBlock> byPos,
                                                                         @Nullable LongSet multiLimbOverlapKeys) {
        return buildTailWaveMeshQuads(data, renderBlocks, byPos, multiLimbOverlapKeys, true);
    }

    /**
     * A null limbKeys makes every present neighbour count as body; a null or empty byPos means no
     * neighbour counts.
     */
    private static boolean hasBodyNeighbor(Map<Long, RenderBlock> byPos, Set<Long> limbKeys, int x, int y, int z) {
        if (byPos == null || byPos.isEmpty()) return false;
        long nk = BlockPos.m_121882_(x, y, z);
        // A body neighbor is a block that exists in the map but does NOT belong to the current limb.
        if (!byPos.containsKey(nk)) return false;
        return limbKeys == null || !limbKeys.contains(nk);
    }

    /**
     * Boxed-long counterpart of buildAbsLimbBlockSet that adds into an existing set, so several
     * limbs can be merged into one.
     */
    private static void addLimbAbsBlocks(Set<Long> out, UnitLimbData limb) {
        if (out == null || limb == null || limb.blocks == null || limb.blocks.isEmpty()) return;
        int px = limb.pivotDx;
        int py = limb.pivotDy;
        int pz = limb.pivotDz;
        for (UnitRelPos rp : limb.blocks) {
            if (rp == null) continue;
            out.add(BlockPos.m_121882_(px + rp.x, py + rp.y, pz + rp.z));
        }
    }

    /**
     * Three sources in order: the block colour lookup, then the state's map colour at the given
     * position, then a white or grey fallback depending on translucency.
     */
    private static int colorForState(net.minecraft.world.level.block.state.BlockState state, BlockGetter getter, BlockPos pos) {
        // 1) Try real block color from Minecraft.getBlockColors()
        try {
            // Called with two null arguments and 0; a result of -1 counts as no colour and moves
            // on to the map colour.
            int c = net.minecraft.client.Minecraft.m_91087_().m_91298_().m_92577_(state, null, null, 0);
            if (c != -1) return c & 0x00FFFFFF;
        } catch (Throwable ignored) {}
        // 2) Fallback to vanilla map color
        try {
            net.minecraft.world.level.material.MapColor mc = state.m_284242_(getter, pos);
            if (mc != null && mc != net.minecraft.world.level.material.MapColor.f_283808_ && mc.f_283871_ != 0) {
                return mc.f_283871_ & 0x00FFFFFF;
            }
        } catch (Throwable ignored) {}

        // 3) Translucent blocks without a color become white, the rest grey.
        if (isStateTranslucent(state)) {
            return 0xFFFFFF;
        }

        return 0xAAAAAA;
    }

    /**
     * Appends without checking duplicates; if one (plane, u, v) is added twice, the later colour
     * wins when greedyMergePlane fills its grid.
     */
    private static void addCell(HashMap<Integer, ArrayList<FaceCell>> map, int plane, int u, int v, int argb) {
        ArrayList<FaceCell> list = map.get(plane);
        if (list == null) {
            list = new ArrayList<>();
            map.put(plane, list);
        }
        // We store u/v directly as global plane coordinates.
        list.add(new FaceCell(u, v, argb));
    }

    /**
     * Rasterises the cells into a dense grid sized to their bounding box, scans rows by increasing
     * v and u, and at each filled cell extends right while the colour matches, then down while the
     * whole row segment matches. Example: a 3 by 2 patch of one colour yields one quad; an L of
     * three cells yields two.
     */
    private static void greedyMergePlane(net.minecraft.core.Direction dir, int plane, ArrayList<FaceCell> cells, ArrayList<MeshQuad> out) {
        // Build a 2D grid bounding box
        int minU = Integer.MAX_VALUE, maxU = Integer.MIN_VALUE;
        int minV = Integer.MAX_VALUE, maxV = Integer.MIN_VALUE;
        for (FaceCell c : cells) {
            if (c.u < minU) minU = c.u;
            if (c.u > maxU) maxU = c.u;
            if (c.v < minV) minV = c.v;
            if (c.v > maxV) maxV = c.v;
        }
        // An empty cell list leaves the bounds inverted and produces nothing.
        if (minU > maxU || minV > maxV) return;

        int w = (maxU - minU) + 1;
        int h = (maxV - minV) + 1;
        if (w <= 0 || h <= 0) return;

        // Colours built here have alpha 0x60 or 0xFF, so none equals this marker.
        final int EMPTY = Integer.MIN_VALUE;
        // Memory is width times height of the bounding box, so widely separated faces on one plane
        // allocate a large, mostly empty grid.
        int[] grid = new int[w * h];
        Arrays.fill(grid, EMPTY);

        for (FaceCell c : cells) {
            int x = c.u - minU;
            int y = c.v - minV;
            if (x < 0 || x >= w || y < 0 || y >= h) continue;
            grid[y * w + x] = c.argb;
        }

        // Greedy rectangles: expand horizontally, then vertically while same color.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int c = grid[idx];
                if (c == EMPTY) continue;

                int runW = 1;
                while (x + runW < w && grid[y * w + (x + runW)] == c) runW++;

                // Extends down only while every cell of the current run width matches, keeping the
                // rectangle solid.
                int runH = 1;
                outer:
                while (y + runH < h) {
                    int row = (y + runH) * w;
                    for (int xx = 0; xx < runW; xx++) {
                        if (grid[row + (x + xx)] != c) break outer;
                    }
                    runH++;
                }

                // Emit merged quad in plane coordinates (u0,v0) -> (u1,v1),
                // using integer "pixels" where each plane cell occupies [u, u+1].
                int u0 = x + minU;
                int v0 = y + minV;
                int u1 = u0 + runW;
                int v1 = v0 + runH;

                // u1 and v1 are exclusive edges: a single cell at (u, v) gives u1 = u + 1 and v1 =
                // v + 1.
                out.add(new MeshQuad(dir, plane, u0, v0, u1, v1, c));

                // Clear consumed area
                for (int yy = 0; yy < runH; yy++) {
                    // Clearing the rectangle means later scans never emit overlapping quads.
                    int row = (y + yy) * w;
                    for (int xx = 0; xx < runW; xx++) {
                        grid[row + (x + xx)] = EMPTY;
                    }
                }
            }
        }
    }

    /**
     * Picks blocks the lightweight meshes leave out: any block whose render shape is not MODEL,
     * which both meshers skip, and any position shared by several limbs, which is cut from every
     * limb mesh. Returns an empty list rather than null when none qualify.
     */
    private static List<RenderBlock> buildLightweightIndividualBlocks(List<RenderBlock> renderBlocks,
                                                                     Set<Long> excluded,
                                                                     @Nullable LongSet multiLimbOverlapKeys) {
        if (renderBlocks == null || renderBlocks.isEmpty()) return null;
        ArrayList<RenderBlock> out = new ArrayList<>();
        for (RenderBlock rb : renderBlocks) {
            if (rb == null || rb.state == null) continue;
            if (rb.state.m_60795_()) continue;
            RenderShape shape = rb.state.m_60799_();
            // Non-model shapes are kept even at limb positions, since no mesh draws them.
            if (shape != RenderShape.MODEL) {
                out.add(rb);
                continue;
            }
            if (multiLimbOverlapKeys != null && !multiLimbOverlapKeys.isEmpty()) {
                long key = BlockPos.m_121882_(rb.dx, rb.dy, rb.dz);
                if (multiLimbOverlapKeys.contains(key)) {
                    // Always render overlap blocks individually
                    out.add(rb);
                }
            }
        }

        return out.isEmpty() ? Collections.<RenderBlock>emptyList() : out;
    }

    /**
     * One face in plane space; u and v are the two in-plane block coordinates fixed per direction
     * in the meshers.
     */
    private static final class FaceCell {
        final int u;
        final int v;
        final int argb;
        private FaceCell(int u, int v, int argb) {
            this.u = u;
            this.v = v;
            this.argb = argb;
        }
    }

    /**
     * Rectangle [u0, u1) by [v0, v1) on the given plane, facing dir, in block units. Example: argb
     * 0x60387818 gives rgb 0x387818, a 96 and translucent true.
     */
    public static final class MeshQuad {
        public final net.minecraft.core.Direction dir;
        public final int plane; // plane coordinate along normal axis (block grid)
        public final int u0, v0, u1, v1; // rectangle in plane-space grid
        public final int argb;
        public final int rgb;
        public final int a;
        // true if the quad uses translucency (alpha < 255).
        public final boolean translucent;

        private MeshQuad(net.minecraft.core.Direction dir, int plane, int u0, int v0, int u1, int v1, int argb) {
            this.dir = dir;
            this.plane = plane;
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            this.argb = argb;
            this.rgb = (argb & 0x00FFFFFF);
            this.a = (argb >>> 24) & 0xFF;
            this.translucent = (this.a != 255);
        }
    }

    /**
     * True only when the block and all six face neighbours pass m_60815_; a missing neighbour
     * keeps a block on the surface. Example: in a solid 3 by 3 by 3 cube of such blocks only the
     * centre is interior.
     */
    private static boolean isInteriorOccluded(RenderBlock rb, Map<Long, RenderBlock> byPos) {
        // Быстрый отсев: если блок сам не перекрывает соседей, он не может быть внутренним.
        if (!rb.state.m_60815_()) return false;

        int x = rb.dx;
        int y = rb.dy;
        int z = rb.dz;

        // 6-neighborhood
        // Внутренние = окружены полноценными кубами со всех сторон.
        RenderBlock n;

        n = byPos.get(BlockPos.m_121882_(x + 1, y, z));
        if (n == null || !n.state.m_60815_()) return false;

        n = byPos.get(BlockPos.m_121882_(x - 1, y, z));
        if (n == null || !n.state.m_60815_()) return false;

        n = byPos.get(BlockPos.m_121882_(x, y + 1, z));
        if (n == null || !n.state.m_60815_()) return false;

        n = byPos.get(BlockPos.m_121882_(x, y - 1, z));
        if (n == null || !n.state.m_60815_()) return false;

        n = byPos.get(BlockPos.m_121882_(x, y, z + 1));
        if (n == null || !n.state.m_60815_()) return false;

        n = byPos.get(BlockPos.m_121882_(x, y, z - 1));
        if (n == null || !n.state.m_60815_()) return false;

        return true;
    }

    /**
     * Считает маску скрытых граней для блока через vanilla-логику один раз,
     * чтобы при построении quads не вызывать её повторно.
     */
    private static byte computeHiddenFacesMask(RenderBlock rb, Map<Long, RenderBlock> byPos, BlockGetter getter) {
        // Asks Block.m_152444_ about each direction that has a block in byPos; a face toward an
        // empty position is never marked hidden.
        if (rb == null || rb.state == null || rb.state.m_60795_()) return 0;
        byte mask = 0;
        int x = rb.dx;
        int y = rb.dy;
        int z = rb.dz;

        // Positions are allocated once per call; the neighbour position is set from pos plus one
        // step in dir for each query.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();

        for (Direction dir : Direction.values()) {
            RenderBlock neighbor = byPos.get(BlockPos.m_121882_(x + dir.m_122429_(), y + dir.m_122430_(), z + dir.m_122431_()));
            if (neighbor == null || neighbor.state == null || neighbor.state.m_60795_()) continue;

            neighborPos.m_122159_(pos, dir);
            // Runs through VirtualBlockGetter, so the answer depends only on the unit's own
            // blocks.
            boolean shouldRender = Block.m_152444_(rb.state, getter, pos, dir, neighborPos);
            if (!shouldRender) {
                mask |= faceBit(dir);
            }
        }
        return mask;
    }

    /**
     * Bit layout matches the one documented on RenderBlock.hiddenFacesMask.
     */
    private static byte faceBit(Direction dir) {
        switch (dir) {
            case DOWN: return (byte) (1 << 0);
            case UP: return (byte) (1 << 1);
            case NORTH: return (byte) (1 << 2);
            case SOUTH: return (byte) (1 << 3);
            case WEST: return (byte) (1 << 4);
            case EAST: return (byte) (1 << 5);
            default: return 0;
        }
    }

    /**
     * Read-only view of the unit's blocks for vanilla culling: positions outside byPos read as the
     * default state of Blocks.f_50016_, and there are no block entities. The last two overrides
     * return fixed constants.
     */
    private static final class VirtualBlockGetter implements BlockGetter {
        private final Map<Long, RenderBlock> byPos;

        private VirtualBlockGetter(Map<Long, RenderBlock> byPos) {
            this.byPos = byPos;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            // The key is rebuilt from the coordinates, so mutable and immutable positions look up
            // the same entry.
            RenderBlock rb = byPos.get(BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
            if (rb != null && rb.state != null) {
                return rb.state;
            }
            return Blocks.f_50016_.m_49966_();
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            return m_8055_(pos).m_60819_();
        }

        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            return null;
        }

        @Override
        public int m_141928_() {
            return 384;
        }

        @Override
        public int m_141937_() {
            return -64;
        }
    }

    // Block getter that exposes a single block state at one position (used for color lookups).
    private static final class SinglePosBlockGetter implements BlockGetter {
        /**
         * Reset through set() for each block; every build method creates its own instance, so one
         * instance is not shared between threads.
         */
        private int x;
        private int y;
        private int z;
        private BlockState state = Blocks.f_50016_.m_49966_();

        void set(int x, int y, int z, BlockState state) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.state = state != null ? state : Blocks.f_50016_.m_49966_();
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            // Every other position reads as the default state of Blocks.f_50016_, so colour
            // lookups see the block on its own.
            if (pos != null && pos.m_123341_() == x && pos.m_123342_() == y && pos.m_123343_() == z) {
                return state;
            }
            return Blocks.f_50016_.m_49966_();
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            return m_8055_(pos).m_60819_();
        }

        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            return null;
        }

        @Override
        public int m_141928_() {
            return 384;
        }

        @Override
        public int m_141937_() {
            return -64;
        }
    }

    /**
     * A block at unit-relative coordinates with its state. The face mask is the only mutable
     * field; computeHiddenFacesMask sets it once every block of a build is known.
     */
    public static final class RenderBlock {
        public final int dx, dy, dz;
        public final BlockState state;
        public final int hash;
        /**
         * Маска скрытых граней по vanilla-логике.
         * Если бит установлен, значит грань скрыта (заслонена соседом) и в меш не попадает.
         * DOWN=bit0, UP=bit1, NORTH=bit2, SOUTH=bit3, WEST=bit4, EAST=bit5
         */
        public byte hiddenFacesMask;

        private RenderBlock(int dx, int dy, int dz, BlockState state) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.state = state;
            // Used only as the tie-break when downsampling picks a block per cell; the products
            // wrap around as int arithmetic.
            this.hash = (dx * 73428767) ^ (dy * 912367) ^ (dz * 123457);
            this.hiddenFacesMask = 0;
        }
    }

    /**
     * Immutable result apart from sourceRef, which get() replaces to remember the last UnitData
     * instance served. Mesh fields are null for non-lightweight units and for partial entries.
     */
    public static final class CacheEntry {
        private final int fingerprint;
        private final List<RenderBlock> renderBlocks;
        private final List<MeshQuad> meshQuads;
        private final Set<Long> meshExcludedBlocks;
        private final List<RenderBlock> lightweightIndividualBlocks;

        private final LimbMeshQuads limbMeshQuads;
        @Nullable private final List<TailWaveSegmentMesh> tailWaveMeshQuads;

        @Nullable private final LimbAbsBlocks limbAbsBlocks;

        public final int pivotDy;
        public final float pivotCenterX;
        public final float pivotCenterZ;
        /**
         * Package-private and not final, because get() sets it after construction; being weak, it
         * does not keep the unit data alive.
         */
        @Nullable WeakReference<UnitData> sourceRef;

        private CacheEntry(int fingerprint,
                           List<RenderBlock> renderBlocks,
                           List<MeshQuad> meshQuads,
                           Set<Long> meshExcludedBlocks,
                           List<RenderBlock> lightweightIndividualBlocks,
                           LimbMeshQuads limbMeshQuads,
                           @Nullable List<TailWaveSegmentMesh> tailWaveMeshQuads,
                           @Nullable LimbAbsBlocks limbAbsBlocks,
                           int pivotDy,
                           float pivotCenterX,
                           float pivotCenterZ) {
            this.fingerprint = fingerprint;
            this.renderBlocks = renderBlocks;
            this.meshQuads = meshQuads;
            this.meshExcludedBlocks = meshExcludedBlocks;
            this.lightweightIndividualBlocks = lightweightIndividualBlocks;
            this.limbMeshQuads = limbMeshQuads;
            this.tailWaveMeshQuads = tailWaveMeshQuads;
            this.limbAbsBlocks = limbAbsBlocks;
            this.pivotDy = pivotDy;
            this.pivotCenterX = pivotCenterX;
            this.pivotCenterZ = pivotCenterZ;
        }

        /**
         * Either every collected block or only the surface shell, per the 95% rule; empty for a
         * unit without drawable blocks.
         */
        public List<RenderBlock> getRenderBlocks() {
            return renderBlocks;
        }

        public int getFingerprint() {
            return fingerprint;
        }

        /**
         * Greedy-meshed quads of the body for lightweight rendering.
         */
        public List<MeshQuad> getMeshQuads() {
            return meshQuads;
        }

        /**
         * Limb positions kept out of the body mesh; null when no limb has positions or the unit is
         * not lightweight.
         */
        public Set<Long> getMeshExcludedBlocks() {
            return meshExcludedBlocks;
        }

        @Nullable
        public LongSet getLeftArmAbsBlocks() {
            return (limbAbsBlocks != null) ? limbAbsBlocks.leftArm : null;
        }

        @Nullable
        public LongSet getRightArmAbsBlocks() {
            return (limbAbsBlocks != null) ? limbAbsBlocks.rightArm : null;
        }

        @Nullable
        public LongSet getLeftLegAbsBlocks() {
            return (limbAbsBlocks != null) ? limbAbsBlocks.leftLeg : null;
        }

        @Nullable
        public LongSet getRightLegAbsBlocks() {
            return (limbAbsBlocks != null) ? limbAbsBlocks.rightLeg : null;
        }

        @Nullable
        public LongSet getWingsAbsBlocks() {
            return (limbAbsBlocks != null) ? limbAbsBlocks.wings : null;
        }

        @Nullable
        public LongSet getTailAbsBlocks() {
            return (limbAbsBlocks != null) ? limbAbsBlocks.tail : null;
        }

        @Nullable
        public LongSet getBreathAbsBlocks() {
            return (limbAbsBlocks != null) ? limbAbsBlocks.breath : null;
        }

        @Nullable
        public LongSet getLimbBoundaryAbsBlocks() {
            return (limbAbsBlocks != null) ? limbAbsBlocks.boundary : null;
        }

        /**
         * 'X' when the unit has no limb positions at all.
         */
        public char getWingSideAxis() {
            return (limbAbsBlocks != null) ? limbAbsBlocks.wingSideAxis : 'X';
        }

        @Nullable
        public List<MeshQuad> getLeftArmMeshQuads() {
            return (limbMeshQuads != null) ? limbMeshQuads.leftArm : null;
        }

        @Nullable
        public List<MeshQuad> getRightArmMeshQuads() {
            return (limbMeshQuads != null) ? limbMeshQuads.rightArm : null;
        }

        @Nullable
        public List<MeshQuad> getLeftLegMeshQuads() {
            return (limbMeshQuads != null) ? limbMeshQuads.leftLeg : null;
        }

        @Nullable
        public List<MeshQuad> getRightLegMeshQuads() {
            return (limbMeshQuads != null) ? limbMeshQuads.rightLeg : null;
        }

        @Nullable
        public List<MeshQuad> getWingsMeshQuads() {
            return (limbMeshQuads != null) ? limbMeshQuads.wings : null;
        }

        @Nullable
        public List<MeshQuad> getWingsPosMeshQuads() {
            return (limbMeshQuads != null) ? limbMeshQuads.wingsPos : null;
        }

        @Nullable
        public List<MeshQuad> getWingsNegMeshQuads() {
            return (limbMeshQuads != null) ? limbMeshQuads.wingsNeg : null;
        }

        @Nullable
        public List<MeshQuad> getTailMeshQuads() {
            return (limbMeshQuads != null) ? limbMeshQuads.tail : null;
        }

        @Nullable
        public List<TailWaveSegmentMesh> getTailWaveMeshQuads() {
            return tailWaveMeshQuads;
        }

        @Nullable
        public List<MeshQuad> getBreathMeshQuads() {
            return (limbMeshQuads != null) ? limbMeshQuads.breath : null;
        }

        /**
         * Blocks drawn individually in lightweight mode: non-MODEL render shapes and
         * cells shared by several limbs. Null when no body mesh was built.
         */
        public List<RenderBlock> getLightweightIndividualBlocks() {
            return lightweightIndividualBlocks;
        }
    }
}
