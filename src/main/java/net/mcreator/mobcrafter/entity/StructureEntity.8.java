/*
 * Runs a server-side combat unit through squad orders: patrol around an anchor, move to a block,
 * or attack one entity and then return to a saved fallback order. Each tick handler looks up the
 * stored attackTargetUUID in the server level, checks that the target is still valid, and then
 * tries melee, then ranged, then a plain approach. Attack timing compares game time with the
 * last-attack tick fields, so those fields carry cooldowns across all handlers. The fields for
 * order, radius and fallback are shared state: tickAttackEntity uses up the target, and
 * completeSquadAttackEntityAndReturn then restores the fallback. On a non-server level every
 * handler only calls tickStay.
 */
package net.mcreator.mobcrafter.entity;

import java.util.UUID;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The order and patrol fields below are read and written by the tick handlers, so changing one
 * handler's use of them affects the others.
 */
public class StructureEntity extends PathfinderMob {


	// Anchor position for guard / patrol behavior
	private BlockPos origin = BlockPos.f_121853_;

	// ranged cooldown tracking
	private long lastRangedAttackTick = 0L;
	// melee cooldown tracking
	private long lastMeleeAttackTick = 0L;
	// MOVE_TO / ATTACK_MOVE_TO target position (null = no order)
	private BlockPos attackMoveTarget = null;

	// Current attack target (squad-issued or auto-acquired).
	private UUID attackTargetUUID = null;

	// Patrol AI state
	private boolean patrolHadTarget = false;
	/**
	 * Starts at 0, so while world game time is under 20 the post-loss pause check in tickPatrol
	 * also holds the unit still.
	 */
	private long patrolLastTargetLostTick = 0L;
	/**
	 * Wander point chosen inside the patrol area; null forces a new pick on the next roaming tick.
	 */
	private transient Vec3 patrolWanderTarget = null;
	private transient long patrolNextWanderPickTick = 0L;
	/**
	 * Zero means no pause is pending, because game time is never negative.
	 */
	private transient long patrolPauseUntilTick = 0L;

	// Issue time of the last applied squad order.
	private transient long lastAppliedSquadOrderIssuedAt = -1L;
	// The last applied squad order type (used to complete ATTACK_ENTITY and fall back).
	private transient net.mcreator.mobcrafter.squad.SquadOrder.Type lastAppliedSquadOrderType = net.mcreator.mobcrafter.squad.SquadOrder.Type.NONE;
	// If true, this unit should decline combat while moving (MOVE_TO).
	private transient boolean squadMoveOrderNoCombat = false;
	// Guard / Patrol radii from squad orders
	private transient int squadGuardRadiusBlocks = 0;
	/**
	 * A value of 0 means the squad gave no radius, and tickPatrol then uses its 12-block default.
	 */
	private transient int squadPatrolRadiusBlocks = 0;

	// Order to return to once an ATTACK_ENTITY squad order completes.
	private transient net.mcreator.mobcrafter.squad.SquadOrder.Type squadFallbackType = net.mcreator.mobcrafter.squad.SquadOrder.Type.NONE;
	/**
	 * Position and radius used only when completeSquadAttackEntityAndReturn restores the fallback
	 * order.
	 */
	private transient BlockPos squadFallbackPos = null;
	private transient int squadFallbackRadiusBlocks = 0;

	// Issue time of the ATTACK_ENTITY squad order that was completed locally.
	private transient long ignoredAttackEntityIssuedAt = -1L;

