// Stand-in for Forge (host, not rebuilt): Forge's view of a game registry.
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface IForgeRegistry<V> extends Iterable<V> {
	ResourceKey<Registry<V>> getRegistryKey();

	MappedRegistry<V> vanilla();

	@Override
	default java.util.Iterator<V> iterator() {
		return vanilla().iterator();
	}
}
