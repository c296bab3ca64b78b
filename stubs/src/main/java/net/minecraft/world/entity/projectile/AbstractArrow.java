// Stand-in for Minecraft (host, not rebuilt): an arrow: it falls as it flies and hurts what it
// hits by its base damage times its speed.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
	private double baseDamage = 2.0;
	private boolean inGround;

	protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
		super(type, level);
	}

	/** setBaseDamage */
	public void m_36781_(double damage) {
		baseDamage = damage;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// An arrow in the ground is never removed here; Minecraft removes a grounded arrow after
		// 1200 ticks.
		if (m_9236_().f_46443_ || inGround)
			return;
		HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
		if (hit.m_6662_() != HitResult.Type.MISS) {
			m_6532_(hit);
			return;
		}
		Vec3 v = m_20184_();
		m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
		m_20334_(v.f_82479_ * 0.99, v.f_82480_ * 0.99 - 0.05, v.f_82481_ * 0.99);
		if (f_19797_ > 1200)
			m_146870_();
	}

	@Override
	protected void m_5790_(EntityHitResult result) {
		int damage = (int) Math.ceil(m_20184_().m_82553_() * baseDamage);
		result.m_82443_().m_6469_(new DamageSource(DamageTypes.ARROW, this, m_19749_()), damage);
		m_146870_();
	}

	@Override
	protected void m_8060_(BlockHitResult result) {
		inGround = true;
		m_20256_(Vec3.f_82478_);
	}
}
