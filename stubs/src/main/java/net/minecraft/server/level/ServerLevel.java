// Stand-in for Minecraft (host, not rebuilt): the server's level.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final DimensionDataStorage dataStorage = new DimensionDataStorage();

	public ServerLevel(MinecraftServer server) {
		super(false);
		this.server = server;
	}

	public MinecraftServer m_7654_() {
		return server;
	}

	public DimensionDataStorage m_8895_() {
		return dataStorage;
	}

	/** players */
	public List<ServerPlayer> m_6907_() {
		return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
	}

	/** getEntity by UUID */
	public Entity m_8791_(UUID id) {
		for (Entity e : entities)
			if (e.m_20148_().equals(id))
				return e;
		return null;
	}

	/** One game tick: time moves on and each entity ticks. */
	public void tick() {
		gameTime++;
		for (Entity e : List.copyOf(entities))
			e.m_8119_();
	}
}
