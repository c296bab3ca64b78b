/*
 * Lists ability trigger conditions; fromString upper-cases its input before matching and returns
 * HP_BELOW for null or unmatched text rather than throwing.
 */
package net.mcreator.mobcrafter.ability;

public enum AbilityTriggerType {
    HP_BELOW,
    ENEMY_COUNT_ABOVE,
    IN_COMBAT,
    TIME_ELAPSED,
    LEADER_DISTANCE;

    public static AbilityTriggerType fromString(String s) {
        if (s == null) return HP_BELOW;
        try {
            return valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return HP_BELOW;
        }
    }
}
