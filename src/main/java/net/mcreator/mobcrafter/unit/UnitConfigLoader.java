/*
 * Stores each unit as a JSON file under the config directory's mob_crafter/units tree and reads it
 * back into UnitData with defaults and range limits applied; any subfolder a file sits in becomes
 * the unit's category. saveUnit writes through a temp file and folds any separate limbs file into
 * the main JSON. loadUnitInternal parses and normalizes the file, fills derived fields such as
 * pivot, size and cost, and then falls back to the limbs sidecar. loadAllUnits walks the whole
 * tree, records per-file failures in CORRUPTED_UNIT_ERRORS, and keeps the list for five seconds,
 * guarded by ALL_UNITS_CACHE_LOCK and a version counter that saveUnit and deleteUnit bump. A
 * single daemon thread runs background refreshes.
 */
package net.mcreator.mobcrafter.unit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public class UnitConfigLoader {
    /**
     * Used for parsing UnitData and limb sets and for turning sidecar limbs into a JSON tree.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Writes compact JSON with HTML escaping off, so characters such as <, > and & appear
     * literally in saved unit files.
     */
    private static final Gson GSON_SAVE_COMPACT = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * One worker thread, so submitted tasks run one at a time in submission order; as a daemon it
     * does not keep the JVM alive, and it runs one step below normal priority.
     */
    public static final java.util.concurrent.ExecutorService IO_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "mob_crafter-unit-io-0");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    /**
     * Unit id to a short "ExceptionClass: message" summary from the latest loadAllUnits pass, in
     * walk order; this class only rewrites it while holding ALL_UNITS_CACHE_LOCK.
     */
    public static final java.util.Map<String, String> CORRUPTED_UNIT_ERRORS = new java.util.LinkedHashMap<>();

    /**
     * One lock object per id, created on first request and never removed, so the map grows with
     * every distinct id asked for.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, Object> UNIT_IO_LOCKS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Equal ids always get the same object, so callers that synchronize on it serialize their file
     * access per unit; a null id shares the lock of the empty id.
     */
    public static Object getUnitIoLock(String unitId) {
        String key = unitId == null ? "" : unitId;
        return UNIT_IO_LOCKS.computeIfAbsent(key, k -> new Object());
    }

    // ===== Server-side limbs cache and sidecar file =====
    /** Server-side in-memory cache: unitId → UnitLimbSet */
    private static final java.util.concurrent.ConcurrentHashMap<String, UnitLimbSet> SERVER_LIMBS_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Saves unit limbs to a separate sidecar file ({id}_limbs.json) next to the existing unit JSON.
     */
    public static void saveLimbsToDisk(String unitId, UnitLimbSet limbs) {
        // Does nothing without an id or limbs, and writes only when the unit's main file already
        // exists, so limbs for an unknown unit are dropped.
        if (unitId == null || unitId.isEmpty() || limbs == null) return;
        try {
            Path unitFile = findExistingUnitPath(unitId);
            if (unitFile == null) return;
            // The sidecar goes into the same folder as the main file, including category
            // subfolders, which is where saveUnit, loadUnitInternal and deleteUnit look for it.
            Path dir = unitFile.getParent() != null ? unitFile.getParent() : getUnitsDir();
            Path sidecar = dir.resolve(unitId + "_limbs.json");
            byte[] json = GSON_SAVE_COMPACT.toJson(limbs).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // A direct write with CREATE and TRUNCATE_EXISTING overwrites any earlier sidecar in
            // place, without the temp-file step that saveUnit uses.
            Files.write(sidecar, json,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
            org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg")
                .info("[MC_SCALDBG][Fix6c] saveLimbsToDisk: wrote sidecar for unit={}", unitId);
        } catch (Throwable e) {
            org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg")
                .warn("[MC_SCALDBG][Fix6c] saveLimbsToDisk: failed for unit={}: {}", unitId, e.getMessage());
        }
    }

    /**
     * Cache limbs for a unit on this server session; null limbs remove the entry.
     */
    public static void cacheLimbsForUnit(String unitId, UnitLimbSet limbs) {
        if (unitId == null || unitId.isEmpty()) return;
        // Session memory only; nothing here touches disk, and the entry lasts until replaced,
        // removed here or by deleteUnit.
        if (limbs != null) SERVER_LIMBS_CACHE.put(unitId, limbs);
        else SERVER_LIMBS_CACHE.remove(unitId);
    }

    /**
     * Merge cached limbs into UnitData if limbs is null.
     */
    public static void mergeCachedLimbsIfNeeded(UnitData data) {
        if (data == null || data.id == null) return;
        // Limbs already on the object always win; the cache only fills a gap.
        if (data.limbs != null) return;
        UnitLimbSet cached = SERVER_LIMBS_CACHE.get(data.id);
        if (cached != null) data.limbs = cached;
    }

    private static final Object ALL_UNITS_CACHE_LOCK = new Object();
    /**
     * Unmodifiable list from the last complete walk, or null after invalidation.
     */
    private static java.util.List<UnitData> ALL_UNITS_CACHE = null;
    private static java.util.Map<String, String> ALL_UNITS_CORRUPTED_CACHE = null;
    /**
     * Wall-clock time of the last fill; with the 5000 ms TTL, a list filled at t=10000 is served
     * until t=15000 inclusive.
     */
    private static long ALL_UNITS_CACHE_TIME_MS = 0L;
    private static final long ALL_UNITS_CACHE_TTL_MS = 5000L;
    /**
     * Starts at 1 and rises on each invalidation; loadAllUnits compares it before and after its
     * walk to decide whether its result may be cached.
     */
    private static final java.util.concurrent.atomic.AtomicInteger ALL_UNITS_CACHE_VERSION = new java.util.concurrent.atomic.AtomicInteger(1);
    /**
     * Set while a background warmup is queued or running, so at most one is pending at a time.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean ALL_UNITS_CACHE_WARMUP_IN_FLIGHT = new java.util.concurrent.atomic.AtomicBoolean(false);

    public static void invalidateAllUnitsCache() {
        // All cache fields are cleared together under the lock, so a reader never sees a list
        // paired with a stale timestamp.
        synchronized (ALL_UNITS_CACHE_LOCK) {
            ALL_UNITS_CACHE = null;
            ALL_UNITS_CORRUPTED_CACHE = null;
            ALL_UNITS_CACHE_TIME_MS = 0L;
            ALL_UNITS_CACHE_VERSION.incrementAndGet();
        }
    }

    public static int getAllUnitsCacheVersion() {
        return ALL_UNITS_CACHE_VERSION.get();
    }

    public static void warmAllUnitsCacheAsync() {
        long nowMs = System.currentTimeMillis();
        synchronized (ALL_UNITS_CACHE_LOCK) {
            // A fresh cache needs no warmup; the check is repeated inside loadAllUnits, so a fill
            // that lands between here and the task just makes the task return early.
            if (ALL_UNITS_CACHE != null && (nowMs - ALL_UNITS_CACHE_TIME_MS) <= ALL_UNITS_CACHE_TTL_MS) {
                return;
            }
        }
        // Only the caller that flips the flag from false to true submits a task; the finally block
        // resets it even if loadAllUnits throws, so later warmups can still run.
        if (!ALL_UNITS_CACHE_WARMUP_IN_FLIGHT.compareAndSet(false, true)) return;
        IO_EXECUTOR.submit(() -> {
            try {
                loadAllUnits();
            } finally {
                ALL_UNITS_CACHE_WARMUP_IN_FLIGHT.set(false);
            }
        });
    }

    private static java.nio.file.Path getUnitsDir() {
        // Resolved on every call from the loader's config directory, never stored.
        return FMLPaths.CONFIGDIR.get().resolve("mob_crafter").resolve("units");
    }

    public static java.nio.file.Path getUnitsDirectoryPath() {
        return getUnitsDir();
    }

    public static java.nio.file.Path getExistingUnitDirectory(String unitId) throws IOException {
        java.nio.file.Path p = findExistingUnitPath(unitId);
        // Units not yet on disk report the root units folder, where saveUnit would create them.
        if (p != null && p.getParent() != null) return p.getParent();
        return getUnitsDir();
    }

    private static Path getUnitPath(String unitId) {
        // Root-level location, used for units that do not exist yet.
        return getUnitsDir().resolve(unitId + ".json");
    }

    private static Path findExistingUnitPath(String unitId) throws IOException {
        if (unitId == null || unitId.isEmpty()) return null;
        java.nio.file.Path dir = getUnitsDir();
        java.nio.file.Path direct = getUnitPath(unitId);
        // Fast path for files in the root folder; otherwise the whole tree is walked.
        if (Files.exists(direct)) return direct;
        if (!Files.exists(dir)) return null;
        String targetFileName = unitId + ".json";
        // Depth-first walk returning the first regular file named exactly id.json; if two
        // subfolders hold the same id, walk order decides which one is used. The stream is closed
        // by try-with-resources to release directory handles.
        try (java.util.stream.Stream<java.nio.file.Path> stream = Files.walk(dir)) {
            return stream
                    .filter(java.nio.file.Files::isRegularFile)
                    .filter(p -> targetFileName.equals(p.getFileName().toString()))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * For units/monsters/undead/zombie.json this returns "monsters/undead"; files directly in the
     * units folder, outside it, or any path error give "". Backslashes become slashes so the
     * category looks the same on every platform.
     */
    private static String deriveCategoryFromPath(java.nio.file.Path file) {
        if (file == null) return "";
        try {
            java.nio.file.Path dir = getUnitsDir();
            java.nio.file.Path parent = file.getParent();
            if (parent == null || parent.equals(dir) || !parent.startsWith(dir)) return "";
            java.nio.file.Path rel = dir.relativize(parent);
            return rel.toString().replace('\\', '/');
        } catch (Exception ignored) {
            return "";
        }
    }

    public static void saveUnit(UnitData data) throws IOException {
        if (data == null) throw new IOException("UnitData is null");
        if (data.id == null || data.id.isEmpty()) throw new IOException("UnitData.id is null or empty");

        // An existing unit keeps its subfolder and thus its category; a new one is created in the
        // root folder.
        Path file = findExistingUnitPath(data.id);
        if (file == null) file = getUnitPath(data.id);

        Path dir = file.getParent() != null ? file.getParent() : getUnitsDir();
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
        }

        // Cost is not stored; it is recomputed on load.
        data.costEmeralds = -1;

        JsonObject obj = net.mcreator.mobcrafter.unit.UnitJsonCodec.toJsonObjectV2(data);
        String name = data.displayName;
        // The display name falls back to the id when neither the object nor the encoded JSON
        // supplies one.
        if (name != null && !name.isEmpty()) {
            obj.addProperty("display_name", name);
        } else if (!obj.has("display_name") && data.id != null) {
            obj.addProperty("display_name", data.id);
        }

        // A save must not wipe existing unit limbs if data.limbs is null in memory.
        if (data.limbs == null && java.nio.file.Files.exists(file)) {
            try (java.io.Reader r = java.nio.file.Files.newBufferedReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
                com.google.gson.JsonElement existingEl = com.google.gson.JsonParser.parseReader(r);
                if (existingEl != null && existingEl.isJsonObject()) {
                    com.google.gson.JsonObject existingObj = existingEl.getAsJsonObject();
                    if (existingObj.has("limbs") && !existingObj.get("limbs").isJsonNull()) {
                        obj.add("limbs", existingObj.get("limbs"));
                        // Mirror into runtime model for consistent behavior after save.
                        try {
                            // If this parse fails, data.limbs stays null while obj already carries
                            // the disk limbs, so the sidecar step below may still replace them.
                            data.limbs = GSON.fromJson(existingObj.get("limbs"), UnitLimbSet.class);
                        } catch (Throwable ignored) {}
                        org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg")
                            .info("[MC_SCALDBG][Fix6b] saveUnit: preserved disk limbs for unit={}", data.id);
                    }
                }
            } catch (Throwable ignored) {}
        }

        // If the sidecar exists and limbs are still not in memory, merge the sidecar into the main JSON.
        java.nio.file.Path sidecarPath = dir.resolve(data.id + "_limbs.json");
        // Runs only when neither memory nor the old main file supplied limbs, so those sources
        // take priority over the sidecar.
        if (data.limbs == null && java.nio.file.Files.exists(sidecarPath)) {
            try (java.io.Reader sr = java.nio.file.Files.newBufferedReader(sidecarPath, java.nio.charset.StandardCharsets.UTF_8)) {
                UnitLimbSet sidecarLimbs = GSON.fromJson(sr, UnitLimbSet.class);
                if (sidecarLimbs != null) {
                    obj.add("limbs", GSON.toJsonTree(sidecarLimbs));
                    data.limbs = sidecarLimbs;
                    org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg")
                        .info("[MC_SCALDBG][Fix7] saveUnit: merged sidecar limbs into main JSON for unit={}", data.id);
                }
            } catch (Throwable ignored) {}
        }

        // Once limbs are embedded in the main file, sidecar should not continue to exist.
        if (data.limbs != null && java.nio.file.Files.exists(sidecarPath)) {
            try {
                java.nio.file.Files.delete(sidecarPath);
                org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg")
                    .info("[MC_SCALDBG][1JSON] saveUnit: deleted sidecar for unit={}", data.id);
            } catch (Throwable ignored) {}
        }

        // Atomic write to avoid partial/empty JSON if the process crashes mid-write.
        String tmpName = data.id + ".json." + java.util.UUID.randomUUID() + ".tmp";
        Path tmp = dir.resolve(tmpName);
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON_SAVE_COMPACT.toJson(obj, w);
        }
        try {
            try {
                // Readers see either the old file or the complete new one; filesystems without
                // atomic moves fall back to a plain replace.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            try {
                // After a successful move the temp file is gone, so this only cleans up after a
                // failed write or move; the original exception still propagates.
                if (Files.exists(tmp)) Files.delete(tmp);
            } catch (IOException ignored) {
            }
        }
        // Bumping the version stops a loadAllUnits walk that began before this save from caching a
        // list that lacks it.
        invalidateAllUnitsCache();
    }

    public static UnitData loadUnit(String unitId) throws IOException {
        // May return the client-side synced copy instead of reading the file.
        return loadUnitInternal(unitId, true);
    }

    public static UnitData loadUnitFromDisk(String unitId) throws IOException {
        // Always reads the file, even on the client.
        return loadUnitInternal(unitId, false);
    }

    private static UnitData loadUnitInternal(String unitId, boolean allowClientCache) throws IOException {
        return loadUnitInternal(unitId, allowClientCache, null);
    }

    private static UnitData loadUnitInternal(String unitId, boolean allowClientCache, Path overridePath) throws IOException {
        // On the client a synced copy is used only if it has at least one block; an empty or
        // missing copy, or any error, falls through to the disk read.
        if (allowClientCache && FMLEnvironment.dist == Dist.CLIENT) {
            try {
                UnitData cached = UnitSyncCache.getClientUnit(unitId);
                if (cached != null && cached.blocks != null && !cached.blocks.isEmpty()) {
                    return cached;
                }
            } catch (Throwable ignored) {}
        }

        // loadAllUnits passes the exact file it walked, so no search by id takes place.
        Path file = overridePath;
        if (file == null) {
            file = findExistingUnitPath(unitId);
            if (file == null) file = getUnitPath(unitId);
        }
        if (!Files.exists(file)) {
            throw new IOException("Unit json not found: " + file.toString());
        }
        JsonObject obj;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(r);
            // A file whose top level is an array or a bare value is rejected with its path in the
            // message.
            if (!parsed.isJsonObject()) throw new IOException("Unit json is not an object: " + file.toString());
            obj = parsed.getAsJsonObject();
        }
        // Normalize the raw JSON before Gson parse.
        try {
            UnitJsonCodec.normalizeUnitJsonInPlace(obj);
        } catch (Exception e) {
            throw new IOException("Failed to normalize unit json: " + unitId, e);
        }
        boolean hadCostEmeralds = obj.has("costEmeralds");
        // Recorded before Gson parsing because afterwards a missing maxHealth and an explicit 0
        // look the same.
        boolean hasMaxHealthField = obj.has("maxHealth");
        UnitData data = GSON.fromJson(obj, UnitData.class);
        if (data == null) {
            throw new IOException("Failed to parse unit json: " + unitId);
        }
        try {
            // Run once before defaults are filled and once after, so alias fields match the final
            // values.
            UnitAccess.normalize(data);
        } catch (Throwable ignored) {}

        if (data.projectileFireMode == null || data.projectileFireMode.isEmpty()) {
            data.projectileFireMode = "SINGLE";
        }
        // A missing or non-positive spread count becomes 3 before being passed through
        // Mth.m_14045_ with the limits 1 and 12.
        if (data.projectileSpreadCount <= 0) {
            data.projectileSpreadCount = 3;
        }
        data.projectileSpreadCount = Mth.m_14045_(data.projectileSpreadCount, 1, 12);
        if (data.projectileShootSoundId == null) {
            data.projectileShootSoundId = "";
        } else {
            // The sound id is trimmed and cut to 64 characters, then kept only if it parses as a
            // ResourceLocation and the registry check m_7804_ on f_256894_ accepts it; a malformed
            // id throws and is cleared too, so the result is either empty or accepted.
            data.projectileShootSoundId = data.projectileShootSoundId.trim();
            if (data.projectileShootSoundId.length() > 64) data.projectileShootSoundId = data.projectileShootSoundId.substring(0, 64);
            if (!data.projectileShootSoundId.isEmpty()) {
                try {
                    ResourceLocation key = new ResourceLocation(data.projectileShootSoundId);
                    if (!BuiltInRegistries.f_256894_.m_7804_(key)) {
                        data.projectileShootSoundId = "";
                    }
                } catch (Exception ignored) {
                    data.projectileShootSoundId = "";
                }
            }
        }
        // NaN or infinite values become 1.0 before the range step, since comparisons against NaN
        // are always false.
        if (!Float.isFinite(data.projectileShootSoundVolume)) data.projectileShootSoundVolume = 1.0F;
        if (!Float.isFinite(data.projectileShootSoundPitch)) data.projectileShootSoundPitch = 1.0F;
        // Passed through Mth.m_14036_ with bounds 0 to 2 for volume and 0.5 to 2 for pitch.
        data.projectileShootSoundVolume = Mth.m_14036_(data.projectileShootSoundVolume, 0.0F, 2.0F);
        data.projectileShootSoundPitch = Mth.m_14036_(data.projectileShootSoundPitch, 0.5F, 2.0F);
        // Negative extra costs become 0, so they can never lower a price.
        data.projectileFireModeExtraCostEmeralds = Math.max(0, data.projectileFireModeExtraCostEmeralds);
        data.projectileImpactEffectsExtraCostEmeralds = Math.max(0, data.projectileImpactEffectsExtraCostEmeralds);
        if (data.projectileImpactEffects != null) {
            final int maxEffects = 4;
            if (data.projectileImpactEffects.size() > maxEffects) {
                // Keeps the first four effects in a new ArrayList rather than a view over the
                // original list.
                data.projectileImpactEffects = new java.util.ArrayList<>(data.projectileImpactEffects.subList(0, maxEffects));
            }
            for (ProjectileImpactEffectDef def : data.projectileImpactEffects) {
                if (def == null) continue;
                // The type is trimmed and upper-cased with the default locale; durationTicks is
                // forced into 1 to 1200 (20 * 60), so 0 becomes 1 and 5000 becomes 1200, and
                // amplifier into 0 to 4.
                if (def.type != null) def.type = def.type.trim().toUpperCase();
                def.chance = Mth.m_14036_(def.chance, 0.0F, 1.0F);
                def.radius = Mth.m_14036_(def.radius, 0.0F, 8.0F);
                def.durationTicks = Math.max(1, Math.min(20 * 60, def.durationTicks));
                def.amplifier = Math.max(0, Math.min(4, def.amplifier));
                def.power = Mth.m_14036_(def.power, 0.0F, 4.0F);
            }
        }
        // JSON without an id takes the name it was requested under; the category always comes from
        // the file's location, never from the JSON.
        if (data.id == null || data.id.isEmpty()) data.id = unitId;
        data.category = deriveCategoryFromPath(file);
        // Display name order: the parsed field, then a raw display_name primitive, then the id.
        if (data.displayName == null || data.displayName.isEmpty()) {
            if (obj.has("display_name") && obj.get("display_name").isJsonPrimitive()) {
                String v = obj.get("display_name").getAsString();
                if (v != null && !v.isEmpty()) data.displayName = v;
            }
            if (data.displayName == null || data.displayName.isEmpty()) {
                data.displayName = data.id;
            }
        }
        if (data.blocks == null) data.blocks = new java.util.ArrayList<>();

        // Pivot and size come from the bounding box of block offsets: dx from -2 to 3 gives
        // pivotDx (−2+3)/2 = 0 under integer division and sizeX 6, and pivotDy is the lowest dy so
        // the pivot sits at the model's base.
        if (data.blocks != null && !data.blocks.isEmpty()) {
            int minDx = Integer.MAX_VALUE, maxDx = Integer.MIN_VALUE;
            int minDy = Integer.MAX_VALUE, maxDy = Integer.MIN_VALUE;
            int minDz = Integer.MAX_VALUE, maxDz = Integer.MIN_VALUE;
            for (UnitBlockDef def : data.blocks) {
                if (def == null) continue;
                int dx = def.dx, dy = def.dy, dz = def.dz;
                if (dx < minDx) minDx = dx;
                if (dx > maxDx) maxDx = dx;
                if (dy < minDy) minDy = dy;
                if (dy > maxDy) maxDy = dy;
                if (dz < minDz) minDz = dz;
                if (dz > maxDz) maxDz = dz;
            }
            // Still MAX_VALUE only when every entry was null, in which case the stored pivot and
            // size are left alone.
            if (minDx != Integer.MAX_VALUE) {
                data.pivotDx = (minDx + maxDx) / 2;
                data.pivotDy = minDy;
                data.pivotDz = (minDz + maxDz) / 2;
                data.sizeX = maxDx - minDx + 1;
                data.sizeY = maxDy - minDy + 1;
                data.sizeZ = maxDz - minDz + 1;
            }
        }

        if (data.scale <= 0.0f) data.scale = 1.0f;
        if (data.movementSpeed <= 0.0f) data.movementSpeed = 0.25f;

        if (data.mountSeats == null) data.mountSeats = new java.util.ArrayList<>();
        // The seat count is forced into 1 to 4; a non-empty seat list then overrides it with its
        // own length, capped at 4, so six seats keep the first four as a subList view and set the
        // count to 4.
        if (data.mountSeatCount <= 0) data.mountSeatCount = 1;
        if (data.mountSeatCount > 4) data.mountSeatCount = 4;
        if (!data.mountSeats.isEmpty()) {
            int n = data.mountSeats.size();
            if (n > 4) {
                n = 4;
                data.mountSeats = data.mountSeats.subList(0, 4);
            }
            data.mountSeatCount = n;
        }
        // Mount extra cost must not be negative.
        if (data.mountExtraCostEmeralds < 0) data.mountExtraCostEmeralds = 0;
        // Floating mounts get a minimum extra cost.
        try {
            boolean isFloat = data.movementType != null && data.movementType.equalsIgnoreCase("float");
            // Only an enabled mount that allows floating and has movement type "float" (any case)
            // gets the minimum extra cost of 30; a higher configured value is kept.
            if (data.mountEnabled && data.mountAllowFloat && isFloat) {
                int baseFly = 30;
                if (data.mountExtraCostEmeralds < baseFly) data.mountExtraCostEmeralds = baseFly;
            }
        } catch (Throwable ignored) {}

        // Melee defaults are filled only for units with melee enabled; disabled units keep
        // whatever was stored.
        if (data.meleeEnabled) {
            if (data.meleeDamage <= 0.0f) data.meleeDamage = 4.0f;
            if (data.meleeRange <= 0.0f) data.meleeRange = 2.0f;
            if (data.meleeCooldownTicks <= 0) data.meleeCooldownTicks = 20;
        }

        // Main arm (handedness) default.
        try {
            // Case-insensitive and trimmed: " LEFT " becomes "left", "both" stays "both", and
            // anything else, such as "ambi", becomes "right".
            String arm = data.mainArm == null ? "" : data.mainArm.trim();
            if (arm.isEmpty()) data.mainArm = "right";
            else {
                String a = arm.toLowerCase(Locale.ROOT);
                data.mainArm = "left".equals(a) ? "left" : ("both".equals(a) ? "both" : "right");
            }
        } catch (Throwable ignored) {
            data.mainArm = "right";
        }

        // Files written by saveUnit store -1, so their cost is always recomputed; a positive
        // stored cost from other sources is kept.
        if (data.costEmeralds <= 0) {
            data.costEmeralds = computeAutoCostEmeralds(data);
        }
        // Default max health when the field is missing or not positive.
        if (!hasMaxHealthField || data.maxHealth <= 0.0f) {
            data.maxHealth = 40.0f;
        }
        // Ensure alias fields (including maxHealth) are synced after defaults are applied.
        try {
            UnitAccess.normalize(data);
        } catch (Throwable ignored) {
        }

        // Fall back to the sidecar limbs file when the main JSON has no limbs.
        if (data.limbs == null && file != null) {
            try {
                Path limbSidecar = file.getParent() != null
                        ? file.getParent().resolve(data.id + "_limbs.json")
                        : null;
                if (limbSidecar != null && Files.exists(limbSidecar)) {
                    try (java.io.Reader lr = java.nio.file.Files.newBufferedReader(
                            limbSidecar, java.nio.charset.StandardCharsets.UTF_8)) {
                        UnitLimbSet sidecarLimbs =
                                GSON.fromJson(lr, UnitLimbSet.class);
                        if (sidecarLimbs != null) {
                            data.limbs = sidecarLimbs;
                            org.apache.logging.log4j.LogManager.getLogger("MobCrafter.ScaleDbg")
                                    .info("[MC_SCALDBG][Fix6c] loadUnit: merged sidecar limbs for unit={}", data.id);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        return data;
    }

    public static java.util.List<UnitData> loadAllUnits() {
        long nowMs = System.currentTimeMillis();
        synchronized (ALL_UNITS_CACHE_LOCK) {
            // A fresh hit restores the error map from the snapshot taken with the list and returns
            // the same unmodifiable list object.
            if (ALL_UNITS_CACHE != null && (nowMs - ALL_UNITS_CACHE_TIME_MS) <= ALL_UNITS_CACHE_TTL_MS) {
                CORRUPTED_UNIT_ERRORS.clear();
                if (ALL_UNITS_CORRUPTED_CACHE != null) CORRUPTED_UNIT_ERRORS.putAll(ALL_UNITS_CORRUPTED_CACHE);
                return ALL_UNITS_CACHE;
            }
        }
        // Captured before the walk so a save or delete during the walk can be detected afterwards.
        int version = ALL_UNITS_CACHE_VERSION.get();
        java.util.List<UnitData> list = new java.util.ArrayList<>();
        java.util.Map<String, String> errors = new java.util.LinkedHashMap<>();
        java.nio.file.Path dir = getUnitsDir();
        synchronized (ALL_UNITS_CACHE_LOCK) {
            CORRUPTED_UNIT_ERRORS.clear();
        }
        // With no units folder the result is an empty, mutable list, nothing is cached, and the
        // error map stays cleared.
        if (!Files.exists(dir)) return list;
        try (java.util.stream.Stream<java.nio.file.Path> stream = Files.walk(dir)) {
            // Every *.json under the directory, including subfolders, is treated as a unit except
            // limbs sidecars, while ".tmp" files from saveUnit are excluded by the suffix.
            stream
                .filter(p -> p.toString().endsWith(".json"))
                .forEach(p -> {
                    String fileName = p.getFileName().toString();
                    if (!fileName.endsWith(".json")) return;
                    // A file ending in _limbs.json is skipped only when the matching id.json sits
                    // beside it; 11 is the length of "_limbs.json".
                    if (fileName.endsWith("_limbs.json") && p.getParent() != null
                            && Files.exists(p.getParent().resolve(fileName.substring(0, fileName.length() - 11) + ".json"))) return;
                    // The id is the file name minus ".json"; "zombie.json" gives "zombie".
                    String id = fileName.substring(0, fileName.length() - 5);
                    java.nio.file.Path parent = p.getParent();
                    String category = "";
                    if (parent != null && !parent.equals(dir)) {
                        java.nio.file.Path rel = dir.relativize(parent);
                        category = rel.toString().replace('\\', '/');
                    }
                    try {
                        // Loads from the walked path with the client cache bypassed, so the list
                        // always reflects disk contents.
                        UnitData data = loadUnitInternal(id, false, p);
                        data.category = category;
                        list.add(data);
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        if (msg == null) msg = "";
                        msg = msg.replace('\n', ' ').replace('\r', ' ');
                        if (msg.length() > 80) msg = msg.substring(0, 80);
                        String summary = e.getClass().getSimpleName();
                        if (!msg.isEmpty()) summary = summary + ": " + msg;
                        errors.put(id, summary);
                    }
                });
        } catch (IOException ignored) {}
        synchronized (ALL_UNITS_CACHE_LOCK) {
            CORRUPTED_UNIT_ERRORS.clear();
            CORRUPTED_UNIT_ERRORS.putAll(errors);
            // A list read while a save cleared the cache may miss that unit, so it is not cached.
            if (version != ALL_UNITS_CACHE_VERSION.get()) return java.util.Collections.unmodifiableList(list);
            ALL_UNITS_CACHE = java.util.Collections.unmodifiableList(list);
            // The error snapshot is copied so later clears of CORRUPTED_UNIT_ERRORS do not empty
            // it.
            ALL_UNITS_CORRUPTED_CACHE = new java.util.LinkedHashMap<>(CORRUPTED_UNIT_ERRORS);
            ALL_UNITS_CACHE_TIME_MS = System.currentTimeMillis();
            return ALL_UNITS_CACHE;
        }
    }

    public static boolean deleteUnit(String unitId) throws IOException {
        if (unitId == null || unitId.isEmpty()) return false;
        // Only the first match from the tree search is deleted; an unknown or empty id returns
        // false without touching anything.
        Path file = findExistingUnitPath(unitId);
        if (file == null) return false;
        boolean ok = Files.deleteIfExists(file);
        if (ok) {
            // Also delete the sidecar file so no orphan "*_limbs.json" remains.
            try {
                // The sidecar is deleted from the same folder as the main file, and the cache
                // invalidation below runs only when the main file was actually removed.
                java.nio.file.Path sidecar = file.getParent().resolve(unitId + "_limbs.json");
                java.nio.file.Files.deleteIfExists(sidecar);
            } catch (Throwable ignored) {}
            // Also evict from server limbs cache
            SERVER_LIMBS_CACHE.remove(unitId);
            invalidateAllUnitsCache();
        }
        return ok;
    }

    public static int getEffectiveCostEmeralds(UnitData data) {
        // The stored costEmeralds is ignored; a null unit costs 1.
        if (data == null) return 1;
        return computeAutoCostEmeralds(data);
    }

    /**
     * Auto cost: base 1 + size penalty (outside 1.6-2.8 effective height) + hp/attack penalties.
     * Result rounds up.
     */
    private static int computeAutoCostEmeralds(UnitData data) {
        float base = 1.0f;

        float sizeY = safePositive(data.sizeY, 1.0f);
        float scale = safePositive(data.scale, 1.0f);
        float effectiveHeight = sizeY * scale;
        float freeMin = 1.6f;
        float freeMax = 2.8f;
        float sizePenalty = 0f;
        // Too small also costs more: height 1 gives (1.6 − 1) × 8 = 4.8.
        if (effectiveHeight < freeMin) sizePenalty = (freeMin - effectiveHeight) * 8f;
        else if (effectiveHeight > freeMax) sizePenalty = (effectiveHeight - freeMax) * 8f;

        // Optional fields are read by reflection and may be absent.
        float maxHealth = getOptionalFloat(data, 40f, "maxHealth", "max_hp", "maxHp");
        // Health up to 40 is free; 100 adds (100 − 40) / 20 = 3.
        float hpPenalty = Math.max(0f, (maxHealth - 40f) / 20f);

        float meleePenalty = 0f;
        if (data.meleeEnabled) {
            float meleeDamage = safePositive(data.meleeDamage, 0f);
            // Damage above 4 adds linearly, and damage above 14 adds a quadratic term as well:
            // damage 20 gives 16 + 6² / 60 = 16.6.
            meleePenalty = Math.max(0f, (meleeDamage - 4f) * 1.0f);
            float meleeHighDmg = Math.max(0f, meleeDamage - 14f);
            meleePenalty += meleeHighDmg * meleeHighDmg / 60.0f;
        }

        float rangedPenalty = 0f;
        if (data.rangedEnabled) {
            float dmg = safePositive(data.projectileDamage, 0f);
            float range = safePositive(data.rangedAttackRange, 0f);
            // Damage 5 at range 20 gives 5 + 1 = 6; a projectileSpeed of 2 adds 0.25, and speeds
            // below 0.1 are treated as 0.1, which adds at most 5.
            rangedPenalty = dmg * 1.0f + range * 0.05f;
            float speed = getOptionalFloat(data, 0f, "projectileSpeed");
            if (speed > 0f) {
                rangedPenalty += (1.0f / Math.max(0.1f, speed)) * 0.5f;
            }
        }

        float raw = base + sizePenalty + hpPenalty + meleePenalty + rangedPenalty;
        // Rounded up, so any fractional penalty costs a whole emerald.
        int result = (int) Math.ceil(raw);
        if (result < 1) result = 1;
        return result;
    }

    /**
     * Zero or negative values take the default.
     */
    private static float safePositive(float v, float def) {
        return v > 0f ? v : def;
    }

    /**
     * Integer variant used for the block height sizeY.
     */
    private static float safePositive(int v, float def) {
        return v > 0 ? (float) v : def;
    }

    /**
     * Looks only at public fields, inherited ones included, in the order given; the first field
     * that exists and holds a Number wins, while a non-numeric field moves on to the next name.
     * Any other reflection error ends the search and yields the default.
     */
    private static float getOptionalFloat(UnitData data, float def, String... fieldNames) {
        if (data == null || fieldNames == null) return def;
        try {
            Class<?> c = data.getClass();
            for (String name : fieldNames) {
                if (name == null || name.isEmpty()) continue;
                try {
                    java.lang.reflect.Field f = c.getField(name);
                    Object v = f.get(data);
                    if (v instanceof Number n) return n.floatValue();
                } catch (NoSuchFieldException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return def;
    }
}
