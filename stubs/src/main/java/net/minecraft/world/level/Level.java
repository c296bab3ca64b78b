// Stand-in for Minecraft (host, not rebuilt): a world side, holding its entities in a list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public abstract class Level {
	public final boolean f_46443_;
	protected final List<Entity> entities = new ArrayList<>();
	protected long gameTime;

	protected Level(boolean clientSide) {
		f_46443_ = clientSide;
	}

	/** getGameTime */
	public long m_46467_() {
		return gameTime;
	}

	/** addFreshEntity */
	public boolean m_7967_(Entity entity) {
		entities.add(entity);
		return true;
	}

	/** getEntity by id */
	public Entity m_6815_(int id) {
		for (Entity e : entities)
			if (e.m_19879_() == id)
				return e;
		return null;
	}

	/** All entities in the level, in the order they were added. */
	public List<Entity> entities() {
		return entities;
	}
}
