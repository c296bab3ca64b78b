/*
 * Applies a client's edit of a saved unit definition on the server. The client builds the message,
 * encode writes every field in a fixed order, and decode reads them back in that same order. On
 * the server thread, handle rate-limits the sender and notes whether they have admin bypass. It
 * then moves to the unit IO executor, where it loads the unit from disk under a per-unit lock. It
 * returns to the server thread for the permission check, copies the edited values onto the loaded
 * data with a few normalisations, and saves only when something differs. Each result is reported
 * to the player as a chat message scheduled back on the server thread, and after a save the
 * updated unit is resynced to other players.
 */
package net.mcreator.mobcrafter.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

import org.apache.logging.log4j.LogManager;

/**
 * Carries one full edit form for a unit. Every field is public and final and is set once by the
 * constructor, so a decoded message is never mutated while the handler runs on other threads.
 */
public class UnitEditPacket {
    public final String unitId;
    public final String displayName;
    public final String faction;
    public final String behavior;
    public final int costEmeralds;
    public final int summonLimit;
    public final int cooldownTicks;
    public final float scale;
    public final float maxHealth;
    public final boolean emitsLight;
    public final String mainArm;
    // Movement
    public final String movementType;
    public final float movementSpeed;
    public final float knockbackStrength;
    public final boolean knockbackOnHit;
    public final float frontYaw;
    // Mount
    public final boolean mountEnabled;
    /**
     * Used only when the stored unit has no seat entries; otherwise the seat count comes from the
     * stored seat list.
     */
    public final int mountSeatCount;
    public final boolean mountAllowFloat;
    public final boolean mountCombatAllowed;
    public final int mountExtraCostEmeralds;
    // Melee
    public final boolean meleeEnabled;
    public final float meleeRange;
    public final int meleeCooldownTicks;
    public final float meleeDamage;
    // Ranged
    public final boolean rangedEnabled;
    public final float rangedAttackRange;
    public final int rangedAttackCooldownTicks;
    public final float projectileSpeed;
    public final float projectileDamage;
    public final float projectileSize;
    public final String projectileUnitId;
    public final String projectileFireMode;
    /**
     * Bounded by 1 and 12 through Mth before it is stored.
     */
    public final int projectileSpreadCount;
    public final float projectileSpinYaw;
    public final float projectileSpinPitch;
    public final float projectileSpinRoll;
    /**
     * shared and publicEditable are applied only when the sender owns the unit or has admin
     * bypass, and publicEditable is forced off whenever shared is false.
     */
    public final boolean shared;
    public final boolean publicEditable;
    public final boolean ownerIsSelf;

