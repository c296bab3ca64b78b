// Stand-in for Forge (host, not rebuilt): entries a mod registers into one registry when that
// registry's RegisterEvent fires on the bus the register is attached to.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
	private final ResourceKey<? extends Registry<T>> registryKey;
	private final String modid;
	private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
	private boolean attached;

	private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
		this.registryKey = registryKey;
		this.modid = modid;
	}

	public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
		return new DeferredRegister<>(registry.getRegistryKey(), modid);
	}

	public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
		return new DeferredRegister<>(key, modid);
	}

	@SuppressWarnings("unchecked")
	public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
		// Throws as soon as it is attached to a bus; Forge throws only after the registration
		// event has fired.
		if (attached)
			throw new IllegalStateException("Cannot register new entries to DeferredRegister after it has been attached to a bus");
		RegistryObject<I> ro = new RegistryObject<>(new ResourceLocation(modid, name));
		// A duplicate name is accepted here, unlike Forge, which throws.
		entries.put((RegistryObject<T>) ro, sup);
		return ro;
	}

	@SuppressWarnings("unchecked")
	public void register(IEventBus bus) {
		if (attached)
			throw new IllegalStateException("DeferredRegister for " + registryKey.location() + " attached twice");
		attached = true;
		bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, event -> {
			if (!event.getRegistryKey().equals(registryKey))
				return;
			entries.forEach((ro, sup) -> ro.fill(event.register(ro.getId(), (Supplier<T>) sup)));
		});
	}
}
