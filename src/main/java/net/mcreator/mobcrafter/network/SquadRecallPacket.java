/*
 * Carries a squad id and an emergency flag from client to server, and recalls that squad's loaded
 * units to the sending player by giving them a follow-owner order. The handler checks the sender
 * first. It then checks for emeralds and applies two rate limits. Only if the saved-data order
 * change succeeds does it spend an emerald, force the squad's last known chunks and move units.
 * Units loaded at that moment are snapshotted and, with the emergency flag, teleported onto a grid
 * around the player through findTeleportPos. A delayed task then teleports units that loaded from
 * the forced chunks and releases those chunks.
 */
package net.mcreator.mobcrafter.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.network.NetworkEvent;

/**
 * Recall the entire squad to the player (follow mode).
 * - Normal recall: units follow the owner.
 * - Emergency (instant) teleport: consume 1 emerald.
 */
public class SquadRecallPacket {

    /**
     * Squad id; handle ignores a value of 0 as meaning no squad.
     */
    private final long squadId;
    /**
     * When true, handle also spends one emerald, forces chunks and teleports units instead of only
     * changing their order.
     */
    private final boolean emergencyTeleport;

    /**
     * Plain recall without teleport.
     */
    public SquadRecallPacket(long squadId) {
        this(squadId, false);
    }

    public SquadRecallPacket(long squadId, boolean emergencyTeleport) {
        this.squadId = squadId;
        this.emergencyTeleport = emergencyTeleport;
    }

