// Stand-in for Forge's client (host, not rebuilt): an overlay layer of the HUD, by id.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id) {
}
