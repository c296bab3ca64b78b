// Stand-in for Minecraft (host, not rebuilt): the built-in registries, filled by the game's own
// entries and by Forge's registration events.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
	/** SOUND_EVENT */
	public static final MappedRegistry<SoundEvent> f_256894_ = new MappedRegistry<>(Registries.f_256894_);
	/** MOB_EFFECT */
	public static final MappedRegistry<MobEffect> f_256974_ = new MappedRegistry<>(Registries.f_256929_);
	/** BLOCK */
	public static final MappedRegistry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_);
	/** ENTITY_TYPE */
	public static final MappedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_);
	/** MENU */
	public static final MappedRegistry<MenuType<?>> f_256818_ = new MappedRegistry<>(Registries.f_256798_);
	/** CREATIVE_MODE_TAB */
	public static final MappedRegistry<CreativeModeTab> f_279662_ = new MappedRegistry<>(Registries.f_279569_);
	/** ITEM */
	public static final MappedRegistry<Item> f_257033_ = new MappedRegistry<>(Registries.f_256913_);
}
