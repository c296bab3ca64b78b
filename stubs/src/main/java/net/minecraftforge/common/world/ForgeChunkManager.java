// Stand-in for Forge (host, not rebuilt): chunks a mod keeps loaded, by owner, held with the
// level; a mod's callback may drop the tickets when the level loads.
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ForgeChunkManager {
	private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();

	public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
		CALLBACKS.put(modId, callback);
	}

	/** Adds or removes an owner's ticket on a chunk; true when it changed. */
	public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
		Map<UUID, LongSet> tickets = level.forcedChunkTickets(modId);
		long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
		if (add)
			return tickets.computeIfAbsent(owner, o -> new LongOpenHashSet()).add(chunk);
		LongSet set = tickets.get(owner);
		boolean removed = set != null && set.remove(chunk);
		if (set != null && set.isEmpty())
			tickets.remove(owner);
		return removed;
	}

	/** Runs each mod's callback over the tickets the level holds, as a level load does. */
	public static void validateTickets(ServerLevel level) {
		CALLBACKS.forEach((modId, callback) -> callback.validateTickets(level, new TicketHelper(level.forcedChunkTickets(modId))));
	}

	@FunctionalInterface
	public interface LoadingValidationCallback {
		void validateTickets(ServerLevel level, TicketHelper ticketHelper);
	}

	public static class TicketHelper {
		private final Map<UUID, LongSet> entityTickets;

		TicketHelper(Map<UUID, LongSet> entityTickets) {
			this.entityTickets = entityTickets;
		}

		/** A copy, so a callback may remove tickets while it walks them. */
		public Map<UUID, LongSet> getEntityTickets() {
			return Map.copyOf(entityTickets);
		}

		public Map<BlockPos, LongSet> getBlockTickets() {
			return new HashMap<>();
		}

		public void removeAllTickets(UUID owner) {
			entityTickets.remove(owner);
		}

		public void removeAllTickets(BlockPos owner) {
		}
	}
}
