// Stand-in for Minecraft (host, not rebuilt): the integrated server. One level; each tick posts
// Forge's server tick events around the level's tick and runs the work handed to it from other
// threads.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer implements java.util.concurrent.Executor {
	private final ServerLevel overworld = new ServerLevel(this);
	private final PlayerList playerList = new PlayerList();
	private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
	private final Thread serverThread = Thread.currentThread();
	private Commands commands;
	private int tickCount;

	/** Builds the command dispatcher; the host calls it once the server has started. */
	public void createCommands() {
		commands = new Commands();
	}

	public ServerLevel m_129783_() {
		return overworld;
	}

	public Iterable<ServerLevel> m_129785_() {
		return java.util.List.of(overworld);
	}

	public PlayerList m_6846_() {
		return playerList;
	}

	public Commands m_129892_() {
		return commands;
	}

	/** getProfilePermissions: operators get level 4 */
	public int m_129944_(GameProfile profile) {
		return playerList.isOp(profile.getId()) ? 4 : 0;
	}

	/** Runs now on the server thread; from another thread, at the next tick. */
	@Override
	public void execute(Runnable task) {
		if (Thread.currentThread() == serverThread)
			task.run();
		else
			pending.add(task);
	}

	public void tickServer() {
		tickCount++;
		MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
		for (Runnable task; (task = pending.poll()) != null;)
			task.run();
		overworld.tick();
		MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
	}
}
