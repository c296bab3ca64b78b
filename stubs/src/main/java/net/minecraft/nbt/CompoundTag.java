// Stand-in for Minecraft (host, not rebuilt): an NBT compound, a real map from names to values.
// Getters give 0, "" or an empty tag when the name is missing or holds another type, as the game
// does.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
	private final Map<String, Object> values = new LinkedHashMap<>();

	@Override
	public byte m_7060_() {
		return TAG_COMPOUND;
	}

	private Number number(String key) {
		return values.get(key) instanceof Number n ? n : 0;
	}

	/** put */
	public Tag m_128365_(String key, Tag value) {
		values.put(key, value);
		return value;
	}

	public void m_128344_(String key, byte value) {
		values.put(key, value);
	}

	public void m_128405_(String key, int value) {
		values.put(key, value);
	}

	public void m_128356_(String key, long value) {
		values.put(key, value);
	}

	public void m_128350_(String key, float value) {
		values.put(key, value);
	}

	public void m_128347_(String key, double value) {
		values.put(key, value);
	}

	public void m_128359_(String key, String value) {
		values.put(key, value);
	}

	/** putBoolean: stored as a byte */
	public void m_128379_(String key, boolean value) {
		values.put(key, (byte) (value ? 1 : 0));
	}

	/** putUUID: stored as four ints */
	public void m_128362_(String key, UUID id) {
		long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
		values.put(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
	}

	public byte m_128445_(String key) {
		return number(key).byteValue();
	}

	public int m_128451_(String key) {
		return number(key).intValue();
	}

	public long m_128454_(String key) {
		return number(key).longValue();
	}

	public float m_128457_(String key) {
		return number(key).floatValue();
	}

	public double m_128459_(String key) {
		return number(key).doubleValue();
	}

	public boolean m_128471_(String key) {
		return m_128445_(key) != 0;
	}

	public String m_128461_(String key) {
		return values.get(key) instanceof String s ? s : "";
	}

	public CompoundTag m_128469_(String key) {
		return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
	}

	/** getList: empty unless the list holds elements of the given type */
	public ListTag m_128437_(String key, int elementType) {
		if (values.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType))
			return l;
		return new ListTag();
	}

	public boolean m_128403_(String key) {
		return values.get(key) instanceof int[] a && a.length == 4;
	}

	public UUID m_128342_(String key) {
		int[] a = values.get(key) instanceof int[] arr && arr.length == 4 ? arr : null;
		if (a == null)
			throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found " + values.get(key));
		return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
	}

	public boolean m_128441_(String key) {
		return values.containsKey(key);
	}

	/** contains with a type: 99 matches any number */
	public boolean m_128425_(String key, int type) {
		Object v = values.get(key);
		if (v == null)
			return false;
		byte id = Tag.idOf(v);
		return id == type || type == TAG_ANY_NUMERIC && v instanceof Number;
	}

	public void m_128473_(String key) {
		values.remove(key);
	}

	public Set<String> m_128431_() {
		return values.keySet();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
