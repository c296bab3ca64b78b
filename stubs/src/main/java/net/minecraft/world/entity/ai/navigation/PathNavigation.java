// Stand-in for Minecraft (host, not rebuilt): walks a mob straight toward its target, a step per
// tick through its move control, until it is there.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
	protected final Mob f_26494_;
	protected final Level f_26495_;
	private Vec3 target;
	private double speedModifier;

	public PathNavigation(Mob mob, Level level) {
		f_26494_ = mob;
		f_26495_ = level;
	}

	/** moveTo a point */
	public boolean m_26519_(double x, double y, double z, double speed) {
		target = new Vec3(x, y, z);
		speedModifier = speed;
		return true;
	}

	/** moveTo an entity */
	public boolean m_5624_(Entity entity, double speed) {
		return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
	}

	/** isDone */
	public boolean m_26571_() {
		return target == null;
	}

	/** stop */
	public void m_26573_() {
		target = null;
		f_26494_.m_21566_().stop();
	}

	/** tick */
	public void m_7638_() {
		if (target == null)
			return;
		double dx = target.f_82479_ - f_26494_.m_20185_(), dz = target.f_82481_ - f_26494_.m_20189_();
		double reach = Math.max(0.5, f_26494_.m_20205_() / 2.0);
		if (dx * dx + dz * dz <= reach * reach) {
			m_26573_();
			return;
		}
		f_26494_.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, speedModifier);
	}
}
