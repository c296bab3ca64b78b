// Stand-in for Minecraft (host, not rebuilt): sound categories.
package net.minecraft.sounds;

public enum SoundSource {
	MASTER, HOSTILE, PLAYERS, NEUTRAL
}
