// Stand-in for Minecraft (host, not rebuilt): a fireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Fireball extends AbstractHurtingProjectile {
	protected Fireball(EntityType<? extends Fireball> type, LivingEntity shooter, double x, double y, double z, Level level) {
		super(type, shooter, x, y, z, level);
	}
}
