// Stand-in for Minecraft (host, not rebuilt): the status effects, registered under their ids.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
	/** MOVEMENT_SPEED */
	public static final MobEffect f_19596_ = register("speed");
	/** MOVEMENT_SLOWDOWN */
	public static final MobEffect f_19597_ = register("slowness");
	/** DAMAGE_RESISTANCE */
	public static final MobEffect f_19606_ = register("resistance");
	/** POISON */
	public static final MobEffect f_19614_ = register("poison");
	/** WEAKNESS */
	public static final MobEffect f_19613_ = register("weakness");

	private static MobEffect register(String id) {
		return BuiltInRegistries.f_256974_.register(new ResourceLocation(id), new MobEffect("minecraft:" + id));
	}
}
