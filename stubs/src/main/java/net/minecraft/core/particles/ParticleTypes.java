// Stand-in for Minecraft (host, not rebuilt): the particle types the mod names.
package net.minecraft.core.particles;

public class ParticleTypes {
	/** END_ROD */
	public static final ParticleOptions f_123748_ = new ParticleOptions("end_rod");
}
