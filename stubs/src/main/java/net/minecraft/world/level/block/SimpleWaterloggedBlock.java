// Stand-in for Minecraft (host, not rebuilt): a block that can hold water.
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {
}
