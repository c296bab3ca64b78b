package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.event.StructureEntityMountHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: a right-click in the air with an empty hand, which the game tells the server
 * nothing of. The server runs the look-based mount for that hand.
 */
public class MountLookRequestPacket {
    public final InteractionHand hand;

    public MountLookRequestPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public static void encode(MountLookRequestPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.hand == InteractionHand.OFF_HAND);
    }

    public static MountLookRequestPacket decode(FriendlyByteBuf buf) {
        return new MountLookRequestPacket(buf.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    public static void handle(MountLookRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null)
                StructureEntityMountHandler.onRightClickItem(new PlayerInteractEvent.RightClickItem(player, msg.hand));
        });
        context.setPacketHandled(true);
    }
}
