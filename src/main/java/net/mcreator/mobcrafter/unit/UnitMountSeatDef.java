package net.mcreator.mobcrafter.unit;

/**
 * One mount seat: its offset from the unit and the yaw the rider faces. Stored by Gson in
 * UnitData.mountSeats.
 */
public class UnitMountSeatDef {
	public float x, y, z, yaw;

	public UnitMountSeatDef() {
	}

	public UnitMountSeatDef(float x, float y, float z, float yaw) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
	}
}
