/*
 * Handles a client request to buy one level of a leader perk for a squad. The packet carries a
 * squad id and a perk id. handle runs the work on the server queue and resolves the perk. It then
 * checks that the sender owns the squad, and validates max level, leader level, prerequisite and
 * points in that order, stopping at the first failure. Once a sender and server level are found,
 * each outcome replies with a LeaderPerkSyncPacket for the same squad, carrying a status text. A
 * purchase spends points, raises the perk level, sets the perk's bit in the mask and refreshes the
 * first matching live squad leader unit.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class LeaderPerkBuyPacket {
    private final long squadId;
    private final String perkId;

    public LeaderPerkBuyPacket(long squadId, String perkId) {
        this.squadId = squadId;
        this.perkId = perkId;
    }

    public static void encode(LeaderPerkBuyPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.squadId);
        // A null perk id goes out as the empty string, and 64 is passed as the length limit;
        // decode reads with the same limit, so both sides must keep it in step.
        buf.m_130072_(msg.perkId == null ? "" : msg.perkId, 64);
    }

    public static LeaderPerkBuyPacket decode(FriendlyByteBuf buf) {
        long squadId = buf.readLong();
        String perkId = buf.m_130136_(64);
        return new LeaderPerkBuyPacket(squadId, perkId);
    }

    public static void handle(LeaderPerkBuyPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // enqueueWork runs the body on the server's main thread, so saved data and entities are
        // touched outside the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null)
                return;
            Level currentLevel = player.m_9236_();
            if (!(currentLevel instanceof ServerLevel level))
                return;

            LeaderPerk perk = LeaderPerk.fromId(msg.perkId);
            // A squad id of 0 counts as no squad. An unknown or empty perk id makes fromId return
            // null, and both cases get the "Invalid perk" reply.
            if (perk == null || msg.squadId == 0L) {
                MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                        LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "Invalid perk"));
                return;
            }

            // Ownership check
            SquadSavedData squads = SquadSavedData.get(level);
            boolean owns = squads.isOwnedBy(msg.squadId, player.m_20148_());
            if (!owns) {
                // Ownership passes either through the squad registry or, failing that, through an
                // existing training record for this player and squad.
                owns = LeaderTrainingSavedData.get(level).get(player.m_20148_(), msg.squadId) != null;
            }

            if (!owns) {
                MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                        LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "Not your squad"));
                return;
            }

            LeaderTrainingSavedData data = LeaderTrainingSavedData.get(level);
            // The result is still checked for null below; on null the purchase ends with a "No
            // training record" reply.
            LeaderTrainingRecord rec = data.getOrCreate(player.m_20148_(), msg.squadId);
            if (rec == null) {
                MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                        LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "No training record"));
                return;
            }

            // Negative stored values are clamped before any level or point is read, so the checks
            // below never compare against negative numbers.
            rec.clampNonNegative();

            int currentLv = rec.getPerkLevel(perk);
            // The clamped value is also the base for the new level, so a stored level above the
            // perk's range cannot be pushed further up.
            currentLv = perk.clampLevel(currentLv);

            // Example: with maxLevel 3, a current level of 3 is rejected here, while a current
            // level of 2 goes on and would become 3.
            if (currentLv >= perk.maxLevel) {
                MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                        LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "Max level"));
                return;
            }

            // Validate: leader level requirement
            if (rec.level < perk.requiredLevel) {
                MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                        LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "Level too low"));
                return;
            }

            // Validate: prerequisite (requires at least level 1 of prerequisite)
            if (perk.prerequisiteId != null && !perk.prerequisiteId.isBlank()) {
                LeaderPerk pre = LeaderPerk.fromId(perk.prerequisiteId);
                // A prerequisite id that fromId cannot resolve is skipped rather than rejected;
                // only a known prerequisite at level 0 or below blocks the buy.
                if (pre != null && rec.getPerkLevel(pre) <= 0) {
                    MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                            LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "Prerequisite missing"));
                    return;
                }
            }

            // Validate: points
            if (rec.unspentPoints < perk.costPoints) {
                // Example: 2 unspent points against a cost of 3 is rejected; 3 against 3 passes
                // and leaves 0.
                MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                        LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "Not enough points"));
                return;
            }

            // Purchase
            rec.unspentPoints -= perk.costPoints;
            // The points are deducted before the level is raised; both changes, and the mask bit
            // below, are made before m_77762_ is called on data.
            rec.setPerkLevel(perk, currentLv + 1);
            rec.perkMask |= perk.bit();
            data.m_77762_();

            // Live-apply to existing unit if present
            for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level,
                    player.m_20148_())) {
                // Units failing m_6084_, units in another squad and units that are not the leader
                // are skipped.
                if (!se.m_6084_())
                    continue;
                if (se.getSquadId() != msg.squadId)
                    continue;
                if (!se.isSquadLeader())
                    continue;
                se.refreshLeaderTrainingBonuses();
                // Only the first matching leader is refreshed; any later matches in the list are
                // not visited.
                break;
            }

            MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                    LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "Purchased"));
        });
        // This is set right away, outside the queued body, so the packet is marked handled before
        // the purchase runs.
        ctx.setPacketHandled(true);
    }
}
