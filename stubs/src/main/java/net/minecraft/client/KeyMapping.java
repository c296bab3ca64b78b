// Stand-in for Minecraft (host, not rebuilt): a key binding, held down or not.
package net.minecraft.client;

public class KeyMapping {
	private final String name;
	private boolean down;

	public KeyMapping(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	/** isDown */
	public boolean m_90857_() {
		return down;
	}

	public void m_7249_(boolean down) {
		this.down = down;
	}
}
