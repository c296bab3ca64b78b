// Stand-in for Minecraft (host, not rebuilt): the client's copy of the level: a twin of each
// server entity under the same id and UUID, kept in step by the client each tick.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	public ClientLevel() {
		super(true);
	}

	public void setGameTime(long time) {
		gameTime = time;
	}
}
