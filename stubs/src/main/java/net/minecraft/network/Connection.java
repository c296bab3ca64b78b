// Stand-in for Minecraft (host, not rebuilt): a player's connection; in one process it only
// names whose client a message goes to.
package net.minecraft.network;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
	public final ServerPlayer player;

	public Connection(ServerPlayer player) {
		this.player = player;
	}
}
