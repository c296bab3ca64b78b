// Stand-in for Minecraft (host, not rebuilt): a component that can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
	private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
	private final String text;
	private final String key;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();
	private net.minecraft.ChatFormatting color;

	MutableComponent(String text, String key, Object[] args) {
		this.text = text;
		this.key = key;
		this.args = args;
	}

	/** withStyle: the colour is kept, text stays plain */
	public MutableComponent m_130940_(net.minecraft.ChatFormatting format) {
		// Only the last format given is kept; Minecraft's withStyle adds each format to the style,
		// so bold then red keeps both.
		color = format;
		return this;
	}

	@Override
	public MutableComponent m_6881_() {
		MutableComponent copy = new MutableComponent(text, key, args);
		copy.siblings.addAll(siblings);
		copy.color = color;
		return copy;
	}

	/** append */
	public MutableComponent m_7220_(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	/** getContents as plain text: the literal, or the translation with its arguments filled in. */
	private String contents() {
		if (key == null)
			return text;
		String pattern = Language.m_128107_().m_6834_(key);
		Matcher m = FORMAT.matcher(pattern);
		StringBuilder out = new StringBuilder();
		int next = 0;
		while (m.find()) {
			String replacement;
			if ("%".equals(m.group(2))) {
				replacement = "%";
			} else {
				int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
				Object arg = index >= 0 && index < args.length ? args[index] : "";
				replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
			}
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(out);
		return out.toString();
	}

	@Override
	public String getString() {
		StringBuilder out = new StringBuilder(contents());
		siblings.forEach(s -> out.append(s.getString()));
		return out.toString();
	}

	@Override
	public String toString() {
		return getString();
	}
}
