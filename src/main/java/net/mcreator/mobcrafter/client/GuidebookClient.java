/*
 * Static helper that builds a fresh GuidebookScreen on each call and hands it to the Minecraft
 * client.
 */
package net.mcreator.mobcrafter.client;

import net.mcreator.mobcrafter.client.gui.GuidebookScreen;
import net.minecraft.client.Minecraft;

public final class GuidebookClient {
	private GuidebookClient() {
	}

	public static void openGuidebook() {
		Minecraft.m_91087_().m_91152_(new GuidebookScreen());
	}
}
