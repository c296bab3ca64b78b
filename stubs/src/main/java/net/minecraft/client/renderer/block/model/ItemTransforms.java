// Stand-in for Minecraft's renderer (host, not rebuilt): how a model is held; none here.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
	/** NO_TRANSFORMS */
	public static final ItemTransforms f_111786_ = new ItemTransforms();
}
