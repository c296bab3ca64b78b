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
import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.SquadOrderSyncPacket;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraftforge.network.PacketDistributor;
import java.io.IOException;
import net.mcreator.mobcrafter.network.EntityUnitDataRequestPacket;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import java.util.Locale;
import net.mcreator.mobcrafter.network.MountYawSyncPacket;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.minecraft.world.InteractionHand;
import java.util.ArrayList;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.unit.ProjectileReferenceUtil;
import java.util.Iterator;
import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.ability.AbilityEffectType;
import net.mcreator.mobcrafter.ability.AbilityTriggerType;
import net.mcreator.mobcrafter.training.LeaderAbilityUnlocks;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.levelgen.Heightmap;
import net.mcreator.mobcrafter.security.WarDeclarationData;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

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

	@Override public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); super.m_8061_(slot, stack); }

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

	/*
	 * Implements a rideable unit mob whose unit id, command, scale and last-hurt stamp live in synced
	 * entity data, while owner, squad and attack-move state live in plain fields. Riding is gated by
	 * canPlayerRideNow, seat count comes from getEffectiveSeatCount, and seat positions come from
	 * computeSeatOffset rotated by yaw minus frontYaw. m_7023_ steers from the mount input fields
	 * while their stamps are fresh, using either a float branch or a ground branch. setCurrentCommand
	 * is the one path that writes DATA_COMMAND. startTemporaryAttackMove saves the prior command so
	 * that completeTemporaryAttackMove can restore it and reset the squad order.
	 */

	/**
	 * Jump counts only on a ServerLevel, only while mountJumpPressed is set, and only within 10 of
	 * m_46467_(); a press stamped at 100 is fresh through 110 and stale at 111. Any throwable
	 * yields false.
	 */
	private boolean isMountJumpPressedFresh() {
		try {
			if (!(m_9236_() instanceof ServerLevel sl))
				return false;
			long now = sl.m_46467_();
			return mountJumpPressed && (now - mountJumpLastUpdatedAt) <= 10L;
		} catch (Throwable ignored) {
		}
		return false;
	}

	/**
	 * Uses the same scheme with a window of 20 and no pressed flag, so fresh input may still be
	 * all zeros.
	 */
	private boolean isMountMoveInputFresh() {
		try {
			if (!(m_9236_() instanceof ServerLevel sl))
				return false;
			long now = sl.m_46467_();
			return (now - mountMoveLastUpdatedAt) <= 20L;
		} catch (Throwable ignored) {
		}
		return false;
	}

	public boolean isMountControlAllowedFor(Player player) {
		return canPlayerRideNow(player);
	}

	/**
	 * A null or empty movementType counts as float, so such units need mountAllowFloat before an
	 * owner may ride them.
	 */
	private boolean canPlayerRideNow(Player player) {
		if (!isOwner(player))
			return false;
		UnitData data = getUnitData();
		if (data == null)
			return false;
		if (!data.mountEnabled)
			return false;
		String mt = data.movementType;
		boolean isFloat = (mt == null || mt.isEmpty() || mt.equalsIgnoreCase("float"));
		if (isFloat && !data.mountAllowFloat)
			return false;
		return true;
	}

	private int getEffectiveSeatCount(UnitData data) {
		if (data == null)
			return 0;
		// An explicit seat list overrides mountSeatCount; the result passes through Mth.m_14045_
		// with bounds 1 and 4.
		int n = (data.mountSeats != null && !data.mountSeats.isEmpty()) ? data.mountSeats.size() : data.mountSeatCount;
		return Mth.m_14045_(n, 1, 4);
	}

	/**
	 * Accepts only a Player that passes canPlayerRideNow, and only while the passenger count from
	 * m_20197_() is below the seat count.
	 */
	protected boolean m_7310_(Entity passenger) {
		if (!(passenger instanceof Player player))
			return false;
		if (!canPlayerRideNow(player))
			return false;
		UnitData data = getUnitData();
		int seats = getEffectiveSeatCount(data);
		if (seats <= 0)
			return false;
		return m_20197_().size() < seats;
	}

	/**
	 * When f_46443_ is set, the first Player passenger is returned unchecked; otherwise it must
	 * also pass canPlayerRideNow, so a rider who loses permission stops controlling here.
	 */
	public LivingEntity m_6688_() {
		if (m_9236_().f_46443_) {
			for (Entity p : m_20197_())
				if (p instanceof Player pl)
					return pl;
			return null;
		}
		for (Entity p : m_20197_())
			if (p instanceof Player pl && canPlayerRideNow(pl))
				return pl;
		return null;
	}

	public double m_6048_() {

		// Returns three quarters of m_20206_(), never negative.
		return Math.max(0.0D, (double) m_20206_() * 0.75D);
	}

	/**
	 * Gives seat offsets in unit-local space. Defined seats are scaled by data.scale, with a
	 * nonpositive scale treated as 1. Fallback seats: 0 centred, 1 at negative x, 2 at positive x,
	 * 3 further back. With w=1 and h=2, baseY is 1.56, seat 1 sits at x=-0.35, z=-0.2, and seat 3
	 * at z=-0.4.
	 */
	private Vec3 computeSeatOffset(UnitData data, int seatIndex) {
		
		float sc = 1.0F;
		if (data != null && data.scale > 0.0F)
			sc = data.scale;
		if (data != null && data.mountSeats != null && seatIndex >= 0 && seatIndex < data.mountSeats.size()) {
			UnitMountSeatDef seat = data.mountSeats.get(seatIndex);
			if (seat != null)
				return new Vec3(seat.x * sc, seat.y * sc, seat.z * sc);
		}
		// Width is floored at 0.6 and height at 0.8, so very small hitboxes still get separated
		// seats.
		double w = Math.max(0.6D, (double) m_20205_());
		double h = Math.max(0.8D, (double) m_20206_());
		double baseY = h * 0.78D;
		double baseZ = -w * 0.2D;
		double side = 0.0D;
		if (seatIndex == 1)
			side = -w * 0.35D;
		else if (seatIndex == 2)
			side = w * 0.35D;
		else if (seatIndex == 3)
			baseZ = -w * 0.40D;
		return new Vec3(side, baseY, baseZ);
	}

	protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
		if (passenger == null)
			return;
		UnitData data = getUnitData();
		int idx = 0;
		try {
			// The seat index is the passenger's position in the passenger list; a passenger not
			// found, or a failed lookup, falls back to seat 0.
			idx = m_20197_().indexOf(passenger);
			if (idx < 0)
				idx = 0;
		} catch (Throwable ignored) {
			idx = 0;
		}
		Vec3 off = computeSeatOffset(data, idx);
		
		float frontYaw = (data != null) ? data.frontYaw : 0.0F;
		// Subtracting frontYaw places seats relative to the model's declared front rather than raw
		// m_146908_().
		float yawDeg = m_146908_() - frontYaw;
		float yawRad = yawDeg * ((float) Math.PI / 180F);
		
		double cos = Math.cos(yawRad);
		double sin = Math.sin(yawRad);
		// Standard 2D rotation of the local (x,z) offset. At 90 degrees, (0,0,-0.2) becomes
		// rx=0.2, rz=0.
		double rx = off.f_82479_ * cos - off.f_82481_ * sin;
		double rz = off.f_82479_ * sin + off.f_82481_ * cos;
		double px = m_20185_() + rx;
		// The passenger's own m_6049_() is added on top of the seat height.
		double py = m_20186_() + off.f_82480_ + passenger.m_6049_();
		double pz = m_20189_() + rz;
		moveFunction.m_20372_(passenger, px, py, pz);
		LivingEntity controlling = m_6688_();
		// Only non-controlling passengers are turned to the mount's yaw; the controlling rider
		// keeps its own.
		if (controlling == null || passenger != controlling)
			passenger.m_146922_(yawDeg);
	}

	@Override
	public Vec3 m_7688_(LivingEntity passenger) {
		if (passenger == null)
			return m_20182_();
		
		// The step is at least 0.8, or half the combined widths plus 0.35; widths 1 and 0.6 give
		// 1.15.
		double step = Math.max(0.8D, ((double) m_20205_() + (double) passenger.m_20205_()) * 0.5D + 0.35D);
		double y = m_20186_();
		// Candidates are tried on the four axes first, then the four diagonals; the first with a
		// free box wins, otherwise super decides.
		Vec3[] offsets = new Vec3[] {
				new Vec3(step, 0, 0),
				new Vec3(-step, 0, 0),
				new Vec3(0, 0, step),
				new Vec3(0, 0, -step),
				new Vec3(step, 0, step),
				new Vec3(step, 0, -step),
				new Vec3(-step, 0, step),
				new Vec3(-step, 0, -step)
		};
		for (Vec3 o : offsets) {
			Vec3 p = m_20182_().m_82520_(o.f_82479_, 0, o.f_82481_);
			// Shifts the passenger's current box so that it sits at the candidate x/z and 0.10
			// above this entity's y.
			AABB box = passenger.m_20191_().m_82386_(p.f_82479_ - passenger.m_20185_(), y + 0.10D - passenger.m_20186_(), p.f_82481_ - passenger.m_20189_());
			if (m_9236_().m_45756_(passenger, box))
				return new Vec3(p.f_82479_, y + 0.10D, p.f_82481_);
		}
		return super.m_7688_(passenger);
	}

	@Override public void m_8107_() {
		super.m_8107_();
		if (m_9236_().f_46443_)
			return;
		// Server only: after super's AI step, every yaw field is snapped to mountYaw while a
		// Player controls and move input is fresh, so AI rotation is overridden.
		if (m_6688_() instanceof Player && isMountMoveInputFresh()) {
			float y = mountYaw;
			m_146922_(y);
			this.f_19859_ = y;
			this.f_20883_ = y;
			this.f_20885_ = y;
		}
	}

	@Override public void m_7023_(Vec3 travelVector) {
		LivingEntity controlling = m_6688_();
		// With fresh input but no controller from m_6688_, an owner passenger is taken as
		// controller even if canPlayerRideNow would refuse them.
		if (controlling == null && !m_9236_().f_46443_ && isMountMoveInputFresh()) {
			for (var __p : m_20197_())
				if (__p instanceof Player __pl && isOwner(__pl)) {
					controlling = __pl;
					break;
				}
		}
		if (controlling instanceof Player rider) {
			if (!canPlayerRideNow(rider)) {
				// A rider failing canPlayerRideNow still steers when they are the owner and input
				// is fresh; otherwise normal travel runs.
				if (!(isMountMoveInputFresh() && isOwner(rider))) {
					super.m_7023_(travelVector);
					return;
				}
			}
			UnitData data = getUnitData();
			boolean logNow = false;
			// Allows at most one log line per 20 of f_19797_.
			if (DEBUG_MOUNT && !m_9236_().f_46443_) {
				try {
					logNow = (this.f_19797_ >= this.nextMountDebugLogTick);
					if (logNow)
						this.nextMountDebugLogTick = this.f_19797_ + 20;
				} catch (Throwable ignored) {
					logNow = false;
				}
			}
			try {
				m_21573_().m_26573_();
			} catch (Throwable ignored) {
			}
			float desiredYaw = rider.m_146908_();
			float forward = rider.f_20902_;
			float strafe = rider.f_20900_;
			boolean usedPacketInput = false;
			boolean fresh = false;
			// On the server, fresh packet input overrides the rider's own f_20902_, f_20900_ and
			// yaw.
			if (!m_9236_().f_46443_ && isMountMoveInputFresh()) {
				forward = mountForward;
				strafe = mountStrafe;
				desiredYaw = mountYaw;
				usedPacketInput = true;
				fresh = true;
			}
			if (logNow) {
				try {
					MobCrafterMod.LOGGER.info("[mount dbg] travel ent={} tick={} mt={} fresh={} usedPacket={} fwd={} str={} mountFwd={} mountStr={} riderZZA={} riderXXA={} yawCur={} yawDes={} mountYaw={} riderYaw={} dmBefore={}", this.m_19879_(), this.f_19797_,
							(data != null ? data.movementType : "null"), fresh, usedPacketInput, forward, strafe, mountForward, mountStrafe, rider.f_20902_, rider.f_20900_,
							m_146908_(), desiredYaw, mountYaw, rider.m_146908_(), this.m_20184_());
				} catch (Throwable ignored) {
				}
			}

			// Yaw fields all take desiredYaw and pitch is zeroed, so the body follows the rider's
			// heading.
			m_146922_(desiredYaw);
			this.f_19859_ = desiredYaw;
			m_146926_(0.0F);
			this.f_19860_ = 0.0F;
			this.f_20883_ = desiredYaw;
			this.f_20885_ = desiredYaw;

			double baseSpeed = 0.25D;

				double raw = computeEffectiveSpeed(baseSpeed);
				// The value from computeEffectiveSpeed(0.25) is passed through Mth.m_14008_ with
				// bounds 0.10 and 0.60.
				float speed = (float) Mth.m_14008_(raw, 0.10D, 0.60D);
			String mt = (data != null ? data.movementType : null);
			boolean isFloat = (mt == null || mt.isEmpty() || mt.equalsIgnoreCase("float"));
			if (isFloat) {
				double vy = 0.0D;
				// Vertical intent: jump adds 0.22; pitch below -30 adds 0.18 only without a jump;
				// pitch above 40 subtracts 0.16. Jump with pitch 50 therefore gives 0.06.
				if (isMountJumpPressedFresh()) {
					vy += 0.22D;
				}
				float pitch = rider.m_146909_();
				if (!m_9236_().f_46443_ && isMountMoveInputFresh())
					pitch = mountPitch;
				if (vy <= 0 && pitch < -30.0F)
					vy += 0.18D;
				if (pitch > 40.0F)
					vy -= 0.16D;
				Vec3 input = new Vec3(strafe, 0, forward);
				// Nonzero input is normalised, so diagonal input moves no faster than straight
				// input.
				if (input.m_82556_() > 1.0E-6D)
					input = input.m_82541_();
				m_19920_(speed, input);

				Vec3 dm = m_20184_();

				// After adding vy, vertical motion is limited to ±0.35 and horizontal motion to
				// 0.45. For example, (0.6, 0.8) has length 1 and scales to (0.27, 0.36).
				dm = new Vec3(dm.f_82479_, Mth.m_14008_(dm.f_82480_ + vy, -0.35D, 0.35D), dm.f_82481_);
				double maxH = 0.45D;
				double h2 = dm.f_82479_ * dm.f_82479_ + dm.f_82481_ * dm.f_82481_;
				if (h2 > maxH * maxH) {
					double s = maxH / Math.sqrt(h2);
					dm = new Vec3(dm.f_82479_ * s, dm.f_82480_, dm.f_82481_ * s);
				}
				// The whole motion is damped by 0.90 before moving, so a float mount drifts to a
				// stop once input ends.
				m_20256_(dm.m_82490_(0.90D));
				m_6478_(MoverType.SELF, m_20184_());
				if (logNow) {
					try {
						MobCrafterMod.LOGGER.info("[mount dbg] travel(float) ent={} dmAfter={}", this.m_19879_(), this.m_20184_());
					} catch (Throwable ignored) {
					}
				}
				lastMountControlAppliedTick = this.f_19797_;
				return;
			} else {
				// Ground state is captured before moving, so the jump uses where the mount stood
				// at the start of the step.
				boolean wantJump = isMountJumpPressedFresh();
				boolean wasOnGround = this.m_20096_();
				Vec3 input = new Vec3(strafe, 0, forward);
				if (input.m_82556_() > 1.0E-6D)
					input = input.m_82541_();

				Vec3 dm = m_20184_();
				// Gravity of 0.08 is applied by hand only when airborne and m_20068_() is false.
				if (!this.m_20068_() && !this.m_20096_()) {

					dm = dm.m_82520_(0.0D, -0.08D, 0.0D);
					m_20256_(dm);
				}
				m_19920_(speed, input);

				dm = m_20184_();
				// The horizontal cap scales with speed; speed 0.25 allows 0.45.
				double maxH = speed * 1.8D;
				double hSq = dm.f_82479_ * dm.f_82479_ + dm.f_82481_ * dm.f_82481_;
				if (hSq > maxH * maxH) {
					double s = maxH / Math.sqrt(hSq);
					dm = new Vec3(dm.f_82479_ * s, dm.f_82480_, dm.f_82481_ * s);
					m_20256_(dm);
				}
				this.m_6478_(MoverType.SELF, this.m_20184_());

				dm = this.m_20184_();
				// After the move, horizontal motion keeps 0.546 on the ground or 0.91 in the air,
				// and vertical motion keeps 0.98.
				float horizFriction = this.m_20096_() ? 0.546F : 0.91F;
				m_20334_(dm.f_82479_ * horizFriction, dm.f_82480_ * 0.98D, dm.f_82481_ * horizFriction);
				// The jump fires only if the mount was on the ground before this step and a fresh
				// press exists.
				if (wasOnGround && wantJump) {
					try {
						m_6135_();
					} catch (Throwable ignored) {
					}
				}
				if (logNow) {
					try {
						MobCrafterMod.LOGGER.info("[mount dbg] travel(ground) ent={} dmAfter={} onGround={}", this.m_19879_(), this.m_20184_(), this.m_20096_());
					} catch (Throwable ignored) {
					}
				}
				lastMountControlAppliedTick = this.f_19797_;
				return;
			}
		}
		// Reached when no Player controls, so default movement applies.
		super.m_7023_(travelVector);
	}

	/**
	 * Registers defaults: empty unit id, "stay", scale 1 and hurt stamp -1.
	 */
	@Override protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(DATA_UNIT_ID, "");
		this.f_19804_.m_135372_(DATA_COMMAND, "stay");
		this.f_19804_.m_135372_(DATA_SCALE, 1.0F);
		this.f_19804_.m_135372_(DATA_LAST_HURT_GAME_TICK, -1L);
	}

	public long getLastHurtGameTick() {
		try {
			return this.f_19804_.m_135370_(DATA_LAST_HURT_GAME_TICK);
		} catch (Throwable ignored) {
			return -1L;
		}
	}

	public String getUnitId() {
		return this.f_19804_.m_135370_(DATA_UNIT_ID);
	}

	public void setUnitId(String id) {
		String old = null;
		try {
			old = getUnitId();
		} catch (Throwable ignored) {
		}
		// A null id is stored as "". The index is told only on the server and only when the value
		// really changes, with a null old value treated as "".
		String next = (id == null ? "" : id);
		this.f_19804_.m_135381_(DATA_UNIT_ID, next);

		if (!m_9236_().f_46443_) {
			try {
				if (old == null)
					old = "";
				if (!old.equals(next))
					UnitIdEntityIndex.onUnitIdChanged(this, old, next);
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * A null or empty command becomes "stay". Any command other than attack_move drops temporary
	 * attack-move state, so no later restore happens. Guard resets origin and
	 * squadGuardRadiusBlocks only on entry, not when re-set. Every call clears the squad effective
	 * command.
	 */
	public void setCurrentCommand(String cmd) {
		if (cmd == null || cmd.isEmpty())
			cmd = "stay";
		String prev = null;
		try {
			prev = getCurrentCommand();
		} catch (Throwable ignored) {
		}
		if (attackMoveTemporary && !"attack_move".equalsIgnoreCase(cmd))
			clearTemporaryAttackMoveState();
		this.f_19804_.m_135381_(DATA_COMMAND, cmd);
		
		if (!m_9236_().f_46443_) {
			boolean becameGuard = "guard".equalsIgnoreCase(cmd) && (prev == null || !"guard".equalsIgnoreCase(prev));
			if (becameGuard) {
				origin = m_20183_();
				this.squadGuardRadiusBlocks = 0;
			}
		}
		
		clearSquadEffectiveCommand();
	}

	private void clearTemporaryAttackMoveState() {
		this.attackMoveTemporary = false;
		this.attackMoveReturnCommand = null;
		this.attackMoveTemporaryExpireTick = 0L;
		this.attackMoveArrivedHoldUntilTick = 0L;
		this.attackMoveIssuedBy = null;
		this.attackMoveClearSquadOrderOnComplete = false;
	}

	public void startTemporaryAttackMove(BlockPos targetPos, UUID issuedBy) {
		if (targetPos == null)
			return;
		// The return command is saved only on the first start, so chained attack-moves restore the
		// command from before the chain, not "attack_move".
		if (!this.attackMoveTemporary)
			this.attackMoveReturnCommand = getCurrentCommand();
		this.attackMoveTemporary = true;
		this.attackMoveIssuedBy = issuedBy;
		this.attackMoveArrivedHoldUntilTick = 0L;

		// Only a commander inside a squad resets the squad order when the move completes.
		this.attackMoveClearSquadOrderOnComplete = this.isCommander() && this.getSquadId() != 0L;
		// Expiry is 240 past m_46467_() at start; outside a ServerLevel it is 0.
		if (m_9236_() instanceof ServerLevel server)

			this.attackMoveTemporaryExpireTick = server.m_46467_() + 240L;
		else
			this.attackMoveTemporaryExpireTick = 0L;
		// The flag is already true and the command is attack_move, so setCurrentCommand keeps the
		// state just set; the target is written afterwards.
		setCurrentCommand("attack_move");
		setAttackMoveTarget(targetPos);
	}

	private void completeTemporaryAttackMove(ServerLevel server) {
		if (!this.attackMoveTemporary)
			return;

		// These values are captured before the temporary state is wiped, and the wipe happens
		// before the restore so setCurrentCommand sees no temporary flag.
		final String restore = this.attackMoveReturnCommand;
		final long squadId = this.getSquadId();
		final UUID actor = this.attackMoveIssuedBy;
		final boolean clearSquad = this.attackMoveClearSquadOrderOnComplete;
		clearTemporaryAttackMoveState();
		this.attackMoveTarget = null;

		if (restore != null && !restore.isBlank())
			setCurrentCommand(restore);

		// The squad order is reset to none under the issuing player's UUID. A sync packet goes
		// only to that player, only if trySetOrder accepted and the player is online; failures are
		// swallowed.
		if (clearSquad && server != null && squadId != 0L && actor != null) {
			try {
				SquadSavedData squads = SquadSavedData.get(server);
				SquadOrder none = SquadOrder.none();
				boolean ok = squads.trySetOrder(squadId, actor, none);
				if (ok) {
					try {
						ServerPlayer sp = server.m_7654_().m_6846_().m_11259_(actor);
						if (sp != null)
							MobCrafterEditorNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
									new SquadOrderSyncPacket(squadId, none));
					} catch (Throwable ignored) {
					}
				}
			} catch (Throwable ignored) {
			}
		}
	}

	public String getCurrentCommand() {
		return this.f_19804_.m_135370_(DATA_COMMAND);
	}

	public void setCommand(String cmd) {
		setCurrentCommand(cmd);
	}

	public String getCommand() {
		return getCurrentCommand();
	}

	public void setDisplayScale(float scale) {
		// A nonpositive scale is stored as 1, then m_6210_() is called after the write.
		if (scale <= 0)
			scale = 1.0F;
		this.f_19804_.m_135381_(DATA_SCALE, scale);
		m_6210_();
	}

	public float getDisplayScale() {
		return this.f_19804_.m_135370_(DATA_SCALE);
	}

	public void setOwnerUUID(UUID uuid) {
		UUID old = this.ownerUUID;
		this.ownerUUID = uuid;

		// The owner index is updated only on the server, receiving both old and new UUIDs.
		if (!m_9236_().f_46443_) {
			UnitEntityIndex.onOwnerChanged(this, old, uuid);
		}
	}

	public UUID getOwnerUUID() {
		return this.ownerUUID;
	}

	public boolean isCommander() {
		return this.isCommander;
	}

	/**
	 * Setting commander clears the squad effective command; unsetting leaves it.
	 */
	public void setCommander(boolean commander) {
		this.isCommander = commander;
		if (commander)
			clearSquadEffectiveCommand();
	}

	public long getSquadId() {
		return this.squadId;
	}

	public void setSquadId(long squadId) {
		this.squadId = squadId;
		if (squadId == 0L)
			clearSquadEffectiveCommand();
	}

	public byte getSquadRole() {
		return this.squadRole;
	}

	public boolean isSquadLeader() {
		return this.squadId != 0L && this.squadRole == 0;
	}

	public void refreshLeaderTrainingBonuses() {
		refreshMaxHealthFromUnitData();
	}

	public void setSquadRole(byte squadRole) {
		this.squadRole = squadRole;
		if (squadRole != 1)
			clearSquadEffectiveCommand();
	}

	public UUID getCommanderUUID() {
		return this.commanderUUID;
	}

	public void setCommanderUUID(UUID commanderUUID) {
		this.commanderUUID = commanderUUID;
	}

	public void setOrigin(BlockPos pos) {
		this.origin = pos;
	}

	public BlockPos getOrigin() {
		return this.origin;
	}

	public void setAttackMoveTarget(BlockPos pos) {
		this.attackMoveTarget = pos;
	}

	public BlockPos getAttackMoveTarget() {
		return this.attackMoveTarget;
	}

	/**
	 * Null is ignored; the poll tick is zeroed before syncing, and m_21573_().m_26573_() runs
	 * afterwards.
	 */
	public void forceSyncSquadOrderFromSavedData(ServerLevel server) {
		if (server == null)
			return;

		this.nextSquadOrderPollTick = 0L;
		syncSquadOrderFromSavedData(server);

		m_21573_().m_26573_();
	}

	/**
	 * A non-null id marks the target as player-forced; both setters clear the commander flag.
	 */
	public void setAttackTargetUUID(UUID uuid) {
		this.attackTargetUUID = uuid;
		this.attackTargetForcedByPlayer = (uuid != null);
		this.attackTargetFromCommander = false;
	}

	private void setAutoAttackTargetUUID(UUID uuid) {
		this.attackTargetUUID = uuid;
		this.attackTargetForcedByPlayer = false;
		this.attackTargetFromCommander = false;
	}

	/*
	 * Defines a pathfinding mob whose size, health and movement come from a UnitData record looked up
	 * by unit id, with squad and commander bookkeeping on top. getUnitData is the hub: on the client
	 * it reads the synced cache or periodically asks the server with a request packet, and on the
	 * server it loads from config and backs off after failures. Save and load keep owner, origin,
	 * squad membership and attack orders, and loading recomputes max health so training bonuses apply.
	 * Damage handling records the last hostile attacker as the autonomous target, while followers
	 * periodically mirror their commander's command, origin and player-forced target.
	 */

    /**
     * Stores a target received from the commander; a null uuid leaves the commander flag false so
     * later syncs do not treat an empty target as shared.
     */
    private void setCommanderSharedAttackTargetUUID(UUID uuid) {
        this.attackTargetUUID = uuid;
        this.attackTargetForcedByPlayer = false;
        this.attackTargetFromCommander = (uuid != null);
    }

    /**
     * Resets the target and both provenance flags together so the flags never describe a target
     * that is gone.
     */
    private void clearAttackTargetUUID() {
        this.attackTargetUUID = null;
        this.attackTargetForcedByPlayer = false;
        this.attackTargetFromCommander = false;
    }

    /**
     * Returns the target only when a player forced it, so automatic retaliation targets are never
     * pushed to followers.
     */
    private UUID getShareableForcedAttackTargetUUID() {
        return this.attackTargetForcedByPlayer ? this.attackTargetUUID : null;
    }

    public UUID getAttackTargetUUID() {
        return this.attackTargetUUID;
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // 漂浮单位不应受坠落摔伤
        UnitData unit = getUnitData();
        if (unit != null && "float".equalsIgnoreCase(unit.movementType)) {
            return false;
        }
        return super.m_142535_(fallDistance, multiplier, source);
    }

    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        // 如果已经无敌则保持不变
        if (super.m_6673_(source)) return true;
        // Any throwable from the type check is swallowed and the method falls through to false
        // rather than breaking damage handling.
        try {
            // 额外屏蔽该伤害类型
            if (source.m_276093_(DamageTypes.f_268612_)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // UnitId, Command and Scale are always written, unlike the optional UUID and attack-move
        // keys.
        tag.m_128359_("UnitId", getUnitId());
        tag.m_128359_("Command", getCurrentCommand());
        tag.m_128350_("Scale", getDisplayScale());
        if (ownerUUID != null) {
            tag.m_128362_("OwnerUUID", ownerUUID);
        }
        // Save origin position
        tag.m_128405_("OriginX", origin.m_123341_());
        tag.m_128405_("OriginY", origin.m_123342_());
        tag.m_128405_("OriginZ", origin.m_123343_());
        tag.m_128379_("IsCommander", isCommander);
        tag.m_128356_("SquadId", squadId);
        tag.m_128344_("SquadRole", squadRole);
        if (commanderUUID != null) {
            tag.m_128362_("CommanderUUID", commanderUUID);
        }
        // Save attack move target if set
        if (attackMoveTarget != null) {
            tag.m_128405_("AttackMoveX", attackMoveTarget.m_123341_());
            tag.m_128405_("AttackMoveY", attackMoveTarget.m_123342_());
            tag.m_128405_("AttackMoveZ", attackMoveTarget.m_123343_());
        }

        // Save attack target UUID if set
        if (attackTargetUUID != null) {
            // Only the UUID is stored; the transient forced and commander flags are not written.
            tag.m_128362_("AttackTargetUUID", attackTargetUUID);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, super.m_6844_(slot));
        }
        // The unit id is restored first so the refreshMaxHealthFromUnitData call at the end loads
        // data for the saved id.
        setUnitId(tag.m_128461_("UnitId"));
        setCurrentCommand(tag.m_128461_("Command"));
        setDisplayScale(tag.m_128457_("Scale"));
        if (tag.m_128403_("OwnerUUID")) {
            setOwnerUUID(tag.m_128342_("OwnerUUID"));
        } else {
            setOwnerUUID(null);
        }
        // Load origin position
        origin = new BlockPos(tag.m_128451_("OriginX"), tag.m_128451_("OriginY"), tag.m_128451_("OriginZ"));
        // 重置缓存，以便根据新的ID延迟加载
        cachedUnitData = null;
        // Load commander status
        if (tag.m_128441_("IsCommander")) {
            this.isCommander = tag.m_128471_("IsCommander");
        } else {
            this.isCommander = false;
        }
        // Each squad field falls back to its no-squad default when its key is missing, so an older
        // tag leaves the entity outside any squad.
        if (tag.m_128441_("SquadId")) {
            this.squadId = tag.m_128454_("SquadId");
        } else {
            this.squadId = 0L;
        }
        if (tag.m_128441_("SquadRole")) {
            this.squadRole = tag.m_128445_("SquadRole");
        } else {
            this.squadRole = 0;
        }
        if (tag.m_128403_("CommanderUUID")) {
            this.commanderUUID = tag.m_128342_("CommanderUUID");
        } else {
            this.commanderUUID = null;
        }
        // Load attack move target if present
        if (tag.m_128441_("AttackMoveX")) {
            // Only AttackMoveX is tested; Y and Z are read alongside it because m_7380_ writes all
            // three together.
            int x = tag.m_128451_("AttackMoveX");
            int y = tag.m_128451_("AttackMoveY");
            int z = tag.m_128451_("AttackMoveZ");
            this.attackMoveTarget = new BlockPos(x, y, z);
        } else {
            this.attackMoveTarget = null;
        }

        // Load attack target UUID if present
        if (tag.m_128403_("AttackTargetUUID")) {
            // Target provenance flags are not in the tag, so only the UUID comes back here.
            setAutoAttackTargetUUID(tag.m_128342_("AttackTargetUUID"));
        } else {
            clearAttackTargetUUID();
        }

        // Must be set before the health refresh below so saved health is kept and only clamped to
        // the new maximum.
        loadedFromNBT = true;

        refreshMaxHealthFromUnitData();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Calling super first makes result reflect whether damage landed; every bookkeeping step
        // below needs result true and a positive amount.
        boolean result = super.m_6469_(source, amount);
        if (result && amount > 0) {
            // A failure writing the synced tick is swallowed so it never aborts damage handling.
            try { this.f_19804_.m_135381_(DATA_LAST_HURT_GAME_TICK, this.m_9236_().m_46467_()); } catch (Throwable ignored) {}
        }

        // Any living attacker can set the autonomous attack target (player and entity)
        if (!this.m_9236_().f_46443_ && result && amount > 0) {
            LivingEntity aggressor = null;
            // A direct living attacker is preferred; otherwise a projectile's living owner is
            // blamed, so a shot counts against the shooter.
            if (source.m_7639_() instanceof LivingEntity livingAggressor) {
                aggressor = livingAggressor;
            } else if (source.m_7640_() instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity projectileOwner) {
                aggressor = projectileOwner;
            }

            // Aggressors accepted by isAlly are skipped, leaving the current target unchanged.
            if (aggressor != null && !isAlly(aggressor, getUnitData())) {
                this.lastAggressorLivingUUID = aggressor.m_20148_();
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    this.lastAggressorLivingGameTime = serverLevel.m_46467_();
                } else {
                    this.lastAggressorLivingGameTime = -1;
                }
                setAutoAttackTargetUUID(aggressor.m_20148_());
            }
        }

        // 若是玩家攻击：记录仇恨并显示血量
        if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof Player player){
            // 只有在受到伤害时(result=true)才记录仇恨
            if (result && amount > 0 && MobCrafterServerConfig.PVP_ENABLED.get() && !isAlly(player, getUnitData())) {
                // Player aggression is recorded only when PVP is enabled in server config, in
                // addition to the generic living-attacker record above.
                this.lastAggressorPlayerUUID = player.m_20148_();
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    this.lastAggressorPlayerGameTime = serverLevel.m_46467_();
                } else {
                    this.lastAggressorPlayerGameTime = -1;
                }
                setAutoAttackTargetUUID(player.m_20148_());
            }
            // The HP message goes to any attacking player, even for a blocked hit or an ally, with
            // health truncated to whole numbers; e.g. 27.6 of 40 shows as 27 and 40.
            player.m_5661_(Component.m_237110_("message.mob_crafter.structure.hp", (int)this.m_21223_(), (int)this.m_21233_()), true);
        }

        return result;
    }

    public UnitData getUnitData() {
        // 若已缓存且非null，直接返回
        if (cachedUnitData != null) return cachedUnitData;
        // A missing or empty id means no unit is assigned yet, so nothing is loaded or requested.
        String id = getUnitId();
        if (id == null || id.isEmpty()) return null;
        // 客户端：优先读取已同步缓存；若无则按节流周期请求
        if (this.m_9236_().f_46443_) {
            try {
                UnitData fromCache = UnitSyncCache.getClientUnit(id);
                // Only entries with a non-empty blocks list are accepted, so a partial sync keeps
                // the entity waiting rather than caching an unusable record.
                if (fromCache != null && fromCache.blocks != null && !fromCache.blocks.isEmpty()) {
                    cachedUnitData = fromCache;
                    this.m_6210_();
                    return cachedUnitData;
                }
            } catch (Throwable ignored) {}
            // This entity asks at most once per 40 of its own ticks, e.g. a request at tick 100
            // allows the next attempt at tick 140, and the packet is sent only if
            // UnitSyncCache.shouldRequestUnitDataNow approves this id with a 500 millisecond
            // argument.
            int interval = 40;
            if (this.f_19797_ - lastClientUnitDataRequestTick >= interval) {
                lastClientUnitDataRequestTick = this.f_19797_;
                try {
                    long nowMs = System.currentTimeMillis();
                    if (UnitSyncCache.shouldRequestUnitDataNow(id, nowMs, 500)) {
                        MobCrafterMod.PACKET_HANDLER.sendToServer(new EntityUnitDataRequestPacket(this.m_19879_(), id));
                    }
                } catch (Throwable ignored) {}
            }
            return null; // 等待同步包
        }
        // 服务器端：加载单位数据（异常时降级返回null）
        if (this.f_19797_ < nextServerUnitDataLoadTick && lastServerUnitDataLoadFailedId != null && lastServerUnitDataLoadFailedId.equals(id)) {
            return null;
        }
        try {
            cachedUnitData = UnitConfigLoader.loadUnit(id);
            this.m_6210_();
        } catch (IOException e) {
            // 避免每tick刷屏：同一个 id 的失败日志至少间隔60秒，并对后续加载做短暂节流
            int sinceLast = this.f_19797_ - lastServerUnitDataLoadFailedTick;
            // Logging happens when the id differs from the last failure or that failure was at
            // least 1200 ticks earlier; e.g. a failure at tick 0 logs, a retry failing at tick 200
            // does not.
            boolean shouldLog = !java.util.Objects.equals(id, lastServerUnitDataLoadFailedId) || sinceLast >= 1200;
            lastServerUnitDataLoadFailedId = id;
            // The failure tick drives both the log interval and the back-off; e.g. a failure at
            // tick 500 blocks reloads of that id until tick 700.
            lastServerUnitDataLoadFailedTick = this.f_19797_;
            nextServerUnitDataLoadTick = this.f_19797_ + 200; // 10秒内持续尝试同一id时静默

            if (shouldLog) {
                MobCrafterMod.LOGGER.warn("Failed to load unit data for id {} (will retry): {}", id, e.getMessage());
                MobCrafterMod.LOGGER.debug("Unit data load stacktrace for id {}", id, e);
            }
            // Leaving the cache empty makes the first call after the back-off retry the load.
            cachedUnitData = null;
        }
        return cachedUnitData;
    }

    /**
     * Caches the given data and, when it is non-null, copies its scale to the display scale
     * (non-positive scales become 1.0) and recomputes max health; null only clears the cache.
     */
    public void setUnitData(UnitData data) {
        cachedUnitData = data;
        if (data != null) {
            // 同步模型缩放
            float s = data.scale <= 0 ? 1.0f : data.scale;
            this.setDisplayScale(s);
            // Ensure max health/current health are consistent with unit baseline + leader perks (server-authoritative)
            refreshMaxHealthFromUnitData();
        }
    }

    /**
     * Clearing forces the next getUnitData call to reload on the server or re-request on the
     * client.
     */
    public void invalidateUnitDataCache() {
        this.cachedUnitData = null;
    }

    // 收到新数据后调用此方法，立即刷新缓存、同步尺寸
    public void refreshUnitDataCache(UnitData data) {
        // Unlike setUnitData, this touches only the cache and the entity's size, leaving display
        // scale and max health unchanged.
        this.cachedUnitData = data;
        if (data != null) {
            this.m_6210_(); // 根据新数据刷新实体尺寸
            updateBoundingBoxFromUnitData();
        }
    }

    /**
     * Server-only: sets max health to the unit's maxHealth (40 when not positive) plus, for squad
     * leaders with an owner, the training record's HP bonus and perk-level bonus; e.g. 30 base
     * with a 10 bonus and 5 from perks gives 45. New entities are filled to that value, loaded
     * ones only clamped down; missing data or attribute changes nothing, and training lookup
     * errors are swallowed.
     */
    private void refreshMaxHealthFromUnitData() {
        if (this.m_9236_().f_46443_) return;
        UnitData data = getUnitData();
        if (data == null) return;

        float maxHp = data.maxHealth > 0 ? data.maxHealth : 40.0f;

        // Mirror military level HP bonuses for squad leaders
        if (isSquadLeader() && getOwnerUUID() != null && this.m_9236_() instanceof ServerLevel server) {
            try {
                LeaderTrainingRecord rec = LeaderTrainingSavedData.get(server).get(getOwnerUUID(), getSquadId());
                if (rec != null) {
                    maxHp += rec.getHpBonus();
                    maxHp += LeaderPerk.bonusHpFromLevels(rec.perkLevels);
                }
            } catch (Throwable ignored) {}
        }

        AttributeInstance attr = this.m_21051_(Attributes.f_22276_);
        if (attr == null) return;
        attr.m_22100_(maxHp);
        // Keep current health sensible: new spawns are full-hp; loaded entities keep their hp but must not exceed max.
        if (!loadedFromNBT) {
            this.m_21153_(maxHp);
        } else if (this.m_21223_() > maxHp) {
            this.m_21153_(maxHp);
        }
    }

    /**
     * Server-only follower update: every 10 to 15 game ticks a role-1 squad member finds its
     * commander by UUID and, if it is still a commander of the same squad with no conflicting
     * owner, copies its command (stay when empty), attack-move target and origin, then adopts or
     * drops the commander's player-forced target unless the follower has its own forced target.
     * Any mismatch returns without changes.
     */
    private void syncSquadBehaviorFromCommander() {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        // Commander is the canonical source of truth.
        if (isCommander || squadRole != 1 || squadId == 0L || commanderUUID == null) return;

        long now = server.m_46467_();
        if (now < nextCommanderMirrorTick) return;

        // Periodic sync to avoid CPU spikes (10-15 ticks)
        nextCommanderMirrorTick = now + 10 + this.f_19796_.m_188503_(6);

        Entity maybeCommander = server.m_8791_(commanderUUID);
        if (!(maybeCommander instanceof StructureEntity commander)) return;
        if (!commander.isCommander() || commander.getSquadId() != this.squadId) return;

        // Safety: re-check owner match (ignore stale records)
        if (this.ownerUUID != null && commander.getOwnerUUID() != null && !this.ownerUUID.equals(commander.getOwnerUUID())) return;

        // Always force leader's orders onto the follower.
        String leaderCmd = commander.getCurrentCommand();
        if (leaderCmd == null || leaderCmd.isEmpty()) leaderCmd = "stay";
        this.setSquadEffectiveCommand(leaderCmd);

        this.attackMoveTarget = commander.getAttackMoveTarget();
        this.origin = commander.getOrigin();

        // Mirror commander main target unless follower was manually forced by player.
        // Only a target forced on the commander by a player is shared; "forced" (manual) vs "shared" (from commander).
        UUID share = commander.getShareableForcedAttackTargetUUID();
        if (!this.attackTargetForcedByPlayer) {
            if (share != null) {
                setCommanderSharedAttackTargetUUID(share);
            } else {
                // Rimuovi solo il target condiviso dal comandante, mai un target manuale.
                if (this.attackTargetFromCommander) {
                    clearAttackTargetUUID();
                }
            }
        }
    }

	/*
	 * Runs the server-side behaviour of a unit that a player can own and ride. Each tick it
	 * regenerates health, records its chunk in squad saved data from time to time, handles a riding
	 * player's mount input, and then picks a command string and passes control to the matching
	 * behaviour method. Squad members first poll the squad's saved order and turn it into an effective
	 * command, a movement target and a fallback order; only when that gives nothing do they sync from
	 * the commander instead. Clients keep only the attack-swing animation state, which entity events
	 * 70 and 71 set. Leader secondary and tertiary ranged attacks share one trigger that either fires
	 * at once or schedules a delayed shot.
	 */

	/**
	 * Returns true when a saved squad order controls this member, so the tick skips the commander
	 * sync. Only non-commander units with role 1 and a nonzero squad id take part. Each branch
	 * rewrites the effective command and the fallback only when the order is new or its state has
	 * drifted.
	 */
	private boolean syncSquadOrderFromSavedData(ServerLevel server) {
		if (server == null)
			return false;
		if (this.isCommander || this.squadRole != 1 || this.squadId == 0L)
			return false;

		long now = server.m_46467_();
		// During the throttle window the answer comes from the last applied type, so members that
		// already hold an order stay off the commander sync.
		if (now < this.nextSquadOrderPollTick)
			return this.lastAppliedSquadOrderType != SquadOrder.Type.NONE;
		// The random jitter spreads the polls of many members across different ticks.
		this.nextSquadOrderPollTick = now + 20L + this.f_19796_.m_188503_(10);

		SquadSavedData saved = SquadSavedData.get(server);
		SquadRecord record = saved.get(this.squadId);
		if (record == null)
			return false;
		// A member whose owner differs from the squad record's owner ignores that record.
		if (this.ownerUUID != null && record.ownerUuid != null && !this.ownerUUID.equals(record.ownerUuid))
			return false;

		SquadOrder order = record.currentOrder;
		// With no order, all order-derived state is cleared and false is returned, so the
		// commander sync takes over.
		if (order == null || order.type == null || order.type == SquadOrder.Type.NONE) {
			this.lastAppliedSquadOrderType = SquadOrder.Type.NONE;
			this.clearSquadEffectiveCommand();
			this.squadMoveOrderNoCombat = false;
			this.squadGuardRadiusBlocks = 0;
			this.squadPatrolRadiusBlocks = 0;
			this.ignoredAttackEntityIssuedAt = -1L;
			return false;
		}

		if (order.type != SquadOrder.Type.ATTACK_ENTITY) {
			this.ignoredAttackEntityIssuedAt = -1L;
		}

		// Worked example: if the last applied order was issued at 100 and this one at 120, it is
		// new; if both were issued at 100 but the type changed from MOVE_TO to GUARD_POSITION, it
		// is also new.
		boolean isNew = order.issuedAtGameTime > this.lastAppliedSquadOrderIssuedAt || order.type != this.lastAppliedSquadOrderType;
		if (order.type == SquadOrder.Type.FOLLOW_OWNER) {
			// Re-applying when the effective command has drifted away from "follow_aggressive"
			// keeps the member in line with the stored order without a new issue.
			boolean needsApply = isNew || this.squadEffectiveCommand == null || this.squadEffectiveCommand.isEmpty() || !"follow_aggressive".equalsIgnoreCase(this.squadEffectiveCommand);
			if (needsApply) {
				this.attackMoveTarget = null;
				this.squadMoveOrderNoCombat = false;
				this.clearAttackTargetUUID();
				// FOLLOW_OWNER 默认进入 follow_aggressive
				setSquadEffectiveCommand("follow_aggressive");
				this.squadFallbackType = SquadOrder.Type.FOLLOW_OWNER;
				this.squadFallbackPos = null;
				this.squadFallbackRadiusBlocks = 0;
				this.lastAppliedSquadOrderIssuedAt = order.issuedAtGameTime;
				this.lastAppliedSquadOrderType = order.type;
			}
			return true;
		}

		// A MOVE_TO order without a target falls through to the generic branch at the end, which
		// records only its type.
		if (order.type == SquadOrder.Type.MOVE_TO && order.targetPos != null) {
			boolean needsApply = isNew || this.attackMoveTarget == null || this.squadEffectiveCommand == null || this.squadEffectiveCommand.isEmpty() || !"move_to".equalsIgnoreCase(this.squadEffectiveCommand);
			if (needsApply) {
				this.attackMoveTarget = order.targetPos;
				// 队员在普通移动下不作战
				this.squadMoveOrderNoCombat = true;
				setSquadEffectiveCommand("move_to");
				this.clearAttackTargetUUID();
				this.squadFallbackType = SquadOrder.Type.MOVE_TO;
				this.squadFallbackPos = order.targetPos;
				this.squadFallbackRadiusBlocks = 0;
				this.lastAppliedSquadOrderIssuedAt = order.issuedAtGameTime;
				this.lastAppliedSquadOrderType = order.type;
			}
			return true;
		}

		if (order.type == SquadOrder.Type.ATTACK_MOVE_TO && order.targetPos != null) {
			boolean needsApply = isNew || this.attackMoveTarget == null || this.squadEffectiveCommand == null || this.squadEffectiveCommand.isEmpty() || !"attack_move".equalsIgnoreCase(this.squadEffectiveCommand);
			if (needsApply) {
				this.attackMoveTarget = order.targetPos;
				this.squadMoveOrderNoCombat = false;
				setSquadEffectiveCommand("attack_move");
				this.clearAttackTargetUUID();
				this.squadFallbackType = SquadOrder.Type.ATTACK_MOVE_TO;
				this.squadFallbackPos = order.targetPos;
				this.squadFallbackRadiusBlocks = 0;
				this.lastAppliedSquadOrderIssuedAt = order.issuedAtGameTime;
				this.lastAppliedSquadOrderType = order.type;
			}
			return true;
		}

		if (order.type == SquadOrder.Type.ATTACK_ENTITY) {
			// 已被忽略的 attack_entity 指令不再重复应用
			if (order.issuedAtGameTime > 0L && order.issuedAtGameTime == this.ignoredAttackEntityIssuedAt) {
				return true;
			}
			// An attack order without a target makes the member stay in place instead.
			if (order.targetEntityUuid == null) {
				if (isNew) {
					this.attackMoveTarget = null;
					this.clearAttackTargetUUID();
					this.squadMoveOrderNoCombat = false;
					setSquadEffectiveCommand("stay");
					this.lastAppliedSquadOrderIssuedAt = order.issuedAtGameTime;
					this.lastAppliedSquadOrderType = order.type;
				}
				return true;
			}

			// The fallback is recorded only on a new order, because on later polls the previous
			// type is already ATTACK_ENTITY and would overwrite the real base order.
			if (isNew) {
				// 记录指令切换前的“基础指令”，供击败目标后恢复用
				SquadOrder.Type prev = this.lastAppliedSquadOrderType;
				this.squadFallbackType = prev == null ? SquadOrder.Type.NONE : prev;
				if (this.squadFallbackType == SquadOrder.Type.MOVE_TO || this.squadFallbackType == SquadOrder.Type.ATTACK_MOVE_TO) {
					this.squadFallbackPos = this.attackMoveTarget;
					this.squadFallbackRadiusBlocks = 0;
				} else if (this.squadFallbackType == SquadOrder.Type.GUARD_POSITION || this.squadFallbackType == SquadOrder.Type.PATROL_AROUND) {
					this.squadFallbackPos = this.origin;
					this.squadFallbackRadiusBlocks = this.squadFallbackType == SquadOrder.Type.GUARD_POSITION ? this.squadGuardRadiusBlocks : this.squadPatrolRadiusBlocks;
				} else {
					this.squadFallbackPos = null;
					this.squadFallbackRadiusBlocks = 0;
				}
			}

			// These lines run on every poll, not only on new orders, so the target UUID and
			// command are set again each time.
			this.attackMoveTarget = null;
			this.squadMoveOrderNoCombat = false;
			// 将指定目标写入攻击目标 UUID
			this.setAttackTargetUUID(order.targetEntityUuid);
			setSquadEffectiveCommand("attack_entity");
			this.lastAppliedSquadOrderIssuedAt = order.issuedAtGameTime;
			this.lastAppliedSquadOrderType = order.type;
			return true;
		}

		if (order.type == SquadOrder.Type.HOLD_POSITION) {
			boolean needsApply = isNew || this.squadEffectiveCommand == null || this.squadEffectiveCommand.isEmpty() || !"stay".equalsIgnoreCase(this.squadEffectiveCommand);
			if (needsApply) {
				this.attackMoveTarget = null;
				this.clearAttackTargetUUID();
				this.squadMoveOrderNoCombat = false;
				setSquadEffectiveCommand("stay");
				this.squadFallbackType = SquadOrder.Type.HOLD_POSITION;
				this.squadFallbackPos = null;
				this.squadFallbackRadiusBlocks = 0;
				this.lastAppliedSquadOrderIssuedAt = order.issuedAtGameTime;
				this.lastAppliedSquadOrderType = order.type;
			}
			return true;
		}

		if (order.type == SquadOrder.Type.GUARD_POSITION) {
			boolean needsApply = isNew || this.squadEffectiveCommand == null || this.squadEffectiveCommand.isEmpty() || !"guard".equalsIgnoreCase(this.squadEffectiveCommand);
			if (needsApply) {
				this.attackMoveTarget = null;
				this.clearAttackTargetUUID();
				this.squadMoveOrderNoCombat = false;
				setSquadEffectiveCommand("guard");
				// A guard order without a position anchors at the unit's current block position.
				this.origin = order.targetPos != null ? order.targetPos : this.m_20183_();
				// A negative radius is clamped to 0.
				this.squadGuardRadiusBlocks = Math.max(0, order.radiusBlocks);
				this.squadFallbackType = SquadOrder.Type.GUARD_POSITION;
				this.squadFallbackPos = this.origin;
				this.squadFallbackRadiusBlocks = this.squadGuardRadiusBlocks;
				this.lastAppliedSquadOrderIssuedAt = order.issuedAtGameTime;
				this.lastAppliedSquadOrderType = order.type;
			}
			return true;
		}

		// Patrol needs a centre point; without one the order falls to the generic branch.
		if (order.type == SquadOrder.Type.PATROL_AROUND && order.targetPos != null) {
			boolean needsApply = isNew || this.squadEffectiveCommand == null || this.squadEffectiveCommand.isEmpty() || !"patrol".equalsIgnoreCase(this.squadEffectiveCommand);
			if (needsApply) {
				this.origin = order.targetPos;
				this.attackMoveTarget = null;
				this.clearAttackTargetUUID();
				this.squadMoveOrderNoCombat = false;
				this.squadPatrolRadiusBlocks = Math.max(0, order.radiusBlocks);
				setSquadEffectiveCommand("patrol");
				this.squadFallbackType = SquadOrder.Type.PATROL_AROUND;
				this.squadFallbackPos = this.origin;
				this.squadFallbackRadiusBlocks = this.squadPatrolRadiusBlocks;
				this.lastAppliedSquadOrderIssuedAt = order.issuedAtGameTime;
				this.lastAppliedSquadOrderType = order.type;
			}
			return true;
		}

		// For other orders, just remember the applied type.
		this.lastAppliedSquadOrderType = order.type;
		if (isNew)
			this.lastAppliedSquadOrderIssuedAt = order.issuedAtGameTime;
		return true;
	}

	/**
	 * On the client only the swing counter counts down. On the server it runs upkeep, mount
	 * handling, order sync, and then command dispatch. Ridden units return before dispatch.
	 */
	@Override
	public void m_8119_() {
		super.m_8119_();
		// Client: only handle visual animation ticks. AI & sync is done on server.
		if (this.m_9236_().f_46443_) {
			if (this.clientAttackSwingTicks > 0) {
				this.clientAttackSwingTicks--;
			}
			return;
		}
		// NBT 读取到 origin 之后，不要在任何逻辑里把它再次覆盖成当前坐标。
		// 仅在“完全未从NBT加载”的情况下兜底一次。
		if (!this.loadedFromNBT && (this.origin == null || this.origin.equals(BlockPos.f_121853_))) {
			this.origin = this.m_20183_();
		}
		// Regenerate 0.5% max HP (at least 1) every 100 ticks.
		this.naturalRegenTickCounter++;
		if (this.naturalRegenTickCounter >= 100) {
			this.naturalRegenTickCounter = 0;
			float hp = this.m_21223_();
			float maxHp = this.m_21233_();
			// Dead units and units at full health get nothing.
			if (hp > 0.0F && hp < maxHp) {
				// Worked example: a max HP of 400 gives 2.0 per cycle, and a max HP of 20 gives
				// 0.1, which the lower bound raises to 1.0.
				float regen = Math.max(1.0F, maxHp * 0.005F);
				this.m_5634_(regen);
			}
		}
		if (this.m_9236_() instanceof ServerLevel server) {
			hasNearbyActivePlayer(server);
			updateHitboxLodFromProximity(server);
			if (this.squadId != 0L && this.ownerUUID != null) {
				long now = server.m_46467_();
				if (now >= this.nextSquadMemberChunkSaveTick) {
					// Failures in the saved-data update are swallowed so that the tick goes on.
					this.nextSquadMemberChunkSaveTick = now + 40L + this.f_19796_.m_188503_(20);
					try {
						SquadSavedData.get(server).tryUpdateMemberChunk(this.squadId, this.ownerUUID, this.m_20148_(), this.m_146902_().m_45588_());
					} catch (Throwable ignored) {
					}
				}
			}
			LivingEntity controlling = this.m_6688_();
			Player rider = controlling instanceof Player p ? p : null;
			// hasController needs a controlling player who may ride now; hasRidingPlayer is also
			// true for any owner who is only a passenger.
			boolean hasController = rider != null && this.canPlayerRideNow(rider);
			boolean hasRidingPlayer = rider != null;
			if (!hasRidingPlayer) {
				for (Entity passenger : this.m_20197_()) {
					if (passenger instanceof Player ownerPlayer && this.isOwner(ownerPlayer)) {
						hasRidingPlayer = true;
						break;
					}
				}
			}
			// 本tick无需运行重AI且无人骑乘时，跳过其余逻辑。
			if (!this.shouldRunHeavyAiThisTick(server) && !hasController && !hasRidingPlayer)
				return;
			// Ranged sequences and abilities run before the mount branches return, so they go on
			// while the unit is ridden.
			this.tickRangedSequence(server);
			this.tickLeaderExtraRangedAttacks(server);
			this.tickSpecialAbilities(server);
			if (hasController) {
				try {
					this.m_21573_().m_26573_();
				} catch (Throwable ignored) {
				}
				UnitData unit = this.getUnitData();
				// Units whose data forbids mounted combat drop their attack target while a player
				// controls them.
				if (unit != null && !unit.mountCombatAllowed) {
					this.clearAttackTargetUUID();
				}
				try {
					if (this.lastMountControlAppliedTick != this.f_19797_) {
						this.m_7023_(Vec3.f_82478_);
					}
				} catch (Throwable ignored) {
				}
				// When the input is fresh, the rider's yaw is copied into the unit's rotation
				// fields and sent to the riding ServerPlayer alone.
				if (this.isMountMoveInputFresh()) {
					float finalYaw = this.mountYaw;
					this.m_146922_(finalYaw);
					this.f_19859_ = finalYaw;
					this.f_20883_ = finalYaw;
					this.f_20885_ = finalYaw;
					try {
						if (rider instanceof ServerPlayer sp) {
							MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> sp), new MountYawSyncPacket(this.m_19879_(), finalYaw));
						}
					} catch (Throwable ignored) {
					}
				}
				// A controlled mount returns here, so command behaviour never runs while a player
				// steers.
				separateFromOtherUnits();
				return;
			} else if (hasRidingPlayer) {
				try {
					this.m_21573_().m_26573_();
				} catch (Throwable ignored) {
				}
				return;
			}
		}
		// This point is reached only when no player is riding, so stale mount input is cleared.
		boolean anyRidingPlayer = false;
		for (Entity passenger : this.m_20197_()) {
			if (passenger instanceof Player ownerPlayer && this.isOwner(ownerPlayer)) {
				anyRidingPlayer = true;
				break;
			}
		}
		if (!anyRidingPlayer) {
			this.mountJumpPressed = false;
			this.mountForward = 0.0F;
			this.mountStrafe = 0.0F;
		}

		// The saved squad order comes first; the commander sync runs only when it returns false.
		boolean usedSavedOrder = false;
		if (this.m_9236_() instanceof ServerLevel serverLevel) {
			usedSavedOrder = this.syncSquadOrderFromSavedData(serverLevel);
		}
		if (!usedSavedOrder) {
			this.syncSquadBehaviorFromCommander(); // commander/member sync fallback
		}
		UnitData unit = this.getUnitData();
		// Passes true to m_20242_ only for the "float" movement type, and false for everything
		// else, including null data.
		if (unit != null && unit.movementType != null && unit.movementType.equalsIgnoreCase("float")) {
			this.m_20242_(true);
		} else {
			this.m_20242_(false);
		}

		String cmd = this.getEffectiveCommandForAi();
		// 无主人的敌对阵营单位默认巡逻。
		if (unit != null && this.ownerUUID == null && isHostileFaction(unit.faction)) {
			String cur = this.getCurrentCommand();
			boolean shouldDefaultToPatrol = cmd == null || cmd.isEmpty()
					|| "stay".equalsIgnoreCase(cmd)
					|| "follow".equalsIgnoreCase(cmd)
					|| "follow_aggressive".equalsIgnoreCase(cmd)
					|| "guard".equalsIgnoreCase(cmd);
			// 未从NBT加载时，将默认指令写回为 patrol。
			if (!this.loadedFromNBT && (cur == null || cur.isEmpty()
					|| "stay".equalsIgnoreCase(cur)
					|| "follow".equalsIgnoreCase(cur)
					|| "follow_aggressive".equalsIgnoreCase(cur)
					|| "guard".equalsIgnoreCase(cur)) && !"patrol".equalsIgnoreCase(cur)) {
				// The patrol default is written back only for units not loaded from NBT, so a
				// saved command survives reloads.
				this.setCurrentCommand("patrol");
			}
			if (shouldDefaultToPatrol) {
				cmd = "patrol";
			}
		}
		// Commands are matched case-insensitively; any unknown or null command falls through to
		// tickStay.
		if ("follow_aggressive".equalsIgnoreCase(cmd)) {
			this.tickFollowAggressive();
		} else if ("follow".equalsIgnoreCase(cmd)) {
			this.tickFollow();
		} else if ("guard".equalsIgnoreCase(cmd)) {
			this.tickGuard();
		} else if ("patrol".equalsIgnoreCase(cmd)) {
			this.tickPatrol();
		} else if ("attack_entity".equalsIgnoreCase(cmd)) {
			this.tickAttackEntity();
		} else if ("attack_move".equalsIgnoreCase(cmd)) {
			this.tickAttackMove();
		} else if ("move_to".equalsIgnoreCase(cmd)) {
			this.tickMoveTo();
		} else {
			this.tickStay();
		}
		this.separateFromOtherUnits();
	}

	// 事件 70 = 主手攻击动画，71 = 副手攻击动画（持续10tick）。
	@Override
	public void m_7822_(byte id) {
		// Ids 70 and 71 start a 10-tick main-hand or off-hand swing; all other ids go to the
		// parent handler.
		if (id == 70) {
			this.clientAttackSwingTicks = 10;
			this.clientAttackSwingOffHand = false;
			return;
		}
		if (id == 71) {
			this.clientAttackSwingTicks = 10;
			this.clientAttackSwingOffHand = true;
			return;
		}
		super.m_7822_(id);
	}

	/**
	 * Returns the swing progress from 0 to 1. Worked example: with 5 ticks left and partialTicks
	 * 0.5, remaining is 4.5, so done is (10 - 4.5) / 10 = 0.55.
	 */
	public float getMobCrafterAttackSwingProgress(float partialTicks) {
		if (!this.m_9236_().f_46443_) return 0.0F;
		int t = this.clientAttackSwingTicks;
		if (t <= 0) return 0.0F;
		float remaining = (float) t - partialTicks;
		float done = (10.0F - remaining) / 10.0F;
		return Mth.m_14036_(done, 0.0F, 1.0F);
	}

	public boolean isMobCrafterAttackSwingOffHand() {
		if (!this.m_9236_().f_46443_) return false;
		return this.clientAttackSwingTicks > 0 && this.clientAttackSwingOffHand;
	}

	/**
	 * During an off-hand swing the arm is mirrored, so a unit whose main arm is right swings with
	 * its left.
	 */
	public HumanoidArm getMobCrafterAttackSwingArm() {
		HumanoidArm main = this.m_5737_();
		if (!this.m_9236_().f_46443_) return main;
		if (this.clientAttackSwingTicks <= 0) return main;
		if (!this.clientAttackSwingOffHand) return main;
		return main == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
	}

	/**
	 * Picks the swing hand, plays the swing, and on the server broadcasts event 70 or 71 so that
	 * clients start the animation.
	 */
	private void triggerMobCrafterAttackSwing() {
		boolean useOff = false;
		try {
			UnitData d = this.getUnitData();
			// Missing data or a missing arm name gives an empty string, so only "both" ever uses
			// the off hand.
			String armName = (d == null || d.mainArm == null) ? "" : d.mainArm.trim().toLowerCase(Locale.ROOT);
			if ("both".equals(armName)) {
				useOff = this.nextBothHandUseOffHand;
				this.nextBothHandUseOffHand = !this.nextBothHandUseOffHand;
			}
		} catch (Throwable ignored) {
		}

		// Trigger the standard vanilla swing animation.
		InteractionHand hand = useOff ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		this.m_21011_(hand, true);
		if (!this.m_9236_().f_46443_) {
			this.m_9236_().m_7605_(this, useOff ? (byte) 71 : (byte) 70);
		}
	}

	/**
	 * Fires through the secondary slot's pending shot and sequence, so slots never share
	 * schedules.
	 */
	private boolean fireLeaderSecondaryRanged(ServerLevel server, UnitData unit, LeaderExtraRangedAttackConfig config, double tx, double ty, double tz) {
		return this.triggerLeaderExtraRangedAttack(server, unit, config, LeaderExtraRangedAttackConfig.Slot.SECONDARY, this.leaderSecondaryPending, this.leaderSecondarySequence, tx, ty, tz);
	}

	/**
	 * Same as the secondary wrapper, but uses the tertiary slot's state.
	 */
	private boolean fireLeaderTertiaryRanged(ServerLevel server, UnitData unit, LeaderExtraRangedAttackConfig config, double tx, double ty, double tz) {
		return this.triggerLeaderExtraRangedAttack(server, unit, config, LeaderExtraRangedAttackConfig.Slot.TERTIARY, this.leaderTertiaryPending, this.leaderTertiarySequence, tx, ty, tz);
	}

	/**
	 * Returns false when it refuses: missing inputs, ranged disabled, a shot already pending, or a
	 * sequence still running. Otherwise it returns true whether it fired at once or scheduled a
	 * shot.
	 */
	private boolean triggerLeaderExtraRangedAttack(ServerLevel server, UnitData leaderUnit, LeaderExtraRangedAttackConfig config,
			LeaderExtraRangedAttackConfig.Slot slot, LeaderExtraRangedPending pending, LeaderExtraRangedSequence sequence, double tx, double ty, double tz) {
		if (server == null || leaderUnit == null || !leaderUnit.rangedEnabled || config == null) {
			return false;
		}
		if (pending != null && pending.isScheduled()) {
			return false;
		}
		if (sequence != null && sequence.shotsRemaining > 0) {
			return false;
		}
		// Clamping works on the object from config.copy() instead of the passed config.
		LeaderExtraRangedAttackConfig safe = config.copy();
		safe.clampFor(slot);
		if (safe.delayTicks <= 0) {
			this.executeLeaderExtraRangedAttack(server, leaderUnit, safe, slot, sequence, tx, ty, tz);
		} else if (pending != null) {
			// Worked example: at game time 1000 with a delay of 15, the shot is due at 1015.
			pending.schedule(server.m_46467_() + safe.delayTicks, tx, ty, tz);
		}
		return true;
	}

	/*
	 * Runs a squad leader's secondary and tertiary ranged attacks from the server tick. Each slot has
	 * a pending record holding a fire tick and a target. When that tick arrives, the slot's config is
	 * clamped and turned into a projectile template. The template then either fires at once (single,
	 * arc, spread) or starts a multi-shot sequence (rain, circle, burst) that fires one shot per
	 * interval on later ticks. The four per-slot records are transient instance state. All of them are
	 * cleared whenever the training record, the unit data or its ranged flag is missing.
	 */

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
	/*
	 * Entity whose shown logic covers projectile patterns and ability triggers; the state below lives
	 * only on this instance.
	 */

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

	/*
	 * Runs a player-owned unit mob on the server. It follows its owner to a computed slot, fights
	 * nearby targets and applies abilities that affect allied units. tickFollowAggressive picks a
	 * target, either the stored explicit UUID while it stays valid or a radius scan. It then melees,
	 * shoots (with optional squad-leader extra volleys) or closes in, and falls back to tickFollow
	 * when nothing is in reach. tickFollow first runs two stuck detectors that warp the unit through
	 * findSafeTeleportNearOwner, then moves toward the slot in float or ground mode. All cooldown and
	 * gate fields are compared against the level's game time.
	 */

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
	/*
	 * The order and patrol fields below are read and written by the tick handlers, so changing one
	 * handler's use of them affects the others.
	 */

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
	 * tickGuard instead, unless a squad move order declines combat.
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
		// If a target exists, attack it instead of moving on, unless the move order declines combat.
		if (this.attackTargetUUID != null && !this.squadMoveOrderNoCombat) {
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

		if (this.squadFallbackType == net.mcreator.mobcrafter.squad.SquadOrder.Type.FOLLOW_OWNER) {
			this.attackMoveTarget = null;
			this.squadMoveOrderNoCombat = false;
			setSquadEffectiveCommand("follow_aggressive");
			return;
		}

		// Default: stay.
		this.attackMoveTarget = null;
		// Clearing the target position and combat flag leaves no move order for tickMoveTo to
		// resume.
		this.squadMoveOrderNoCombat = false;
		setSquadEffectiveCommand("stay");
	}

	/*
	 * A pathfinding unit mob picks and fights targets each tick. tickAttackMove walks toward a
	 * waypoint and drops to tickGuard when there is none; tickGuard holds an area around origin. Both
	 * re-check the stored attackTargetUUID, or else fill it with scanNearestValidTarget, then decide
	 * between melee and ranged from distance and per-kind cooldown ticks, and steer with moveTowards.
	 * Targeting in isValidTarget combines behavior string, faction, owner, squad, war declarations,
	 * PVP config and a one-slot memory of recent aggressors. Both routines only act on a ServerLevel
	 * and otherwise fall back to tickStay.
	 */

    /**
     * Steps run in a fixed order: no waypoint hands control to guard; passive units only walk; a
     * stored target is re-checked, or else one is scanned around a base of 10; melee is tried
     * first, then ranged, then a charge. Only when no enemy is found does the unit head for the
     * waypoint.
     */
    private void tickAttackMove() {
        // Only the server runs the AI; any other level drops to tickStay at the end.
        if (m_9236_() instanceof ServerLevel server) {
            if (attackMoveTarget == null) {
                tickGuard();
                return;
            }

            UnitData unit = getUnitData();

            // Passive units still walk to the block center (the +0.5 offsets) but skip every scan
            // and attack step below.
            if (unit != null && unit.behavior != null && unit.behavior.equalsIgnoreCase("passive")) {
                // 如果是被動行為，即使在攻擊移動中，也不會自動索敵或攻擊
                Vec3 targetPos = new Vec3(
                        attackMoveTarget.m_123341_() + 0.5,
                        attackMoveTarget.m_123342_(),
                        attackMoveTarget.m_123343_() + 0.5
                );
                // As the keepDist and desired call sites show, the third argument is the distance
                // to keep. Here the unit stops within 0.3 of the center.
                moveTowards(targetPos, 0.18, 0.3);
                return;
            }

            LivingEntity forcedTarget = null;
            // The stored target is re-checked every tick: it must resolve in this level, pass
            // m_6084_, not be this entity, not be an ally, and, if it is a player, be a remembered
            // aggressor. A player who is only a declared war enemy fails this check and is
            // cleared.
            if (attackTargetUUID != null) {
                Entity e = server.m_8791_(attackTargetUUID);
                if (e instanceof LivingEntity le
                        && le.m_6084_()
                        && le.m_19879_() != this.m_19879_()
                        && !isAlly(le, unit)
                        && (!(le instanceof Player p) || isPlayerAggressor(p))) {
                    forcedTarget = le;
                } else {
                    // Clearing here lets the scan below pick a replacement in the same tick.
                    clearAttackTargetUUID();
                }
            }

            // Auto scan: if we don't have a forced target, scan nearby enemies.
            LivingEntity targetEnemy = null;
            if (forcedTarget != null) {
                targetEnemy = forcedTarget;
            } else {
                // 以 10 格為基準取得動態搜敵半徑
                targetEnemy = scanNearestValidTarget(server, unit, getDynamicAutoTargetRadius(10.0));
                // The scanned enemy is stored as an auto target, so the next tick reuses it
                // through the check above instead of scanning again.
                if (attackTargetUUID == null && targetEnemy != null) {
                    setAutoAttackTargetUUID(targetEnemy.m_20148_());
                }
            }

            if (targetEnemy != null) {
                double distSq = this.m_20280_(targetEnemy);
                double dist = Math.sqrt(distSq);
                long gameTime = server.m_46467_();

                // 優先考慮近戰：若有近戰，優先尋敵砍
                boolean meleeOK = unit == null || unit.meleeEnabled;
                float meleeRange = 0.0F;
                {
                    if (meleeOK) {
                        float baseRange = 1.5F;
                        if (unit != null && unit.meleeRange > 0.0F) baseRange = unit.meleeRange;
                        // Reach grows with both bodies. With both m_20205_ values at 0.6,
                        // sizeBonus is 0.6, so the default reach is 2.1.
                        float sizeBonus = (float) ((this.m_20205_() + targetEnemy.m_20205_()) * 0.5);
                        meleeRange = baseRange + sizeBonus;
                    }
                }

                // Melee wins over ranged whenever the enemy is already within reach.
                if (meleeOK && meleeRange > 0.0F && dist <= meleeRange) {
                    int meleeCd = unit != null && unit.meleeCooldownTicks > 0 ? unit.meleeCooldownTicks : 20;
                    float meleeDamage = unit != null && unit.meleeDamage > 0.0F ? unit.meleeDamage : 4.0F;
                    meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);

                    // Cooldowns are counted in game ticks. lastMeleeAttackTick is set even when
                    // canDealCombatDamageTo refuses, so a blocked swing still uses up the
                    // cooldown.
                    long elapsedMelee = gameTime - lastMeleeAttackTick;
                    if (elapsedMelee >= meleeCd) {
                        // 一致性防線：近戰通用傷害判斷
                        if (canDealCombatDamageTo(targetEnemy)) {
                            targetEnemy.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
                        }
                        lastMeleeAttackTick = gameTime;
                    }
                    // Keeping 80% of reach holds the unit inside striking distance. A reach of 2.1
                    // gives a gap of 1.68.
                    float keepDist = meleeRange * 0.8F;
                    moveTowards(targetEnemy.m_20182_(), 0.10, keepDist);
                    return;
                }

                // 無法近戰(或目標太遠) -> 有弓就站定射，沒弓就衝
                if (unit != null && unit.rangedEnabled) {
                    float range = unit.rangedAttackRange > 0.0F ? unit.rangedAttackRange : 16.0F;
                    int cooldown = unit.rangedAttackCooldownTicks > 0 ? unit.rangedAttackCooldownTicks : 40;
                    // Range is compared squared to avoid a square root. The default 16 becomes
                    // 256.
                    double rangeSq = (double) range * (double) range;

                    if (distSq <= rangeSq) {
                        long elapsed = gameTime - lastRangedAttackTick;
                        if (elapsed >= cooldown) {
                            double tx = targetEnemy.m_20185_();
                            // The shot aims at half of m_20206_ above the target's base rather
                            // than at its feet.
                            double ty = targetEnemy.m_20186_() + targetEnemy.m_20206_() * 0.5;
                            double tz = targetEnemy.m_20189_();
                            fireRangedAttack(server, unit, tx, ty, tz);
                            lastRangedAttackTick = gameTime;
                        }
                        // Ranged units hold position at max(1.25, 0.8 × reach), or at 4.0 without
                        // melee. They return even while on cooldown, so they never fall through to
                        // the charge.
                        double desired = meleeOK ? Math.max(1.25, meleeRange * 0.8F) : 4.0;
                        moveTowards(targetEnemy.m_20182_(), 0.08, desired);
                        return;
                    }
                }

                // 最後手段：衝過去砍
                if (meleeOK) {
                    float baseRange = 1.5F;
                    if (unit != null && unit.meleeRange > 0.0F) {
                        baseRange = unit.meleeRange;
                    }
                    float sizeBonus = (float) ((this.m_20205_() + targetEnemy.m_20205_()) * 0.5);
                    meleeRange = baseRange + sizeBonus;
                    int meleeCd = unit != null && unit.meleeCooldownTicks > 0 ? unit.meleeCooldownTicks : 20;
                    float meleeDamage = unit != null && unit.meleeDamage > 0.0F ? unit.meleeDamage : 4.0F;
                    meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);

                    if (dist <= meleeRange) {
                        long elapsedMelee = gameTime - lastMeleeAttackTick;
                        if (elapsedMelee >= meleeCd) {
                            // 一致性防線：近戰通用傷害判斷
                            if (canDealCombatDamageTo(targetEnemy)) {
                                targetEnemy.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
                            }
                            lastMeleeAttackTick = gameTime;
                        }
                        float keepDist = meleeRange * 0.8F;
                        moveTowards(targetEnemy.m_20182_(), 0.10, keepDist);
                        return;
                    }
                }
                // Neither attack applies, so the unit closes in at the faster 0.18 and stops at
                // 1.5.
                moveTowards(targetEnemy.m_20182_(), 0.18, 1.5);
                return;
            }

            // 沒有目標時移動到目標點；暫時攻擊移動抵達後短暫停留，再結束。
            Vec3 targetPos = new Vec3(
                    attackMoveTarget.m_123341_() + 0.5,
                    attackMoveTarget.m_123342_(),
                    attackMoveTarget.m_123343_() + 0.5
            );

            // A temporary attack-move ends at its absolute deadline, or after arrival plus a hold.
            // A deadline of 0 or less means it ends only on arrival.
            if (attackMoveTemporary) {
                long now = server.m_46467_();
                if (attackMoveTemporaryExpireTick > 0L && now >= attackMoveTemporaryExpireTick) {
                    completeTemporaryAttackMove(server);
                    return;
                }

                double dx = this.m_20185_() - targetPos.f_82479_;
                double dy = this.m_20186_() - targetPos.f_82480_;
                double dz = this.m_20189_() - targetPos.f_82481_;
                double d2 = dx * dx + dy * dy + dz * dz;
                // Arrival means within 1.2 blocks (1.44 squared), including height difference.
                if (d2 <= 1.2 * 1.2) {
                    if (attackMoveArrivedHoldUntilTick <= 0L) {
                        // The first tick of arrival starts a 20-tick hold. At tick 500 the unit
                        // stays until 520 and then completes.
                        attackMoveArrivedHoldUntilTick = now + 20L;
                    }
                    if (now < attackMoveArrivedHoldUntilTick) {
                        tickStay();
                        return;
                    }
                    completeTemporaryAttackMove(server);
                    return;
                }
            }

            // A non-temporary attack-move never ends here; the unit keeps walking to the waypoint
            // and stops within 0.5.
            moveTowards(targetPos, 0.12, 0.5);
            return;
        }
        tickStay();
    }

    /**
     * Guard keeps the unit near origin. It leashes back when far away, keeps or scans a target,
     * drops auto targets that drift out, then shoots if in range, or else strikes or charges.
     */
    private void tickGuard() {
        if (m_9236_() instanceof ServerLevel server) {
            UnitData unit = getUnitData();

            // 被動行為：原地待命，不索敵
            if (unit != null && unit.behavior != null && unit.behavior.equalsIgnoreCase("passive")) {
                tickStay();
                return;
            }

            // With a null origin the center is the current block, so the guarded area then moves
            // with the unit.
            BlockPos center = origin != null ? origin : m_20183_();
            Vec3 centerPos = new Vec3(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);

            // 隊伍駐守半徑（預設 10，限制在 4~48 格）。
            int radiusBlocks = this.squadGuardRadiusBlocks;
            if (radiusBlocks <= 0) radiusBlocks = 10;
            radiusBlocks = Mth.m_14045_(radiusBlocks, 4, 48);
            // For a radius of 10: leash beyond 16, walk back to within 9, drop auto targets beyond
            // 15, retreat to within 8.5.
            double guardRadius = radiusBlocks;

            // 若已離開駐守範圍太遠，先回到駐守中心，並清除非玩家指定的目標。
            double distFromCenter = this.m_20182_().m_82554_(centerPos);
            // The leash applies even to player-forced targets. Their UUID is kept, but the unit
            // still walks back this tick.
            if (distFromCenter > guardRadius * 1.6) {
                if (!attackTargetForcedByPlayer) clearAttackTargetUUID();
                moveTowards(centerPos, 0.1, guardRadius * 0.9);
                return;
            }

            // 如果有「強制/自動」攻擊目標就優先打；否則掃描最近敵人
            LivingEntity target = null;

            if (attackTargetUUID != null) {
                Entity e = server.m_8791_(attackTargetUUID);
                if (e instanceof LivingEntity le && le.m_6084_()
                        && le.m_19879_() != this.m_19879_()
                        && !isAlly(le, unit)
                        && (!(le instanceof Player p) || isPlayerAggressor(p))) {
                    target = le;
                } else {
                    clearAttackTargetUUID(); // 無效就清掉
                }
            }

            if (target == null) {
                // 掃描半徑不超過 10 格與駐守半徑
                double scanRadius = Math.min(10.0, guardRadius);
                target = scanNearestValidTarget(server, unit, getDynamicAutoTargetRadius(scanRadius));
                if (target == null) {
                    tickStay();
                    return;
                }
                if (attackTargetUUID == null) setAutoAttackTargetUUID(target.m_20148_());
            }

            // 自動鎖定的目標若已超出駐守範圍，就放棄（避免永遠追）
            if (!attackTargetForcedByPlayer) {
                double targetDistFromCenter = target.m_20182_().m_82554_(centerPos);
                if (targetDistFromCenter > guardRadius * 1.5) {
                    clearAttackTargetUUID();
                    moveTowards(centerPos, 0.1, guardRadius * 0.85);
                    return;
                }
            }

            double distSq = this.m_20280_(target);
            double dist = Math.sqrt(distSq);
            long gameTime = server.m_46467_();

            // 有遠程且在距離 -> 站定射
            if (unit != null && unit.rangedEnabled) {
                float range = unit.rangedAttackRange > 0.0F ? unit.rangedAttackRange : 16.0F;
                int cooldown = unit.rangedAttackCooldownTicks > 0 ? unit.rangedAttackCooldownTicks : 40;
                double rangeSq = (double) range * (double) range;

                if (distSq <= rangeSq) {
                    long elapsed = gameTime - lastRangedAttackTick;
                    if (elapsed >= cooldown) {
                        double tx = target.m_20185_();
                        double ty = target.m_20186_() + target.m_20206_() * 0.5;
                        double tz = target.m_20189_();
                        fireRangedAttack(server, unit, tx, ty, tz);
                        lastRangedAttackTick = gameTime;
                    }

                    boolean meleeOK = unit == null || unit.meleeEnabled;
                    float meleeRange = 0.0F;
                    {
                        if (meleeOK) {
                            float baseRange = 1.5F;
                            // unit cannot be null here, because this branch requires unit != null.
                            if (unit.meleeRange > 0.0F) baseRange = unit.meleeRange;
                            float sizeBonus = (float) ((this.m_20205_() + target.m_20205_()) * 0.5);
                            meleeRange = baseRange + sizeBonus;
                        }
                    }
                    double desired = meleeOK ? Math.max(1.25, meleeRange * 0.8F) : 4.0;
                    moveTowards(target.m_20182_(), 0.08, desired);
                    return;
                }
            }

            // 沒弓 / 或太遠 -> 衝上去砍
            boolean meleeOK = unit == null || unit.meleeEnabled;
            if (meleeOK) {
                float baseRange = 1.5F;
                if (unit != null && unit.meleeRange > 0.0F) baseRange = unit.meleeRange;
                float sizeBonus = (float) ((this.m_20205_() + target.m_20205_()) * 0.5);
                float meleeRange = baseRange + sizeBonus;
                int meleeCd = unit != null && unit.meleeCooldownTicks > 0 ? unit.meleeCooldownTicks : 20;
                float meleeDamage = unit != null && unit.meleeDamage > 0.0F ? unit.meleeDamage : 4.0F;
                meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);

                if (dist <= meleeRange) {
                    long elapsedMelee = gameTime - lastMeleeAttackTick;
                    if (elapsedMelee >= meleeCd) {
                        // 一致性防線：近戰通用傷害判斷
                        if (canDealCombatDamageTo(target)) {
                            // Only guard melee calls triggerMobCrafterAttackSwing, and only when
                            // the hurt call returns true.
                            boolean hurt = target.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
                            if (hurt) triggerMobCrafterAttackSwing();
                        }
                        lastMeleeAttackTick = gameTime;
                    }
                    float keepDist = meleeRange * 0.8F;
                    moveTowards(target.m_20182_(), 0.10, keepDist);
                    return;
                }
            }

            moveTowards(target.m_20182_(), 0.18, 1.5);
            return;
        }
        tickStay();
    }

    /**
     * Null becomes "". Trimming and lower-casing let " Monster " match "monster" everywhere.
     */
    private static String normalizeFaction(String faction) {
        if (faction == null) return "";
        String t = faction.trim().toLowerCase();
        return t;
    }

    /**
     * Only enemy, hostile and monster count as hostile; an empty or neutral faction never does.
     */
    private static boolean isHostileFaction(String faction) {
        String f = normalizeFaction(faction);
        if (f.isEmpty()) return false;
        return "enemy".equals(f) || "hostile".equals(f) || "monster".equals(f);
    }

    private static boolean isMonsterFaction(String faction) {
        return "monster".equals(normalizeFaction(faction));
    }

    /**
     * An owned unit never counts here, whatever its faction.
     */
    private boolean isThisUnownedHostileMob(UnitData unit) {
        if (ownerUUID != null) return false;
        return isHostileFaction(unit != null ? unit.faction : null);
    }

    private boolean isBetrayMode(UnitData unit) {
        // 背叛模式只在已有主人時成立。
        return ownerUUID != null
                && unit != null
                && unit.behavior != null
                && unit.behavior.equalsIgnoreCase("betray");
    }

    private boolean isPveHostileToPlayers(UnitData unit) {
        // 無主的敵對陣營單位，或背叛模式的單位，視為對玩家敵對。
        return isThisUnownedHostileMob(unit) || isBetrayMode(unit);
    }

    /**
     * The checks run in order: betray mode rules out every ally, a squad id of 0 means no squad,
     * then same owner. Two unowned units are allies if they share a non-neutral faction, or if one
     * has no faction and the other is hostile. Two neutral units are not allies by this rule.
     */
    private boolean isAlly(LivingEntity e, UnitData unit) {
        if (e == null) return false;

        // 背叛模式下沒有盟友。
        if (isBetrayMode(unit)) return false;

        // 同 squad、同主人，或雙方無主且同陣營的單位視為盟友。
        if (e instanceof StructureEntity structure) {
            // 同一個 Squad 內不互打。
            if (this.getSquadId() != 0L && structure.getSquadId() == this.getSquadId()) return true;
            if (ownerUUID != null && structure.getOwnerUUID() != null && ownerUUID.equals(structure.getOwnerUUID())) {
                return true;
            }
            if (ownerUUID == null && structure.getOwnerUUID() == null) {
                UnitData otherUnit = structure.getUnitData();
                String f1 = normalizeFaction(unit != null ? unit.faction : null);
                String f2 = normalizeFaction(otherUnit != null ? otherUnit.faction : null);
                if (!f1.isEmpty() && !"neutral".equals(f1) && f1.equals(f2)) return true;
                if (f1.isEmpty() || f2.isEmpty()) {
                    if (isHostileFaction(f1) || isHostileFaction(f2)) return true;
                }
            }
        }

        // The owner player and animals tamed by the same owner are also allies.
        if (ownerUUID != null && e instanceof Player p && ownerUUID.equals(p.m_20148_())) return true;

        if (ownerUUID != null && e instanceof TamableAnimal tamable) {
            UUID tOwner = tamable.m_21805_();
            if (tOwner != null && ownerUUID.equals(tOwner)) return true;
        }

        return false;
    }

    /**
     * A player needs PVP enabled and must be the single recorded aggressor. A memory of 0 or less
     * turns this off. With memory 200 and a hit at tick 1000, the player still counts at 1200, and
     * at 1201 the record is cleared.
     */
    private boolean isPlayerAggressor(Player p) {
        if (p == null) return false;
        if (!MobCrafterServerConfig.PVP_ENABLED.get()) return false;

        if (lastAggressorPlayerUUID != null && lastAggressorPlayerUUID.equals(p.m_20148_())) {
            int memory = MobCrafterServerConfig.PVP_AGGRESSOR_MEMORY_TICKS.get();
            if (memory <= 0) return false;
            // Outside a ServerLevel the age is not checked and the match is accepted.
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                if (lastAggressorPlayerGameTime < 0L) return true;
                long age = serverLevel.m_46467_() - lastAggressorPlayerGameTime;
                if (age > memory) {
                    lastAggressorPlayerUUID = null;
                    lastAggressorPlayerGameTime = -1L;
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Follows the same memory rules as isPlayerAggressor but needs no PVP setting. Only one entity
     * is remembered at a time.
     */
    private boolean isLivingAggressor(LivingEntity e) {
        if (e == null) return false;
        // 記憶：該 LivingEntity 是否曾傷害過本家 NPC（且仍在記憶時間內）
        if (lastAggressorLivingUUID != null && lastAggressorLivingUUID.equals(e.m_20148_())) {
            int memory = MobCrafterServerConfig.PVP_AGGRESSOR_MEMORY_TICKS.get();
            if (memory <= 0) return false;
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                if (lastAggressorLivingGameTime < 0L) return true;
                long age = serverLevel.m_46467_() - lastAggressorLivingGameTime;
                if (age > memory) {
                    lastAggressorLivingUUID = null;
                    lastAggressorLivingGameTime = -1L;
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The war lookup is keyed from this unit's owner to the player, so unowned units never have
     * declared enemies.
     */
    private boolean isDeclaredEnemyPlayer(Player p) {
        if (p == null) return false;
        if (!MobCrafterServerConfig.PVP_ENABLED.get()) return false;
        if (ownerUUID == null) return false;
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return false;
        return WarDeclarationData.get(serverLevel).isDeclared(ownerUUID, p.m_20148_());
    }

    /**
     * Units with the same owner are never war enemies, even if such a declaration exists.
     */
    private boolean isDeclaredEnemyOwnerUnit(UUID targetOwnerUUID) {
        if (targetOwnerUUID == null) return false;
        if (!MobCrafterServerConfig.PVP_ENABLED.get()) return false;
        if (ownerUUID == null || ownerUUID.equals(targetOwnerUUID)) return false;
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return false;
        return WarDeclarationData.get(serverLevel).isDeclared(ownerUUID, targetOwnerUUID);
    }

    private boolean isDeclaredEnemyStructure(StructureEntity structure) {
        if (structure == null) return false;
        return isDeclaredEnemyOwnerUnit(structure.getOwnerUUID());
    }

    /**
     * Both stay and stay_aggressive count, so neither starts fights with players on its own.
     */
    private boolean isStayCommand() {
        String cmd = getEffectiveCommandForAi();
        return "stay".equalsIgnoreCase(cmd) || "stay_aggressive".equalsIgnoreCase(cmd);
    }

    /**
     * Faction prey table, for non-MONSTER entities only: enemy hunts the golem type only; hostile
     * hunts villagers and golems; monster hunts villagers and animals other than golems.
     */
    private boolean isFactionPveTarget(LivingEntity e, UnitData unit) {
        if (e == null) return false;
        String faction = normalizeFaction(unit != null ? unit.faction : null);
        if (faction.isEmpty() || "neutral".equals(faction)) return false;
        if (e.m_6095_().m_20674_() == MobCategory.MONSTER) return false;

        boolean villager = e instanceof AbstractVillager;
        boolean animal = e instanceof Animal;
        boolean golem = e.m_6095_() == EntityType.f_20460_;

        if ("enemy".equals(faction)) return golem;
        if ("hostile".equals(faction)) return villager || golem;
        if ("monster".equals(faction)) return villager || (animal && !golem);
        return false;
    }

    /**
     * Shared checks run first: alive, not self, not an ally. Then the lower-cased behavior picks a
     * branch; a null or unknown behavior uses the default branch at the end.
     */
    private boolean isValidTarget(LivingEntity e, UnitData unit) {
        if (e == null || !e.m_6084_()) return false;
        if (e.m_19879_() == this.m_19879_()) return false;
        if (isAlly(e, unit)) return false;

        // 沒有單位資料的無主單位不攻擊怪物。
        if (unit == null && ownerUUID == null && e.m_6095_().m_20674_() == MobCategory.MONSTER) return false;

        boolean thisIsHostileToPlayers = isPveHostileToPlayers(unit);
        String faction = normalizeFaction(unit != null ? unit.faction : null);

        // PVP 關閉時，除非本單位對玩家敵對，否則不以玩家為目標。
        if (!MobCrafterServerConfig.PVP_ENABLED.get() && e instanceof Player && !thisIsHostileToPlayers) return false;

        String behavior = unit != null ? unit.behavior : null;
        if (behavior != null) behavior = behavior.toLowerCase();

        // passive：絕對不攻擊。
        if ("passive".equals(behavior)) return false;

        // battle：攻擊宣戰對象、攻擊者與怪物；玩家需符合條件。
        if ("battle".equals(behavior)) {
            if (e instanceof Player p) {
                // 待命模式不應主動玩家交戰；只有無主敵對/背叛/宣戰/玩家先攻才例外。
                if (isStayCommand()) return false;
                return thisIsHostileToPlayers || isDeclaredEnemyPlayer(p) || isPlayerAggressor(p);
            }
            if (e instanceof StructureEntity structure && isDeclaredEnemyStructure(structure)) return true;
            if (isLivingAggressor(e)) return true;
            if (e.m_6095_().m_20674_() == MobCategory.MONSTER) {
                // 怪物陣營不主動攻擊怪物
                return !isMonsterFaction(faction);
            }
            return false;
        }

        // aggressive：攻擊所有非盟友生物；玩家需符合條件，怪物陣營只反擊攻擊過自己的怪物。
        if ("aggressive".equals(behavior)) {
            if (e instanceof Player p) {
                // 待命/堅守時即使是 aggressive，也不應主動玩家交戰；只有無主敵對/背叛/宣戰/玩家先攻才例外。
                if (isStayCommand()) return false;
                return thisIsHostileToPlayers || isDeclaredEnemyPlayer(p) || isPlayerAggressor(p);
            }
            if (e instanceof StructureEntity structure && isDeclaredEnemyStructure(structure)) return true;
            if (e.m_6095_().m_20674_() == MobCategory.MONSTER) {
                if (isMonsterFaction(faction)) return isLivingAggressor(e);
                return true;
            }
            if (isLivingAggressor(e)) return true;
            // 村民/動物作為陣營目標
            if (isFactionPveTarget(e, unit)) return true;

            // 其餘非盟友生物也可攻擊。
            return true;
        }

        // betray：無主時玩家需符合條件，其餘皆可攻擊；有主時攻擊玩家與非怪物生物。
        if ("betray".equals(behavior)) {
            if (ownerUUID == null) {
                if (e instanceof Player p) {
                    if (isStayCommand()) return false;
                    return thisIsHostileToPlayers || isDeclaredEnemyPlayer(p) || isPlayerAggressor(p);
                }
                // 無主背叛模式對所有非盟友自動攻擊
                return true;
            }

            if (e instanceof Player) return true;
            if (e.m_6095_().m_20674_() == MobCategory.MONSTER) return false;
            return true;
        }

        // 其他行為：主動攻擊怪物（怪物陣營只反擊攻擊過自己的怪物）。
        if (e.m_6095_().m_20674_() == MobCategory.MONSTER) {
            if (isMonsterFaction(faction)) return isLivingAggressor(e);
            return true;
        }
        if (e instanceof StructureEntity se) {
            if (se.getOwnerUUID() == null) {
                UnitData other = se.getUnitData();
                if (other != null && isHostileFaction(other.faction)) {
                    // 無主的敵對陣營單位之間不互打。
                    if (ownerUUID == null && (unit == null || isHostileFaction(unit.faction))) {
                        return false;
                    }
                    return true;
                }
            }
            if (isDeclaredEnemyStructure(se)) return true;
        }

        // 玩家需符合條件才可攻擊。
        if (e instanceof Player p) {
            if (isStayCommand()) return false;
            return thisIsHostileToPlayers || isDeclaredEnemyPlayer(p) || isPlayerAggressor(p);
        }
        // Anything left over is a target only if it is faction prey.
        if (isFactionPveTarget(e, unit)) return true;
        return false;
    }

	/*
	 * StructureEntity is a pathfinding mob whose size, speed, behaviour and combat rules come from its
	 * UnitData and from server config. Several steps decide whether it may damage a target. Target
	 * scanning reuses a cached UUID and backs off when nothing is found. Units push apart when they
	 * overlap. Movement tries path navigation first and falls back to direct collision moves. Speed
	 * and damage are scaled by leader-training records and ability buffs. The two navigation helpers
	 * share one set of repath fields, so a path set by either one throttles the other. Nested jump and
	 * move controls check for headroom and jump after hitting a wall.
	 */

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
            // up to 0.05 per axis gives the push a direction; they are pushed as if 0.5 blocks
            // apart.
            if (distSq < 1.0E-4) {
                diff = new Vec3((this.f_19796_.m_188500_() - 0.5) * 0.1, 0.0, (this.f_19796_.m_188500_() - 0.5) * 0.1);
                distSq = 0.25;
            }
            double strength = 0.02 / distSq;
            push = push.m_82549_(diff.m_82541_().m_82490_(strength));
        }

        if (push.m_82556_() > 0.0) {
            this.m_6478_(MoverType.SELF, push);
        }
    }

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

}
