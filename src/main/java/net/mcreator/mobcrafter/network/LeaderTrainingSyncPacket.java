/*
 * Carries a snapshot of a squad leader's training state from the server and copies it into the
 * static fields of LeaderTrainingClientState. Encode and decode must keep the same field order:
 * three booleans, the squad id, level, exp100, then unspent points and the HP, melee, ranged and
 * speed allocations. When hasData is false the client state is cleared and the other values are
 * ignored.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.client.LeaderTrainingClientState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class LeaderTrainingSyncPacket {
    private final boolean hasData;
    private final boolean registered;
    private final boolean leaderAlive;
    private final long squadId;
    private final int level;
    private final long exp100;
    private final int unspent;
    private final int hp;
    private final int melee;
    private final int ranged;
    private final int speed;

    public LeaderTrainingSyncPacket(
            boolean hasData,
            boolean registered,
            boolean leaderAlive,
            long squadId,
            int level,
            long exp100,
            int unspent,
            int hp,
            int melee,
            int ranged,
            int speed
    ) {
        this.hasData = hasData;
        this.registered = registered;
        this.leaderAlive = leaderAlive;
        this.squadId = squadId;
        this.level = level;
        this.exp100 = exp100;
        this.unspent = unspent;
        this.hp = hp;
        this.melee = melee;
        this.ranged = ranged;
        this.speed = speed;
    }

    /**
     * Every field has a fixed width: 3 booleans, 2 longs and 6 ints make 3 + 16 + 24 = 43 bytes
     * per message.
     */
    public static void encode(LeaderTrainingSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.hasData);
        buf.writeBoolean(msg.registered);
        buf.writeBoolean(msg.leaderAlive);
        buf.writeLong(msg.squadId);
        buf.writeInt(msg.level);
        buf.writeLong(msg.exp100);
        buf.writeInt(msg.unspent);
        buf.writeInt(msg.hp);
        buf.writeInt(msg.melee);
        buf.writeInt(msg.ranged);
        buf.writeInt(msg.speed);
    }

    /**
     * Reads in exactly the order encode writes; reordering either side shifts every later field.
     */
    public static LeaderTrainingSyncPacket decode(FriendlyByteBuf buf) {
        boolean has = buf.readBoolean();
        boolean registered = buf.readBoolean();
        boolean leaderAlive = buf.readBoolean();
        long squadId = buf.readLong();
        int level = buf.readInt();
        long exp100 = buf.readLong();
        int unspent = buf.readInt();
        int hp = buf.readInt();
        int melee = buf.readInt();
        int ranged = buf.readInt();
        int speed = buf.readInt();
        return new LeaderTrainingSyncPacket(has, registered, leaderAlive, squadId, level, exp100, unspent, hp, melee, ranged, speed);
    }

    public static void handle(LeaderTrainingSyncPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The copy is queued, so the static client state changes inside the queued task rather
        // than in the handler call itself.
        ctx.enqueueWork(() -> {
            // A false flag clears the whole client state; the numeric fields of such a message are
            // never read.
            if (!msg.hasData) {
                LeaderTrainingClientState.clear();
                return;
            }
            // hasData is set to true instead of copied, because this line is reached only when the
            // message's flag is true.
            LeaderTrainingClientState.hasData = true;
            LeaderTrainingClientState.registered = msg.registered;
            LeaderTrainingClientState.leaderAlive = msg.leaderAlive;
            LeaderTrainingClientState.squadId = msg.squadId;
            LeaderTrainingClientState.level = msg.level;
            LeaderTrainingClientState.exp100 = msg.exp100;
            LeaderTrainingClientState.unspent = msg.unspent;
            LeaderTrainingClientState.hp = msg.hp;
            LeaderTrainingClientState.melee = msg.melee;
            LeaderTrainingClientState.ranged = msg.ranged;
            LeaderTrainingClientState.speed = msg.speed;
        });
        ctx.setPacketHandled(true);
    }
}
