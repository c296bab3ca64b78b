// Stand-in for Minecraft (host, not rebuilt): the game window, in GUI pixels.
package com.mojang.blaze3d.platform;

public class Window {
	private final int width, height;

	public Window(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** getGuiScaledWidth, getGuiScaledHeight */
	public int m_85445_() {
		return width;
	}

	public int m_85446_() {
		return height;
	}
}
