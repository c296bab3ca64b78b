// Stand-in for Forge (host, not rebuilt): opens a menu for a player: the server's menu from the
// provider, then on that player's client the menu from the menu type's factory and the screen
// bound to that type, both reading the same extra data.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
	private static int containerCounter;

	public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
		openScreen(player, provider, buf -> buf.m_130064_(pos));
	}

	public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
		int id = ++containerCounter % 100 + 1;
		AbstractContainerMenu menu = provider.m_7208_(id, player.m_150109_(), player);
		if (menu == null)
			return;
		player.f_36096_ = menu;
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || player != Main.actor() || mc.f_91074_ == null)
			return;
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		extraData.accept(buf);
		AbstractContainerMenu clientMenu = menu.m_6772_().create(id, mc.f_91074_.m_150109_(), buf);
		mc.f_91074_.f_36096_ = clientMenu;
		Screen screen = MenuScreens.create(menu.m_6772_(), clientMenu, mc.f_91074_.m_150109_(), provider.m_5446_());
		if (screen != null)
			mc.m_91152_(screen);
	}
}
