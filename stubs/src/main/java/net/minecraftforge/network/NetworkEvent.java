// Stand-in for Forge's networking (host, not rebuilt): what a message handler is given.
package net.minecraftforge.network;

public class NetworkEvent {
	public static class Context {
	}
}
