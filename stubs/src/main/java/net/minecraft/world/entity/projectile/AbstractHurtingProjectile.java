// Stand-in for Minecraft (host, not rebuilt): a projectile pushed by its power each tick, in a
// straight line, until it hits something.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
	/** xPower, yPower, zPower */
	public double f_36813_, f_36814_, f_36815_;

	protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity shooter, double x, double y, double z, Level level) {
		super(type, level);
		m_5602_(shooter);
		m_6034_(shooter.m_20185_(), shooter.m_20188_(), shooter.m_20189_());
		Vec3 dir = new Vec3(x, y, z).m_82541_();
		f_36813_ = dir.f_82479_ * 0.1;
		f_36814_ = dir.f_82480_ * 0.1;
		f_36815_ = dir.f_82481_ * 0.1;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (m_9236_().f_46443_)
			return;
		HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
		if (hit.m_6662_() != HitResult.Type.MISS) {
			m_6532_(hit);
			m_146870_();
			return;
		}
		Vec3 v = m_20184_();
		m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
		// The 0.95 slowing is kept even in water, where Minecraft slows a hurting projectile by
		// 0.8 instead.
		m_20334_(v.f_82479_ * 0.95 + f_36813_, v.f_82480_ * 0.95 + f_36814_, v.f_82481_ * 0.95 + f_36815_);
		if (f_19797_ > 1200)
			m_146870_();
	}
}
