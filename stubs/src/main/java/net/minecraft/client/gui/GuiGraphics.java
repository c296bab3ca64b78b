// Stand-in for Minecraft (host, not rebuilt): what a screen draws with. No pixels: it keeps the
// text drawn (in order, with where) and counts the rest.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
	private final PoseStack pose = new PoseStack();
	/** The text drawn, one entry a call. */
	public final List<String> text = new ArrayList<>();
	public int fills, blits, items;

	public PoseStack m_280168_() {
		return pose;
	}

	/** fill */
	public void m_280509_(int x1, int y1, int x2, int y2, int color) {
		fills++;
	}

	private int draw(Font font, String s) {
		text.add(s);
		return font.m_92895_(s);
	}

	public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) {
		return draw(font, s);
	}

	public int m_280614_(Font font, Component s, int x, int y, int color, boolean shadow) {
		return draw(font, s.getString());
	}

	public int m_280649_(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) {
		return draw(font, s.text());
	}

	/** drawCenteredString */
	public void m_280137_(Font font, String s, int x, int y, int color) {
		draw(font, s);
	}

	/** renderTooltip */
	public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
		lines.forEach(l -> draw(font, l.text()));
	}

	/** renderItem */
	public void m_280480_(ItemStack stack, int x, int y) {
		items++;
	}

	/** blit */
	public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int w, int h) {
		blits++;
	}

	public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
		blits++;
	}

	public void m_280588_(int x1, int y1, int x2, int y2) {
	}

	public void m_280618_() {
	}
}
