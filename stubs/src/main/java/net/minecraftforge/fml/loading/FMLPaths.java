// Stand-in for Forge (host, not rebuilt): the game folder and the folders under it. The launcher
// sets the game folder; it is the working directory until then.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
	GAMEDIR(""), CONFIGDIR("config");

	private static Path gameDir = Paths.get("").toAbsolutePath();
	private final String relative;

	FMLPaths(String relative) {
		this.relative = relative;
	}

	public Path get() {
		return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
	}

	public static void setGameDir(Path dir) {
		gameDir = dir.toAbsolutePath();
	}
}
