/*
 * Holds one configurable mob ability: a trigger with its threshold, an effect, a cooldown and the
 * tuning values each effect kind may read. Trigger and effect are stored as enum-name strings, and
 * the two getters parse them, falling back to defaults on unrecognised names.
 */
package net.mcreator.mobcrafter.ability;

import java.util.UUID;

public class AbilityData {

    public String abilityId = "";
    public String triggerType = AbilityTriggerType.HP_BELOW.name();
    public float triggerValue = 0.3f; // HP threshold, enemy count, etc.
    public String effectType = AbilityEffectType.BURST_BOOST.name();
    public int cooldownTicks = 600;

    // Effect parameters (used based on effectType)
    public String summonUnitId = "";
    public int summonCount = 1;
    public int summonReturnTicks = 600;
    public float boostDamageMultiplier = 1.5f;
    public float boostSpeedMultiplier = 1.3f;
    public int boostDurationTicks = 100;
    public float fieldRadius = 4f;
    public int fieldDurationTicks = 100;
    public float auraRadius = 10f;

    public void ensureId() {
        if (abilityId == null || abilityId.isEmpty()) {
            // Keeps the first 12 hex characters of a random UUID with dashes stripped; an existing
            // non-empty id is never replaced.
            abilityId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        }
    }

    public AbilityTriggerType getTriggerTypeEnum() {
        return AbilityTriggerType.fromString(triggerType);
    }

    public AbilityEffectType getEffectTypeEnum() {
        return AbilityEffectType.fromString(effectType);
    }
}
