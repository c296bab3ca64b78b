/*
 * Trims and resolves projectile ids for shooter units. Null becomes the empty self id, and ids
 * starting with "vanilla:" in any case count as built in. Resolution tries projectileUnitId, then
 * the shooter's own id, then the small fireball fallback. Custom ids are checked by loading them
 * through UnitConfigLoader.
 */
package net.mcreator.mobcrafter.unit;

import java.io.IOException;
import java.util.Locale;

public final class ProjectileReferenceUtil {
    /**
     * An empty id stands for the shooter itself; resolveConfiguredProjectileId swaps it for the
     * shooter's own id.
     */
    public static final String SELF_PROJECTILE_ID = "";
    public static final String VANILLA_ARROW_ID = "vanilla:arrow";
    public static final String VANILLA_SMALL_FIREBALL_ID = "vanilla:small_fireball";
    public static final String VANILLA_FIREBALL_ID = "vanilla:fireball";
    public static final String FALLBACK_MISSING_PROJECTILE_ID = VANILLA_SMALL_FIREBALL_ID;

    private ProjectileReferenceUtil() {
    }

    public static String normalizeProjectileId(String projectileId) {
        return projectileId == null ? SELF_PROJECTILE_ID : projectileId.trim();
    }

    public static boolean isVanillaProjectileId(String projectileId) {
        // Locale.ROOT lower-casing makes the prefix test case-insensitive, so " VANILLA:Arrow "
        // matches after trimming.
        String id = normalizeProjectileId(projectileId).toLowerCase(Locale.ROOT);
        return id.startsWith("vanilla:");
    }

    public static boolean isBuiltinProjectileId(String projectileId) {
        String id = normalizeProjectileId(projectileId);
        return id.isEmpty() || isVanillaProjectileId(id);
    }

    public static String resolveConfiguredProjectileId(UnitData shooterUnit) {
        if (shooterUnit == null) {
            return FALLBACK_MISSING_PROJECTILE_ID;
        }
        String projectileId = normalizeProjectileId(shooterUnit.projectileUnitId);
        if (!projectileId.isEmpty()) {
            return projectileId;
        }
        // A blank projectileUnitId means self, so the shooter's id is used, or the fallback if
        // that is blank too.
        String selfId = normalizeProjectileId(shooterUnit.id);
        return selfId.isEmpty() ? FALLBACK_MISSING_PROJECTILE_ID : selfId;
    }

    /** Returns true if the id refers to an existing custom unit, is a vanilla id, or is exactly the self id. */
    public static boolean unitExists(String unitId) {
        String id = normalizeProjectileId(unitId);
        if (id.isEmpty() || isVanillaProjectileId(id)) {
            // Vanilla ids always exist; an empty result exists only for the exact empty string, so
            // null or "  " gives false.
            return id.isEmpty() ? SELF_PROJECTILE_ID.equals(unitId) : true;
        }
        try {
            return net.mcreator.mobcrafter.unit.UnitConfigLoader.loadUnit(id) != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static String resolveConfiguredProjectileIdOrFallback(UnitData shooterUnit) {
        String resolvedId = resolveConfiguredProjectileId(shooterUnit);
        if (resolvedId.isEmpty() || isVanillaProjectileId(resolvedId)) {
            return resolvedId.isEmpty() ? FALLBACK_MISSING_PROJECTILE_ID : resolvedId;
        }
        // A custom id that fails to load, including on IOException, becomes the fallback, so this
        // never returns empty.
        return unitExists(resolvedId) ? resolvedId : FALLBACK_MISSING_PROJECTILE_ID;
    }

    /** If a custom unit id is set but does not refer to an existing unit, returns fallback. Otherwise returns id (trimmed). */
    public static String fallbackIfMissing(String projectileId) {
        String normalized = normalizeProjectileId(projectileId);
        if (normalized.isEmpty() || isVanillaProjectileId(normalized)) {
            // Unlike resolveConfiguredProjectileIdOrFallback, empty input stays empty here.
            return normalized;
        }
        return unitExists(normalized) ? normalized : FALLBACK_MISSING_PROJECTILE_ID;
    }
}
