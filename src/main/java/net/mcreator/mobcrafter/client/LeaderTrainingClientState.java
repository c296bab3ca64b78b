/*
 * Caches the Train screen's leader values in volatile static fields, so a write on one thread is
 * seen by later reads on another; clear() restores each declared default, leaving hasData false
 * and level at 1.
 */
package net.mcreator.mobcrafter.client;

/**
 * Client-side cache for the "Train" GUI.
 */
public final class LeaderTrainingClientState {
	private LeaderTrainingClientState() {}

	public static volatile boolean hasData = false;
	public static volatile boolean registered = false;
	public static volatile boolean leaderAlive = false;
	public static volatile long squadId = 0L;

	public static volatile int level = 1;
	public static volatile long exp100 = 0L;
	public static volatile int unspent = 0;

	public static volatile int hp = 0;
	public static volatile int melee = 0;
	public static volatile int ranged = 0;
	public static volatile int speed = 0;

	public static void clear() {
		hasData = false;
		registered = false;
		leaderAlive = false;
		squadId = 0L;
		level = 1;
		exp100 = 0L;
		unspent = 0;
		hp = 0;
		melee = 0;
		ranged = 0;
		speed = 0;
	}
}
