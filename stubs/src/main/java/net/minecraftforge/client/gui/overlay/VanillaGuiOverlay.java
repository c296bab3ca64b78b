// Stand-in for Forge's client (host, not rebuilt): the game's own HUD layers.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
	HOTBAR;

	private final NamedGuiOverlay overlay = new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(java.util.Locale.ROOT)));

	public ResourceLocation id() {
		return overlay.id();
	}
}
