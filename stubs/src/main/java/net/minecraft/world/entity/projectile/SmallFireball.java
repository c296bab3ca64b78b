// Stand-in for Minecraft (host, not rebuilt): a small fireball: 5 damage to what it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class SmallFireball extends Fireball {
	public static final EntityType<SmallFireball> TYPE = new EntityType<>("minecraft:small_fireball", null, net.minecraft.world.entity.MobCategory.MISC,
			net.minecraft.world.entity.EntityDimensions.m_20395_(0.3125F, 0.3125F));

	public SmallFireball(Level level, LivingEntity shooter, double x, double y, double z) {
		super(TYPE, shooter, x, y, z, level);
	}

	@Override
	protected void m_5790_(EntityHitResult result) {
		// Unlike Minecraft, the target is not set on fire and no fire is placed on a struck block.
		result.m_82443_().m_6469_(new DamageSource(DamageTypes.FIREBALL, this, m_19749_()), 5.0F);
	}
}
