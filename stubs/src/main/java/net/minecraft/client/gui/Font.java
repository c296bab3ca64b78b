// Stand-in for Minecraft (host, not rebuilt): the text font; every character is 6 pixels wide
// and a line 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	public static final int CHAR_WIDTH = 6;
	/** lineHeight */
	public final int f_92710_ = 9;

	/** width of a string */
	public int m_92895_(String text) {
		return text == null ? 0 : text.length() * CHAR_WIDTH;
	}

	/** plainSubstrByWidth: the longest start of the text that fits */
	public String m_92834_(String text, int width) {
		int n = Math.max(0, Math.min(text.length(), width / CHAR_WIDTH));
		return text.substring(0, n);
	}

	/** split: word-wrapped lines no wider than the width */
	public List<FormattedCharSequence> m_92923_(Component text, int width) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				if (line.length() > 0 && m_92895_(line + " " + word) > width) {
					lines.add(FormattedCharSequence.of(line.toString()));
					line.setLength(0);
				}
				if (line.length() > 0)
					line.append(' ');
				line.append(word);
			}
			lines.add(FormattedCharSequence.of(line.toString()));
		}
		return lines;
	}
}
