// Stand-in for Minecraft (host, not rebuilt): a registry held in an insertion-ordered map.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
	private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	/**
	 * This registry is never frozen, and a value given a second id is silently remapped; the
	 * game's registry throws in both cases.
	 */
	public synchronized T register(ResourceLocation id, T value) {
		if (byId.containsKey(id))
			throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
		byId.put(id, value);
		byValue.put(value, id);
		return value;
	}

	@Override
	public boolean m_7804_(ResourceLocation id) {
		return byId.containsKey(id);
	}

	@Override
	public T m_7745_(ResourceLocation id) {
		return byId.get(id);
	}

	@Override
	public ResourceLocation m_7981_(T value) {
		return byValue.get(value);
	}

	@Override
	public Set<ResourceLocation> m_6566_() {
		return Collections.unmodifiableSet(byId.keySet());
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableCollection(byId.values()).iterator();
	}
}
