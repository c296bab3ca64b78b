/*
 * Rebuilds a unit's limb set that a client sends as numbered chunks of JSON bytes, then hands the
 * result to UnitLimbEditPacket.applyLimbs. Each packet carries a session id, its own index and the
 * chunk total. handle rate-limits and validates each packet and stores its payload in a Session in
 * the shared SESSIONS map, keyed by sender UUID and session id. Once every index has arrived, the
 * bytes are joined, decoded as UTF-8 and parsed with Gson. Sessions idle for more than 15 seconds
 * are removed whenever a packet passes validation, and a packet under the same key with a
 * different unit id or total restarts the session.
 */
package net.mcreator.mobcrafter.network;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.UnitLimbSet;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.apache.logging.log4j.LogManager;

/**
 * Sends a full UnitLimbSet (JSON) split into chunks.
 *
 * Client -> Server
 */
public class UnitLimbChunkEditPacket {

	/** Maximum payload bytes per chunk. */
	public static final int MAX_CHUNK_BYTES = 20_000;
	// Hard safety caps to avoid memory / CPU abuse from malformed or malicious packets.
	private static final int MAX_TOTAL_BYTES = 10_000_000; // uncompressed JSON
	/**
	 * Caps the chunk count a session may declare, which also caps the size of the Session chunks
	 * array.
	 */
	private static final int MAX_CHUNKS = 400;

	private static final Gson GSON = new Gson();

	public final String unitId;
	public final int sessionId;
	public final int index;
	public final int total;
	/**
	 * One slice of the UTF-8 JSON; slices are joined in index order.
	 */
	public final byte[] payload;

	public UnitLimbChunkEditPacket(String unitId, int sessionId, int index, int total, byte[] payload) {
		this.unitId = unitId;
		this.sessionId = sessionId;
		this.index = index;
		this.total = total;
		this.payload = payload;
	}

	/**
	 * The write order must match decode; the payload is length-prefixed so decode knows how many
	 * bytes follow.
	 */
	public static void encode(UnitLimbChunkEditPacket msg, FriendlyByteBuf buf) {
		buf.m_130072_(msg.unitId == null ? "" : msg.unitId, 256);
		buf.m_130130_(msg.sessionId);
		buf.m_130130_(msg.index);
		buf.m_130130_(msg.total);
		byte[] p = msg.payload == null ? new byte[0] : msg.payload;
		buf.m_130130_(p.length);
		if (p.length > 0) buf.writeBytes(p);
	}

	public static UnitLimbChunkEditPacket decode(FriendlyByteBuf buf) {
		String unitId = buf.m_130136_(256);
		int sessionId = buf.m_130242_();
		int index = buf.m_130242_();
		int total = buf.m_130242_();
		int len = buf.m_130242_();
		// Cap len to avoid malicious allocations.
		len = Math.max(0, Math.min(len, MAX_CHUNK_BYTES + 64));
		byte[] payload = new byte[len];
		if (len > 0) buf.readBytes(payload);
		return new UnitLimbChunkEditPacket(unitId, sessionId, index, total, payload);
	}

	/**
	 * Shared across all players; each key is the sender UUID, then ':', then sessionId, so two
	 * players using the same session id do not collide.
	 */
	private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

	private static final class Session {
		final String unitId;
		final int total;
		final byte[][] chunks;
		/**
		 * Counts the distinct indices filled; a repeated index does not raise it.
		 */
		int received = 0;
		long lastUpdateMs = System.currentTimeMillis();

		Session(String unitId, int total) {
			this.unitId = unitId;
			this.total = total;
			this.chunks = new byte[total][];
		}
	}

	public static void handle(UnitLimbChunkEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			ServerPlayer sender = context.getSender();
			if (sender == null) return;
			LogManager.getLogger("MobCrafter.ScaleDbg")
					.info("[MC_LIMB] ChunkEditPacket.handle: unitId={} index={}/{} payloadLen={} sender={}", msg.unitId, msg.index, msg.total, msg.payload != null ? msg.payload.length : -1, sender.m_7755_().getString());

			// Basic rate limit (limb editor can send many chunks, keep it high but bounded)
			if (!MobCrafterRateLimiter.allow(sender.m_284548_(), "unit_limb_chunk", sender.m_20148_(), 450)) { LogManager.getLogger("MobCrafter.ScaleDbg").warn("[MC_LIMB] ChunkEditPacket: RATE_LIMITED unitId={} sender={}", msg.unitId, sender.m_7755_().getString()); return; }

			// index must lie in 0..total-1 because it indexes Session.chunks directly.
			if (msg.total <= 0 || msg.total > MAX_CHUNKS || msg.index < 0 || msg.index >= msg.total
					|| msg.unitId == null || msg.unitId.isEmpty()) { LogManager.getLogger("MobCrafter.ScaleDbg").warn("[MC_LIMB] ChunkEditPacket: VALIDATION_FAILED unitId={} total={} index={}", msg.unitId, msg.total, msg.index); return; }

			// GC old sessions
			long now = System.currentTimeMillis();
			// Removes sessions that have had no chunk for over 15 s, so an abandoned upload does
			// not keep its buffers.
			SESSIONS.entrySet().removeIf(e -> {
				var s = e.getValue();
				return s == null || (now - s.lastUpdateMs) > 15_000;
			});

			String key = sender.m_20148_() + ":" + msg.sessionId;
			Session session = SESSIONS.compute(key, (k, existing) -> {
				// A reused key with a different unit id or total starts a new empty Session,
				// discarding the chunks already received under that key.
				if (existing == null || !existing.unitId.equals(msg.unitId) || existing.total != msg.total) {
					return new Session(msg.unitId, msg.total);
				}
				return existing;
			});
			if (session == null) return;
			session.lastUpdateMs = now;

			// Only the first payload for an index is kept and a duplicate is ignored, so received
			// reaches total only when every slot is filled.
			if (session.chunks[msg.index] == null) {
				session.chunks[msg.index] = msg.payload;
				session.received++;
			}
			if (session.received < session.total) return;

			// The session is removed before reassembly, so a later chunk with this key starts a
			// new session.
			SESSIONS.remove(key);

			// Reassemble and decode.
			int totalBytes = 0;
			for (byte[] c : session.chunks) {
				if (c == null) return;
				totalBytes += c.length;
			}
			// The summed size must lie in 1..MAX_TOTAL_BYTES; an upload made only of empty chunks,
			// or one over 10,000,000 bytes, is dropped without any message.
			if (totalBytes <= 0 || totalBytes > MAX_TOTAL_BYTES) return;

			byte[] all = new byte[totalBytes];
			int off = 0;
			for (byte[] c : session.chunks) {
				System.arraycopy(c, 0, all, off, c.length);
				off += c.length;
			}
			String json;
			try {
				json = new String(all, StandardCharsets.UTF_8);
			} catch (Throwable t) {
				return;
			}
			UnitLimbSet limbs;
			try {
				// A parse failure or a null result ends the upload without any message.
				limbs = GSON.fromJson(json, UnitLimbSet.class);
			} catch (Throwable t) {
				return;
			}
			if (limbs == null) return;

			// Delegate to the inline packet's apply logic
			UnitLimbEditPacket.applyLimbs(sender.f_8924_, sender.m_20148_(), MobCrafterServerConfig.hasAdminBypass(sender), msg.unitId, limbs);
		});
		// The packet is marked handled at once; the queued work runs afterwards.
		context.setPacketHandled(true);
	}
}
