// Stand-in for Minecraft (host, not rebuilt): makes a mob target the nearest living entity of a
// class within its follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
	protected final Mob f_26135_;
	protected final Class<T> f_26061_;
	private T found;

	/**
	 * The mustSee argument is ignored and the search runs on each tick; Minecraft checks sight and
	 * searches only about one tick in ten.
	 */
	public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
		f_26135_ = mob;
		f_26061_ = targetType;
	}

	@Override
	public boolean m_8036_() {
		if (f_26135_.m_5448_() != null)
			return false;
		double range = Math.max(16.0, f_26135_.m_21133_(Attributes.f_22277_));
		found = f_26135_.m_9236_().m_6443_(f_26061_, f_26135_.m_20191_().m_82400_(range), e -> e != f_26135_ && e.m_6084_() && e.m_20280_(f_26135_) <= range * range).stream()
				.min(Comparator.comparingDouble(e -> e.m_20280_(f_26135_))).orElse(null);
		return found != null;
	}

	@Override
	public boolean m_8045_() {
		return false;
	}

	@Override
	public void m_8056_() {
		f_26135_.m_6710_(found);
	}
}
