// Stand-in for Minecraft (host, not rebuilt): an NBT value. Plain values are held boxed inside
// compounds and lists; this type is what they hand out as a whole.
package net.minecraft.nbt;

public interface Tag {
	byte TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10,
			TAG_INT_ARRAY = 11, TAG_ANY_NUMERIC = 99;

	/** getId */
	byte m_7060_();

	/** The NBT type id of a held value. */
	static byte idOf(Object value) {
		if (value instanceof Tag t)
			return t.m_7060_();
		if (value instanceof Byte)
			return TAG_BYTE;
		if (value instanceof Integer)
			return TAG_INT;
		if (value instanceof Long)
			return TAG_LONG;
		if (value instanceof Float)
			return TAG_FLOAT;
		if (value instanceof Double)
			return TAG_DOUBLE;
		if (value instanceof String)
			return TAG_STRING;
		if (value instanceof int[])
			return TAG_INT_ARRAY;
		throw new IllegalArgumentException("Not an NBT value: " + value);
	}
}
