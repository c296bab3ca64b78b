/*
 * Carries a client's edited ability list for one unit and, on the server, replaces that unit's
 * stored abilities with a cleaned copy. The list travels as Gson JSON behind a varint length,
 * capped at four entries and 8192 bytes on both encode and decode. The handler rate-limits on the
 * server thread, then does the load, owner check and save on UnitConfigLoader.IO_EXECUTOR while
 * holding the unit's I/O lock. Only the owner or a player with admin bypass can save, and
 * sanitizeAbilities rebuilds every entry from scratch with clamped values.
 */
package net.mcreator.mobcrafter.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.ability.AbilityEffectType;
import net.mcreator.mobcrafter.ability.AbilityTriggerType;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.security.MobCrafterRateLimiter;
import net.mcreator.mobcrafter.unit.UnitAccess;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: Edit unit abilities (up to 4).
 */
public class UnitAbilitiesEditPacket {

    // Network / storage hard limits
    public static final int MAX_ABILITIES = 4; // absolute cap
    /**
     * Byte cap for the UTF-8 JSON; decode clamps the received length to it, so its buffer never
     * exceeds 8192 bytes.
     */
    private static final int MAX_JSON_LEN = 8192;

    public final String unitId;
    public final List<AbilityData> abilities;

    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the element type, so Gson builds AbilityData objects rather than untyped
     * maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<AbilityData>>() {}.getType();

    public UnitAbilitiesEditPacket(String unitId, List<AbilityData> abilities) {
        this.unitId = unitId;
        this.abilities = abilities;
    }

