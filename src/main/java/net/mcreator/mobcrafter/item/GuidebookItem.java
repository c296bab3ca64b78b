/*
 * Book item that opens the guidebook screen on the client when used; the server side only reports
 * the use and leaves the stack as it is.
 */
package net.mcreator.mobcrafter.item;

import net.mcreator.mobcrafter.client.GuidebookClient;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public class GuidebookItem extends Item {
	public GuidebookItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		if (world.m_5776_()) {
			// Routing the call through the client dist keeps the client-only guidebook class from
			// being loaded on a dedicated server.
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> GuidebookClient::openGuidebook);
		}
		// Sided result: success on the client and consume on the server, and the book itself is
		// not used up.
		return InteractionResultHolder.m_19092_(player.m_21120_(hand), world.m_5776_());
	}
}
