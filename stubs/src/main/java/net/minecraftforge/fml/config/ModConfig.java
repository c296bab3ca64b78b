// Stand-in for Forge (host, not rebuilt): a config a mod registered, by type.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
	public enum Type {
		COMMON, CLIENT, SERVER
	}

	public ModConfig.Type getType() {
		return type;
	}

	public ForgeConfigSpec getSpec() {
		return spec;
	}
}
