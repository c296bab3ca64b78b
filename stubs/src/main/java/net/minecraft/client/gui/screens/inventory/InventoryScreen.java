// Stand-in for Minecraft (host, not rebuilt): draws an entity in a screen; here nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
	/** renderEntityInInventoryFollowsMouse */
	public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
	}
}
