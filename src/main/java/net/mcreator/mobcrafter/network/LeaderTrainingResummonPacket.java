/*
 * Restores a squad's registered leader on the server when the client asks. The handler finds the
 * nearest living owned squad unit within 16 blocks to learn the squad id and reads the player's
 * training record for that squad. It stops if a living leader already exists. Otherwise it loads
 * the registered unit from disk, checks summon permission, takes the item cost outside creative
 * mode and summons near that unit. The cost is given back if summoning throws or returns null. On
 * success the new entity is bound as leader, followers within 64 blocks are pointed at it, and a
 * LeaderTrainingSyncPacket goes back to the player.
 */
package net.mcreator.mobcrafter.network;

import java.io.IOException;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitCostCalculator;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class LeaderTrainingResummonPacket {
    /**
     * The packet has no fields, so encoding writes nothing and decoding just builds a new
     * instance; every input comes from the sender's state on the server.
     */
    public static void encode(LeaderTrainingResummonPacket msg, FriendlyByteBuf buf) {}
    public static LeaderTrainingResummonPacket decode(FriendlyByteBuf buf) { return new LeaderTrainingResummonPacket(); }

    public static void handle(LeaderTrainingResummonPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The work is queued because it reads saved data, changes the inventory and spawns an
        // entity. The handler marks the packet handled and returns before this task runs.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!(player.m_9236_() instanceof ServerLevel level)) return;

            // Resolve squadId from nearby owned squad unit
            StructureEntity anySquadUnit = findNearestOwnedSquadUnit(level, player);
            // Without a nearby squad unit there is no squad id to act on, so the player gets a
            // message and nothing else happens.
            if (anySquadUnit == null) { player.m_5661_(Component.m_237113_("近くに分隊ユニットがいません"), true); return; }
            // The squad comes from that unit, so the player must stand within 16 blocks of a
            // living unit that already has a non-zero squad id.
            long squadId = anySquadUnit.getSquadId();

            LeaderTrainingSavedData data = LeaderTrainingSavedData.get(level);
            LeaderTrainingRecord rec = data.get(player.m_20148_(), squadId);
            // A record counts only when it exists, is flagged registered and names a non-empty
            // unit id; otherwise the handler stops before any cost is taken.
            if (rec == null || !rec.registered || rec.registeredUnitId == null || rec.registeredUnitId.isEmpty()) {
                player.m_5661_(Component.m_237113_("この分隊長は未登録です"), true);
                return;
            }

            StructureEntity existingLeader = findOwnedSquadLeader(level, player, squadId);
            // An existing leader blocks the resummon, but the client is still synced with
            // leaderAlive true so its view matches the leader that is present.
            if (existingLeader != null) {
                player.m_5661_(Component.m_237113_("分隊長は既にいます"), true);
                sync(player, squadId, true, true, rec);
                return;
            }

            UnitData unit;
            try {
                // A failed load throws IOException; the handler logs it and replies before
                // anything is charged.
                unit = UnitConfigLoader.loadUnitFromDisk(rec.registeredUnitId);
            } catch (IOException e) {
                MobCrafterMod.LOGGER.error("Failed to load registered leader unit {}", rec.registeredUnitId, e);
                player.m_5661_(Component.m_237113_("登録ユニットの読み込みに失敗しました"), true);
                return;
            }
            // Permission is checked before payment, so a refused player loses nothing.
            if (!UnitAccess.canSummon(player, unit)) {
                player.m_5661_(Component.m_237113_("再召喚の権限がありません"), true);
                return;
            }

            boolean isCreative = player.m_7500_();
            int cost = UnitCostCalculator.getFinalSummonCostEmeralds(unit);
            // Outside creative mode a cost of zero or less is raised to 1, so every survival
            // resummon costs at least one item; a calculator result of 0 becomes 1.
            if (!isCreative && cost <= 0) cost = 1;

            if (!isCreative && cost > 0) {
                Inventory inv = player.m_150109_();
                // consumeEmeralds removes items only when the full amount is present, so a failed
                // check leaves the inventory as it was.
                if (!consumeEmeralds(inv, cost)) {
                    player.m_5661_(Component.m_237113_("エメラルドが足りません: " + cost), true);
                    return;
                }
            }

            StructureEntity entity;
            try {
                // The spawn search is centred on the anchor unit's block position, not on the
                // player.
                BlockPos origin = findResummonOrigin(level, anySquadUnit.m_20183_());
                entity = MobCrafterAPI.summonUnit(level, origin, unit, player.m_20148_());
            } catch (Exception e) {
                MobCrafterMod.LOGGER.error("Failed to resummon leader unit {}", unit.id, e);
                if (!isCreative && cost > 0) ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(Items.f_42616_, cost));
                player.m_5661_(Component.m_237113_("再召喚に失敗しました"), true);
                return;
            }
            // A null result is handled like a thrown failure: refund, then message.
            if (entity == null) {
                if (!isCreative && cost > 0) ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(Items.f_42616_, cost));
                player.m_5661_(Component.m_237113_("再召喚に失敗しました"), true);
                return;
            }

            // Bind squad + leadership
            entity.setSquadId(squadId);
            // The leader gets role 0, while the follower scan below matches role 1. The entity
            // also records its own UUID as its commander UUID.
            entity.setSquadRole((byte) 0);
            entity.setCommander(true);
            entity.setCommanderUUID(entity.m_20148_());
            entity.setCurrentCommand("follow");
            // This refresh comes after the squad id and commander flags are set, so any squad or
            // leader state it reads already has the new values.
            entity.refreshLeaderTrainingBonuses();

            // Apply nameplate label from squad + registered commander name
            applySquadLabel(level, player, entity, squadId, unit);

            // Attach nearby members to the resummoned leader.
            for (StructureEntity se : level.m_6443_(
                    StructureEntity.class,
                    entity.m_20191_().m_82400_(64.0),
                    e -> e.m_6084_()
                            && e.getSquadId() == squadId
                            && e.getSquadRole() == (byte) 1
                            && e.getOwnerUUID() != null
                            && e.getOwnerUUID().equals(player.m_20148_())
            )) {
                // Only living units in the same squad with role 1 and the same owner, inside the
                // leader's box grown by 64 blocks, are repointed. Followers farther away keep
                // their old commander UUID.
                se.setCommanderUUID(entity.m_20148_());
            }

            // Face the player's direction, offset by the unit's front yaw
            float finalYaw = player.m_146908_() + unit.frontYaw;
            // Player yaw 90 with frontYaw -90 gives 0. The same value goes through both setters.
            entity.m_146922_(finalYaw);
            entity.m_5616_(finalYaw);

            if (isCreative) {
                player.m_5661_(Component.m_237113_("再召喚（Creative: 無料）"), true);
            } else {
                player.m_5661_(Component.m_237113_("再召喚コスト: " + cost), true);
            }
            // After a successful summon leaderAlive is reported as true.
            sync(player, squadId, true, false, rec);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Builds the nameplate from saved squad data. The squad name and commander name are trimmed,
     * and a blank commander name falls back to the unit's trimmed display name. The label is
     * "squad / name", either part alone, or nothing when both are blank; squad "Alpha", no
     * commander name and unit "Knight" give "Alpha / Knight".
     */
    private static void applySquadLabel(ServerLevel level, ServerPlayer player, StructureEntity unitEntity, long squadId, UnitData unitData) {
        // A zero squad id returns before the saved-data updates at the end, so neither the alive
        // flag nor the commander entity is recorded.
        if (level == null || player == null || unitEntity == null || squadId == 0L) {
            return;
        }
        SquadSavedData squads = SquadSavedData.get(level);
        SquadRecord record = squads.get(squadId);
        String squadName = record != null && record.squadName != null ? record.squadName.trim() : "";
        String commanderName = record != null && record.commanderName != null ? record.commanderName.trim() : "";

        String displayName = "";
        if (!commanderName.isEmpty()) {
            displayName = commanderName;
        } else if (unitData != null && unitData.displayName != null && !unitData.displayName.trim().isEmpty()) {
            displayName = unitData.displayName.trim();
        }

        String label = null;
        if (!squadName.isEmpty() && !displayName.isEmpty()) {
            label = squadName + " / " + displayName;
        } else if (!squadName.isEmpty()) {
            label = squadName;
        } else if (!displayName.isEmpty()) {
            label = displayName;
        }

        if (label != null && !label.isEmpty()) {
            unitEntity.m_6593_(Component.m_237113_(label));
            unitEntity.m_20340_(true);
        } else {
            // With no label the custom name is set to null and its visibility turned off, which
            // clears any earlier name.
            unitEntity.m_6593_(null);
            unitEntity.m_20340_(false);
        }

        // Runs whether or not a label was set. The leader joined the level before it got its squad,
        // so it is marked alive here, as the join handler marks a leader that joins with one.
        squads.trySetLeaderAlive(squadId, player.m_20148_(), true);
        // Stores the new entity's UUID as the squad's commander entity under this owner.
        squads.trySetCommanderEntity(squadId, player.m_20148_(), unitEntity.m_20148_());
    }

    /**
     * Sends the record's level, exp100, unspent points and four stat allocations to this player
     * only, always with hasData true. leaderAlive is chosen by the caller.
     */
    private static void sync(ServerPlayer player, long squadId, boolean leaderAlive, boolean leaderNearby, LeaderTrainingRecord rec) {
        if (player == null || rec == null) return;
        MobCrafterMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> player),
                new LeaderTrainingSyncPacket(
                        true,
                        rec.registered,
                        leaderAlive,
                        squadId,
                        rec.level,
                        rec.exp100,
                        rec.unspentPoints,
                        rec.hpPoints,
                        rec.meleePoints,
                        rec.rangedPoints,
                        rec.speedPoints
                )
        );
    }

    /**
     * Only the player's owned units from the index are scanned. A unit qualifies when it is alive,
     * has a non-zero squad and lies within 16 blocks, compared as squared distance against 256. On
     * a tie the earlier unit is kept, because only a strictly smaller distance replaces the best.
     */
    private static StructureEntity findNearestOwnedSquadUnit(ServerLevel level, ServerPlayer player) {
        double radius = 16.0;
        double bestD2 = Double.MAX_VALUE;
        StructureEntity best = null;
        for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, player.m_20148_())) {
            if (!se.m_6084_() || se.getSquadId() == 0L) continue;
            double d2 = se.m_20280_(player);
            if (d2 > radius * radius) continue;
            if (d2 < bestD2) {
                bestD2 = d2;
                best = se;
            }
        }
        return best;
    }

    /**
     * Returns the first living owned unit, in index order, that reports itself as leader of the
     * given squad, or null.
     */
    private static StructureEntity findOwnedSquadLeader(ServerLevel level, ServerPlayer player, long squadId) {
        for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, player.m_20148_())) {
            if (!se.m_6084_() || !se.isSquadLeader() || se.getSquadId() != squadId) continue;
            return se;
        }
        return null;
    }

    /**
     * Tries a 7 by 7 grid of columns around the anchor using offsets 0, 1, -1, 2, -2, 3, -3,
     * nearest first on each axis. dx is the outer loop, so every dz for dx 0 is tried before dx 1;
     * (0, -3) comes before (1, 0). Each column uses the heightmap top that ignores leaves and
     * accepts the first ground that meets the check below.
     */
    private static BlockPos findResummonOrigin(ServerLevel level, BlockPos anchor) {
        // Null input returns a fixed constant position instead of throwing.
        if (level == null || anchor == null) return BlockPos.f_121853_;
        int baseX = anchor.m_123341_();
        int baseZ = anchor.m_123343_();
        int[] offsets = new int[]{0, 1, -1, 2, -2, 3, -3};
        for (int dx : offsets) {
            for (int dz : offsets) {
                int x = baseX + dx;
                int z = baseZ + dz;
                BlockPos top = level.m_5452_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(x, anchor.m_123342_(), z)
                );
                BlockPos ground = top.m_7495_();
                // Need solid ground, and at least 2 empty blocks above ground.
                if (!level.m_8055_(ground).m_60795_()
                        && level.m_8055_(ground.m_7494_()).m_60795_()
                        && level.m_8055_(ground.m_6630_(2)).m_60795_()) {
                    return ground.m_7494_();
                }
            }
        }
        // When no column passes, the heightmap top at the anchor itself is used without the ground
        // check.
        BlockPos top = level.m_5452_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                anchor
        );
        return top;
    }

    /**
     * The first pass only counts matching stacks, stops once the total covers the amount, and
     * returns false with nothing removed if it falls short. The second pass removes from slots in
     * index order until the amount is met. Stacks of 3 and 10 with an amount of 5 lose all 3 from
     * the first slot and 2 from the second.
     */
    private static boolean consumeEmeralds(Inventory inv, int amount) {
        // An amount of zero or less succeeds without touching the inventory.
        if (amount <= 0) return true;
        int total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(Items.f_42616_)) {
                total += inv.m_8020_(i).m_41613_();
                if (total >= amount) break;
            }
        }
        if (total < amount) return false;
        int remaining = amount;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (!inv.m_8020_(i).m_150930_(Items.f_42616_)) continue;
            int stackCount = inv.m_8020_(i).m_41613_();
            if (stackCount <= 0) continue;
            int toRemove = Math.min(stackCount, remaining);
            inv.m_7407_(i, toRemove);
            remaining -= toRemove;
            if (remaining <= 0) return true;
        }
        return true;
    }
}
