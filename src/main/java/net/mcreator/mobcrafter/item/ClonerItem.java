/*
 * Right-clicking on the server opens a GuiclonerMenu tied to the player's current block position.
 * That position travels twice: once to the client as the screen's extra data, and once inside a
 * buffer handed to the server-side menu.
 */
package net.mcreator.mobcrafter.item;

import io.netty.buffer.Unpooled;
import net.mcreator.mobcrafter.world.inventory.GuiclonerMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * Right-click opens the guicloner menu at the player's position.
 */
public class ClonerItem extends Item {
	public ClonerItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		// The parent's result is returned unchanged on both sides, whether or not a menu opens.
		InteractionResultHolder<ItemStack> ar = super.m_7203_(world, player, hand);
		// Only the server opens the menu; the client keeps the parent's result.
		if (!world.f_46443_ && player instanceof ServerPlayer serverPlayer) {
			BlockPos pos = player.m_20183_();
			// The position passed here is written to the client, which reads it back when it
			// builds its own copy of the menu.
			NetworkHooks.openScreen(serverPlayer, new MenuProvider() {
				@Override
				public Component m_5446_() {
					return Component.m_237115_("gui.mob_crafter.guicloner.title");
				}

				@Override
				public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player p) {
					// The server-side menu gets a fresh buffer holding the same position, so both
					// sides build GuiclonerMenu from identical data.
					FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
					buf.m_130064_(pos);
					return new GuiclonerMenu(id, inventory, buf);
				}
			}, pos);
		}
		return ar;
	}
}
