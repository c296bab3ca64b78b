/*
 * Runs this mob's ranged attacks and its special abilities on the server side. fireRangedAttack
 * works out a muzzle point, then either fires at once (SINGLE, SPREAD, ARC) or starts a timed
 * sequence (BURST, RAIN, CIRCLE). A sequence keeps its state in the rangedSequence fields, and
 * tickRangedSequence fires at most one shot per call until that state runs out.
 * tickSpecialAbilities picks an ability list from the leader training record or from the unit
 * defaults. It expires boosts and timed summons, then tests cooldown and trigger for each unlocked
 * slot before activating. The cooldown, summon-tracking and spawn-time maps are all keyed by
 * abilityId and must stay consistent with each other.
 */
package net.mcreator.mobcrafter.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.ability.AbilityEffectType;
import net.mcreator.mobcrafter.ability.AbilityTriggerType;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.training.LeaderAbilityUnlocks;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Entity whose shown logic covers projectile patterns and ability triggers; the state below lives
 * only on this instance.
 */
public class StructureEntity extends PathfinderMob {

    /**
     * Owner key used for three things: the leader training record lookup, the owner passed to
     * summoned units, and the owner looked up for LEADER_DISTANCE.
     */
    private UUID ownerUUID;
    private long squadId = 0; // 0 = no squad

    // Ranged sequence state (burst/rain/circle).
    private transient int rangedSequenceShotsRemaining = 0;
    /**
     * Game tick at or after which the next sequence shot may fire; tickRangedSequence returns
     * early before it.
     */
    private transient long rangedSequenceNextShotTick = 0;
    /**
     * Tick when the sequence began; the 80-tick timeout is measured from here.
     */
    private transient long rangedSequenceStartTick = 0;
    /**
     * Target point captured once when the sequence starts, so later shots keep aiming at this spot
     * even if the target moves.
     */
    private transient double rangedSequenceTargetX = 0.0;
    private transient double rangedSequenceTargetY = 0.0;
    private transient double rangedSequenceTargetZ = 0.0;
    /** Active sequence mode (BURST / RAIN / CIRCLE); null when idle. */
    private transient String rangedSequenceMode = null;
    /**
     * Next ring slot to fire, counting up from 0 toward rangedSequenceCircleTotal.
     */
    private transient int rangedSequenceCircleIndex = 0;
    private transient int rangedSequenceCircleTotal = 0;
    /**
     * Reset to 6 at each CIRCLE start and clamped when firing, so this default is an upper guess,
     * not a guaranteed radius.
     */
    private transient float rangedSequenceCircleRadius = 6.0f;
    /**
     * Random start angle set per CIRCLE sequence, so the ring's orientation changes between
     * volleys.
     */
    private transient float rangedSequenceCircleStartRad = 0.0f;

    /** Current attack target UUID. */
    private UUID attackTargetUUID = null;

