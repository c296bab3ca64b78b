// Stand-in for Minecraft (host, not rebuilt): the client's connection; it knows who is online.
package net.minecraft.client.multiplayer;

import java.util.Collection;

import net.minecraft.server.MinecraftServer;

public class ClientPacketListener {
	private final MinecraftServer server;

	public ClientPacketListener(MinecraftServer server) {
		this.server = server;
	}

	/** getOnlinePlayers */
	public Collection<PlayerInfo> m_105142_() {
		return server.m_6846_().m_11314_().stream().map(p -> new PlayerInfo(p.m_36316_())).toList();
	}
}
