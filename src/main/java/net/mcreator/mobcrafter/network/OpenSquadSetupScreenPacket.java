/*
 * Server-to-client message that opens the squad setup screen for one entity, carrying its squad
 * name, commander name and squad id. The buffer constructor and encode must keep the same field
 * order; decode only calls that constructor. handle queues the openSquadSetupScreen client handler
 * by name, which reads the values through the getters.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.util.ClientInvoke;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * 服务端 S2C：携带编队名称与指挥官名称，在客户端打开编队设定页。
 * The squad id rides along: it is a server field, so the client's copy of the entity can't give it.
 */
public class OpenSquadSetupScreenPacket {
    private final int entityId;
    private final String squadName;
    private final String commanderName;
    private final long squadId;

    public OpenSquadSetupScreenPacket(int entityId, String squadName, String commanderName, long squadId) {
        this.entityId = entityId;
        this.squadName = squadName;
        this.commanderName = commanderName;
        this.squadId = squadId;
    }

    /**
     * Fields are read in the order encode writes them: entity id, squad name, commander name,
     * squad id.
     */
    public OpenSquadSetupScreenPacket(FriendlyByteBuf buf) {
        this.entityId = buf.readInt();
        this.squadName = buf.m_130277_();
        this.commanderName = buf.m_130277_();
        this.squadId = buf.readLong();
    }

    public static void encode(OpenSquadSetupScreenPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        // A null name is written as an empty string, so the receiver never gets null but also
        // cannot tell null from empty.
        buf.m_130070_(msg.squadName != null ? msg.squadName : "");
        buf.m_130070_(msg.commanderName != null ? msg.commanderName : "");
        buf.writeLong(msg.squadId);
    }

    public static OpenSquadSetupScreenPacket decode(FriendlyByteBuf buf) {
        return new OpenSquadSetupScreenPacket(buf);
    }

    public static void handle(OpenSquadSetupScreenPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> ClientInvoke.invokeOnClient(
                "net.mcreator.mobcrafter.client.network.ClientPacketHandlers",
                "openSquadSetupScreen", msg));
        // Marked handled immediately; the screen opens only when the queued work runs.
        ctx.setPacketHandled(true);
    }

    /**
     * The fields are private and final, so these getters are the only way other classes can read
     * them.
     */
    public int getEntityId() { return entityId; }
    public String getSquadName() { return squadName; }
    public String getCommanderName() { return commanderName; }
    public long getSquadId() { return squadId; }
}
