/*
 * Sends a squad leader's special abilities as a Gson JSON string, and on the server replaces the
 * abilities on the player's training record with a sanitized list. handle parses the string, keeps
 * at most MAX_ABILITIES entries and filters them through
 * LeaderAbilityUnlocks.sanitizeLeaderAbilities against the record's perkLevels. It then stores the
 * result and echoes it to the sender in a LeaderAbilitiesSyncPacket.
 */
package net.mcreator.mobcrafter.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.training.LeaderAbilityUnlocks;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class LeaderTrainingAbilitiesEditPacket {
    /**
     * Entries past this count are cut off in handle; for example, six parsed abilities keep
     * indices 0 to 3.
     */
    private static final int MAX_ABILITIES = 4;
    /**
     * Passed both when the JSON string is written and when it is read.
     */
    private static final int MAX_JSON_LEN = 4096;
    private final long squadId;
    private final String abilitiesJson;

    public LeaderTrainingAbilitiesEditPacket(long squadId, List<AbilityData> abilities) {
        this.squadId = squadId;
        String json;
        // A null list is sent as an empty JSON array, and any serialization exception also falls
        // back to "[]".
        try {
            json = new Gson().toJson(abilities != null ? abilities : Collections.emptyList());
        } catch (Exception e) {
            json = "[]";
        }
        this.abilitiesJson = json;
    }

    /**
     * Used only by decode; it keeps the raw JSON, and parsing waits until handle.
     */
    private LeaderTrainingAbilitiesEditPacket(long squadId, String abilitiesJson) {
        this.squadId = squadId;
        this.abilitiesJson = abilitiesJson;
    }

    public static void encode(LeaderTrainingAbilitiesEditPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.squadId);
        buf.m_130072_(msg.abilitiesJson, MAX_JSON_LEN);
    }

    public static LeaderTrainingAbilitiesEditPacket decode(FriendlyByteBuf buf) {
        long squadId = buf.readLong();
        String json = buf.m_130136_(MAX_JSON_LEN);
        return new LeaderTrainingAbilitiesEditPacket(squadId, json);
    }

    public static void handle(LeaderTrainingAbilitiesEditPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (msg.squadId == 0L) return;

            if (!(player.m_9236_() instanceof ServerLevel level)) return;

            LeaderTrainingSavedData saved = LeaderTrainingSavedData.get(level);
            // Uses get, not getOrCreate, so a player with no existing record for this squad is
            // ignored without a reply.
            LeaderTrainingRecord rec = saved.get(player.m_20148_(), msg.squadId);
            if (rec == null) return;

            List<AbilityData> parsed = parseAbilities(msg.abilitiesJson);
            // null means the JSON failed to parse, and then the record stays unchanged and nothing
            // is sent back.
            if (parsed == null) return;
            if (parsed.size() > MAX_ABILITIES) {
                parsed = parsed.subList(0, MAX_ABILITIES);
            }

            List<AbilityData> sanitized = new ArrayList<>(
                    LeaderAbilityUnlocks.sanitizeLeaderAbilities(parsed, rec.perkLevels)
            );

            // An empty sanitized list is stored as null, while the client is still sent the empty
            // list.
            rec.specialAbilities = sanitized.isEmpty() ? null : sanitized;
            saved.m_77762_();

            // Send the sanitized list back to the client
            MobCrafterEditorNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new LeaderAbilitiesSyncPacket(msg.squadId, sanitized)
            );
        });
        ctx.setPacketHandled(true);
    }

    private static List<AbilityData> parseAbilities(String json) {
        // Null or blank JSON yields an empty list rather than null, so handle goes on and clears
        // the abilities.
        if (json == null || json.isBlank()) return Collections.emptyList();
        try {
            Type type = new TypeToken<List<AbilityData>>() {}.getType();
            List<AbilityData> list = new Gson().fromJson(json, type);
            // Gson returns null for the JSON text "null"; that case is treated as an empty list.
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            return null;
        }
    }
}
