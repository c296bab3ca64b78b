package net.mcreator.mobcrafter.security;

import java.util.UUID;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.minecraft.server.level.ServerPlayer;

public final class UnitCommandAuth {
    private UnitCommandAuth() {
    }

    /**
     * Ownership-based authorization.
     * Rules:
     * - If unit has no owner: allowed only if the server config allows it.
     * - If unit has an owner: only the owner (or a configured admin bypass) may control.
     */
    public static boolean canControl(ServerPlayer player, StructureEntity unit) {
        // A null player or unit is denied before the admin bypass is checked.
        if (player == null || unit == null) {
            return false;
        }

        // Server-side admin override
        if (MobCrafterServerConfig.hasAdminBypass(player)) {
            return true;
        }

        // The admin bypass above applies to both owned and unowned units. For an unowned unit, the
        // config flag alone decides.
        UUID owner = unit.getOwnerUUID();
        if (owner == null) {
            return MobCrafterServerConfig.ALLOW_CONTROL_UNOWNED_UNITS.get();
        }

        return owner.equals(player.m_20148_());
    }

    /**
     * Viewing order state is treated the same as controlling.
     */
    public static boolean canViewSquadOrder(ServerPlayer player, StructureEntity unit) {
        // Any change to canControl changes viewing rights as well.
        return canControl(player, unit);
    }
}
