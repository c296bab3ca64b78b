/*
 * Carries a list of unit summaries and a map of string pairs from the sender to the client, and
 * rebuilds both on the receiving side. toSummary copies a UnitData's scalar and string fields into
 * a fresh object with an empty block list, so that only summary fields travel. writeSummary and
 * readSummary must handle exactly the same fields in the same order and types, or every later
 * value in the stream is misread. The buffer constructor, reached through decode, reads the unit
 * count and summaries and then the pair count and pairs, mirroring encode. handle queues work that
 * passes the packet to ClientInvoke by class and method name.
 */
package net.mcreator.mobcrafter.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.util.ClientInvoke;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class UnitListResponsePacket {
	private final List<UnitData> units;
	/**
	 * Written after the unit list as key/value string pairs; null keys or values go out as empty
	 * strings and arrive as empty strings, not null.
	 */
	private final Map<String, String> corruptedSummaries;

	public UnitListResponsePacket(List<UnitData> units, Map<String, String> corruptedSummaries) {
		// Defensive: always send non-null collections to avoid client-side NPE.
		this.units = units != null ? units : new ArrayList<>();
		this.corruptedSummaries = corruptedSummaries != null ? corruptedSummaries : new HashMap<>();
	}

	/**
	 * Decoding counterpart of encode: reads a count, then that many summaries, then a second count
	 * and that many id/summary pairs. A duplicate id in the stream keeps only the last summary,
	 * because HashMap.put overwrites.
	 */
	public UnitListResponsePacket(FriendlyByteBuf buf) {
		int count = buf.m_130242_();
		List<UnitData> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			list.add(readSummary(buf));
		}
		this.units = list;
		int ccount = buf.m_130242_();
		Map<String, String> cmap = new HashMap<>();
		for (int i = 0; i < ccount; i++) {
			String id = buf.m_130136_(Short.MAX_VALUE);
			String summary = buf.m_130136_(Short.MAX_VALUE);
			cmap.put(id, summary);
		}
		this.corruptedSummaries = cmap;
	}

	public static void encode(UnitListResponsePacket msg, FriendlyByteBuf buf) {
		// The count must come before the summaries so the reader knows how many to read;
		// writeSummary writes a null entry as a default UnitData, so the count still matches the
		// records written.
		buf.m_130130_(msg.units.size());
		for (UnitData d : msg.units) {
			writeSummary(buf, d);
		}
		buf.m_130130_(msg.corruptedSummaries.size());
		for (Map.Entry<String, String> e : msg.corruptedSummaries.entrySet()) {
			// Nulls become empty strings so both strings of each pair are always written and the
			// reader's count-driven loop stays aligned.
			buf.m_130070_(e.getKey() != null ? e.getKey() : "");
			buf.m_130070_(e.getValue() != null ? e.getValue() : "");
		}
	}

	public static UnitListResponsePacket decode(FriendlyByteBuf buf) {
		return new UnitListResponsePacket(buf);
	}

	/**
	 * ClientInvoke gets the handler's class and method name as strings, so this class holds no
	 * direct reference to that handler class. The packet is marked handled right away, before the
	 * queued work runs.
	 */
	public static void handle(UnitListResponsePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
		NetworkEvent.Context ctx = ctxSup.get();
		ctx.enqueueWork(() -> ClientInvoke.invokeOnClient("net.mcreator.mobcrafter.client.network.ClientPacketHandlers", "unitListResponse", msg));
		ctx.setPacketHandled(true);
	}

	public List<UnitData> getUnits() {
		return units;
	}

	public Map<String, String> getCorruptedSummaries() {
		return corruptedSummaries;
	}

	/**
	 * Builds a lightweight copy for listing: the assigned fields are copied, blocks is left empty,
	 * and every field not assigned here, such as the impact effects list, keeps whatever new
	 * UnitData() sets.
	 */
	public static UnitData toSummary(UnitData src) {
		UnitData d = new UnitData();
		if (src == null) {
			// Defensive: a null source yields an empty summary instead of an NPE.
			if (d.blocks == null) {
				d.blocks = new ArrayList<>();
			}
			d.blocks.clear();
			return d;
		}
		d.id = src.id;
		d.displayName = src.displayName;
		d.category = src.category;
		d.originX = src.originX;
		d.originY = src.originY;
		d.originZ = src.originZ;
		d.scale = src.scale;
		d.maxHealth = src.maxHealth;
		d.faction = src.faction;
		d.behavior = src.behavior;
		d.movementType = src.movementType;
		d.movementSpeed = src.movementSpeed;
		d.costEmeralds = src.costEmeralds;
		d.cooldownTicks = src.cooldownTicks;
		d.summonLimit = src.summonLimit;
		d.meleeEnabled = src.meleeEnabled;
		d.meleeDamage = src.meleeDamage;
		d.meleeRange = src.meleeRange;
		d.meleeCooldownTicks = src.meleeCooldownTicks;
		d.rangedEnabled = src.rangedEnabled;
		d.rangedAttackRange = src.rangedAttackRange;
		d.rangedAttackCooldownTicks = src.rangedAttackCooldownTicks;
		d.projectileDamage = src.projectileDamage;
		d.projectileSpeed = src.projectileSpeed;
		d.projectileSize = src.projectileSize;
		d.mountEnabled = src.mountEnabled;
		d.mountSeatCount = src.mountSeatCount;
		d.mountAllowFloat = src.mountAllowFloat;
		d.mountCombatAllowed = src.mountCombatAllowed;
		d.mountExtraCostEmeralds = src.mountExtraCostEmeralds;
		d.projectileFireMode = src.projectileFireMode;
		d.projectileSpreadCount = src.projectileSpreadCount;
		d.projectileFireModeExtraCostEmeralds = src.projectileFireModeExtraCostEmeralds;
		d.projectileImpactEffectsExtraCostEmeralds = src.projectileImpactEffectsExtraCostEmeralds;
		// When no extra cost is stored but impact effects exist, a cost is derived at 2 per
		// effect, capped at 30: 4 effects give 8, and 20 effects give 30. The effects list itself
		// is not copied, so the summary carries only this cost.
		if (d.projectileImpactEffectsExtraCostEmeralds <= 0 && src.projectileImpactEffects != null && !src.projectileImpactEffects.isEmpty()) {
			d.projectileImpactEffectsExtraCostEmeralds = Math.min(30, src.projectileImpactEffects.size() * 2);
		}
		d.sizeX = src.sizeX;
		d.sizeY = src.sizeY;
		d.sizeZ = src.sizeZ;
		// Covers a constructor that leaves blocks null; clearing it means the summary carries no
		// block data either way.
		if (d.blocks == null) {
			d.blocks = new ArrayList<>();
		}
		d.blocks.clear();
		return d;
	}

	/**
	 * Writes a fixed field sequence that readSummary consumes in the same order, so adding or
	 * reordering a field means changing both. A null entry is written as a default UnitData, and
	 * null strings are written as empty strings.
	 */
	private static void writeSummary(FriendlyByteBuf buf, UnitData d) {
		if (d == null) {
			d = new UnitData();
		}
		buf.m_130072_(d.id != null ? d.id : "", Short.MAX_VALUE);
		buf.m_130072_(d.displayName != null ? d.displayName : "", Short.MAX_VALUE);
		buf.m_130072_(d.category != null ? d.category : "", Short.MAX_VALUE);
		buf.writeInt(d.originX);
		buf.writeInt(d.originY);
		buf.writeInt(d.originZ);
		buf.writeFloat(d.scale);
		buf.writeFloat(d.maxHealth);
		buf.m_130072_(d.faction != null ? d.faction : "", Short.MAX_VALUE);
		buf.m_130072_(d.behavior != null ? d.behavior : "", Short.MAX_VALUE);
		buf.m_130072_(d.movementType != null ? d.movementType : "", Short.MAX_VALUE);
		buf.writeFloat(d.movementSpeed);
		buf.writeInt(d.costEmeralds);
		buf.writeInt(d.cooldownTicks);
		buf.writeInt(d.summonLimit);
		buf.writeBoolean(d.meleeEnabled);
		buf.writeFloat(d.meleeDamage);
		buf.writeFloat(d.meleeRange);
		buf.writeInt(d.meleeCooldownTicks);
		buf.writeBoolean(d.rangedEnabled);
		buf.writeFloat(d.rangedAttackRange);
		buf.writeInt(d.rangedAttackCooldownTicks);
		buf.writeFloat(d.projectileDamage);
		buf.writeFloat(d.projectileSpeed);
		buf.writeFloat(d.projectileSize);
		buf.writeBoolean(d.mountEnabled);
		buf.writeInt(d.mountSeatCount);
		buf.writeBoolean(d.mountAllowFloat);
		buf.writeBoolean(d.mountCombatAllowed);
		buf.writeInt(d.mountExtraCostEmeralds);
		buf.m_130072_(d.projectileFireMode != null ? d.projectileFireMode : "", Short.MAX_VALUE);
		buf.writeInt(d.projectileSpreadCount);
		buf.writeInt(d.projectileFireModeExtraCostEmeralds);
		buf.writeInt(d.projectileImpactEffectsExtraCostEmeralds);
		buf.writeInt(d.sizeX);
		buf.writeInt(d.sizeY);
		buf.writeInt(d.sizeZ);
	}

	/**
	 * Reads fields in writeSummary's order. Empty category, faction, behavior, movementType and
	 * projectileFireMode strings are turned back into null, undoing writeSummary's null-to-empty
	 * substitution, while id and displayName stay as empty strings.
	 */
	private static UnitData readSummary(FriendlyByteBuf buf) {
		UnitData d = new UnitData();
		d.id = buf.m_130136_(Short.MAX_VALUE);
		d.displayName = buf.m_130136_(Short.MAX_VALUE);
		d.category = buf.m_130136_(Short.MAX_VALUE);
		if (d.category != null && d.category.isEmpty()) {
			d.category = null;
		}
		d.originX = buf.readInt();
		d.originY = buf.readInt();
		d.originZ = buf.readInt();
		d.scale = buf.readFloat();
		d.maxHealth = buf.readFloat();
		d.faction = buf.m_130136_(Short.MAX_VALUE);
		if (d.faction != null && d.faction.isEmpty()) {
			d.faction = null;
		}
		d.behavior = buf.m_130136_(Short.MAX_VALUE);
		if (d.behavior != null && d.behavior.isEmpty()) {
			d.behavior = null;
		}
		d.movementType = buf.m_130136_(Short.MAX_VALUE);
		if (d.movementType != null && d.movementType.isEmpty()) {
			d.movementType = null;
		}
		d.movementSpeed = buf.readFloat();
		d.costEmeralds = buf.readInt();
		d.cooldownTicks = buf.readInt();
		d.summonLimit = buf.readInt();
		d.meleeEnabled = buf.readBoolean();
		d.meleeDamage = buf.readFloat();
		d.meleeRange = buf.readFloat();
		d.meleeCooldownTicks = buf.readInt();
		d.rangedEnabled = buf.readBoolean();
		d.rangedAttackRange = buf.readFloat();
		d.rangedAttackCooldownTicks = buf.readInt();
		d.projectileDamage = buf.readFloat();
		d.projectileSpeed = buf.readFloat();
		d.projectileSize = buf.readFloat();
		d.mountEnabled = buf.readBoolean();
		d.mountSeatCount = buf.readInt();
		d.mountAllowFloat = buf.readBoolean();
		d.mountCombatAllowed = buf.readBoolean();
		d.mountExtraCostEmeralds = buf.readInt();
		d.projectileFireMode = buf.m_130136_(Short.MAX_VALUE);
		if (d.projectileFireMode != null && d.projectileFireMode.isEmpty()) {
			d.projectileFireMode = null;
		}
		d.projectileSpreadCount = buf.readInt();
		d.projectileFireModeExtraCostEmeralds = buf.readInt();
		d.projectileImpactEffectsExtraCostEmeralds = buf.readInt();
		d.sizeX = buf.readInt();
		d.sizeY = buf.readInt();
		d.sizeZ = buf.readInt();
		// Keep an empty, non-null block list in summaries.
		if (d.blocks == null) {
			d.blocks = new ArrayList<>();
		}
		d.blocks.clear();
		return d;
	}
}
