/*
 * Draws a centered saving percentage on the HUD while UnitSaveProgressTracker reports a save in
 * progress or just finished. It draws after the hotbar overlay and stays hidden while a
 * UnitEditorScreen is open. When there is no client or player, it clears the tracker instead.
 */
package net.mcreator.mobcrafter.client;

import net.mcreator.mobcrafter.client.gui.UnitEditorScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UnitSaveProgressOverlay {
	private UnitSaveProgressOverlay() {
	}

	@SubscribeEvent
	public static void onRenderGuiOverlayPost(RenderGuiOverlayEvent.Post e) {
		if (e == null) return;
		// Drawing only on the hotbar's post event shows the text once per frame rather than once
		// for each overlay.
		if (e.getOverlay() == null || e.getOverlay().id() != VanillaGuiOverlay.HOTBAR.id()) return;

		Minecraft mc = Minecraft.m_91087_();
		// No client or player: drop any pending progress state
		if (mc == null || mc.f_91074_ == null) {
			UnitSaveProgressTracker.clear();
			return;
		}
		if (mc.f_91080_ instanceof UnitEditorScreen) return;

		if (!UnitSaveProgressTracker.isVisible()) return;

		int pct = UnitSaveProgressTracker.getPercent();
		// A negative value means no save is running and no done window is open; getPercent returns
		// -1 then.
		if (pct < 0) return;

		Component base = Component.m_237115_("gui.mob_crafter.uniteditor.msg_saving");
		String text = base.getString() + " " + pct + "%";

		GuiGraphics g = e.getGuiGraphics();

		int w = mc.m_91268_().m_85445_();
		int h = mc.m_91268_().m_85446_();

		int x = (w - mc.f_91062_.m_92895_(text)) / 2;
		// Sixty pixels above the bottom edge; x centers the text, e.g. a 400-wide screen and
		// 100-wide text give x = 150.
		int y = h - 60;

		g.m_280056_(mc.f_91062_, text, x, y, 0xFFFFFF, true);
	}
}
