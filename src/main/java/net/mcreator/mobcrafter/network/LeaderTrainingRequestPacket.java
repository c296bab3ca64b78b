/*
 * Answers a client's request for the training state of the squad the player stands near, changing
 * no record fields. It takes the nearest live owned unit in any squad within radius 16, then
 * checks separately whether that squad has a live owned leader. It fetches or creates the record
 * and replies with a LeaderTrainingSyncPacket built from the record's registered flag, the leader
 * check and the stored level, exp100 and points. With no unit nearby or no record, the all-false
 * reply with squad id 0 and level 1 is sent.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class LeaderTrainingRequestPacket {

    /**
     * Carries no data, so decode just builds a fresh instance.
     */
    public static void encode(LeaderTrainingRequestPacket msg, FriendlyByteBuf buf) {
    }

    public static LeaderTrainingRequestPacket decode(FriendlyByteBuf buf) {
        return new LeaderTrainingRequestPacket();
    }

    public static void handle(LeaderTrainingRequestPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!(player.m_9236_() instanceof ServerLevel level)) return;

            // Find ANY nearby squad unit the player owns (leader not required).
            StructureEntity anySquadUnit = findNearestOwnedSquadUnit(level, player);
            if (anySquadUnit == null) {
                MobCrafterMod.PACKET_HANDLER.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new LeaderTrainingSyncPacket(false, false, false, 0L, 1, 0L, 0, 0, 0, 0, 0)
                );
                return;
            }

            long squadId = anySquadUnit.getSquadId();
            // The leader search has no distance limit, so leaderAlive can be true while the
            // nearest unit is a plain member and the leader is far away.
            boolean leaderAlive = findOwnedSquadLeader(level, player, squadId) != null;

            LeaderTrainingSavedData data = LeaderTrainingSavedData.get(level);
            LeaderTrainingRecord rec = data.getOrCreate(player.m_20148_(), squadId);
            if (rec == null) {
                MobCrafterMod.PACKET_HANDLER.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new LeaderTrainingSyncPacket(false, false, false, 0L, 1, 0L, 0, 0, 0, 0, 0)
                );
                return;
            }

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
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Runs the same nearest-within-256 search as registration, without requiring a leader; units
     * with squad id 0 are still skipped.
     */
    private static StructureEntity findNearestOwnedSquadUnit(ServerLevel level, ServerPlayer player) {
        double radius = 16.0;
        double bestD2 = Double.MAX_VALUE;
        StructureEntity best = null;
        for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, player.m_20148_())) {
            if (!se.m_6084_() || se.getSquadId() == 0L) continue;
            double d2 = se.m_20280_(player);
            if (d2 <= radius * radius && d2 < bestD2) {
                bestD2 = d2;
                best = se;
            }
        }
        return best;
    }

    /**
     * Returns the first matching unit in index order rather than the nearest one, or null when
     * none passes.
     */
    private static StructureEntity findOwnedSquadLeader(ServerLevel level, ServerPlayer player, long squadId) {
        for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, player.m_20148_())) {
            if (!se.m_6084_() || !se.isSquadLeader() || se.getSquadId() != squadId) continue;
            return se;
        }
        return null;
    }
}
