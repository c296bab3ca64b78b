// Stand-in for Minecraft (host, not rebuilt): a kind of entity: how to make one, its category
// and its size.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/**
 * The iron golem type has no factory here, so creating one gives null; Minecraft's builds an iron
 * golem.
 */
public class EntityType<T extends Entity> {
	/** PLAYER */
	public static final EntityType<Player> f_20532_ = new EntityType<>("minecraft:player", null, MobCategory.MISC, EntityDimensions.m_20395_(0.6F, 1.8F));
	/** ARROW */
	public static final EntityType<Arrow> f_20548_ = new EntityType<>("minecraft:arrow", Arrow::new, MobCategory.MISC, EntityDimensions.m_20395_(0.5F, 0.5F));
	/** IRON_GOLEM */
	public static final EntityType<?> f_20460_ = new EntityType<>("minecraft:iron_golem", null, MobCategory.MISC, EntityDimensions.m_20395_(1.4F, 2.7F));
	/** ZOMBIE */
	public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = new EntityType<>("minecraft:zombie",
			net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, EntityDimensions.m_20395_(0.6F, 1.95F));
	private final String id;
	private final EntityFactory<T> factory;
	private final MobCategory category;
	private final EntityDimensions dimensions;

	public EntityType(String id, EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions) {
		this.id = id;
		this.factory = factory;
		this.category = category;
		this.dimensions = dimensions;
	}

	/** create */
	public T m_20615_(Level level) {
		return factory == null ? null : factory.m_20721_(this, level);
	}

	public MobCategory m_20674_() {
		return category;
	}

	public EntityDimensions m_20680_() {
		return dimensions;
	}

	@Override
	public String toString() {
		return id;
	}

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		T m_20721_(EntityType<T> type, Level level);
	}

	public static class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private final MobCategory category;
		private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

		private Builder(EntityFactory<T> factory, MobCategory category) {
			this.factory = factory;
			this.category = category;
		}

		/** of */
		public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory, category);
		}

		/** sized */
		public Builder<T> m_20699_(float width, float height) {
			dimensions = EntityDimensions.m_20395_(width, height);
			return this;
		}

		/** clientTrackingRange */
		public Builder<T> m_20702_(int range) {
			// Ignores the range, unlike Minecraft, which stores it on the built type.
			return this;
		}

		/** updateInterval */
		public Builder<T> m_20717_(int interval) {
			// Ignores the interval, unlike Minecraft, which stores it on the built type.
			return this;
		}

		/** build */
		public EntityType<T> m_20712_(String id) {
			return new EntityType<>(id, factory, category, dimensions);
		}
	}
}
