/*
 * Carries a client's request to replace a unit's projectile impact effects and their extra emerald
 * cost, and applies that request on the server. encode and decode move the unit id, the extra cost
 * and up to four effect entries field by field in the same order. handle first rate-limits the
 * sender. Then, on UnitConfigLoader.IO_EXECUTOR and under the unit's lock, it loads the unit from
 * disk, checks edit rights, cleans the input through sanitizeEffects, and saves and syncs only
 * when effectsEq or the recomputed cost shows a change. Player messages and sync calls are posted
 * back with server.execute.
 */
package net.mcreator.mobcrafter.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.ProjectileImpactEffectDef;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet for updating only projectile impact effect settings.
 * Client -> Server: request update of unit's projectileImpactEffectsExtraCostEmeralds + effects list.
 */
public class UnitImpactEffectsEditPacket {

	/**
	 * The unit whose stored data is edited; handle passes it both to loadUnitFromDisk and to
	 * getUnitIoLock.
	 */
	public final String unitId;
	/**
	 * The requested extra cost; handle raises negative values to 0 before storing them.
	 */
	public final int projectileImpactEffectsExtraCostEmeralds;
	/**
	 * Raw client entries, which may be null or contain null slots; they are stored only after
	 * sanitizeEffects filters and bounds them.
	 */
	public final List<ProjectileImpactEffectDef> projectileImpactEffects;

	public UnitImpactEffectsEditPacket(String unitId, int projectileImpactEffectsExtraCostEmeralds,
									   List<ProjectileImpactEffectDef> projectileImpactEffects) {
		this.unitId = unitId;
		this.projectileImpactEffectsExtraCostEmeralds = projectileImpactEffectsExtraCostEmeralds;
		this.projectileImpactEffects = projectileImpactEffects;
	}

	/**
	 * The write order here must match decode exactly; changing one side alone shifts every later
	 * read.
	 */
	public static void encode(UnitImpactEffectsEditPacket msg, FriendlyByteBuf buf) {
		buf.m_130070_(msg.unitId == null ? "" : msg.unitId);
		buf.writeInt(msg.projectileImpactEffectsExtraCostEmeralds);

		List<ProjectileImpactEffectDef> list = msg.projectileImpactEffects;
		// At most four entries are sent, matching the cap in decode and sanitizeEffects; for
		// example, a list of six sends only its first four.
		int n = list == null ? 0 : Math.min(4, list.size());
		buf.m_130130_(n);
		for (int i = 0; i < n; i++) {
			ProjectileImpactEffectDef d = list.get(i);
			// A null slot is written as a default-constructed def, so the number of entries
			// written equals the count announced just above.
			if (d == null) d = new ProjectileImpactEffectDef();
			buf.m_130072_(d.type == null ? "" : d.type, 16);
			buf.writeFloat(d.chance);
			buf.writeFloat(d.radius);
			buf.m_130072_(d.effectId == null ? "" : d.effectId, 64);
			buf.writeInt(d.durationTicks);
			buf.writeInt(d.amplifier);
			buf.m_130072_(d.applyTo == null ? "" : d.applyTo, 32);
			buf.writeFloat(d.power);
			buf.writeBoolean(d.breakBlocks);
			buf.writeBoolean(d.causesFire);
		}
	}

