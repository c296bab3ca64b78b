/*
 * Defines a path-finding mob whose hitbox, main arm and pushing behaviour come from UnitData, a
 * list of block offsets with a scale. A proximity cache, refreshed by hasNearbyActivePlayer,
 * drives three behaviours: how often heavy AI runs, how coarse the hitbox is, and whether the unit
 * can be pushed. Custom jump and move controls stop jumps where there is no headroom and add a
 * jump when a narrow unit is blocked. Squad members can have a command that overrides their own,
 * and mount input sent from a client is clamped and time-stamped on the server.
 */
package net.mcreator.mobcrafter.entity;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.unit.UnitBlockDef;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StructureEntity extends PathfinderMob {

	/**
	 * Cancels a pending jump when there is not enough headroom above the bounding box.
	 */
	private static class CeilingAwareJumpControl extends JumpControl {
		private final Mob owner;
		CeilingAwareJumpControl(Mob mob) {
			super(mob);
			this.owner = mob;
		}
		@Override
		public void m_8124_() {
			if (this.f_24897_ && !hasHeadroom()) {
				this.f_24897_ = false;
				this.owner.m_6862_(false);
				return;
			}
			super.m_8124_();
		}
		private boolean hasHeadroom() {
			AABB bb = owner.m_20191_();
			// Builds a probe box 1.70 blocks tall that sits on top of the current box and has the
			// same horizontal extent. m_45756_ returning true counts as enough room.
			AABB top = new AABB(bb.f_82288_, bb.f_82292_, bb.f_82290_, bb.f_82291_, bb.f_82292_ + 1.70, bb.f_82293_);
			try {
				return owner.m_9236_().m_45756_(owner, top);
			} catch (Throwable ignored) {
				// Any failure in the level query counts as headroom, so an exception never cancels
				// a jump.
				return true;
			}
		}
	}

	/**
	 * Jumps when blocked horizontally on the ground, for units narrower than the no-nav width threshold.
	 */
	private static class CeilingAwareMoveControl extends MoveControl {
		private final Mob mob;
		CeilingAwareMoveControl(Mob mob) {
			super(mob);
			this.mob = mob;
		}

		@Override
		public void m_8126_() {
			super.m_8126_();
			if (this.mob.f_19862_ && this.mob.m_20096_() && this.mob.m_20205_() < NO_NAV_BB_WIDTH_THRESHOLD) {
				this.mob.m_21569_().m_24901_();
			}
		}

		private boolean hasHeadroom() {
			AABB bb = this.mob.m_20191_();
			AABB top = new AABB(bb.f_82288_, bb.f_82292_, bb.f_82290_, bb.f_82291_, bb.f_82292_ + 1.70, bb.f_82293_);
			try {
				return this.mob.m_9236_().m_45756_(this.mob, top);
			} catch (Throwable ignored) {
				return true;
			}
		}
	}

	/**
	 * Boolean.getBoolean is true only when the JVM system property is set to "true", ignoring
	 * case, so this is off by default.
	 */
	private static final boolean DEBUG_MOUNT = Boolean.getBoolean("mob_crafter.debug_mount");
	private transient int nextMountDebugLogTick = Integer.MIN_VALUE;

	private static final byte EVENT_ATTACK_SWING = (byte) 70;
	private static final byte EVENT_ATTACK_SWING_OFF = (byte) 71;
	private static final int CLIENT_ATTACK_SWING_DURATION_TICKS = 10;
	/**
	 * Counts ticks left in the client-side swing animation, which lasts
	 * CLIENT_ATTACK_SWING_DURATION_TICKS.
	 */
	private int clientAttackSwingTicks = 0;

	private boolean clientAttackSwingOffHand = false;

	private boolean nextBothHandUseOffHand = false;

	private static final int AUTO_TARGET_SCAN_MIN_TICKS = 10;
	private static final int AUTO_TARGET_SCAN_MAX_TICKS = 40;
	/**
	 * Starts at the minimum scan interval; scans are spaced between AUTO_TARGET_SCAN_MIN_TICKS and
	 * AUTO_TARGET_SCAN_MAX_TICKS.
	 */
	private int autoTargetScanCooldownTicks = AUTO_TARGET_SCAN_MIN_TICKS;

	private static final int SEPARATION_FAST_TICKS = 5;
	private static final int SEPARATION_SLOW_TICKS = 20;

	/**
	 * Sizes the box from the extent of the block offsets times the scale. Example: dx from -1 to 1
	 * and dy from 0 to 3 at scale 0.5 gives width 3*0.5 = 1.5 and height 4*0.5 = 2.0.
	 */
	private void updateBoundingBoxFromUnitData() {
		UnitData data = getUnitData();
		// If there is no data or no blocks, the current box is kept unchanged and nothing here
		// fails.
		if (data == null || data.blocks == null || data.blocks.isEmpty()) {
			return;
		}

		// The min starts at MAX_VALUE and the max at MIN_VALUE, so the first block sets both. A
		// single block at offset (0,0,0) gives a size of 1 on every axis.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

		for (UnitBlockDef b : data.blocks) {
			if (b.dx < minX) minX = b.dx;
			if (b.dy < minY) minY = b.dy;
			if (b.dz < minZ) minZ = b.dz;
			if (b.dx > maxX) maxX = b.dx;
			if (b.dy > maxY) maxY = b.dy;
			if (b.dz > maxZ) maxZ = b.dz;
		}

		int sx = (maxX - minX) + 1;
		int sy = (maxY - minY) + 1;
		int sz = (maxZ - minZ) + 1;

		// A scale of zero or less would collapse the box, so it is treated as 1.
		float sc = data.scale > 0 ? data.scale : 1.0f;
		float w = sx * sc;
		float h = sy * sc;
		float d = sz * sc;

		// The box is centred horizontally on the entity position and rises h from its base, so the
		// model's lowest layer stands on the ground.
		m_20011_(new AABB(
				m_20185_() - w / 2.0,
				m_20186_(),
				m_20189_() - d / 2.0,
				m_20185_() + w / 2.0,
				m_20186_() + h,
				m_20189_() + d / 2.0));
	}

	/**
	 * Four values synced to clients: two strings, a float and a long.
	 */
	private static final EntityDataAccessor<String> DATA_UNIT_ID = SynchedEntityData.m_135353_(StructureEntity.class, EntityDataSerializers.f_135030_);
	private static final EntityDataAccessor<String> DATA_COMMAND = SynchedEntityData.m_135353_(StructureEntity.class, EntityDataSerializers.f_135030_);
	private static final EntityDataAccessor<Float> DATA_SCALE = SynchedEntityData.m_135353_(StructureEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Long> DATA_LAST_HURT_GAME_TICK = SynchedEntityData.m_135353_(StructureEntity.class, EntityDataSerializers.f_244073_);

	private UUID ownerUUID;

	private boolean isCommander = false;

	private long squadId = 0L;

	private byte squadRole = 0;

	private UUID commanderUUID = null;

	private BlockPos origin = BlockPos.f_121853_;

	private transient UnitData cachedUnitData;

	private transient int lastClientUnitDataRequestTick = -9999;

	private transient int nextServerUnitDataLoadTick = 0;
	private transient String lastServerUnitDataLoadFailedId = null;
	private transient int lastServerUnitDataLoadFailedTick = -9999;

	private static final float NO_PUSH_SCALE_THRESHOLD = 1.75f;

	private static final double NO_NAV_BB_WIDTH_THRESHOLD = 2.25;

	private boolean loadedFromNBT = false;

	private long lastRangedAttackTick = 0L;

	private transient long leaderSecondaryRangedNextTick = 0L;
	private transient long leaderTertiaryRangedNextTick = 0L;

	/**
	 * A pending single extra shot for each of two extra weapon slots. It holds its target
	 * coordinates until its tick arrives.
	 */
	private transient LeaderExtraRangedPending leaderSecondaryPending = new LeaderExtraRangedPending();
	private transient LeaderExtraRangedPending leaderTertiaryPending = new LeaderExtraRangedPending();

	private static final class LeaderExtraRangedPending {
		/**
		 * A negative fireTick means nothing is scheduled, so -1 is the idle state.
		 */
		long fireTick = -1L;
		double targetX = 0.0;
		double targetY = 0.0;
		double targetZ = 0.0;

		void schedule(long fireTick, double targetX, double targetY, double targetZ) {
			this.fireTick = fireTick;
			this.targetX = targetX;
			this.targetY = targetY;
			this.targetZ = targetZ;
		}

		/**
		 * Only fireTick is reset. The target coordinates go stale but are always overwritten by
		 * the next schedule call, and isScheduled ignores them.
		 */
		void clear() {
			this.fireTick = -1L;
		}

		boolean isScheduled() {
			return this.fireTick >= 0L;
		}
	}

	private transient LeaderExtraRangedSequence leaderSecondarySequence = new LeaderExtraRangedSequence();
	private transient LeaderExtraRangedSequence leaderTertiarySequence = new LeaderExtraRangedSequence();

	/**
	 * The state of a burst of extra shots: how many are left, their spacing in ticks, and either a
	 * fixed target or a circle pattern defined by an index, a total, a radius and a start angle in
	 * radians.
	 */
	private static final class LeaderExtraRangedSequence {
		int shotsRemaining = 0;
		long nextShotTick = 0L;
		long startTick = 0L;
		double targetX = 0.0;
		double targetY = 0.0;
		double targetZ = 0.0;
		String mode = null;
		UnitData unit = null;
		float damageMultiplier = 1.0f;
		long shotIntervalTicks = 3L;

		int circleIndex = 0;
		int circleTotal = 0;
		float circleRadius = 6.0f;
		float circleStartRad = 0.0f;

		/**
		 * Resets every field to its declared default, so a reused sequence behaves exactly like a
		 * freshly built one.
		 */
		void clear() {
			this.shotsRemaining = 0;
			this.nextShotTick = 0L;
			this.startTick = 0L;
			this.targetX = 0.0;
			this.targetY = 0.0;
			this.targetZ = 0.0;
			this.mode = null;
			this.unit = null;
			this.damageMultiplier = 1.0f;
			this.shotIntervalTicks = 3L;
			this.circleIndex = 0;
			this.circleTotal = 0;
			this.circleRadius = 6.0f;
			this.circleStartRad = 0.0f;
		}
	}

	/**
	 * Burst state for the unit's own ranged attack, kept in plain fields with the same meaning as
	 * in LeaderExtraRangedSequence.
	 */
	private transient int rangedSequenceShotsRemaining = 0;
	private transient long rangedSequenceNextShotTick = 0L;
	private transient long rangedSequenceStartTick = 0L;
	private transient double rangedSequenceTargetX = 0.0;
	private transient double rangedSequenceTargetY = 0.0;
	private transient double rangedSequenceTargetZ = 0.0;
	private transient String rangedSequenceMode = null;

	private transient int rangedSequenceCircleIndex = 0;
	private transient int rangedSequenceCircleTotal = 0;
	private transient float rangedSequenceCircleRadius = 6.0f;
	private transient float rangedSequenceCircleStartRad = 0.0f;
	private long lastMeleeAttackTick = 0L;

	private BlockPos attackMoveTarget = null;

	private transient boolean attackMoveTemporary = false;

	private transient String attackMoveReturnCommand = null;

	private transient long attackMoveTemporaryExpireTick = 0L;

	private transient long attackMoveArrivedHoldUntilTick = 0L;

	private transient UUID attackMoveIssuedBy = null;

	private transient boolean attackMoveClearSquadOrderOnComplete = false;

	private UUID attackTargetUUID = null;

	private UUID lastAggressorPlayerUUID = null;
	private long lastAggressorPlayerGameTime = -1L;
	private UUID lastAggressorLivingUUID = null;
	private long lastAggressorLivingGameTime = -1L;

	private transient boolean attackTargetForcedByPlayer = false;

	private transient boolean attackTargetFromCommander = false;

	private boolean patrolHadTarget = false;
	private long patrolLastTargetLostTick = 0L;
	private transient Vec3 patrolWanderTarget = null;
	private transient long patrolNextWanderPickTick = 0L;
	private transient long patrolPauseUntilTick = 0L;
	private long nextAutoTargetScanTick = 0L;
	private UUID cachedAutoTargetUUID = null;
	private long nextSeparationTick = 0L;
	private long nextNavRepathTick = 0L;
	private double lastNavTargetX = Double.NaN;
	private double lastNavTargetZ = Double.NaN;

	private long followGroundNavStartTick = -1L;

	private double followNavSnapshotX = Double.NaN;
	private double followNavSnapshotY = Double.NaN;
	private double followNavSnapshotZ = Double.NaN;
	private long followNavSnapshotNextUpdateTick = 0L;

	private boolean navTargetIsDynamic = false;

	private boolean followGroundHolding = false;

	private long nextSquadFollowCatchupTeleportTick = 0L;

	private double followStuckCheckX = Double.NaN;
	private double followStuckCheckZ = Double.NaN;
	private long followStuckCheckStartTick = -1L;
	private long followNextStuckWarpTick = 0L;

	private int followCeilingStuckTicks = 0;

	private int naturalRegenTickCounter = 0;

	private long nextSquadMemberChunkSaveTick = 0L;

	private static final int PLAYER_PROXIMITY_CHECK_INTERVAL_TICKS = 40;

	private static final int NO_PLAYER_AI_THROTTLE_INTERVAL_TICKS = 40;

	// AI wake-up ramp: when entering a nearby-player area, run heavy AI at a reduced rate for a short time
	// to avoid heavy AI spikes happening all at once in large squads.
	private static final int AI_WAKEUP_RAMP_TICKS = 20;
	/**
	 * During the wake-up ramp, heavy AI runs on one tick in AI_WAKEUP_RAMP_DIV.
	 */
	private static final int AI_WAKEUP_RAMP_DIV = 4;

	private transient long nextPlayerProximityCheckTick = 0L;
	/**
	 * Starts as true, so a new unit runs full AI until the first real proximity check.
	 */
	private transient boolean cachedHasNearbyPlayer = true;
	private transient boolean lastCachedHasNearbyPlayer = true;
	// Squared distance to the nearest player (key: AI throttling / hitbox LOD, etc.)
	private transient double cachedNearestPlayerDistSq = Double.POSITIVE_INFINITY;
	private transient long aiWakeupRampUntilTick = 0L;
	/**
	 * A per-unit offset chosen in the constructor so that throttled units do not all run on the
	 * same tick.
	 */
	private transient int aiThrottlePhase = 0;

	private transient int lastMountControlAppliedTick = Integer.MIN_VALUE;

	/**
	 * 0 means the full hitbox, 1 a simplified one and 2 the most simplified. The value is set only
	 * by updateHitboxLodFromProximity.
	 */
	private transient byte hitboxLod = 0;

	private static final double HITBOX_SIMPLIFY_START_SQ = 64.0 * 64.0;
	private static final double HITBOX_SIMPLIFY_ULTRA_SQ = 96.0 * 96.0;

	// Squad polling throttle (commander order -> members).
	private static final int SQUAD_ORDER_POLL_INTERVAL_TICKS = 20;
	private transient long nextSquadOrderPollTick = 0L;

	private transient long lastAppliedSquadOrderIssuedAt = -1L;
	private transient SquadOrder.Type lastAppliedSquadOrderType = SquadOrder.Type.NONE;

	private transient boolean squadMoveOrderNoCombat = false;

	private transient int squadGuardRadiusBlocks = 0;
	private transient int squadPatrolRadiusBlocks = 0;

	private transient SquadOrder.Type squadFallbackType = SquadOrder.Type.NONE;
	private transient BlockPos squadFallbackPos = null;
	private transient int squadFallbackRadiusBlocks = 0;

	private transient long ignoredAttackEntityIssuedAt = -1L;

	private static final int COMMANDER_MIRROR_INTERVAL_TICKS = 10;
	private transient long nextCommanderMirrorTick = 0L;

	private transient String squadEffectiveCommand = null;

	private final transient Map<String, Long> abilityNextUsableTick = new HashMap<>();
	private final transient Map<String, List<Integer>> abilitySummonedEntityIds = new HashMap<>();
	private final transient Map<String, Long> abilitySpawnedAtTick = new HashMap<>();
	private transient long abilitySpawnGameTime = -1L;
	private transient float abilityBoostDamageMulti = 1.0f;
	private transient float abilityBoostSpeedMulti = 1.0f;
	private transient long abilityBoostUntilTick = -1L;
	private transient long cachedNearbyEnemyCountTick = Long.MIN_VALUE;
	private transient long cachedNearbyEnemyCount = 0L;

	/**
	 * Reads the configured radius and clamps it to at least 0. If reading the config fails, it
	 * falls back to 96 blocks.
	 */
	private double getAiActivePlayerRadiusBlocks() {
		try {
			return Math.max(0, MobCrafterServerConfig.AI_ACTIVE_PLAYER_RADIUS_BLOCKS.get());
		} catch (Throwable ignored) {
			return 96.0;
		}
	}

	/**
	 * Returns a cached answer and queries the nearest player only when the next-check tick has
	 * passed. A random jitter is added so that units created together spread out their queries.
	 */
	private boolean hasNearbyActivePlayer(ServerLevel server) {
		if (server == null) return true;
		double radius = getAiActivePlayerRadiusBlocks();
		// A radius of 0 turns throttling off: every unit always behaves as if a player were near.
		if (radius <= 0.0) return true;

		long now = server.m_46467_();
		if (now >= nextPlayerProximityCheckTick) {
			nextPlayerProximityCheckTick = now + PLAYER_PROXIMITY_CHECK_INTERVAL_TICKS + f_19796_.m_188503_(10);
			try {
				Player p = server.m_45924_(this.m_20185_(), this.m_20186_(), this.m_20189_(), radius, false);
				lastCachedHasNearbyPlayer = cachedHasNearbyPlayer;
				cachedHasNearbyPlayer = p != null;
				cachedNearestPlayerDistSq = p != null ? p.m_20280_(this) : Double.POSITIVE_INFINITY;
				// Only the change from no player to a player starts the wake-up ramp; staying near
				// a player does not extend it.
				if (cachedHasNearbyPlayer && !lastCachedHasNearbyPlayer) {
					aiWakeupRampUntilTick = now + AI_WAKEUP_RAMP_TICKS + f_19796_.m_188503_(10);
				}
			} catch (Throwable ignored) {
				// On failure, the cache is set to "player at distance 0". This gives full AI and
				// the full hitbox instead of throttling.
				cachedHasNearbyPlayer = true;
				cachedNearestPlayerDistSq = 0.0;
			}
		}
		return cachedHasNearbyPlayer;
	}

	private void setSquadEffectiveCommand(String cmd) {
		// A null or empty command is stored as "stay", so a member that has been given a squad
		// command never has an empty one.
		if (cmd == null || cmd.isEmpty()) cmd = "stay";
		this.squadEffectiveCommand = cmd;
	}

	private void clearSquadEffectiveCommand() {
		this.squadEffectiveCommand = null;
	}

	public String getEffectiveCommandForStatus() {
		// The squad command replaces the unit's own only for a non-commander with role 1 in a
		// squad whose id is not 0, and only when that command is set.
		if (!this.isCommander && this.squadRole == 1 && this.squadId != 0L) {
			String cmd = this.squadEffectiveCommand;
			if (cmd != null && !cmd.isEmpty()) return cmd;
		}
		return getCurrentCommand();
	}

	private String getEffectiveCommandForAi() {
		// When the level's f_46443_ flag is set, the squad override is skipped and only the unit's
		// own command is used.
		if (this.m_9236_().f_46443_) return getCurrentCommand();
		if (!this.isCommander && this.squadRole == 1 && this.squadId != 0L) {
			String cmd = this.squadEffectiveCommand;
			if (cmd != null && !cmd.isEmpty()) return cmd;
		}
		return getCurrentCommand();
	}

	/**
	 * Example: with phase 7 and no player near, heavy AI runs when (now+7) % 40 == 0, at ticks 33,
	 * 73, 113 and so on. During the ramp it runs every fourth tick.
	 */
	private boolean shouldRunHeavyAiThisTick(ServerLevel server) {
		long now = server.m_46467_();
		if (hasNearbyActivePlayer(server)) {
			if (now < aiWakeupRampUntilTick) {
				return ((now + aiThrottlePhase) % AI_WAKEUP_RAMP_DIV) == 0L;
			}
			return true;
		}
		return ((now + aiThrottlePhase) % NO_PLAYER_AI_THROTTLE_INTERVAL_TICKS) == 0L;
	}

	/**
	 * Uses the squared distance cached by hasNearbyActivePlayer and does not query players itself,
	 * so the result can be up to one check interval old.
	 */
	private void updateHitboxLodFromProximity(ServerLevel server) {
		if (server == null || this.m_9236_().f_46443_) return;
		byte desired = 0;
		if (!cachedHasNearbyPlayer) {
			desired = 2;
		} else {
			double d2 = cachedNearestPlayerDistSq;
			if (!Double.isFinite(d2)) {
				desired = 2;
			} else if (d2 > HITBOX_SIMPLIFY_ULTRA_SQ) {
				desired = 2;
			} else if (d2 > HITBOX_SIMPLIFY_START_SQ) {
				desired = 1;
			} else {
				desired = 0;
			}
		}
		if (desired != hitboxLod) {
			// Dimensions are recomputed only when the level changes, not every tick.
			hitboxLod = desired;
			// Recompute dimensions so the new hitbox LOD takes effect.
			this.m_6210_();
		}
	}

	/**
	 * Narrows auto-targeting for distant units. Example: base 16 with the nearest player about 80
	 * blocks away gives 8; beyond 96 blocks it gives 6.
	 */
	private double getDynamicAutoTargetRadius(double baseRadius) {
		double distSq = cachedNearestPlayerDistSq;
		// With no player cached, the distance is infinite and the base radius is returned
		// unchanged.
		if (!Double.isFinite(distSq)) return baseRadius;
		if (distSq > HITBOX_SIMPLIFY_ULTRA_SQ) return Math.min(baseRadius, 6.0);
		if (distSq > HITBOX_SIMPLIFY_START_SQ) return Math.min(baseRadius, 8.0);
		return baseRadius;
	}

	/**
	 * Every slot is filled with an empty stack in the constructor, so lookups never meet a missing
	 * slot.
	 */
	private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

	public StructureEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		// Custom controls (ceiling headroom protection)
		this.f_21343_ = new CeilingAwareJumpControl(this);
		this.f_21342_ = new CeilingAwareMoveControl(this);
		// Keep units from despawning.
		try {
			// Wrapped in try so that a failure here cannot stop the entity from being built.
			this.m_21530_();
		} catch (Throwable ignored) {}
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			this.equipment.put(slot, ItemStack.f_41583_);
		}
		// Health is set from m_21233_ only after the controls and equipment are in place.
		this.m_21153_(this.m_21233_());
		// Stagger periodic checks to avoid big spikes when multiple units spawn on the same tick.
		try {
			long now = level.m_46467_();
			// Each unit gets a random first scan and separation tick, and a random throttle phase.
			// Math.max(1, ...) keeps each bound positive.
			this.nextAutoTargetScanTick = now + this.f_19796_.m_188503_(Math.max(1, AUTO_TARGET_SCAN_MIN_TICKS));
			this.nextSeparationTick = now + this.f_19796_.m_188503_(Math.max(1, SEPARATION_SLOW_TICKS));
			this.aiThrottlePhase = this.f_19796_.m_188503_(Math.max(1, NO_PLAYER_AI_THROTTLE_INTERVAL_TICKS));
		} catch (Throwable ignored) {}
		// Initialize bounding box to match the model size.
		updateBoundingBoxFromUnitData();
	}

	@Override
	public HumanoidArm m_5737_() {
		try {
			UnitData d = getUnitData();
			if (d != null && d.mainArm != null) {
				String a = d.mainArm.trim();
				if (!a.isEmpty() && a.equalsIgnoreCase("left")) {
					return HumanoidArm.LEFT;
				}
			}
		} catch (Throwable ignored) {}
		return HumanoidArm.RIGHT;
	}

	@Override public Iterable<ItemStack> m_6168_() {
		// Returns the armour slots in the order feet, legs, chest, head. List.of rejects null
		// elements, so m_8061_ must be given a stack, never null.
		return List.of(equipment.get(EquipmentSlot.FEET), equipment.get(EquipmentSlot.LEGS),
				equipment.get(EquipmentSlot.CHEST), equipment.get(EquipmentSlot.HEAD));
	}

	@Override public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

	@Override public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

	@Override public boolean m_6087_() { return true; }

	@Override public boolean m_6094_() {
		// Not pushable when no player is active nearby.
		if (this.m_9236_() instanceof ServerLevel server && !hasNearbyActivePlayer(server)) return false;

		// A scale of zero or less is read as 1. Example: scale 2.0 is at least 1.75, so the unit
		// cannot be pushed, and neither can a unit 2.25 wide at scale 1.
		float s = getDisplayScale();
		if (s <= 0.0f) s = 1.0f;
		double bbWidth = Math.max(0.0, this.m_20205_());
		// Large units are not pushable.
		if (s >= NO_PUSH_SCALE_THRESHOLD || bbWidth >= NO_NAV_BB_WIDTH_THRESHOLD) return false;
		return true;
	}

	@Override public boolean m_6785_(double distanceToClosestPlayer) { return false; }

	@Override
	public void m_7334_(Entity other) {
		// Uses the same gates as m_6094_: no player near, scale of at least 1.75, or width of at
		// least 2.25 skip all collision pushing.
		if (this.m_9236_() instanceof ServerLevel server && !hasNearbyActivePlayer(server)) return;
		float s = getDisplayScale();
		if (s <= 0.0f) s = 1.0f;
		double bbWidth = Math.max(0.0, this.m_20205_());
		// Disable soft separation for very large units.
		if (s >= NO_PUSH_SCALE_THRESHOLD || bbWidth >= NO_NAV_BB_WIDTH_THRESHOLD) return;
		super.m_7334_(other);
		// The extra push is applied after the superclass handling. It is skipped for a null entity
		// or when m_20365_ reports true for the other entity.
		if (other == null || m_20365_(other)) return;

		// Gentle horizontal separation.
		double dx = other.m_20185_() - this.m_20185_();
		double dz = other.m_20189_() - this.m_20189_();
		double max = Math.max(Math.abs(dx), Math.abs(dz));
		// Entities that nearly overlap (both offsets under 0.01) get no push, since their
		// direction would be meaningless.
		if (max < 1.0E-2) return;
		double dist = Math.sqrt(dx * dx + dz * dz);
		if (dist < 1.0E-4) return;
		dx /= dist;
		dz /= dist;

		// Keep the push very small.
		double strength = 0.03;
		this.m_20256_(this.m_20184_().m_82520_(-dx * strength, 0.0, -dz * strength));
		other.m_20256_(other.m_20184_().m_82520_(dx * strength, 0.0, dz * strength));
	}

	private boolean isOwner(Player player) {
		// False when the player is null or no owner is set; otherwise the UUIDs must match.
		return player != null && ownerUUID != null && ownerUUID.equals(player.m_20148_());
	}

	private boolean mountJumpPressed = false;
	private long mountJumpLastUpdatedAt = 0L;
	private float mountForward = 0.0f; // [-1,1]
	private float mountStrafe = 0.0f;  // [-1,1]
	private long mountMoveLastUpdatedAt = 0L;
	private float mountYaw = 0.0f;     // degrees (client camera yaw)
	private float mountPitch = 0.0f;   // degrees (client camera pitch)

	/**
	 * Applies client-provided mount control input (WASD + jump + camera direction).
	 */
	public void applyMountControlFromClient(float forward, float strafe, boolean jump, float yaw, float pitch) {
		// Movement axes are clamped to [-1,1] and pitch to [-90,90]; yaw is stored as given.
		this.mountForward = Mth.m_14036_(forward, -1.0f, 1.0f);
		this.mountStrafe = Mth.m_14036_(strafe, -1.0f, 1.0f);
		this.mountJumpPressed = jump;
		this.mountYaw = yaw;
		this.mountPitch = Mth.m_14036_(pitch, -90.0f, 90.0f);
		try {
			// Timestamps are recorded in game ticks and only on a ServerLevel. Both are refreshed
			// together even when only the jump state changed.
			if (this.m_9236_() instanceof ServerLevel sl) {
				long t = sl.m_46467_();
				this.mountMoveLastUpdatedAt = t;
				this.mountJumpLastUpdatedAt = t;
			}
		} catch (Throwable ignored) {}
	}

	public void setMountJumpPressed(boolean pressed) {
		// Sends the stored movement and camera values back through applyMountControlFromClient, so
		// only the jump flag changes but both timestamps are refreshed.
		applyMountControlFromClient(this.mountForward, this.mountStrafe, pressed, this.mountYaw, this.mountPitch);
	}

}
