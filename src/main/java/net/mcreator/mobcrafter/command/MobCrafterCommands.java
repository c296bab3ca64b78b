/*
 * Registers the /mobcrafter admin command tree and carries out its actions: removing ownerless
 * structure units near the calling player, spawning an ownerless unit in front of them, and
 * rewriting unit JSON files, either all of them or one, through UnitConfigLoader. Both conversions
 * load and save on UnitConfigLoader.IO_EXECUTOR and then send their result back with
 * server.execute, so player lookups and messages happen on the server thread. The command returns
 * before that work is done. Summon and cleanup act in the calling player's level and refuse
 * sources that are not players.
 */
package net.mcreator.mobcrafter.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.UUID;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * 运维类指令（全局 /mobcrafter ...），所需权限等级取自服务端配置。
 */
public final class MobCrafterCommands {
    private MobCrafterCommands() {
    }

    /**
     * One permission level, read from the server config each time the requirement is checked,
     * guards the whole tree. cleanup_unowned_units uses radius 128 when no argument is given, and
     * an explicit radius must be from 1 to 4096. summon_unowned takes a single-word id, while
     * convert_unit_to_v2 takes the rest of the line.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.<CommandSourceStack>m_82127_("mobcrafter")
                .requires(source -> source.m_6761_(MobCrafterServerConfig.ADMIN_BYPASS_PERMISSION_LEVEL.get()))
                .then(Commands.<CommandSourceStack>m_82127_("cleanup_unowned_units")
                        .executes(ctx -> cleanupUnownedUnits(ctx.getSource(), 128))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 4096))
                                .executes(ctx -> cleanupUnownedUnits(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius")))))
                .then(Commands.<CommandSourceStack>m_82127_("summon_unowned")
                        .then(Commands.m_82129_("unitId", StringArgumentType.word())
                                .executes(ctx -> summonUnowned(ctx.getSource(), StringArgumentType.getString(ctx, "unitId")))))
                .then(Commands.<CommandSourceStack>m_82127_("convert_units_to_v2")
                        .executes(ctx -> convertAllUnitsToV2(ctx.getSource())))
                .then(Commands.<CommandSourceStack>m_82127_("convert_unit_to_v2")
                        .then(Commands.m_82129_("unitId", StringArgumentType.greedyString())
                                .executes(ctx -> convertSingleUnitToV2(ctx.getSource(), StringArgumentType.getString(ctx, "unitId")))))
        );
    }

    private static int convertAllUnitsToV2(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        // The UUID is captured in place of the player object so the later reply can find the
        // player again if they are still online; it is null for the console and other non-player
        // sources.
        UUID requesterId = source.m_81373_() instanceof ServerPlayer sp ? sp.m_20148_() : null;
        source.m_288197_(() -> Component.m_237113_("Converting unit json files to v2 (compact) in background..."), true);
        // 批量转换整包 JSON，放到后台线程避免卡住主线程；完成后回主线程回显。
        UnitConfigLoader.IO_EXECUTOR.submit(() -> {
            int ok = 0;
            int failed = 0;
            // All units are loaded and saved on the IO thread; entries that are null or have a
            // missing or blank id are skipped and are counted as neither ok nor failed.
            List<UnitData> all = UnitConfigLoader.loadAllUnits();
            for (UnitData unit : all) {
                if (unit == null || unit.id == null || unit.id.isEmpty()) continue;
                try {
                    UnitConfigLoader.saveUnit(unit);
                    ok++;
                } catch (Exception e) {
                    // A failed save adds to the count, but its exception is dropped, so only the
                    // totals show that something went wrong.
                    failed++;
                }
            }
            // Copies are needed because the lambda can only capture effectively final locals, and
            // ok and failed change inside the loop.
            int okFinal = ok;
            int failedFinal = failed;
            server.execute(() -> {
                // The reply goes privately to the requesting player if they are online, and
                // otherwise to the original source as success feedback; for example 12 saved and 1
                // failing gives "convert_units_to_v2 done: ok=12 failed=1".
                if (requesterId != null) {
                    ServerPlayer p = server.m_6846_().m_11259_(requesterId);
                    if (p != null) {
                        p.m_213846_(Component.m_237113_("convert_units_to_v2 done: ok=" + okFinal + " failed=" + failedFinal));
                        return;
                    }
                }
                source.m_288197_(() -> Component.m_237113_("convert_units_to_v2 done: ok=" + okFinal + " failed=" + failedFinal), true);
            });
        });
        // Returning 1 only means the task was queued; the real outcome is reported later.
        return 1;
    }

    private static int convertSingleUnitToV2(CommandSourceStack source, String unitIdRaw) {
        MinecraftServer server = source.m_81377_();
        UUID requesterId = source.m_81373_() instanceof ServerPlayer sp ? sp.m_20148_() : null;
        // A null or whitespace-only id is rejected before any background work is started, and
        // trimming turns " scout " into "scout".
        String unitId = unitIdRaw == null ? "" : unitIdRaw.trim();
        if (unitId.isEmpty()) {
            source.m_81352_(Component.m_237113_("unitId is empty"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Converting unit to v2 (compact) in background: " + unitId), true);
        UnitConfigLoader.IO_EXECUTOR.submit(() -> {
            boolean ok;
            String err = "";
            // A failure in loading and a failure in saving both land in the same catch, so the
            // message does not say which step failed.
            try {
                UnitData unit = UnitConfigLoader.loadUnit(unitId);
                UnitConfigLoader.saveUnit(unit);
                ok = true;
            } catch (Exception e) {
                ok = false;
                // The error text is the exception's simple class name plus its message; a null
                // message leaves only the name followed by ": ".
                err = e.getClass().getSimpleName() + ": " + (e.getMessage() == null ? "" : e.getMessage());
            }
            boolean okFinal = ok;
            String errFinal = err;
            server.execute(() -> {
                Component msg = okFinal
                        ? Component.m_237113_("convert_unit_to_v2 done: " + unitId)
                        : Component.m_237113_("convert_unit_to_v2 failed: " + unitId + " (" + errFinal + ")");
                if (requesterId != null) {
                    ServerPlayer p = server.m_6846_().m_11259_(requesterId);
                    if (p != null) {
                        p.m_213846_(msg);
                        return;
                    }
                }
                // As a fallback, success goes out as feedback to the source and failure goes
                // through the source's error channel.
                if (okFinal) source.m_288197_(() -> msg, true);
                else source.m_81352_(msg);
            });
        });
        return 1;
    }

    private static int summonUnowned(CommandSourceStack source, String unitId) {
        // Only a player can summon; any other source gets the translated player-only message at
        // the end of the method.
        if (source.m_81373_() instanceof ServerPlayer player) {
            ServerLevel level = player.m_284548_();
            UnitData unit;
            try {
                // Any load exception is reported by unit id alone, without the exception's
                // details.
                unit = UnitConfigLoader.loadUnit(unitId);
            } catch (Exception e) {
                source.m_81352_(Component.m_237113_("Failed to load unit: " + unitId));
                return 0;
            }
            // The origin is the player's block position moved two blocks in the player's
            // horizontal facing direction.
            BlockPos origin = player.m_20183_().m_5484_(player.m_6350_(), 2);
            // Null is passed as the last argument, where no owner is supplied.
            net.mcreator.mobcrafter.entity.StructureEntity e = MobCrafterAPI.summonUnit(level, origin, unit, null);
            if (e == null) {
                source.m_81352_(Component.m_237113_("Failed to summon unit: " + unitId));
                return 0;
            }
            // 敌对势力（enemy/hostile/monster）的单位生成后默认进入巡逻。
            try {
                // The faction is trimmed and lowercased, so " Hostile " matches; anything thrown
                // here is ignored, and the unit stays spawned even if patrol could not be set.
                String f = unit.faction == null ? "" : unit.faction.trim().toLowerCase();
                if (f.equals("enemy") || f.equals("hostile") || f.equals("monster")) {
                    e.setCurrentCommand("patrol");
                }
            } catch (Throwable ignored) {
            }
            // Body yaw and head yaw both become the player's yaw plus the unit's front offset; for
            // example, player yaw 90 and frontYaw -90 give 0.
            float finalYaw = player.m_146908_() + unit.frontYaw;
            e.m_146922_(finalYaw);
            e.m_5616_(finalYaw);
            source.m_288197_(() -> Component.m_237113_("Summoned unowned unit: " + unitId), true);
            return 1;
        }
        source.m_81352_(Component.m_237115_("message.mob_crafter.command.player_only"));
        return 0;
    }

    private static int cleanupUnownedUnits(CommandSourceStack source, int radius) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            ServerLevel level = player.m_284548_();
            // The player's bounding box is grown by the radius on every axis, so the search area
            // is a box and not a sphere; radius 128 reaches 128 blocks past the hitbox both
            // sideways and up or down.
            net.minecraft.world.phys.AABB area = player.m_20191_().m_82400_(radius);
            int removed = 0;
            // Only StructureEntity instances with a null owner UUID are matched, so owned units
            // are left alone.
            List<net.mcreator.mobcrafter.entity.StructureEntity> entities = level.m_6443_(
                    net.mcreator.mobcrafter.entity.StructureEntity.class,
                    area,
                    e -> e != null && e.getOwnerUUID() == null
            );
            for (net.mcreator.mobcrafter.entity.StructureEntity e : entities) {
                // Each match is discarded and counted; the total is logged with the radius and the
                // player's name, and it is also the command's result, so the result is 0 when
                // nothing was found.
                e.m_146870_();
                removed++;
            }
            int removedFinal = removed;
            MobCrafterMod.LOGGER.info("cleanup_unowned_units: removed {} unowned StructureEntity within radius {} (player={})",
                    removedFinal, radius, player.m_36316_().getName());
            source.m_288197_(() -> Component.m_237110_("message.mob_crafter.command.cleanup_unowned_units.done", removedFinal, radius), true);
            return removedFinal;
        }
        source.m_81352_(Component.m_237115_("message.mob_crafter.command.player_only"));
        return 0;
    }
}
