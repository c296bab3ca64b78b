/*
 * Runs a player-owned unit mob on the server. It follows its owner to a computed slot, fights
 * nearby targets and applies abilities that affect allied units. tickFollowAggressive picks a
 * target, either the stored explicit UUID while it stays valid or a radius scan. It then melees,
 * shoots (with optional squad-leader extra volleys) or closes in, and falls back to tickFollow
 * when nothing is in reach. tickFollow first runs two stuck detectors that warp the unit through
 * findSafeTeleportNearOwner, then moves toward the slot in float or ground mode. All cooldown and
 * gate fields are compared against the level's game time.
 */
package net.mcreator.mobcrafter.entity;

import java.util.UUID;
import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StructureEntity extends PathfinderMob {

    // Ranged attack runtime state
    private long lastRangedAttackTick = 0L;
    /**
     * Earliest game time at which each leader extra volley may fire; 0 makes it ready at once, and
     * it is only advanced after a volley actually fires.
     */
    private transient long leaderSecondaryRangedNextTick = 0L;
    private transient long leaderTertiaryRangedNextTick = 0L;

    // Ground follow is holding position near its slot until it drifts past the resume distance.
    private boolean followGroundHolding = false;

    /**
     * When null, both follow methods return immediately and the command aura does nothing.
     */
    private UUID ownerUUID;
    /**
     * 0 means no squad, which disables the leader extra ranged volleys.
     */
    private long squadId = 0L;
    /**
     * Explicit target; tickFollowAggressive clears it once the entity is dead, missing, an ally or
     * a non-aggressor player, and also when no target is found at all.
     */
    private UUID attackTargetUUID = null;
    /**
     * True only while the ground-follow slot navigation call runs; the finally block in tickFollow
     * resets it even on early return or exception.
     */
    private boolean navTargetIsDynamic = false;

    /**
     * Melee cooldown stamp, written whenever a swing is attempted, even if it deals no damage.
     */
    private long lastMeleeAttackTick = 0L;

    /**
     * Squad catch-up teleports are refused until this tick, which is set 100 ticks after each
     * teleport.
     */
    private long nextSquadFollowCatchupTeleportTick = 0L;

    // Tracks where follow got stuck and since when.
    private double followStuckCheckX = Double.NaN;
    /**
     * A NaN X means no baseline has been sampled yet; the start tick is -1 in the same state.
     */
    private double followStuckCheckZ = Double.NaN;
    private long followStuckCheckStartTick = -1L;
    /**
     * Shared cooldown for both stuck detectors, set 100 ticks past each warp so they cannot chain.
     */
    private long followNextStuckWarpTick = 0L;

    // Counts consecutive ticks stuck against a ceiling. Reset to 0 whenever the unit is on the ground or not pinned.
    private int followCeilingStuckTicks = 0;

    // Command aura boost applied by an allied ability
    private transient float abilityBoostDamageMulti = 1.0F;
    /**
     * Boost values start at 1.0 and are only ever raised by the command aura; an until-tick of -1
     * means no boost is pending.
     */
    private transient float abilityBoostSpeedMulti = 1.0F;
    private transient long abilityBoostUntilTick = -1L;

    /**
     * Radius is clamped to 1..20 and duration to 20..2400 ticks, so fieldRadius 50 gives 20 and
     * fieldDurationTicks 5 gives 20. The caster gets the effect at amplifier 0, then every living
     * owned unit within the radius gets the same.
     */
    private void activateAbilityDefensiveField(AbilityData ability, ServerLevel server, long now) {
        double radius = Math.max(1.0D, Math.min(ability.fieldRadius, 20.0D));
        int durationTicks = Math.max(20, Math.min(ability.fieldDurationTicks, 20 * 120));
        this.m_7292_(new MobEffectInstance(MobEffects.f_19606_, durationTicks, 0, false, true));
        for (StructureEntity ally : UnitEntityIndex.getOwnedUnits(server, ownerUUID != null ? ownerUUID : new UUID(0L, 0L))) {
            // Skips the caster by entity id, since it already received the effect above.
            if (!ally.m_6084_() || ally.m_19879_() == this.m_19879_()) {
                continue;
            }
            if (this.m_20270_(ally) > radius) {
                continue;
            }
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19606_, durationTicks, 0, false, true));
        }
    }

    /**
     * Pushes the unit horizontally away from the entity returned by m_21188_. With self at dx=3,
     * dz=-4 from the threat, len=5, the unit vector is (0.6,-0.8) and the push is (0.3,-0.4).
     * Without a threat, or when the two are within 0.001, each component is random in [-1,1) and
     * is not normalized.
     */
    private void activateAbilityEmergencyEvasion(ServerLevel server) {
        LivingEntity threat = this.m_21188_();
        double evadeX;
        double evadeZ;
        if (threat != null) {
            double dx = this.m_20185_() - threat.m_20185_();
            double dz = this.m_20189_() - threat.m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0.001D) {
                evadeX = dx / len;
                evadeZ = dz / len;
            } else {
                evadeX = this.m_217043_().m_188500_() * 2.0D - 1.0D;
                evadeZ = this.m_217043_().m_188500_() * 2.0D - 1.0D;
            }
        } else {
            evadeX = this.m_217043_().m_188500_() * 2.0D - 1.0D;
            evadeZ = this.m_217043_().m_188500_() * 2.0D - 1.0D;
        }
        this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 20, 2, false, false));
        // Replaces only the horizontal motion and keeps the current vertical component.
        this.m_20334_(evadeX * 0.5D, this.m_20184_().f_82480_, evadeZ * 0.5D);
    }

    /**
     * The radius is clamped to 1..32, the multipliers are capped at 3 with no lower bound, and the
     * duration is clamped to 1..1200 ticks. The caster is included because self is not skipped
     * here. Values merge by max, so a weaker aura never lowers a boost. For example, an ally at
     * damage 1.5 until tick 500, hit by a 1.2 aura at now=450 lasting 100, stays at 1.5 until tick
     * 550.
     */
    private void activateAbilityCommandAura(AbilityData ability, ServerLevel server, long now) {
        if (ownerUUID == null) {
            return;
        }
        double radius = Math.max(1.0D, Math.min(ability.auraRadius, 32.0D));
        float dmgMul = (float) Math.min(ability.boostDamageMultiplier, 3.0D);
        float spdMul = (float) Math.min(ability.boostSpeedMultiplier, 3.0D);
        long duration = Math.max(1L, Math.min(ability.boostDurationTicks, 20L * 60L));
        for (StructureEntity ally : UnitEntityIndex.getOwnedUnits(server, ownerUUID)) {
            if (!ally.m_6084_()) {
                continue;
            }
            if (this.m_20270_(ally) > radius) {
                continue;
            }
            ally.abilityBoostDamageMulti = Math.max(ally.abilityBoostDamageMulti, dmgMul);
            ally.abilityBoostSpeedMulti = Math.max(ally.abilityBoostSpeedMulti, spdMul);
            ally.abilityBoostUntilTick = Math.max(ally.abilityBoostUntilTick, now + duration);
        }
    }

    /**
     * Does nothing off the server, without an owner UUID, or when the owner cannot be resolved in
     * this level. The stuck checks run before any movement so that a warp can end the tick.
     */
    private void tickFollow() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (this.ownerUUID == null) {
            return;
        }
        LivingEntity owner = server.m_46003_(this.ownerUUID);
        if (owner == null) {
            return;
        }

        // ---------------------------------------------------------------
        // Ceiling pin: airborne and colliding vertically for 20 ticks,
        // warp to an open position near the owner.
        // ---------------------------------------------------------------
        long stuckNow = server.m_46467_();
        // Counts only consecutive pinned ticks while the warp cooldown has expired. Reaching 20
        // warps the unit and also clears the stuck-in-place baseline, so that detector starts
        // fresh after the jump.
        if (!this.m_20096_() && this.f_19863_ && stuckNow >= this.followNextStuckWarpTick) {
            this.followCeilingStuckTicks++;
            if (this.followCeilingStuckTicks >= 20) {
                this.followCeilingStuckTicks = 0;
                this.followStuckCheckX = Double.NaN;
                this.followStuckCheckStartTick = -1L;
                this.followNextStuckWarpTick = stuckNow + 100L;
                BlockPos warpPos = findSafeTeleportNearOwner(server, owner);
                // Centers on the block, zeroes velocity and fall distance, and stops navigation so
                // an old path does not pull the unit back; a failure while stopping is swallowed
                // so the warp still stands.
                this.m_6021_(warpPos.m_123341_() + 0.5D, warpPos.m_123342_(), warpPos.m_123343_() + 0.5D);
                this.m_20256_(Vec3.f_82478_);
                this.f_19789_ = 0.0F;
                try { this.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                return;
            }
        } else {
            // Not ceiling-pinned this tick: clear the counter.
            this.followCeilingStuckTicks = 0;
        }

        // ---------------------------------------------------------------
        // Stuck in place: if horizontal position has not changed in
        // 80 ticks (4 s) and the owner is > 5 blocks away,
        // warp to just beside the owner.
        // ---------------------------------------------------------------
        if (stuckNow >= this.followNextStuckWarpTick) {
            double cx = this.m_20185_();
            double cz = this.m_20189_();
            // The first sample after a reset only records the baseline position and time.
            if (Double.isNaN(this.followStuckCheckX)) {
                this.followStuckCheckX = cx;
                this.followStuckCheckZ = cz;
                this.followStuckCheckStartTick = stuckNow;
            } else {
                double ddx = cx - this.followStuckCheckX;
                double ddz = cz - this.followStuckCheckZ;
                // 0.25 is 0.5 squared, so drifting more than half a block from the baseline counts
                // as moving and restarts the 80-tick window.
                if (ddx * ddx + ddz * ddz > 0.25D) {
                    // Moved meaningfully; reset baseline.
                    this.followStuckCheckX = cx;
                    this.followStuckCheckZ = cz;
                    this.followStuckCheckStartTick = stuckNow;
                } else if (stuckNow - this.followStuckCheckStartTick >= 80L) {
                    double owDx = owner.m_20185_() - cx;
                    double owDz = owner.m_20189_() - cz;
                    // 25 is 5 squared. If the owner stands 4 blocks away the unit is left in
                    // place, but the baseline keeps aging, so the warp fires as soon as the owner
                    // passes 5 blocks.
                    if (owDx * owDx + owDz * owDz > 25.0D) {
                        BlockPos warpPos = findSafeTeleportNearOwner(server, owner);
                        this.m_6021_(warpPos.m_123341_() + 0.5D, warpPos.m_123342_(), warpPos.m_123343_() + 0.5D);
                        this.m_20256_(Vec3.f_82478_);
                        this.f_19789_ = 0.0F;
                        try { this.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                        this.followStuckCheckX = Double.NaN;
                        this.followStuckCheckStartTick = -1L;
                        this.followNextStuckWarpTick = stuckNow + 100L;
                        return;
                    }
                }
            }
        }
        // ---------------------------------------------------------------

        UnitData unit = getUnitData();
        String movementType = (unit != null) ? unit.movementType : null;
        // Only "ground" (any case) selects ground mode, while null, empty or "float" select float.
        // Any other value is neither mode and uses only the manual move at the end.
        boolean groundMode = (movementType != null) && movementType.equalsIgnoreCase("ground");
        boolean floatMode  = ((movementType == null) || movementType.isEmpty() || movementType.equalsIgnoreCase("float")) && !groundMode;

        double baseSpeed = 0.15D;

        double bbWidth = Math.max(0.6D, this.m_20205_());
        // The follow distance grows with width; a width of 2.0 gives 3 + 1.4 × 0.7 = 3.98.
        double desiredDistance = 3.0D + Math.max(0.0D, bbWidth - 0.6D) * 0.7D;

        double dx = owner.m_20185_() - this.m_20185_();
        double dz = owner.m_20189_() - this.m_20189_();
        double horizontalDistSq = dx * dx + dz * dz;
        double horizontalDist = Math.sqrt(horizontalDistSq);

        double catchUp = 1.0D;
        if (horizontalDist > 10.0D) {
            // The speed scales beyond 10 blocks: 20 blocks gives 1.5, and 30 or more is capped at
            // 2.0.
            catchUp = 1.0D + (horizontalDist - 10.0D) / 20.0D;
            if (catchUp > 2.0D) {
                catchUp = 2.0D;
            }
        }

        double baseSpeedWithCatchUp = baseSpeed * catchUp;
        Vec3 slot = computeFollowSlot(owner, desiredDistance);

        // Float units hover 1.5 above the slot unless the owner's column, from the floor of the
        // owner's head height up to head + 1.5 + the unit's height, holds any block for which
        // m_60795_ is false. An exception during the scan leaves ceilingAbove false.
        if (floatMode) {
            double idealYOffset = 1.5D;
            // Hover above the owner only when nothing blocks the space over the owner's head.
            boolean ceilingAbove = false;
            try {
                double ownerTopY = owner.m_20186_() + owner.m_20206_();
                double entityH = Math.max(1.0D, this.m_20206_());
                int ownerBX = (int) Math.floor(owner.m_20185_());
                int ownerBZ = (int) Math.floor(owner.m_20189_());
                int checkFrom = (int) Math.floor(ownerTopY);
                int checkTo = (int) Math.floor(ownerTopY + idealYOffset + entityH);
                for (int checkY = checkFrom; checkY <= checkTo; checkY++) {
                    if (!this.m_9236_().m_8055_(new BlockPos(ownerBX, checkY, ownerBZ)).m_60795_()) {
                        ceilingAbove = true;
                        break;
                    }
                }
            } catch (Throwable ignored) {}
            double safeYOffset = ceilingAbove ? 0.0D : idealYOffset;
            if (safeYOffset > 0.05D) {
                slot = slot.m_82520_(0.0D, safeYOffset, 0.0D);
            }
        }

        if (groundMode) {
            double sdx = slot.f_82479_ - this.m_20185_();
            double sdz = slot.f_82481_ - this.m_20189_();
            double slotDistSq = sdx * sdx + sdz * sdz;
            // Hysteresis: holding starts within stopDist and ends only past resumeDist. For width
            // 0.6, stop = max(2, 1.7) = 2 and resume = 3, so the unit does not jitter at the edge.
            double stopDist = Math.max(2.0D, 1.25D + bbWidth * 0.75D);
            double resumeDist = stopDist + Math.max(1.0D, bbWidth * 0.35D);
            if (this.followGroundHolding) {
                if (slotDistSq <= resumeDist * resumeDist) {
                    try { this.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                    return;
                }
                this.followGroundHolding = false;
            }
            if (slotDistSq <= stopDist * stopDist) {
                this.followGroundHolding = true;
                try { this.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                return;
            }
            // Uses the unit's own Y so ground navigation targets the slot's column at the current
            // height.
            Vec3 navSlot = new Vec3(slot.f_82479_, this.m_20186_(), slot.f_82481_);
            this.navTargetIsDynamic = true;
            try {
                // Tries the slot first with the dynamic flag set, then the owner alone with no
                // slot. If both return false, control falls through to the manual move below.
                if (tryNavigateTowardsEntity(owner, navSlot, baseSpeedWithCatchUp, stopDist)) {
                    return;
                }
            } finally {
                this.navTargetIsDynamic = false;
            }
            if (tryNavigateTowardsEntity(owner, null, baseSpeedWithCatchUp, stopDist)) {
                return;
            }
        }

        // Same formula as the ground stopDist, reused for the direct move in every mode.
        double manualStop = Math.max(2.0D, 1.25D + bbWidth * 0.75D);
        moveTowards(slot, baseSpeedWithCatchUp, manualStop);
    }

    /**
     * Ceiling-pin and stuck-warp teleport destination.
     * Scans positions around the owner for one with a solid block below and room
     * for this entity's height. Falls back to the owner's exact position.
     */
    private BlockPos findSafeTeleportNearOwner(ServerLevel server, LivingEntity owner) {
        // Candidates are tried at distance 2, then 3, then 1, in four axis directions followed by
        // four diagonals, with foot height from owner +1 down to -2. For an owner at (10,64,10),
        // the first candidate is (12,65,10). A candidate is rejected when the block below passes
        // m_60795_, or when the 0.8-wide box (inset 0.1, height ceil of unit height, at least 1)
        // fails m_45756_ or throws.
        BlockPos ownerPos = owner.m_20183_();
        int entityH = Math.max(1, (int) Math.ceil(this.m_20206_()));
        int[] dists = {2, 3, 1};
        int[] dxs = {1, -1, 0, 0, 1, -1, 1, -1};
        int[] dzs = {0, 0, 1, -1, 1, -1, -1, 1};
        for (int dist : dists) {
            for (int i = 0; i < dxs.length; i++) {
                int tx = ownerPos.m_123341_() + dxs[i] * dist;
                int tz = ownerPos.m_123343_() + dzs[i] * dist;
                for (int dy = 1; dy >= -2; dy--) {
                    int ty = ownerPos.m_123342_() + dy;
                    BlockPos feet = new BlockPos(tx, ty, tz);
                    BlockPos below = feet.m_7495_();
                    if (server.m_8055_(below).m_60795_()) {
                        continue;
                    }
                    // Clearance check with a box placed at the candidate position.
                    AABB testBox = new AABB(
                            tx + 0.1D, ty, tz + 0.1D,
                            tx + 0.9D, ty + entityH, tz + 0.9D);
                    try {
                        if (!server.m_45756_(this, testBox)) continue;
                    } catch (Throwable ignored) { continue; }
                    return feet;
                }
            }
        }
        // Reached only when every candidate fails; the owner's own block is returned without any
        // clearance check.
        return ownerPos;
    }

    /**
     * Passive units just follow. Any other behavior, including a null unit, fights first and
     * follows only when no target exists.
     */
    private void tickFollowAggressive() {

        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (this.ownerUUID == null) {
            return;
        }
        LivingEntity owner = server.m_46003_(this.ownerUUID);
        if (owner == null) {
            return;
        }
        UnitData unit = getUnitData();
        if (unit != null && "passive".equalsIgnoreCase(unit.behavior)) {
            tickFollow();
            return;
        }

        // Default aggro: prefer explicit target, otherwise auto-scan.
        LivingEntity target = null;
        if (attackTargetUUID != null) {
            Entity e = server.m_8791_(attackTargetUUID);
            // An explicit target must be alive, not this unit and not an ally; a player also has
            // to qualify through isPlayerAggressor.
            boolean validExplicit = e instanceof LivingEntity le
                && le.m_6084_()
                && le.m_19879_() != this.m_19879_()
                && !isAlly(le, unit)
                && (!(le instanceof Player p) || isPlayerAggressor(p));
            if (validExplicit) {
                target = (LivingEntity) e;
            } else {
                clearAttackTargetUUID();
            }
        }
        if (target == null) {
            target = scanNearestValidTarget(server, unit, getDynamicAutoTargetRadius(10.0D));
            // Because an invalid explicit target was cleared above, a scanned target is stored as
            // the new auto target.
            if (this.attackTargetUUID == null && target != null) {
                setAutoAttackTargetUUID(target.m_20148_());
            }
        }
        if (target != null) {
            double distSq = this.m_20280_(target);
            double dist = Math.sqrt(distSq);

            long gameTime = server.m_46467_();

            // A null unit melees with the defaults: range 1.5, cooldown 20 and damage 4. Half of
            // both widths is added, so two 0.6-wide mobs reach 1.5 + 0.6 = 2.1.
            boolean meleeOK = (unit == null) || unit.meleeEnabled;
            float meleeRange = 0.0F;
            if (meleeOK) {
                float base = (unit != null && unit.meleeRange > 0.0F) ? unit.meleeRange : 1.5F;
                float sizeBonus = (float) ((this.m_20205_() + target.m_20205_()) * 0.5D);
                meleeRange = base + sizeBonus;
            }
            if (meleeOK && meleeRange > 0.0F && dist <= meleeRange) {
                int cd = (unit != null && unit.meleeCooldownTicks > 0) ? unit.meleeCooldownTicks : 20;
                if (gameTime - this.lastMeleeAttackTick >= cd) {
                    float meleeDamage = (unit != null && unit.meleeDamage > 0.0F) ? unit.meleeDamage : 4.0F;
                    meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);
                    if (canDealCombatDamageTo(target)) {
                        boolean hurt = target.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
                        if (hurt) {
                            triggerMobCrafterAttackSwing();
                        }
                    }
                    // Stamped even when canDealCombatDamageTo refuses or the hit fails, so a
                    // blocked swing still uses up the cooldown.
                    this.lastMeleeAttackTick = gameTime;
                }
                // Closes to 80% of the reach, for example 2.1 × 0.8 = 1.68, so the target stays
                // inside melee range.
                moveTowards(target.m_20182_(), 0.12D, meleeRange * 0.8F);
                return;
            }

            // Ranged needs a non-null unit and defaults to a range of 16 and a 40-tick cooldown;
            // the range check compares squared distances to avoid a square root.
            boolean rangedOK = (unit != null && unit.rangedEnabled);
            if (rangedOK) {
                float range = (unit.rangedAttackRange > 0.0F) ? unit.rangedAttackRange : 16.0F;
                double r2 = range * range;
                if (distSq <= r2) {
                    long cd = (unit.rangedAttackCooldownTicks > 0) ? unit.rangedAttackCooldownTicks : 40L;
                    if (gameTime - this.lastRangedAttackTick >= cd) {
                        // Aims at the target's vertical middle.
                        fireRangedAttack(
                            server,
                            unit,
                            target.m_20185_(),
                            target.m_20186_() + (double) target.m_20206_() * 0.5D,
                            target.m_20189_()
                        );
                        this.lastRangedAttackTick = gameTime;
                    }
                    // Extra volleys are gated by their own next-tick fields, not by the primary
                    // cooldown, and each runs only when its perk level is at least 1 and its fire
                    // method returns true. Any exception is swallowed so the primary ranged
                    // behavior continues.
                    if (isSquadLeader() && ownerUUID != null && squadId != 0L) {
                        try {
                            LeaderTrainingRecord leaderRecord = LeaderTrainingSavedData.get(server).get(ownerUUID, squadId);
                            if (leaderRecord != null) {
                                double leaderTx = target.m_20185_();
                                double leaderTy = target.m_20186_() + (double) target.m_20206_() * 0.5D;
                                double leaderTz = target.m_20189_();
                                LeaderExtraRangedAttackConfig secondaryConfig = leaderRecord.getSecondaryRangedConfig();
                                LeaderExtraRangedAttackConfig tertiaryConfig = leaderRecord.getTertiaryRangedConfig();
                                if (leaderRecord.getPerkLevel(LeaderPerk.RANGED_SECONDARY) >= 1
                                    && gameTime >= this.leaderSecondaryRangedNextTick
                                    && fireLeaderSecondaryRanged(server, unit, secondaryConfig, leaderTx, leaderTy, leaderTz)) {
                                    this.leaderSecondaryRangedNextTick = gameTime + secondaryConfig.resolveCooldownTicks((int) cd);
                                }
                                if (leaderRecord.getPerkLevel(LeaderPerk.RANGED_TERTIARY) >= 1
                                    && gameTime >= this.leaderTertiaryRangedNextTick
                                    && fireLeaderTertiaryRanged(server, unit, tertiaryConfig, leaderTx, leaderTy, leaderTz)) {
                                    this.leaderTertiaryRangedNextTick = gameTime + tertiaryConfig.resolveCooldownTicks((int) cd);
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                    // Melee-capable units keep max(1.25, 80% of melee range) while shooting; pure
                    // ranged units hold at 5 blocks.
                    double desired = meleeOK ? Math.max(1.25D, meleeRange * 0.8F) : 5.0D;
                    moveTowards(target.m_20182_(), 0.10D, desired);
                    return;
                }
            }

            if (meleeOK && meleeRange > 0.0F && dist <= meleeRange) {
                moveTowards(target.m_20182_(), 0.12D, meleeRange * 0.8F);
                return;
            }

            // Out of every range: approach at the fastest speed and stop 1.5 blocks short.
            moveTowards(target.m_20182_(), 0.15D, 1.5D);
            return;
        }

        // No target anywhere: drop any explicit target and follow the owner.
        clearAttackTargetUUID();
        tickFollow();
    }

    /**
     * Teleports the unit only when its distance to the owner exceeds the border radius, and at
     * most once per 100 ticks. It returns true when the teleport happened.
     */
    private boolean trySquadFollowCatchupTeleport(ServerLevel server, LivingEntity owner) {
        if (server == null || owner == null) {
            return false;
        }
        UnitData unit = getUnitData();
        String mt = (unit != null) ? unit.movementType : null;
        boolean floatMode = (mt == null) || mt.isEmpty() || mt.equalsIgnoreCase("float");

        long now = server.m_46467_();
        if (now < this.nextSquadFollowCatchupTeleportTick) {
            return false;
        }

        int viewChunks = server.m_7654_().m_6846_().m_11312_();
        // (view chunks − 1) × 16 − 8, at least 16: a view of 10 gives 136 and a view of 2 gives
        // 16.
        int borderBlocks = Math.max(16, (viewChunks - 1) * 16 - 8);

        double dSq = this.m_20280_(owner);
        double borderSq = (double) borderBlocks * (double) borderBlocks;
        if (dSq <= borderSq) {
            return false;
        }

        // Spread units around the owner by a golden-ratio angle derived from the entity id.
        double angleFactor = (this.m_19879_() * 0.61803398875D) % 1.0D;
        double ang = angleFactor * (Math.PI * 2.0D);
        double tx = owner.m_20185_() + Math.cos(ang) * borderBlocks;
        double tz = owner.m_20189_() + Math.sin(ang) * borderBlocks;

        // Snap to the surface height, ignoring leaves.
        BlockPos approx = new BlockPos((int) Math.floor(tx), owner.m_20183_().m_123342_(), (int) Math.floor(tz));

        // The height comes from the heightmap at that column, so the unit lands on the surface
        // rather than at the owner's Y.
        BlockPos tp = server.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approx);

        // Float units are placed 1.5 above the surface, matching the hover offset used in
        // tickFollow.
        double ty = tp.m_123342_() + (floatMode ? 1.5D : 0.0D);

        this.m_6021_(tp.m_123341_() + 0.5D, ty, tp.m_123343_() + 0.5D);
        this.m_20256_(Vec3.f_82478_);
        this.f_19789_ = 0.0F;
        try {
            this.m_21573_().m_26573_();
        } catch (Throwable ignored) {
        }

        this.nextSquadFollowCatchupTeleportTick = now + 100L;
        return true;
    }

    /**
     * Each call halves horizontal motion, so 0.4 becomes 0.2 and then 0.1. Vertical motion is
     * zeroed on the ground and halved in the air.
     */
    private void tickStay() {
        // Slowly damp motion so we don't drift forever.
        Vec3 motion = this.m_20184_();
        this.m_20334_(motion.f_82479_ * 0.5D, (this.m_20096_() ? 0.0D : motion.f_82480_ * 0.5D), motion.f_82481_ * 0.5D);
    }

}
