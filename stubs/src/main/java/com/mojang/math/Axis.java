// Stand-in for Minecraft's maths (host, not rebuilt): rotations about an axis (joml).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
	/** XP, YP, ZP */
	Axis f_252529_ = deg -> new Quaternionf().rotationAxis(deg * (float) Math.PI / 180f, new Vector3f(1, 0, 0));
	Axis f_252436_ = deg -> new Quaternionf().rotationAxis(deg * (float) Math.PI / 180f, new Vector3f(0, 1, 0));
	Axis f_252403_ = deg -> new Quaternionf().rotationAxis(deg * (float) Math.PI / 180f, new Vector3f(0, 0, 1));

	/** rotationDegrees */
	Quaternionf m_252977_(float degrees);
}
