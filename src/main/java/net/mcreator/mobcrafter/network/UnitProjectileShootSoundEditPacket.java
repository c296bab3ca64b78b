/*
 * Applies a client's request to set or clear a unit's projectile shoot sound. handle runs the
 * sender, rate-limit and admin checks on the server thread. It then moves to the unit IO executor,
 * which, under the unit's lock, loads from disk, checks rights, sanitizes the sound id, recomputes
 * the emerald cost and saves. Afterwards it hands back to the server thread to refresh entities
 * and resync clients. An id the registry does not know is stored as empty, which clears the sound.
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
import net.minecraftforge.network.NetworkEvent;

/**
 * Edit the projectile shooting sound of a unit. Pass an empty
 * {@code projectileShootSoundId} to clear it.
 */
public class UnitProjectileShootSoundEditPacket {
	public final String unitId;
	public final String projectileShootSoundId;

	public UnitProjectileShootSoundEditPacket(String unitId, String projectileShootSoundId) {
		this.unitId = unitId;
		this.projectileShootSoundId = projectileShootSoundId;
	}

	/**
	 * The unit id is capped at 256 characters and the sound id at 64; decode uses the same caps,
	 * so the two sides must change together.
	 */
	public static void encode(UnitProjectileShootSoundEditPacket msg, FriendlyByteBuf buf) {
		buf.m_130072_(msg.unitId == null ? "" : msg.unitId, 256);
		buf.m_130072_(msg.projectileShootSoundId == null ? "" : msg.projectileShootSoundId, 64);
	}

	public static UnitProjectileShootSoundEditPacket decode(FriendlyByteBuf buf) {
		String unitId = buf.m_130136_(256);
		String soundId = buf.m_130136_(64);
		return new UnitProjectileShootSoundEditPacket(unitId, soundId);
	}

	/**
	 * Validates and normalizes a possibly-untrusted sound ID from the packet.
	 * Returns empty string when input is empty OR when the sound registry doesn't recognize it.
	 */
	private static String sanitizeSoundId(String in) {
		if (in == null) return "";
		String s = in.trim();
		if (s.isEmpty()) return "";
		// Trimming comes before the 64-character cut, so "  minecraft:x  " is checked as
		// "minecraft:x".
		if (s.length() > 64) s = s.substring(0, 64);
		try {
			// Construction throws on characters a resource location forbids, and the catch turns
			// that into an empty id; an id with no namespace such as "foo" comes back from
			// toString as "minecraft:foo".
			net.minecraft.resources.ResourceLocation key = new net.minecraft.resources.ResourceLocation(s);
			if (!net.minecraft.core.registries.BuiltInRegistries.f_256894_.m_7804_(key)) return "";
			return key.toString();
		} catch (Exception ignored) {
			return "";
		}
	}

	public static void handle(UnitProjectileShootSoundEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			ServerPlayer sender = context.getSender();
			if (sender == null)
				return;
			// Over-rate edits are dropped silently.
			if (!MobCrafterRateLimiter.allow(sender.m_284548_(), "unit_edit_shoot_sound", sender.m_20148_(), MobCrafterServerConfig.RATE_LIMIT_UNIT_EDIT_PER_SECOND.get()))
				return;
			MinecraftServer server = sender.f_8924_;
			UUID senderId = sender.m_20148_();
			boolean isAdmin = MobCrafterServerConfig.hasAdminBypass(sender);
			// Load, change and save run under the per-unit lock on the IO executor, so they do not
			// interleave with other tasks taking that lock.
			UnitConfigLoader.IO_EXECUTOR.submit(() -> {
				synchronized (UnitConfigLoader.getUnitIoLock(msg.unitId)) {
					UnitData data;
					try {
						data = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
					} catch (java.io.IOException e) {
						String errMsg = e.getMessage();
						// Replies are queued on the server thread and look the player up by UUID,
						// sending nothing if they have left.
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
					// A null result ends the task silently; false sends a no-permission message.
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

					String newSoundId = sanitizeSoundId(msg.projectileShootSoundId);
					// A stored null counts as empty, so clearing a sound that is already unset is
					// not a change.
					boolean changed = !((data.projectileShootSoundId == null ? "" : data.projectileShootSoundId)).equals(newSoundId);
					// Even with no change, a stored cost that differs from the recomputed one is
					// corrected and saved; only when both match does the task end without a save.
					// For example, stored 10 and effective 12 gives a cost of 12, then a save and
					// resync.
					if (!changed) {
						int effectiveCost = UnitConfigLoader.getEffectiveCostEmeralds(data);
						if (data.costEmeralds == effectiveCost)
							return;
						data.costEmeralds = effectiveCost;
					} else {
						data.projectileShootSoundId = newSoundId;
						// Cost depends on the shoot sound, so recompute.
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
						// The list and data go out only after the save succeeded, and the sender
						// also gets the data directly while still online.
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
