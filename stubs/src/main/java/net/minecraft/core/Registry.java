// Stand-in for Minecraft (host, not rebuilt): a registry of game objects by id.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
	/** containsKey */
	boolean m_7804_(ResourceLocation id);

	/** get; null when absent */
	T m_7745_(ResourceLocation id);

	/** getKey; null when the value is not registered */
	ResourceLocation m_7981_(T value);

	/** keySet */
	Set<ResourceLocation> m_6566_();
}
