/*
 * Mutable AI settings for a unit, defaulting to neutral, follow and scale 1.
 */
package net.mcreator.mobcrafter.unit;

public class UnitAIData {
    public String faction = "neutral";
    public String behavior = "follow";
    public float scale = 1.0f;
}
