/*
 * Registers the mod's sound events with a Forge DeferredRegister in the "mob_crafter" namespace
 * and exposes each one as a RegistryObject constant. The private register helper uses the same
 * path for the registry name and the sound's ResourceLocation. The public register must be handed
 * the mod event bus so that the deferred entries are registered.
 */
package net.mcreator.mobcrafter.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MobCrafterModSounds {
	/**
	 * Must be declared before the sound fields, because their static initializers call register,
	 * which uses REGISTRY; a later position would leave it null at that point.
	 */
	public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mob_crafter");
	public static final RegistryObject<SoundEvent> SHOT = register("shot");
	public static final RegistryObject<SoundEvent> POWER_UP = register("power_up");
	public static final RegistryObject<SoundEvent> BEAM_CANNON_1 = register("beam_cannon_1");
	public static final RegistryObject<SoundEvent> HEAL_MAGIC_1 = register("heal_magic_1");
	public static final RegistryObject<SoundEvent> CANNON_1 = register("cannon_1");
	public static final RegistryObject<SoundEvent> PISTOL_SHOT = register("pistol_shot");
	public static final RegistryObject<SoundEvent> ICE_MAGIC_2 = register("ice_magic_2");
	public static final RegistryObject<SoundEvent> FLAME_MAGIC_1 = register("flame_magic_1");
	public static final RegistryObject<SoundEvent> THUNDER_MAGIC_2 = register("thunder_magic_2");
	public static final RegistryObject<SoundEvent> WIND_MAGIC_1 = register("wind_magic_1");

	/**
	 * For example, "shot" is registered as "shot" and builds its event from the location
	 * mob_crafter:shot; the supplier runs only when the registry fires.
	 */
	private static RegistryObject<SoundEvent> register(String path) {
		return REGISTRY.register(path, () -> SoundEvent.m_262824_(new ResourceLocation("mob_crafter", path)));
	}

	public static void register(IEventBus bus) {
		REGISTRY.register(bus);
	}

	private MobCrafterModSounds() {
	}
}
