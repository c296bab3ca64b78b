/*
 * Stores, per player UUID, the set of player UUIDs that player has declared war on, as level saved
 * data under the name mob_crafter_war_declarations. get finds or creates the instance through the
 * level's data storage, load rebuilds the map from a list of owner compounds, and m_7176_ writes
 * the same shape back. toggle and clear are the only mutators; each calls m_77762_ after a change.
 * Through load, toggle and clear, no owner keeps an empty set and no owner lists itself.
 */
package net.mcreator.mobcrafter.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class WarDeclarationData extends SavedData {
	private static final String DATA_NAME = "mob_crafter_war_declarations";
	/**
	 * Owner UUID to enemy UUIDs. toggle removes an owner as soon as its set becomes empty, so a
	 * present key means at least one declaration.
	 */
	private final Map<UUID, Set<UUID>> declared = new HashMap<>();

	public static WarDeclarationData get(ServerLevel level) {
		if (level == null) {
			throw new IllegalArgumentException("level");
		}
		// Passes load for existing data and the constructor for a fresh instance; the string
		// repeats DATA_NAME.
		return level.m_8895_().m_164861_(WarDeclarationData::load, WarDeclarationData::new, "mob_crafter_war_declarations");
	}

	public static WarDeclarationData get(MinecraftServer server) {
		if (server == null) {
			throw new IllegalArgumentException("server");
		}
		// Delegates to the level overload with the level returned by m_129783_.
		return get(server.m_129783_());
	}

	private static WarDeclarationData load(CompoundTag tag) {
		WarDeclarationData data = new WarDeclarationData();
		// Reads "owners" as a list of compounds (type 10). Entries without an owner UUID are
		// skipped, enemy entries without a UUID or equal to the owner are dropped, and an owner
		// whose set ends up empty is not stored.
		ListTag owners = tag.m_128437_("owners", 10);
		for (int i = 0; i < owners.size(); i++) {
			CompoundTag o = owners.m_128728_(i);
			if (!o.m_128403_("owner")) {
				continue;
			}
			UUID owner = o.m_128342_("owner");
			ListTag enemies = o.m_128437_("enemies", 10);

			Set<UUID> set = new HashSet<>();
			for (int j = 0; j < enemies.size(); j++) {
				CompoundTag e = enemies.m_128728_(j);
				if (!e.m_128403_("uuid")) {
					continue;
				}
				UUID enemy = e.m_128342_("uuid");
				if (enemy.equals(owner)) {
					continue;
				}
				set.add(enemy);
			}

			if (!set.isEmpty()) {
				data.declared.put(owner, set);
			}
		}
		return data;
	}


	/**
	 * Mirrors load: one compound per owner holding "owner" and an "enemies" list of compounds each
	 * with "uuid". Null keys, empty sets and self entries are left out.
	 */
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag owners = new ListTag();
    for (Map.Entry<UUID, Set<UUID>> entry : this.declared.entrySet()) {
      UUID owner = entry.getKey();
      if (owner == null)
        continue;
      Set<UUID> set = entry.getValue();
      if (set == null || set.isEmpty())
        continue;
      CompoundTag o = new CompoundTag();
      o.m_128362_("owner", owner);
      ListTag enemies = new ListTag();
      for (UUID enemy : set) {
        if (enemy == null || enemy.equals(owner))
          continue;
        CompoundTag e = new CompoundTag();
        e.m_128362_("uuid", enemy);
        enemies.add(e);
      }
      o.m_128365_("enemies", enemies);
      owners.add(o);
    }
	tag.m_128365_("owners", owners);
	return tag;
	}

	public Set<UUID> getDeclaredEnemies(UUID owner) {
		if (owner == null) {
			return Set.of();
		}
		Set<UUID> set = this.declared.get(owner);
		// Returns an unmodifiable copy, so callers cannot change the stored set through it.
		return (set == null) ? Set.of() : Set.copyOf(set);
	}

	public boolean isDeclared(UUID owner, UUID enemy) {
		if (owner == null || enemy == null) {
			return false;
		}
		if (owner.equals(enemy)) {
			return false;
		}
		Set<UUID> set = this.declared.get(owner);
		return (set != null && set.contains(enemy));
	}

	/**
	 * Returns the state after the call: true if the enemy was just added, false if it was removed.
	 * Null or self input also returns false, with no change and no m_77762_ call.
	 */
	public boolean toggle(UUID owner, UUID enemy) {
		if (owner == null || enemy == null) {
			return false;
		}
		if (owner.equals(enemy)) {
			return false;
		}
		Set<UUID> set = this.declared.computeIfAbsent(owner, k -> new HashSet<>());
		boolean nowDeclared;
		if (set.contains(enemy)) {
			set.remove(enemy);
			nowDeclared = false;
		} else {
			set.add(enemy);
			nowDeclared = true;
		}
		if (set.isEmpty()) {
			this.declared.remove(owner);
		}
		m_77762_();
		return nowDeclared;
	}

	public void clear(UUID owner) {
		if (owner == null) {
			return;
		}
		// m_77762_ is called only when an owner actually had declarations.
		if (this.declared.remove(owner) != null) {
			m_77762_();
		}
	}
}
