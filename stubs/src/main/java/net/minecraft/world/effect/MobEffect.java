// Stand-in for Minecraft (host, not rebuilt): a status effect.
package net.minecraft.world.effect;

public class MobEffect {
	private final String id;

	public MobEffect(String id) {
		this.id = id;
	}

	/** getDisplayName */
	public net.minecraft.network.chat.Component m_19482_() {
		return net.minecraft.network.chat.Component.m_237115_("effect." + id.replace(':', '.'));
	}

	@Override
	public String toString() {
		return id;
	}
}
