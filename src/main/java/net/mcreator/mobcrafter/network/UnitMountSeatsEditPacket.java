/*
 * Carries a unit id and up to four seat positions with yaw to the server, where handle applies
 * them to the stored unit. On the server thread, handle checks the sender and the rate limit. It
 * then moves to UnitConfigLoader.IO_EXECUTOR, where, under the per-unit IO lock, it loads the
 * unit, checks edit permission, sanitizes and compares the seats, and saves. Finally it returns to
 * the server thread to refresh live StructureEntity caches and resend unit data. Load, not-found,
 * permission and save failures are reported by looking the sender up again by UUID, since they may
 * have disconnected meanwhile.
 */
package net.mcreator.mobcrafter.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitIdEntityIndex;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

/**
 * Updates the mount seat layout of a unit (at most 4 seats).
 */
public class UnitMountSeatsEditPacket {
	public final String unitId;
	/**
	 * The constructor replaces a null list with an empty one.
	 */
	public final List<UnitMountSeatDef> seats;

	public UnitMountSeatsEditPacket(String unitId, List<UnitMountSeatDef> seats) {
		this.unitId = unitId;
		this.seats = seats != null ? seats : new ArrayList<>();
	}

	public static void encode(UnitMountSeatsEditPacket msg, FriendlyByteBuf buf) {
		// The id is written with the same 256 bound that decode uses; a null id goes out as an
		// empty string.
		buf.m_130072_(msg.unitId == null ? "" : msg.unitId, 256);
		List<UnitMountSeatDef> list = msg.seats;
		// Only the first four seats are sent: six seats give a count of 4 and four records. A null
		// seat is replaced by a default UnitMountSeatDef so each record still has its four floats.
		int n = list == null ? 0 : Math.min(4, list.size());
		buf.m_130130_(n);
		for (int i = 0; i < n; i++) {
			UnitMountSeatDef s = list.get(i);
			if (s == null) {
				s = new UnitMountSeatDef();
			}
			buf.writeFloat(s.x);
			buf.writeFloat(s.y);
			buf.writeFloat(s.z);
			buf.writeFloat(s.yaw);
		}
	}

