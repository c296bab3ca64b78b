package net.mcreator.mobcrafter.config;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-side configuration for MobCrafter.
 */
public final class MobCrafterServerConfig {

    /**
     * Holds every value defined in the static block below and is assigned exactly once there.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Permission level required to bypass unit edit restrictions.
     * Defaults to 3 (typical admin/op).
     */
    public static final ForgeConfigSpec.IntValue ADMIN_BYPASS_PERMISSION_LEVEL;

    /**
     * Permission level required to see corrupted unit summaries in the editor.
     * Defaults to 2 (typical op).
     */
    public static final ForgeConfigSpec.IntValue DIAGNOSTICS_PERMISSION_LEVEL;

    // [SYNC GUARD] Server -> nearby players distance based UnitData pushes.
    public static final ForgeConfigSpec.IntValue UNITDATA_PUSH_RADIUS_BLOCKS;

    // [PERF] AI throttling: when no non-spectator player is within this radius, heavy AI updates are throttled.
    // This helps avoid TPS collapse when many units are loaded but nobody is nearby (spawn chunks).
    public static final ForgeConfigSpec.IntValue AI_ACTIVE_PLAYER_RADIUS_BLOCKS;

    /**
     * Maximum number of blocks that can be captured into a UnitData (BFS scan hard cap).
     *
     * Defaults to 409,600.
     */
    public static final ForgeConfigSpec.IntValue CAPTURE_MAX_BLOCKS;

    // [SEC] Multiplayer: allow controlling units which have no owner (ownerUUID == null)?
    // Default false: only owners (or admins via bypass perm level) can control.
    public static final ForgeConfigSpec.BooleanValue ALLOW_CONTROL_UNOWNED_UNITS;

    // [PVP] Whether MobCrafter units/projectiles are allowed to damage other players.
    public static final ForgeConfigSpec.BooleanValue PVP_ENABLED;

    // [PVP] Whether MobCrafter units/projectiles may hit entities considered friendly.
    public static final ForgeConfigSpec.BooleanValue FRIENDLY_FIRE_ENABLED;

    /**
     * When a player damages a MobCrafter unit and PvP is enabled, the unit may retaliate against that player.
     * This controls how long (in ticks) the unit "remembers" the last aggressor player.
     *
     * 0 disables player retaliation entirely (units will not auto-target players).
     */
    public static final ForgeConfigSpec.IntValue PVP_AGGRESSOR_MEMORY_TICKS;

    // [SEC] Rate limits (C->S packets). 0 = disabled.
    public static final ForgeConfigSpec.IntValue RATE_LIMIT_COMMAND_PER_SECOND;
    public static final ForgeConfigSpec.IntValue RATE_LIMIT_SQUAD_PER_SECOND;
    public static final ForgeConfigSpec.IntValue RATE_LIMIT_UNIT_EDIT_PER_SECOND;
    public static final ForgeConfigSpec.IntValue RATE_LIMIT_UNIT_RENAME_PER_SECOND;
    public static final ForgeConfigSpec.IntValue RATE_LIMIT_UNIT_SUMMON_PER_SECOND;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Each push opens a section that is closed by the matching pop, so keys are stored as
        // permissions.adminBypassPermissionLevel and so on.
        b.push("permissions");
        // Range 0-4 follows vanilla permission levels. A file value outside the range is corrected
        // back to the default when the config is loaded.
        ADMIN_BYPASS_PERMISSION_LEVEL = b
            .comment(
                "Permission level required to bypass unit edit restrictions (vanilla: 0-4).",
                "Default: 3 (typical admin/op)."
            )
            .defineInRange("adminBypassPermissionLevel", 3, 0, 4);

        DIAGNOSTICS_PERMISSION_LEVEL = b
            .comment(
                "Permission level required to see corrupted unit summaries in the editor.",
                "Default: 2 (typical op)."
            )
            .defineInRange("diagnosticsPermissionLevel", 2, 0, 4);
        b.pop();

        b.push("capture");
        // The lower bound of 1 keeps the cap from ever being set to zero. The ceiling of 1,000,000
        // limits how far admins can raise it.
        CAPTURE_MAX_BLOCKS = b
            .comment(
                "Maximum number of blocks that can be captured into a UnitData (BFS scan hard cap).",
                "Higher values allow larger structures but may increase memory usage and file sizes.",
                "Default: 409600 (10x of the previous hardcoded cap: 40960)."
            )
            .defineInRange("maxBlocks", 409600, 1, 1_000_000);
        b.pop();

        b.push("combat");
        PVP_ENABLED = b
            .comment(
                "Whether MobCrafter units/projectiles are allowed to damage other players.",
                "If disabled, StructureProjectileEntity will not hit players.",
                "Default: true (keeps current behavior)."
            )
            .define("pvpEnabled", true);

        FRIENDLY_FIRE_ENABLED = b
            .comment(
                "Friendly fire toggle for MobCrafter units/projectiles.",
                "If disabled, StructureProjectileEntity will not hit entities considered friendly (same owner/squad/etc).",
                "Default: false (multiplayer-safe)."
            )
            .define("friendlyFireEnabled", false);

