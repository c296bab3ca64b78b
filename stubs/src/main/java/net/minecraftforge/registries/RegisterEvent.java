// Stand-in for Forge (host, not rebuilt): fired on the mod bus once per registry.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
	private final IForgeRegistry<?> registry;

	public RegisterEvent(IForgeRegistry<?> registry) {
		this.registry = registry;
	}

	public ResourceKey<? extends Registry<?>> getRegistryKey() {
		return registry.getRegistryKey();
	}

	/**
	 * Unlike Forge, takes no registry key; always registers into this event's registry.
	 */
	@SuppressWarnings("unchecked")
	public <T> T register(ResourceLocation id, Supplier<T> value) {
		return ((IForgeRegistry<T>) registry).vanilla().register(id, value.get());
	}
}
