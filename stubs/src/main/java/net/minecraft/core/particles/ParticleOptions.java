// Stand-in for Minecraft (host, not rebuilt): a kind of particle.
package net.minecraft.core.particles;

public record ParticleOptions(String name) {
}
