// Stand-in for Forge (host, not rebuilt): the side this process runs as. One process holds both
// sides, as in single-player, so it is the client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
	public static Dist dist = Dist.CLIENT;
}
