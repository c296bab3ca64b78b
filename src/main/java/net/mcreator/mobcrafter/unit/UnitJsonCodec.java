package net.mcreator.mobcrafter.unit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unit JSON codec (v1 + v2).
 *
 * Notes:
 * - v1 is the "raw object" format.
 * - v2 encodes the BLOCKS list as palette + flat instances:
 *   {
 *     ... other UnitData fields ...
 *     "formatVersion": 2,
 *     "blocks": { "palette": [...], "instances": [...] }
 *   }
 */
public final class UnitJsonCodec {

	private static final Gson GSON = new GsonBuilder().create();

	private UnitJsonCodec() {
	}

	/**
	 * Serialize UnitData to v2 JSON string (BLOCKS compressed).
	 */
	public static String toJsonStringV2(UnitData data) {
		if (data == null)
			return "";
		return GSON.toJson(toJsonObjectV2(data));
	}

	/**
	 * Convert UnitData into a v2 JsonObject.
	 */
	public static JsonObject toJsonObjectV2(UnitData data) {
		// Serialize the data as-is, then replace the "blocks" array with v2 compressed shape.
		// This keeps all other fields unchanged.
		JsonObject obj = data == null ? new JsonObject() : GSON.toJsonTree(data).getAsJsonObject();
		obj.addProperty("formatVersion", 2);

		JsonObject blocksV2 = new JsonObject();
		JsonArray palette = new JsonArray();
		JsonArray instances = new JsonArray();

		// Palette dedupe key: blockId + "\0" + blockState
		Map<String, Integer> paletteIndex = new LinkedHashMap<>();

		if (data != null && data.blocks != null) {
			for (UnitBlockDef b : data.blocks) {
				if (b == null)
					continue;

				String blockId = b.blockId != null ? b.blockId : "";
				String blockState = (b.blockState != null && !b.blockState.trim().isEmpty()) ? b.blockState.trim() : "";
				String key = blockId + "\u0000" + blockState;

				Integer idx = paletteIndex.get(key);
				if (idx == null) {
					idx = palette.size();
					paletteIndex.put(key, idx);

					if (blockState.isEmpty()) {
						palette.add(blockId);
					} else {
						JsonArray pe = new JsonArray();
						pe.add(blockId);
						pe.add(blockState);
						palette.add(pe);
					}
				}

				instances.add(b.dx);
				instances.add(b.dy);
				instances.add(b.dz);
				instances.add(idx);
			}
		}

		blocksV2.add("palette", palette);
		blocksV2.add("instances", instances);

		obj.add("blocks", blocksV2);
		return obj;
	}

