/*
 * Registers the client renderers for two entity types on the mod event bus, client side only:
 * structure entities use StructureEntityRenderer and structure projectiles use
 * StructureProjectileRenderer. Both entity types are read from MobCrafterModEntities registry
 * objects, so those must be registered before this event fires.
 */
package net.mcreator.mobcrafter.client;

import net.mcreator.mobcrafter.MobCrafterModEntities;
import net.mcreator.mobcrafter.client.renderer.StructureEntityRenderer;
import net.mcreator.mobcrafter.client.renderer.StructureProjectileRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MobCrafterModClient {

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each factory is stored now and called later with a renderer context.
        event.registerEntityRenderer(
                MobCrafterModEntities.STRUCTURE_ENTITY.get(),
                StructureEntityRenderer::new
        );
    
        // Projectile renderer
        event.registerEntityRenderer(
                MobCrafterModEntities.STRUCTURE_PROJECTILE.get(),
                (EntityRendererProvider.Context context) -> new StructureProjectileRenderer(context)
        );
    }

}
