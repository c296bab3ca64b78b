/*
 * Carries a set of UUIDs from server to client and, on the client thread, hands it to
 * WarDeclarationClientState as the declared set. On the wire this is an int count followed by that
 * many UUIDs.
 */
package net.mcreator.mobcrafter.network;

import java.util.UUID;

import net.mcreator.mobcrafter.client.WarDeclarationClientState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client：同步当前玩家的宣战列表。
 */
public class WarDeclarationSyncPacket {

    private final java.util.Set<UUID> declared;

    public WarDeclarationSyncPacket(java.util.Set<UUID> declared) {
        // Stores an immutable copy, so later changes to the caller's set do not reach the packet.
        // Null becomes an empty set, while Set.copyOf throws on null elements.
        this.declared = declared == null ? java.util.Set.of() : java.util.Set.copyOf(declared);
    }

    public static void encode(WarDeclarationSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.declared.size());
        for (UUID u : msg.declared) {
            buf.m_130077_(u);
        }
    }

    public static WarDeclarationSyncPacket decode(FriendlyByteBuf buf) {
        int n = buf.readInt();
        // The count read from the wire is clamped to 0..1024 before reading. A negative count
        // reads nothing, and a count of 5000 reads only the first 1024 UUIDs.
        if (n < 0) n = 0;
        if (n > 1024) n = 1024;
        java.util.Set<UUID> set = new java.util.HashSet<>();
        // Duplicate UUIDs collapse in the HashSet, so the set can end up with fewer than n
        // entries.
        for (int i = 0; i < n; i++) {
            set.add(buf.m_130259_());
        }
        return new WarDeclarationSyncPacket(set);
    }

    public static void handle(WarDeclarationSyncPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // clientApply runs later on the receiving client's main thread through enqueueWork.
        ctx.enqueueWork(() -> clientApply(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void clientApply(WarDeclarationSyncPacket msg) {
        WarDeclarationClientState.setDeclared(msg.declared);
    }
}
