// Stand-in for Minecraft (host, not rebuilt): data held by a block.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
