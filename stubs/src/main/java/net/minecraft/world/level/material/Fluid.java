// Stand-in for Minecraft (host, not rebuilt): a fluid.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class Fluid {
	private final FluidState source = new FluidState(this);

	/** defaultFluidState */
	public FluidState m_76145_() {
		return source;
	}

	/** getSource */
	public FluidState m_76068_(boolean falling) {
		return source;
	}

	/** getTickDelay */
	public int m_6718_(LevelReader level) {
		return 5;
	}
}
