// Stand-in for Forge (host, not rebuilt): the two sides the game runs as.
package net.minecraftforge.api.distmarker;

public enum Dist {
	CLIENT, DEDICATED_SERVER;
}
