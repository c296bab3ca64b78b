/*
 * Lists ability effect kinds; fromString upper-cases its input before matching and yields
 * BURST_BOOST for null or unmatched text instead of throwing.
 */
package net.mcreator.mobcrafter.ability;

public enum AbilityEffectType {
    SUMMON_UNIT,
    SUBORDINATE_SUMMON,
    BURST_BOOST,
    DEFENSIVE_FIELD,
    EMERGENCY_EVASION,
    COMMAND_AURA;

    public static AbilityEffectType fromString(String s) {
        if (s == null) return BURST_BOOST;
        try {
            return valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BURST_BOOST;
        }
    }
}
