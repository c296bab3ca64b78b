// Stand-in for Minecraft (host, not rebuilt): the fluids.
package net.minecraft.world.level.material;

public class Fluids {
	/** EMPTY, WATER */
	public static final Fluid f_76191_ = new Fluid(), f_76193_ = new Fluid();
}
