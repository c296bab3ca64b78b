// Stand-in for Minecraft's client (host, not rebuilt): the chosen language, English.
package net.minecraft.client.resources.language;

public class LanguageManager {
	public static final LanguageManager INSTANCE = new LanguageManager();

	/** getSelected */
	public String m_264236_() {
		return "en_us";
	}
}
