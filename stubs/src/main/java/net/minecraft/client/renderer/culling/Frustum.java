// Stand-in for Minecraft's renderer (host, not rebuilt): what the camera sees; here everything.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
	/** isVisible */
	public boolean m_113029_(AABB box) {
		return true;
	}
}
