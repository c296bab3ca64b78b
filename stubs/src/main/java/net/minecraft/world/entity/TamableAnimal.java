// Stand-in for Minecraft (host, not rebuilt): an animal a player may own.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
	private UUID owner;

	protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
		super(type, level);
	}

	/** getOwnerUUID */
	public UUID m_21805_() {
		return owner;
	}
}
