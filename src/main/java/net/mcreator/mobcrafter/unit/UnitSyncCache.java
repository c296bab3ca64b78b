package net.mcreator.mobcrafter.unit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side cache for UnitData.
 *
 * <p>Also contains a small helper for per-unit request throttling.</p>
 */
public class UnitSyncCache {
	private static final Map<String, UnitData> CLIENT_UNITS = new ConcurrentHashMap<>();

	/** Last request time per unitId, used for the request cooldown. */
	private static final Map<String, Long> CLIENT_LAST_UNITDATA_REQUEST_MS = new ConcurrentHashMap<>();

	private UnitSyncCache() {
	}

	/** Returns a cached client-side UnitData (may be null). */
	public static UnitData getClientUnit(String unitId) {
		if (unitId == null)
			return null;
		return CLIENT_UNITS.get(unitId);
	}

	/** Store/replace a UnitData in the client cache. */
	public static void putClientUnit(UnitData data) {
		if (data == null)
			return;
		// Entries without an id are dropped, so getClientUnit never returns them.
		if (data.id == null || data.id.isEmpty())
			return;
		CLIENT_UNITS.put(data.id, data);
	}

	/** Clears the client cache. */
	public static void clearClientUnits() {
		CLIENT_UNITS.clear();
	}

	/**
	 * Returns true if we are allowed to send a new unit data request now,
	 * based on a per-unitId cooldown. Records the time when allowed.
	 */
	public static boolean shouldRequestUnitDataNow(String unitId, long nowMs, long minIntervalMs) {
		if (unitId == null || unitId.isEmpty())
			return false;
		// A non-positive interval turns throttling off and records no time.
		if (minIntervalMs <= 0)
			return true;

		Long last = CLIENT_LAST_UNITDATA_REQUEST_MS.get(unitId);
		if (last != null) {
			// If nowMs is behind the recorded time, dt is negative and the request is refused.
			long dt = nowMs - last;
			if (dt < minIntervalMs)
				return false;
		}
		// The time is recorded only when a request is allowed, so refused calls don't extend the
		// cooldown. With last=1000 and an interval of 500, now=1400 is refused and now=1500 is
		// allowed.
		CLIENT_LAST_UNITDATA_REQUEST_MS.put(unitId, nowMs);
		return true;
	}
}
