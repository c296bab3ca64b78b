// Stand-in for Forge (host, not rebuilt): Forge's handles on the game registries, in the order
// the host fires their registration events.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
	public static final List<IForgeRegistry<?>> ALL = new ArrayList<>();
	public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = wrap(BuiltInRegistries.f_256894_);
	public static final IForgeRegistry<Block> BLOCKS = wrap(BuiltInRegistries.f_256975_);
	public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = wrap(BuiltInRegistries.f_256780_);
	public static final IForgeRegistry<Item> ITEMS = wrap(BuiltInRegistries.f_257033_);
	public static final IForgeRegistry<MenuType<?>> MENU_TYPES = wrap(BuiltInRegistries.f_256818_);
	// The creative mode tabs: no handle here, but their registration event still fires, last.
	static {
		wrap(BuiltInRegistries.f_279662_);
	}

	@SuppressWarnings("unchecked")
	static <V> IForgeRegistry<V> wrap(MappedRegistry<V> registry) {
		IForgeRegistry<V> r = new IForgeRegistry<>() {
			@Override
			public ResourceKey<Registry<V>> getRegistryKey() {
				return (ResourceKey<Registry<V>>) registry.key();
			}

			@Override
			public MappedRegistry<V> vanilla() {
				return registry;
			}
		};
		ALL.add(r);
		return r;
	}
}
