// Stand-in for Minecraft (host, not rebuilt): the server's level. Each tick the time moves on,
// each entity ticks and carries its passengers, and the players start tracking what came near.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level {
	/** How far a player's client receives entities. */
	public static final double TRACKING_RANGE = 64.0;
	private final MinecraftServer server;
	private final DimensionDataStorage dataStorage = new DimensionDataStorage();
	private final Map<String, Map<UUID, LongSet>> forcedChunks = new HashMap<>();
	private final Map<ServerPlayer, Set<Entity>> tracked = new HashMap<>();

	/** The latest game time any level of this process reached. */
	private static long lastGameTime;

	/**
	 * One process may start several worlds, and mods keep timing state by game time across them
	 * (cooldowns, windows); so a new world's clock goes on at the start of the day after the last
	 * one's.
	 */
	public ServerLevel(MinecraftServer server) {
		super(false);
		this.server = server;
		gameTime = (lastGameTime / 24000 + 1) * 24000;
		lastGameTime = gameTime;
	}

	public MinecraftServer m_7654_() {
		return server;
	}

	public DimensionDataStorage m_8895_() {
		return dataStorage;
	}

	/** players */
	@Override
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

	/** broadcastEntityEvent: the client twin handles it */
	@Override
	public void m_7605_(Entity entity, byte id) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		Entity twin = mc == null ? null : mc.twin(entity);
		if (twin != null)
			twin.m_7822_(id);
	}

	/** Particles sent, by type; the client would draw them. */
	public final Map<String, Integer> particlesSent = new HashMap<>();

	/** sendParticles: only counted */
	public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T type, double x, double y, double z, int count, double dx, double dy, double dz,
			double speed) {
		particlesSent.merge(type.name(), count, Integer::sum);
		return count;
	}

	public Map<UUID, LongSet> forcedChunkTickets(String modId) {
		return forcedChunks.computeIfAbsent(modId, m -> new HashMap<>());
	}

	@Override
	public void removeEntity(Entity entity) {
		super.removeEntity(entity);
		tracked.values().forEach(s -> s.remove(entity));
	}

	/** One game tick: time moves on, entities tick, riders follow, tracking starts. */
	public void tick() {
		gameTime++;
		lastGameTime = Math.max(lastGameTime, gameTime);
		for (Entity e : List.copyOf(entities)) {
			if (!entities.contains(e))
				continue;
			e.m_8119_();
			e.positionPassengers();
		}
		for (ServerPlayer p : m_6907_()) {
			Set<Entity> seen = tracked.computeIfAbsent(p, k -> new HashSet<>());
			for (Entity e : List.copyOf(entities))
				if (e != p && e.m_20280_(p) <= TRACKING_RANGE * TRACKING_RANGE && seen.add(e))
					MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
		}
	}
}
