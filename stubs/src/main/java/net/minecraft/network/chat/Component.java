// Stand-in for Minecraft (host, not rebuilt): chat text, literal or translated through the
// language file, with appended parts.
package net.minecraft.network.chat;

public interface Component {
	String getString();

	/** copy */
	MutableComponent m_6881_();

	/** getVisualOrderText */
	default net.minecraft.util.FormattedCharSequence m_7532_() {
		String text = getString();
		return net.minecraft.util.FormattedCharSequence.of(text);
	}

	/** literal */
	static MutableComponent m_237113_(String text) {
		return new MutableComponent(text, null, new Object[0]);
	}

	/** translatable */
	static MutableComponent m_237115_(String key) {
		return new MutableComponent(null, key, new Object[0]);
	}

	/** translatable with arguments */
	static MutableComponent m_237110_(String key, Object... args) {
		return new MutableComponent(null, key, args);
	}

	/** empty */
	static MutableComponent m_237119_() {
		return m_237113_("");
	}
}
