// Stand-in for Minecraft's renderer (host, not rebuilt): model overrides; none here.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
	/** EMPTY */
	public static final ItemOverrides f_111734_ = new ItemOverrides();
}
