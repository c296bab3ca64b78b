/*
 * Sends a unit command from client to server, where it is applied to the sender's units within 16
 * blocks and to ownerless units near the sender. Commands outside a fixed allow-list are dropped
 * without a reply. Otherwise the sender gets a chat message with the number of units changed, or a
 * notice that none could be controlled. A UUID set makes sure a unit reached by both passes is
 * counted once.
 */
package net.mcreator.mobcrafter.network;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.security.UnitCommandAuth;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to set a command for nearby owned units around the player.
 * Unknown or empty commands are ignored.
 */
public class CommandUnitPacket {
    private final String command; // e.g. "hold", "follow", "follow_aggressive", "stay", "guard", "patrol", etc.

    public CommandUnitPacket(String command) {
        this.command = command;
    }

    public static void encode(CommandUnitPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.command);
    }

    public static CommandUnitPacket decode(FriendlyByteBuf buf) {
        // Decoding limits the command to 32 characters.
        return new CommandUnitPacket(buf.m_130136_(32));
    }

    public static void handle(CommandUnitPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
                    ServerPlayer player = ctx.getSender();
                    if (player == null) return;
                    Level playerLevel = player.m_9236_();
                    if (!(playerLevel instanceof ServerLevel level)) return;
                    // Rate limit per player to avoid spam
                    if (!MobCrafterRateLimiter.allow(level, "command", player.m_20148_(), MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.get()))
                        return;

                    // A null command becomes empty and surrounding whitespace is trimmed. So "
                    // hold " is accepted, but "HOLD" is not, because the allow-list lookup is
                    // case-sensitive.
                    String cmd = msg.command == null ? "" : msg.command.trim();
                    // Allow-list known commands to avoid arbitrary strings
                    java.util.Set<String> allowed = java.util.Set.of(
                            "follow", "follow_aggressive", "stay", "guard", "patrol", "hold", "retreat", "attack_move");
                    if (!allowed.contains(cmd)) return; // ignore unknown command silently
                    // Apply command within radius to same-owner StructureEntity units, plus nearby ownerless
                    double radius = 16D;
                    int affected = 0;
                    Set<UUID> appliedUnits = new HashSet<>();
                    final double r2 = radius * radius;
                    for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, player.m_20148_())) {
                        if (se.m_20280_(player) > r2) continue;
                        // Ownership alone is not enough; UnitCommandAuth.canControl must also
                        // approve each unit.
                        if (!UnitCommandAuth.canControl(player, se)) continue;
                        se.setCommand(cmd);
                        // Only a UUID seen for the first time raises the count.
                        if (appliedUnits.add(se.m_20148_())) affected++;
                    }
                    // Also command nearby ownerless units
                    net.minecraft.world.phys.AABB box = player.m_20191_().m_82400_(radius);
                    for (StructureEntity se : level.m_6443_(StructureEntity.class, box,
                            e -> e != null && e.getOwnerUUID() == null)) {
                        if (!UnitCommandAuth.canControl(player, se)) continue;
                        se.setCommand(cmd);
                        if (appliedUnits.add(se.m_20148_())) affected++;
                    }
                    // The success message is built from plain literal text, and the failure notice
                    // is a fixed literal, not a translation key.
                    if (affected > 0) {
                        player.m_5661_(Component.m_237113_("Command '" + cmd + "' set to " + affected + " unit(s)"), false);
                    } else {
                        player.m_5661_(Component.m_237113_("近くに制御できるユニットがいません"), false);
                    }
        });
        ctx.setPacketHandled(true);
    }
}
