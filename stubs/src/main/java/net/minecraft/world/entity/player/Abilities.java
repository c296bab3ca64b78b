// Stand-in for Minecraft (host, not rebuilt): what a player may do.
package net.minecraft.world.entity.player;

public class Abilities {
	/** instabuild: creative building, items are not used up */
	public boolean f_35937_;
}
