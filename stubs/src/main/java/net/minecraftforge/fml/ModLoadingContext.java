// Stand-in for Forge (host, not rebuilt): what the mod being constructed registers with the
// loader. Server configs are loaded when the server starts.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
	private static final ModLoadingContext INSTANCE = new ModLoadingContext();
	private final List<ModConfig> configs = new ArrayList<>();
	private String activeModId = "";

	public static ModLoadingContext get() {
		return INSTANCE;
	}

	public void setActiveModId(String modId) {
		activeModId = modId;
	}

	public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
		registerConfig(type, spec, activeModId + "-" + type.name().toLowerCase() + ".toml");
	}

	public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
		configs.add(new ModConfig(type, spec, activeModId, fileName));
	}

	public List<ModConfig> getConfigs() {
		return configs;
	}
}
