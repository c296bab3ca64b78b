// Stand-in for Minecraft (host, not rebuilt): entity poses.
package net.minecraft.world.entity;

public enum Pose {
	STANDING, CROUCHING
}