    /**
     * Parses the fire mode, builds a horizontal forward direction and a muzzle point, then
     * dispatches on the mode; only SINGLE, SPREAD and ARC use the muzzle computed here.
     */
    private void fireRangedAttack(ServerLevel server, UnitData unit, double targetPosX, double targetPosY, double targetPosZ) {
        if (server == null || unit == null || !unit.rangedEnabled) return;

        // The mode is trimmed and upper-cased, so " spread " becomes "SPREAD"; null, empty or
        // unknown strings all end in the default single shot.
        String mode = unit.projectileFireMode != null && !unit.projectileFireMode.isEmpty()
                ? unit.projectileFireMode.trim().toUpperCase() : "SINGLE";

        // Muzzle/spawn position: start near eye height, slightly forward to avoid spawning inside self.
        Vec3 baseFrom = new Vec3(this.m_20185_(), this.m_20188_() - 0.1, this.m_20189_());
        Vec3 baseTo = new Vec3(targetPosX, targetPosY, targetPosZ);
        // The direction toward the target is flattened to the horizontal plane, so the muzzle is
        // pushed forward and not up or down.
        Vec3 baseDir = baseTo.m_82546_(baseFrom);
        Vec3 baseFlat = new Vec3(baseDir.f_82479_, 0.0, baseDir.f_82481_);
        // If the target is almost straight above or below, the flat vector is near zero and the
        // entity's own facing, flattened, is used instead.
        Vec3 forward = (baseFlat.m_82556_() > 1.0E-6) ? baseFlat.m_82541_() : new Vec3(this.m_20154_().f_82479_, 0.0, this.m_20154_().f_82481_);
        // If the facing is also vertical, +Z is the last-resort forward direction.
        if (forward.m_82556_() < 1.0E-6) {
            forward = new Vec3(0.0, 0.0, 1.0);
        } else {
            // Normalizes the facing fallback; the branch that came from the target is already unit
            // length, so it stays unchanged.
            forward = forward.m_82541_();
        }
        // Puts the muzzle 0.6 blocks forward at eye height minus 0.1.
        Vec3 fromPos = baseFrom.m_82549_(forward.m_82490_(0.6));
        double fromX = fromPos.f_82479_;
        double fromY = fromPos.f_82480_;
        double fromZ = fromPos.f_82481_;

        // Use launch offset only when it is explicitly set (non-zero). Otherwise keep the default eye-height spawn.
        // Apply unit scale to the offset so bigger scales compensate the larger model.
        float loX = unit.projectileLaunchOffsetX;
        float loY = unit.projectileLaunchOffsetY;
        float loZ = unit.projectileLaunchOffsetZ;
        // Any non-zero offset replaces the whole eye-height muzzle, and Y is then measured from
        // the feet, not from the eyes.
        if (loX != 0.0f || loY != 0.0f || loZ != 0.0f) {
            // A scale of zero or less counts as 1 so the offset is never cancelled out or flipped.
            float sc = (unit.scale > 0.0f) ? unit.scale : 1.0f;
            float frontYawOffset = unit.frontYaw;
            // offset 是模型空間（Front=+Z），需要旋成世界空間。
            // m_146908_() 需要扣掉模型本身既有的 yaw 偏移。
            double yawRad = Math.toRadians(this.m_146908_() - frontYawOffset);
            // Forward and right unit vectors for the model-corrected yaw: at 0 degrees forward is
            // (0,0,1) and right is (1,0,0); at 90 degrees forward is (-1,0,0) and right is
            // (0,0,1).
            double fwX = -Math.sin(yawRad);
            double fwZ =  Math.cos(yawRad);
            double rtX =  Math.cos(yawRad);
            double rtZ =  Math.sin(yawRad);
            // Example: yaw 0, loZ 1, loX 0, scale 2 puts the muzzle at x unchanged and z plus 2.
            fromX = this.m_20185_() + (fwX * loZ * sc) + (rtX * loX * sc);
            fromY = this.m_20186_() + (loY * sc);
            fromZ = this.m_20189_() + (fwZ * loZ * sc) + (rtZ * loX * sc);
        }

        // One multiplier is read per call and shared by every projectile of this attack.
        float rangedMul = getLeaderTrainingRangedDamageMultiplier(server);

        // The sequence modes ignore fromX/fromY/fromZ; tickRangedSequence uses its own muzzle at
        // feet height plus 0.40.
        switch (mode) {
            case "BURST" -> {
                // 3-shot burst, aimed at initial target.
                startRangedSequence(server, "BURST", targetPosX, targetPosY, targetPosZ);
            }
            case "SPREAD" -> {
                // Clamps the spread count to 1..12, and a value of zero or less becomes 3.
                int count = unit.projectileSpreadCount;
                if (count <= 0) count = 3;
                if (count > 12) count = 12;
                // compute horizontal right vector
                Vec3 from = new Vec3(fromX, fromY, fromZ);
                Vec3 to = new Vec3(targetPosX, targetPosY, targetPosZ);
                Vec3 dir = to.m_82546_(from);
                Vec3 flat = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
                // With a target straight above or below there is no horizontal perpendicular, so
                // one plain shot is fired instead.
                if (flat.m_82556_() < 1.0E-6) {
                    MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit, fromX, fromY, fromZ, targetPosX, targetPosY, targetPosZ, 0.0f, rangedMul, 1.0f);
                    triggerMobCrafterAttackSwing();
                    return;
                }
                // Rotates the flat direction 90 degrees about Y to get the sideways axis along
                // which the fan spreads.
                Vec3 perp = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_).m_82541_();
                if (count == 1) {
                    MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit, fromX, fromY, fromZ, targetPosX, targetPosY, targetPosZ, 0.0f, rangedMul, 1.0f);
                    triggerMobCrafterAttackSwing();
                    return;
                }
                double stepOff = 0.8;
                // Offsets are centered on the aim line: count 3 gives target offsets -0.8, 0, 0.8
                // and muzzle offsets -0.2, 0, 0.2; count 4 gives -1.2, -0.4, 0.4, 1.2.
                double center = (count - 1) / 2.0;
                for (int i = 0; i < count; i++) {
                    double off = (i - center) * stepOff;
                    double muzzleOff = off * 0.25;
                    MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this,
                            unit,
                            fromX + perp.f_82479_ * muzzleOff,
                            fromY,
                            fromZ + perp.f_82481_ * muzzleOff,
                            targetPosX + perp.f_82479_ * off,
                            targetPosY,
                            targetPosZ + perp.f_82481_ * off,
                            0.0f,
                            rangedMul,
                            1.0f
                    );
                }
                // A single swing is shown per volley, whatever the projectile count.
                triggerMobCrafterAttackSwing();
            }
            case "ARC" -> {
                // Arc: aim 4 blocks above the target.
                double aimY = targetPosY + 4.0;
                MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit, fromX, fromY, fromZ, targetPosX, aimY, targetPosZ, 0.03f, rangedMul, 1.0f);
                triggerMobCrafterAttackSwing();
            }
            case "RAIN" -> {
                // 5 projectiles dropped from above the target.
                startRangedSequence(server, "RAIN", targetPosX, targetPosY, targetPosZ);
            }
            case "CIRCLE" -> {
                // 12 shots evenly in a ring around the unit.
                startRangedSequence(server, "CIRCLE", targetPosX, targetPosY, targetPosZ);
            }
            default -> {
                // SINGLE
                MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit, fromX, fromY, fromZ, targetPosX, targetPosY, targetPosZ, 0.0f, rangedMul, 1.0f);
                triggerMobCrafterAttackSwing();
            }
        }
    }

    /**
     * Records mode, target and shot count, then fires the first shot in the same call; later shots
     * rely on further calls to tickRangedSequence.
     */
    private void startRangedSequence(ServerLevel server, String mode, double targetPosX, double targetPosY, double targetPosZ) {
        if (server == null) return;
        long now = server.m_46467_();
        // Do not override an active sequence.
        if (rangedSequenceShotsRemaining > 0) return;

        rangedSequenceMode = mode;
        rangedSequenceTargetX = targetPosX;
        rangedSequenceTargetY = targetPosY;
        rangedSequenceTargetZ = targetPosZ;
        rangedSequenceStartTick = now;
        // Setting the next shot to now lets the immediate tick call below pass its time check.
        rangedSequenceNextShotTick = now;

        if ("RAIN".equals(mode)) {
            rangedSequenceShotsRemaining = 5;
        } else if ("CIRCLE".equals(mode)) {
            rangedSequenceCircleIndex = 0;
            rangedSequenceCircleTotal = 12;
            // Random angle in [0, 2π) taken from the entity's random source.
            rangedSequenceCircleStartRad = (float) (this.f_19796_.m_188500_() * (Math.PI * 2.0));
            rangedSequenceCircleRadius = 6.0f;
            // Each ring slot is one shot, so 12 shots go around the full circle.
            rangedSequenceShotsRemaining = rangedSequenceCircleTotal;
        } else {
            // BURST and fallback
            rangedSequenceShotsRemaining = 3;
        }

        // Fire first shot immediately.
        tickRangedSequence(server);
    }

    /**
     * Fires at most one shot per call, reschedules the next one, and clears the mode when the
     * shots run out.
     */
    private void tickRangedSequence(ServerLevel server) {
        if (server == null) return;
        if (rangedSequenceShotsRemaining <= 0 || rangedSequenceMode == null) return;

        long now = server.m_46467_();
        // Returning here leaves the sequence untouched, so the shot happens on a later call.
        if (now < rangedSequenceNextShotTick) return;

        // Safety timeout to avoid permanent stalls.
        if (now - rangedSequenceStartTick > 80) {
            rangedSequenceShotsRemaining = 0;
            rangedSequenceMode = null;
            return;
        }

        UnitData unit = getUnitData();
        // If the unit config vanishes or ranged is turned off mid-sequence, the remaining shots
        // are cancelled.
        if (unit == null || !unit.rangedEnabled) {
            rangedSequenceShotsRemaining = 0;
            rangedSequenceMode = null;
            return;
        }

        // Sequence shots ignore launch offsets and scale and always start at the entity position.
        double fromX = this.m_20185_();
        // Fixed muzzle height above the feet.
        double fromY = this.m_20186_() + 0.40;
        double fromZ = this.m_20189_();

        float rangedMul = getLeaderTrainingRangedDamageMultiplier(server);

        String mode = rangedSequenceMode;
        if ("RAIN".equals(mode)) {
            // Rain: random spread around target, dropping from above.
            double tx = rangedSequenceTargetX;
            double ty = rangedSequenceTargetY;
            double tz = rangedSequenceTargetZ;
            double spread = 3.0;
            // A spread of 3 puts each drop point within ±1.5 blocks of the target on X and Z.
            double fx = tx + (this.f_19796_.m_188500_() - 0.5) * spread;
            double fz = tz + (this.f_19796_.m_188500_() - 0.5) * spread;
            double fy = ty + 10.0;

            // Spawned 10 blocks above a random point near the target and aimed at the target.
            MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit, fx, fy, fz, tx, ty, tz, 0.0f, rangedMul, 1.0f);
            triggerMobCrafterAttackSwing();

            rangedSequenceShotsRemaining--;
            rangedSequenceNextShotTick = now + 4; // ~5 volleys / 20 ticks
        } else if ("CIRCLE".equals(mode)) {
            // Falls back to 12 so the angle division below never divides by zero.
            int total = (rangedSequenceCircleTotal > 0) ? rangedSequenceCircleTotal : 12;
            int idx = rangedSequenceCircleIndex;
            float start = rangedSequenceCircleStartRad;
            float radius = rangedSequenceCircleRadius;
            float range = (unit.rangedAttackRange > 0.0f) ? unit.rangedAttackRange : 16.0f;
            // Example: a range of 5 clamps the radius to [2, 5], so 6 becomes 5; a range of 0 or
            // less counts as 16, the cap is 8, and 6 stays 6.
            radius = Mth.m_14036_(radius, 2.0f, Math.min(8.0f, range));

            // Slots are spaced evenly: idx 3 of 12 lies at start + π/2.
            double ang = start + (Math.PI * 2.0) * (idx / (double) total);
            double tx = fromX + Math.cos(ang) * radius;
            double tz = fromZ + Math.sin(ang) * radius;
            // Aiming at muzzle height makes the ring shots fly level and outward.
            double ty = fromY;
            MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit, fromX, fromY, fromZ, tx, ty, tz, 0.0f, rangedMul, 1.0f);
            triggerMobCrafterAttackSwing();

            rangedSequenceCircleIndex = idx + 1;
            rangedSequenceShotsRemaining--;
            rangedSequenceNextShotTick = now + 2; // per-shot rate limit
        } else {
            // BURST: one shot every 3 ticks.
            MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit, fromX, fromY, fromZ, rangedSequenceTargetX, rangedSequenceTargetY, rangedSequenceTargetZ, 0.0f, rangedMul, 1.0f);
            triggerMobCrafterAttackSwing();

            rangedSequenceShotsRemaining--;
            rangedSequenceNextShotTick = now + 3;
        }

        // A null mode marks the sequence as idle, which the early-return guard checks.
        if (rangedSequenceShotsRemaining <= 0) {
            rangedSequenceMode = null;
        }
    }

    // ==================== Special Abilities (UnitData.specialAbilities) ====================

    private void tickSpecialAbilities(ServerLevel server) {
        // Leader abilities come from the training record; if there is none, the unit's default
        // list is used.
        List<AbilityData> abilities = null;
        Map<String, Integer> leaderAbilityPerkLevels = null;

        // Prefer leader record abilities
        if (isSquadLeader() && ownerUUID != null) {
            // Any failure in the saved-data lookup is swallowed, leaving abilities null so the
            // unit defaults apply.
            try {
                LeaderTrainingSavedData saved = LeaderTrainingSavedData.get(server);
                LeaderTrainingRecord rec = saved.get(ownerUUID, squadId);
                if (rec != null) {
                    // A record with an empty list is non-null, so there is no fallback and the
                    // method returns at the isEmpty check.
                    abilities = rec.specialAbilities;
                    leaderAbilityPerkLevels = rec.perkLevels;
                }
            } catch (Exception ignored) {}
        }

        // Fallback to unit default abilities
        if (abilities == null) {
            UnitData data = getUnitData();
            if (data == null) return;
            abilities = data.specialAbilities;
        }

        if (abilities == null || abilities.isEmpty()) return;

        // Without perk levels every ability is active; with them, e.g. 4 abilities and 2 unlocked
        // slots, only indices 0 and 1 are considered.
        int unlockedAbilitySlots = leaderAbilityPerkLevels == null
                ? abilities.size()
                : Math.min(abilities.size(), LeaderAbilityUnlocks.getUnlockedSlotCount(leaderAbilityPerkLevels));
        if (unlockedAbilitySlots <= 0) return;

        long now = server.m_46467_();

        // Initialize spawn time
        if (abilitySpawnGameTime < 0) abilitySpawnGameTime = now;

        // Decay boost expiry
        if (abilityBoostUntilTick > 0 && now > abilityBoostUntilTick) {
            abilityBoostDamageMulti = 1.0f;
            abilityBoostSpeedMulti = 1.0f;
            abilityBoostUntilTick = -1;
        }

        // Cleanup summoned entities despawn timer
        for (AbilityData ability : abilities) {
            if (ability == null) continue;
            AbilityEffectType eff = ability.getEffectTypeEnum();
            if (!isTrackedSummonAbility(eff)) continue;
            List<Integer> ids = pruneTrackedSummonedEntities(server, ability.abilityId);
            if (ids == null || ids.isEmpty()) continue;
            int despawn = ability.summonReturnTicks;
            // A return time of zero or less keeps summons until they die or unload.
            if (despawn <= 0) continue;
            Long spawnedAt = abilitySpawnedAtTick.get(ability.abilityId);
            if (spawnedAt == null) continue;
            // Example: summoned at tick 1000 with a return time of 600, they are discarded from
            // tick 1600 onward.
            if (now - spawnedAt >= despawn) {
                Iterator<Integer> it = ids.iterator();
                while (it.hasNext()) {
                    int eid = it.next();
                    Entity e = server.m_6815_(eid);
                    // Only live entities are discarded; the id is removed from the list either
                    // way.
                    if (e != null && e.m_6084_()) e.m_146870_();
                    it.remove();
                }
                // Dropping both entries frees the slot for a fresh summon once its cooldown
                // allows.
                abilitySummonedEntityIds.remove(ability.abilityId);
                abilitySpawnedAtTick.remove(ability.abilityId);
            }
        }

        for (int index = 0; index < unlockedAbilitySlots; index++) {
            AbilityData ability = abilities.get(index);
            if (ability == null) continue;
            // Runs before abilityId is used as a key in the cooldown and summon maps.
            ability.ensureId();
            // Leaders also need the ability's effect type unlocked, not just its slot.
            if (leaderAbilityPerkLevels != null
                    && !LeaderAbilityUnlocks.isEffectUnlocked(leaderAbilityPerkLevels, ability.effectType)) {
                continue;
            }

            Long nextUsable = abilityNextUsableTick.get(ability.abilityId);
            if (nextUsable != null && now < nextUsable) continue;

            // A summon ability will not fire again while any of its earlier summons is still
            // alive.
            if (isTrackedSummonAbility(ability.getEffectTypeEnum())) {
                List<Integer> existing = pruneTrackedSummonedEntities(server, ability.abilityId);
                if (existing != null && !existing.isEmpty()) continue;
            }

            if (checkAbilityTrigger(ability, server, now)) {
                activateAbility(ability, server, now);
                // The cooldown is at least one tick: a cooldown of 0 makes the ability usable
                // again on the next tick.
                abilityNextUsableTick.put(ability.abilityId, now + Math.max(1, ability.cooldownTicks));
            }
        }
    }

    /**
     * Returns whether the ability's trigger condition holds right now; an unknown or null trigger
     * never fires.
     */
    private boolean checkAbilityTrigger(AbilityData ability, ServerLevel server, long now) {
        AbilityTriggerType trigger = ability.getTriggerTypeEnum();
        if (trigger == null) return false;
        return switch (trigger) {
            case HP_BELOW -> {
                float maxHp = this.m_21233_();
                if (maxHp <= 0) yield false;
                // Example: 10 of 40 health gives 0.25, which fires when triggerValue is 0.3.
                float ratio = this.m_21223_() / maxHp;
                yield ratio < ability.triggerValue;
            }
            case ENEMY_COUNT_ABOVE -> {
                long count = getCachedNearbyEnemyCount(server);
                // The cast drops any fraction, so 2.9 acts as 2 and two nearby enemies are enough.
                yield count >= (long) ability.triggerValue;
            }
            case IN_COMBAT -> attackTargetUUID != null || this.m_21188_() != null;
            case TIME_ELAPSED -> {
                long elapsed = now - abilitySpawnGameTime;
                // triggerValue is in seconds at 20 ticks each: 3.5 means 70 ticks after
                // abilitySpawnGameTime.
                yield elapsed >= (long) (ability.triggerValue * 20.0);
            }
            case LEADER_DISTANCE -> {
                if (ownerUUID == null) yield false;
                // The owner is looked up in this level by UUID; if it is not found, the trigger is
                // false.
                LivingEntity owner = server.m_46003_(ownerUUID);
                if (owner == null) yield false;
                double dist = this.m_20270_(owner);
                yield dist >= ability.triggerValue;
            }
            default -> false;
        };
    }

    /**
     * Counts valid targets in the bounding box grown by 16 blocks, caching the result for the
     * current game tick so several abilities share one scan.
     */
    private long getCachedNearbyEnemyCount(ServerLevel server) {
        if (server == null) return 0;
        long now = server.m_46467_();
        if (cachedNearbyEnemyCountTick == now) return cachedNearbyEnemyCount;
        UnitData unit = getUnitData();
        double radius = 16.0;
        cachedNearbyEnemyCount = server.m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(radius),
                e -> isValidTarget(e, unit)).size();
        cachedNearbyEnemyCountTick = now;
        return cachedNearbyEnemyCount;
    }

    /**
     * Both summon types share one routine, which tells them apart by effect type; effects not
     * listed do nothing.
     */
    private void activateAbility(AbilityData ability, ServerLevel server, long now) {
        AbilityEffectType eff = ability.getEffectTypeEnum();
        if (eff == null) return;
        switch (eff) {
            case SUMMON_UNIT -> activateAbilitySummonUnit(ability, server, now);
            case SUBORDINATE_SUMMON -> activateAbilitySummonUnit(ability, server, now);
            case BURST_BOOST -> activateAbilityBurstBoost(ability, server, now);
            case DEFENSIVE_FIELD -> activateAbilityDefensiveField(ability, server, now);
            case EMERGENCY_EVASION -> activateAbilityEmergencyEvasion(server);
            case COMMAND_AURA -> activateAbilityCommandAura(ability, server, now);
            default -> {
            }
        }
    }

    // ==================== Summon / Boost ====================

    private void activateAbilitySummonUnit(AbilityData ability, ServerLevel server, long now) {
        // A blank id summons nothing, yet the caller still starts the cooldown.
        if (ability.summonUnitId == null || ability.summonUnitId.isBlank()) return;

        String uid = ability.summonUnitId.trim();
        // Ids longer than 256 characters are rejected before the config loader is called.
        if (uid.length() > 256) return;
        UnitData summonData;
        try {
            summonData = UnitConfigLoader.loadUnit(uid);
        } catch (Exception e) {
            // 配置錯誤時不阻塞 tick
            return;
        }
        if (summonData == null) return;

        boolean subordinateSummon = ability.getEffectTypeEnum() == AbilityEffectType.SUBORDINATE_SUMMON;
        // A subordinate summon always brings one unit; otherwise the count is clamped to 1..4, so
        // 0 becomes 1 and 9 becomes 4.
        int count = subordinateSummon ? 1 : Math.max(1, Math.min(ability.summonCount, 4));
        List<Integer> ids = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // Units spread evenly on a 1.5-block circle: 4 units land at 0, 90, 180 and 270
            // degrees.
            double angle = 2.0 * Math.PI / count * i;
            double ox = Math.cos(angle) * 1.5;
            double oz = Math.sin(angle) * 1.5;
            BlockPos spawnPos = BlockPos.m_274561_(this.m_20185_() + ox, this.m_20186_(), this.m_20189_() + oz);
            StructureEntity spawned = MobCrafterAPI.summonUnit(server, spawnPos, summonData, ownerUUID);
            if (spawned != null) {
                // 召喚兵加入隊長所在小隊
                if (this.isSquadLeader() && this.squadId != 0L) {
                    spawned.setSquadId(this.squadId);
                    spawned.setCommander(false);
                    spawned.setSquadRole((byte) 1);
                    spawned.setCommanderUUID(this.m_20148_());
                    spawned.setCurrentCommand(this.getCurrentCommand());
                    spawned.setOrigin(this.getOrigin());
                    spawned.setAttackMoveTarget(this.getAttackMoveTarget());
                    // 再同步一次小隊 order
                    spawned.forceSyncSquadOrderFromSavedData(server);
                    // 再同步一次小隊行為
                    spawned.syncSquadBehaviorFromCommander();
                    // 確保 SavedData 已登錄該成員
                    try {
                        // Failure to register the member chunk is ignored so that spawning still
                        // completes.
                        SquadSavedData.get(server).tryUpdateMemberChunk(
                                this.squadId,
                                this.ownerUUID,
                                spawned.m_20148_(),
                                ChunkPos.m_151388_(spawned.m_20183_()));
                    } catch (Throwable ignored) {
                    }
                }
                // Numeric entity ids are tracked and resolved through the level later for pruning
                // and despawn.
                ids.add(spawned.m_19879_());
            }
        }
        // If nothing spawned, no tracking is recorded and the ability may retry after its
        // cooldown.
        if (!ids.isEmpty()) {
            abilitySummonedEntityIds.put(ability.abilityId, ids);
            abilitySpawnedAtTick.put(ability.abilityId, now);
        }
    }

    private boolean isTrackedSummonAbility(AbilityEffectType effectType) {
        return effectType == AbilityEffectType.SUMMON_UNIT
                || effectType == AbilityEffectType.SUBORDINATE_SUMMON;
    }

    /** Drop dead/unloaded summon ids so a slot does not stay blocked forever after despawn by other means. */
    private List<Integer> pruneTrackedSummonedEntities(ServerLevel server, String abilityId) {
        // Returns the still-live summon ids, or null when none remain, and clears both map entries
        // in the empty case.
        if (abilityId == null || abilityId.isBlank()) return null;
        List<Integer> ids = abilitySummonedEntityIds.get(abilityId);
        if (ids == null || ids.isEmpty()) {
            abilitySummonedEntityIds.remove(abilityId);
            abilitySpawnedAtTick.remove(abilityId);
            return null;
        }
        Iterator<Integer> it = ids.iterator();
        while (it.hasNext()) {
            Entity e = server.m_6815_(it.next());
            // Missing or dead entities are removed from the tracked list in place.
            if (e == null || !e.m_6084_()) {
                it.remove();
            }
        }
        if (ids.isEmpty()) {
            abilitySummonedEntityIds.remove(abilityId);
            abilitySpawnedAtTick.remove(abilityId);
            return null;
        }
        return ids;
    }

    private void activateAbilityBurstBoost(AbilityData ability, ServerLevel server, long now) {
        // Boosts never stack: an active 1.5 with a new 1.3 stays 1.5. Because the values start at
        // 1, a multiplier below 1 has no effect.
        abilityBoostDamageMulti = Math.max(abilityBoostDamageMulti, ability.boostDamageMultiplier);
        abilityBoostSpeedMulti = Math.max(abilityBoostSpeedMulti, ability.boostSpeedMultiplier);
        long duration = Math.max(1, ability.boostDurationTicks);
        // Expiry only moves later, so a shorter boost cannot cut an active one short.
        abilityBoostUntilTick = Math.max(abilityBoostUntilTick, now + duration);
    }

    // Per-ability cooldowns, keyed by abilityId.
    private transient final Map<String, Long> abilityNextUsableTick = new HashMap<>();
    /**
     * Entity ids of live summons per ability; an empty or absent list means the slot is free.
     */
    private transient final Map<String, List<Integer>> abilitySummonedEntityIds = new HashMap<>();
    /**
     * Tick of the last successful summon, used for the summonReturnTicks despawn.
     */
    private transient final Map<String, Long> abilitySpawnedAtTick = new HashMap<>();
    /**
     * -1 until tickSpecialAbilities first runs far enough to set it.
     */
    private transient long abilitySpawnGameTime = -1;
    private transient float abilityBoostDamageMulti = 1.0f;
    private transient float abilityBoostSpeedMulti = 1.0f;
    /**
     * -1 means no boost is active.
     */
    private transient long abilityBoostUntilTick = -1;

    /**
     * The start value can never equal a game tick, so the first count is always computed fresh.
     */
    private transient long cachedNearbyEnemyCountTick = Long.MIN_VALUE;
    private transient long cachedNearbyEnemyCount = 0;
}
