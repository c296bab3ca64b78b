/*
 * Keeps every squad's SquadRecord in one level saved data object keyed by squad id, and converts
 * it to and from NBT. get finds or creates the instance through the level's data storage; load and
 * m_7176_ use matching keys, with writeOrder and readOrder handling the nested order compound.
 * Each try* mutator first calls getOrCreate, then checks canEditRecord. If allowed, it claims an
 * unowned record for the actor, applies the change and calls m_77762_. Id 0 is never stored: load
 * skips it, getOrCreate rejects it and get returns null for it.
 */
package net.mcreator.mobcrafter.squad;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SquadSavedData extends SavedData {
	private static final String DATA_NAME = "mob_crafter_squads";
	/**
	 * Squad id to record; no entry uses id 0.
	 */
	private final Map<Long, SquadRecord> squads = new HashMap<>();

	public static SquadSavedData get(ServerLevel level) {
		if (level == null) {
			throw new IllegalArgumentException("level");
		}
		// The string repeats DATA_NAME.
		return level.m_8895_().m_164861_(SquadSavedData::load, SquadSavedData::new, "mob_crafter_squads");
	}

	public static SquadSavedData get(MinecraftServer server) {
		// Delegates to the level overload with the level returned by m_129783_.
		if (server == null) {
			throw new IllegalArgumentException("server");
		}
		return get(server.m_129783_());
	}

	private static SquadSavedData load(CompoundTag tag) {
		SquadSavedData data = new SquadSavedData();

		ListTag list = tag.m_128437_("squads", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag s = list.m_128728_(i);
			long id = s.m_128454_("id");
			// Id 0 is reserved, so such an entry is dropped along with its members and order.
			if (id == 0L) {
				continue;
			}

			SquadRecord r = new SquadRecord(id);

			if (s.m_128403_("owner")) {
				r.ownerUuid = s.m_128342_("owner");
			}

			r.squadName = s.m_128461_("name");
			r.commanderName = s.m_128461_("commanderName");

			if (s.m_128403_("commanderEntity")) {
				r.commanderEntityUuid = s.m_128342_("commanderEntity");
			}

			// Only read when the key exists, so older data without it keeps the record default of
			// true.
			if (s.m_128441_("leaderAlive")) {
				r.leaderAlive = s.m_128471_("leaderAlive");
			}

			// The nested order compound is passed straight to readOrder, which maps an unknown or
			// missing type name to NONE.
			CompoundTag o = s.m_128469_("order");
			r.currentOrder = readOrder(o);

			ListTag members = s.m_128437_("members", 10);
      // Members without a UUID are skipped; a member's chunk value is stored as a packed long as
      // read.
      for (int mi = 0; mi < members.size(); mi++) {
        CompoundTag m = members.m_128728_(mi);
        if (!m.m_128403_("uuid")) {
          continue;
        }
        UUID uuid = m.m_128342_("uuid");
        long chunk = m.m_128454_("chunk");
        r.memberLastChunk.put(uuid, Long.valueOf(chunk));
      }

			data.squads.put(id, r);
		}

		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		for (SquadRecord r : this.squads.values()) {
			// Same id 0 rule as load, so a record with id 0 never reaches disk.
			if (r == null || r.squadId == 0L) {
				continue;
			}

			CompoundTag s = new CompoundTag();
			s.m_128356_("id", r.squadId);

			if (r.ownerUuid != null) {
				s.m_128362_("owner", r.ownerUuid);
			}

			// Null names are written as empty strings, matching the record defaults.
			s.m_128359_("name", (r.squadName == null) ? "" : r.squadName);
			s.m_128359_("commanderName", (r.commanderName == null) ? "" : r.commanderName);

			if (r.commanderEntityUuid != null) {
				s.m_128362_("commanderEntity", r.commanderEntityUuid);
			}

			s.m_128379_("leaderAlive", r.leaderAlive);

			s.m_128365_("order", writeOrder(r.currentOrder));

			// The "members" key is omitted for an empty map; load then finds no members for that
			// squad.
			if (!r.memberLastChunk.isEmpty()) {
				ListTag members = new ListTag();
        for (Map.Entry<UUID, Long> e : r.memberLastChunk.entrySet()) {
          if (e.getKey() == null) {
            continue;
          }
          CompoundTag m = new CompoundTag();
          m.m_128362_("uuid", e.getKey());
          // A null chunk value is written as 0.
          m.m_128356_("chunk", (e.getValue() == null) ? 0L : e.getValue());
          members.add(m);
        }
				s.m_128365_("members", members);
			}

			list.add(s);
		}

		tag.m_128365_("squads", list);
		return tag;
	}

	/**
	 * Creates and stores an empty record if none exists; id 0 throws instead of creating one.
	 */
	public SquadRecord getOrCreate(long squadId) {
		if (squadId == 0L) {
			throw new IllegalArgumentException("squadId");
		}
		return this.squads.computeIfAbsent(squadId, SquadRecord::new);
	}

	public SquadRecord get(long squadId) {
		if (squadId == 0L) {
			return null;
		}
		return this.squads.get(squadId);
	}

	/**
	 * Returns ids sorted ascending; for example, owned squads 12, 3 and 7 give [3, 7, 12]. Unowned
	 * records never match.
	 */
	public List<Long> listSquadIdsForOwner(UUID ownerUuid) {
		if (ownerUuid == null) {
			return List.of();
		}

		List<Long> out = new ArrayList<>();
    for (SquadRecord r : this.squads.values()) {
      if (r == null || r.squadId == 0L)
        continue;
      if (r.ownerUuid == null)
        continue;
      if (ownerUuid.equals(r.ownerUuid)) {
        out.add(Long.valueOf(r.squadId));
      }
    }
    out.sort(Comparator.naturalOrder());
    return out;
  }

	public boolean isOwnedBy(long squadId, UUID ownerUuid) {
		if (squadId == 0L || ownerUuid == null) {
			return false;
		}

		SquadRecord r = get(squadId);
		return (r != null && r.ownerUuid != null && ownerUuid.equals(r.ownerUuid));
	}

	/**
	 * An unowned record may be edited by any non-null actor, who then becomes its owner in the
	 * calling try* method. An owned record may be edited only by its owner. A null record or a
	 * null actor is refused.
	 */
	private static boolean canEditRecord(SquadRecord r, UUID actorUuid) {
		if (r == null) {
			return false;
		}

		if (r.ownerUuid == null) {
			return (actorUuid != null);
		}

		return (actorUuid != null && actorUuid.equals(r.ownerUuid));
	}

	public boolean trySetNames(long squadId, UUID actorUuid, String squadName, String commanderName) {
		// getOrCreate runs before the check, so even a refused call leaves a record for this id in
		// the map.
		SquadRecord r = getOrCreate(squadId);
		if (!canEditRecord(r, actorUuid)) {
			return false;
		}

		if (r.ownerUuid == null) {
			r.ownerUuid = actorUuid;
		}

		r.squadName = (squadName == null) ? "" : squadName;
		r.commanderName = (commanderName == null) ? "" : commanderName;
		m_77762_();
		return true;
	}

	public boolean trySetCommanderEntity(long squadId, UUID actorUuid, UUID commanderEntityUuid) {
		SquadRecord r = getOrCreate(squadId);
		if (!canEditRecord(r, actorUuid)) {
			return false;
		}

		if (r.ownerUuid == null) {
			r.ownerUuid = actorUuid;
		}

		r.commanderEntityUuid = commanderEntityUuid;
		m_77762_();
		return true;
	}

	public boolean trySetLeaderAlive(long squadId, UUID actorUuid, boolean leaderAlive) {
		SquadRecord r = getOrCreate(squadId);
		if (!canEditRecord(r, actorUuid)) {
			return false;
		}

		if (r.ownerUuid == null) {
			r.ownerUuid = actorUuid;
		}

		// A dead leader has no commander entity, so its UUID is cleared together with the flag.
		r.leaderAlive = leaderAlive;

		if (!leaderAlive) {
			r.commanderEntityUuid = null;
		}

		m_77762_();
		return true;
	}

	public boolean trySetOrder(long squadId, UUID actorUuid, SquadOrder order) {
		SquadRecord r = getOrCreate(squadId);
		if (!canEditRecord(r, actorUuid)) {
			return false;
		}

		if (r.ownerUuid == null) {
			r.ownerUuid = actorUuid;
		}

		// A null order is stored as SquadOrder.none(), so currentOrder is not set to null here.
		r.currentOrder = (order == null) ? SquadOrder.none() : order;
		m_77762_();
		return true;
	}

	public boolean tryUpdateMemberChunk(long squadId, UUID actorUuid, UUID memberUuid, long chunkPosLong) {
		// Checked before getOrCreate, so a null member creates no record.
		if (memberUuid == null) {
			return false;
		}

		SquadRecord r = getOrCreate(squadId);
		if (!canEditRecord(r, actorUuid)) {
			return false;
		}

		if (r.ownerUuid == null) {
			r.ownerUuid = actorUuid;
		}

		r.memberLastChunk.put(memberUuid, Long.valueOf(chunkPosLong));
		m_77762_();
		return true;
	}

	public boolean tryRemoveMemberChunk(long squadId, UUID actorUuid, UUID memberUuid) {
		if (memberUuid == null) {
			return false;
		}

		SquadRecord r = getOrCreate(squadId);
		if (!canEditRecord(r, actorUuid)) {
			return false;
		}

		if (r.ownerUuid == null) {
			r.ownerUuid = actorUuid;
		}

		// m_77762_ is called and true returned only if the member was present; a missing member
		// changes nothing except the ownership claim above.
		boolean removed = (r.memberLastChunk.remove(memberUuid) != null);
		if (removed) {
			m_77762_();
		}
		return removed;
	}

	private static CompoundTag writeOrder(SquadOrder order) {
		CompoundTag o = new CompoundTag();
		// A null or NONE order writes only its type, so its position, target, radius and issuer
		// are not saved.
		if (order == null || order.type == SquadOrder.Type.NONE) {
			o.m_128359_("type", SquadOrder.Type.NONE.name());
			return o;
		}

		o.m_128359_("type", order.type.name());

		if (order.targetPos != null) {
			o.m_128356_("targetPos", order.targetPos.m_121878_());
		}

		if (order.targetEntityUuid != null) {
			o.m_128362_("targetEntity", order.targetEntityUuid);
		}

		// Radius and issue time are written for every order that is not NONE; the target position,
		// target entity and issuer only when set.
		o.m_128405_("radius", order.radiusBlocks);

		if (order.issuedByPlayerUuid != null) {
			o.m_128362_("issuedBy", order.issuedByPlayerUuid);
		}

		o.m_128356_("issuedAt", order.issuedAtGameTime);

		return o;
	}

	private static SquadOrder readOrder(CompoundTag o) {
		if (o == null) {
			return SquadOrder.none();
		}

		SquadOrder.Type type;
		try {
			// Catches any failure to parse the type name, including an empty or unknown string,
			// and falls back to NONE.
			type = SquadOrder.Type.valueOf(o.m_128461_("type"));
		} catch (Throwable ignored) {
			type = SquadOrder.Type.NONE;
		}

		BlockPos targetPos = null;
		if (o.m_128441_("targetPos")) {
			targetPos = BlockPos.m_122022_(o.m_128454_("targetPos"));
		}

		UUID targetEntity = null;
		if (o.m_128403_("targetEntity")) {
			targetEntity = o.m_128342_("targetEntity");
		}

		// The radius and issue time are read whether or not the keys were written, so a NONE order
		// loads them from absent keys.
		int radius = o.m_128451_("radius");

		UUID issuedBy = null;
		if (o.m_128403_("issuedBy")) {
			issuedBy = o.m_128342_("issuedBy");
		}

		long issuedAt = o.m_128454_("issuedAt");

		return new SquadOrder(type, targetPos, targetEntity, radius, issuedBy, issuedAt);
	}
}
