// Stand-in for Minecraft (host, not rebuilt): a block's sounds, by name.
package net.minecraft.world.level.block;

public class SoundType {
	/** STONE, BONE_BLOCK, GLASS */
	public static final SoundType f_56742_ = new SoundType("stone"), f_56739_ = new SoundType("bone_block"), f_56744_ = new SoundType("glass");
	private final String name;

	private SoundType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
