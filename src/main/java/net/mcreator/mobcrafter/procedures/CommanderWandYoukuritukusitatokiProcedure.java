package net.mcreator.mobcrafter.procedures;

import io.netty.buffer.Unpooled;
import net.mcreator.mobcrafter.world.inventory.GuiunitcontrolMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * The commander wand's right-click: opens the unit control menu at the given position. It runs
 * on both sides; only the server opens the menu, which the client then follows.
 */
public class CommanderWandYoukuritukusitatokiProcedure {
	public static void execute(Level world, double x, double y, double z, Player entity) {
		if (world.f_46443_ || !(entity instanceof ServerPlayer player))
			return;
		BlockPos pos = BlockPos.m_274561_(x, y, z);
		NetworkHooks.openScreen(player, new MenuProvider() {
			@Override
			public Component m_5446_() {
				return Component.m_237115_("gui.mob_crafter.guiunitcontrol.title");
			}

			@Override
			public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player p) {
				FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
				buf.m_130064_(pos);
				return new GuiunitcontrolMenu(id, inventory, buf);
			}
		}, pos);
	}
}
