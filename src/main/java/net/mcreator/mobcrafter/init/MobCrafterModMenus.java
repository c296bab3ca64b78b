/*
 * Registers three menu types under the mob_crafter namespace through a Forge deferred register,
 * each built with IForgeMenuType.create so the client can rebuild the menu from extra data sent
 * with the open request.
 */
package net.mcreator.mobcrafter.init;

import net.mcreator.mobcrafter.world.inventory.GuiclonerMenu;
import net.mcreator.mobcrafter.world.inventory.GuisummoncoreMenu;
import net.mcreator.mobcrafter.world.inventory.GuiunitcontrolMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MobCrafterModMenus {
	/**
	 * Nothing is registered until this register is added to the mod event bus during setup.
	 */
	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "mob_crafter");
	/**
	 * Each supplier runs only during the registry event, so calling get() on these fields before
	 * then fails.
	 */
	public static final RegistryObject<MenuType<GuisummoncoreMenu>> GUISUMMONCORE = REGISTRY.register("guisummoncore", () -> IForgeMenuType.create(GuisummoncoreMenu::new));
	public static final RegistryObject<MenuType<GuiclonerMenu>> GUICLONER = REGISTRY.register("guicloner", () -> IForgeMenuType.create(GuiclonerMenu::new));
	public static final RegistryObject<MenuType<GuiunitcontrolMenu>> GUIUNITCONTROL = REGISTRY.register("guiunitcontrol", () -> IForgeMenuType.create(GuiunitcontrolMenu::new));
}
