// Stand-in for Minecraft (host, not rebuilt): a player's 36 slots, the first nine the hot bar;
// the selected one is the main hand.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
	private final ItemStack[] items = new ItemStack[36];
	public final Player f_35978_;
	/** selected */
	public int f_35977_;

	public Inventory(Player player) {
		f_35978_ = player;
		java.util.Arrays.fill(items, ItemStack.f_41583_);
	}

	/** getContainerSize */
	public int m_6643_() {
		return items.length;
	}

	/** getItem */
	public ItemStack m_8020_(int slot) {
		return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
	}

	/** setItem */
	public void m_6836_(int slot, ItemStack stack) {
		items[slot] = stack;
	}

	/** getSelected */
	public ItemStack m_36056_() {
		return items[f_35977_];
	}

	/** removeItem: takes up to count from the slot */
	public ItemStack m_7407_(int slot, int count) {
		ItemStack s = m_8020_(slot);
		if (s.m_41619_() || count <= 0)
			return ItemStack.f_41583_;
		int n = Math.min(count, s.m_41613_());
		ItemStack taken = new ItemStack(s.m_41720_(), n);
		s.m_41774_(n);
		if (s.m_41619_())
			items[slot] = ItemStack.f_41583_;
		return taken;
	}

	/** add: into a stack of the same item, else an empty slot */
	public boolean m_36054_(ItemStack stack) {
		if (stack.m_41619_())
			return false;
		for (int i = 0; i < items.length; i++)
			if (!items[i].m_41619_() && items[i].m_41720_() == stack.m_41720_()) {
				items[i].m_41769_(stack.m_41613_());
				stack.m_41764_(0);
				return true;
			}
		for (int i = 0; i < items.length; i++)
			if (items[i].m_41619_()) {
				items[i] = stack.m_41777_();
				stack.m_41764_(0);
				return true;
			}
		return false;
	}
}
