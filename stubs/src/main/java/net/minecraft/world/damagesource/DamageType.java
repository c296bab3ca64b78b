// Stand-in for Minecraft (host, not rebuilt): a kind of damage.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
}
