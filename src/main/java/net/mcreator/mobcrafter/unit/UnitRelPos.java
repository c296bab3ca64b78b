package net.mcreator.mobcrafter.unit;

/**
 * One block of a limb, as an offset from the unit's origin. Stored by Gson in UnitLimbData.blocks.
 */
public class UnitRelPos {
	public int x, y, z;

	public UnitRelPos(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
