// Stand-in for Minecraft (host, not rebuilt): the server's side of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	/** connection, player */
	public final Connection f_9742_;
	public final ServerPlayer f_9743_;

	public ServerGamePacketListenerImpl(ServerPlayer player) {
		f_9743_ = player;
		f_9742_ = new Connection(player);
	}
}
