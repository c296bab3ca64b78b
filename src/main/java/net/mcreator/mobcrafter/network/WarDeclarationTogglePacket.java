/*
 * Carries one player UUID from client to server and, when handled, flips whether the sending
 * player has declared war on that player. encode and decode write and read only that UUID. handle
 * queues its work, drops requests with no sender, no UUID or the sender's own UUID, and reports an
 * offline target. Otherwise it toggles the pair in WarDeclarationData, reports the new state, then
 * sends the sender a WarDeclarationSyncPacket with their full enemy set.
 */
package net.mcreator.mobcrafter.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.security.WarDeclarationData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class WarDeclarationTogglePacket {
	/**
	 * UUID of the player the sender wants to declare war on or revoke; it is the packet's only
	 * payload.
	 */
	private final UUID enemy;

	public WarDeclarationTogglePacket(UUID enemy) {
		this.enemy = enemy;
	}

	public static void encode(WarDeclarationTogglePacket msg, FriendlyByteBuf buf) {
		buf.m_130077_(msg.enemy);
	}

	public static WarDeclarationTogglePacket decode(FriendlyByteBuf buf) {
		return new WarDeclarationTogglePacket(buf.m_130259_());
	}

	public static void handle(WarDeclarationTogglePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
		NetworkEvent.Context ctx = ctxSup.get();
		ctx.enqueueWork(() -> {
			ServerPlayer player = ctx.getSender();

			if (player == null) {
				return;
			}

			if (msg.enemy == null) {
				return;
			}

			// A self-declaration is rejected here as well as inside WarDeclarationData.toggle.
			if (msg.enemy.equals(player.m_20148_())) {
				return;
			}

			Level currentLevel = player.m_9236_();
			if (currentLevel instanceof ServerLevel level) {
				// Only players currently online are found, so an offline target stops the request
				// before any data changes.
				ServerPlayer target = level.m_7654_().m_6846_().m_11259_(msg.enemy);
				if (target == null) {
					player.m_5661_(Component.m_237115_("message.mob_crafter.war_declaration.offline"), true);

					return;
				}

				WarDeclarationData data = WarDeclarationData.get(level);

				boolean now = data.toggle(player.m_20148_(), msg.enemy);

				if (now) {
					player.m_5661_(Component.m_237110_("message.mob_crafter.war_declaration.declared", new Object[]{target.m_36316_().getName()}), true);
				} else {
					player.m_5661_(Component.m_237110_("message.mob_crafter.war_declaration.revoked", new Object[]{target.m_36316_().getName()}), true);
				}

				// The whole enemy set is resent rather than a change, so the client copy matches
				// the stored set after each successful toggle.
				MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new WarDeclarationSyncPacket(data.getDeclaredEnemies(player.m_20148_())));
			}
		});

		// Runs right after queuing, before the queued work has executed.
		ctx.setPacketHandled(true);
	}
}
