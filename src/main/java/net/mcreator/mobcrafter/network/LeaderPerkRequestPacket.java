/*
 * Answers a client request for leader perk state for one selected squad. On the server queue it
 * applies two rate limits, then sends a LeaderPerkSyncPacket with an empty status. If that packet
 * resolved a nonzero squad id, it also sends that squad's leader abilities, filtered against the
 * record's perk levels, over a separate editor channel.
 */
package net.mcreator.mobcrafter.network;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.training.LeaderAbilityUnlocks;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class LeaderPerkRequestPacket {
    private final long selectedSquadId;

    public LeaderPerkRequestPacket(long selectedSquadId) {
        this.selectedSquadId = selectedSquadId;
    }

    public static void encode(LeaderPerkRequestPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.selectedSquadId);
    }

    public static LeaderPerkRequestPacket decode(FriendlyByteBuf buf) {
        return new LeaderPerkRequestPacket(buf.readLong());
    }

    public static void handle(LeaderPerkRequestPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null)
                return;
            Level currentLevel = player.m_9236_();
            if (!(currentLevel instanceof ServerLevel level))
                return;
            // The shared key is checked first, with 100L; only if it allows does the per-squad
            // key, with 250L, get checked. A denied request gets no reply at all.
            if (!net.mcreator.mobcrafter.network.RequestRateLimiter.allow(player, "leaderperk:any", 100L))
                return;
            if (!net.mcreator.mobcrafter.network.RequestRateLimiter.allow(player,
                    "leaderperk:" + msg.selectedSquadId, 250L))
                return;

            LeaderPerkSyncPacket payload = LeaderPerkSyncPacket.buildFor(level, player, msg.selectedSquadId, "");
            MobCrafterMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), payload);

            // The squad id resolved by buildFor is used from here on instead of the requested one,
            // so the ability sync matches the squad the perk sync reported.
            long resolvedSquadId = payload.getSelectedSquadId();
            if (resolvedSquadId != 0L) {
                LeaderTrainingRecord rec = LeaderTrainingSavedData.get(level).get(player.m_20148_(), resolvedSquadId);
                // A missing record or null ability list yields an empty list, so the client still
                // gets an ability packet for the resolved squad.
                List<AbilityData> abilities = rec != null && rec.specialAbilities != null
                        ? LeaderAbilityUnlocks.sanitizeLeaderAbilities(rec.specialAbilities, rec.perkLevels)
                        : Collections.emptyList();
                MobCrafterEditorNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new LeaderAbilitiesSyncPacket(resolvedSquadId, abilities));
            }
        });
        // The packet is marked handled at once, outside the queued work, whether or not the rate
        // limits later allow a reply.
        ctx.setPacketHandled(true);
    }
}
