// Stand-in for Minecraft (host, not rebuilt): an NBT list of one element type.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
	@Override
	public byte m_7060_() {
		return TAG_LIST;
	}

	public byte getElementType() {
		return isEmpty() ? 0 : get(0).m_7060_();
	}

	@Override
	public boolean add(Tag tag) {
		if (!isEmpty() && tag.m_7060_() != getElementType())
			throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + getElementType());
		return super.add(tag);
	}

	/** getCompound */
	public CompoundTag m_128728_(int index) {
		return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
	}
}
