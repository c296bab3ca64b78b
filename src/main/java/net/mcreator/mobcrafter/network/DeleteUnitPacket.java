/*
 * Asks the server to delete a stored unit definition by id. Under the IO lock for that id, the
 * server loads the unit, checks that the sender may edit it, deletes it, and reports the result in
 * chat. A successful delete pushes the refreshed unit list to interested clients.
 */
package net.mcreator.mobcrafter.network;

import java.io.IOException;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class DeleteUnitPacket {
	private final String unitId;

	public DeleteUnitPacket(String unitId) {
		this.unitId = unitId;
	}

	public DeleteUnitPacket(FriendlyByteBuf buf) {
		// The id is read with a limit of 32767 characters.
		this.unitId = buf.m_130136_(32767);
	}

	public static void encode(DeleteUnitPacket msg, FriendlyByteBuf buf) {
		buf.m_130070_(msg.unitId);
	}

	public static DeleteUnitPacket decode(FriendlyByteBuf buf) {
		return new DeleteUnitPacket(buf);
	}

	public static void handle(DeleteUnitPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.enqueueWork(() -> {
			ServerPlayer player = ctx.getSender();
			if (player == null)
				return;
			boolean ok;
			// The lock for this id is held across the load, the permission check and the delete,
			// so another holder of the same lock cannot change the unit between those steps.
			synchronized (UnitConfigLoader.getUnitIoLock(msg.unitId)) {
				// Enforce edit permission on the existing unit
				net.mcreator.mobcrafter.unit.UnitData existing;
				try {
					existing = net.mcreator.mobcrafter.unit.UnitConfigLoader.loadUnitFromDisk(msg.unitId);
				} catch (Exception ex) {
					// If loading throws, ownership cannot be checked, so the delete is refused.
					MobCrafterMod.LOGGER.error("Failed to load unit {} before delete", msg.unitId, ex);
					player.m_5661_(net.minecraft.network.chat.Component.m_237110_("message.mob_crafter.unit.delete.failed", msg.unitId), false);
					return;
				}
				// When UnitAccess.canEdit rejects the loaded unit, a no-permission message is sent
				// and nothing is deleted.
				if (existing != null && !UnitAccess.canEdit(player, existing)) {
					player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.mob_crafter.unit.delete.no_permission"), false);
					return;
				}

				try {
					// An IOException counts as failure and is logged, and the failure message
					// below shows the id.
					ok = UnitConfigLoader.deleteUnit(msg.unitId);
				} catch (IOException e) {
					ok = false;
					MobCrafterMod.LOGGER.error("Failed to delete unit {}", msg.unitId, e);
				}
			}
			// The chat reply and the list broadcast run after the lock is released, and the
			// broadcast only on success.
			if (ok) {
				player.m_5661_(net.minecraft.network.chat.Component.m_237110_("message.mob_crafter.unit.delete.success", msg.unitId), false);
				// Broadcast updated list
				UnitSyncUtil.sendUnitListToInterested(player.f_8924_);
			} else {
				player.m_5661_(net.minecraft.network.chat.Component.m_237110_("message.mob_crafter.unit.delete.failed", msg.unitId), false);
			}
		});
		ctx.setPacketHandled(true);
	}
}
