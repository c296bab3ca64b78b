/*
 * Registers the mod's two entity types through one deferred register and gives the structure unit
 * its attribute set. Each type is built lazily by its supplier when the register fires. The
 * attribute handler runs on the mod bus: it first raises the ceiling of the shared maximum-health
 * attribute by reflection, then supplies the unit's default values.
 */
package net.mcreator.mobcrafter;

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
 * 实体注册类
 *
 * 负责注册Mod中的所有实体类型，包括：
 * 1. StructureEntity - 结构单位实体
 * 2. StructureProjectileEntity - 结构弹丸实体
 *
 * 还负责配置实体的属性（生命值、移动速度等）
 */
@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.MOD)
public class MobCrafterModEntities {
	/** 实体注册器 */
	public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES,
			"mob_crafter");

	/**
	 * 注册StructureEntity实体类型
	 */
	public static final RegistryObject<EntityType<StructureEntity>> STRUCTURE_ENTITY = REGISTRY.register(
			"structure_entity",
			() -> EntityType.Builder.<StructureEntity>m_20704_(StructureEntity::new, MobCategory.MISC).m_20699_(1f, 1f)
					.m_20702_(64) // 追踪范围
					.m_20717_(2) // 更新间隔
					.m_20712_(new ResourceLocation("mob_crafter", "structure_entity").toString()));

	/**
	 * 注册StructureProjectileEntity实体类型
	 */
	public static final RegistryObject<EntityType<StructureProjectileEntity>> STRUCTURE_PROJECTILE = REGISTRY.register(
			"structure_projectile",
			() -> EntityType.Builder.<StructureProjectileEntity>m_20704_(StructureProjectileEntity::new, MobCategory.MISC)
					.m_20699_(0.25f, 0.25f)
					.m_20702_(64)
					.m_20717_(1)
					.m_20712_(new ResourceLocation("mob_crafter", "structure_projectile").toString()));

	/**
	 * 实体属性创建事件处理
	 * 为StructureEntity设置属性值：
	 * - 最大生命值：40点（20颗心）
	 * - 追随范围：32格
	 * - 移动速度：0.25
	 * - 攻击伤害：4点
	 */
	@SubscribeEvent
	public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
		// 通过反射提高最大生命值属性的上限
		try {
			// The field is looked up on RangedAttribute and written on the one static attribute
			// object, so the ceiling of 1,000,000 applies to every entity using that attribute,
			// not only to structure units.
			java.lang.reflect.Field maxValueField = net.minecraft.world.entity.ai.attributes.RangedAttribute.class.getDeclaredField("f_22308_");
			maxValueField.setAccessible(true);
			maxValueField.set(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, 1_000_000.0D);
		} catch (Exception e) {
			// On any failure only a warning is logged and the existing ceiling stays in place; the
			// attribute values below are still registered.
			MobCrafterMod.LOGGER.warn("[MobCrafter] Failed to expand MAX_HEALTH cap: {}", e.getMessage());
		}
		// The four values start from the LivingEntity base set returned by m_21183_, and m_22265_
		// builds the result that is put for the structure entity type.
		event.put(STRUCTURE_ENTITY.get(), LivingEntity.m_21183_().m_22268_(Attributes.f_22276_, 40)
				.m_22268_(Attributes.f_22277_, 32).m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22281_, 4)
				.m_22265_());
	}
}