	/**
	 * Each tick keeps or finds a target, fights it within a leash around origin, and otherwise
	 * wanders to random points with short pauses.
	 */
	private void tickPatrol() {
		if (!(this.m_9236_() instanceof ServerLevel server)) {
			tickStay();
			return;
		}

		UnitData data = getUnitData();
		// A null origin makes the patrol center follow the unit's own block, so the leash never
		// pulls it back.
		BlockPos patrolOrigin = this.origin != null ? this.origin : this.m_20183_();
		Vec3 patrolCenter = new Vec3(patrolOrigin.m_123341_() + 0.5, patrolOrigin.m_123342_(), patrolOrigin.m_123343_() + 0.5);
		// Wander radius. Uses squad patrol radius when provided (PATROL_AROUND).
		double patrolRadius = 12.0;
		// Clamped to 4..48, so 60 becomes 48 and 2 becomes 4; the ranged override below wins over
		// both.
		if (this.squadPatrolRadiusBlocks > 0)
			patrolRadius = Math.max(4.0, Math.min(48.0, this.squadPatrolRadiusBlocks));
		// Ranged units use a fixed patrol radius.
		if (data != null && data.rangedEnabled)
			patrolRadius = 16.0;

		// Saved before the reset so the target-lost transition can be detected after engagement is
		// decided.
		boolean hadTargetPrev = patrolHadTarget;
		patrolHadTarget = false;

		// Keep the current target while it is still valid.
		net.minecraft.world.entity.LivingEntity patTarget = null;
		if (this.attackTargetUUID != null) {
			var e = server.m_8791_(this.attackTargetUUID);
			// A target stays only while it is alive, is not this unit, is not an ally, and, if it
			// is a player, counts as an aggressor.
			if (e instanceof net.minecraft.world.entity.LivingEntity le && le.m_6084_() && le.m_19879_() != this.m_19879_() && !isAlly(le, data)
					&& (!(le instanceof Player p) || isPlayerAggressor(p))) {
				patTarget = le;
			} else {
				clearAttackTargetUUID();
			}
		}
		// Unowned hostile mobs scan for targets even when their behavior is passive.
		boolean allowScanEvenIfPassive = isThisUnownedHostileMob(data);
		// A passive unit scans only when it is an unowned hostile mob; a missing data or behavior
		// counts as not passive.
		if (patTarget == null && (allowScanEvenIfPassive || data == null || data.behavior == null || !data.behavior.equalsIgnoreCase("passive"))) {
			double scanRadius = getDynamicAutoTargetRadius(patrolRadius);
			patTarget = scanNearestValidTarget(server, data, scanRadius);
			// If a target was found (and we don't already have one), store it so it stays locked.
			if (this.attackTargetUUID == null && patTarget != null)
				setAutoAttackTargetUUID(patTarget.m_20148_());
		}

		// --- Movement-type aware roaming ---
		Vec3 pos = this.m_20182_();
		String mt = data != null ? data.movementType : null;
		boolean groundMode = mt != null && mt.equalsIgnoreCase("ground");
		// Any movementType other than null, empty, "float" or "ground" leaves both modes false, so
		// the center keeps the origin's Y.
		boolean floatMode = (mt == null || mt.isEmpty() || mt.equalsIgnoreCase("float")) && !groundMode;
		// For float units, the "center" should hover above terrain by a few blocks.
		double floatHover = Mth.m_14008_(Math.max(2.5, this.m_20206_() * 0.75), 2.5, 6.0);
		if (floatMode) {
			int gx = Mth.m_14107_(patrolCenter.f_82479_);
			int gz = Mth.m_14107_(patrolCenter.f_82481_);
			// Float units center on the terrain surface of the origin column plus the hover, so
			// the distance below includes height.
			int gy = server.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
			patrolCenter = new Vec3(patrolCenter.f_82479_, gy + floatHover, patrolCenter.f_82481_);
		}
		// Measured from the adjusted center, so a float unit far above or below its hover height
		// also counts as away from center.
		double distFromCenter = pos.m_82554_(patrolCenter);

		if (patTarget != null && patTarget.m_6084_())
			patrolHadTarget = true;

		// Engage the target.
		if (patTarget != null && patTarget.m_6084_()) {
			double distSq = this.m_20280_(patTarget);
			double dist = Math.sqrt(distSq);
			long gameTime = server.m_46467_();

			boolean meleeOK = data == null ? true : data.meleeEnabled;
			float meleeRange = 0f;
			if (meleeOK) {
				float baseRange = 1.5f;
				if (data != null && data.meleeRange > 0f)
					baseRange = data.meleeRange;
				// Half the two widths is added to the reach; base 1.5 with widths 0.6 and 0.6
				// gives 2.1.
				float sizeBonus = (float) ((this.m_20205_() + patTarget.m_20205_()) * 0.5);
				meleeRange = baseRange + sizeBonus;
			}

			// Melee priority if inside melee range.
			if (meleeOK && meleeRange > 0f && dist <= meleeRange) {
				int meleeCd = (data != null && data.meleeCooldownTicks > 0) ? data.meleeCooldownTicks : 20;
				float meleeDamage = (data != null && data.meleeDamage > 0f) ? data.meleeDamage : 4.0f;
				meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);
				long elapsedMelee = gameTime - this.lastMeleeAttackTick;
				// The cooldown restarts even when canDealCombatDamageTo refuses, so refused swings
				// still use up the interval.
				if (elapsedMelee >= meleeCd) {
					if (canDealCombatDamageTo(patTarget)) {
						boolean hurt = patTarget.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
						if (hurt)
							triggerMobCrafterAttackSwing();
					}
					this.lastMeleeAttackTick = gameTime;
				}
				// Closing to 90% of range keeps the unit inside melee reach while the target
				// moves.
				double approachThreshold = meleeRange * 0.9f;
				if (dist > approachThreshold) {
					moveTowards(patTarget.m_20182_(), 0.07, approachThreshold);
				} else {
					tickStay();
				}
				return;
			}

			double maxChase = patrolRadius * 1.5;
			// This leash check comes after melee, so a target already in reach is hit even far
			// from center; radius 12 allows 18 blocks.
			if (distFromCenter > maxChase) {
				// Too far from patrol center: drop target and return.
				clearAttackTargetUUID();
				moveTowards(patrolCenter, 0.06, patrolRadius * 0.8);
				return;
			}

			// Ranged if in range.
			if (data != null && data.rangedEnabled) {
				float range = data.rangedAttackRange > 0f ? data.rangedAttackRange : 16.0f;
				int cooldown = data.rangedAttackCooldownTicks > 0 ? data.rangedAttackCooldownTicks : 40;
				// Squared distances are compared to avoid a square root; range 16 gives 256.
				double rangeSq = (double) range * (double) range;
				if (distSq <= rangeSq) {
					long elapsed = gameTime - this.lastRangedAttackTick;
					if (elapsed >= cooldown) {
						double tx = patTarget.m_20185_();
						// Aims at the target's mid-height.
						double ty = patTarget.m_20186_() + patTarget.m_20206_() * 0.5;
						double tz = patTarget.m_20189_();
						fireRangedAttack(server, data, tx, ty, tz);
						this.lastRangedAttackTick = gameTime;
					}
					// Stay reasonably close but not stationary.
					double desired = meleeOK ? Math.max(1.25, meleeRange * 0.8f) : 6.0;
					double band = 0.8;
					if (dist > desired + band) {
						moveTowards(patTarget.m_20182_(), 0.05, desired);
					} else if (!meleeOK && dist < desired - band) {
						// Steps 2 blocks straight away from the target; a near-zero vector, when
						// both share one spot, has no direction, so the unit stays.
						Vec3 awayDir = this.m_20182_().m_82546_(patTarget.m_20182_());
						if (awayDir.m_82556_() > 1.0E-6) {
							Vec3 awayPos = this.m_20182_().m_82549_(awayDir.m_82541_().m_82490_(2.0));
							moveTowards(awayPos, 0.05, 0.2);
						} else {
							tickStay();
						}
					} else {
						tickStay();
					}
					return;
				}
			}

			// Not melee-inside and not ranged-in-range: approach (try to get melee in range when available).
			if (meleeOK) {
				int meleeCd = (data != null && data.meleeCooldownTicks > 0) ? data.meleeCooldownTicks : 20;
				float meleeDamage = (data != null && data.meleeDamage > 0f) ? data.meleeDamage : 4.0f;
				meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);
				if (dist <= meleeRange) {
					long elapsedMelee = gameTime - this.lastMeleeAttackTick;
					if (elapsedMelee >= meleeCd) {
						if (canDealCombatDamageTo(patTarget)) {
							boolean hurt = patTarget.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
							if (hurt)
								this.m_21011_(InteractionHand.MAIN_HAND, true);
						}
						this.lastMeleeAttackTick = gameTime;
					}
					double approachThreshold = meleeRange * 0.9f;
					if (dist > approachThreshold) {
						moveTowards(patTarget.m_20182_(), 0.07, approachThreshold);
					} else {
						tickStay();
					}
					return;
				}
			}

