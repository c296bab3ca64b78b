// Stand-in for Minecraft (host, not rebuilt): what moves an entity.
package net.minecraft.world.entity;

public enum MoverType {
	SELF, PLAYER
}