    /**
     * Writes the long and then the boolean; decode reads in the same order, so the two must change
     * together.
     */
    public static void encode(SquadRecallPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.squadId);
        buf.writeBoolean(msg.emergencyTeleport);
    }

    public static SquadRecallPacket decode(FriendlyByteBuf buf) {
        final long id = buf.readLong();
        final boolean emergency = buf.readBoolean();
        return new SquadRecallPacket(id, emergency);
    }

    /**
     * Runs on the server thread through enqueueWork. The checks run in order: sender and level,
     * squad id, emerald check, per-squad cooldown, squad rate limit, then the owner-only order
     * change. The emerald is taken, chunks are forced and units moved only after that order is accepted.
     */
    public static void handle(SquadRecallPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null)
                return;
            if (!(player.m_9236_() instanceof ServerLevel level))
                return;

            long sid = msg.squadId;
            if (sid == 0L)
                return;

            // Only the count is checked here; the emerald is removed after trySetOrder accepts the
            // order, so a denied recall costs nothing.
            final boolean emergencyTeleport = msg.emergencyTeleport;
            if (emergencyTeleport) {
                Inventory inv = player.m_150109_();
                if (countEmeralds(inv) < 1) {
                    player.m_5661_(Component.m_237110_("gui.mob_crafter.guistrategydocument.msg_recall_need_emerald", 1),
                            true);
                    return;
                }
            }

            // Per-player cooldown to avoid packet spam
            if (!RequestRateLimiter.allow(player, "squadRecall:" + sid, 3000L))
                return;

            // Rate limit squad ops
            if (!MobCrafterRateLimiter.allow(level, "squad", player.m_20148_(),
                    MobCrafterServerConfig.RATE_LIMIT_SQUAD_PER_SECOND.get()))
                return;

            SquadSavedData squads = SquadSavedData.get(level);
            // Builds a follow-owner order stamped with the sender's UUID and the current game
            // time, passing null and 0 for the other fields.
            SquadOrder order = new SquadOrder(SquadOrder.Type.FOLLOW_OWNER, null, null, 0, player.m_20148_(),
                    level.m_46467_());

            // Owner-only
            if (!squads.trySetOrder(sid, player.m_20148_(), order)) {
                player.m_5661_(Component.m_237115_("gui.mob_crafter.guistrategydocument.msg_recall_denied"), true);
                return;
            }
            // The count check above ensures at least one emerald is present when this runs.
            if (emergencyTeleport)
                consumeEmeralds(player.m_150109_(), 1);

            // True only on the emergency path, which is the only path that forces chunks; the
            // release later passes the same flag.
            boolean ticking = emergencyTeleport;
            List<Long> chunksToForce = new ArrayList<>();
            if (emergencyTeleport) {
                SquadRecord record = squads.get(sid);
                if (record != null && !record.memberLastChunk.isEmpty()) {
                    // At most 64 chunks are forced. Null or 0 entries and duplicates are skipped,
                    // and a chunk is recorded only when forceChunk reports success, so the later
                    // release touches only chunks this call forced.
                    final int maxChunks = 64;
                    for (Long v : record.memberLastChunk.values()) {
                        if (v == null)
                            continue;
                        if (chunksToForce.size() >= maxChunks)
                            break;
                        long cl = v.longValue();
                        if (cl == 0L)
                            continue;
                        if (chunksToForce.contains(cl))
                            continue;
                        // The stored long is a packed chunk position, decoded back to chunk x and
                        // z.
                        ChunkPos cp = new ChunkPos(cl);
                        if (ForgeChunkManager.forceChunk(level, "mob_crafter", player.m_20148_(), cp.f_45578_,
                                cp.f_45579_, true, ticking)) {
                            chunksToForce.add(cl);
                        }
                    }
                }
            }

            // Only affect units that are currently loaded. Keep a snapshot so we don't teleport the same set on
            // the delayed "chunk-load" pass.
            List<StructureEntity> snapshot = new ArrayList<>();
            Set<UUID> initiallyLoadedUnitIds = new HashSet<>();
            // Keeps only the sender's live units whose squad id matches; their UUIDs let the
            // delayed pass skip them.
            for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, player.m_20148_())) {
                if (!se.m_6084_())
                    continue;
                if (se.getSquadId() != sid)
                    continue;
                snapshot.add(se);
                initiallyLoadedUnitIds.add(se.m_20148_());
            }

            // The player's block position when the packet is handled; both passes use it, so late
            // units land where the player was, not where the player has since moved.
            BlockPos anchor = player.m_20183_();
            int affected = 0;
            for (int i = 0; i < snapshot.size(); i++) {
                StructureEntity se = snapshot.get(i);
                // Each unit stops its current path and pulls the new follow order from saved data;
                // commanders also get their origin reset to the anchor and their attack targets
                // cleared.
                se.m_21573_().m_26573_();
                se.forceSyncSquadOrderFromSavedData(level);
                if (se.isCommander()) {
                    se.setOrigin(anchor);
                    se.setAttackMoveTarget(null);
                    se.setAttackTargetUUID(null);
                    se.setCurrentCommand("follow_aggressive");
                }
                if (emergencyTeleport) {
                    // Index i gives each unit its own grid slot. The unit is centred on the block,
                    // and its velocity and fall distance are zeroed so it carries no momentum or
                    // pending fall damage.
                    BlockPos tp = findTeleportPos(level, anchor, i);
                    se.m_6021_(tp.m_123341_() + 0.5D, tp.m_123342_(), tp.m_123343_() + 0.5D);
                    se.m_20256_(Vec3.f_82478_);
                    se.f_19789_ = 0.0F;
                    se.m_21573_().m_26573_();
                }
                affected++;
            }

            // The count covers every snapshotted unit, whether or not it was teleported.
            if (emergencyTeleport) {
                player.m_5661_(Component.m_237110_("gui.mob_crafter.guistrategydocument.msg_recall_done_teleport",
                        affected), true);
            } else {
                if (affected <= 0) {
                    player.m_5661_(Component.m_237115_("gui.mob_crafter.guistrategydocument.msg_recall_none_loaded"),
                            true);
                } else {
                    player.m_5661_(Component.m_237110_("gui.mob_crafter.guistrategydocument.msg_recall_done", affected),
                            true);
                }
            }

            // Emergency teleport: more units may get loaded from the forced chunks shortly after.
            // Do a delayed pass (5 ticks later) to capture them while chunks stay forced.
            if (!chunksToForce.isEmpty()) {
                // Keeps the player's UUID as two longs and looks the player up again later, since
                // they may have left by then.
                long uuidMost = player.m_20148_().getMostSignificantBits();
                long uuidLeast = player.m_20148_().getLeastSignificantBits();
                final long squadIdFinal = sid;
                final BlockPos anchorFinal = anchor;

                MobCrafterMod.queueServerWork(5, () -> {
                    ServerPlayer p = level.m_7654_().m_6846_().m_11259_(new UUID(uuidMost, uuidLeast));
                    int extraTeleported = 0;
                    // Late units continue the slot numbering after the snapshot; with 3 initial
                    // units, the first late unit gets index 3.
                    int teleportIndex = snapshot.size();
                    // If the player is offline or dead, nothing is teleported, but the chunks
                    // below are still released.
                    if (p != null && p.m_6084_()) {
                        List<StructureEntity> after = new ArrayList<>();
                        for (StructureEntity se : UnitEntityIndex.getOwnedUnits(level, p.m_20148_())) {
                            if (!se.m_6084_())
                                continue;
                            if (se.getSquadId() != squadIdFinal)
                                continue;
                            after.add(se);
                        }

                        for (StructureEntity se : after) {
                            if (initiallyLoadedUnitIds.contains(se.m_20148_()))
                                continue;
                            BlockPos tp = findTeleportPos(level, anchorFinal, teleportIndex++);
                            se.m_6021_(tp.m_123341_() + 0.5D, tp.m_123342_(), tp.m_123343_() + 0.5D);
                            se.m_20256_(Vec3.f_82478_);
                            se.f_19789_ = 0.0F;
                            se.m_21573_().m_26573_();
                            se.forceSyncSquadOrderFromSavedData(level);
                            extraTeleported++;
                        }
                        if (extraTeleported > 0)
                            p.m_5661_(Component.m_237110_(
                                    "gui.mob_crafter.guistrategydocument.msg_recall_done_extra", extraTeleported), true);
                    }

                    // Release forced chunks after the delayed pass.
                    for (Long v : chunksToForce) {
                        // Releases each chunk with the same owner UUID and ticking flag used to
                        // force it.
                        long cl = v.longValue();
                        ChunkPos cp = new ChunkPos(cl);
                        ForgeChunkManager.forceChunk(level, "mob_crafter", new UUID(uuidMost, uuidLeast), cp.f_45578_,
                                cp.f_45579_, false, ticking);
                    }
                });
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Sums the stack sizes of all emerald stacks in every slot; a null inventory returns
     * Integer.MAX_VALUE, so the emerald check passes.
     */
    private static int countEmeralds(Inventory inv) {
        if (inv == null)
            return Integer.MAX_VALUE;
        int count = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(Items.f_42616_))
                count += inv.m_8020_(i).m_41613_();
        }
        return count;
    }

    /**
     * Returns false without changes if fewer than amount are present. Otherwise it shrinks emerald
     * stacks from slot 0 upward until amount is taken; amount 1 with 3 emeralds in one slot leaves
     * 2 there.
     */
    private static boolean consumeEmeralds(Inventory inv, int amount) {
        if (inv == null)
            return true;
        if (amount <= 0)
            return true;
        if (countEmeralds(inv) < amount)
            return false;
        int remaining = amount;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(Items.f_42616_)) {
                int take = Math.min(remaining, inv.m_8020_(i).m_41613_());
                inv.m_8020_(i).m_41774_(take);
                remaining -= take;
                if (remaining <= 0)
                    break;
            }
        }
        return true;
    }

    /**
     * Picks one of 49 cells around the anchor by index and snaps it to the surface; a cell without
     * solid footing and two free blocks above falls back to the anchor's own surface.
     */
    private static BlockPos findTeleportPos(ServerLevel level, BlockPos anchor, int index) {
        if (level == null || anchor == null)
            return BlockPos.f_121853_;
        // Small grid of offsets around anchor to avoid stacking
        int[] offsets = new int[]{0, 1, -1, 2, -2, 3, -3};
        int baseX = anchor.m_123341_();
        int baseZ = anchor.m_123343_();
        // The index wraps every 49; the remainder picks the x offset and the quotient picks the z
        // offset. Index 0 gives (0,0), index 8 gives (1,1), and index 50 wraps to 1, giving
        // (+1,0).
        int oi = Math.floorMod(index, offsets.length * offsets.length);
        int dx = offsets[oi % offsets.length];
        int dz = offsets[oi / offsets.length];
        int x = baseX + dx;
        int z = baseZ + dz;
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, anchor.m_123342_(), z));
        // Ensure solid ground
        BlockPos ground = top.m_7495_();
        // Rejects the cell if the block under the surface is air, or if either of the two blocks
        // above it is not air.
        if (level.m_8055_(ground).m_60795_() || !level.m_8055_(ground.m_7494_()).m_60795_()
                || !level.m_8055_(ground.m_6630_(2)).m_60795_()) {
            // fallback: anchor
            BlockPos topFallback = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, anchor);
            // The fallback is the heightmap position at the anchor's column, with no footing
            // check.
            return topFallback;
        }
        // The block above ground, which is the heightmap position itself.
        return ground.m_7494_();
    }
}
