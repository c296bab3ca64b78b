package net.mcreator.mobcrafter.client.gui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.network.UnitDataRequestPacket;
import net.mcreator.mobcrafter.network.UnitListRequestPacket;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitJsonCodec;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side copy of the server's unit library: the unit list (summaries) and the full data of
 * the units asked for, as the sync packets deliver them, whole or in chunks.
 */
@OnlyIn(Dist.CLIENT)
public final class UnitEditorClient {
	/** Minimum time between two requests for the same unit's data. */
	private static final long UNIT_DATA_REQUEST_INTERVAL_MS = 500L;
	private static final Gson GSON = new Gson();

	/** The unit the editor showed last; it reopens on it. */
	public static String lastSelectedUnitId;

	private static List<UnitData> serverUnitList;
	private static Map<String, String> serverCorruptedSummaries = new LinkedHashMap<>();
	private static int serverUnitListRevision;
	private static final Map<String, byte[][]> LIST_CHUNKS = new HashMap<>();
	private static final Map<String, byte[][]> DATA_CHUNKS = new HashMap<>();

	private UnitEditorClient() {
	}

	public static void requestUnitListFromServer() {
		MobCrafterMod.PACKET_HANDLER.sendToServer(new UnitListRequestPacket());
	}

	public static boolean hasServerUnitList() {
		return serverUnitList != null;
	}

	/** A copy of the last list the server sent; null before the first one. */
	public static List<UnitData> getServerUnitListSnapshot() {
		return serverUnitList == null ? null : new ArrayList<>(serverUnitList);
	}

	/** Goes up by one with each list the server sends. */
	public static int getServerUnitListRevision() {
		return serverUnitListRevision;
	}

	public static Map<String, String> getServerCorruptedSummaries() {
		return serverCorruptedSummaries;
	}

	public static void applyServerUnitList(List<UnitData> units, Map<String, String> corruptedSummaries) {
		serverUnitList = units != null ? new ArrayList<>(units) : new ArrayList<>();
		serverCorruptedSummaries = corruptedSummaries != null ? new LinkedHashMap<>(corruptedSummaries) : new LinkedHashMap<>();
		serverUnitListRevision++;
	}

	/**
	 * Keeps one chunk of a list transfer; when the last one arrives, the joined JSON is applied as
	 * the list and true is returned.
	 */
	public static boolean applyServerUnitListChunk(String syncId, int index, int total, byte[] payload) {
		byte[] joined = collect(LIST_CHUNKS, syncId, index, total, payload);
		if (joined == null)
			return false;
		JsonObject obj = JsonParser.parseString(new String(joined, StandardCharsets.UTF_8)).getAsJsonObject();
		List<UnitData> units = GSON.fromJson(obj.get("units"), new TypeToken<List<UnitData>>() {
		}.getType());
		Map<String, String> corrupted = GSON.fromJson(obj.get("corruptedSummaries"), new TypeToken<Map<String, String>>() {
		}.getType());
		applyServerUnitList(units, corrupted);
		return true;
	}

	public static void applyServerUnitData(UnitData unit) {
		UnitSyncCache.putClientUnit(unit);
	}

	/** Keeps one chunk of a unit's JSON; the last one applies the joined unit. */
	public static void applyServerUnitDataChunk(String unitId, int index, int total, byte[] payload) {
		byte[] joined = collect(DATA_CHUNKS, unitId, index, total, payload);
		if (joined == null)
			return;
		UnitData unit = UnitJsonCodec.fromJsonAny(new String(joined, StandardCharsets.UTF_8));
		if (unit != null && unit.id != null && !unit.id.isEmpty())
			applyServerUnitData(unit);
	}

	/** Stores a chunk under its key; returns the joined bytes once all chunks are in. */
	private static byte[] collect(Map<String, byte[][]> pending, String key, int index, int total, byte[] payload) {
		if (key == null || total <= 0 || index < 0 || index >= total || payload == null)
			return null;
		byte[][] parts = pending.get(key);
		if (parts == null || parts.length != total) {
			parts = new byte[total][];
			pending.put(key, parts);
		}
		parts[index] = payload;
		int size = 0;
		for (byte[] p : parts) {
			if (p == null)
				return null;
			size += p.length;
		}
		pending.remove(key);
		byte[] joined = new byte[size];
		int at = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, joined, at, p.length);
			at += p.length;
		}
		return joined;
	}

	/** The full data if the server sent it, else the list's summary; null when unknown. */
	public static UnitData getServerUnitById(String unitId) {
		if (unitId == null)
			return null;
		UnitData full = UnitSyncCache.getClientUnit(unitId);
		if (full != null)
			return full;
		if (serverUnitList != null)
			for (UnitData d : serverUnitList)
				if (d != null && unitId.equals(d.id))
					return d;
		return null;
	}

	/** Asks for a unit's full data, at most once per interval for the same unit. */
	public static void requestUnitDataFromServer(String unitId) {
		if (UnitSyncCache.shouldRequestUnitDataNow(unitId, System.currentTimeMillis(), UNIT_DATA_REQUEST_INTERVAL_MS))
			MobCrafterMod.PACKET_HANDLER.sendToServer(new UnitDataRequestPacket(unitId));
	}

	/** Asks for a unit's full data now, past the interval. */
	public static void forceRequestServerUnitData(String unitId) {
		if (unitId != null && !unitId.isEmpty())
			MobCrafterMod.PACKET_HANDLER.sendToServer(new UnitDataRequestPacket(unitId));
	}

	/** Asks for a unit's full data unless its blocks are already here. */
	public static void warmClientUnitDataAsync(String unitId) {
		UnitData cached = UnitSyncCache.getClientUnit(unitId);
		if (cached == null || cached.blocks == null || cached.blocks.isEmpty())
			requestUnitDataFromServer(unitId);
	}
}