	public static UnitImpactEffectsEditPacket decode(FriendlyByteBuf buf) {
		String unitId = buf.m_130136_(256);
		int extra = buf.readInt();
		int count = buf.m_130242_();
		// The count read from the wire is held to 0..4, which bounds both the loop and the list
		// size.
		if (count < 0) count = 0;
		if (count > 4) count = 4;
		List<ProjectileImpactEffectDef> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ProjectileImpactEffectDef d = new ProjectileImpactEffectDef();
			d.type = buf.m_130136_(16);
			d.chance = buf.readFloat();
			d.radius = buf.readFloat();
			d.effectId = buf.m_130136_(64);
			d.durationTicks = buf.readInt();
			d.amplifier = buf.readInt();
			d.applyTo = buf.m_130136_(32);
			d.power = buf.readFloat();
			d.breakBlocks = buf.readBoolean();
			d.causesFire = buf.readBoolean();
			list.add(d);
		}
		return new UnitImpactEffectsEditPacket(unitId, extra, list);
	}

	/**
	 * Builds a fresh list in which only POTION and EXPLOSION entries survive, with case and
	 * surrounding spaces ignored; numbers are bounded and strings are trimmed and cut to length.
	 * It returns null rather than an empty list when nothing survives, and effectsEq treats that
	 * the same as a stored empty list.
	 */
	private static List<ProjectileImpactEffectDef> sanitizeEffects(List<ProjectileImpactEffectDef> in) {
		if (in == null || in.isEmpty()) return null;
		final int MAX = 4;
		// Only the first four input slots are examined, so a slot that is skipped is not filled by
		// a later entry.
		int n = Math.min(MAX, in.size());
		List<ProjectileImpactEffectDef> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			ProjectileImpactEffectDef src = in.get(i);
			if (src == null) continue;
			String type = src.type == null ? "" : src.type.trim().toUpperCase(Locale.ROOT);
			if (type.isEmpty() || "NONE".equals(type)) continue;
			if (!("POTION".equals(type) || "EXPLOSION".equals(type))) continue;

			ProjectileImpactEffectDef d = new ProjectileImpactEffectDef();
			d.type = type;
			d.chance = Mth.m_14036_(src.chance, 0f, 1f);
			d.radius = Mth.m_14036_(src.radius, 0f, 8f);
			d.effectId = src.effectId == null ? "" : src.effectId.trim();
			if (d.effectId.length() > 64) d.effectId = d.effectId.substring(0, 64);
			// Duration is held to 1..1200 ticks and amplifier to 0..4; for example, durationTicks
			// 0 becomes 1 and 5000 becomes 1200, while amplifier -1 becomes 0 and 9 becomes 4.
			d.durationTicks = Math.max(1, Math.min(20 * 60, src.durationTicks));
			d.amplifier = Math.max(0, Math.min(4, src.amplifier));
			d.applyTo = src.applyTo == null ? "" : src.applyTo.trim();
			if (d.applyTo.length() > 32) d.applyTo = d.applyTo.substring(0, 32);
			d.power = Mth.m_14036_(src.power, 0f, 4f);
			d.breakBlocks = src.breakBlocks;
			d.causesFire = src.causesFire;

			// These checks run after the fields are normalised, so a POTION whose effect id is
			// only spaces is dropped, and so is an EXPLOSION whose power is not above zero.
			if ("POTION".equals(type) && d.effectId.isEmpty()) continue;
			if ("EXPLOSION".equals(type) && d.power <= 0f) continue;

			out.add(d);
		}
		return out.isEmpty() ? null : out;
	}

	/**
	 * Treats null and empty strings as equal, so a stored null next to a sanitized empty string
	 * does not count as a change.
	 */
	private static boolean stringEq(String a, String b) {
		if (a == null) a = "";
		if (b == null) b = "";
		return a.equals(b);
	}

	/**
	 * Compares the lists field by field in list order, with null and empty lists counting as
	 * equal. Floats use Float.compare, so NaN equals NaN and 0.0 differs from -0.0.
	 */
	private static boolean effectsEq(List<ProjectileImpactEffectDef> a, List<ProjectileImpactEffectDef> b) {
		if (a == null || a.isEmpty()) a = null;
		if (b == null || b.isEmpty()) b = null;
		if (a == null && b == null) return true;
		if (a == null || b == null) return false;
		if (a.size() != b.size()) return false;
		for (int i = 0; i < a.size(); i++) {
			ProjectileImpactEffectDef x = a.get(i);
			ProjectileImpactEffectDef y = b.get(i);
			if (x == null && y == null) continue;
			if (x == null || y == null) return false;
			if (!stringEq(x.type, y.type)) return false;
			if (Float.compare(x.chance, y.chance) != 0) return false;
			if (Float.compare(x.radius, y.radius) != 0) return false;
			if (!stringEq(x.effectId, y.effectId)) return false;
			if (x.durationTicks != y.durationTicks) return false;
			if (x.amplifier != y.amplifier) return false;
			if (!stringEq(x.applyTo, y.applyTo)) return false;
			if (Float.compare(x.power, y.power) != 0) return false;
			if (x.breakBlocks != y.breakBlocks) return false;
			if (x.causesFire != y.causesFire) return false;
		}
		return true;
	}

	public static void handle(UnitImpactEffectsEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			ServerPlayer sender = context.getSender();
			if (sender == null) return;
			if (!MobCrafterRateLimiter.allow(sender.m_284548_(), "unit_edit_impact", sender.m_20148_(),
					MobCrafterServerConfig.RATE_LIMIT_UNIT_EDIT_PER_SECOND.get()))
				return;

			MinecraftServer server = sender.f_8924_;
			UUID senderId = sender.m_20148_();
			// The I/O task below captures only these values, server and msg, and never uses sender
			// itself.
			boolean isAdmin = MobCrafterServerConfig.hasAdminBypass(sender);

			UnitConfigLoader.IO_EXECUTOR.submit(() -> {
				// The load, the comparison and the save all run while holding the lock object
				// returned for this unit id, so they happen as one step for other code that
				// synchronizes on the same object.
				synchronized (UnitConfigLoader.getUnitIoLock(msg.unitId)) {
					UnitData data;
					try {
						data = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
					} catch (IOException e) {
						String errMsg = e.getMessage();
						// Feedback is posted with server.execute; when no player is found for
						// senderId, p is null and nothing is sent.
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", new Object[]{errMsg}), false);
						});
						return;
					} catch (Exception e) {
						String errMsg = e.getMessage();
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", new Object[]{errMsg}), false);
						});
						return;
					}

					if (data == null) {
						String id = msg.unitId;
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.not_found", new Object[]{id}), false);
						});
						return;
					}

					// The sender is resolved again because they may have left while the load ran. The
					// lookup and the rights check run on the server thread.
					Boolean allowed = UnitAccess.canEditOnServerThread(server, senderId, data, isAdmin);
					// A null result ends the task without any message, whereas false tells the
					// player they lack permission.
					if (allowed == null) return;
					if (!allowed) {
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null) p.m_5661_(Component.m_237115_("message.mob_crafter.unit.no_permission"), false);
						});
						return;
					}

					// A negative extra cost is stored as 0; for example, -5 becomes 0.
					final int newExtra = Math.max(0, msg.projectileImpactEffectsExtraCostEmeralds);
					final List<ProjectileImpactEffectDef> newEffects = sanitizeEffects(msg.projectileImpactEffects);

					boolean changed =
							(data.projectileImpactEffectsExtraCostEmeralds != newExtra) ||
									!effectsEq(data.projectileImpactEffects, newEffects);

					// When the effect settings are unchanged, the unit is still saved if its
					// stored costEmeralds differs from getEffectiveCostEmeralds, which corrects a
					// stale total. If the two values match, nothing is written or synced.
					if (!changed) {
						int effectiveCost = UnitConfigLoader.getEffectiveCostEmeralds(data);
						if (data.costEmeralds != effectiveCost) data.costEmeralds = effectiveCost; else return;
					} else {
						data.projectileImpactEffectsExtraCostEmeralds = newExtra;
						data.projectileImpactEffects = newEffects;
						// The total is recomputed only after both new fields are set, so that
						// getEffectiveCostEmeralds sees the new extra cost and effects.
						data.costEmeralds = UnitConfigLoader.getEffectiveCostEmeralds(data);
					}

					UnitData finalData = data;
					try {
						UnitConfigLoader.saveUnit(finalData);
					} catch (Exception e) {
						String errMsg = e.getMessage();
						server.execute(() -> {
							ServerPlayer p = server.m_6846_().m_11259_(senderId);
							if (p != null) p.m_5661_(Component.m_237110_("message.mob_crafter.unit.save_failed", new Object[]{errMsg}), false);
						});
						return;
					}

					// Sync runs only after a successful save, and the sender also receives the
					// unit data directly.
					server.execute(() -> {
						UnitSyncUtil.sendUnitListToInterested(server);
						UnitSyncUtil.sendUnitDataToRelevantPlayers(server, finalData);
						ServerPlayer p = server.m_6846_().m_11259_(senderId);
						if (p != null) UnitSyncUtil.sendUnitDataTo(p, finalData);
					});
				}
			});
		});
		// The packet is marked handled straight away; the queued work and the I/O task finish
		// later.
		context.setPacketHandled(true);
	}
}