    /**
     * decode passes its locals in exactly this parameter order. Many neighbouring parameters share
     * a type (runs of float, int and boolean), so reordering them would compile and silently move
     * values into the wrong fields.
     */
    public UnitEditPacket(String unitId, String displayName, String faction, String behavior, int costEmeralds, int summonLimit, int cooldownTicks, float scale,
            float maxHealth,
            boolean emitsLight,
            String mainArm,
            String movementType, float movementSpeed, float knockbackStrength, boolean knockbackOnHit, float frontYaw,
            boolean mountEnabled, int mountSeatCount, boolean mountAllowFloat, boolean mountCombatAllowed,
            int mountExtraCostEmeralds,
            boolean meleeEnabled, float meleeRange, int meleeCooldownTicks, float meleeDamage,
            boolean rangedEnabled, float rangedAttackRange, int rangedAttackCooldownTicks, float projectileSpeed, float projectileDamage,
            float projectileSize, String projectileUnitId, String projectileFireMode, int projectileSpreadCount, float projectileSpinYaw,
            float projectileSpinPitch, float projectileSpinRoll,
            boolean shared, boolean publicEditable, boolean ownerIsSelf) {
        this.unitId = unitId;
        this.displayName = displayName;
        this.faction = faction;
        this.behavior = behavior;
        this.costEmeralds = costEmeralds;
        this.cooldownTicks = cooldownTicks;
        this.scale = scale;
        this.maxHealth = maxHealth;
        this.emitsLight = emitsLight;
        this.mainArm = mainArm;
        this.movementType = movementType;
        this.movementSpeed = movementSpeed;
        this.knockbackStrength = knockbackStrength;
        this.knockbackOnHit = knockbackOnHit;
        this.frontYaw = frontYaw;
        this.mountEnabled = mountEnabled;
        this.mountSeatCount = mountSeatCount;
        this.mountAllowFloat = mountAllowFloat;
        this.mountCombatAllowed = mountCombatAllowed;
        this.mountExtraCostEmeralds = mountExtraCostEmeralds;
        this.meleeEnabled = meleeEnabled;
        this.meleeRange = meleeRange;
        this.meleeCooldownTicks = meleeCooldownTicks;
        this.meleeDamage = meleeDamage;
        this.rangedEnabled = rangedEnabled;
        this.rangedAttackRange = rangedAttackRange;
        this.rangedAttackCooldownTicks = rangedAttackCooldownTicks;
        this.projectileSpeed = projectileSpeed;
        this.projectileDamage = projectileDamage;
        this.projectileSize = projectileSize;
        this.projectileUnitId = projectileUnitId;
        this.projectileFireMode = projectileFireMode;
        this.projectileSpreadCount = projectileSpreadCount;
        this.projectileSpinYaw = projectileSpinYaw;
        this.projectileSpinPitch = projectileSpinPitch;
        this.projectileSpinRoll = projectileSpinRoll;
        this.shared = shared;
        this.publicEditable = publicEditable;
        this.ownerIsSelf = ownerIsSelf;
        this.summonLimit = summonLimit;
    }

