// Stand-in for Minecraft (host, not rebuilt): the fluid in a block.
package net.minecraft.world.level.material;

public class FluidState {
	private final Fluid fluid;

	FluidState(Fluid fluid) {
		this.fluid = fluid;
	}

	/** getType */
	public Fluid m_76152_() {
		return fluid;
	}
}
