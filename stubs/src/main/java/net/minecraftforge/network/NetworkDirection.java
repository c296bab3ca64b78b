// Stand-in for Forge's networking (host, not rebuilt): the way a message travels.
package net.minecraftforge.network;

public enum NetworkDirection {
	PLAY_TO_SERVER, PLAY_TO_CLIENT
}
