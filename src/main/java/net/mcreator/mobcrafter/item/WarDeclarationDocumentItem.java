/*
 * Defines an item that opens the war declaration menu when a server-side player uses it. The
 * player's current block position is handed to Forge's NetworkHooks for the client and written
 * into a fresh buffer for the server menu, so both sides build the menu from the same position.
 * The anonymous MenuProvider supplies the translated title and constructs the menu.
 */
package net.mcreator.mobcrafter.item;

import io.netty.buffer.Unpooled;

import net.mcreator.mobcrafter.world.inventory.GuiwardeclarationMenu;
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
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class WarDeclarationDocumentItem extends Item {
	public WarDeclarationDocumentItem() {
		super(new Item.Properties().m_41487_(1));
	}

	// Right-click the document to open the War Declaration screen
	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		ItemStack itemstack = entity.m_21120_(hand);
		// On the client this branch is skipped; the client screen opens only when the server's
		// open request arrives.
		if (entity instanceof ServerPlayer player) {
			BlockPos pos = player.m_20183_();
			NetworkHooks.openScreen(player, new MenuProvider() {
				@Override
				public Component m_5446_() {
					return Component.m_237115_("gui.mob_crafter.war_declaration.title");
				}

				public GuiwardeclarationMenu createMenu(int id, Inventory inv, Player player) {
					// The server-side menu reads the position from its own buffer, mirroring the
					// extra data NetworkHooks sends to the client.
					return new GuiwardeclarationMenu(id, inv, new FriendlyByteBuf(Unpooled.buffer()).m_130064_(pos));
				}

				@Override
				public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
					return createMenu(id, inv, player);
				}
			}, pos);
		}
		// The held stack is returned unchanged, with a success result that depends on the side.
		return InteractionResultHolder.m_19092_(itemstack, world.m_5776_());
	}
}
