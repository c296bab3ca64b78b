/*
 * Keeps per-squad leader training progress (experience, level, stat points, perks, special
 * abilities, extra ranged configs, registration) in one world-saved map keyed by owner UUID and
 * squad id. Callers fetch the shared instance through get(level) or get(server), which loads it
 * from the level's data storage or creates an empty one. They then read or change records through
 * getOrCreate, get, addExp100 and trySpendPoint. addExp100 and a successful trySpendPoint flag the
 * data dirty so the save method later writes the records back to NBT. load rebuilds the map,
 * sanitizing values and migrating old perk masks on the way in.
 */
package net.mcreator.mobcrafter.training;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.mobcrafter.ability.AbilityData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class LeaderTrainingSavedData extends SavedData {
	/**
	 * Name under which the level's data storage files this object; renaming it means earlier saves
	 * are no longer found under the new name.
	 */
	private static final String DATA_NAME = "mob_crafter_leader_training";

	/**
	 * Keyed by key(owner, squadId), e.g. "<uuid>|42"; the methods shown only insert records with a
	 * non-null owner and a non-zero squad id.
	 */
	private final Map<String, LeaderTrainingRecord> records = new HashMap<>();

	public static LeaderTrainingSavedData get(ServerLevel level) {
		if (level == null) throw new IllegalArgumentException("level");
		DimensionDataStorage storage = level.m_8895_();
		// Runs load when data is saved under DATA_NAME, otherwise constructs an empty instance;
		// later calls for the same level get the cached instance.
		return storage.m_164861_(LeaderTrainingSavedData::load, LeaderTrainingSavedData::new, DATA_NAME);
	}

	public static LeaderTrainingSavedData get(MinecraftServer server) {
		if (server == null) throw new IllegalArgumentException("server");
		// Always resolves through the server's overworld, so every dimension shares one training
		// store.
		return get(server.m_129783_());
	}

	private static String key(UUID ownerUuid, long squadId) {
		// The "|" separator keeps owner and id apart, e.g. owner u with squad 42 gives "u|42"; a
		// null owner would give "|42", though the public callers reject null first.
		return (ownerUuid == null ? "" : ownerUuid.toString()) + "|" + squadId;
	}

	private static LeaderTrainingSavedData load(CompoundTag tag) {
		LeaderTrainingSavedData data = new LeaderTrainingSavedData();
		// Reads the "records" list of compound entries; a missing or differently typed entry
		// yields an empty list and so an empty store.
		ListTag list = tag.m_128437_("records", 10);

		for (int i = 0; i < list.size(); i++) {
			CompoundTag r = list.m_128728_(i);
			UUID owner = r.m_128403_("owner") ? r.m_128342_("owner") : null;
			long squadId = r.m_128454_("squadId");
			// Entries without an owner or with squad id 0 are dropped, matching the pairs
			// getOrCreate refuses to create.
			if (owner == null || squadId == 0L) continue;

			LeaderTrainingRecord rec = new LeaderTrainingRecord(owner, squadId);
			rec.exp100 = r.m_128454_("exp100");
			rec.level = r.m_128451_("level");
			rec.unspentPoints = r.m_128451_("unspent");

			rec.hpPoints = r.m_128451_("hp");
			rec.meleePoints = r.m_128451_("melee");
			rec.rangedPoints = r.m_128451_("ranged");
			rec.speedPoints = r.m_128451_("speed");

			rec.perkMask = r.m_128451_("perkMask");
			if (r.m_128425_("perkLevels", 10)) {
				CompoundTag pl = r.m_128469_("perkLevels");
				for (String key : pl.m_128431_()) {
					int lv = pl.m_128451_(key);
					// Only positive perk levels are kept, so zero entries vanish and the mask
					// migration below can still apply.
					if (lv > 0) rec.perkLevels.put(key, lv);
				}
			}

			if (r.m_128425_("specialAbilities", 8)) {
				String saJson = r.m_128461_("specialAbilities");
				if (!saJson.isBlank()) {
					try {
						// 文字列として入っているので、単純に JSON デシリアライズして AbilityData のリストとして適用する。
						Type saType = new TypeToken<List<AbilityData>>() {
						}.getType();
						List<AbilityData> saList = new Gson().fromJson(saJson, saType);
						// Malformed JSON or an empty list leaves the record's default
						// specialAbilities in place instead of failing the whole load.
						if (saList != null && !saList.isEmpty()) rec.specialAbilities = saList;
					} catch (Exception ignored) {
					}
				}
			}

			// Absent configs leave these fields as the record constructor set them.
			if (r.m_128425_("secondaryRangedConfig", 10)) {
				rec.secondaryRangedConfig = LeaderExtraRangedAttackConfig.load(r.m_128469_("secondaryRangedConfig"), LeaderExtraRangedAttackConfig.Slot.SECONDARY);
			}
			if (r.m_128425_("tertiaryRangedConfig", 10)) {
				rec.tertiaryRangedConfig = LeaderExtraRangedAttackConfig.load(r.m_128469_("tertiaryRangedConfig"), LeaderExtraRangedAttackConfig.Slot.TERTIARY);
			}
			rec.registered = r.m_128471_("registered");
			rec.registeredUnitId = r.m_128461_("registeredUnitId");

			// Sanitize and recompute.
			rec.clampNonNegative();
			// Migration: old perk bitmask -> level 1
			if (rec.perkLevels.isEmpty() && rec.perkMask != 0) {
				// Each purchased bit becomes a level-1 entry, but only when no per-level data was
				// saved, so newer perk levels are never overwritten.
				for (LeaderPerk p : LeaderPerk.values()) {
					if (p.isPurchased(rec.perkMask)) rec.perkLevels.put(p.perkId, 1);
				}
			}
			int computed = rec.recomputeLevelFromExp();
			// Keep the greater of stored level and level computed from exp.
			if (computed > rec.level) rec.level = computed;
			// If the list holds the same owner/squad pair twice, the later entry replaces the
			// earlier one.
			data.records.put(key(owner, squadId), rec);
		}

		return data;
	}

	@Override
public CompoundTag m_7176_(CompoundTag tag) {
	ListTag list = new ListTag();
	for (LeaderTrainingRecord rec : records.values()) {
		if (rec == null) continue;
		// Same validity rule as load, so an invalid record is left off disk rather than written
		// and then skipped on the next load.
		if (rec.ownerUuid == null || rec.squadId == 0L) continue;
		// Sanitized before writing, so the stored values match what load produces after its own
		// clamp.
		rec.clampNonNegative();
		CompoundTag r = new CompoundTag();
		r.m_128362_("owner", rec.ownerUuid);
		r.m_128356_("squadId", rec.squadId);
		r.m_128356_("exp100", rec.exp100);
		r.m_128405_("level", rec.level);
		r.m_128405_("unspent", rec.unspentPoints);
		r.m_128405_("hp", rec.hpPoints);
		r.m_128405_("melee", rec.meleePoints);
		r.m_128405_("ranged", rec.rangedPoints);
		r.m_128405_("speed", rec.speedPoints);
		r.m_128405_("perkMask", rec.perkMask);
		CompoundTag pl = new CompoundTag();
		for (Map.Entry<String, Integer> e : rec.perkLevels.entrySet()) {
			if (e.getKey() == null || e.getKey().isBlank()) continue;
			// Null or non-positive levels are omitted, mirroring load's lv > 0 filter.
			int lv = e.getValue() == null ? 0 : e.getValue();
			if (lv <= 0) continue;
			pl.m_128405_(e.getKey(), lv);
		}
		r.m_128365_("perkLevels", pl);
		// The ability list is stored as one JSON string; a null or empty list writes no key, and
		// load then keeps the record's default.
		if (rec.specialAbilities != null && !rec.specialAbilities.isEmpty()) {
			try {
				r.m_128359_("specialAbilities", new Gson().toJson(rec.specialAbilities));
			} catch (Exception ignored) {
			}
		}
		// Both extra ranged configs are written for every saved record through their getters,
		// while load treats them as optional.
		r.m_128365_("secondaryRangedConfig", rec.getSecondaryRangedConfig().save(new CompoundTag()));
		r.m_128365_("tertiaryRangedConfig", rec.getTertiaryRangedConfig().save(new CompoundTag()));
		r.m_128379_("registered", rec.registered);
		// A null unit id is stored as an empty string.
		r.m_128359_("registeredUnitId", rec.registeredUnitId == null ? "" : rec.registeredUnitId);
		list.add(r);
	}
	tag.m_128365_("records", list);
	return tag;
}
	/**
	 * Creates and stores a fresh record on first use but does not flag the data dirty, so a new
	 * untouched record is written only after some later change marks it.
	 */
	public LeaderTrainingRecord getOrCreate(UUID ownerUuid, long squadId) {
		if (ownerUuid == null || squadId == 0L) return null;
		String key = key(ownerUuid, squadId);
		return records.computeIfAbsent(key, k -> new LeaderTrainingRecord(ownerUuid, squadId));
	}

	/**
	 * Unlike getOrCreate, never creates; returns null for unknown pairs or invalid arguments.
	 */
	public LeaderTrainingRecord get(UUID ownerUuid, long squadId) {
		if (ownerUuid == null || squadId == 0L) return null;
		return records.get(key(ownerUuid, squadId));
	}

	/**
	 * Returns one owner's squad ids, ascending and without duplicates; a null owner gives an empty
	 * immutable list.
	 */
	public java.util.List<Long> listSquadIdsForOwner(UUID ownerUuid) {
		if (ownerUuid == null) return java.util.List.of();
		java.util.List<Long> out = new java.util.ArrayList<>();
		for (LeaderTrainingRecord rec : records.values()) {
			if (rec == null) continue;
			if (rec.ownerUuid == null || rec.squadId == 0L) continue;
			if (!ownerUuid.equals(rec.ownerUuid)) continue;
			if (!out.contains(rec.squadId)) out.add(rec.squadId);
		}
		out.sort(java.util.Comparator.naturalOrder());
		return out;
	}

	/**
	 * Grants one unspent point per level gained, e.g. level 3 with experience now worth level 5
	 * sets level 5 and adds 2 points; the level is then capped at 100. Returns null and changes
	 * nothing for a non-positive amount or an invalid owner or squad.
	 */
	public LeaderTrainingRecord addExp100(UUID ownerUuid, long squadId, long addExp100) {
		if (ownerUuid == null || squadId == 0L || addExp100 <= 0L) return null;
		LeaderTrainingRecord rec = getOrCreate(ownerUuid, squadId);
		if (rec == null) return null;
		// The max keeps the stored experience from going negative.
		rec.exp100 = Math.max(0L, rec.exp100 + addExp100);
		int oldLevel = rec.level;
		int newLevel = rec.recomputeLevelFromExp();
		if (newLevel > oldLevel) {
			int gained = newLevel - oldLevel;
			rec.level = newLevel;
			rec.unspentPoints += gained;
		}
		if (rec.level > 100) rec.level = 100;
		m_77762_();
		return rec;
	}

	/**
	 * Only an existing record qualifies; the stat name is trimmed and upper-cased, so " hp "
	 * counts as HP. With no points or an unknown stat it returns false and spends nothing.
	 */
	public boolean trySpendPoint(UUID ownerUuid, long squadId, String statKey) {
		LeaderTrainingRecord rec = get(ownerUuid, squadId);
		if (rec == null) return false;
		rec.clampNonNegative();
		if (rec.unspentPoints <= 0) return false;
		String key = statKey == null ? "" : statKey.trim().toUpperCase();
		switch (key) {
		case "HP" -> rec.hpPoints++;
		case "MELEE" -> rec.meleePoints++;
		case "RANGED" -> rec.rangedPoints++;
		case "SPEED" -> rec.speedPoints++;
		default -> {
			return false;
		}
		}
		// Decremented only after a valid stat was raised, then the change is flagged for saving.
		rec.unspentPoints--;
		m_77762_();
		return true;
	}
}
