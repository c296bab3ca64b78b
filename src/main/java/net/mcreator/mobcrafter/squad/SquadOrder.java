/*
 * Immutable value for one squad command: its kind, an optional block or entity target, a radius,
 * the issuing player and the issue game time; the constructor replaces a null type with NONE.
 */
package net.mcreator.mobcrafter.squad;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class SquadOrder {
	public enum Type {
		NONE,
		FOLLOW_OWNER,
		MOVE_TO,
		ATTACK_MOVE_TO,
		ATTACK_ENTITY,
		GUARD_POSITION,
		HOLD_POSITION,
		PATROL_AROUND
	}

	public final Type type;
	public final BlockPos targetPos;
	public final UUID targetEntityUuid;
	public final int radiusBlocks;
	public final UUID issuedByPlayerUuid;
	public final long issuedAtGameTime;

	public SquadOrder(Type type, BlockPos targetPos, UUID targetEntityUuid, int radiusBlocks, UUID issuedByPlayerUuid, long issuedAtGameTime) {
		this.type = type == null ? Type.NONE : type;
		this.targetPos = targetPos;
		this.targetEntityUuid = targetEntityUuid;
		// Clamps negative radii, so -3 becomes 0 and later code never sees a negative radius.
		this.radiusBlocks = Math.max(0, radiusBlocks);
		this.issuedByPlayerUuid = issuedByPlayerUuid;
		this.issuedAtGameTime = issuedAtGameTime;
	}

	/**
	 * Empty order: every target and issuer is null, radius 0 and game time 0.
	 */
	public static SquadOrder none() {
		return new SquadOrder(Type.NONE, null, null, 0, null, 0L);
	}
}
