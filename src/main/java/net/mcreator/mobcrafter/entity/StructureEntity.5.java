/*
 * Runs a squad leader's secondary and tertiary ranged attacks from the server tick. Each slot has
 * a pending record holding a fire tick and a target. When that tick arrives, the slot's config is
 * clamped and turned into a projectile template. The template then either fires at once (single,
 * arc, spread) or starts a multi-shot sequence (rain, circle, burst) that fires one shot per
 * interval on later ticks. The four per-slot records are transient instance state. All of them are
 * cleared whenever the training record, the unit data or its ranged flag is missing.
 */
package net.mcreator.mobcrafter.entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.ProjectileReferenceUtil;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class StructureEntity extends PathfinderMob {

	/**
	 * Together with squadId, the key for the leader's training record; a null owner means no
	 * record is ever looked up.
	 */
	private UUID ownerUUID;
	/**
	 * Zero means no squad, so getLeaderTrainingRecord returns null and every extra attack is
	 * cleared.
	 */
	private long squadId = 0L;

	/**
	 * Per-slot scheduled shots; the secondary and tertiary slots never share a record, so each can
	 * be pending at the same time.
	 */
	private transient LeaderExtraRangedPending leaderSecondaryPending = new LeaderExtraRangedPending();
	private transient LeaderExtraRangedPending leaderTertiaryPending = new LeaderExtraRangedPending();
	/**
	 * Per-slot multi-shot state; at most one sequence runs per slot, since a new start is ignored
	 * while shots remain.
	 */
	private transient LeaderExtraRangedSequence leaderSecondarySequence = new LeaderExtraRangedSequence();
	private transient LeaderExtraRangedSequence leaderTertiarySequence = new LeaderExtraRangedSequence();

	/**
	 * Per-tick driver: fires any due pending shot for each slot, then advances each slot's running
	 * sequence.
	 */
	private void tickLeaderExtraRangedAttacks(ServerLevel server) {

		if (server == null)
			return;

		LeaderTrainingRecord rec = getLeaderTrainingRecord(server);
		UnitData leaderUnit = getUnitData();

		// Dropping every pending shot and sequence here means a leader that loses its record or
		// ranged ability stops mid-volley, rather than finishing later with stale targets.
		if (rec == null || leaderUnit == null || !leaderUnit.rangedEnabled) {
			leaderSecondaryPending.clear();
			leaderTertiaryPending.clear();
			leaderSecondarySequence.clear();
			leaderTertiarySequence.clear();
			return;
		}

		// Read once so both slots compare against the same tick.
		long now = server.m_46467_();

		tickLeaderExtraRangedPending(server, leaderUnit, rec.getSecondaryRangedConfig(),
				LeaderExtraRangedAttackConfig.Slot.SECONDARY, leaderSecondaryPending, leaderSecondarySequence, now);
		tickLeaderExtraRangedPending(server, leaderUnit, rec.getTertiaryRangedConfig(),
				LeaderExtraRangedAttackConfig.Slot.TERTIARY, leaderTertiaryPending, leaderTertiarySequence, now);

		// A sequence started just above already fired its first shot and set nextShotTick to now
		// plus at least 1, so this call returns early and does not fire twice in one tick.
		tickLeaderExtraRangedSequence(server, leaderSecondarySequence);
		tickLeaderExtraRangedSequence(server, leaderTertiarySequence);
	}

	/**
	 * Fires the slot only once now reaches fireTick; a fireTick of -1 marks the slot as
	 * unscheduled.
	 */
	private void tickLeaderExtraRangedPending(ServerLevel server, UnitData leaderUnit,
			LeaderExtraRangedAttackConfig config, LeaderExtraRangedAttackConfig.Slot slot,
			LeaderExtraRangedPending pending, LeaderExtraRangedSequence sequence, long now) {

		if (pending == null || !pending.isScheduled())
			return;

		if (now < pending.fireTick)
			return;

		double tx = pending.targetX;
		double ty = pending.targetY;
		double tz = pending.targetZ;
		// Cleared before executing, so a shot that is rejected downstream (null config, unit
		// without ranged) is dropped and not retried every tick.
		pending.clear();

		executeLeaderExtraRangedAttack(server, leaderUnit, config, slot, sequence, tx, ty, tz);
	}

	/**
	 * Clamps the slot config, builds the shot template and sends it down one of the fire-mode
	 * paths.
	 */
	private void executeLeaderExtraRangedAttack(ServerLevel server, UnitData leaderUnit,
			LeaderExtraRangedAttackConfig config, LeaderExtraRangedAttackConfig.Slot slot,
			LeaderExtraRangedSequence sequence, double tx, double ty, double tz) {

		if (server == null || leaderUnit == null || config == null)
			return;

		// Clamping works on the result of copy(), not on config itself.
		LeaderExtraRangedAttackConfig safe = config.copy();
		safe.clampFor(slot);

		UnitData shotUnit = resolveLeaderExtraRangedUnit(leaderUnit, safe, slot);
		if (shotUnit == null || !shotUnit.rangedEnabled)
			return;

		// Training's ranged multiplier times the slot's own multiplier; for example 1.5 and 2.0
		// give 3.0 per projectile.
		float damageMultiplier = getLeaderTrainingRangedDamageMultiplier(server) * safe.resolveDamageMultiplier();
		// The default handed to normalizeFireMode is BURST for the secondary slot and SPREAD for
		// the tertiary slot.
		String mode = LeaderExtraRangedAttackConfig.normalizeFireMode(safe.fireMode,
				slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY ? "BURST" : "SPREAD");
		// Limits a volley to between 1 and 12 projectiles whatever the config holds.
		int shotCount = Mth.m_14045_(safe.shotCount, 1, 12);

		switch (mode) {
		case "RAIN":
			startLeaderExtraRangedSequence(server, sequence, shotUnit, "RAIN", shotCount, safe.shotIntervalTicks, tx,
					ty, tz, damageMultiplier);
			return;

		case "CIRCLE":
			startLeaderExtraRangedSequence(server, sequence, shotUnit, "CIRCLE", shotCount, safe.shotIntervalTicks, tx,
					ty, tz, damageMultiplier);
			return;

		case "BURST":
			startLeaderExtraRangedSequence(server, sequence, shotUnit, "BURST", shotCount, safe.shotIntervalTicks, tx,
					ty, tz, damageMultiplier);
			return;

		case "SPREAD":
			fireLeaderSpreadRanged(server, shotUnit, tx, ty, tz, shotCount, damageMultiplier);
			return;

		// ARC is a single shot with 0.03 passed as gravity per tick; every other unknown mode
		// fires one straight shot.
		case "ARC":
			fireLeaderSingleRanged(server, shotUnit, tx, ty, tz, 0.03F, damageMultiplier);
			return;

		default:
			fireLeaderSingleRanged(server, shotUnit, tx, ty, tz, 0.0F, damageMultiplier);
			return;
		}
	}

	/**
	 * Arms the slot's sequence with the shot template, target and timing, then fires its first
	 * shot on this same tick.
	 */
	private void startLeaderExtraRangedSequence(ServerLevel server, LeaderExtraRangedSequence sequence, UnitData unit,
			String mode, int shotCount, int shotIntervalTicks, double tx, double ty, double tz, float damageMultiplier) {

		if (server == null || sequence == null || unit == null || !unit.rangedEnabled)
			return;

		// A sequence still running wins; the new trigger is discarded, not queued.
		if (sequence.shotsRemaining > 0)
			return;

		long now = server.m_46467_();
		sequence.mode = mode;
		sequence.unit = unit;
		// Floor of 0.1 so a sequence never fires with zero or negative damage scaling.
		sequence.damageMultiplier = Math.max(0.1F, damageMultiplier);
		sequence.targetX = tx;
		sequence.targetY = ty;
		sequence.targetZ = tz;
		sequence.startTick = now;
		sequence.nextShotTick = now;
		sequence.shotIntervalTicks = Math.max(1L, shotIntervalTicks);

		// Circle shots start at a random angle in [0, 2π) and take their count from circleTotal.
		if ("CIRCLE".equals(mode)) {
			sequence.circleIndex = 0;
			sequence.circleTotal = Math.max(1, shotCount);
			sequence.circleStartRad = (float) (this.f_19796_.m_188500_() * (Math.PI * 2.0D));
			sequence.circleRadius = 6.0F;
			sequence.shotsRemaining = sequence.circleTotal;
		} else {
			sequence.shotsRemaining = Math.max(1, shotCount);
		}

		tickLeaderExtraRangedSequence(server, sequence);
	}

	/**
	 * Fires at most one shot per call, and only once nextShotTick is reached, then schedules the
	 * next shot or clears the sequence.
	 */
	private void tickLeaderExtraRangedSequence(ServerLevel server, LeaderExtraRangedSequence sequence) {

		if (server == null || sequence == null)
			return;

		if (sequence.shotsRemaining <= 0 || sequence.mode == null) {
			sequence.clear();
			return;
		}

		long now = server.m_46467_();
		if (now < sequence.nextShotTick)
			return;

		// Abandon sequences that have been running for more than 120 ticks.
		if (now - sequence.startTick > 120L) {
			// Example: 12 shots every 15 ticks fire at offsets 0 through 120, which is nine shots,
			// and the sequence is cleared at offset 135.
			sequence.clear();
			return;
		}

		UnitData unit = sequence.unit;
		if (unit == null || !unit.rangedEnabled) {
			sequence.clear();
			return;
		}

		String mode = sequence.mode;
		// Rain drops each projectile from 10 blocks above a random point within 1.5 blocks of the
		// target in x and z. It skips the muzzle calculation, so launch offsets do not apply.
		if ("RAIN".equals(mode)) {
			double tx = sequence.targetX;
			double ty = sequence.targetY;
			double tz = sequence.targetZ;
			double spread = 3.0D;
			double fx = tx + (this.f_19796_.m_188500_() - 0.5D) * spread;
			double fz = tz + (this.f_19796_.m_188500_() - 0.5D) * spread;
			double fy = ty + 10.0D;
			MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit, fx, fy, fz, tx, ty, tz, 0.0F,
					sequence.damageMultiplier, 1.0F);
			triggerMobCrafterAttackSwing();
		} else if ("CIRCLE".equals(mode)) {
			// Falls back to the remaining count if circleTotal is unset, so the angle division
			// never divides by zero.
			int total = sequence.circleTotal > 0 ? sequence.circleTotal : Math.max(1, sequence.shotsRemaining);
			int idx = sequence.circleIndex;
			float radius = sequence.circleRadius;
			float range = unit.rangedAttackRange > 0.0F ? unit.rangedAttackRange : 16.0F;
			// Radius is held between 2 and the smaller of 8 and the unit's range, with range
			// defaulting to 16; a range of 5 turns the stored 6 into 5.
			radius = Mth.m_14036_(radius, 2.0F, Math.min(8.0F, range));

			double fromX = this.m_20185_();
			double fromY = this.m_20188_() - 0.10D;
			double fromZ = this.m_20189_();
			// Shots are spaced evenly around the leader itself, not around the stored target; with
			// four shots each one turns a further quarter circle.
			double ang = sequence.circleStartRad + (Math.PI * 2.0D) * ((double) idx / (double) total);
			double tx = fromX + Math.cos(ang) * radius;
			double tz = fromZ + Math.sin(ang) * radius;
			fireLeaderSingleRanged(server, unit, tx, fromY, tz, 0.0F, sequence.damageMultiplier);
			sequence.circleIndex = idx + 1;
		} else {
			// Burst, and any other mode, fires each shot at the same stored target.
			fireLeaderSingleRanged(server, unit, sequence.targetX, sequence.targetY, sequence.targetZ, 0.0F,
					sequence.damageMultiplier);
		}

		sequence.shotsRemaining--;
		sequence.nextShotTick = now + Math.max(1L, sequence.shotIntervalTicks);

		if (sequence.shotsRemaining <= 0) {
			sequence.clear();
		}
	}

	/**
	 * Fires one projectile from the computed muzzle to the target and plays the attack swing.
	 */
	private void fireLeaderSingleRanged(ServerLevel server, UnitData unit, double targetPosX, double targetPosY,
			double targetPosZ, float gravityPerTick, float damageMultiplier) {

		if (server == null || unit == null || !unit.rangedEnabled)
			return;

		Vec3 from = computeRangedMuzzle(unit, targetPosX, targetPosY, targetPosZ);
		MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit, from.f_82479_, from.f_82480_, from.f_82481_,
				targetPosX, targetPosY, targetPosZ, gravityPerTick, damageMultiplier, 1.0F);
		triggerMobCrafterAttackSwing();
	}

	/**
	 * Fires a horizontal fan of up to 12 parallel shots, spaced sideways around the target line,
	 * with one attack swing for the whole fan.
	 */
	private void fireLeaderSpreadRanged(ServerLevel server, UnitData unit, double targetPosX, double targetPosY,
			double targetPosZ, int count, float damageMultiplier) {

		if (server == null || unit == null || !unit.rangedEnabled)
			return;

		int clampedCount = Mth.m_14045_(count, 1, 12);
		if (clampedCount <= 1) {
			fireLeaderSingleRanged(server, unit, targetPosX, targetPosY, targetPosZ, 0.0F, damageMultiplier);
			return;
		}

		Vec3 from = computeRangedMuzzle(unit, targetPosX, targetPosY, targetPosZ);
		Vec3 to = new Vec3(targetPosX, targetPosY, targetPosZ);
		Vec3 dir = to.m_82546_(from);
		Vec3 flat = new Vec3(dir.f_82479_, 0.0D, dir.f_82481_);
		// A target straight above or below has no horizontal direction to fan across, so one shot
		// is fired instead.
		if (flat.m_82556_() < 1.0E-6D) {
			fireLeaderSingleRanged(server, unit, targetPosX, targetPosY, targetPosZ, 0.0F, damageMultiplier);
			return;
		}

		// Horizontal unit vector at right angles to the aim, used as the sideways axis of the fan.
		Vec3 perp = new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_).m_82541_();
		double stepOff = 0.80D;
		double center = (clampedCount - 1) / 2.0D;

		for (int i = 0; i < clampedCount; i++) {
			// Offsets are centred on zero. With 3 shots the target points shift by -0.8, 0 and
			// 0.8, and the muzzles by a quarter of that (-0.2, 0, 0.2). With 4 shots the target
			// shifts are -1.2, -0.4, 0.4 and 1.2.
			double off = (i - center) * stepOff;
			double muzzleOff = off * 0.25D;
			MobCrafterAPI.spawnProjectileFromToWithMultipliers(server, this, unit,
					from.f_82479_ + perp.f_82479_ * muzzleOff, from.f_82480_, from.f_82481_ + perp.f_82481_ * muzzleOff,
					targetPosX + perp.f_82479_ * off, targetPosY, targetPosZ + perp.f_82481_ * off, 0.0F, damageMultiplier,
					1.0F);
		}

		triggerMobCrafterAttackSwing();
	}

	/**
	 * By default the muzzle sits 0.6 blocks ahead of eye height minus 0.1, along the horizontal
	 * line to the target. The look direction is used when the target is directly above or below,
	 * and +Z when that is flat too.
	 */
	private Vec3 computeRangedMuzzle(UnitData unit, double targetPosX, double targetPosY, double targetPosZ) {

		Vec3 baseFrom = new Vec3(this.m_20185_(), this.m_20188_() - 0.10D, this.m_20189_());
		Vec3 baseTo = new Vec3(targetPosX, targetPosY, targetPosZ);
		Vec3 baseDir = baseTo.m_82546_(baseFrom);
		Vec3 baseFlat = new Vec3(baseDir.f_82479_, 0.0D, baseDir.f_82481_);
		Vec3 forward = baseFlat.m_82556_() > 1.0E-6D ? baseFlat.m_82541_()
				: new Vec3(this.m_20154_().f_82479_, 0.0D, this.m_20154_().f_82481_);

		if (forward.m_82556_() < 1.0E-6D)
			forward = new Vec3(0.0D, 0.0D, 1.0D);
		else
			forward = forward.m_82541_();

		Vec3 fromPos = baseFrom.m_82549_(forward.m_82490_(0.60D));
		double fromX = fromPos.f_82479_;
		double fromY = fromPos.f_82480_;
		double fromZ = fromPos.f_82481_;

		float loX = unit.projectileLaunchOffsetX;
		float loY = unit.projectileLaunchOffsetY;
		float loZ = unit.projectileLaunchOffsetZ;
		// Any nonzero launch offset replaces the default entirely. The point is then measured from
		// the entity's own position, scaled by unit scale (1 if unset), and turned by yaw minus
		// frontYaw. At yaw 0, loZ moves along +Z and loX along +X.
		if (loX != 0.0F || loY != 0.0F || loZ != 0.0F) {
			float sc = unit.scale > 0.0F ? unit.scale : 1.0F;
			float frontYawOffset = unit.frontYaw;
			double yawRad = Math.toRadians(m_146908_() - frontYawOffset);
			double fwX = -Math.sin(yawRad);
			double fwZ = Math.cos(yawRad);
			double rtX = Math.cos(yawRad);
			double rtZ = Math.sin(yawRad);

			fromX = this.m_20185_() + fwX * loZ * sc + rtX * loX * sc;
			fromY = this.m_20186_() + loY * sc;
			fromZ = this.m_20189_() + fwZ * loZ * sc + rtZ * loX * sc;
		}

		return new Vec3(fromX, fromY, fromZ);
	}

	/**
	 * Picks which unit the shot copies its ranged stats from and which projectile it spawns, based
	 * on the config's reference id.
	 */
	private UnitData resolveLeaderExtraRangedUnit(UnitData leaderUnit, LeaderExtraRangedAttackConfig config,
			LeaderExtraRangedAttackConfig.Slot slot) {

		if (leaderUnit == null || config == null)
			return null;

		UnitData source = leaderUnit;
		boolean missingReference = false;
		boolean useRefAsProjectile = false;

		String refId = config.referenceUnitId == null ? "" : config.referenceUnitId.trim();
		if (!refId.isEmpty()) {
			// A vanilla projectile id keeps the leader's stats and only swaps the projectile.
			if (ProjectileReferenceUtil.isVanillaProjectileId(refId)) {
				useRefAsProjectile = true;
			} else {
				try {
					// A referenced unit that can shoot lends its whole ranged setup. One that
					// cannot shoot is itself used as the projectile. A missing file or a read
					// error falls back to a small fireball.
					UnitData loaded = UnitConfigLoader.loadUnit(refId);
					if (loaded != null && loaded.rangedEnabled) {
						source = loaded;
					} else if (loaded != null) {
						useRefAsProjectile = true;
					} else {
						missingReference = true;
					}
				} catch (IOException ignored) {
					missingReference = true;
				}
			}
		}

		UnitData copy = copyRangedAttackTemplate(source);
		if (copy == null)
			return null;

		// Mode and shot count are written into the template so the spawn call sees the slot's
		// values, not the source unit's.
		copy.projectileFireMode = LeaderExtraRangedAttackConfig.normalizeFireMode(config.fireMode,
				slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY ? "BURST" : "SPREAD");
		copy.projectileSpreadCount = Mth.m_14045_(config.shotCount, 1, 12);
		applyLeaderExtraRangedOverrides(copy, config);

		// Applied after the overrides, so the projectile chosen from the reference id always
		// holds.
		if (missingReference) {
			copy.projectileUnitId = "vanilla:small_fireball";
		} else if (useRefAsProjectile) {
			copy.projectileUnitId = refId;
		}

		return copy;
	}

	/**
	 * Builds a new UnitData carrying only identity, scale, front yaw and ranged fields, so later
	 * edits to the template leave the source's fields alone. Impact effects get a new list, but
	 * its elements are shared.
	 */
	private static UnitData copyRangedAttackTemplate(UnitData source) {

		if (source == null)
			return null;

		UnitData copy = new UnitData(source.id, source.displayName, source.originX, source.originY, source.originZ);
		copy.scale = source.scale;
		copy.frontYaw = source.frontYaw;
		copy.rangedEnabled = source.rangedEnabled;
		copy.projectileUnitId = source.projectileUnitId;
		copy.rangedAttackCooldownTicks = source.rangedAttackCooldownTicks;
		copy.rangedAttackRange = source.rangedAttackRange;
		copy.projectileSpeed = source.projectileSpeed;
		copy.projectileSize = source.projectileSize;
		copy.projectileDamage = source.projectileDamage;
		copy.projectileFireMode = source.projectileFireMode;
		copy.projectileSpreadCount = source.projectileSpreadCount;
		copy.projectileLaunchOffsetX = source.projectileLaunchOffsetX;
		copy.projectileLaunchOffsetY = source.projectileLaunchOffsetY;
		copy.projectileLaunchOffsetZ = source.projectileLaunchOffsetZ;
		copy.projectileShootSoundId = source.projectileShootSoundId;
		copy.projectileShootSoundVolume = source.projectileShootSoundVolume;
		copy.projectileShootSoundPitch = source.projectileShootSoundPitch;
		copy.projectileSpinYaw = source.projectileSpinYaw;
		copy.projectileSpinPitch = source.projectileSpinPitch;
		copy.projectileSpinRoll = source.projectileSpinRoll;
		copy.projectileImpactEffects = source.projectileImpactEffects == null ? null
				: new ArrayList<>(source.projectileImpactEffects);
		return copy;
	}

	/**
	 * Copies a config field onto the template only when hasFloatOverride or hasStringOverride
	 * accepts it; all other template values stay as the source had them.
	 */
	private static void applyLeaderExtraRangedOverrides(UnitData copy, LeaderExtraRangedAttackConfig config) {

		if (copy == null || config == null)
			return;

		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.rangedAttackRange))
			copy.rangedAttackRange = config.rangedAttackRange;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileSpeed))
			copy.projectileSpeed = config.projectileSpeed;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileSize))
			copy.projectileSize = config.projectileSize;

		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileLaunchOffsetX))
			copy.projectileLaunchOffsetX = config.projectileLaunchOffsetX;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileLaunchOffsetY))
			copy.projectileLaunchOffsetY = config.projectileLaunchOffsetY;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileLaunchOffsetZ))
			copy.projectileLaunchOffsetZ = config.projectileLaunchOffsetZ;

		if (LeaderExtraRangedAttackConfig.hasStringOverride(config.projectileShootSoundId))
			copy.projectileShootSoundId = config.projectileShootSoundId;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileShootSoundVolume))
			copy.projectileShootSoundVolume = config.projectileShootSoundVolume;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileShootSoundPitch))
			copy.projectileShootSoundPitch = config.projectileShootSoundPitch;

		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileSpinYaw))
			copy.projectileSpinYaw = config.projectileSpinYaw;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileSpinPitch))
			copy.projectileSpinPitch = config.projectileSpinPitch;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(config.projectileSpinRoll))
			copy.projectileSpinRoll = config.projectileSpinRoll;
	}

	/**
	 * Returns null unless this entity is a squad leader with an owner and a nonzero squad. Any
	 * throwable during the lookup also gives null, which makes the caller clear all extra attacks.
	 */
	private LeaderTrainingRecord getLeaderTrainingRecord(ServerLevel server) {

		if (server == null || !isSquadLeader() || ownerUUID == null || squadId == 0L)
			return null;

		try {
			return LeaderTrainingSavedData.get(server).get(ownerUUID, squadId);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * A fireTick below zero means nothing is scheduled; clear only resets fireTick, and the old
	 * target is ignored until schedule writes a new one.
	 */
	private static final class LeaderExtraRangedPending {
		long fireTick = -1L;
		double targetX = 0.0D;
		double targetY = 0.0D;
		double targetZ = 0.0D;

		void schedule(long fireTick, double targetX, double targetY, double targetZ) {
			this.fireTick = fireTick;
			this.targetX = targetX;
			this.targetY = targetY;
			this.targetZ = targetZ;
		}

		void clear() {
			this.fireTick = -1L;
		}

		boolean isScheduled() {
			return this.fireTick >= 0L;
		}
	}

	/**
	 * A shotsRemaining of zero or less marks the sequence as idle. clear restores every field to
	 * its starting value, including the 3-tick interval and 6-block radius.
	 */
	private static final class LeaderExtraRangedSequence {
		int shotsRemaining = 0;
		long nextShotTick = 0L;
		long startTick = 0L;
		double targetX = 0.0D;
		double targetY = 0.0D;
		double targetZ = 0.0D;
		String mode = null;
		UnitData unit = null;
		float damageMultiplier = 1.0F;
		long shotIntervalTicks = 3L;

		int circleIndex = 0;
		int circleTotal = 0;
		float circleRadius = 6.0F;
		float circleStartRad = 0.0F;

		void clear() {
			this.shotsRemaining = 0;
			this.nextShotTick = 0L;
			this.startTick = 0L;
			this.targetX = 0.0D;
			this.targetY = 0.0D;
			this.targetZ = 0.0D;
			this.mode = null;
			this.unit = null;
			this.damageMultiplier = 1.0F;
			this.shotIntervalTicks = 3L;
			this.circleIndex = 0;
			this.circleTotal = 0;
			this.circleRadius = 6.0F;
			this.circleStartRad = 0.0F;
		}
	}
}
