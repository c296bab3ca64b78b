/*
 * Lets an owner mount a StructureEntity in two steps. A sneaking right-click, either on a unit or
 * on empty air with the best unit picked by look direction, queues a pending mount in the player's
 * persistent data with a 40-tick expiry and a snapshot of the unit's position. At the end of each
 * player tick the server checks that tag; once the player stops sneaking, it re-validates
 * ownership, mount settings, distance and seat rules and then mounts. The tag is the only state
 * the click handlers and the tick handler share, and it is removed after one attempt or on any
 * failed check.
 */
package net.mcreator.mobcrafter.event;

import java.util.Comparator;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.network.MountLookRequestPacket;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StructureEntityMountHandler {
    /**
     * The key names below match the string literals written and read in this class; changing one
     * without the other breaks the hand-off.
     */
    private static final String TAG_PENDING_MOUNT = "mob_crafter_pending_mount";
    private static final String TAG_TARGET_ENTITY_ID = "targetEntityId";
    private static final String TAG_EXPIRES_AT = "expiresAt";
    private static final String TAG_TARGET_POS_X = "targetX";
    private static final String TAG_TARGET_POS_Y = "targetY";
    private static final String TAG_TARGET_POS_Z = "targetZ";
    /**
     * Selection radius in blocks from the player's eyes; the tick handler's limit of 36 is this
     * value squared, measured from the player's position to the unit's recorded position.
     */
    private static final double MOUNT_SELECT_RANGE = 6.0D;
    private static final double MIN_LOOK_DOT = 0.25D;

    /**
     * Eligibility needs permission from the unit and a free seat; an exception from the permission
     * check counts as not allowed.
     */
    private static boolean isMountEligible(Player player, StructureEntity unit) {
        if (player == null || unit == null)
            return false;
        try {
            if (!unit.isMountControlAllowedFor(player))
                return false;
        } catch (Throwable t) {
            return false;
        }
        UnitData data = unit.getUnitData();
        int seats;
        // A non-empty mountSeats list overrides mountSeatCount, and the count is clamped to 0..4,
        // so a six-entry list gives 4 seats, which are full once m_20197_ holds 4 entries.
        if (data != null && data.mountSeats != null && !data.mountSeats.isEmpty()) {
            seats = data.mountSeats.size();
        } else {
            seats = (data == null) ? 0 : data.mountSeatCount;
        }
        seats = Mth.m_14045_(seats, 0, 4);
        if (seats <= 0)
            return false;
        if (unit.m_20197_().size() >= seats)
            return false;
        return true;
    }

    private static boolean queuePendingMount(ServerLevel level, Player player, StructureEntity unit) {
        if (level == null || player == null || unit == null)
            return false;
        if (!isMountEligible(player, unit))
            return false;
        try {
            // Queuing again replaces any earlier pending target, because the same sub-tag is
            // overwritten.
            CompoundTag tag = player.getPersistentData().m_128469_("mob_crafter_pending_mount");
            tag.m_128405_("targetEntityId", unit.m_19879_());
            long now = level.m_46467_();
            // The request lives 40 game-time ticks: queued at 1000, it is dropped by the first
            // tick that reads 1041.
            tag.m_128356_("expiresAt", now + 40L);
            tag.m_128347_("targetX", unit.m_20185_());
            tag.m_128347_("targetY", unit.m_20186_());
            tag.m_128347_("targetZ", unit.m_20189_());
            // The tag is stored back because m_128469_ hands out a detached fresh tag when the key
            // is absent.
            player.getPersistentData().m_128365_("mob_crafter_pending_mount", tag);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Picks the eligible unit most in line with the player's look, or null when the look vector is
     * zero-length or nothing qualifies.
     */
    private static StructureEntity findBestMountTarget(ServerLevel level, Player player) {
        if (level == null || player == null)
            return null;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        if (look.m_82556_() < 1.0E-8D)
            return null;
        Vec3 lookDir = look.m_82541_();
        // The box grows by MOUNT_SELECT_RANGE horizontally and 2 vertically. The filter then
        // applies the exact radius.
        AABB box = player.m_20191_().m_82377_(MOUNT_SELECT_RANGE, 2.0D, MOUNT_SELECT_RANGE);
        return level
                .m_6443_(StructureEntity.class, box, e -> true).stream()
                .filter(unit -> {
                    if (!isMountEligible(player, unit))
                        return false;
                    Vec3 center = unit.m_20191_().m_82399_();
                    Vec3 to = center.m_82546_(eye);
                    double distSqr = to.m_82556_();
                    if (distSqr > MOUNT_SELECT_RANGE * MOUNT_SELECT_RANGE)
                        return false;
                    if (distSqr > 1.0E-8D) {
                        double dot = lookDir.m_82526_(to.m_82541_());
                        // MIN_LOOK_DOT is about 75.5° off the look direction.
                        if (dot < MIN_LOOK_DOT)
                            return false;
                    }
                    try {
                        if (!player.m_142582_(unit))
                            return false;
                    } catch (Throwable t) {
                        // If the line-of-sight check throws, the unit is kept rather than
                        // rejected.
                        return true;
                    }
                    return true;
                })
                .max(Comparator.comparingDouble(unit -> {
                    Vec3 center = unit.m_20191_().m_82399_();
                    Vec3 to = center.m_82546_(eye);
                    double distSqr = to.m_82556_();
                    double dot = 0.0D;
                    if (distSqr > 1.0E-8D)
                        dot = lookDir.m_82526_(to.m_82541_());
                    // Direction outweighs distance: a unit dead ahead at 5 blocks scores 1000 − 25
                    // = 975, above one at dot 0.9 only 2 blocks away (900 − 4 = 896).
                    return dot * 1000.0D - distSqr;
                }))
                .orElse(null);
    }

    @SubscribeEvent
    public static void onEntityRightClick(PlayerInteractEvent.EntityInteractSpecific event) {
        Level level = event.getLevel();
        if (level.m_5776_())
            return;
        if (event.getTarget() instanceof StructureEntity unit) {
            Player player = event.getEntity();
            if (player == null)
                return;
            // Only sneaking clicks queue a mount, and the event is cancelled only when queuing
            // succeeded, so an ineligible unit gets the normal click.
            if (!player.m_6144_())
                return;
            if (level instanceof ServerLevel serverLevel) {
                if (!queuePendingMount(serverLevel, player, unit))
                    return;
                event.setCancellationResult(InteractionResult.CONSUME);
                event.setCanceled(true);
            }
        }
    }

    /**
     * Sneaking with an empty item stack picks the target by look direction instead of by a clicked
     * entity. The game posts this event only for a held item, so an empty hand's click reaches it
     * through onRightClickEmpty and MountLookRequestPacket.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Level level = event.getLevel();
        if (level.m_5776_())
            return;
        if (!(level instanceof ServerLevel serverLevel))
            return;
        Player player = event.getEntity();
        if (player == null)
            return;
        if (!player.m_6144_())
            return;
        if (!event.getItemStack().m_41619_())
            return;
        // A player already riding (m_20159_) is not offered a new mount.
        if (player.m_20159_())
            return;
        StructureEntity target = findBestMountTarget(serverLevel, player);
        if (target == null)
            return;
        if (!queuePendingMount(serverLevel, player, target))
            return;
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    /** Runs on the client alone, which passes a sneaking click in the air to the server. */
    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        // The hand is forwarded so the server can treat the request like a RightClickItem with
        // that hand.
        if (event.getLevel().m_5776_() && event.getEntity().m_6144_())
            MobCrafterMod.PACKET_HANDLER.sendToServer(new MountLookRequestPacket(event.getHand()));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Running only in the END phase means the check happens once per tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        Player player = event.player;
        if (player == null)
            return;
        Level level = player.m_9236_();
        if (level.m_5776_())
            return;
        if (!(level instanceof ServerLevel serverLevel))
            return;
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("mob_crafter_pending_mount"))
            return;
        CompoundTag tag = root.m_128469_("mob_crafter_pending_mount");
        long expiresAt = tag.m_128454_("expiresAt");
        long now = serverLevel.m_46467_();
        // A missing key reads as 0, so a malformed tag is cleared here along with an expired one.
        if (expiresAt <= 0L || now > expiresAt) {
            root.m_128473_("mob_crafter_pending_mount");
            return;
        }
        // While the player still sneaks the request stays queued; the mount fires on the first
        // tick after sneaking is released, within the 40 ticks.
        if (player.m_6144_())
            return;
        int targetId = tag.m_128451_("targetEntityId");
        // Id 0 is treated as no target.
        if (targetId == 0) {
            root.m_128473_("mob_crafter_pending_mount");
            return;
        }
        if (player.m_20159_()) {
            root.m_128473_("mob_crafter_pending_mount");
            return;
        }
        // The target is looked up by its numeric id, so a unit that has unloaded or died clears
        // the request.
        Entity e = serverLevel.m_6815_(targetId);
        if (!(e instanceof StructureEntity unit)) {
            root.m_128473_("mob_crafter_pending_mount");
            return;
        }
        double dx = player.m_20185_() - tag.m_128459_("targetX");
        double dy = player.m_20186_() - tag.m_128459_("targetY");
        double dz = player.m_20189_() - tag.m_128459_("targetZ");
        // The player must still be within 6 blocks of where the unit stood when queued; for
        // example dx = 5, dy = 0, dz = 4 gives 41 > 36 and cancels.
        if (dx * dx + dy * dy + dz * dz > 36.0D) {
            root.m_128473_("mob_crafter_pending_mount");
            return;
        }
        UnitData data = unit.getUnitData();
        // These checks are stricter than the queuing step: the unit must be owned by this exact
        // player and have mounting enabled, since state may change during the wait.
        if (unit.getOwnerUUID() == null || !unit.getOwnerUUID().equals(player.m_20148_()) || data == null
                || !data.mountEnabled) {
            root.m_128473_("mob_crafter_pending_mount");
            return;
        }
        String mt = data.movementType;
        // A missing or empty movement type counts as float, so such units need mountAllowFloat.
        boolean isFloat = (mt == null || mt.isEmpty() || mt.equalsIgnoreCase("float"));
        if (isFloat && !data.mountAllowFloat) {
            root.m_128473_("mob_crafter_pending_mount");
            return;
        }
        try {
            // m_7998_ is called with force true, and any exception is ignored.
            player.m_7998_((Entity) unit, true);
        } catch (Throwable throwable) {
        }
        // The tag is removed whether or not mounting worked, so each request gets one attempt.
        root.m_128473_("mob_crafter_pending_mount");
    }
}
