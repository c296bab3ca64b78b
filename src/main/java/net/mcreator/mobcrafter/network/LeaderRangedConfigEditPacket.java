/*
 * Carries a squad id and two ranged-attack configs, one for each extra slot, from a client to the
 * server, which stores them on the player's training record for that squad. Each config goes
 * through clampFor for its slot four times: in the constructor, in writeConfig, in readConfig and
 * again in the handler. So every stage holds values within that slot's bounds. encode and decode
 * must stay in step: squad id first, then the SECONDARY block, then the TERTIARY block, each with
 * its fields in the same order. The handler answers each rejection, and the success, with a
 * LeaderPerkSyncPacket built for the squad and carrying a status string.
 */
package net.mcreator.mobcrafter.network;

import java.util.function.Supplier;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class LeaderRangedConfigEditPacket {
    /**
     * A value of 0 is treated as no squad, and handle drops such a packet without replying.
     */
    private final long squadId;
    /**
     * Never null after construction: a null argument becomes defaultsFor the matching slot,
     * otherwise the argument's copy() is kept, and clampFor then runs on the stored object.
     */
    private final LeaderExtraRangedAttackConfig secondaryConfig;
    private final LeaderExtraRangedAttackConfig tertiaryConfig;

    public LeaderRangedConfigEditPacket(long squadId, LeaderExtraRangedAttackConfig secondaryConfig, LeaderExtraRangedAttackConfig tertiaryConfig) {
        this.squadId = squadId;
        this.secondaryConfig = secondaryConfig == null ? LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY) : secondaryConfig.copy();
        this.tertiaryConfig = tertiaryConfig == null ? LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY) : tertiaryConfig.copy();
        // decode also builds its result through this constructor, so clamping covers packets built
        // by the sender and packets rebuilt from bytes.
        this.secondaryConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
        this.tertiaryConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
    }

    /**
     * Wire layout is the long squad id, then the secondary block, then the tertiary block; decode
     * reads that same sequence.
     */
    public static void encode(LeaderRangedConfigEditPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.squadId);
        writeConfig(buf, msg.secondaryConfig, LeaderExtraRangedAttackConfig.Slot.SECONDARY);
        writeConfig(buf, msg.tertiaryConfig, LeaderExtraRangedAttackConfig.Slot.TERTIARY);
    }

    /**
     * The slot given to readConfig picks both the defaults that seed the object and the bounds
     * clampFor applies afterwards.
     */
    public static LeaderRangedConfigEditPacket decode(FriendlyByteBuf buf) {
        long squadId = buf.readLong();
        LeaderExtraRangedAttackConfig secondary = readConfig(buf, LeaderExtraRangedAttackConfig.Slot.SECONDARY);
        LeaderExtraRangedAttackConfig tertiary = readConfig(buf, LeaderExtraRangedAttackConfig.Slot.TERTIARY);
        return new LeaderRangedConfigEditPacket(squadId, secondary, tertiary);
    }

    /**
     * The checks and edits run later through enqueueWork, while setPacketHandled is called at
     * once, without waiting for that work.
     */
    public static void handle(LeaderRangedConfigEditPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!(player.m_9236_() instanceof ServerLevel level)) return;
            // A zero squad id ends here with no reply, unlike the ownership and record failures
            // below, which each send a sync packet.
            if (msg.squadId == 0L) return;

            SquadSavedData squads = SquadSavedData.get(level);
            // Ownership passes through SquadSavedData.isOwnedBy or, failing that, through an
            // existing training record for this player and squad; the fallback uses get, so it
            // creates nothing.
            boolean owns = squads.isOwnedBy(msg.squadId, player.m_20148_());
            if (!owns) {
                owns = LeaderTrainingSavedData.get(level).get(player.m_20148_(), msg.squadId) != null;
            }
            // A rejected edit still sends a sync packet, tagged "Not your squad", and leaves the
            // record untouched.
            if (!owns) {
                MobCrafterMod.PACKET_HANDLER.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "Not your squad")
                );
                return;
            }

            LeaderTrainingSavedData data = LeaderTrainingSavedData.get(level);
            // getOrCreate may add a record at this point; a null result ends the edit with the "No
            // training record" reply.
            LeaderTrainingRecord rec = data.getOrCreate(player.m_20148_(), msg.squadId);
            if (rec == null) {
                MobCrafterMod.PACKET_HANDLER.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "No training record")
                );
                return;
            }

            // Each slot receives a fresh copy() of the packet's config and is clamped again for
            // its own slot before the record is saved.
            rec.secondaryRangedConfig = msg.secondaryConfig.copy();
            rec.secondaryRangedConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
            rec.tertiaryRangedConfig = msg.tertiaryConfig.copy();
            rec.tertiaryRangedConfig.clampFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);

            // Runs only after both configs are set; the "RangedUpdated" sync packet then goes back
            // to the sender.
            data.m_77762_();
            MobCrafterMod.PACKET_HANDLER.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    LeaderPerkSyncPacket.buildFor(level, player, msg.squadId, "RangedUpdated")
            );
        });
        ctx.setPacketHandled(true);
    }

    /**
     * A null config falls back to the slot defaults, as in the constructor. A null fireMode goes
     * out as "SINGLE" and a null referenceUnitId as an empty string, so readConfig always has a
     * string to read. The 16 and 128 arguments here match the ones readConfig passes.
     */
    private static void writeConfig(FriendlyByteBuf buf, LeaderExtraRangedAttackConfig config, LeaderExtraRangedAttackConfig.Slot slot) {
        LeaderExtraRangedAttackConfig safe = config == null ? LeaderExtraRangedAttackConfig.defaultsFor(slot) : config.copy();
        safe.clampFor(slot);
        buf.m_130072_(safe.fireMode == null ? "SINGLE" : safe.fireMode, 16);
        buf.m_130130_(safe.shotCount);
        buf.m_130130_(safe.cooldownPercent);
        buf.m_130130_(safe.delayTicks);
        buf.m_130130_(safe.damagePercent);
        buf.m_130130_(safe.shotIntervalTicks);
        buf.m_130072_(safe.referenceUnitId == null ? "" : safe.referenceUnitId, 128);
        // Each optional float is written as a boolean flag, followed by the float only when the
        // flag is true.
        writeOptionalFloat(buf, safe.rangedAttackRange);
        writeOptionalFloat(buf, safe.projectileSpeed);
        writeOptionalFloat(buf, safe.projectileSize);
        writeOptionalFloat(buf, safe.projectileLaunchOffsetX);
        writeOptionalFloat(buf, safe.projectileLaunchOffsetY);
        writeOptionalFloat(buf, safe.projectileLaunchOffsetZ);
        writeOptionalString(buf, safe.projectileShootSoundId, 128);
        writeOptionalFloat(buf, safe.projectileShootSoundVolume);
        writeOptionalFloat(buf, safe.projectileShootSoundPitch);
        writeOptionalFloat(buf, safe.projectileSpinYaw);
        writeOptionalFloat(buf, safe.projectileSpinPitch);
        writeOptionalFloat(buf, safe.projectileSpinRoll);
    }

    /**
     * Starts from the slot defaults, then overwrites every field that writeConfig wrote, in the
     * same order, so a change to one field list needs the same change in the other.
     */
    private static LeaderExtraRangedAttackConfig readConfig(FriendlyByteBuf buf, LeaderExtraRangedAttackConfig.Slot slot) {
        LeaderExtraRangedAttackConfig config = LeaderExtraRangedAttackConfig.defaultsFor(slot);
        config.fireMode = buf.m_130136_(16);
        config.shotCount = buf.m_130242_();
        config.cooldownPercent = buf.m_130242_();
        config.delayTicks = buf.m_130242_();
        config.damagePercent = buf.m_130242_();
        config.shotIntervalTicks = buf.m_130242_();
        config.referenceUnitId = buf.m_130136_(128);
        config.rangedAttackRange = readOptionalFloat(buf);
        config.projectileSpeed = readOptionalFloat(buf);
        config.projectileSize = readOptionalFloat(buf);
        config.projectileLaunchOffsetX = readOptionalFloat(buf);
        config.projectileLaunchOffsetY = readOptionalFloat(buf);
        config.projectileLaunchOffsetZ = readOptionalFloat(buf);
        config.projectileShootSoundId = readOptionalString(buf, 128);
        config.projectileShootSoundVolume = readOptionalFloat(buf);
        config.projectileShootSoundPitch = readOptionalFloat(buf);
        config.projectileSpinYaw = readOptionalFloat(buf);
        config.projectileSpinPitch = readOptionalFloat(buf);
        config.projectileSpinRoll = readOptionalFloat(buf);
        // Clamps here too, so a decoded config falls within the slot's bounds whatever bytes
        // arrived.
        config.clampFor(slot);
        return config;
    }

    /**
     * hasFloatOverride decides presence; a rejected value costs only the false flag and is read
     * back as NaN.
     */
    private static void writeOptionalFloat(FriendlyByteBuf buf, float value) {
        boolean present = LeaderExtraRangedAttackConfig.hasFloatOverride(value);
        buf.writeBoolean(present);
        if (present) buf.writeFloat(value);
    }

    private static float readOptionalFloat(FriendlyByteBuf buf) {
        // An absent value comes back as Float.NaN.
        return buf.readBoolean() ? buf.readFloat() : Float.NaN;
    }

    /**
     * Uses the same flag scheme for strings, with maxLength paired with the argument that
     * readOptionalString receives.
     */
    private static void writeOptionalString(FriendlyByteBuf buf, String value, int maxLength) {
        boolean present = LeaderExtraRangedAttackConfig.hasStringOverride(value);
        buf.writeBoolean(present);
        if (present) buf.m_130072_(value, maxLength);
    }

    private static String readOptionalString(FriendlyByteBuf buf, int maxLength) {
        if (!buf.readBoolean()) return null;
        // The read value is trimmed and a blank result becomes null, so "  " reads the same as an
        // absent flag.
        String value = buf.m_130136_(maxLength).trim();
        return value.isEmpty() ? null : value;
    }
}
