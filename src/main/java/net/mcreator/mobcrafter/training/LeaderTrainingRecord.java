package net.mcreator.mobcrafter.training;

import java.util.HashMap;
import java.util.UUID;

import net.mcreator.mobcrafter.ability.AbilityData;

/** Persistent training progress for a specific (ownerUuid, squadId). */
public final class LeaderTrainingRecord {

    /**
     * Upper bound for level. Reaching it takes 10,692,000 exp100 (106,920 EXP) in total, because
     * requiredTotalExp100ForLevel caps at this level.
     */
    public static final int MAX_LEVEL = 100;

    // Identity
    public UUID ownerUuid;
    public long squadId;

    // EXP is stored in fixed-point (100 = 1.00).
    public long exp100 = 0L;

    // Progression
    public int level = 1;
    public int unspentPoints = 0;

    // Investments
    public int hpPoints = 0;    // +2 max HP each
    public int meleePoints = 0; // +2% per point
    public int rangedPoints = 0; // +2% per point
    public int speedPoints = 0; // +1% per point

    public boolean registered = false;
    public String registeredUnitId = "";

    // Bitmask of purchased perks; per-perk levels are kept in perkLevels.
    public int perkMask = 0;

    /** Per-perk level (0 = not set). */
    public final java.util.Map<String, Integer> perkLevels = new HashMap<>();

    /** Saved Special Ability inventory for this (owner, squad); null when none. */
    public java.util.List<AbilityData> specialAbilities = null;

