/*
 * Declares two menu types for the mob_crafter namespace through a deferred register, so each type
 * is built only when the menu-type registry is filled.
 */
package net.mcreator.mobcrafter.init;

import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.mcreator.mobcrafter.world.inventory.GuiwardeclarationMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Menu types for the non-mob GUIs.
 */
public final class MobCrafterExtraMenus {
    /**
     * The entries below have no value until this register has been attached to the mod event bus
     * and registration has run.
     */
    public static final DeferredRegister<MenuType<?>> REGISTRY =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "mob_crafter");

    /**
     * IForgeMenuType.create uses the menu's constructor that takes a buffer, so data the server
     * writes when opening the menu reaches the client copy.
     */
    public static final RegistryObject<MenuType<GuistrategydocumentMenu>> GUISTRATEGYDOCUMENT =
            REGISTRY.register("guistrategydocument", () -> IForgeMenuType.create(GuistrategydocumentMenu::new));

    /**
     * Built the same way as the strategy document menu, under its own registry name.
     */
    public static final RegistryObject<MenuType<GuiwardeclarationMenu>> GUIWARDECLARATION =
            REGISTRY.register("guiwardeclaration", () -> IForgeMenuType.create(GuiwardeclarationMenu::new));

    /**
     * Not instantiable; the class only holds static registry entries.
     */
    private MobCrafterExtraMenus() {}
}