	public static UnitMountSeatsEditPacket decode(FriendlyByteBuf buf) {
		String unitId = buf.m_130136_(256);
		// The count read from the buffer is forced into the range 0 to 4 before any seat is read;
		// if more than four records were written, the extra floats stay unread.
		int count = buf.m_130242_();
		if (count < 0)
			count = 0;
		if (count > 4)
			count = 4;
		List<UnitMountSeatDef> seats = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			float x = buf.readFloat();
			float y = buf.readFloat();
			float z = buf.readFloat();
			float yaw = buf.readFloat();
			seats.add(new UnitMountSeatDef(x, y, z, yaw));
		}
		return new UnitMountSeatsEditPacket(unitId, seats);
	}

	public static void handle(UnitMountSeatsEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			ServerPlayer sender = context.getSender();
			if (sender == null)
				return;
			// Rate limiting happens before any disk IO is scheduled, and a rejected request is
			// dropped with no message.
			if (!MobCrafterRateLimiter.allow(sender.m_284548_(), "unit_edit_mount_seats", sender.m_20148_(), MobCrafterServerConfig.RATE_LIMIT_UNIT_EDIT_PER_SECOND.get()))
				return;
			// The server, UUID and admin flag are captured here because the IO task runs off the
			// server thread; each result is posted back through server.execute, which looks the
			// player up again.
			MinecraftServer server = sender.f_8924_;
			UUID senderId = sender.m_20148_();
			boolean isAdmin = MobCrafterServerConfig.hasAdminBypass(sender);
			UnitConfigLoader.IO_EXECUTOR.submit(() -> {
				// Holding the per-unit lock across load, modify and save keeps other tasks that
				// take the same lock for this id from interleaving, so two edits cannot overwrite
				// each other's saves.
				synchronized (UnitConfigLoader.getUnitIoLock(msg.unitId)) {
					UnitData data;
					try {
						data = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
					} catch (IOException e) {
						String errMsg = e.getMessage();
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
					// The player lookup and permission check run on the server thread.
					Boolean allowed = UnitAccess.canEditOnServerThread(server, senderId, data, isAdmin);
					// A null result abandons the edit without any message, while false sends the
					// no-permission message.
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
					// Safety: cap sane range to avoid extreme values (server-side)
					float maxCoord = Math.max(20f, Math.max(data.sizeX, Math.max(data.sizeY, data.sizeZ)) * 1.5f);
					List<UnitMountSeatDef> safeSeats = sanitizeSeats(msg.seats, maxCoord);
					// Seats that are unchanged end the task with no save and no sync; seatsEq
					// treats null and empty lists as equal.
					if (seatsEq(data.mountSeats, safeSeats))
						return;
					data.mountSeats = safeSeats;
					// An empty list clears mountSeats but leaves the stored mountSeatCount
					// unchanged.
					if (!safeSeats.isEmpty()) {
						data.mountSeatCount = safeSeats.size();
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
					// Back on the server thread, live entities with this unit id in every level
					// get the new data, UnitSyncUtil pushes the list and data to the players it
					// selects, and the sender also gets the data directly.
					server.execute(() -> {
						for (ServerLevel level : server.m_129785_()) {
							for (StructureEntity se : UnitIdEntityIndex.getUnitsByUnitId(level, finalData.id)) {
								se.refreshUnitDataCache(finalData);
							}
						}
						UnitSyncUtil.sendUnitListToInterested(server);
						UnitSyncUtil.sendUnitDataToRelevantPlayers(server, finalData);
						ServerPlayer p = server.m_6846_().m_11259_(senderId);
						if (p != null) {
							UnitSyncUtil.sendUnitDataTo(p, finalData);
						}
					});
				}
			});
		});
		context.setPacketHandled(true);
	}

	/**
	 * Drops null seats and builds new seat objects: coordinates go through sanitizeCoord, and yaw
	 * is passed to Mth.m_14036_ with -360 and 360, or becomes 0 when it is not finite. The result
	 * is cut to four seats; subList returns a view backed by out.
	 */
	private static List<UnitMountSeatDef> sanitizeSeats(List<UnitMountSeatDef> in, float maxCoord) {
		if (in == null || in.isEmpty())
			return new ArrayList<>();
		List<UnitMountSeatDef> out = new ArrayList<>();
		for (UnitMountSeatDef s : in) {
			if (s == null)
				continue;
			float x = sanitizeCoord(s.x, maxCoord);
			float y = sanitizeCoord(s.y, maxCoord);
			float z = sanitizeCoord(s.z, maxCoord);
			float yaw = Float.isFinite(s.yaw) ? Mth.m_14036_(s.yaw, -360.0f, 360.0f) : 0.0f;
			out.add(new UnitMountSeatDef(x, y, z, yaw));
		}
		if (out.size() > 4) {
			out = out.subList(0, 4);
		}
		return out;
	}

	/**
	 * Compares seats position by position using Float.compare, so 0.0f and -0.0f count as
	 * different and NaN counts as equal to NaN.
	 */
	private static boolean seatsEq(List<UnitMountSeatDef> a, List<UnitMountSeatDef> b) {
		if (a == null || a.isEmpty())
			a = null;
		if (b == null || b.isEmpty())
			b = null;
		if (a == null && b == null)
			return true;
		if (a == null || b == null)
			return false;
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++) {
			UnitMountSeatDef x = a.get(i);
			UnitMountSeatDef y = b.get(i);
			if (x == null && y == null)
				continue;
			if (x == null || y == null)
				return false;
			if (Float.compare(x.x, y.x) != 0)
				return false;
			if (Float.compare(x.y, y.y) != 0)
				return false;
			if (Float.compare(x.z, y.z) != 0)
				return false;
			if (Float.compare(x.yaw, y.yaw) != 0)
				return false;
		}
		return true;
	}

	/**
	 * NaN and infinities become 0 rather than a bound, so +Infinity gives 0, not maxAbs; finite
	 * values are passed to Mth.m_14036_ with -maxAbs and maxAbs.
	 */
	private static float sanitizeCoord(float v, float maxAbs) {
		if (!Float.isFinite(v))
			return 0;
		return Mth.m_14036_(v, -maxAbs, maxAbs);
	}
}
