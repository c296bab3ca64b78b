/*
 * Decides which players may view, summon or edit a unit from its owner UUID string and its shared
 * and publicEditable flags. Most checks first normalize the data in place, so an ownerless unit
 * becomes shared, then compare the owner with the player's UUID. canEditOnServerThread runs the
 * edit check on the server thread for callers on other threads.
 */
package net.mcreator.mobcrafter.unit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class UnitAccess {

	private UnitAccess() {
	}

	public static void normalize(UnitData data) {
		if (data == null) return;
		if (data.ownerUuid != null) {
			String trimmed = data.ownerUuid.trim();
			// Whitespace-only owners become null and so count as unowned.
			data.ownerUuid = trimmed.isEmpty() ? null : trimmed;
		}
		// 所有者未設定なら共有扱いにする。
		if (data.ownerUuid == null) {
			data.shared = true;
		}
	}

	public static UUID getOwnerUuid(UnitData data) {
		// A malformed UUID string yields null, so no player is owner, and no exception escapes.
		if (data == null || data.ownerUuid == null || data.ownerUuid.isEmpty()) return null;
		try {
			return UUID.fromString(data.ownerUuid);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	public static boolean isOwner(ServerPlayer player, UnitData data) {
		if (player == null || data == null) return false;
		UUID owner = getOwnerUuid(data);
		return owner != null && owner.equals(player.m_20148_());
	}

	public static boolean isShared(UnitData data) {
		if (data == null) return false;
		normalize(data);
		return data.shared;
	}

	public static boolean canView(ServerPlayer player, UnitData data) {
		if (data == null) return false;
		normalize(data);
		// An unowned unit is visible to every player because normalize marked it shared.
		return data.shared || isOwner(player, data);
	}

	public static boolean canSummon(ServerPlayer player, UnitData data) {
		return canView(player, data);
	}

	public static boolean canEdit(ServerPlayer player, UnitData data) {
		if (data == null) return false;
		normalize(data);
		if (isOwner(player, data)) return true;
		// Non-owners may edit only when the unit is both shared and publicEditable.
		return data.shared && data.publicEditable;
	}

	/**
	 * For work off the server thread: the sender is looked up and checked on the server thread,
	 * which the caller waits for. Null when the sender has left.
	 */
	public static Boolean canEditOnServerThread(MinecraftServer server, UUID senderId, UnitData data, boolean isAdmin) {
		return CompletableFuture.supplyAsync(() -> {
			ServerPlayer sender = server.m_6846_().m_11259_(senderId);
			// isAdmin grants edit rights only once the sender is found online; join blocks the
			// calling thread until the server thread has run this.
			return sender == null ? null : (Boolean) (canEdit(sender, data) || isAdmin);
		}, server).join();
	}
}
