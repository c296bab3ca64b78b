/*
 * Registers the nearest owned squad leader within radius 16 as the player's training leader for
 * its squad, when a client asks. The packet carries no data. handle finds the leader, fetches or
 * creates the training record, sets registered and registeredUnitId, and replies with a
 * LeaderTrainingSyncPacket holding the record's level, exp100 and point fields. When no leader
 * qualifies or no record is available, the reply is the all-false sync packet with squad id 0 and
 * level 1.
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

public class LeaderTrainingRegisterPacket {

    /**
     * No fields are written, so decode just builds a fresh instance.
     */
    public static void encode(LeaderTrainingRegisterPacket msg, FriendlyByteBuf buf) {
    }

    public static LeaderTrainingRegisterPacket decode(FriendlyByteBuf buf) {
        return new LeaderTrainingRegisterPacket();
    }

    public static void handle(LeaderTrainingRegisterPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!(player.m_9236_() instanceof ServerLevel level)) return;

            StructureEntity leader = findNearestSquadLeader(level, player);
            // With no qualifying leader the empty-state sync is sent and no record is touched.
            if (leader == null) {
                MobCrafterMod.PACKET_HANDLER.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new LeaderTrainingSyncPacket(false, false, false, 0L, 1, 0L, 0, 0, 0, 0, 0)
                );
                return;
            }

            long squadId = leader.getSquadId();
            LeaderTrainingSavedData data = LeaderTrainingSavedData.get(level);
            // May create a record for this player and squad.
            LeaderTrainingRecord rec = data.getOrCreate(player.m_20148_(), squadId);
            if (rec == null) {
                MobCrafterMod.PACKET_HANDLER.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new LeaderTrainingSyncPacket(false, false, false, 0L, 1, 0L, 0, 0, 0, 0, 0)
                );
                return;
            }

            // All three leading flags of the reply are true, since a leader was just found and
            // registered.
            rec.registered = true;
            rec.registeredUnitId = leader.getUnitId();
            data.m_77762_();

            MobCrafterMod.PACKET_HANDLER.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new LeaderTrainingSyncPacket(
                            true,
                            true,
                            true,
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
     * Scans only units from UnitEntityIndex.getOwnedUnits for this player, skipping those failing
     * m_6084_(), those that are not leaders and those with squad id 0. d2 is compared with radius
     * squared, 256, so a unit at d2 = 200 qualifies and one at 300 does not. Among qualifiers the
     * smallest d2 wins, and on a tie the first one seen is kept.
     */
    private static StructureEntity findNearestSquadLeader(ServerLevel level, ServerPlayer player) {
        double radius = 16.0;
        double bestD2 = Double.MAX_VALUE;
        StructureEntity best = null;
        for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, player.m_20148_())) {
            if (!se.m_6084_() || !se.isSquadLeader() || se.getSquadId() == 0L) continue;
            double d2 = se.m_20280_(player);
            if (d2 <= radius * radius && d2 < bestD2) {
                bestD2 = d2;
                best = se;
            }
        }
        return best;
    }
}
