// Stand-in for Minecraft (host, not rebuilt): whether advanced tooltips are shown.
package net.minecraft.world.item;

public interface TooltipFlag {
}