    public static void encode(UnitAbilitiesEditPacket msg, FriendlyByteBuf buf) {
        // A null id goes out as an empty string, with the same 256-character bound that decode
        // reads with.
        buf.m_130072_(msg.unitId == null ? "" : msg.unitId, 256);

        String json;
        try {
            List<AbilityData> list = msg.abilities == null ? new ArrayList<>() : msg.abilities;
            int n = Math.min(MAX_ABILITIES, list.size());
            // Only the first four abilities are serialized; extra entries never reach the wire.
            List<AbilityData> out = list.subList(0, n);
            json = GSON.toJson(out);
        } catch (Exception e) {
            // A serialization failure sends an empty array, which the server handler then stores
            // as no abilities.
            json = "[]";
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // JSON longer than 8192 bytes is cut at that byte count; if the cut text no longer parses,
        // decode yields an empty list.
        int len = Math.min(bytes.length, MAX_JSON_LEN);
        buf.m_130130_(len);
        buf.writeBytes(bytes, 0, len);
    }

    public static UnitAbilitiesEditPacket decode(FriendlyByteBuf buf) {
        String unitId = buf.m_130136_(256);
        // The length comes from the sender, so it is clamped to 0..8192 before the array is
        // allocated; readBytes then consumes exactly that many bytes.
        int len = buf.m_130242_();
        if (len < 0) len = 0;
        if (len > MAX_JSON_LEN) len = MAX_JSON_LEN;

        byte[] bytes = new byte[len];
        buf.readBytes(bytes);

        List<AbilityData> abilities = new ArrayList<>();
        if (len > 0) {
            try {
                String json = new String(bytes, StandardCharsets.UTF_8);
                List<AbilityData> parsed = GSON.fromJson(json, LIST_TYPE);
                // Gson returns null for input such as "null", so this check keeps the result a
                // non-null list.
                if (parsed != null) {
                    abilities.addAll(parsed);
                }
            } catch (Exception ignored) {
                // ignore malformed JSON; the list stays empty
            }
        }

        return new UnitAbilitiesEditPacket(unitId, abilities);
    }

    public static void handle(UnitAbilitiesEditPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;

            // Per-player packet rate limit (anti-spam from clients)
            if (!MobCrafterRateLimiter.allow(sender.m_284548_(), "unit_edit_abilities", sender.m_20148_(), MobCrafterServerConfig.RATE_LIMIT_UNIT_EDIT_PER_SECOND.get())) {
                // Excess edits are dropped silently, before any disk work is scheduled.
                return;
            }

            // These values are read on the server thread and captured, so the background task
            // never touches the player object.
            final UUID senderId = sender.m_20148_();
            final boolean isAdmin = MobCrafterServerConfig.hasAdminBypass(sender);
            final String unitId = msg.unitId;
            final List<AbilityData> rawAbilities = msg.abilities;

            // IMPORTANT: load/save must be synchronized per unitId to avoid concurrent
            // read-modify-write races.
            UnitConfigLoader.IO_EXECUTOR.submit(() -> {
                // The lock spans load through save, so a second edit to the same id waits and then
                // reads the first edit's saved result.
                synchronized (UnitConfigLoader.getUnitIoLock(unitId)) {
                    try {
                        UnitData data = UnitConfigLoader.loadUnitFromDisk(unitId);
                        if (data == null) return;
                        if (!isAdmin) {
                            UUID owner = UnitAccess.getOwnerUuid(data);
                            // A unit with no owner can be edited only by players with admin
                            // bypass.
                            if (owner == null || !owner.equals(senderId)) {
                                // not owner
                                return;
                            }
                        }

                        // Sanitize + clamp (defense-in-depth)
                        List<AbilityData> sanitized = sanitizeAbilities(rawAbilities);
                        // The whole stored list is replaced; a null from sanitizeAbilities (empty
                        // or all-null input) clears it.
                        data.specialAbilities = sanitized;

                        // I/O errors from load or save are swallowed, so the client gets no
                        // feedback either way.
                        UnitConfigLoader.saveUnit(data);
                    } catch (IOException ignored) {
                    }
                }
            });
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Builds new AbilityData objects and copies only the fields set here; fields for other effect
     * types keep AbilityData's defaults. Only the first four input positions are examined, and a
     * null entry is skipped but still uses a position, so [null, a, b, c, d] yields a, b, c.
     * Returns null instead of an empty list when nothing is left.
     */
    private static List<AbilityData> sanitizeAbilities(List<AbilityData> in) {
        if (in == null || in.isEmpty()) return null;
        List<AbilityData> out = new ArrayList<>();
        int max = Math.min(MAX_ABILITIES, in.size());
        for (int i = 0; i < max; i++) {
            AbilityData src = in.get(i);
            if (src == null) continue;

            AbilityData d = new AbilityData();

            // abilityId: keep a small safe subset of chars
            if (src.abilityId != null && !src.abilityId.isEmpty()) {
                // Everything but letters, digits, underscore and hyphen is stripped before the
                // 32-character cut, so "fire ball!" becomes "fireball".
                String s = src.abilityId.replaceAll("[^a-zA-Z0-9_\\-]", "");
                s = s.substring(0, Math.min(32, s.length()));
                d.abilityId = s;
            }
            // ensureId runs whether or not an id came through, including when filtering left an
            // empty string.
            d.ensureId();

            // Trigger
            d.triggerType = AbilityTriggerType.fromString(src.triggerType).name();
            AbilityTriggerType trig = d.getTriggerTypeEnum();
            switch (trig) {
                case HP_BELOW:
                    // Clamped to 0.05..1.0, so 1.5 becomes 1.0 and 0 becomes 0.05.
                    d.triggerValue = Mth.m_14036_(src.triggerValue, 0.05f, 1.0f);
                    break;
                case ENEMY_COUNT_ABOVE:
                    // Truncates to a whole number and then clamps to 1..50: 7.9 becomes 7, 0.4
                    // becomes 1 and 80 becomes 50.
                    d.triggerValue = Math.max(1, Math.min(50, (int) src.triggerValue));
                    break;
                case IN_COMBAT:
                    d.triggerValue = 0f;
                    break;
                case TIME_ELAPSED:
                    // 1s .. 1h
                    d.triggerValue = Mth.m_14036_(src.triggerValue, 1.0f, 3600.0f);
                    break;
                case LEADER_DISTANCE:
                    // 1..200 blocks
                    d.triggerValue = Mth.m_14036_(src.triggerValue, 1.0f, 200.0f);
                    break;
                default:
                    // For any other trigger, triggerValue keeps AbilityData's default and the
                    // client's value is not copied.
                    break;
            }

            // Effect
            d.effectType = AbilityEffectType.fromString(src.effectType).name();
            AbilityEffectType eff = d.getEffectTypeEnum();

            // Cooldown: clamp 1 sec .. 1 hour
            d.cooldownTicks = Math.max(20, Math.min(72000, src.cooldownTicks));

            // Summon params (if any)
            if (eff == AbilityEffectType.SUMMON_UNIT) {
                if (src.summonUnitId != null) {
                    String sid = src.summonUnitId.trim();
                    // The id is trimmed and capped at 256 characters; a null id leaves
                    // summonUnitId at its default.
                    sid = sid.substring(0, Math.min(256, sid.length()));
                    d.summonUnitId = sid;
                }
                // A summonCount of 0 becomes 1 and 25 becomes 10; return ticks are held to
                // 0..72000.
                d.summonCount = Math.max(1, Math.min(10, src.summonCount));
                d.summonReturnTicks = Math.max(0, Math.min(72000, src.summonReturnTicks));
            }

            // Buff params (BURST_BOOST / COMMAND_AURA)
            if (eff == AbilityEffectType.BURST_BOOST || eff == AbilityEffectType.COMMAND_AURA) {
                d.boostDamageMultiplier = Mth.m_14036_(src.boostDamageMultiplier, 0.1f, 10.0f);
                d.boostSpeedMultiplier = Mth.m_14036_(src.boostSpeedMultiplier, 0.1f, 10.0f);
                // COMMAND_AURA takes these buff clamps as well as the auraRadius clamp below.
                d.boostDurationTicks = Math.max(20, Math.min(6000, src.boostDurationTicks));
            }

            // DEFENSIVE_FIELD
            if (eff == AbilityEffectType.DEFENSIVE_FIELD) {
                d.fieldRadius = Mth.m_14036_(src.fieldRadius, 1.0f, 16.0f);
                d.fieldDurationTicks = Math.max(20, Math.min(6000, src.fieldDurationTicks));
            }

            // COMMAND_AURA
            if (eff == AbilityEffectType.COMMAND_AURA) {
                d.auraRadius = Mth.m_14036_(src.auraRadius, 2.0f, 32.0f);
            }

            out.add(d);
        }
        return out.isEmpty() ? null : out;
    }
}
