// Stand-in for Minecraft (host, not rebuilt): a large fireball: it explodes where it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class LargeFireball extends Fireball {
	public static final EntityType<LargeFireball> TYPE = new EntityType<>("minecraft:fireball", null, net.minecraft.world.entity.MobCategory.MISC,
			net.minecraft.world.entity.EntityDimensions.m_20395_(1.0F, 1.0F));
	private final int explosionPower;

	public LargeFireball(Level level, LivingEntity shooter, double x, double y, double z, int explosionPower) {
		super(TYPE, shooter, x, y, z, level);
		this.explosionPower = explosionPower;
	}

	@Override
	protected void m_6532_(HitResult result) {
		// No fire or block damage here; Minecraft's large fireball follows the mob griefing rule
		// for both.
		m_9236_().m_255391_(this, m_20185_(), m_20186_(), m_20189_(), explosionPower, false, Level.ExplosionInteraction.NONE);
	}
}