        // The upper bound of 72000 ticks is one hour at 20 ticks per second. The default of 200
        // ticks is 10 seconds.
        PVP_AGGRESSOR_MEMORY_TICKS = b
            .comment(
                "When a player damages a MobCrafter unit and PvP is enabled, the unit may retaliate against that player.",
                "This value controls how long (in ticks) the unit remembers the last aggressor player.",
                "0 disables player retaliation entirely (units will not auto-target players).",
                "Default: 200 ticks (10 seconds)."
            )
            .defineInRange("pvpAggressorMemoryTicks", 200, 0, 72000);
        b.pop();

        b.push("sync");
        // Zero is inside the range and is documented as switching distance pushing off, not as a
        // zero-block radius.
        UNITDATA_PUSH_RADIUS_BLOCKS = b
            .comment(
                "Distance-based sync: when a UnitData is updated on the server, it is pushed to nearby players.",
                "This is used to avoid broadcasting large UnitData updates to all players.",
                "0 disables distance-based pushing (GUI viewers can still receive updates).",
                "Default: 128 blocks."
            )
            .defineInRange("unitDataPushRadiusBlocks", 128, 0, 4096);
        b.pop();

        b.push("ai");
        // Zero is inside the range and is documented as turning throttling off, not as requiring a
        // player at distance zero.
        AI_ACTIVE_PLAYER_RADIUS_BLOCKS = b
            .comment(
                "AI throttling: when no non-spectator player is within this radius, heavy AI updates are throttled.",
                "This helps avoid TPS collapse when many units are loaded but nobody is nearby (e.g., spawn chunks).",
                "0 disables this optimization.",
                "Default: 96 blocks."
            )
            .defineInRange("aiActivePlayerRadiusBlocks", 96, 0, 4096);
        b.pop();

        b.push("security");
        ALLOW_CONTROL_UNOWNED_UNITS = b
            .comment(
                "Compatibility option: allow controlling units with no owner (ownerUUID == null).",
                "If disabled, only owners (or admins via bypass permission level) can issue commands.",
                "Default: false (multiplayer-safe)."
            )
            .define("allowControlUnownedUnits", false);

        // Rate limiting (client -> server packets). 0 disables.
        RATE_LIMIT_COMMAND_PER_SECOND = b
            .comment(
                "C->S command spam protection (e.g., CommandUnitPacket / AttackMovePacket / AttackTargetPacket).",
                "0 disables rate limiting.",
                "Default: 30 per second (high, should not affect normal play)."
            )
            .defineInRange("rateLimit.commandPerSecond", 30, 0, 1000);

        // The builder splits dotted names into path segments, so these keys sit in a nested table
        // such as security.rateLimit.squadPerSecond rather than under a literal dotted key.
        RATE_LIMIT_SQUAD_PER_SECOND = b
            .comment(
                "C->S squad-related spam protection (e.g., squad setup / order request).",
                "0 disables rate limiting.",
                "Default: 15 per second."
            )
            .defineInRange("rateLimit.squadPerSecond", 15, 0, 1000);

        RATE_LIMIT_UNIT_EDIT_PER_SECOND = b
            .comment(
                "C->S unit edit spam protection (UnitEditPacket).",
                "0 disables rate limiting.",
                "Default: 6 per second."
            )
            .defineInRange("rateLimit.unitEditPerSecond", 6, 0, 1000);

        RATE_LIMIT_UNIT_RENAME_PER_SECOND = b
            .comment(
                "C->S unit rename spam protection (RenameUnitPacket).",
                "0 disables rate limiting.",
                "Default: 10 per second."
            )
            .defineInRange("rateLimit.unitRenamePerSecond", 10, 0, 1000);

        RATE_LIMIT_UNIT_SUMMON_PER_SECOND = b
            .comment(
                "C->S unit summon spam protection (SummonUnitPacket).",
                "0 disables rate limiting.",
                "Default: 8 per second."
            )
            .defineInRange("rateLimit.unitSummonPerSecond", 8, 0, 1000);
        b.pop();

        // Build runs last, after every push has had its pop. A value defined after build() would
        // not be part of SPEC, and an unbalanced push would file later keys under the wrong
        // section.
        SPEC = b.build();
    }

    /**
     * There are no instances. All access goes through the static fields and methods.
     */
    private MobCrafterServerConfig() {
    }

    /**
     * Returns true if the player's permission level satisfies the configured admin bypass level.
     */
    public static boolean hasAdminBypass(ServerPlayer player) {
        // A null player is always refused, so callers without a player never get the bypass.
        if (player == null) return false;
        // The level is read on each call, so a reloaded config value applies to the next check.
        return player.m_20310_(ADMIN_BYPASS_PERMISSION_LEVEL.get());
    }

    /**
     * Returns true if the player's permission level satisfies the configured diagnostics level.
     */
    public static boolean canSeeDiagnostics(ServerPlayer player) {
        // A null player is always refused, so diagnostics stay hidden when no player is known.
        if (player == null) return false;
        return player.m_20310_(DIAGNOSTICS_PERMISSION_LEVEL.get());
    }
}
