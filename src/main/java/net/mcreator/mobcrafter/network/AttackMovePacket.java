/*
 * Carries a block position from client to server, where the sender's units are ordered to
 * attack-move there on the server thread. A unit is affected when it is within 12 blocks of the
 * sender or its command is a follow mode, at any distance. A commander with a squad also records a
 * squad-wide order, and an accepted order is echoed back to the sender.
 */
package net.mcreator.mobcrafter.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class AttackMovePacket {
	private final int x;
	private final int y;
	private final int z;

	public AttackMovePacket(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Write order x, y, z must match decode exactly; each coordinate is a fixed four-byte int.
	 */
	public static void encode(AttackMovePacket msg, FriendlyByteBuf buf) {
		buf.writeInt(msg.x);
		buf.writeInt(msg.y);
		buf.writeInt(msg.z);
	}

	public static AttackMovePacket decode(FriendlyByteBuf buf) {
		int x = buf.readInt();
		int y = buf.readInt();
		int z = buf.readInt();
		return new AttackMovePacket(x, y, z);
	}

	public static void handle(AttackMovePacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			var sender = ctx.get().getSender();
			if (sender == null)
				return;
			var level = sender.m_284548_();
			// Uses the same "command" rate-limit key as the other unit orders, so attack-moves
			// spend the same per-second allowance.
			if (!MobCrafterRateLimiter.allow(level, "command", sender.m_20148_(), MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.get()))
				return;
			UUID owner = sender.m_20148_();
			BlockPos targetPos = new BlockPos(msg.x, msg.y, msg.z);
			double nearRadius = 12.0;
			// Distances are compared squared to avoid a square root; 12 blocks gives 144.
			double nearR2 = nearRadius * nearRadius;
			for (StructureEntity unit : UnitEntityIndex.getOwnedUnits(level, owner)) {
				boolean inRange = unit.m_20280_(sender) <= nearR2;
				String cmd = unit.getCurrentCommand();
				boolean isFollowing = "follow".equalsIgnoreCase(cmd) || "follow_aggressive".equalsIgnoreCase(cmd);
				// Example: a unit 20 blocks away (400 > 144) is skipped unless its command is
				// follow or follow_aggressive, matched case-insensitively.
				if (!inRange && !isFollowing)
					continue;
				// Apply temporary attack-move
				unit.startTemporaryAttackMove(targetPos, owner);
				// Errors in the squad update are swallowed so one unit cannot stop the loop; the
				// temporary attack-move above is already applied by then.
				try {
					// A squad id of 0 is treated as no squad. The sync packet goes out only when
					// trySetOrder accepts the order.
					if (unit.isCommander() && unit.getSquadId() != 0L) {
						SquadSavedData data = SquadSavedData.get(level);
						SquadOrder order = new SquadOrder(SquadOrder.Type.ATTACK_MOVE_TO, targetPos, null, 0, owner, level.m_46467_());
						boolean ok = data.trySetOrder(unit.getSquadId(), owner, order);
						if (ok) {
							MobCrafterEditorNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), new SquadOrderSyncPacket(unit.getSquadId(), order));
						}
					}
				} catch (Throwable ignored) {
				}
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
