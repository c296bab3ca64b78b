// Stand-in for Forge (host, not rebuilt): hands a stack to a player.
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
	/** into the player's inventory; what does not fit is dropped */
	public static void giveItemToPlayer(Player player, ItemStack stack) {
		if (!player.m_150109_().m_36054_(stack))
			player.m_36176_(stack, false);
	}
}
