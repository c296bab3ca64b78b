/*
 * Sends a unit's entity id with new squad and commander names to the server. The server writes
 * them into the unit's config on disk and, for a commander in a squad, into the squad's saved
 * record, then relabels the entity. The handler checks the sender, the rate limit, the entity type
 * and ownership, then loads, compares and saves under a lock keyed by unit id. When neither the
 * config nor the squad record differs, it only rebuilds the label. Otherwise it writes what
 * changed. stringEq and uuidEq supply null-aware comparisons for these change tests.
 */
package net.mcreator.mobcrafter.network;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.squad.SquadRecord;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server
 * Squad setup: update the unit's squad name and commander name and save immediately.
 */
public class SquadSetupPacket {

    /**
     * Network id of the entity, resolved in the sender's current level.
     */
    private final int entityId;
    private final String squadName;
    private final String commanderName;

    public SquadSetupPacket(int entityId, String squadName, String commanderName) {
        this.entityId = entityId;
        this.squadName = squadName;
        this.commanderName = commanderName;
    }

    public static void encode(SquadSetupPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        // Nulls go out as empty strings, so the decoding side never reads null.
        buf.m_130070_(msg.squadName != null ? msg.squadName : "");
        buf.m_130070_(msg.commanderName != null ? msg.commanderName : "");
    }

    public static SquadSetupPacket decode(FriendlyByteBuf buf) {
        int id = buf.readInt();
        // Each string is capped at 64 characters; a longer string makes the read fail.
        String squadName = buf.m_130136_(64);
        String commanderName = buf.m_130136_(64);
        return new SquadSetupPacket(id, squadName, commanderName);
    }

    public static void handle(SquadSetupPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null)
                return;
            if (!(player.m_9236_() instanceof ServerLevel level))
                return;

            // rate-limit
            if (!MobCrafterRateLimiter.allow(level, "squad", player.m_20148_(),
                    MobCrafterServerConfig.RATE_LIMIT_SQUAD_PER_SECOND.get()))
                return;

            // Anything other than a StructureEntity in the sender's level is dropped without a
            // message.
            Entity entity = level.m_6815_(msg.entityId);
            if (!(entity instanceof StructureEntity unit))
                return;

            // owner check
            if (!MobCrafterServerConfig.hasAdminBypass(player)) {
                // Players with the admin bypass skip this check, and a unit with no owner UUID
                // passes it for anyone.
                if (unit.getOwnerUUID() != null && !unit.getOwnerUUID().equals(player.m_20148_())) {
                    player.m_5661_(Component.m_237115_("message.mob_crafter.unit.no_permission"), true);
                    return;
                }
            }

            // The unit id keys both the config file and the IO lock.
            String unitId = unit.getUnitId();
            if (unitId == null || unitId.isEmpty()) {
                player.m_5661_(Component.m_237115_("message.mob_crafter.unit.id_unknown"), true);
                return;
            }

