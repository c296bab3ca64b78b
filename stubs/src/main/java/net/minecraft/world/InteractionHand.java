// Stand-in for Minecraft (host, not rebuilt): the hand used.
package net.minecraft.world;

public enum InteractionHand {
	MAIN_HAND, OFF_HAND
}
