// Stand-in for Minecraft (host, not rebuilt): the six directions.
package net.minecraft.core;

public enum Direction implements net.minecraft.util.StringRepresentable {
	DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

	private final int x, y, z;

	Direction(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int m_122429_() {
		return x;
	}

	public int m_122430_() {
		return y;
	}

	public int m_122431_() {
		return z;
	}

	@Override
	public String m_7912_() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	/** getOpposite */
	public Direction m_122424_() {
		return switch (this) {
			case DOWN -> UP;
			case UP -> DOWN;
			case NORTH -> SOUTH;
			case SOUTH -> NORTH;
			case WEST -> EAST;
			case EAST -> WEST;
		};
	}

	/** getClockWise (seen from above) */
	public Direction m_122427_() {
		return switch (this) {
			case NORTH -> EAST;
			case EAST -> SOUTH;
			case SOUTH -> WEST;
			case WEST -> NORTH;
			// Up and down come back unchanged here, while the game's getClockWise throws for them.
			default -> this;
		};
	}

	/** getCounterClockWise */
	public Direction m_122428_() {
		// So up gives down and down gives up here, while the game throws for both.
		return m_122427_().m_122424_();
	}

	/** getAxis */
	public Axis m_122434_() {
		return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z;
	}

	public enum Axis {
		X, Y, Z;

		/** isHorizontal */
		public boolean m_122479_() {
			return this != Y;
		}
	}

	/** fromYRot: the horizontal direction a yaw faces */
	public static Direction m_122364_(double yRot) {
		int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
		return new Direction[] {SOUTH, WEST, NORTH, EAST}[i];
	}
}
