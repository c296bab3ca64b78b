/*
 * Plain item with no behaviour of its own: stacks to 64, epic rarity.
 */
package net.mcreator.mobcrafter.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class CapturetoolItem extends Item {

	public CapturetoolItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

}
