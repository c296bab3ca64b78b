// Stand-in for Minecraft (host, not rebuilt): the particle types the mod names.
package net.minecraft.core.particles;

public class ParticleTypes {
	/** HAPPY_VILLAGER */
	public static final ParticleOptions f_123748_ = new ParticleOptions("happy_villager");
}
