/*
 * Carries a target entity UUID from client to server, where each unit the sender owns within 12
 * blocks is told to attack that entity. The order is dropped if the sender is rate limited or the
 * UUID does not resolve to a live LivingEntity in the sender's level.
 */
package net.mcreator.mobcrafter.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public class AttackTargetPacket {
	private final UUID targetUUID;

	public AttackTargetPacket(UUID targetUUID) {
		this.targetUUID = targetUUID;
	}

	public static void encode(AttackTargetPacket msg, FriendlyByteBuf buf) {
		buf.m_130077_(msg.targetUUID);
	}

	public static AttackTargetPacket decode(FriendlyByteBuf buf) {
		UUID uuid = buf.m_130259_();
		return new AttackTargetPacket(uuid);
	}

	public static void handle(AttackTargetPacket msg, Supplier<NetworkEvent.Context> ctx) {
		var context = ctx.get();
		context.enqueueWork(() -> {
			var sender = context.getSender();
			if (sender == null) return;
			var level = sender.m_284548_();
			if (!MobCrafterRateLimiter.allow(level, "command", sender.m_20148_(), MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.get()))
				return;
			UUID uuid = msg.targetUUID;
			net.minecraft.world.entity.Entity e = level.m_8791_(uuid);
			// Unknown UUIDs and entities that are not living or not alive are rejected before any
			// unit changes.
			if (!(e instanceof LivingEntity target) || !target.m_6084_())
				return;
			double radius = 12.0;
			double r2 = radius * radius;
			for (StructureEntity unit : UnitEntityIndex.getOwnedUnits(level, sender.m_20148_())) {
				// Units farther than 12 blocks (squared distance above 144) keep their current
				// target.
				if (unit.m_20280_(sender) > r2)
					continue;
				unit.setAttackTargetUUID(uuid);
			}
		});
		context.setPacketHandled(true);
	}
}
