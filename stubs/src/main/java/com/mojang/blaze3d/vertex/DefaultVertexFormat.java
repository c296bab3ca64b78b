// Stand-in for Minecraft's renderer (host, not rebuilt): the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
	/** NEW_ENTITY */
	public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
}