            // Hold the unit's IO lock while we load/update/save.
            Object ioLock = UnitConfigLoader.getUnitIoLock(unitId);
            // Holding the lock across load, compare and save stops another holder of the same lock
            // from interleaving changes for this unit id.
            synchronized (ioLock) {
                // Load current config from disk
                UnitData data;
                try {
                    data = UnitConfigLoader.loadUnitFromDisk(unitId);
                } catch (IOException e) {
                    e.printStackTrace();
                    player.m_5661_(Component.m_237110_("message.mob_crafter.unit.load_failed", e.getMessage()), true);
                    return;
                }
                if (data == null) {
                    player.m_5661_(Component.m_237110_("message.mob_crafter.unit.not_found", unitId), true);
                    return;
                }

                // Normalize null strings
                String newSquad = msg.squadName != null ? msg.squadName : "";
                String newCmd = msg.commanderName != null ? msg.commanderName : "";

                // Compares against the config on disk, not the live entity; a null name on disk
                // against a new "" counts as changed, because stringEq treats null as equal only
                // to null.
                boolean unitChanged = !stringEq(data.squadName, newSquad) || !stringEq(data.commanderName, newCmd);
                boolean squadChanged;
                long sid = unit.getSquadId();
                // The squad record is touched only when the unit is a commander of a nonzero
                // squad.
                if (sid == 0L || !unit.isCommander()) {
                    // No squad-level data to update.
                    squadChanged = false;
                } else {
                    SquadSavedData squads = SquadSavedData.get(level);
                    SquadRecord record = squads.get(sid);
                    if (record == null) {
                        // No record yet: force an update via trySetXXX later.
                        squadChanged = true;
                    } else {
                        // A differing commander entity also counts as a change, so saving names
                        // through a different commander makes that unit the squad's commander.
                        squadChanged = !stringEq(record.squadName, newSquad) || !stringEq(record.commanderName, newCmd)
                                || !uuidEq(record.commanderEntityUuid, unit.m_20148_());
                    }
                }

                // Nothing changed: only refresh the label and confirm.
                if (!unitChanged && !squadChanged) {
                    // Rebuild label anyway (idempotent)
                    String displayName = "";
                    // Label rule: the commander name, else the unit's display name, joined after
                    // the squad name. Squad " Alpha " with commander "Bob" gives "Alpha / Bob";
                    // squad "" with display "Scout" gives "Scout".
                    String cName = data.commanderName != null ? data.commanderName.trim() : "";
                    String uName = data.displayName != null ? data.displayName.trim() : "";
                    if (!cName.isEmpty())
                        displayName = cName;
                    else if (!uName.isEmpty())
                        displayName = uName;
                    String label = null;
                    String sName = data.squadName != null ? data.squadName.trim() : "";
                    if (!sName.isEmpty() && !displayName.isEmpty())
                        label = sName + " / " + displayName;
                    else if (!sName.isEmpty())
                        label = sName;
                    else if (!displayName.isEmpty())
                        label = displayName;
                    // With no label, the custom name is cleared and hidden.
                    if (label != null && !label.isEmpty()) {
                        unit.m_6593_(Component.m_237113_(label));
                        unit.m_20340_(true);
                    } else {
                        unit.m_6593_(null);
                        unit.m_20340_(false);
                    }
                    player.m_5661_(Component.m_237115_("message.mob_crafter.squad.setup_saved"), true);
                    return;
                }

                // Apply to unit config
                data.squadName = newSquad;
                data.commanderName = newCmd;

                try {
                    // The config file is written, and the live unit refreshed, only when the unit's
                    // own names differ.
                    if (unitChanged) {
                        UnitConfigLoader.saveUnit(data);
                        unit.refreshUnitDataCache(data);
                    }

                    // Both trySet calls run and both must succeed; when unitChanged is true, the
                    // config file has already been written by this point.
                    if (squadChanged) {
                        SquadSavedData squads = SquadSavedData.get(level);
                        // owner permission check via trySetXXX
                        boolean okNames = squads.trySetNames(sid, player.m_20148_(), data.squadName, data.commanderName);
                        boolean okCmd = squads.trySetCommanderEntity(sid, player.m_20148_(), unit.m_20148_());
                        if (!okNames || !okCmd) {
                            player.m_5661_(Component.m_237115_("message.mob_crafter.squad.no_permission"), true);
                            return;
                        }
                    }

                    // Update entity label
                    {
                        // Same label rule as the unchanged branch, applied to the new names.
                        String displayName = "";
                        String cName = data.commanderName != null ? data.commanderName.trim() : "";
                        String uName = data.displayName != null ? data.displayName.trim() : "";
                        if (!cName.isEmpty())
                            displayName = cName;
                        else if (!uName.isEmpty())
                            displayName = uName;

                        String label = null;
                        String sName = data.squadName != null ? data.squadName.trim() : "";
                        if (!sName.isEmpty() && !displayName.isEmpty())
                            label = sName + " / " + displayName;
                        else if (!sName.isEmpty())
                            label = sName;
                        else if (!displayName.isEmpty())
                            label = displayName;

                        if (label != null && !label.isEmpty()) {
                            unit.m_6593_(Component.m_237113_(label));
                            unit.m_20340_(true);
                        } else {
                            unit.m_6593_(null);
                            unit.m_20340_(false);
                        }
                    }

                    player.m_5661_(Component.m_237115_("message.mob_crafter.squad.setup_saved"), true);
                } catch (IOException e) {
                    // An IOException in the block skips the remaining steps and reports its
                    // message.
                    e.printStackTrace();
                    player.m_5661_(Component.m_237110_("message.mob_crafter.squad.setup_save_failed", e.getMessage()),
                            true);
                }
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Null-aware equality: null matches only null.
     */
    private static boolean stringEq(String a, String b) {
        if (a == null)
            return b == null;
        return a.equals(b);
    }

    /**
     * Same null rule for UUIDs.
     */
    private static boolean uuidEq(UUID a, UUID b) {
        if (a == null)
            return b == null;
        return a.equals(b);
    }
}
