package net.mcreator.mobcrafter.unit;

import java.util.ArrayList;
import java.util.List;

public class UnitLimbData {

	public int pivotDx;
	public int pivotDy;
	public int pivotDz;

	/** Axis to rotate around: X, Y, or Z. */
	public String axis = "X";

	public float idleSwingDeg = 8f;
	public float walkSwingDeg = 28f;

	/** If true, the limb keeps swinging even when the creature is not moving. */
	public boolean alwaysAnimate = false;

	/** How fast the idle motion runs. */
	public float idleSpeed = 0.4f;
    
	/** How fast the walk motion runs. */
	public float walkSpeed = 0.60f;

	public List<UnitRelPos> blocks = new ArrayList<>(0);

	/**
	 * The pivot stays at 0,0,0; every other field keeps its default.
	 */
	public UnitLimbData() {
	}

	/**
	 * Only the pivot is set here; axis, swing, speed and blocks keep their defaults.
	 */
	public UnitLimbData(int pivotDx, int pivotDy, int pivotDz) {
		this.pivotDx = pivotDx;
		this.pivotDy = pivotDy;
		this.pivotDz = pivotDz;
	}

}
