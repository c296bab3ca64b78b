/*
 * Spends one leader-training point on a stat for a squad the sender owns. The packet carries a
 * squad id and a stat key of at most 16 characters. The handler normalizes the key and accepts
 * ownership from either the squad saved data or an existing training record. It then asks the
 * training saved data to spend the point. On success it refreshes bonuses on the first living
 * leader of that squad. After these checks it always replies with a LeaderPerkSyncPacket and a
 * status text.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class LeaderTrainingSpendPointPacket {
    private final long squadId;
    private final String statKey; // HP/MELEE/RANGED/SPEED

    public LeaderTrainingSpendPointPacket(long squadId, String statKey) {
        this.squadId = squadId;
        this.statKey = statKey;
    }

    public static void encode(LeaderTrainingSpendPointPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.squadId);
        // A null key is written as an empty string, which the handler rejects. Reading uses the
        // same 16-character limit.
        buf.m_130072_(msg.statKey == null ? "" : msg.statKey, 16);
    }

    public static LeaderTrainingSpendPointPacket decode(FriendlyByteBuf buf) {
        long squadId = buf.readLong();
        String statKey = buf.m_130136_(16);
        return new LeaderTrainingSpendPointPacket(squadId, statKey);
    }

    public static void handle(LeaderTrainingSpendPointPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!(player.m_9236_() instanceof ServerLevel level)) return;

            // Trimming and upper-casing let "hp" or " Speed " match. Any other key ends the
            // request with no reply.
            String key = msg.statKey == null ? "" : msg.statKey.trim().toUpperCase();
            if (!key.equals("HP") && !key.equals("MELEE") && !key.equals("RANGED") && !key.equals("SPEED")) return;

            long squadId = msg.squadId;
            // Squad id 0 is rejected with no reply.
            if (squadId == 0L) return;

            SquadSavedData squads = SquadSavedData.get(level);
            boolean owns = squads.isOwnedBy(squadId, player.m_20148_());
            // The training record is the fallback, so a player with a record for this squad may
            // spend points even when the squad data does not list them as owner.
            if (!owns) {
                LeaderTrainingSavedData data = LeaderTrainingSavedData.get(level);
                owns = data.get(player.m_20148_(), squadId) != null;
            }
            if (!owns) return;

            LeaderTrainingSavedData data = LeaderTrainingSavedData.get(level);
            boolean ok = data.trySpendPoint(player.m_20148_(), squadId, key);
            if (ok) {
                // Only the first matching living leader is refreshed; the loop breaks after it.
                for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, player.m_20148_())) {
                    if (!se.m_6084_() || !se.isSquadLeader() || se.getSquadId() != squadId) continue;
                    se.refreshLeaderTrainingBonuses();
                    break;
                }
            }
            // The reply is sent on failure too, so the client is updated either way. Any false
            // result from trySpendPoint is reported with the same "Not enough points" text.
            MobCrafterMod.PACKET_HANDLER.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    LeaderPerkSyncPacket.buildFor(level, player, squadId, ok ? "StatSpent" : "Not enough points")
            );
        });
        ctx.setPacketHandled(true);
    }
}