    /**
     * Each write here must match a read of the same type at the same position in decode; otherwise
     * every later field is misread. Null strings are written as "", so a null displayName arrives
     * on the server as "" and never as null.
     */
    public static void encode(UnitEditPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.unitId == null ? "" : msg.unitId);
        buf.m_130070_(msg.displayName == null ? "" : msg.displayName);
        buf.m_130070_(msg.faction == null ? "" : msg.faction);
        buf.m_130070_(msg.behavior == null ? "" : msg.behavior);
        buf.writeInt(msg.costEmeralds);
        buf.writeInt(msg.summonLimit);
        buf.writeInt(msg.cooldownTicks);
        buf.writeFloat(msg.scale);
        buf.writeFloat(msg.maxHealth);
        buf.writeBoolean(msg.emitsLight);
        buf.m_130070_(msg.mainArm == null ? "" : msg.mainArm);
        buf.m_130070_(msg.movementType == null ? "" : msg.movementType);
        buf.writeFloat(msg.movementSpeed);
        buf.writeFloat(msg.knockbackStrength);
        buf.writeBoolean(msg.knockbackOnHit);
        buf.writeFloat(msg.frontYaw);
        buf.writeBoolean(msg.mountEnabled);
        buf.writeInt(msg.mountSeatCount);
        buf.writeBoolean(msg.mountAllowFloat);
        buf.writeBoolean(msg.mountCombatAllowed);
        buf.writeInt(msg.mountExtraCostEmeralds);
        buf.writeBoolean(msg.meleeEnabled);
        buf.writeFloat(msg.meleeRange);
        buf.writeInt(msg.meleeCooldownTicks);
        buf.writeFloat(msg.meleeDamage);
        buf.writeBoolean(msg.rangedEnabled);
        buf.writeFloat(msg.rangedAttackRange);
        buf.writeInt(msg.rangedAttackCooldownTicks);
        buf.writeFloat(msg.projectileSpeed);
        buf.writeFloat(msg.projectileDamage);
        buf.writeFloat(msg.projectileSize);
        buf.m_130070_(msg.projectileUnitId == null ? "" : msg.projectileUnitId);
        buf.m_130070_(msg.projectileFireMode == null ? "" : msg.projectileFireMode);
        buf.writeInt(msg.projectileSpreadCount);
        buf.writeFloat(msg.projectileSpinYaw);
        buf.writeFloat(msg.projectileSpinPitch);
        buf.writeFloat(msg.projectileSpinRoll);
        buf.writeBoolean(msg.shared);
        buf.writeBoolean(msg.publicEditable);
        buf.writeBoolean(msg.ownerIsSelf);
    }

    /**
     * Reads fields in encode's order. The numeric argument passed for each string read is 256 for
     * the two unit ids, 64 for displayName, faction and behavior, 32 for movementType and
     * projectileFireMode, and 16 for mainArm.
     */
    public static UnitEditPacket decode(FriendlyByteBuf buf) {
        String unitId = buf.m_130136_(256);
        String displayName = buf.m_130136_(64);
        String faction = buf.m_130136_(64);
        String behavior = buf.m_130136_(64);
        int costEmeralds = buf.readInt();
        int summonLimit = buf.readInt();
        int cooldownTicks = buf.readInt();
        float scale = buf.readFloat();
        float maxHealth = buf.readFloat();
        boolean emitsLight = buf.readBoolean();
        String mainArm = buf.m_130136_(16);
        String movementType = buf.m_130136_(32);
        float movementSpeed = buf.readFloat();
        float knockbackStrength = buf.readFloat();
        boolean knockbackOnHit = buf.readBoolean();
        float frontYaw = buf.readFloat();
        boolean mountEnabled = buf.readBoolean();
        int mountSeatCount = buf.readInt();
        boolean mountAllowFloat = buf.readBoolean();
        boolean mountCombatAllowed = buf.readBoolean();
        int mountExtraCostEmeralds = buf.readInt();
        boolean meleeEnabled = buf.readBoolean();
        float meleeRange = buf.readFloat();
        int meleeCooldownTicks = buf.readInt();
        float meleeDamage = buf.readFloat();
        boolean rangedEnabled = buf.readBoolean();
        float rangedAttackRange = buf.readFloat();
        int rangedAttackCooldownTicks = buf.readInt();
        float projectileSpeed = buf.readFloat();
        float projectileDamage = buf.readFloat();
        float projectileSize = buf.readFloat();
        String projectileUnitId = buf.m_130136_(256);
        String projectileFireMode = buf.m_130136_(32);
        int projectileSpreadCount = buf.readInt();
        float projectileSpinYaw = buf.readFloat();
        float projectileSpinPitch = buf.readFloat();
        float projectileSpinRoll = buf.readFloat();
        boolean shared = buf.readBoolean();
        boolean publicEditable = buf.readBoolean();
        boolean ownerIsSelf = buf.readBoolean();
        return new UnitEditPacket(unitId, displayName, faction, behavior, costEmeralds, summonLimit, cooldownTicks, scale, maxHealth,
                emitsLight, mainArm, movementType, movementSpeed, knockbackStrength, knockbackOnHit, frontYaw, mountEnabled,
                mountSeatCount, mountAllowFloat, mountCombatAllowed, mountExtraCostEmeralds, meleeEnabled, meleeRange, meleeCooldownTicks,
                meleeDamage, rangedEnabled, rangedAttackRange, rangedAttackCooldownTicks, projectileSpeed, projectileDamage,
                projectileSize, projectileUnitId, projectileFireMode, projectileSpreadCount, projectileSpinYaw, projectileSpinPitch,
                projectileSpinRoll, shared, publicEditable, ownerIsSelf);
    }

    /**
     * Treats null and "" as equal, so stringEq(null, "") is true and stringEq(null, "a") is false.
     * Because encode sends null strings as "", a stored null compared with an edited "" therefore
     * does not count as a change.
     */
    private static boolean stringEq(String first, String second) {
        if (first == null)
            first = "";
        if (second == null)
            second = "";
        return first.equals(second);
    }

    /**
     * The network event is handled off the main thread, so enqueueWork defers the body to the
     * server thread. That body then hands the disk work to the unit IO executor, which in turn
     * posts replies back to the server through server.execute.
     */
    public static void handle(UnitEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // With no sending player there is nobody to check permissions for or reply to, so the
            // packet is dropped.
            if (sender == null)
                return;
            // The limit is keyed by the "unit_edit" action and the sender's UUID, using the
            // configured per-second value. A rejected packet is dropped without any reply to the
            // player.
            if (!MobCrafterRateLimiter.allow(sender.m_284548_(), "unit_edit", sender.m_20148_(),
                    MobCrafterServerConfig.RATE_LIMIT_UNIT_EDIT_PER_SECOND.get()))
                return;
            // The server, the sender's UUID and the admin flag are captured here on the server
            // thread. Later steps run on other threads and look the player up again by UUID each
            // time, so a player who disconnects in between yields null and gets no reply.
            MinecraftServer server = sender.f_8924_;
            UUID senderId = sender.m_20148_();
            boolean isAdmin = MobCrafterServerConfig.hasAdminBypass(sender);
            // File I/O runs on the IO executor, replies go back to the server thread
            UnitConfigLoader.IO_EXECUTOR.submit(() -> {
                // The lock covers the whole load, permission check, merge and save for this unit
                // id. Two edits of the same unit therefore cannot interleave, which would let one
                // save overwrite the other's changes.
                synchronized (UnitConfigLoader.getUnitIoLock(msg.unitId)) {
                    UnitData data;
                    try {
                        // A load problem can surface either as an IOException or as another
                        // exception. Both branches reply with the same load_failed message,
                        // passing the exception message as its argument, which may be null.
                        data = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
                    } catch (IOException e) {
                        String errMsg = e.getMessage();
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", new Object[] { errMsg }),
                                        false);
                            }
                        });
                        return;
                    } catch (Exception e) {
                        String errMsg = e.getMessage();
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", new Object[] { errMsg }),
                                        false);
                            }
                        });
                        return;
                    }
                    // A null result means no unit exists under this id, so the player is told
                    // not_found with the requested id.
                    if (data == null) {
                        String id = msg.unitId;
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237110_("message.mob_crafter.unit.not_found", new Object[] { id }),
                                        false);
                            }
                        });
                        return;
                    }
                    // limbsBeforeMerge records whether the disk copy already had limbs. This lets
                    // the debug log tell apart a merge that filled limbs from the cache and a unit
                    // that still has none after the merge.
                    boolean limbsBeforeMerge = data.limbs != null;
                    UnitConfigLoader.mergeCachedLimbsIfNeeded(data);
                    if (!limbsBeforeMerge && data.limbs != null)
                        LogManager.getLogger("MobCrafter.ScaleDbg")
                                .info("[MC_SCALDBG][Fix6] UnitEdit merged cached limbs for unit={}", data.id);
                    if (data.limbs == null)
                        LogManager.getLogger("MobCrafter.ScaleDbg")
                                .info("[MC_SCALDBG][Fix6] UnitEdit disk+cache limbs=null for unit={}", data.id);
                    // The lambda below needs an effectively final reference, and data is
                    // reassigned earlier in the method.
                    UnitData checkData = data;
                    // supplyAsync with the server as executor runs the access check on the server
                    // thread, and join blocks this IO thread, still holding the unit lock, until
                    // that check finishes. The result is {canEdit, isOwner}, or null if the sender
                    // has left, in which case the edit is abandoned silently.
                    boolean[] access = CompletableFuture.supplyAsync(() -> {
                        ServerPlayer senderNow = server.m_6846_().m_11259_(senderId);
                        if (senderNow == null)
                            return null;
                        return new boolean[] { UnitAccess.canEdit(senderNow, checkData), UnitAccess.isOwner(senderNow, checkData) };
                    }, server).join();
                    if (access == null)
                        return;
                    // Admin bypass overrides a failed canEdit check. Anyone else without edit
                    // rights gets no_permission, and nothing is changed.
                    if (!access[0] && !isAdmin) {
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237115_("message.mob_crafter.unit.no_permission"),
                                        false);
                            }
                        });
                        return;
                    }
                    // The snapshot must be taken after the limb merge and before any field is
                    // overwritten, because the change check below compares each of these values
                    // against the edited data.
                    String prevDisplayName = data.displayName;
                    String prevFaction = data.faction;
                    String prevBehavior = data.behavior;
                    int prevSummonLimit = data.summonLimit;
                    int prevCooldownTicks = data.cooldownTicks;
                    float prevScale = data.scale;
                    float prevMaxHealth = data.maxHealth;
                    boolean prevEmitsLight = data.emitsLight;
                    String prevMainArm = data.mainArm;
                    String prevMovementType = data.movementType;
                    float prevMovementSpeed = data.movementSpeed;
                    float prevKnockbackStrength = data.knockbackStrength;
                    boolean prevKnockbackOnHit = data.knockbackOnHit;
                    float prevFrontYaw = data.frontYaw;
                    boolean prevMountEnabled = data.mountEnabled;
                    int prevMountSeatCount = data.mountSeatCount;
                    boolean prevMountAllowFloat = data.mountAllowFloat;
                    boolean prevMountCombatAllowed = data.mountCombatAllowed;
                    int prevMountExtraCostEmeralds = data.mountExtraCostEmeralds;
                    boolean prevMeleeEnabled = data.meleeEnabled;
                    float prevMeleeRange = data.meleeRange;
                    int prevMeleeCooldownTicks = data.meleeCooldownTicks;
                    float prevMeleeDamage = data.meleeDamage;
                    boolean prevRangedEnabled = data.rangedEnabled;
                    float prevRangedAttackRange = data.rangedAttackRange;
                    int prevRangedAttackCooldownTicks = data.rangedAttackCooldownTicks;
                    float prevProjectileSpeed = data.projectileSpeed;
                    float prevProjectileDamage = data.projectileDamage;
                    float prevProjectileSize = data.projectileSize;
                    String prevProjectileUnitId = data.projectileUnitId;
                    String prevProjectileFireMode = data.projectileFireMode;
                    int prevProjectileSpreadCount = data.projectileSpreadCount;
                    float prevProjectileSpinYaw = data.projectileSpinYaw;
                    float prevProjectileSpinPitch = data.projectileSpinPitch;
                    float prevProjectileSpinRoll = data.projectileSpinRoll;
                    boolean prevShared = data.shared;
                    boolean prevPublicEditable = data.publicEditable;
                    int prevCostEmeralds = data.costEmeralds;
                    // Only the owner or an admin may change visibility. For example, a non-owner
                    // editor who sends shared=false leaves the stored shared flag unchanged.
                    if (access[1] || isAdmin) {
                        data.shared = msg.shared;
                        data.publicEditable = msg.publicEditable;
                        if (!data.shared)
                            data.publicEditable = false;
                        UnitAccess.normalize(data);
                    }
                    // These values are copied exactly as sent. Unlike mainArm, seat count and
                    // spread count, they get no trimming or bounds here.
                    data.displayName = msg.displayName;
                    data.faction = msg.faction;
                    data.behavior = msg.behavior;
                    data.summonLimit = msg.summonLimit;
                    data.cooldownTicks = msg.cooldownTicks;
                    data.scale = msg.scale;
                    data.maxHealth = msg.maxHealth;
                    data.emitsLight = msg.emitsLight;
                    // Normalize main arm
                    try {
                        String arm = msg.mainArm == null ? "" : msg.mainArm.trim();
                        if (arm.isEmpty()) {
                            data.mainArm = "right";
                        } else {
                            arm = arm.toLowerCase(Locale.ROOT);
                            if ("left".equals(arm))
                                data.mainArm = "left";
                            else if ("both".equals(arm))
                                data.mainArm = "both";
                            else
                                data.mainArm = "right";
                        }
                    } catch (Throwable ignored) {
                        data.mainArm = "right";
                    }
                    data.movementType = msg.movementType;
                    data.movementSpeed = msg.movementSpeed;
                    data.knockbackStrength = msg.knockbackStrength;
                    data.knockbackOnHit = msg.knockbackOnHit;
                    data.frontYaw = msg.frontYaw;
                    // The surcharge written back is the stored one floored at 0, so a stored -3
                    // becomes 0 and a stored 12 stays 12. Only the float rule below can raise it.
                    int prevMountExtraCostEmeraldsBefore = Math.max(0, data.mountExtraCostEmeralds);
                    data.mountEnabled = msg.mountEnabled;
                    data.mountAllowFloat = msg.mountAllowFloat;
                    data.mountCombatAllowed = msg.mountCombatAllowed;
                    data.mountExtraCostEmeralds = prevMountExtraCostEmeraldsBefore;
                    // A null seat list is replaced with an empty one so that isEmpty is safe to
                    // call. With no stored seats, the packet's count is bounded by 1 and 4.
                    // Otherwise the stored seat count wins: 3 stored seats with a packet value of
                    // 1 gives 3.
                    if (data.mountSeats == null)
                        data.mountSeats = new ArrayList<>();
                    if (data.mountSeats.isEmpty()) {
                        data.mountSeatCount = Mth.m_14045_(msg.mountSeatCount, 1, 4);
                    } else {
                        data.mountSeatCount = Mth.m_14045_(data.mountSeats.size(), 1, 4);
                    }
                    // Ensure minimum surcharge exists for float mounts when enabled
                    try {
                        // movementType is matched case-insensitively, so "FLOAT" counts as float.
                        // An enabled float-capable mount with a surcharge of 12 is raised to 30,
                        // while a surcharge of 45 is left as it is.
                        boolean isFloat = data.movementType != null && data.movementType.equalsIgnoreCase("float");
                        if (data.mountEnabled && data.mountAllowFloat && isFloat && data.mountExtraCostEmeralds < 30)
                            data.mountExtraCostEmeralds = 30;
                    } catch (Throwable ignored) {
                    }
                    data.meleeEnabled = msg.meleeEnabled;
                    data.meleeRange = msg.meleeRange;
                    data.meleeCooldownTicks = msg.meleeCooldownTicks;
                    data.meleeDamage = msg.meleeDamage;
                    data.rangedEnabled = msg.rangedEnabled;
                    data.rangedAttackRange = msg.rangedAttackRange;
                    data.rangedAttackCooldownTicks = msg.rangedAttackCooldownTicks;
                    data.projectileSpeed = msg.projectileSpeed;
                    data.projectileDamage = msg.projectileDamage;
                    data.projectileSize = msg.projectileSize;
                    data.projectileUnitId = msg.projectileUnitId;
                    data.projectileFireMode = msg.projectileFireMode;
                    data.projectileSpreadCount = Mth.m_14045_(msg.projectileSpreadCount, 1, 12);
                    data.projectileSpinYaw = msg.projectileSpinYaw;
                    data.projectileSpinPitch = msg.projectileSpinPitch;
                    data.projectileSpinRoll = msg.projectileSpinRoll;
                    // Cost is reset to -1 on every edit. Since prevCostEmeralds is compared below,
                    // a unit whose stored cost was anything other than -1 always counts as changed
                    // and is saved.
                    data.costEmeralds = -1;
                    // Strings are compared through stringEq, floats through Float.compare, and all
                    // other fields with !=. Float.compare treats NaN as equal to NaN but 0.0f and
                    // -0.0f as different, so a sign flip on a zero counts as a change.
                    boolean changed = false;
                    changed |= !stringEq(prevDisplayName, data.displayName);
                    changed |= !stringEq(prevFaction, data.faction);
                    changed |= !stringEq(prevBehavior, data.behavior);
                    changed |= prevSummonLimit != data.summonLimit;
                    changed |= prevCooldownTicks != data.cooldownTicks;
                    changed |= Float.compare(prevScale, data.scale) != 0;
                    changed |= Float.compare(prevMaxHealth, data.maxHealth) != 0;
                    changed |= prevEmitsLight != data.emitsLight;
                    changed |= !stringEq(prevMainArm, data.mainArm);
                    changed |= !stringEq(prevMovementType, data.movementType);
                    changed |= Float.compare(prevMovementSpeed, data.movementSpeed) != 0;
                    changed |= Float.compare(prevKnockbackStrength, data.knockbackStrength) != 0;
                    changed |= prevKnockbackOnHit != data.knockbackOnHit;
                    changed |= Float.compare(prevFrontYaw, data.frontYaw) != 0;
                    changed |= prevMountEnabled != data.mountEnabled;
                    changed |= prevMountSeatCount != data.mountSeatCount;
                    changed |= prevMountAllowFloat != data.mountAllowFloat;
                    changed |= prevMountCombatAllowed != data.mountCombatAllowed;
                    changed |= prevMountExtraCostEmeralds != data.mountExtraCostEmeralds;
                    changed |= prevMeleeEnabled != data.meleeEnabled;
                    changed |= Float.compare(prevMeleeRange, data.meleeRange) != 0;
                    changed |= prevMeleeCooldownTicks != data.meleeCooldownTicks;
                    changed |= Float.compare(prevMeleeDamage, data.meleeDamage) != 0;
                    changed |= prevRangedEnabled != data.rangedEnabled;
                    changed |= Float.compare(prevRangedAttackRange, data.rangedAttackRange) != 0;
                    changed |= prevRangedAttackCooldownTicks != data.rangedAttackCooldownTicks;
                    changed |= Float.compare(prevProjectileSpeed, data.projectileSpeed) != 0;
                    changed |= Float.compare(prevProjectileDamage, data.projectileDamage) != 0;
                    changed |= Float.compare(prevProjectileSize, data.projectileSize) != 0;
                    changed |= !stringEq(prevProjectileUnitId, data.projectileUnitId);
                    changed |= !stringEq(prevProjectileFireMode, data.projectileFireMode);
                    changed |= prevProjectileSpreadCount != data.projectileSpreadCount;
                    changed |= Float.compare(prevProjectileSpinYaw, data.projectileSpinYaw) != 0;
                    changed |= Float.compare(prevProjectileSpinPitch, data.projectileSpinPitch) != 0;
                    changed |= Float.compare(prevProjectileSpinRoll, data.projectileSpinRoll) != 0;
                    changed |= prevShared != data.shared;
                    changed |= prevPublicEditable != data.publicEditable;
                    changed |= prevCostEmeralds != data.costEmeralds;
                    // When nothing changed, the unit is neither saved nor broadcast. The sender
                    // still gets the saved confirmation, and their fingerprint for this unit is
                    // invalidated before the unit data is sent back to them.
                    if (!changed) {
                        UnitData finalData = data;
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237110_("message.mob_crafter.unit.saved", new Object[] { finalData.id }), true);
                                PlayerUnitSyncState.invalidateUnitDataFingerprint(p, finalData.id);
                                UnitSyncUtil.sendUnitDataTo(p, finalData);
                            }
                        });
                        return;
                    }
                    UnitData finalData = data;
                    try {
                        // Saving happens while the per-unit lock is still held. If it throws, the
                        // player gets save_failed with the exception message, and no sync is sent.
                        UnitConfigLoader.saveUnit(finalData);
                    } catch (Exception e) {
                        String errMsg = e.getMessage();
                        server.execute(() -> {
                            ServerPlayer p = server.m_6846_().m_11259_(senderId);
                            if (p != null) {
                                p.m_5661_(Component.m_237110_("message.mob_crafter.unit.save_failed", new Object[] { errMsg }),
                                        false);
                            }
                        });
                        return;
                    }
                    // This runs back on the server thread. The unit list and unit data broadcasts
                    // go out even if the sender has disconnected. The sender's fingerprint is
                    // invalidated before their own copy of the data is sent, and both steps come
                    // after the broadcasts.
                    server.execute(() -> {
                        ServerPlayer p = server.m_6846_().m_11259_(senderId);
                        if (p != null)
                            p.m_5661_(Component.m_237110_("message.mob_crafter.unit.saved", new Object[] { finalData.id }), true);
                        if (p != null)
                            PlayerUnitSyncState.invalidateUnitDataFingerprint(p, finalData.id);
                        UnitSyncUtil.sendUnitListToInterested(server);
                        UnitSyncUtil.sendUnitDataToRelevantPlayers(server, finalData);
                        if (p != null)
                            UnitSyncUtil.sendUnitDataTo(p, finalData);
                    });
                }
            });
        });
        // The packet is marked handled straight away, before the queued work runs. The outcome of
        // the edit reaches the player only through the chat messages sent above.
        context.setPacketHandled(true);
    }
}
