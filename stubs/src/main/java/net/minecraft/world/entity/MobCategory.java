// Stand-in for Minecraft (host, not rebuilt): entity categories.
package net.minecraft.world.entity;

public enum MobCategory {
	MONSTER, CREATURE, MISC
}
