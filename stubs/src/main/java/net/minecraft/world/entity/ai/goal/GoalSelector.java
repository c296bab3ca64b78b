// Stand-in for Minecraft (host, not rebuilt): a mob's goals by priority; each tick the running
// goals that may go on tick, and those that may start, start.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
	private static final class Wrapped {
		final int priority;
		final Goal goal;
		boolean running;

		Wrapped(int priority, Goal goal) {
			this.priority = priority;
			this.goal = goal;
		}
	}

	private final List<Wrapped> goals = new ArrayList<>();

	/** addGoal */
	public void m_25352_(int priority, Goal goal) {
		goals.add(new Wrapped(priority, goal));
		goals.sort(Comparator.comparingInt(w -> w.priority));
	}

	/** tick */
	public void m_25373_() {
		for (Wrapped w : goals) {
			if (w.running && !w.goal.m_8045_()) {
				w.running = false;
				w.goal.m_8041_();
			} else if (!w.running && w.goal.m_8036_()) {
				w.running = true;
				w.goal.m_8056_();
			}
			if (w.running)
				w.goal.m_8037_();
		}
	}
}
