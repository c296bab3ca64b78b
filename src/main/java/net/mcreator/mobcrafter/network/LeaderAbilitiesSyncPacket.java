package net.mcreator.mobcrafter.network;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends a squad's leader (or squad) specialAbilities list (as JSON) to the player for display in the Leader Perk GUI.
 */
public class LeaderAbilitiesSyncPacket {
    private static final int MAX_JSON_LEN = Short.MAX_VALUE; // safety limit

    private final long squadId;
    private final String abilitiesJson;

    public LeaderAbilitiesSyncPacket(long squadId, List<AbilityData> abilities) {
        this.squadId = squadId;
        String json;
        try {
            // A null list is sent as an empty array; any serialization failure also falls back to
            // "[]".
            json = new com.google.gson.Gson().toJson(abilities != null ? abilities : Collections.emptyList());
        } catch (Exception e) {
            json = "[]";
        }
        this.abilitiesJson = json;
    }

    private LeaderAbilitiesSyncPacket(long squadId, String json) {
        this.squadId = squadId;
        this.abilitiesJson = json;
    }

    public static void encode(LeaderAbilitiesSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.squadId);
        // Encoding and decoding share the same MAX_JSON_LEN limit, so both sides agree on the maximum
        // length.
        buf.m_130072_(msg.abilitiesJson, MAX_JSON_LEN);
    }

    public static LeaderAbilitiesSyncPacket decode(FriendlyByteBuf buf) {
        long squadId = buf.readLong();
        String json = buf.m_130136_(MAX_JSON_LEN);
        return new LeaderAbilitiesSyncPacket(squadId, json);
    }

    public static void handle(LeaderAbilitiesSyncPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // Only apply if the squad matches the one requested by the client GUI
            if (msg.squadId != LeaderPerkClientState.selectedSquadId) return;
            // The old list is cleared first, so a blank or unparsable payload leaves the GUI with
            // an empty list.
            LeaderPerkClientState.specialAbilities.clear();
            if (msg.abilitiesJson != null && !msg.abilitiesJson.isBlank()) {
                try {
                    java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<AbilityData>>(){}.getType();
                    List<AbilityData> list = new com.google.gson.Gson().fromJson(msg.abilitiesJson, type);
                    if (list != null) LeaderPerkClientState.specialAbilities.addAll(list);
                } catch (Exception ignored) {}
            }
            // The version is bumped even when nothing was added, so the GUI sees the cleared state
            // too.
            LeaderPerkClientState.version++;
        });
        ctx.setPacketHandled(true);
    }
}
