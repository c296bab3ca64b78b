// Stand-in for Minecraft (host, not rebuilt): turns a mob's head toward a point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class LookControl {
	private final Mob mob;
	private double x, z;
	private boolean looking;

	public LookControl(Mob mob) {
		this.mob = mob;
	}

	/** setLookAt */
	public void m_24950_(double x, double y, double z, float yMax, float xMax) {
		this.x = x;
		this.z = z;
		looking = true;
	}

	/** tick */
	public void m_8128_() {
		if (looking)
			mob.f_20885_ = (float) (Mth.m_14136_(z - mob.m_20189_(), x - mob.m_20185_()) * 180.0 / Math.PI) - 90.0F;
		looking = false;
	}
}
