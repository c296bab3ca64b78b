/*
 * Plain settings holder for one projectile impact effect, with public mutable fields and defaults
 * such as chance 1, duration 60 ticks and power 1.
 */
package net.mcreator.mobcrafter.unit;

public class ProjectileImpactEffectDef {
    public String type;
    public float chance = 1.0F;
    public float radius = 0.0F;
    public String effectId;
    public int durationTicks = 60;
    public int amplifier = 0;
    public String applyTo;
    public float power = 1.0F;
    public boolean breakBlocks = false;
    public boolean causesFire = false;
}
