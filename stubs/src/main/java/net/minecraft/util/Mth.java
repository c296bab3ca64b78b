// Stand-in for Minecraft (host, not rebuilt): maths helpers.
package net.minecraft.util;

public class Mth {
	/** DEG_TO_RAD */
	public static final float f_144830_ = (float) (Math.PI / 180.0);

	/** clamp(float) */
	public static float m_14036_(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	/** clamp(int) */
	public static int m_14045_(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	/** clamp(double) */
	public static double m_14008_(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	/** lerp */
	public static float m_14179_(float delta, float a, float b) {
		return a + delta * (b - a);
	}

	/** sin */
	public static float m_14031_(float value) {
		// The sine is exact here, where Minecraft's Mth.sin reads a lookup table, so results
		// differ slightly.
		return (float) Math.sin(value);
	}

	/** floor(float) */
	public static int m_14143_(float value) {
		return (int) Math.floor(value);
	}

	/** ceil(float) */
	public static int m_14167_(float value) {
		return (int) Math.ceil(value);
	}

	/** floor(double) */
	public static int m_14107_(double value) {
		return (int) Math.floor(value);
	}

	/** atan2 */
	public static double m_14136_(double y, double x) {
		return Math.atan2(y, x);
	}

	/** wrapDegrees */
	public static float m_14177_(float degrees) {
		float d = degrees % 360.0F;
		if (d >= 180.0F)
			d -= 360.0F;
		if (d < -180.0F)
			d += 360.0F;
		return d;
	}
}
