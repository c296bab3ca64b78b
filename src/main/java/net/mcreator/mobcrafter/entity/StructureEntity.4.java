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
package net.mcreator.mobcrafter.entity;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.network.MountYawSyncPacket;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class StructureEntity extends PathfinderMob {
	// ====== 动画：客户端存储攻击动画状态 ======
	private int clientAttackSwingTicks = 0;         // 客户端攻击动画剩余tick
	/**
	 * Tells which hand the running client swing uses; events 71 and 70 set it to true and false,
	 * each together with the tick count.
	 */
	private boolean clientAttackSwingOffHand = false;
	/**
	 * Flips on every swing of a unit whose main arm is "both", so its swings go main, off, main,
	 * off.
	 */
	private boolean nextBothHandUseOffHand = false;

	// ====== 归属/同步 ======
	private UUID ownerUUID;
	private boolean isCommander = false;
	/**
	 * Zero means the unit is in no squad; both the saved-order poll and the periodic chunk save
	 * skip it then.
	 */
	private long squadId = 0L;
	// 1=member
	private byte squadRole = 0;

	/**
	 * Anchor point for guard and patrol. It starts at BlockPos.f_121853_, which the tick treats as
	 * unset and replaces once with the current position unless the unit was loaded from NBT; guard
	 * and patrol orders overwrite it.
	 */
	private BlockPos origin = BlockPos.f_121853_;

	// NBT读取标记：用于避免从NBT恢复后将origin再次覆盖为当前位置。
	private boolean loadedFromNBT = false;
	/**
	 * Each slot has its own pending shot, so the secondary and tertiary attacks can be scheduled
	 * independently.
	 */
	private transient LeaderExtraRangedPending leaderSecondaryPending = new LeaderExtraRangedPending();
	private transient LeaderExtraRangedPending leaderTertiaryPending = new LeaderExtraRangedPending();
	/**
	 * Multi-shot state for each slot; the trigger refuses a new attack while the slot still has
	 * shots remaining.
	 */
	private transient LeaderExtraRangedSequence leaderSecondarySequence = new LeaderExtraRangedSequence();
	private transient LeaderExtraRangedSequence leaderTertiarySequence = new LeaderExtraRangedSequence();

	/**
	 * Holds one delayed shot. A fireTick of -1 means nothing is scheduled, and any non-negative
	 * game time means a shot is waiting.
	 */
	private static final class LeaderExtraRangedPending {
		long fireTick = -1L;
		double targetX = 0.0D;
		double targetY = 0.0D;
		double targetZ = 0.0D;

		/**
		 * Replaces any earlier schedule outright; the trigger avoids this by refusing while
		 * isScheduled() is true.
		 */
		void schedule(long fireTick, double targetX, double targetY, double targetZ) {
			this.fireTick = fireTick;
			this.targetX = targetX;
			this.targetY = targetY;
			this.targetZ = targetZ;
		}

		/**
		 * Leaves the stored target coordinates as they were, because only fireTick decides whether
		 * a shot is pending.
		 */
		void clear() {
			this.fireTick = -1L;
		}

		boolean isScheduled() {
			return this.fireTick >= 0L;
		}
	}

	/**
	 * Volley state for one slot; clear() puts every field back to its initial value, including the
	 * 3-tick interval and the 6.0 circle radius.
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
	// Squad behavior runtime
	private BlockPos attackMoveTarget = null;
	/**
	 * Counts server ticks up to 100 and then resets, which gates the natural health regeneration.
	 */
	private int naturalRegenTickCounter = 0;
	/**
	 * Game time of the next chunk write for this squad member; each write pushes it 40 to 59 ticks
	 * ahead.
	 */
	private long nextSquadMemberChunkSaveTick = 0L;
	/**
	 * Starts at Integer.MIN_VALUE so it never equals the tick count before the first mount control
	 * is applied; while they differ, the ridden tick passes a zero vector to m_7023_.
	 */
	private transient int lastMountControlAppliedTick = Integer.MIN_VALUE;
	/**
	 * Throttles saved-data reads to one every 20 to 29 ticks; between reads the last applied order
	 * type is reused.
	 */
	private transient long nextSquadOrderPollTick = 0L;
	/**
	 * Starts at -1 so that the first order with a non-negative issue time counts as new.
	 */
	private transient long lastAppliedSquadOrderIssuedAt = -1L;
	private transient SquadOrder.Type lastAppliedSquadOrderType = SquadOrder.Type.NONE;
	/**
	 * True only under a MOVE_TO order, so that members move without fighting.
	 */
	private transient boolean squadMoveOrderNoCombat = false;
	private transient int squadGuardRadiusBlocks = 0;
	private transient int squadPatrolRadiusBlocks = 0;
	/**
	 * The order that attack_entity replaced, together with its position and radius, kept so that
	 * the behaviour can return to it.
	 */
	private transient SquadOrder.Type squadFallbackType = SquadOrder.Type.NONE;
	private transient BlockPos squadFallbackPos = null;
	private transient int squadFallbackRadiusBlocks = 0;
	/**
	 * Issue time of an attack_entity order to skip on later polls; it is reset to -1 when there is
	 * no order or the order is of another type.
	 */
	private transient long ignoredAttackEntityIssuedAt = -1L;
	/**
	 * Command string taken from the saved order, such as "move_to" or "guard"; null or empty means
	 * no order has been applied.
	 */
	private transient String squadEffectiveCommand = null;

	// Mount controls
	private boolean mountJumpPressed = false;
	/**
	 * Mount inputs from the rider; the tick sets them back to zero whenever no owner is riding.
	 */
	private float mountForward = 0.0F;
	private float mountStrafe = 0.0F;
	private float mountYaw = 0.0F;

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
}
