// Stand-in for Minecraft (host, not rebuilt): how two shapes combine, point by point.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
	/** ONLY_FIRST */
	BooleanOp f_82685_ = (a, b) -> a && !b;

	boolean m_82701_(boolean a, boolean b);
}
