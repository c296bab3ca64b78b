// Stand-in for Minecraft (host, not rebuilt): the built-in registries, filled by the game's own
// entries and by Forge's registration events.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.sounds.SoundEvent;

public class BuiltInRegistries {
	/** SOUND_EVENT */
	public static final MappedRegistry<SoundEvent> f_256894_ = new MappedRegistry<>(Registries.f_256894_);
}
