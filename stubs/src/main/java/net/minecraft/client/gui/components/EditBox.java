// Stand-in for Minecraft (host, not rebuilt): a one-line text field; typed text passes the filter
// and the length limit, and the responder hears each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private String value = "";
	private int maxLength = 32;
	private Predicate<String> filter = s -> true;
	private Consumer<String> responder;
	private boolean editable = true;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	/** setValue */
	public void m_94144_(String text) {
		if (!filter.test(text))
			return;
		value = text.length() > maxLength ? text.substring(0, maxLength) : text;
		if (responder != null)
			responder.accept(value);
	}

	/** getValue */
	public String m_94155_() {
		return value;
	}

	/** setMaxLength */
	public void m_94199_(int length) {
		maxLength = length;
		if (value.length() > length)
			m_94144_(value.substring(0, length));
	}

	/** setFilter */
	public void m_94153_(Predicate<String> filter) {
		this.filter = filter;
	}

	/** setEditable */
	public void m_94186_(boolean editable) {
		this.editable = editable;
	}

	/** Typing: the text put in place of the value, if the box takes input. */
	public void type(String text) {
		if (editable && f_93623_ && f_93624_)
			m_94144_(text);
	}
}
