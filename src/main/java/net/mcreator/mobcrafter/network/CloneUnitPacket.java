/*
 * Carries a unit id to the server, where the sending player is charged two emeralds and the named
 * unit is summoned through MobCrafterAPI. decode must read back the single string that encode
 * writes. If summoning throws IOException, the emeralds are handed back.
 */
package net.mcreator.mobcrafter.network;

import java.io.IOException;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.items.ItemHandlerHelper;

public class CloneUnitPacket {
    private final String unitId;
    public CloneUnitPacket(String unitId) { this.unitId = unitId; }
    public static void encode(CloneUnitPacket msg, FriendlyByteBuf buf) { buf.m_130070_(msg.unitId); }
    public static CloneUnitPacket decode(FriendlyByteBuf buf) { return new CloneUnitPacket(buf.m_130277_()); }
    public static void handle(CloneUnitPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The work is queued rather than run inline, so inventory changes happen on the main
        // server thread, not the network thread.
        ctx.enqueueWork(() -> {
            Player player = ctx.getSender(); if (player == null) return;
            ServerLevel level = (ServerLevel) player.m_9236_();
            // toRemove counts down as stacks are drained, and the second loop stops once it
            // reaches zero.
            int required = 2, toRemove = required;
            // Check the emerald count first so nothing is taken when the player cannot pay
            int available = 0;
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() == Items.f_42616_) available += stack.m_41613_();
            }
            if (available < required) { player.m_5661_(Component.m_237113_("エメラルドが足りません（クローンには " + required + " 個必要です）"), false); return; }
            for (int i = 0; i < player.m_150109_().m_6643_() && toRemove > 0; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                // Takes at most what is still owed from each stack; for example, stacks of 1 and 5
                // lose 1 and then 1.
                if (stack.m_41720_() == Items.f_42616_) { int r = Math.min(stack.m_41613_(), toRemove); stack.m_41774_(r); toRemove -= r; }
            }
            try { MobCrafterAPI.summonNamedUnit(level, player, msg.unitId); }
            catch (IOException e) {
                // The full cost is refunded, since the removal loop has already taken all of it.
                ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(Items.f_42616_, required));
                player.m_5661_(Component.m_237113_("クローンに失敗しました"), false);
            }
        });
        ctx.setPacketHandled(true);
    }
}