	/**
	 * Safe parse:
	 * - Accept v1 unit JSON (UnitData raw)
	 * - Accept v2 unit JSON (UnitData + compressed blocks)
	 *
	 * If the JSON is not an object, we fallback to trying direct deserialization.
	 */
	public static UnitData fromJsonAny(String json) {
		if (json == null || json.isEmpty())
			return null;

		try {
			JsonElement root = JsonParser.parseString(json);
			if (root != null && root.isJsonObject()) {
				JsonObject obj = root.getAsJsonObject();
				normalizeUnitJsonInPlace(obj);
				return GSON.fromJson(obj, UnitData.class);
			}
		} catch (Throwable ignored) {
			// fallthrough
		}

		// Fallback: raw deserialize
		try {
			return GSON.fromJson(json, UnitData.class);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Normalize / compatibility shims that should happen BEFORE Gson parses into UnitData.
	 *
	 * Currently:
	 * - Copies display_name to displayName when missing.
	 * - Lifts ai.scale to top-level scale when missing.
	 * - Expands v2 compressed BLOCKS into the legacy in-memory shape:
	 *   blocks: [{dx,dy,dz,blockId,blockState}, ...]
	 */
	public static void normalizeUnitJsonInPlace(JsonObject obj) {
		if (obj == null)
			return;

		// --- display_name back-compat ---
		if (obj.has("display_name") && !obj.has("displayName")) {
			obj.add("displayName", obj.get("display_name"));
		}

		// --- scale back-compat ---
		// Lift a scale nested under "ai" to the top level.
		if (!obj.has("scale") && obj.has("ai")) {
			JsonElement aiEl = obj.get("ai");
			if (aiEl != null && aiEl.isJsonObject()) {
				JsonObject ai = aiEl.getAsJsonObject();
				if (ai.has("scale")) {
					obj.add("scale", ai.get("scale"));
				}
			}
		}

		expandBlocksIfV2(obj);
	}

	private static void expandBlocksIfV2(JsonObject obj) {
		if (!obj.has("blocks"))
			return;

		JsonElement blocksEl = obj.get("blocks");
		if (blocksEl == null || !blocksEl.isJsonObject())
			return;

		JsonObject blocksObj = blocksEl.getAsJsonObject();
		if (!blocksObj.has("palette") || !blocksObj.has("instances"))
			return;
		if (!blocksObj.get("palette").isJsonArray() || !blocksObj.get("instances").isJsonArray())
			return;

		JsonArray palette = blocksObj.getAsJsonArray("palette");
		JsonArray instances = blocksObj.getAsJsonArray("instances");
		JsonArray blocksArray = new JsonArray();

		if (instances.size() == 0) {
			obj.add("blocks", blocksArray);
			return;
		}

		// Inline object instances: [{"dx":..,"dy":..,"dz":..,"p":..}, ...]
		JsonElement first = instances.get(0);
		if (first != null && first.isJsonObject()) {
			for (JsonElement instEl : instances) {
				if (instEl == null || !instEl.isJsonObject())
					continue;
				JsonObject inst = instEl.getAsJsonObject();
				int dx = getInt(inst, "dx", 0);
				int dy = getInt(inst, "dy", 0);
				int dz = getInt(inst, "dz", 0);
				int p = getInt(inst, "p", -1);
				addExpandedBlock(blocksArray, palette, dx, dy, dz, p);
			}
		} else if (first != null && first.isJsonArray()) {
			// Also tolerate [[dx,dy,dz,p], ...]
			for (JsonElement instEl : instances) {
				if (instEl == null || !instEl.isJsonArray())
					continue;
				JsonArray a = instEl.getAsJsonArray();
				if (a.size() < 4)
					continue;
				int dx = a.get(0).getAsInt();
				int dy = a.get(1).getAsInt();
				int dz = a.get(2).getAsInt();
				int p = a.get(3).getAsInt();
				addExpandedBlock(blocksArray, palette, dx, dy, dz, p);
			}
		} else {
			// v2 flat array: [dx,dy,dz,p, dx,dy,dz,p, ...]
			if (instances.size() % 4 != 0)
				throw new IllegalArgumentException("Invalid instances length: " + instances.size());
			for (int i = 0; i < instances.size(); i += 4) {
				int dx = instances.get(i).getAsInt();
				int dy = instances.get(i + 1).getAsInt();
				int dz = instances.get(i + 2).getAsInt();
				int p = instances.get(i + 3).getAsInt();
				addExpandedBlock(blocksArray, palette, dx, dy, dz, p);
			}
		}

		obj.add("blocks", blocksArray);
	}

	private static void addExpandedBlock(JsonArray blocksArray, JsonArray palette, int dx, int dy, int dz, int p) {
		if (p < 0 || p >= palette.size())
			throw new IllegalArgumentException("Invalid palette index: " + p);

		PaletteEntry entry = decodePaletteEntry(palette.get(p));

		JsonObject b = new JsonObject();
		b.addProperty("dx", dx);
		b.addProperty("dy", dy);
		b.addProperty("dz", dz);
		b.addProperty("blockId", entry.blockId);
		if (entry.blockState != null && !entry.blockState.isEmpty()) {
			b.addProperty("blockState", entry.blockState);
		}
		blocksArray.add(b);
	}

	private static final class PaletteEntry {
		final String blockId;
		final String blockState; // may be empty

		private PaletteEntry(String blockId, String blockState) {
			this.blockId = blockId;
			this.blockState = blockState;
		}
	}

	private static PaletteEntry decodePaletteEntry(JsonElement el) {
		if (el == null)
			return new PaletteEntry("", "");

		if (el.isJsonPrimitive()) {
			try {
				return new PaletteEntry(el.getAsString(), "");
			} catch (Throwable ignored) {
				return new PaletteEntry("", "");
			}
		}

		if (el.isJsonArray()) {
			JsonArray a = el.getAsJsonArray();
			String id = a.size() >= 1 ? safeGetString(a.get(0)) : "";
			String state = a.size() >= 2 ? safeGetString(a.get(1)) : "";
			return new PaletteEntry(id, state);
		}

		if (el.isJsonObject()) {
			JsonObject o = el.getAsJsonObject();
			String id = getString(o, "blockId", "");
			String state = getString(o, "blockState", "");
			return new PaletteEntry(id, state);
		}

		return new PaletteEntry("", "");
	}

	private static String safeGetString(JsonElement el) {
		try {
			if (el == null || !el.isJsonPrimitive())
				return "";
			return el.getAsString();
		} catch (Throwable ignored) {
			return "";
		}
	}

	private static int getInt(JsonObject obj, String key, int def) {
		try {
			if (obj == null || !obj.has(key))
				return def;
			if (!obj.get(key).isJsonPrimitive())
				return def;
			return obj.get(key).getAsInt();
		} catch (Throwable ignored) {
			return def;
		}
	}

	private static String getString(JsonObject obj, String key, String def) {
		try {
			if (obj == null || !obj.has(key))
				return def;
			if (!obj.get(key).isJsonPrimitive())
				return def;
			return obj.get(key).getAsString();
		} catch (Throwable ignored) {
			return def;
		}
	}
}
