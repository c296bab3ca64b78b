/*
 * Groups optional limb definitions into named slots, each a UnitLimbData that stays null unless
 * set.
 */
package net.mcreator.mobcrafter.unit;

public class UnitLimbSet {

	public UnitLimbData leftArm;
	public UnitLimbData rightArm;
	public UnitLimbData leftLeg;
	public UnitLimbData rightLeg;
	public UnitLimbData wings;
	public UnitLimbData tail;
	public UnitLimbData breath;

	public UnitLimbSet() {
	}

}
