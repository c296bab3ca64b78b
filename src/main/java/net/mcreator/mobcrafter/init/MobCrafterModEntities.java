/*
 * Registers two entity types for the mob_crafter namespace and supplies attributes for one of
 * them. The deferred register builds each type lazily when the entity registry is filled. The
 * attribute handler then reads STRUCTURE_ENTITY through get(), so it must run after that
 * registration has happened.
 */
package net.mcreator.mobcrafter.init;

import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.StructureProjectileEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Subscribing on the MOD bus lets Forge call the static handler below during mod loading.
 */
@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.MOD)
public class MobCrafterModEntities {
	public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mob_crafter");
	/**
	 * The type is one block wide and tall; clients within a tracking range of 64 receive position
	 * updates every 2 ticks.
	 */
	public static final RegistryObject<EntityType<StructureEntity>> STRUCTURE_ENTITY = REGISTRY.register("structure_entity",
			() -> EntityType.Builder.<StructureEntity>of(StructureEntity::new, MobCategory.MISC).sized(1f, 1f).clientTrackingRange(64).updateInterval(2)
					.build(ResourceLocation.fromNamespaceAndPath("mob_crafter", "structure_entity").toString()));
	/**
	 * The projectile is smaller and updates every tick, so its fast motion looks smoother on
	 * clients than the structure's.
	 */
	public static final RegistryObject<EntityType<StructureProjectileEntity>> STRUCTURE_PROJECTILE = REGISTRY.register("structure_projectile",
			() -> EntityType.Builder.<StructureProjectileEntity>of(StructureProjectileEntity::new, MobCategory.MISC).sized(0.25f, 0.25f).clientTrackingRange(64).updateInterval(1)
					.build(ResourceLocation.fromNamespaceAndPath("mob_crafter", "structure_projectile").toString()));

	@SubscribeEvent
	public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
		// EntityAttributeCreationEvent.put only accepts living entity types, which ties
		// StructureEntity to LivingEntity. The values give 40 health (20 hearts), a 32-block
		// follow range, 0.25 movement speed and 4 attack damage.
		event.put(STRUCTURE_ENTITY.get(), LivingEntity.createLivingAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.FOLLOW_RANGE, 32.0).add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.ATTACK_DAMAGE, 4.0).build());
	}
}
