// Stand-in for Minecraft (host, not rebuilt): what a projectile hits on this tick's move: the
// nearest entity the filter accepts whose box the move crosses, else the first solid block.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
	/** getHitResultOnMoveVector */
	public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
		Vec3 from = projectile.m_20182_();
		Vec3 motion = projectile.m_20184_();
		Vec3 to = from.m_82549_(motion);
		AABB swept = projectile.m_20191_().m_82377_(Math.abs(motion.f_82479_), Math.abs(motion.f_82480_), Math.abs(motion.f_82481_)).m_82400_(0.3);
		Entity best = null;
		double bestSq = Double.MAX_VALUE;
		for (Entity e : projectile.m_9236_().m_6443_(Entity.class, swept, e -> e != projectile && filter.test(e))) {
			double d = e.m_20238_(from);
			if (d < bestSq) {
				bestSq = d;
				best = e;
			}
		}
		// An entity here wins over a nearer block; Minecraft traces blocks first and tests
		// entities only up to that hit.
		if (best != null)
			return new EntityHitResult(best);
		int steps = (int) Math.ceil(motion.m_82553_() * 4) + 1;
		for (int i = 0; i <= steps; i++) {
			Vec3 p = from.m_82549_(motion.m_82490_((double) i / steps));
			BlockPos pos = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
			if (projectile.m_9236_().isSolid(pos))
				return new BlockHitResult(p, Direction.UP, pos, false);
		}
		return BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
	}
}
