// Stand-in for Minecraft (host, not rebuilt): the keys of the built-in registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class Registries {
	/** SOUND_EVENT */
	public static final ResourceKey<Registry<SoundEvent>> f_256894_ = ResourceKey.m_135788_(new ResourceLocation("sound_event"));
}
