/*
 * StructureEntity is a pathfinding mob whose size, speed, behaviour and combat rules come from its
 * UnitData and from server config. Several steps decide whether it may damage a target. Target
 * scanning reuses a cached UUID and backs off when nothing is found. Units push apart when they
 * overlap. Movement tries path navigation first and falls back to direct collision moves. Speed
 * and damage are scaled by leader-training records and ability buffs. The two navigation helpers
 * share one set of repath fields, so a path set by either one throttles the other. Nested jump and
 * move controls check for headroom and jump after hitting a wall.
 */
package net.mcreator.mobcrafter.entity;

import java.util.List;
import java.util.UUID;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StructureEntity extends PathfinderMob {

    /**
     * The checks run in a fixed order, and the first refusal wins. A passive unit never deals
     * damage. With PvP off, players are immune unless the unit counts as PvE-hostile. With
     * friendly fire off, allies are immune. A non-hostile unit holding a stay command never hits a
     * player. Otherwise it only hits a player that is a declared enemy or an aggressor. A null
     * target, or one failing m_6084_, is always refused.
     */
    private boolean canDealCombatDamageTo(LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;

        UnitData unit = this.getUnitData();

        // This is computed before the passive check because both player rules below depend on it.
        boolean thisIsHostileToPlayers = isPveHostileToPlayers(unit);
        if (unit != null && unit.behavior != null && unit.behavior.equalsIgnoreCase("passive")) {
            return false;
        }

        if (!MobCrafterServerConfig.PVP_ENABLED.get() && target instanceof Player && !thisIsHostileToPlayers) {
            return false;
        }

        if (!MobCrafterServerConfig.FRIENDLY_FIRE_ENABLED.get() && isAlly(target, unit)) {
            return false;
        }

        if (target instanceof Player p && !thisIsHostileToPlayers) {
            if (isStayCommand()) {
                return false;
            }
            if (!isDeclaredEnemyPlayer(p) && !isPlayerAggressor(p)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The full-scan interval starts at 10 ticks, doubles on each empty scan up to 40, and resets
     * to 10 when a target is found.
     */
    private int autoTargetScanCooldownTicks = 10;
    private long nextAutoTargetScanTick = 0L;
    private UUID cachedAutoTargetUUID = null;

    /**
     * The cached target is revalidated first: it must still resolve, pass m_6084_, not be this
     * entity, pass isValidTarget and lie within radius. If it does, it is returned with no scan
     * and no cooldown check. Otherwise the cache is cleared and, once the cooldown has passed, a
     * box query picks the nearest valid candidate. Empty scans return null and lengthen the wait:
     * 10, then 20, then 40, then 40 again.
     */
    private LivingEntity scanNearestValidTarget(ServerLevel server, UnitData unit, double radius) {
        long now = server.m_46467_();
        if (cachedAutoTargetUUID != null) {
            Entity e = server.m_8791_(cachedAutoTargetUUID);
            if (e instanceof LivingEntity le
                    && le.m_6084_()
                    && le.m_19879_() != this.m_19879_()
                    && isValidTarget(le, unit)) {
                // Both sides are squared distances, so no square root is needed.
                double r2 = radius * radius;
                if (this.m_20280_(le) <= r2) {
                    return le;
                }
            }
            cachedAutoTargetUUID = null;
        }
        if (now < nextAutoTargetScanTick) return null;
        // The next scan is scheduled before querying, so a found target and an empty result both
        // wait the current interval before the next full scan.
        nextAutoTargetScanTick = now + autoTargetScanCooldownTicks;

        // The query box is the bounding box grown by radius on every side. A candidate in a corner
        // can therefore be farther than radius, and the next call's cached-target check then drops
        // it by the radius test.
        AABB box = this.m_20191_().m_82400_(radius);
        List<LivingEntity> candidates = server.m_6443_(LivingEntity.class, box, e -> isValidTarget(e, unit));
        if (candidates.isEmpty()) {
            if (autoTargetScanCooldownTicks < 40) {
                autoTargetScanCooldownTicks = Math.min(40, autoTargetScanCooldownTicks * 2);
            }
            return null;
        }

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity le : candidates) {
            double d = this.m_20280_(le);
            if (d < bestDist) {
                bestDist = d;
                best = le;
            }
        }
        // Remembering the winner lets later calls skip the box query while it stays valid.
        if (best != null) {
            cachedAutoTargetUUID = best.m_20148_();
            autoTargetScanCooldownTicks = 10;
        }
        return best;
    }

    private long nextSeparationTick = 0L;

    /**
     * This runs only on a server level with an active player nearby, only when m_6094_ is true,
     * never while following, and at most once per throttle window. Every other unit whose position
     * is near this box contributes an inverse-square push of 0.02 divided by squared distance
     * along the direction away from it. At 0.5 blocks apart the push is 0.08; at 1 block it is
     * 0.02.
     */
    private void separateFromOtherUnits() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (!hasNearbyActivePlayer(serverLevel)) return;
        if (!this.m_6094_()) return;
        long now = serverLevel.m_46467_();
        if (now < nextSeparationTick) return;

        String cmd = getEffectiveCommandForAi();
        boolean following = "follow".equalsIgnoreCase(cmd) || "follow_aggressive".equalsIgnoreCase(cmd);
        if (following) return;

        AABB box = this.m_20191_().m_82400_(0.5);
        java.util.List<StructureEntity> list = serverLevel.m_6443_(StructureEntity.class, box, e -> e != this);
        // With no neighbours the next check waits 20 ticks; with neighbours it runs again after 5.
        if (list.isEmpty()) {
            nextSeparationTick = now + 20;
            return;
        }
        nextSeparationTick = now + 5;

        Vec3 push = Vec3.f_82478_;
        Vec3 pos = this.m_20182_();
        for (StructureEntity other : list) {
            Vec3 diff = pos.m_82546_(other.m_20182_());
            double distSq = diff.m_82556_();
            // Nearly coincident units have no usable direction, so a random horizontal offset of
            // up to 0.05 per axis gives the push a direction.
            if (distSq < 1.0E-4) {
                diff = new Vec3((this.f_19796_.m_188500_() - 0.5) * 0.1, 0.0, (this.f_19796_.m_188500_() - 0.5) * 0.1);
                distSq = diff.m_82556_();
            }
            double strength = 0.02 / distSq;
            push = push.m_82549_(diff.m_82541_().m_82490_(strength));
        }

        if (push.m_82556_() > 0.0) {
            this.m_6478_(MoverType.SELF, push);
        }
    }

    /**
     * When true and an override position is passed, tryNavigateTowardsEntity follows a held
     * snapshot of that position instead of the entity.
     */
    private boolean navTargetIsDynamic = false;

    /**
     * Ground units try path navigation first; if that returns false they take a direct step of
     * effectiveSpeed along the horizontal direction and try to climb, sidestep or unstick when
     * blocked. Other movement types move in a straight 3D line through m_6478_. Both branches stop
     * once within desiredDistance.
     */
    private void moveTowards(Vec3 target, double speed, double desiredDistance) {
        Vec3 pos = this.m_20182_();
        Vec3 delta = target.m_82546_(pos);

        UnitData unit = this.getUnitData();
        String movementType = (unit != null) ? unit.movementType : null;
        boolean groundMode = (movementType != null && movementType.equalsIgnoreCase("ground"));

        // The speed is scaled once here; tryNavigateTowards uses the value as given, so it is not
        // scaled twice.
        double effectiveSpeed = computeEffectiveSpeed(speed);

        if (groundMode) {
            if (tryNavigateTowards(target, effectiveSpeed, desiredDistance)) {
                return;
            }

            double dx = delta.f_82479_;
            double dz = delta.f_82481_;
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);

            if (horizontalDist < desiredDistance) {
                return;
            }
            if (horizontalDist < 1.0E-4) {
                return;
            }

            double stepX = dx / horizontalDist * effectiveSpeed;
            double stepZ = dz / horizontalDist * effectiveSpeed;

            // This turns the step direction into a facing angle in degrees, so the body faces the
            // way it moves.
            float yaw = (float) (Mth.m_14136_(-stepX, stepZ) * (180.0 / Math.PI));
            this.m_146922_(yaw);

            boolean wasOnGround = this.m_20096_();
            this.m_6478_(MoverType.SELF, new Vec3(stepX, 0.0, stepZ));

            boolean hitWall = this.f_19862_;
            // Step-up: when blocked on the ground, the unit moves up 1.05 and retries the
            // horizontal step. The wall only counts as cleared if the unit actually rose more than
            // 0.01.
            if (hitWall && wasOnGround) {
                double prevY = this.m_20186_();
                this.m_6478_(MoverType.SELF, new Vec3(0.0, 1.05, 0.0));
                if (this.m_20186_() > prevY + 0.01) {
                    this.m_6478_(MoverType.SELF, new Vec3(stepX, 0.0, stepZ));
                    hitWall = false;
                }
            }

            // Still blocked: the unit sidesteps at right angles to the step, at 40% of its length.
            // A step of (0.2, 0) gives a sidestep of (0, -0.08).
            if (hitWall && wasOnGround) {
                this.m_6478_(MoverType.SELF, new Vec3(stepZ * 0.4, 0.0, -stepX * 0.4));
            }

            // Every 10 ticks on the server, a unit that is blocked or has a squared velocity under
            // 0.0004 (speed below 0.02) is shoved max(1, width) blocks in a random horizontal
            // direction.
            if (this.m_9236_() instanceof ServerLevel && (this.f_19797_ % 10) == 0) {
                Vec3 vel = this.m_20184_();
                boolean stuck = vel.m_82556_() < 0.0004;
                if (hitWall || stuck) {
                    double angle = this.f_19796_.m_188500_() * (Math.PI * 2);
                    double r = Math.max(1.0, this.m_20205_());
                    double offX = Math.cos(angle) * r;
                    double offZ = Math.sin(angle) * r;
                    this.m_6478_(MoverType.SELF, new Vec3(offX, 0.0, offZ));
                }
            }
        } else {
            // This uses the full 3D distance, so non-ground units also close the vertical gap.
            double dist = delta.m_82553_();

            if (dist < desiredDistance) {
                return;
            }
            if (dist < 1.0E-4) {
                return;
            }

            Vec3 step = delta.m_82541_().m_82490_(effectiveSpeed);

            double dx = step.f_82479_;
            double dz = step.f_82481_;
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);
            // Facing changes only when the step has a horizontal part, so purely vertical moves
            // keep the current yaw.
            if (horizontalDist >= 1.0E-4) {
                float yaw = (float) (Mth.m_14136_(-dx, dz) * (180.0 / Math.PI));
                this.m_146922_(yaw);
            }

            this.m_6478_(MoverType.SELF, step);
        }
    }

    /**
     * The base speed is scaled by movementSpeed / 0.25, where 0.25 is the default from
     * createAttributes; movementSpeed 0.5 doubles it. Only on the server, for a squad leader with
     * an owner, the training record's speed and perk multipliers are applied. Any failure while
     * reading the record leaves the speed as it was. The ability buff is applied last.
     */
    private double computeEffectiveSpeed(double speed) {
        UnitData unit = this.getUnitData();

        if (unit != null && unit.movementSpeed > 0) {
            double base = 0.25;
            speed *= (unit.movementSpeed / base);
        }

        if (!this.m_9236_().f_46443_ && this.isSquadLeader() && this.getOwnerUUID() != null) {
            if (this.m_9236_() instanceof ServerLevel server) {
                try {
                    net.mcreator.mobcrafter.training.LeaderTrainingRecord rec =
                            net.mcreator.mobcrafter.training.LeaderTrainingSavedData.get(server)
                                    .get(this.getOwnerUUID(), this.getSquadId());
                    if (rec != null) {
                        speed *= rec.getSpeedMultiplier();
                        speed *= net.mcreator.mobcrafter.training.LeaderPerk.speedMultiplierFromLevels(rec.perkLevels);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Ability speed buff (1.0 = off)
        if (this.abilityBoostSpeedMulti != 1.0f) {
            speed *= this.abilityBoostSpeedMulti;
        }
        return speed;
    }

    // Transient hitbox level of detail and ability damage/speed buffs (1.0 = off).
    private transient byte hitboxLod = 0;
    private transient float abilityBoostDamageMulti = 1.0f;
    private transient float abilityBoostSpeedMulti = 1.0f;

    /**
     * With no server level only the ability buff applies. Training needs a leader with an owner
     * and a non-zero squad id. A failed lookup leaves the base at 1. A record multiplier of 1.2,
     * perks of 1.1 and a buff of 1.5 give 1.98.
     */
    private float getLeaderTrainingMeleeDamageMultiplier(net.minecraft.server.level.ServerLevel server) {
        if (server == null) return this.abilityBoostDamageMulti;
        float base = 1f;
        if (this.isSquadLeader() && this.getOwnerUUID() != null && this.getSquadId() != 0L) {
            try {
                net.mcreator.mobcrafter.training.LeaderTrainingRecord rec =
                        net.mcreator.mobcrafter.training.LeaderTrainingSavedData.get(server)
                                .get(this.getOwnerUUID(), this.getSquadId());
                if (rec != null) {
                    base = rec.getMeleeDamageMultiplier()
                            * net.mcreator.mobcrafter.training.LeaderPerk.meleeMultiplierFromLevels(rec.perkLevels);
                }
            } catch (Throwable ignored) {
            }
        }
        return base * this.abilityBoostDamageMulti;
    }

    /**
     * Unlike the melee multiplier, this never includes the ability damage buff. It returns 1
     * whenever a requirement is missing or the lookup throws.
     */
    private float getLeaderTrainingRangedDamageMultiplier(net.minecraft.server.level.ServerLevel server) {
        if (server == null) return 1f;
        if (!this.isSquadLeader()) return 1f;
        if (this.getOwnerUUID() == null || this.getSquadId() == 0L) return 1f;
        try {
            net.mcreator.mobcrafter.training.LeaderTrainingRecord rec =
                    net.mcreator.mobcrafter.training.LeaderTrainingSavedData.get(server)
                            .get(this.getOwnerUUID(), this.getSquadId());
            if (rec == null) return 1f;
            return rec.getRangedDamageMultiplier()
                    * net.mcreator.mobcrafter.training.LeaderPerk.rangedMultiplierFromLevels(rec.perkLevels);
        } catch (Throwable ignored) {
            return 1f;
        }
    }

    /**
     * The slot is derived only from this entity's UUID, so each unit keeps the same place around
     * the owner every tick without any shared state. The ring (0 to 2) and a jitter set the
     * radius; the max keeps only outward jitter, up to 0.45. The slot count is the circumference
     * over the arc spacing, clamped to 6 to 32. With width 0.6, desired 3, no jitter and ring 1:
     * pad 0.9, ringStep 1.75, radius 5.65, floor(35.5 / 2) = 17 slots. The target height is the
     * owner's Y.
     */
    private Vec3 computeFollowSlot(LivingEntity owner, double desiredDistance) {
        if (owner == null) return this.m_20182_();

        java.util.UUID id = this.m_20148_();
        long seed = id.getLeastSignificantBits() ^ id.getMostSignificantBits();

        // These 16 bits of the seed give a value from 0 to 1.
        double v01 = ((seed >>> 32) & 0xFFFFL) / 65535.0;
        double radialJitter = (v01 - 0.5) * 0.9;

        int ring = (int) Math.floorMod(seed, 3L);

        double bbWidth = Math.max(0.6, this.m_20205_());
        double pad = Math.max(0.9, bbWidth * 0.35);
        double ringStep = Math.max(1.75, bbWidth * 0.65);

        double baseRadius = Math.max(desiredDistance + pad, desiredDistance + pad + radialJitter);
        double radius = baseRadius + ring * ringStep;

        double arcSpacing = Math.max(2.0, bbWidth * 1.35);
        int slots = (int) Mth.m_14008_(Math.floor((Math.PI * 2.0) * radius / arcSpacing), 6.0, 32.0);

        // Mixing the seed again keeps the slot index from simply following the ring choice, since
        // both come from one seed.
        long idxSeed = (seed * -7046029254386353131L) ^ (seed >>> 33);
        int slotIndex = (int) Math.floorMod(idxSeed, (long) slots);

        double angle = ((Math.PI * 2.0) * slotIndex) / slots;
        // Each ring is turned a further π/16 so units on neighbouring rings do not line up.
        angle += ring * (Math.PI / 16.0);

        double tx = owner.m_20185_() + Math.cos(angle) * radius;
        double tz = owner.m_20189_() + Math.sin(angle) * radius;
        return new Vec3(tx, owner.m_20186_(), tz);
    }

    /**
     * This returns false, so the caller falls back to direct moves, when the target is missing or
     * fails m_6084_, the unit is 2.25 wide or more, there is no navigation, or no path can be set.
     * It returns true when already within range (navigation is stopped), when the current path is
     * kept, or when a new path is set.
     */
    private boolean tryNavigateTowardsEntity(LivingEntity targetEntity, Vec3 dynamicTargetOverride, double speed, double desiredDistance) {
        if (targetEntity == null || !targetEntity.m_6084_()) return false;
        double bbWidthForNav = Math.max(0.0, this.m_20205_());
        if (bbWidthForNav >= 2.25) return false;

        PathNavigation nav;
        try {
            nav = this.m_21573_();
        } catch (Throwable t) {
            return false;
        }
        if (nav == null) return false;

        long now = this.m_9236_().m_46467_();

        Vec3 targetPos = (navTargetIsDynamic && dynamicTargetOverride != null)
                ? dynamicTargetOverride
                : new Vec3(targetEntity.m_20185_(), targetEntity.m_20186_(), targetEntity.m_20189_());

        // A dynamic target is replaced by a held snapshot. The snapshot refreshes when there is
        // none yet, its hold has expired, or the target has moved more than snapDist away (1.6 for
        // width 0.6). Wider units hold longer: 10, 14 or 18 ticks. The snapshot's Y is this unit's
        // own height, not the target's.
        if (navTargetIsDynamic && dynamicTargetOverride != null) {
            double bbWidth = Math.max(0.6, this.m_20205_());
            double snapDist = Math.max(1.6, bbWidth * 0.9);
            double snapSq = snapDist * snapDist;

            boolean needUpdate = Double.isNaN(followNavSnapshotX)
                    || now >= followNavSnapshotNextUpdateTick;

            if (!needUpdate) {
                double sdx = targetPos.f_82479_ - followNavSnapshotX;
                double sdz = targetPos.f_82481_ - followNavSnapshotZ;
                if (sdx * sdx + sdz * sdz > snapSq) {
                    needUpdate = true;
                }
            }

            if (needUpdate) {
                followNavSnapshotX = targetPos.f_82479_;
                followNavSnapshotY = this.m_20186_();
                followNavSnapshotZ = targetPos.f_82481_;

                long hold = 10L;
                if (bbWidth > 2.5) hold = 14L;
                if (bbWidth > 4.0) hold = 18L;
                followNavSnapshotNextUpdateTick = now + hold;
            }

            targetPos = new Vec3(followNavSnapshotX, followNavSnapshotY, followNavSnapshotZ);
        }

        double targetX = targetPos.f_82479_;
        double targetY = targetPos.f_82480_;
        double targetZ = targetPos.f_82481_;

        double dx = targetX - this.m_20185_();
        double dz = targetZ - this.m_20189_();
        double horizontalDistSq = dx * dx + dz * dz;
        double desiredSq = desiredDistance * desiredDistance;

        if (horizontalDistSq <= desiredSq) {
            nav.m_26573_();
            return true;
        }

        double attrSpeed;
        try {
            attrSpeed = Math.max(1.0E-4, this.m_21133_(Attributes.f_22279_));
        } catch (Throwable t) {
            attrSpeed = 0.25;
        }

        double effectiveSpeed = computeEffectiveSpeed(speed);
        // Navigation takes a multiple of the movement attribute, so absolute speed is divided by
        // it and clamped to 0.05 to 3. A speed of 0.35 over 0.25 gives 1.4.
        double navSpeed = effectiveSpeed / attrSpeed;
        if (navSpeed < 0.05) navSpeed = 0.05;
        if (navSpeed > 3.0) navSpeed = 3.0;

        // When navigation has finished, the start tick is recorded so that for the next 12 ticks
        // repaths wait at least 12 ticks.
        if (nav.m_26571_()) {
            followGroundNavStartTick = now;
        }

        // Distant targets repath often: every 2 ticks beyond 24 blocks, every 4 beyond 12, every
        // 20 closer. Slower navigation speeds raise the minimum interval.
        long repathInterval;
        if (horizontalDistSq > 24.0 * 24.0) repathInterval = 2L;
        else if (horizontalDistSq > 12.0 * 12.0) repathInterval = 4L;
        else repathInterval = 20L;

        if (navSpeed < 0.80) repathInterval = Math.max(repathInterval, 8L);
        if (navSpeed < 0.55) repathInterval = Math.max(repathInterval, 12L);
        if (navSpeed < 0.40) repathInterval = Math.max(repathInterval, 16L);

        if (followGroundNavStartTick >= 0L && (now - followGroundNavStartTick) < 12L) {
            repathInterval = Math.max(repathInterval, 12L);
        }

        // While a path is active and not yet due, it is kept unless the target moved past an
        // ignore radius. That radius is 1.5, 1.8 below speed 0.80 and 2.0 below 0.55, larger for
        // wide units. With no previous target, the path is always kept.
        if (!nav.m_26571_() && now < nextNavRepathTick) {
            if (Double.isNaN(lastNavTargetX) || Double.isNaN(lastNavTargetZ)) return true;

            double tdx = targetX - lastNavTargetX;
            double tdz = targetZ - lastNavTargetZ;

            double ignoreSq = 1.5 * 1.5;
            if (navSpeed < 0.55) ignoreSq = 2.0 * 2.0;
            else if (navSpeed < 0.80) ignoreSq = 3.24;

            double bbWidth = Math.max(0.6, this.m_20205_());
            if (bbWidth > 2.5) ignoreSq = Math.max(ignoreSq, 2.5 * 2.5);
            if (bbWidth > 4.0) ignoreSq = Math.max(ignoreSq, 3.0 * 3.0);

            if (tdx * tdx + tdz * tdz < ignoreSq) return true;
        }

        boolean ok = nav.m_26519_(targetX, targetY, targetZ, navSpeed);
        if (!ok) return false;

        try {
            // The unit faces the target; a failure here does not cancel the path that was just
            // set.
            this.m_21563_().m_24950_(targetX, targetY, targetZ, 30F, 30F);
        } catch (Throwable ignored) {
        }

        lastNavTargetX = targetX;
        lastNavTargetZ = targetZ;

        nextNavRepathTick = now + repathInterval;
        return true;
    }

    /**
     * These fields are shared by both navigation helpers. NaN means no path target has been
     * recorded yet, and the snapshot fields are used only for dynamic targets.
     */
    private double lastNavTargetX = Double.NaN;
    private double lastNavTargetZ = Double.NaN;
    private long followGroundNavStartTick = -1L;
    private double followNavSnapshotX = Double.NaN;
    private double followNavSnapshotY = Double.NaN;
    private double followNavSnapshotZ = Double.NaN;
    private long followNavSnapshotNextUpdateTick = 0L;
    private long nextNavRepathTick = 0L;

    /**
     * This has the same early exits and stop-in-range rule as the entity version. It differs in
     * using a fixed 10-tick repath wait, a 1-block ignore radius, the speed as passed, and no look
     * control.
     */
    private boolean tryNavigateTowards(Vec3 target, double speed, double desiredDistance) {
        if (target == null) return false;

        double bbWidthForNav = Math.max(0.0, this.m_20205_());
        if (bbWidthForNav >= 2.25) return false;

        PathNavigation nav;
        try {
            nav = this.m_21573_();
        } catch (Throwable t) {
            return false;
        }
        if (nav == null) return false;

        double dx = target.f_82479_ - this.m_20185_();
        double dz = target.f_82481_ - this.m_20189_();
        double horizontalDistSq = dx * dx + dz * dz;

        double desiredSq = desiredDistance * desiredDistance;
        if (horizontalDistSq <= desiredSq) {
            nav.m_26573_();
            return true;
        }

        long now = this.m_9236_().m_46467_();

        if (!nav.m_26571_() && now < nextNavRepathTick) {
            if (!Double.isNaN(lastNavTargetX) && !Double.isNaN(lastNavTargetZ)) {
                double tdx = target.f_82479_ - lastNavTargetX;
                double tdz = target.f_82481_ - lastNavTargetZ;
                if (tdx * tdx + tdz * tdz < 1.0) {
                    return true;
                }
            }
        }

        double attrSpeed;
        try {
            attrSpeed = Math.max(1.0E-4, this.m_21133_(Attributes.f_22279_));
        } catch (Throwable t) {
            attrSpeed = 0.25;
        }
        double navSpeed = speed / attrSpeed;

        if (navSpeed < 0.05) navSpeed = 0.05;
        if (navSpeed > 3.0) navSpeed = 3.0;

        boolean ok = nav.m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, navSpeed);
        if (!ok) return false;

        lastNavTargetX = target.f_82479_;
        lastNavTargetZ = target.f_82481_;
        nextNavRepathTick = now + 10L;
        return true;
    }

    // ================== Entity dimensions ==================

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Width is the larger of sizeX and sizeZ times the display scale, and height is sizeY
        // times the scale. A missing unit or a non-positive size falls back to 2, and a
        // non-positive scale to 1. On the server, hitboxLod 2 caps the box at 2 by 3 and level 1
        // at 4 by 4, both scaled. Sizes 6, 5, 3 at scale 0.5 give 3 by 2.5, or 1 by 1.5 at level
        // 2.
        UnitData unitLocal = this.getUnitData();

        int sizeX = 2, sizeY = 2, sizeZ = 2;
        if (unitLocal != null) {
            sizeX = unitLocal.sizeX;
            sizeY = unitLocal.sizeY;
            sizeZ = unitLocal.sizeZ;
        }

        if (sizeX <= 0) sizeX = 2;
        if (sizeY <= 0) sizeY = 2;
        if (sizeZ <= 0) sizeZ = 2;

        float s = this.getDisplayScale();
        if (s <= 0.0f) s = 1.0f;

        float width = Math.max(sizeX, sizeZ) * s;
        float height = sizeY * s;

        if (!this.m_9236_().f_46443_) {
            if (hitboxLod == 2) {
                final float w2 = 2.0F * s;
                final float h2 = 3.0F * s;
                width = Math.min(width, w2);
                height = Math.min(height, h2);
            } else if (hitboxLod == 1) {
                final float w1 = 4.0F * s;
                final float h1 = 4.0F * s;
                width = Math.min(width, w1);
                height = Math.min(height, h1);
            }
        }

        // The floor keeps the box from collapsing to zero size.
        if (width < 1.0E-3F) width = 1.0E-3F;
        if (height < 1.0E-3F) height = 1.0E-3F;

        return EntityDimensions.m_20395_(width, height);
    }

    /**
     * Three attributes are set on top of the living defaults. The 0.25 one is the attribute the
     * navigation code reads as attrSpeed, and it matches the base in computeEffectiveSpeed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22281_, 4.0D);
    }

    // Jump with a fixed upward velocity, keeping horizontal motion.
    @Override
    protected void m_6135_() {
        Vec3 dm = this.m_20184_();
        this.m_20334_(dm.f_82479_, 0.5, dm.f_82481_);
        this.f_19812_ = true;
    }

    // Prevents mob from trying to jump if there's a block directly overhead.
    private static class CeilingAwareJumpControl extends JumpControl {
        private final Mob owner;

        CeilingAwareJumpControl(Mob mob) {
            super(mob);
            this.owner = mob;
        }

        @Override
        public void m_8124_() {
            // A pending jump with no room overhead is cleared and m_6862_(false) is called, and it
            // returns before the parent tick can act on it.
            if (this.f_24897_ && !hasHeadroom()) {
                this.f_24897_ = false; // cancel the jump
                owner.m_6862_(false);
                return;
            }
            super.m_8124_();
        }

        /**
         * The test box spans the unit's footprint from the top of its bounding box to 1.7 above
         * it. An exception counts as having room, so the jump still happens.
         */
        private boolean hasHeadroom() {
            AABB box = owner.m_20191_();
            AABB checkBox = new AABB(
                    box.f_82288_, box.f_82292_,      box.f_82290_,
                    box.f_82291_, box.f_82292_ + 1.7, box.f_82293_
            );
            try {
                return owner.m_9236_().m_45756_(owner, checkBox);
            } catch (Throwable ignored) {
                return true; // allow on error
            }
        }
    }

    // Move control that makes narrow mobs jump after bumping into a wall while on the ground.
    private static class CeilingAwareMoveControl extends MoveControl {
        private final Mob mob;

        CeilingAwareMoveControl(Mob mob) {
            super(mob);
            this.mob = mob;
        }

        @Override
        public void m_8126_() {
            super.m_8126_();
            // Only mobs narrower than 2.25 blocks jump on horizontal collision.
            if (mob.f_19862_ && mob.m_20096_() && mob.m_20205_() < 2.25) {
                // This asks the jump control to jump; the jump itself is applied by that control's
                // own tick.
                mob.m_21569_().m_24901_();
            }
        }

        private boolean hasHeadroom() {
            AABB box = mob.m_20191_();
            AABB checkBox = new AABB(
                    box.f_82288_, box.f_82292_,      box.f_82290_,
                    box.f_82291_, box.f_82292_ + 1.7, box.f_82293_
            );
            try {
                return mob.m_9236_().m_45756_(mob, checkBox);
            } catch (Throwable ignored) {
                return true; // allow on error
            }
        }
    }
}
