/*
 * Applies a client's request to change a unit's projectile launch offset. handle moves from the
 * network thread to the server thread, which runs the sender, rate-limit and admin checks. It then
 * passes to the unit IO executor, which, under the unit's lock, loads the unit from disk, checks
 * edit rights, clamps the three axes and saves. Finally it returns to the server thread to refresh
 * spawned entities and resync clients. Load, not-found, permission and save failures are reported
 * to the sender by chat, looked up by UUID, so a player who has left gets nothing.
 */
package net.mcreator.mobcrafter.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitIdEntityIndex;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

/**
 * Edit the projectile launch offset of a unit. Each axis is clamped to the larger
 * of 20 and 1.5 times the unit's largest size; non-finite values become 0.
 */
public class UnitProjectileLaunchOffsetEditPacket {
	/**
	 * Id of the unit to edit; encode sends a null id as an empty string.
	 */
	public final String unitId;
	public final float offsetX;
	public final float offsetY;
	public final float offsetZ;

	public UnitProjectileLaunchOffsetEditPacket(String unitId, float offsetX, float offsetY, float offsetZ) {
		this.unitId = unitId;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.offsetZ = offsetZ;
	}

	/**
	 * Field order here must match decode: the id, capped at 256 characters, then X, Y and Z as
	 * floats.
	 */
	public static void encode(UnitProjectileLaunchOffsetEditPacket msg, FriendlyByteBuf buf) {
		buf.m_130072_(msg.unitId == null ? "" : msg.unitId, 256);
		buf.writeFloat(msg.offsetX);
		buf.writeFloat(msg.offsetY);
		buf.writeFloat(msg.offsetZ);
	}

	/**
	 * Reads in encode's order; the floats are taken as sent, NaN or infinity included, and are
	 * only sanitized in handle.
	 */
	public static UnitProjectileLaunchOffsetEditPacket decode(FriendlyByteBuf buf) {
		String unitId = buf.m_130136_(256);
		float ox = buf.readFloat();
		float oy = buf.readFloat();
		float oz = buf.readFloat();
		return new UnitProjectileLaunchOffsetEditPacket(unitId, ox, oy, oz);
	}

	public static void handle(UnitProjectileLaunchOffsetEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		// The rest runs later on the server thread; the packet is marked handled right after this
		// is queued.
		context.enqueueWork(() -> {
			ServerPlayer sender = context.getSender();
			if (sender == null)
				return;
			// Edits beyond the configured per-second rate for this player are dropped without any
			// message.
			if (!MobCrafterRateLimiter.allow(sender.m_284548_(), "unit_edit_launch_offset", sender.m_20148_(), MobCrafterServerConfig.RATE_LIMIT_UNIT_EDIT_PER_SECOND.get()))
				return;
			// What the IO task needs from the player is read here on the server thread, so the
			// task works from the UUID and the admin flag, not the player object.
			MinecraftServer server = sender.f_8924_;
			UUID senderId = sender.m_20148_();
			boolean isAdmin = MobCrafterServerConfig.hasAdminBypass(sender);
			// Non-finite components become 0 before the hand-off, so a NaN from the client ends as
			// offset 0 rather than a clamp bound.
			float rawX = Float.isFinite(msg.offsetX) ? msg.offsetX : 0f;
			float rawY = Float.isFinite(msg.offsetY) ? msg.offsetY : 0f;
			float rawZ = Float.isFinite(msg.offsetZ) ? msg.offsetZ : 0f;
			// Disk work runs on the unit IO executor; holding the per-unit lock across load,
			// change and save keeps other tasks taking the same lock from saving in between and
			// overwriting this change.
			UnitConfigLoader.IO_EXECUTOR.submit(() -> {
				synchronized (UnitConfigLoader.getUnitIoLock(msg.unitId)) {
					UnitData data;
					try {
						data = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
					} catch (java.io.IOException e) {
						String errMsg = e.getMessage();
						// Replies go through server.execute because this code runs on the IO
						// thread; the player is looked up again by UUID since they may have
						// disconnected.
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null)
								p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", errMsg), false);
						});
						return;
					} catch (Exception e) {
						String errMsg = e.getMessage();
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null)
								p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", errMsg), false);
						});
						return;
					}
					// A null result means no unit was loaded for this id; the sender is told the
					// id they asked for.
					if (data == null) {
						String id = msg.unitId;
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null)
								p.m_5661_(Component.m_237110_("message.mob_crafter.unit.not_found", id), false);
						});
						return;
					}
					// The player may have left while the task was queued. In that case the edit is
					// dropped without any message.
					// The lookup and the rights check run on the server thread.
					Boolean allowed = UnitAccess.canEditOnServerThread(server, senderId, data, isAdmin);
					if (allowed == null)
						return;
					if (!allowed) {
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null)
								p.m_5661_(Component.m_237115_("message.mob_crafter.unit.no_permission"), false);
						});
						return;
					}

					// The per-axis limit is the larger of 20 and 1.5 times the largest size: sizes
					// 4, 30, 2 give 45, so an X of 60 is stored as 45; sizes all 10 give 15, so
					// the limit stays 20.
					float maxOff = Math.max(20f, Math.max(data.sizeX, Math.max(data.sizeY, data.sizeZ)) * 1.5f);
					float newX = sanitizeOffset(rawX, maxOff);
					float newY = sanitizeOffset(rawY, maxOff);
					float newZ = sanitizeOffset(rawZ, maxOff);
					// Identical values end the task with no save and no resync; Float.compare
					// counts -0.0 and 0.0 as different, so that switch is still saved.
					if (Float.compare(data.projectileLaunchOffsetX, newX) == 0
							&& Float.compare(data.projectileLaunchOffsetY, newY) == 0
							&& Float.compare(data.projectileLaunchOffsetZ, newZ) == 0)
						return;

					data.projectileLaunchOffsetX = newX;
					data.projectileLaunchOffsetY = newY;
					data.projectileLaunchOffsetZ = newZ;
					UnitData finalData = data;
					try {
						UnitConfigLoader.saveUnit(finalData);
					} catch (Exception e) {
						String errMsg = e.getMessage();
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null)
								p.m_5661_(Component.m_237110_("message.mob_crafter.unit.save_failed", errMsg), false);
						});
						return;
					}
					// Only after a successful save, back on the server thread, each spawned entity
					// of this unit in every level gets the new data. Then interested players get
					// the list and data, and the sender gets the data directly if still online.
					server.execute(() -> {
						for (ServerLevel level : server.m_129785_()) {
							for (StructureEntity se : UnitIdEntityIndex.getUnitsByUnitId(level, finalData.id)) {
								se.refreshUnitDataCache(finalData);
							}
						}
						UnitSyncUtil.sendUnitListToInterested(server);
						UnitSyncUtil.sendUnitDataToRelevantPlayers(server, finalData);
						ServerPlayer p = server.m_6846_().m_11259_(senderId);
						if (p != null)
							UnitSyncUtil.sendUnitDataTo(p, finalData);
					});
				}
			});
		});
		context.setPacketHandled(true);
	}

	/**
	 * Returns 0 for non-finite input, else v clamped to [-maxAbs, maxAbs]; maxAbs is at least 20
	 * here, so the range is never empty.
	 */
	private static float sanitizeOffset(float v, float maxAbs) {
		if (!Float.isFinite(v))
			return 0f;
		return Mth.m_14036_(v, -maxAbs, maxAbs);
	}
}