			// Neither attack reaches, so the unit closes to 1.5 blocks.
			moveTowards(patTarget.m_20182_(), 0.07, 1.5);
			return;
		}

		// If we just lost a target, pause briefly (looks alive, avoids twitching)
		if (hadTargetPrev && !patrolHadTarget) {
			// Clearing wander state makes the unit pick a fresh point after the pause instead of
			// resuming the old one.
			patrolLastTargetLostTick = server.m_46467_();
			patrolWanderTarget = null;
			patrolNextWanderPickTick = 0L;
			patrolPauseUntilTick = 0L;
		}

		long sinceLost = server.m_46467_() - patrolLastTargetLostTick;
		// Holds still for 20 ticks after a loss; the check for zero or more skips the pause if the
		// stored tick is ahead of game time.
		if (sinceLost >= 0 && sinceLost < 20L) {
			clearAttackTargetUUID();
			tickStay();
			return;
		}

		// --- Enforce leash: if something pushed us outside the patrol radius, walk back. ---
		clearAttackTargetUUID();
		// Radius 12 triggers a return beyond 14.4 blocks, walking until within 10.8, so small
		// pushes do not cause constant returns.
		if (distFromCenter > patrolRadius * 1.2) {
			moveTowards(patrolCenter, 0.06, patrolRadius * 0.9);
			return;
		}

		long now = server.m_46467_();
		if (now < patrolPauseUntilTick) {
			tickStay();
			return;
		}

		// Occasionally do a tiny "look around" pause to break up motion.
		if (this.f_19796_.m_188503_(140) == 0) {
			patrolPauseUntilTick = now + 20L + this.f_19796_.m_188503_(31);
			tickStay();
			return;
		}

		// Pick a new wander point if we don't have one, or it expired.
		boolean needNewTarget = patrolWanderTarget == null;
		if (!needNewTarget) {
			// Squared distance against 1.25 squared; within that the point counts as reached.
			double d2 = this.m_20182_().m_82557_(patrolWanderTarget);
			// If we're close enough, ping-pong to another point.
			if (d2 <= 1.25 * 1.25)
				needNewTarget = true;
		}
		if (!needNewTarget && now >= patrolNextWanderPickTick)
			needNewTarget = true;
		// If we got slowed by bumping into a wall, re-roll.
		if (!needNewTarget && this.f_19862_)
			needNewTarget = true;

		if (needNewTarget) {
			// Pick random point within radius (biased toward the edge so it feels like real patrolling).
			double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
			// Distance is 40% to 100% of the radius, so radius 12 gives 4.8 to 12 blocks and
			// points avoid the center.
			double r = patrolRadius * (0.4 + this.f_19796_.m_188500_() * 0.6);
			double offX = Math.cos(angle) * r;
			double offZ = Math.sin(angle) * r;
			double tx = patrolCenter.f_82479_ + offX;
			double tz = patrolCenter.f_82481_ + offZ;
			double ty = patrolCenter.f_82480_;
			// Float units sample the terrain at the new point so the hover follows the ground
			// there.
			if (floatMode) {
				int gx = Mth.m_14107_(tx);
				int gz = Mth.m_14107_(tz);
				int gy = server.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
				ty = gy + floatHover;
			}
			patrolWanderTarget = new Vec3(tx, ty, tz);
			// Re-pick later, but not too often.
			patrolNextWanderPickTick = now + 40L + this.f_19796_.m_188503_(41);
			// Sometimes pause right after choosing new point.
			if (this.f_19796_.m_188503_(2) == 0)
				patrolPauseUntilTick = Math.max(patrolPauseUntilTick, now + 14L + this.f_19796_.m_188503_(17));
		}

		// Move slowly within the patrol area.
		moveTowards(patrolWanderTarget, 0.06, 0.8);
	}

	/**
	 * Walks to the ordered block center and stops there; while a target is held it fights through
	 * tickGuard instead.
	 */
	private void tickMoveTo() {
		if (!(this.m_9236_() instanceof ServerLevel server)) {
			tickStay();
			return;
		}

		if (attackMoveTarget == null) {
			tickStay();
			return;
		}
		// If a target exists, attack it instead of moving on.
		if (this.attackTargetUUID != null) {
			tickGuard();
			return;
		}

		// Adds 0.5 on X and Z to aim at the block's center, not its corner.
		Vec3 targetPos = new Vec3(attackMoveTarget.m_123341_() + 0.5, attackMoveTarget.m_123342_(), attackMoveTarget.m_123343_() + 0.5);
		double dx = m_20185_() - targetPos.f_82479_;
		double dy = m_20186_() - targetPos.f_82480_;
		double dz = m_20189_() - targetPos.f_82481_;
		double d2 = dx * dx + dy * dy + dz * dz;

		// If we're effectively at the location, stop.
		if (d2 <= 1.2 * 1.2) {
			// Arrival means within 1.2 blocks in three dimensions, so a unit standing directly
			// above or below the point still counts as away from it.
			tickStay();
			return;
		}

		// Slightly bigger speed so it feels like "move to"
		moveTowards(targetPos, 0.12, 0.5);
	}

	/**
	 * Pursues one squad-chosen target without a leash, with faster movement than patrol, and hands
	 * back to the fallback order once the target is gone or invalid.
	 */
	private void tickAttackEntity() {
		if (!(this.m_9236_() instanceof ServerLevel server)) {
			tickStay();
			return;
		}

		UnitData data = getUnitData();
		// Respect unit behavior: passive units do not attack.
		if (data != null && data.behavior != null && data.behavior.equalsIgnoreCase("passive")) {
			tickStay();
			return;
		}

		// A missing target counts as the order being done, not as an idle state.
		if (this.attackTargetUUID == null) {
			// No target: complete this order and fall back.
			completeSquadAttackEntityAndReturn();
			return;
		}

		var e = server.m_8791_(this.attackTargetUUID);
		// Uses the same validity rules as tickPatrol; any failure ends the order at once.
		if (!(e instanceof net.minecraft.world.entity.LivingEntity target) || !target.m_6084_() || target.m_19879_() == this.m_19879_()
				|| isAlly(target, data) || (target instanceof Player p && !isPlayerAggressor(p))) {
			clearAttackTargetUUID();
			completeSquadAttackEntityAndReturn();
			return;
		}

		double distSq = this.m_20280_(target);
		double dist = Math.sqrt(distSq);
		long gameTime = server.m_46467_();

		boolean meleeOK = data == null ? true : data.meleeEnabled;
		float meleeRange = 0f;
		if (meleeOK) {
			float baseRange = 1.5f;
			if (data != null && data.meleeRange > 0f)
				baseRange = data.meleeRange;
			float sizeBonus = (float) ((this.m_20205_() + target.m_20205_()) * 0.5);
			meleeRange = baseRange + sizeBonus;
		}

		if (meleeOK && meleeRange > 0f && dist <= meleeRange) {
			int meleeCd = (data != null && data.meleeCooldownTicks > 0) ? data.meleeCooldownTicks : 20;
			float meleeDamage = (data != null && data.meleeDamage > 0f) ? data.meleeDamage : 4.0f;
			meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);
			long elapsedMelee = gameTime - this.lastMeleeAttackTick;
			if (elapsedMelee >= meleeCd) {
				if (canDealCombatDamageTo(target)) {
					boolean hurt = target.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
					if (hurt)
						triggerMobCrafterAttackSwing();
				}
				this.lastMeleeAttackTick = gameTime;
			}
			// Keeps 80% of melee range while hitting, so the target stays in reach as it moves.
			float keepDist = meleeRange * 0.8f;
			moveTowards(target.m_20182_(), 0.10, keepDist);
			return;
		}

		if (data != null && data.rangedEnabled) {
			float range = data.rangedAttackRange > 0f ? data.rangedAttackRange : 16.0f;
			int cooldown = data.rangedAttackCooldownTicks > 0 ? data.rangedAttackCooldownTicks : 40;
			double rangeSq = (double) range * (double) range;
			if (distSq <= rangeSq) {
				long elapsed = gameTime - this.lastRangedAttackTick;
				if (elapsed >= cooldown) {
					double tx = target.m_20185_();
					double ty = target.m_20186_() + target.m_20206_() * 0.5;
					double tz = target.m_20189_();
					fireRangedAttack(server, data, tx, ty, tz);
					this.lastRangedAttackTick = gameTime;
				}
				// Ranged-only units close to 4 blocks here, nearer than patrol's 6.
				double desired = meleeOK ? Math.max(1.25, meleeRange * 0.8f) : 4.0;
				moveTowards(target.m_20182_(), 0.10, desired);
				return;
			}
		}

		// Not in melee range and not in ranged range: keep approaching to melee range.
		if (meleeOK && meleeRange > 0f && dist <= meleeRange) {
			float keepDist = meleeRange * 0.8f;
			moveTowards(target.m_20182_(), 0.10, keepDist);
			return;
		}
		// Out of every range, the unit closes at its fastest speed of 0.18.
		moveTowards(target.m_20182_(), 0.18, 1.5);
	}

	/**
	 * Ends an ATTACK_ENTITY order by restoring the saved fallback order type, with its position
	 * and radius, or by switching to stay when none applies.
	 */
	private void completeSquadAttackEntityAndReturn() {
		// Pop back to the saved fallback order.
		if (this.lastAppliedSquadOrderType == net.mcreator.mobcrafter.squad.SquadOrder.Type.ATTACK_ENTITY && this.lastAppliedSquadOrderIssuedAt > 0) {
			// The issue time is recorded only for an applied ATTACK_ENTITY; the check for a value
			// above zero skips the initial -1.
			this.ignoredAttackEntityIssuedAt = this.lastAppliedSquadOrderIssuedAt;
		}

		// MOVE_TO resumes with combat declined, while ATTACK_MOVE_TO below resumes the same target
		// position with combat allowed.
		if (this.squadFallbackType == net.mcreator.mobcrafter.squad.SquadOrder.Type.MOVE_TO && this.squadFallbackPos != null) {
			this.attackMoveTarget = this.squadFallbackPos;
			this.squadMoveOrderNoCombat = true;
			setSquadEffectiveCommand("move_to");
			return;
		}
		if (this.squadFallbackType == net.mcreator.mobcrafter.squad.SquadOrder.Type.ATTACK_MOVE_TO && this.squadFallbackPos != null) {
			this.attackMoveTarget = this.squadFallbackPos;
			this.squadMoveOrderNoCombat = false;
			setSquadEffectiveCommand("attack_move");
			return;
		}
		// With no saved position, guard and patrol keep the current origin as their anchor.
		if (this.squadFallbackType == net.mcreator.mobcrafter.squad.SquadOrder.Type.GUARD_POSITION) {
			if (this.squadFallbackPos != null)
				this.origin = this.squadFallbackPos;
			// A negative radius becomes 0, which the patrol and guard logic reads as "no squad
			// radius".
			this.squadGuardRadiusBlocks = Math.max(0, this.squadFallbackRadiusBlocks);
			setSquadEffectiveCommand("guard");
			return;
		}
		if (this.squadFallbackType == net.mcreator.mobcrafter.squad.SquadOrder.Type.PATROL_AROUND) {
			if (this.squadFallbackPos != null)
				this.origin = this.squadFallbackPos;
			this.squadPatrolRadiusBlocks = Math.max(0, this.squadFallbackRadiusBlocks);
			setSquadEffectiveCommand("patrol");
			return;
		}

		// Default: stay.
		this.attackMoveTarget = null;
		// Clearing the target position and combat flag leaves no move order for tickMoveTo to
		// resume.
		this.squadMoveOrderNoCombat = false;
		setSquadEffectiveCommand("stay");
	}

}
