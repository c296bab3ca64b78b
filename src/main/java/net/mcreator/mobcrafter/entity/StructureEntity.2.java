/*
 * Implements a rideable unit mob whose unit id, command, scale and last-hurt stamp live in synced
 * entity data, while owner, squad and attack-move state live in plain fields. Riding is gated by
 * canPlayerRideNow, seat count comes from getEffectiveSeatCount, and seat positions come from
 * computeSeatOffset rotated by yaw minus frontYaw. m_7023_ steers from the mount input fields
 * while their stamps are fresh, using either a float branch or a ground branch. setCurrentCommand
 * is the one path that writes DATA_COMMAND. startTemporaryAttackMove saves the prior command so
 * that completeTemporaryAttackMove can restore it and reset the squad order.
 */
package net.mcreator.mobcrafter.entity;
import java.util.UUID;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.SquadOrderSyncPacket;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class StructureEntity extends PathfinderMob {
	/**
	 * Read once when the class loads; when true, m_7023_ logs mount state on the server at a
	 * throttled rate.
	 */
	private static final boolean DEBUG_MOUNT = Boolean.getBoolean("mob_crafter.debug_mount");
	/**
	 * Holds the f_19797_ value at which the next debug line may be written; starting at MIN_VALUE
	 * makes the first check log.
	 */
	private transient int nextMountDebugLogTick = Integer.MIN_VALUE;
	/**
	 * Defaults to "" in m_8097_; setUnitId is the writer that also keeps UnitIdEntityIndex in step
	 * on the server.
	 */
	private static final EntityDataAccessor<String> DATA_UNIT_ID = SynchedEntityData.m_135353_(StructureEntity.class,
			EntityDataSerializers.f_135030_);
	private static final EntityDataAccessor<String> DATA_COMMAND = SynchedEntityData.m_135353_(StructureEntity.class,
			EntityDataSerializers.f_135030_);
	private static final EntityDataAccessor<Float> DATA_SCALE = SynchedEntityData.m_135353_(StructureEntity.class,
			EntityDataSerializers.f_135029_);
	/**
	 * Defaults to -1 in m_8097_, and getLastHurtGameTick also returns -1 when reading fails.
	 */
	private static final EntityDataAccessor<Long> DATA_LAST_HURT_GAME_TICK = SynchedEntityData.m_135353_(StructureEntity.class,
			EntityDataSerializers.f_244073_);
	private UUID ownerUUID;
	private boolean isCommander = false;
	
	/**
	 * A value of 0 means no squad; setSquadId(0) also clears the squad effective command.
	 */
	private long squadId = 0;
	
	/**
	 * Role 0 with a nonzero squad counts as leader in isSquadLeader; setting any role other than 1
	 * clears the squad effective command.
	 */
	private byte squadRole = 0;
	
	private UUID commanderUUID = null;
	/**
	 * Guard anchor, reset to m_20183_() only when the command switches into guard.
	 */
	private BlockPos origin = BlockPos.f_121853_;
	private BlockPos attackMoveTarget = null;
	/**
	 * The temporary attack-move fields below are always reset together by
	 * clearTemporaryAttackMoveState.
	 */
	private transient boolean attackMoveTemporary = false;
	private transient String attackMoveReturnCommand = null;
	private transient long attackMoveTemporaryExpireTick = 0L;
	private transient long attackMoveArrivedHoldUntilTick = 0L;
	private transient UUID attackMoveIssuedBy = null;
	private transient boolean attackMoveClearSquadOrderOnComplete = false;
	private UUID attackTargetUUID = null;
	/**
	 * Becomes true only through setAttackTargetUUID with a non-null id; setAutoAttackTargetUUID
	 * always leaves it false.
	 */
	private transient boolean attackTargetForcedByPlayer = false;
	private transient boolean attackTargetFromCommander = false;
	private transient int lastMountControlAppliedTick = Integer.MIN_VALUE;
	private transient long nextSquadOrderPollTick = 0;
	
	private transient int squadGuardRadiusBlocks = 0;

	/**
	 * Rider input mirrored onto the mount, with separate stamps for jump and movement; m_7023_
	 * trusts these values only while the matching freshness check accepts the stamp.
	 */
	private boolean mountJumpPressed = false;
	private long mountJumpLastUpdatedAt = 0L;
	private float mountForward = 0.0F;
	private float mountStrafe = 0.0F;
	private long mountMoveLastUpdatedAt = 0L;
	private float mountYaw = 0.0F;
	private float mountPitch = 0.0F;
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

}
