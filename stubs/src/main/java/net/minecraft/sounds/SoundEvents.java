// Stand-in for Minecraft (host, not rebuilt): the game's sounds the mod names, registered under
// their ids.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
	/** PLAYER_LEVELUP */
	public static final SoundEvent f_11871_ = register("entity.player.levelup");

	private static SoundEvent register(String id) {
		return BuiltInRegistries.f_256894_.register(new ResourceLocation(id), SoundEvent.m_262824_(new ResourceLocation(id)));
	}
}
