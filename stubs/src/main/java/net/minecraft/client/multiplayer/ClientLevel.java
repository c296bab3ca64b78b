// Stand-in for Minecraft (host, not rebuilt): the client's copy of the level: a twin of each
// server entity under the same id and UUID, kept in step by the client each tick.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final Level server;

	/** The client sees the server level's blocks. */
	public ClientLevel(Level server) {
		super(true);
		this.server = server;
	}

	@Override
	public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
		return server.m_8055_(pos);
	}

	/** The server decides what is placed; the client only shows it. */
	@Override
	public boolean m_7731_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
		return false;
	}

	/** entitiesForRendering */
	public Iterable<net.minecraft.world.entity.Entity> m_104735_() {
		return entities();
	}

	public void setGameTime(long time) {
		gameTime = time;
	}
}
