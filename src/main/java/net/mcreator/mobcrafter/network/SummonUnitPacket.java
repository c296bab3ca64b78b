/*
 * Handles a client request to summon a unit by id and runs every check on the server thread before
 * anything is spent or spawned. The request goes through a per-player rate limit and a load of the
 * unit definition from disk. Permission, the per-unit cooldown and the owned-unit limit are
 * checked next, and only then is the cost taken from the inventory. If the spawn returns null the
 * cost is handed back, and the cooldown is recorded only once a unit exists.
 */
package net.mcreator.mobcrafter.network;

import java.io.IOException;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.api.SummonCooldownManager;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitCostCalculator;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: request summoning a unit by id.
 */
public class SummonUnitPacket {

    private final String unitId;

    public SummonUnitPacket(String unitId) {
        this.unitId = unitId;
    }

    public SummonUnitPacket(FriendlyByteBuf buf) {
        // Decoding caps the id at 256 characters.
        this.unitId = buf.m_130136_(256);
    }

    public static void encode(SummonUnitPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.unitId);
    }

    public static SummonUnitPacket decode(FriendlyByteBuf buf) {
        return new SummonUnitPacket(buf);
    }

    public static void handle(SummonUnitPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The body runs later on the server thread, so it can use the level, inventory and entity
        // index directly; setPacketHandled below runs at once, before this work.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            ServerLevel sl = player.m_284548_();

            // Anti-spam: typical intent is one click -> one summon.
            if (!MobCrafterRateLimiter.allow(sl, "summon", player.m_20148_(), MobCrafterServerConfig.RATE_LIMIT_UNIT_SUMMON_PER_SECOND.get())) {
                // Above the configured per-second summon rate the request is dropped with no
                // message to the player.
                return;
            }

            UnitData unit;
            try {
                unit = UnitConfigLoader.loadUnitFromDisk(msg.unitId);
            } catch (IOException e) {
                MobCrafterMod.LOGGER.error("Failed to load unit {}", msg.unitId, e);
                player.m_5661_(Component.m_237110_("message.mob_crafter.unit.definition_load_failed", msg.unitId), false);
                // A failed load stops here, before any cost or cooldown is touched.
                return;
            }

            // Use shared permission logic so the check cannot be bypassed server-side.
            if (!UnitAccess.canSummon(player, unit)) {
                player.m_5661_(Component.m_237115_("message.mob_crafter.unit.summon.no_permission"), false);
                return;
            }

            // Cooldown check (per player + unit id)
            int cooldownTicks = unit.cooldownTicks;
            // Cooldowns compare against this level tick value, and the same value is stored by
            // markSummoned on success.
            long now = sl.m_46467_();
            if (cooldownTicks > 0 && !SummonCooldownManager.canSummon(player.m_20148_(), unit.id, now, cooldownTicks)) {
                long remaining = SummonCooldownManager.getRemainingTicks(player.m_20148_(), unit.id, now, cooldownTicks);
                // Rounds up so a partial second still shows: 21 ticks left gives (21 + 19) / 20 =
                // 2 seconds, and exactly 20 gives 1.
                long remainingSeconds = (remaining + 19L) / 20L; // ceil to seconds
                player.m_5661_(Component.m_237110_(
                        "message.mob_crafter.unit.summon.cooldown",
                        remainingSeconds), false);
                return;
            }

            // Summon limit check (per player, per unit definition). 0 = unlimited.

            int unitSummonLimit = unit.summonLimit;
            if (unitSummonLimit > 0) {
                // Only the player's living units with the requested id within 128 blocks count,
                // and units farther away don't block a new summon; squared distances are compared
                // against 128 * 128 = 16384.
                double checkRadius = 128.0;
                double checkRadiusSq = checkRadius * checkRadius;
                int countOfThisUnit = 0;
                for (StructureEntity se : UnitEntityIndex.getOwnedUnits(sl, player.m_20148_())) {
                    if (!se.m_6084_()) continue;
                    if (!msg.unitId.equals(se.getUnitId())) continue;
                    if (se.m_20280_(player) > checkRadiusSq) continue;
                    countOfThisUnit++;
                    // Counting stops at the limit because any higher count gives the same refusal;
                    // with a limit of 3 the loop ends at the third nearby match.
                    if (countOfThisUnit >= unitSummonLimit) {
                        break;
                    }
                }
                if (countOfThisUnit >= unitSummonLimit) {
                    player.m_5661_(Component.m_237110_(
                            "message.mob_crafter.unit.summon.limit_reached",
                            unitSummonLimit), false);
                    return;
                }
            }

            // Server-side cost enforcement
            boolean creative = player.m_7500_();
            // The cost is computed on the server from the loaded definition; the packet carries
            // only the id.
            int costEmeralds = UnitCostCalculator.getFinalSummonCostEmeralds(unit); // authoritative

            // Outside creative, every summon costs at least one emerald.
            if (!creative && costEmeralds <= 0) {
                // A computed cost of 0 or -2 becomes 1 in survival, while creative players skip
                // both this floor and payment.
                costEmeralds = 1;
            }

            if (!creative && costEmeralds > 0) {
                Inventory inv = player.m_150109_();
                // consumeEmeralds removes the full amount or nothing, so a player who cannot pay
                // keeps all their items.
                if (!consumeEmeralds(inv, costEmeralds)) {
                    player.m_5661_(Component.m_237110_(
                            "message.mob_crafter.unit.summon.not_enough_emeralds",
                            costEmeralds), false);
                    return;
                }
            }

            // Spawn
            StructureEntity e = net.mcreator.mobcrafter.api.MobCrafterAPI.summonUnitFromData(sl, player, unit);
            if (e == null) {
                if (!creative && costEmeralds > 0) {
                    // The exact amount taken is returned; giveItemToPlayer puts it in the
                    // inventory and drops what does not fit.
                    ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(Items.f_42616_, costEmeralds));
                }
                player.m_5661_(Component.m_237110_("message.mob_crafter.unit.summon.failed", msg.unitId), false);
                return;
            }

            // Mark cooldown once summon succeeded
            if (cooldownTicks > 0) {
                // Because this runs only after a successful spawn, refused, unpaid and failed
                // attempts start no cooldown.
                SummonCooldownManager.markSummoned(player.m_20148_(), unit.id, now);
            }

            // Apply configured facing yaw (offset) right after spawn
            float baseYaw = player.m_146908_();
            // frontYaw is an offset from the player's facing: a player facing 90 with frontYaw 180
            // gives 270.
            float desiredYaw = baseYaw + unit.frontYaw;
            // Apply to both the yaw and the head yaw
            e.m_146922_(desiredYaw);
            e.m_5616_(desiredYaw);

            // Feedback
            if (creative) {
                player.m_5661_(Component.m_237115_("message.mob_crafter.unit.summon.creative_free"), true);
            } else {
                player.m_5661_(Component.m_237110_("message.mob_crafter.unit.summon.cost", costEmeralds), true);
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Uses two passes so removal is all-or-nothing. The first pass sums matching stacks, stops
     * once the amount is covered, and returns false untouched if it never is. The second removes
     * from slots in inventory order: with 4 in one slot, 64 in a later one and an amount of 10,
     * the first pass stops at 68 and the second takes 4, then 6.
     */
    private static boolean consumeEmeralds(Inventory inv, int amount) {
        if (amount <= 0) return true;
        int total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(Items.f_42616_)) {
                total += inv.m_8020_(i).m_41613_();
                if (total >= amount) break;
            }
        }
        if (total < amount) return false;

        int remaining = amount;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (!inv.m_8020_(i).m_150930_(Items.f_42616_)) continue;
            int stackCount = inv.m_8020_(i).m_41613_();
            if (stackCount <= 0) continue;
            int take = Math.min(stackCount, remaining);
            inv.m_7407_(i, take);
            remaining -= take;
            if (remaining <= 0) break;
        }
        return true;
    }
}