    /** Extra (secondary) ranged attack settings for this squad leader. */
    public LeaderExtraRangedAttackConfig secondaryRangedConfig = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);

    /** Additional (tertiary) ranged attack settings for this squad leader. */
    public LeaderExtraRangedAttackConfig tertiaryRangedConfig = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);

    public LeaderTrainingRecord() {}

    public LeaderTrainingRecord(UUID ownerUuid, long squadId) {
        this.ownerUuid = ownerUuid;
        this.squadId = squadId;
    }

    // ===================================================================================
    // LEVELING
    // ===================================================================================

    /** Total EXP required (×100) to reach the given level. */
    public static long requiredTotalExp100ForLevel(int level) {
        if (level <= 1) return 0L;
        int lv = Math.min(MAX_LEVEL, level);
        // n is the number of level-ups from level 1 to lv. For level 3, n = 2 and the total is 100
        // * (160 + 60) = 22,000, which is 100 + 120 EXP. Levels above MAX_LEVEL are priced as
        // MAX_LEVEL.
        long n = (long) lv - 1L;
        // Sum of expToNextLevel100 over levels 1..n, i.e. (80 + 20 * k) per level.
        return 100L * (80L * n + 10L * n * (long) lv);
    }

    /** EXP needed (×100) to go from (level) to (level+1). */
    public static long expToNextLevel100(int currentLevel) {
        // Levels outside 1..MAX_LEVEL are priced as the nearest bound. So level 100 still reports
        // 2,080 EXP (208,000) to the next level.
        int lv = Math.max(1, Math.min(MAX_LEVEL, currentLevel));
        long base = 100L + 20L * (long) (lv - 1); // 100, 120, 140, ...
        return base * 100L;
    }

    /** Recalculate level from current EXP; does not mutate the record. */
    public int recomputeLevelFromExp() {
        // The scan only moves up from the stored level. The result is never below it, even when
        // exp100 is lower than that level needs.
        int lv = Math.max(1, Math.min(MAX_LEVEL, this.level));
        // Linear scan; at most MAX_LEVEL steps.
        while (lv < MAX_LEVEL) {
            long nextReq = requiredTotalExp100ForLevel(lv + 1);
            if (this.exp100 < nextReq) break;
            lv++;
        }
        return lv;
    }

    /**
     * Brings every field back into range in place. It runs on every load and save and before
     * spending a point.
     */
    public void clampNonNegative() {
        if (exp100 < 0) exp100 = 0;
        if (level < 1) level = 1;
        if (level > MAX_LEVEL) level = MAX_LEVEL;
        if (unspentPoints < 0) unspentPoints = 0;
        if (hpPoints < 0) hpPoints = 0;
        if (meleePoints < 0) meleePoints = 0;
        if (rangedPoints < 0) rangedPoints = 0;
        if (speedPoints < 0) speedPoints = 0;
        if (registeredUnitId == null) registeredUnitId = "";
        if (perkMask < 0) perkMask = 0;

        // Sanitize per-perk levels.
        perkLevels.entrySet().removeIf(e -> e.getKey() == null || e.getKey().isBlank());
        // A zero level is kept as a key rather than removed. A map holding only zeros is therefore
        // not empty and skips the perkMask fallback below.
        for (java.util.Map.Entry<String, Integer> e : perkLevels.entrySet()) {
            if (e.getValue() == null || e.getValue() < 0) e.setValue(0);
        }


        // Sanitize special ability list (if present) against the perk levels.
        if (specialAbilities != null) {
            specialAbilities.removeIf(java.util.Objects::isNull);
            // An empty list is stored as null, so "no abilities" has a single representation.
            if (specialAbilities.isEmpty()) {
                specialAbilities = null;
            } else {
                // This runs after the perk-level cleanup above, since perkLevels is handed to the
                // filter.
                java.util.List<net.mcreator.mobcrafter.ability.AbilityData> filtered =
                        LeaderAbilityUnlocks.sanitizeLeaderAbilities(specialAbilities, perkLevels);
                specialAbilities = filtered.isEmpty() ? null : filtered;
            }
        }

    // A missing config is replaced by that slot's defaults. Each config is clamped for its own
    // slot.
    if (secondaryRangedConfig == null) secondaryRangedConfig = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
        secondaryRangedConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);

        if (tertiaryRangedConfig == null) tertiaryRangedConfig = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
        tertiaryRangedConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);

        // Backwards compatibility: if older data only has perkMask, treat bits as level 1.
        if (perkLevels.isEmpty() && perkMask != 0) {
            // This only runs when perkLevels is empty. Each purchased bit becomes level 1.
            for (LeaderPerk p : LeaderPerk.values()) {
                if (p.isPurchased(perkMask)) perkLevels.put(p.perkId, 1);
            }
        }
}

    public int getPerkLevel(LeaderPerk perk) {
        if (perk == null) return 0;
        Integer v = perkLevels.get(perk.perkId);
        return v == null ? 0 : Math.max(0, v);
    }

    /**
     * A level of zero or below deletes the key, so this path stores only positive levels. If every
     * key is removed while perkMask is non-zero, the next clampNonNegative sets the masked perks
     * back to level 1.
     */
    public void setPerkLevel(LeaderPerk perk, int level) {
        if (perk == null) return;
        int lv = Math.max(0, level);
        if (lv == 0) perkLevels.remove(perk.perkId);
        else perkLevels.put(perk.perkId, lv);
    }

    // ===================================================================================
    // DERIVED STATS
    // ===================================================================================


    /** Extra max HP from training points. */
    public float getHpBonus() {
        // 5 points give +10 max HP. No cap is applied here.
        return hpPoints * 2.0f;
    }

    public float getMeleeDamageMultiplier() {
        // 10 points give 1.20. Scaling is linear with no cap.
        return 1.0f + (meleePoints * 0.02f);
    }

    public float getRangedDamageMultiplier() {
        return 1.0f + (rangedPoints * 0.02f);
    }

    public float getSpeedMultiplier() {
        // 25 points give 1.25.
        return 1.0f + (speedPoints * 0.01f);
    }


    /** Returns the secondary ranged config (never null). */
    public LeaderExtraRangedAttackConfig getSecondaryRangedConfig() {
        // This getter also mutates the record: it fills a missing config and clamps it on every
        // call.
        if (secondaryRangedConfig == null) secondaryRangedConfig = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
        secondaryRangedConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
        return secondaryRangedConfig;
    }

    /** Returns the tertiary ranged config (never null). */
    public LeaderExtraRangedAttackConfig getTertiaryRangedConfig() {
        if (tertiaryRangedConfig == null) tertiaryRangedConfig = LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
        tertiaryRangedConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
        return tertiaryRangedConfig;
    }
}
