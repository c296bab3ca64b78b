// Stand-in for Minecraft (host, not rebuilt): makes damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unlike Minecraft's DamageSources, this stub needs no registry access, and each source it makes
 * carries only the damage type's key.
 */
public class DamageSources {
	/** mobAttack */
	public DamageSource m_269333_(LivingEntity mob) {
		return new DamageSource(DamageTypes.MOB_ATTACK, mob, mob);
	}

	/** playerAttack */
	public DamageSource m_269075_(Player player) {
		return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player);
	}

	/** magic */
	public DamageSource m_269264_() {
		return new DamageSource(DamageTypes.MAGIC, null, null);
	}

	/** explosion */
	public DamageSource m_269093_(Entity source) {
		return new DamageSource(DamageTypes.EXPLOSION, source, source);
	}
}
