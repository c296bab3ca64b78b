/*
 * Applies a client's request to change a unit's shoot-sound volume and pitch. The rate limit runs
 * on the server thread. Load, rights check, sanitizing, cost recompute and save run on the unit IO
 * executor under the unit's lock. Entity refresh and resync follow back on the server thread. The
 * rights check here looks the player up and calls UnitAccess.canEdit from inside the IO task
 * itself.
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
 * Edit projectile shoot-sound volume + pitch of a unit.
 */
public class UnitProjectileShootSoundParamsEditPacket {
	public final String unitId;
	public final float volume;
	public final float pitch;

	public UnitProjectileShootSoundParamsEditPacket(String unitId, float volume, float pitch) {
		this.unitId = unitId;
		this.volume = volume;
		this.pitch = pitch;
	}

	/**
	 * Writes the id capped at 256 characters, then volume and pitch; decode reads in this order.
	 */
	public static void encode(UnitProjectileShootSoundParamsEditPacket msg, FriendlyByteBuf buf) {
		buf.m_130072_(msg.unitId == null ? "" : msg.unitId, 256);
		buf.writeFloat(msg.volume);
		buf.writeFloat(msg.pitch);
	}

	public static UnitProjectileShootSoundParamsEditPacket decode(FriendlyByteBuf buf) {
		String unitId = buf.m_130136_(256);
		float volume = buf.readFloat();
		float pitch = buf.readFloat();
		return new UnitProjectileShootSoundParamsEditPacket(unitId, volume, pitch);
	}

	/**
	 * Non-finite volume becomes 1, else it is clamped to [0, 2]: 3.5 is stored as 2 and -1 as 0.
	 */
	private static float sanitizeVolume(float in) {
		if (!Float.isFinite(in))
			return 1f;
		return Mth.m_14036_(in, 0f, 2f);
	}

	/**
	 * Non-finite pitch becomes 1, else it is clamped to [0.5, 2]: 0.2 is stored as 0.5 and 5 as 2.
	 */
	private static float sanitizePitch(float in) {
		if (!Float.isFinite(in))
			return 1f;
		return Mth.m_14036_(in, 0.5f, 2f);
	}

	public static void handle(UnitProjectileShootSoundParamsEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			ServerPlayer sender = context.getSender();
			if (sender == null)
				return;
			// Over-rate edits are dropped silently.
			if (!MobCrafterRateLimiter.allow(sender.m_284548_(), "unit_edit_shoot_sound_params", sender.m_20148_(), MobCrafterServerConfig.RATE_LIMIT_UNIT_EDIT_PER_SECOND.get()))
				return;
			MinecraftServer server = sender.f_8924_;
			UUID senderId = sender.m_20148_();
			// The admin flag is read now, on the server thread, and used later by the IO task.
			boolean isAdmin = MobCrafterServerConfig.hasAdminBypass(sender);
			// Load, change and save happen under the per-unit lock so they do not interleave with
			// other tasks holding it.
			UnitConfigLoader.IO_EXECUTOR.submit(() -> {
				synchronized (UnitConfigLoader.getUnitIoLock(msg.unitId)) {
					UnitData data;
					try {
						data = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
					} catch (java.io.IOException e) {
						String errMsg = e.getMessage();
						// Replies are queued on the server thread and find the player by UUID, so
						// nothing is sent if they have left.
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
					if (data == null) {
						String id = msg.unitId;
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null)
								p.m_5661_(Component.m_237110_("message.mob_crafter.unit.not_found", id), false);
						});
						return;
					}
					// The player is fetched again by UUID from within this IO task; if they have
					// left, the edit ends without a message.
					ServerPlayer senderNow = server.m_6846_().m_11259_(senderId);
					if (senderNow == null)
						return;
					// The edit is allowed when canEdit grants it or when the sender had admin
					// bypass at the moment the packet was handled.
					if (!UnitAccess.canEdit(senderNow, data) && !isAdmin) {
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null)
								p.m_5661_(Component.m_237115_("message.mob_crafter.unit.no_permission"), false);
						});
						return;
					}

					float newVol = sanitizeVolume(msg.volume);
					float newPitch = sanitizePitch(msg.pitch);
					// A difference in either value counts as a change, and both are then written
					// together.
					boolean changed = Float.compare(data.projectileShootSoundVolume, newVol) != 0
							|| Float.compare(data.projectileShootSoundPitch, newPitch) != 0;
					// With no change, only a stale cost is written; if the recomputed cost equals
					// the stored one, nothing is saved or sent.
					if (!changed) {
						int effectiveCost = UnitConfigLoader.getEffectiveCostEmeralds(data);
						if (data.costEmeralds == effectiveCost)
							return;
						data.costEmeralds = effectiveCost;
					} else {
						data.projectileShootSoundVolume = newVol;
						data.projectileShootSoundPitch = newPitch;
						// Cost depends on these, so recompute.
						data.costEmeralds = UnitConfigLoader.getEffectiveCostEmeralds(data);
					}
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
					server.execute(() -> {
						// Spawned entities of this unit shoot with their cached copy, so each one is refreshed.
						for (ServerLevel level : server.m_129785_()) {
							for (StructureEntity se : UnitIdEntityIndex.getUnitsByUnitId(level, finalData.id)) {
								se.refreshUnitDataCache(finalData);
							}
						}
						// Sync order: the unit list to interested players, the unit data to
						// relevant players, then the data to the sender if still online.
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
}
