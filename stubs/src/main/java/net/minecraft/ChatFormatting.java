// Stand-in for Minecraft (host, not rebuilt): text colours.
package net.minecraft;

public enum ChatFormatting {
	DARK_AQUA(0x00AAAA), DARK_GRAY(0x555555), GRAY(0xAAAAAA), GREEN(0x55FF55), AQUA(0x55FFFF), RED(0xFF5555), YELLOW(0xFFFF55), GOLD(0xFFAA00), WHITE(0xFFFFFF);

	private final int color;

	ChatFormatting(int color) {
		this.color = color;
	}
}
