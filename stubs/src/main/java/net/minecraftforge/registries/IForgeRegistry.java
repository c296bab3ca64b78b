// Stand-in for Forge (host, not rebuilt): Forge's view of a game registry.
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
	ResourceKey<Registry<V>> getRegistryKey();

	MappedRegistry<V> vanilla();

	default V getValue(ResourceLocation id) {
		return vanilla().m_7745_(id);
	}

	default ResourceLocation getKey(V value) {
		return vanilla().m_7981_(value);
	}

	default boolean containsKey(ResourceLocation id) {
		return vanilla().m_7804_(id);
	}

	@Override
	default java.util.Iterator<V> iterator() {
		return vanilla().iterator();
	}
}
