// Stand-in for Minecraft (host, not rebuilt): fills the built-in registries with the game's own
// entries before the mods register theirs.
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class Bootstrap {
	private static boolean done;

	/** bootStrap */
	public static synchronized void m_135870_() {
		if (done)
			return;
		done = true;
		for (Object o : new Object[] {Blocks.f_50016_, Items.f_41852_, MobEffects.f_19596_})
			o.getClass();
		for (EntityType<?> t : new EntityType<?>[] {EntityType.f_20532_, EntityType.f_20548_, EntityType.f_20460_, EntityType.f_20501_})
			BuiltInRegistries.f_256780_.register(new ResourceLocation(t.toString()), t);
	}
}
