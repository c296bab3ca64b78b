/*
 * Carries a player's squad list and the selected squad leader's training state from server to
 * client. buildFor collects squad ids from SquadSavedData, LeaderTrainingSavedData and live owned
 * units, skips squads whose record marks the leader dead, picks a selection and fills leader stats
 * from the training record. encode and decode must write and read the same fields in the same
 * order, including two ranged-attack configs whose optional values carry presence flags. handle
 * then queues work that overwrites the static fields of LeaderPerkClientState and increments its
 * version.
 */
package net.mcreator.mobcrafter.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class LeaderPerkSyncPacket {
   private final List<SquadEntry> squads;
   /**
    * 0 stands for "no squad selected"; buildFor sets hasSelection to false exactly in that case.
    */
   private final long selectedSquadId;
   private final boolean hasSelection;
   private final boolean isOwner;
   private final String leaderName;
   private final int leaderLevel;
   private final long leaderExp100;
   private final int points;
   /**
    * buildFor leaves this at -1 unless the selected squad's commander entity is found and passes
    * m_6084_.
    */
   private final int leaderEntityId;
   private final int hpPoints;
   private final int meleePoints;
   private final int rangedPoints;
   private final int speedPoints;
   private final int perkMask;
   /**
    * buildFor and decode only put entries with a non-blank id and a level above 0 here.
    */
   private final List<LeaderPerkSyncPacket.PerkLevelEntry> perkLevels;
   private final LeaderExtraRangedAttackConfig secondaryRangedConfig;
   private final LeaderExtraRangedAttackConfig tertiaryRangedConfig;
   private final String statusText;

   public LeaderPerkSyncPacket(
      List<LeaderPerkSyncPacket.SquadEntry> squads,
      long selectedSquadId,
      boolean hasSelection,
      boolean isOwner,
      String leaderName,
      int leaderLevel,
      long leaderExp100,
      int points,
      int leaderEntityId,
      int hpPoints,
      int meleePoints,
      int rangedPoints,
      int speedPoints,
      int perkMask,
      List<LeaderPerkSyncPacket.PerkLevelEntry> perkLevels,
      LeaderExtraRangedAttackConfig secondaryRangedConfig,
      LeaderExtraRangedAttackConfig tertiaryRangedConfig,
      String statusText
   ) {
      // Null lists and strings become empty values, so encode can iterate and write them without
      // null checks.
      this.squads = squads == null ? List.of() : squads;
      this.selectedSquadId = selectedSquadId;
      this.hasSelection = hasSelection;
      this.isOwner = isOwner;
      this.leaderName = leaderName == null ? "" : leaderName;
      this.leaderLevel = leaderLevel;
      this.leaderExp100 = leaderExp100;
      this.points = points;
      this.leaderEntityId = leaderEntityId;
      // Negative attribute points are clamped to 0; for example hpPoints -3 is stored as 0.
      this.hpPoints = Math.max(0, hpPoints);
      this.meleePoints = Math.max(0, meleePoints);
      this.rangedPoints = Math.max(0, rangedPoints);
      this.speedPoints = Math.max(0, speedPoints);
      this.perkMask = perkMask;
      this.perkLevels = perkLevels == null ? List.of() : perkLevels;
      // A null config falls back to the slot's defaults; either way clampFor then runs for the
      // matching slot, so the stored config is within the limits clampFor sets for that slot.
      this.secondaryRangedConfig = secondaryRangedConfig == null
         ? LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY)
         : secondaryRangedConfig.copy();
      this.secondaryRangedConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
      this.tertiaryRangedConfig = tertiaryRangedConfig == null
         ? LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY)
         : tertiaryRangedConfig.copy();
      this.tertiaryRangedConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
      this.statusText = statusText == null ? "" : statusText;
   }

   public long getSelectedSquadId() {
      return this.selectedSquadId;
   }

   public static void encode(LeaderPerkSyncPacket msg, FriendlyByteBuf buf) {
      // The squad list is capped at 64, the same cap decode applies; with 70 squads only the first
      // 64 are sent, and buildFor sorts them by ascending id.
      int squadCount = Math.min(64, msg.squads.size());
      // The count goes first because decode reads it to know how many squad records follow.
      buf.m_130130_(squadCount);

      for (LeaderPerkSyncPacket.SquadEntry e : msg.squads.subList(0, squadCount)) {
         buf.writeLong(e.squadId);
         // Names are written with a 64-character limit, and decode reads them with the same limit.
         buf.m_130072_(e.displayName, 64);
         buf.m_130072_(e.commanderName, 64);
         buf.writeBoolean(e.owner);
      }

      // From here on, each scalar must be read by decode with the matching type and in this exact
      // order, or every later field would be misread.
      buf.writeLong(msg.selectedSquadId);
      buf.writeBoolean(msg.hasSelection);
      buf.writeBoolean(msg.isOwner);
      buf.m_130072_(msg.leaderName, 64);
      buf.writeInt(msg.leaderLevel);
      buf.writeLong(msg.leaderExp100);
      buf.writeInt(msg.points);
      buf.writeInt(msg.leaderEntityId);
      buf.writeInt(msg.hpPoints);
      buf.writeInt(msg.meleePoints);
      buf.writeInt(msg.rangedPoints);
      buf.writeInt(msg.speedPoints);
      buf.writeInt(msg.perkMask);
      buf.m_130130_(msg.perkLevels.size());

      for (LeaderPerkSyncPacket.PerkLevelEntry e : msg.perkLevels) {
         // A null perk id is sent as "" and a negative level as 0; decode reads such entries but
         // does not keep them.
         buf.m_130072_(e.perkId == null ? "" : e.perkId, 64);
         buf.m_130130_(Math.max(0, e.level));
      }

      // Secondary must come before tertiary, because decodeRangedConfig is called in that order.
      encodeRangedConfig(buf, msg.secondaryRangedConfig, LeaderExtraRangedAttackConfig.Slot.SECONDARY);
      encodeRangedConfig(buf, msg.tertiaryRangedConfig, LeaderExtraRangedAttackConfig.Slot.TERTIARY);
      buf.m_130072_(msg.statusText, 128);
   }

   public static LeaderPerkSyncPacket decode(FriendlyByteBuf buf) {
      // The count is clamped to 0..64 before it sizes the list, so a bad value cannot request a
      // huge allocation.
      int n = buf.m_130242_();
      if (n < 0) {
         n = 0;
      }

      if (n > 64) {
         n = 64;
      }

      List<LeaderPerkSyncPacket.SquadEntry> squads = new ArrayList<>(n);

      for (int i = 0; i < n; i++) {
         long id = buf.readLong();
         String name = buf.m_130136_(64);
         String commanderName = buf.m_130136_(64);
         boolean owner = buf.readBoolean();
         squads.add(new LeaderPerkSyncPacket.SquadEntry(id, name, commanderName, owner));
      }

      long selected = buf.readLong();
      boolean hasSel = buf.readBoolean();
      boolean isOwner = buf.readBoolean();
      String leaderName = buf.m_130136_(64);
      int level = buf.readInt();
      long exp100 = buf.readLong();
      int points = buf.readInt();
      int leaderEntityId = buf.readInt();
      int hpPoints = buf.readInt();
      int meleePoints = buf.readInt();
      int rangedPoints = buf.readInt();
      int speedPoints = buf.readInt();
      int mask = buf.readInt();
      int m = buf.m_130242_();
      if (m < 0) {
         m = 0;
      }

      if (m > 64) {
         m = 64;
      }

      List<LeaderPerkSyncPacket.PerkLevelEntry> perkLevels = new ArrayList<>(m);

      for (int i = 0; i < m; i++) {
         String perkId = buf.m_130136_(64);
         int lv = buf.m_130242_();
         // Entries with a blank id or a level of 0 or less are still read, which keeps the buffer
         // aligned, but they are dropped; ids are trimmed.
         if (perkId != null && !perkId.isBlank() && lv > 0) {
            perkLevels.add(new LeaderPerkSyncPacket.PerkLevelEntry(perkId.trim(), lv));
         }
      }

      LeaderExtraRangedAttackConfig secondaryRangedConfig = decodeRangedConfig(
         buf, LeaderExtraRangedAttackConfig.Slot.SECONDARY
      );
      LeaderExtraRangedAttackConfig tertiaryRangedConfig = decodeRangedConfig(
         buf, LeaderExtraRangedAttackConfig.Slot.TERTIARY
      );
      // Status text uses a 128-character limit, matching encode.
      String status = buf.m_130136_(128);
      return new LeaderPerkSyncPacket(
         squads,
         selected,
         hasSel,
         isOwner,
         leaderName,
         level,
         exp100,
         points,
         leaderEntityId,
         hpPoints,
         meleePoints,
         rangedPoints,
         speedPoints,
         mask,
         perkLevels,
         secondaryRangedConfig,
         tertiaryRangedConfig,
         status
      );
   }

   public static void handle(LeaderPerkSyncPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
      NetworkEvent.Context ctx = ctxSup.get();
      // enqueueWork runs the state update on the client main thread instead of the network thread.
      ctx.enqueueWork(() -> {
         // The list is cleared before it is refilled, so squads missing from this packet disappear
         // from the client list.
         LeaderPerkClientState.squads.clear();

         for (LeaderPerkSyncPacket.SquadEntry e : msg.squads) {
            LeaderPerkClientState.squads.add(new LeaderPerkClientState.SquadEntry(e.squadId, e.displayName, e.commanderName, e.owner));
         }

         LeaderPerkClientState.selectedSquadId = msg.selectedSquadId;
         LeaderPerkClientState.hasSelection = msg.hasSelection;
         LeaderPerkClientState.isOwner = msg.isOwner;
         LeaderPerkClientState.leaderName = msg.leaderName;
         LeaderPerkClientState.leaderLevel = msg.leaderLevel;
         LeaderPerkClientState.leaderExp100 = msg.leaderExp100;
         LeaderPerkClientState.points = msg.points;
         LeaderPerkClientState.leaderEntityId = msg.leaderEntityId;
         LeaderPerkClientState.hpPoints = msg.hpPoints;
         LeaderPerkClientState.meleePoints = msg.meleePoints;
         LeaderPerkClientState.rangedPoints = msg.rangedPoints;
         LeaderPerkClientState.speedPoints = msg.speedPoints;
         LeaderPerkClientState.perkMask = msg.perkMask;
         LeaderPerkClientState.perkLevels.clear();

         for (LeaderPerkSyncPacket.PerkLevelEntry e : msg.perkLevels) {
            // The same filter as decode is applied again, so only non-blank ids with a positive
            // level reach the client map.
            if (e != null && e.perkId != null && !e.perkId.isBlank() && e.level > 0) {
               LeaderPerkClientState.perkLevels.put(e.perkId, e.level);
            }
         }

         // The client state stores the copy() result for each slot rather than the packet's own
         // config objects.
         LeaderPerkClientState.secondaryRangedConfig = msg.secondaryRangedConfig.copy();
         LeaderPerkClientState.tertiaryRangedConfig = msg.tertiaryRangedConfig.copy();
         LeaderPerkClientState.statusText = msg.statusText;
         // Incremented only after every field is assigned; each handled packet raises it by
         // exactly one.
         LeaderPerkClientState.version++;
      });
      // The packet is marked handled at once, even though the queued work may run later.
      ctx.setPacketHandled(true);
   }

   /**
    * Builds the packet for one player; requestedSquadId is honoured only if that squad ends up in
    * the list, and statusText is passed through unchanged.
    */
   public static LeaderPerkSyncPacket buildFor(ServerLevel level, ServerPlayer player, long requestedSquadId, String statusText) {
      SquadSavedData saved = SquadSavedData.get(level);
      LeaderTrainingSavedData training = LeaderTrainingSavedData.get(level);
      // A set merges ids from the three sources, so a squad known to several of them is listed
      // once.
      Set<Long> idSet = new HashSet<>();
      idSet.addAll(saved.listSquadIdsForOwner(player.m_20148_()));
      idSet.addAll(training.listSquadIdsForOwner(player.m_20148_()));

      // Only units that are non-null, pass m_6084_ and carry a squad id other than 0 add an id; 0
      // means the unit has no squad.
      for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, player.m_20148_())) {
         if (se != null && se.m_6084_()) {
            long sid = se.getSquadId();
            if (sid != 0L) {
               idSet.add(sid);
            }
         }
      }

      // Sorting ascending fixes the list order and makes the fallback selection the smallest id.
      List<Long> squadIds = new ArrayList<>(idSet);
      squadIds.sort(Comparator.naturalOrder());
      List<LeaderPerkSyncPacket.SquadEntry> squads = new ArrayList<>(squadIds.size());

      for (long sid : squadIds) {
         SquadRecord r = saved.get(sid);
         // Squads whose record says the leader is not alive are left out; an id with no
         // SquadRecord at all is still listed, with blank names.
         if (r != null && !r.leaderAlive) {
            continue;
         }
         String name = r != null && r.squadName != null ? r.squadName.trim() : "";
         String commanderName = r != null && r.commanderName != null ? r.commanderName.trim() : "";
         // owner is always true here, because every id came from lookups keyed by this player.
         squads.add(new LeaderPerkSyncPacket.SquadEntry(sid, name, commanderName, true));
      }

      // Uses the requested id if it is listed, else the smallest listed id, else 0. For example, ids
      // {3, 7, 12} with requested 5 selects 3. With requested 7 it selects 7. 0 means no
      // selection.
      long selected = 0L;
      if (requestedSquadId != 0L && squads.stream().anyMatch(s -> s.squadId == requestedSquadId)) {
         selected = requestedSquadId;
      } else if (!squads.isEmpty()) {
         selected = squads.get(0).squadId;
      }

      // When nothing is selected, the defaults below are sent: level 1, entity id -1, zero points
      // and the slot default configs.
      boolean hasSelection = selected != 0L;
      String leaderName = "";
      int levelOut = 1;
      long exp100Out = 0L;
      int pointsOut = 0;
      int leaderEntityIdOut = -1;
      int hpPointsOut = 0;
      int meleePointsOut = 0;
      int rangedPointsOut = 0;
      int speedPointsOut = 0;
      int perkMaskOut = 0;
      List<LeaderPerkSyncPacket.PerkLevelEntry> perkLevelsOut = List.of();
      LeaderExtraRangedAttackConfig secondaryRangedConfigOut =
         LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
      LeaderExtraRangedAttackConfig tertiaryRangedConfigOut =
         LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
      if (hasSelection) {
         SquadRecord r = saved.get(selected);
         if (r != null && r.commanderName != null) {
            leaderName = r.commanderName.trim();
         }
         if (r != null && r.commanderEntityUuid != null) {
            // The commander's entity id is used only if the entity is found and passes m_6084_;
            // otherwise it stays -1.
            Entity e = level.m_8791_(r.commanderEntityUuid);
            if (e != null && e.m_6084_()) {
               leaderEntityIdOut = e.m_19879_();
            }
         }

         LeaderTrainingRecord rec = LeaderTrainingSavedData.get(level).getOrCreate(player.m_20148_(), selected);
         if (rec != null) {
            // clampNonNegative is called on the record before its fields are copied into the
            // packet.
            rec.clampNonNegative();
            levelOut = rec.level;
            exp100Out = rec.exp100;
            pointsOut = rec.unspentPoints;
            hpPointsOut = rec.hpPoints;
            meleePointsOut = rec.meleePoints;
            rangedPointsOut = rec.rangedPoints;
            speedPointsOut = rec.speedPoints;
            perkMaskOut = rec.perkMask;
            List<LeaderPerkSyncPacket.PerkLevelEntry> tmp = new ArrayList<>();

            // Null or blank keys and null or non-positive levels are skipped; for example {"a"=2,
            // "b"=0, " c "=1} yields a=2 and c=1, with the key trimmed.
            for (Map.Entry<String, Integer> e : rec.perkLevels.entrySet()) {
               if (e.getKey() != null && !e.getKey().isBlank()) {
                  int lv = e.getValue() == null ? 0 : e.getValue().intValue();
                  if (lv <= 0) {
                     continue;
                  }
                  tmp.add(new LeaderPerkSyncPacket.PerkLevelEntry(e.getKey().trim(), lv));
               }
            }

            perkLevelsOut = tmp;
            secondaryRangedConfigOut = rec.getSecondaryRangedConfig().copy();
            tertiaryRangedConfigOut = rec.getTertiaryRangedConfig().copy();
         }
      }

      // isOwner is always sent as true by this builder.
      return new LeaderPerkSyncPacket(
         squads,
         selected,
         hasSelection,
         true,
         leaderName,
         levelOut,
         exp100Out,
         pointsOut,
         leaderEntityIdOut,
         hpPointsOut,
         meleePointsOut,
         rangedPointsOut,
         speedPointsOut,
         perkMaskOut,
         perkLevelsOut,
         secondaryRangedConfigOut,
         tertiaryRangedConfigOut,
         statusText
      );
   }

   private static void encodeRangedConfig(
      FriendlyByteBuf buf, LeaderExtraRangedAttackConfig config, LeaderExtraRangedAttackConfig.Slot slot
   ) {
      // A null config is replaced with the slot defaults, and clampFor runs before anything is
      // written, so only clamped values go on the wire.
      LeaderExtraRangedAttackConfig safe = config == null ? LeaderExtraRangedAttackConfig.defaultsFor(slot) : config.copy();
      safe.clampFor(slot);
      // A null fire mode is written as "SINGLE" with a 16-character limit, the same limit
      // decodeRangedConfig reads with.
      buf.m_130072_(safe.fireMode == null ? "SINGLE" : safe.fireMode, 16);
      buf.m_130130_(safe.shotCount);
      buf.m_130130_(safe.cooldownPercent);
      buf.m_130130_(safe.delayTicks);
      buf.m_130130_(safe.damagePercent);
      buf.m_130130_(safe.shotIntervalTicks);
      buf.m_130072_(safe.referenceUnitId == null ? "" : safe.referenceUnitId, 128);
      // The optional fields follow in a fixed order that decodeRangedConfig mirrors field by
      // field; reordering either side breaks every field that follows.
      writeOptionalFloat(buf, safe.rangedAttackRange);
      writeOptionalFloat(buf, safe.projectileSpeed);
      writeOptionalFloat(buf, safe.projectileSize);
      writeOptionalFloat(buf, safe.projectileLaunchOffsetX);
      writeOptionalFloat(buf, safe.projectileLaunchOffsetY);
      writeOptionalFloat(buf, safe.projectileLaunchOffsetZ);
      writeOptionalString(buf, safe.projectileShootSoundId, 128);
      writeOptionalFloat(buf, safe.projectileShootSoundVolume);
      writeOptionalFloat(buf, safe.projectileShootSoundPitch);
      writeOptionalFloat(buf, safe.projectileSpinYaw);
      writeOptionalFloat(buf, safe.projectileSpinPitch);
      writeOptionalFloat(buf, safe.projectileSpinRoll);
   }

   private static LeaderExtraRangedAttackConfig decodeRangedConfig(FriendlyByteBuf buf, LeaderExtraRangedAttackConfig.Slot slot) {
      // Decoding starts from the slot defaults and overwrites each field it reads; clampFor then
      // limits the received values.
      LeaderExtraRangedAttackConfig config = LeaderExtraRangedAttackConfig.defaultsFor(slot);
      config.fireMode = buf.m_130136_(16);
      config.shotCount = buf.m_130242_();
      config.cooldownPercent = buf.m_130242_();
      config.delayTicks = buf.m_130242_();
      config.damagePercent = buf.m_130242_();
      config.shotIntervalTicks = buf.m_130242_();
      config.referenceUnitId = buf.m_130136_(128);
      config.rangedAttackRange = readOptionalFloat(buf);
      config.projectileSpeed = readOptionalFloat(buf);
      config.projectileSize = readOptionalFloat(buf);
      config.projectileLaunchOffsetX = readOptionalFloat(buf);
      config.projectileLaunchOffsetY = readOptionalFloat(buf);
      config.projectileLaunchOffsetZ = readOptionalFloat(buf);
      config.projectileShootSoundId = readOptionalString(buf, 128);
      config.projectileShootSoundVolume = readOptionalFloat(buf);
      config.projectileShootSoundPitch = readOptionalFloat(buf);
      config.projectileSpinYaw = readOptionalFloat(buf);
      config.projectileSpinPitch = readOptionalFloat(buf);
      config.projectileSpinRoll = readOptionalFloat(buf);
      // Values arriving off the wire are clamped for the slot, so the constructor gets a config
      // that has already been clamped once.
      config.clampFor(slot);
      return config;
   }

   private static void writeOptionalFloat(FriendlyByteBuf buf, float value) {
      // A presence flag is written first, and the float follows only when hasFloatOverride accepts
      // the value; the reader uses the flag to decide whether a float follows.
      boolean present = LeaderExtraRangedAttackConfig.hasFloatOverride(value);
      buf.writeBoolean(present);
      if (present) {
         buf.writeFloat(value);
      }
   }

   // An absent value is returned as NaN
   private static float readOptionalFloat(FriendlyByteBuf buf) {
      // The flag has to be read before the float, which is only present when the flag is true.
      return buf.readBoolean() ? buf.readFloat() : Float.NaN;
   }

   private static void writeOptionalString(FriendlyByteBuf buf, String value, int maxLength) {
      // As with floats, a flag comes first and the string follows only when hasStringOverride
      // accepts the value.
      boolean present = LeaderExtraRangedAttackConfig.hasStringOverride(value);
      buf.writeBoolean(present);
      if (present) {
         buf.m_130072_(value, maxLength);
      }
   }

   private static String readOptionalString(FriendlyByteBuf buf, int maxLength) {
      if (!buf.readBoolean()) {
         return null;
      } else {
         // The value is trimmed, and a result that is empty after trimming becomes null; for
         // example "  " arrives as null.
         String value = buf.m_130136_(maxLength).trim();
         return value.isEmpty() ? null : value;
      }
   }

   /**
    * One perk id with its level; a null id becomes "" and a negative level becomes 0.
    */
   public static final class PerkLevelEntry {
      public final String perkId;
      public final int level;

      public PerkLevelEntry(String perkId, int level) {
         this.perkId = perkId == null ? "" : perkId;
         this.level = Math.max(0, level);
      }
   }

   /**
    * One row of the squad list; null names become "", so encode and the client always receive
    * non-null strings.
    */
   public static final class SquadEntry {
      public final long squadId;
      public final String displayName;
      public final String commanderName;
      public final boolean owner;

      public SquadEntry(long squadId, String displayName, String commanderName, boolean owner) {
         this.squadId = squadId;
         this.displayName = displayName == null ? "" : displayName;
         this.commanderName = commanderName == null ? "" : commanderName;
         this.owner = owner;
      }
   }
}
