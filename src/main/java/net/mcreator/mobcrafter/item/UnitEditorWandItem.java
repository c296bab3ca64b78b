/*
 * Defines an uncommon item with a stack limit of one whose use opens the unit editor screen on the
 * client only, and passes the normal use result through unchanged.
 */
package net.mcreator.mobcrafter.item;

import net.mcreator.mobcrafter.client.gui.UnitEditorClient;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public class UnitEditorWandItem extends Item {
	public UnitEditorWandItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		InteractionResultHolder<ItemStack> ar = super.m_7203_(world, entity, hand);
		if (world.m_5776_()) {
			// The nested supplier given to DistExecutor keeps the client GUI class out of
			// dedicated-server code paths, and the client-side check above keeps the server copy
			// of the use from trying.
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> UnitEditorClient.openUnitEditorScreen());
		}
		return ar;
	}
}
