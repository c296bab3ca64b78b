// Stand-in for Minecraft (host, not rebuilt): a level blocks and fluids are read from.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
