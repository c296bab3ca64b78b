// Stand-in for Minecraft (host, not rebuilt): a block's colour on maps.
package net.minecraft.world.level.material;

public class MapColor {
	/** NONE, STONE */
	public static final MapColor f_283808_ = new MapColor(0), STONE = new MapColor(0x707070);
	/** col */
	public final int f_283871_;

	private MapColor(int col) {
		f_283871_ = col;
	}
}
