// Stand-in for Forge's client (host, not rebuilt): extra model data; none here.
package net.minecraftforge.client.model.data;

public final class ModelData {
	public static final ModelData EMPTY = new ModelData();
}
