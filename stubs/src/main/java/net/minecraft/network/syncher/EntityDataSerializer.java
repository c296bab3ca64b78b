// Stand-in for Minecraft (host, not rebuilt): how a synced value is copied to the client.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
