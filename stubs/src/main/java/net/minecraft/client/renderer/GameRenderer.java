// Stand-in for Minecraft's renderer (host, not rebuilt): the shaders, by name, and the camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
	private static final ShaderInstance ENTITY_TRANSLUCENT = new ShaderInstance("rendertype_entity_translucent"),
			ENTITY_CUTOUT = new ShaderInstance("rendertype_entity_cutout_no_cull");
	private final Camera camera = new Camera();

	/** getRendertypeEntityTranslucentShader, getRendertypeEntityCutoutNoCullShader */
	public static ShaderInstance m_172679_() {
		return ENTITY_TRANSLUCENT;
	}

	public static ShaderInstance m_172661_() {
		return ENTITY_CUTOUT;
	}

	/** getMainCamera */
	public Camera m_109153_() {
		return camera;
	}
}
