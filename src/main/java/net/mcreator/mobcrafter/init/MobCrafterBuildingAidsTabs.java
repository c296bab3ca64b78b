/*
 * Registers one creative tab, building_aids, whose icon is the white concrete panel and whose
 * contents come from the lambda passed to m_257501_. That lambda runs fifteen loops, one per
 * shape, each adding that shape in every DyeColor, so entries appear shape by shape with colors in
 * DyeColor.values() order. The shape order is hard-coded here, apart from the Shape enum, so a new
 * Shape appears in the tab only once a loop for it is added. Every entry resolves through
 * MobCrafterBuildingAidsBlocks.get(...).get(), so the blocks must already be registered when the
 * tab is filled.
 */
package net.mcreator.mobcrafter.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Creative Mode Tab for all "Building Aids" items.
 *
 * <p>Items are grouped by shape, NOT by color; each group lists that shape in
 * every DyeColor.
 *
 * Group order:
 *   1. Stairs / Slabs
 *   2. Panels / Facades
 *   3. Redstone sheets
 *   4. Translucent
 */
public final class MobCrafterBuildingAidsTabs {
    private MobCrafterBuildingAidsTabs() {}

    /**
     * Keyed by Registries.f_279569_ and using the same mob_crafter namespace as the block and item
     * registers.
     */
    public static final DeferredRegister<CreativeModeTab> REGISTRY =
            DeferredRegister.create(Registries.f_279569_, "mob_crafter");

    /**
     * The icon is supplied by a lambda, so the white concrete panel is resolved only when the icon
     * is asked for, not when this field initializes.
     */
    public static final RegistryObject<CreativeModeTab> BUILDING_AIDS = REGISTRY.register("building_aids",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("item_group.mob_crafter.building_aids"))
                    .m_257737_(() -> new ItemStack(
                            MobCrafterBuildingAidsBlocks.get(DyeColor.WHITE,
                                    MobCrafterBuildingAidsBlocks.Shape.CONCRETE_PANEL).get()))
                    .m_257501_((parameters, output) -> {
                        // Stairs / Slabs
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.CONCRETE_STAIRS).get().m_5456_());
                        // Loops run over DyeColor.values(), so with sixteen colors each shape adds
                        // sixteen entries and the fifteen loops add 240 in total.
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.CONCRETE_SLAB).get().m_5456_());
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.CONCRETE_VERTICAL_SLAB).get().m_5456_());

                        // Panels / Facades
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.CONCRETE_PANEL).get().m_5456_());
                        // Every loop follows one pattern: get(color, shape) gives the
                        // RegistryObject, .get() the Block, and its m_5456_() result goes to
                        // output.m_246326_.
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.CONCRETE_PANEL_SMALL).get().m_5456_());
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.CONCRETE_HALF_RECT).get().m_5456_());

                        // Redstone sheets
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.REDSTONE_SHEET).get().m_5456_());
                        // Both redstone variants appear in Shape order: the light-emitting sheet
                        // first, then the wire sheet.
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.REDSTONE_WIRE_SHEET).get().m_5456_());

                        // Translucent
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE).get().m_5456_());
                        // The translucent group lists the full block first, then the same six
                        // shapes as the concrete groups in the same order.
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_STAIRS).get().m_5456_());
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_SLAB).get().m_5456_());
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_VERTICAL_SLAB).get().m_5456_());
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_PANEL).get().m_5456_());
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_PANEL_SMALL).get().m_5456_());
                        for (DyeColor color : DyeColor.values())
                            output.m_246326_(MobCrafterBuildingAidsBlocks.get(color,
                                    MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_HALF_RECT).get().m_5456_());
                    })
                    .withSearchBar()
                    .m_257652_());

    /**
     * Repeats the mob_crafter namespace and the building_aids path given to REGISTRY.register
     * above, so both must change together.
     */
    public static final ResourceLocation BUILDING_AIDS_TAB_ID =
            new ResourceLocation("mob_crafter", "building_aids");
}
