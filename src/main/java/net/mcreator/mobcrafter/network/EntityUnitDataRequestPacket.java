/*
 * Answers a client request for the unit definition behind one entity. The entity must be a live
 * StructureEntity or StructureProjectileEntity whose unit id equals the requested one and that
 * lies within 192 blocks, and the request must pass two rate limits. The file read and JSON
 * encoding run on UnitConfigLoader's IO executor. The reply is then scheduled on the server
 * thread, where the player, entity, id match and distance are checked again before the data is
 * sent to that player alone. A failed check or a thrown error ends the request with no reply.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client requests JSON for a specific spawned unit entity instance.
 * Server replies with the unit data addressed to that player only.
 */
public class EntityUnitDataRequestPacket {
	private final int entityId;
	private final String unitId;

	public EntityUnitDataRequestPacket(int entityId, String unitId) {
		this.entityId = entityId;
		this.unitId = unitId;
	}

	public EntityUnitDataRequestPacket(FriendlyByteBuf buf) {
		// The VarInt entity id is read before the string, in the same order that encode writes
		// them.
		this.entityId = buf.m_130242_();
		this.unitId = buf.m_130136_(32767);
	}

	public static void encode(EntityUnitDataRequestPacket msg, FriendlyByteBuf buf) {
		buf.m_130130_(msg.entityId);
		// A null id is written as an empty string, which can never pass the non-empty id match
		// below.
		buf.m_130070_(msg.unitId == null ? "" : msg.unitId);
	}

	public static EntityUnitDataRequestPacket decode(FriendlyByteBuf buf) {
		return new EntityUnitDataRequestPacket(buf);
	}

	public static void handle(EntityUnitDataRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.enqueueWork(() -> {
			ServerPlayer player = ctx.getSender();
			if (player == null)
				return;
			net.minecraft.server.MinecraftServer server = player.f_8924_;
			// Per-player global guard
			java.util.UUID playerId = player.m_20148_();
			// Two limits apply: one key shared by all entity data requests from this player, then
			// one keyed by the requested id, so repeating the same id is throttled separately.
			if (!RequestRateLimiter.allow(player, "unitdata:entity:any", 50L))
				return;
			// Per-unit-id cooldown to prevent flooding of same id/entity combos
			String safeId = (msg.unitId == null) ? "" : msg.unitId;
			if (!RequestRateLimiter.allow(player, "unitdata:entity:" + safeId, 800L))
				return;

			// Validate entity existence and type, and ensure it maps to the requested unitId.
			net.minecraft.world.entity.Entity e;
			try {
				// The entity is looked up by network id in the player's current level; an
				// exception ends the request silently.
				e = player.m_9236_().m_6815_(msg.entityId);
			} catch (Throwable t) {
				return;
			}
			if (e == null)
				return;
			String actualUnitId = null;
			if (e instanceof net.mcreator.mobcrafter.entity.StructureEntity se) {
				if (!se.m_6084_()) return;
				try { actualUnitId = se.getUnitId(); } catch (Throwable t) { return; }
			} else if (e instanceof net.mcreator.mobcrafter.entity.StructureProjectileEntity pe) {
				if (!pe.m_6084_()) return;
				try { actualUnitId = pe.getProjectileUnitId(); } catch (Throwable t) { return; }
			} else {
				return; // Unsupported entity type
			}
			// The entity's id must be non-empty and equal the requested one. For example, asking
			// for "knight" on an entity whose id is "archer" gets no reply.
			if (actualUnitId == null || actualUnitId.isEmpty() || !actualUnitId.equals(safeId))
				return;
			// Optional: if too far away from requester, ignore to avoid long-range inspection
			final double maxDist = 192.0; // 12 chunks
			try {
				// The 192-block limit is compared squared (36864). If the distance call throws,
				// this check is skipped and the request continues.
				if (player.m_20280_(e) > (maxDist * maxDist)) return;
			} catch (Throwable ignored) {}

			// Load asynchronously and respond to the same player by id on server thread
			int entityId = msg.entityId;
			String requestedUnitId = safeId;
			String unitIdToLoad = actualUnitId;
			// The disk read and JSON building run off the server thread, and any failure there
			// drops the reply.
			UnitConfigLoader.IO_EXECUTOR.submit(() -> {
				net.mcreator.mobcrafter.unit.UnitData unit;
				try {
					unit = UnitConfigLoader.loadUnitFromDisk(unitIdToLoad);
				} catch (Throwable t) {
					return;
				}
				String fJson;
				byte[] fBytes;
				try {
					// Both the JSON string and its UTF-8 bytes are prepared here, so the server
					// thread only validates and sends.
					fJson = net.mcreator.mobcrafter.unit.UnitJsonCodec.toJsonStringV2(unit);
					fBytes = fJson.getBytes(java.nio.charset.StandardCharsets.UTF_8);
				} catch (Throwable t) {
					return;
				}
				// The result goes back to the server thread before entity and player state are
				// read. The player is found again by UUID, since they may have left while the load
				// ran.
				server.execute(() -> {
					ServerPlayer p = server.m_6846_().m_11259_(playerId);
					if (p == null) return;
					// Re-validate entity and mapping before sending
					net.minecraft.world.entity.Entity eNow;
					try { eNow = p.m_9236_().m_6815_(entityId); } catch (Throwable t) { return; }
					if (eNow == null) return;
					String actualNow;
					if (eNow instanceof net.mcreator.mobcrafter.entity.StructureEntity seNow) {
						if (!seNow.m_6084_()) return;
						try { actualNow = seNow.getUnitId(); } catch (Throwable t) { return; }
					} else if (eNow instanceof net.mcreator.mobcrafter.entity.StructureProjectileEntity peNow) {
						if (!peNow.m_6084_()) return;
						try { actualNow = peNow.getProjectileUnitId(); } catch (Throwable t) { return; }
					} else {
						return;
					}
					// The entity may have died, been replaced or changed unit during the load, so
					// its type, life, id and distance are checked again.
					if (actualNow == null || actualNow.isEmpty() || !actualNow.equals(requestedUnitId))
						return;
					final double maxDistNow = 192.0;
					// Unlike the first distance check, an exception here ends the request.
					try { if (p.m_20280_(eNow) > (maxDistNow * maxDistNow)) return; } catch (Throwable ignored) { return; }
					UnitSyncUtil.sendUnitDataTo(p, unit, fJson, fBytes, true);
				});
			});
		});
		ctx.setPacketHandled(true);
	}
}
