/*
 * Builds and registers the Building Aids block suite: on class load a static loop walks every
 * DyeColor, derives that color's property sets from a looked-up vanilla concrete block, and
 * registers one block supplier per Shape into REGISTRY, filing each returned RegistryObject in
 * BY_COLOR. Ids come from id(color, shape), and get(color, shape) is the only public read path
 * into BY_COLOR. The suppliers run later, when the deferred register fires, so no block is
 * constructed during class loading.
 */
package net.mcreator.mobcrafter.init;

import java.util.EnumMap;
import java.util.Locale;

import net.mcreator.mobcrafter.block.BuildingAidsHalfRectangleBlock;
import net.mcreator.mobcrafter.block.BuildingAidsRedstoneSheetBlock;
import net.mcreator.mobcrafter.block.BuildingAidsSmallSquarePanelBlock;
import net.mcreator.mobcrafter.block.BuildingAidsSquarePanelBlock;
import net.mcreator.mobcrafter.block.BuildingAidsTranslucentConcreteBlock;
import net.mcreator.mobcrafter.block.BuildingAidsTranslucentConcreteSlabBlock;
import net.mcreator.mobcrafter.block.BuildingAidsTranslucentConcreteStairsBlock;
import net.mcreator.mobcrafter.block.BuildingAidsVerticalSlabBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registry for the Building Aids color suite: every {@link Shape} in every
 * {@link DyeColor}, registered through a {@link DeferredRegister}.
 */
public final class MobCrafterBuildingAidsBlocks {
    private MobCrafterBuildingAidsBlocks() {}

    /**
     * Must stay above the static block: static fields and blocks initialize top to bottom, so
     * moving it below would leave REGISTRY null when the loop calls register.
     */
    public static final DeferredRegister<Block> REGISTRY =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "mob_crafter");

    /** Shape kinds in registry order. Block id = {@code building_aids/<color>_<suffix>}. */
    public enum Shape {
        CONCRETE_STAIRS("concrete_stairs"),
        CONCRETE_SLAB("concrete_slab"),
        CONCRETE_VERTICAL_SLAB("concrete_vertical_slab"),
        CONCRETE_PANEL("concrete_panel"),
        CONCRETE_PANEL_SMALL("concrete_panel_small"),
        CONCRETE_HALF_RECT("concrete_half_rect"),

        REDSTONE_SHEET("redstone_sheet"),

        REDSTONE_WIRE_SHEET("redstone_wire_sheet"),

        TRANSLUCENT_CONCRETE("translucent_concrete"),
        TRANSLUCENT_CONCRETE_STAIRS("translucent_concrete_stairs"),
        TRANSLUCENT_CONCRETE_SLAB("translucent_concrete_slab"),
        TRANSLUCENT_CONCRETE_VERTICAL_SLAB("translucent_concrete_vertical_slab"),
        TRANSLUCENT_CONCRETE_PANEL("translucent_concrete_panel"),
        TRANSLUCENT_CONCRETE_PANEL_SMALL("translucent_concrete_panel_small"),
        TRANSLUCENT_CONCRETE_HALF_RECT("translucent_concrete_half_rect");

        /**
         * id() joins this suffix after the color, so suffixes must be distinct across constants or
         * two shapes of one color would produce the same id.
         */
        public final String suffix;

        Shape(String suffix) {
            this.suffix = suffix;
        }
    }

    /** Registered blocks, looked up by color and then by shape. */
    private static final EnumMap<DyeColor, EnumMap<Shape, RegistryObject<Block>>> BY_COLOR =
            new EnumMap<>(DyeColor.class);

    static {
        // The enhanced-for variable is effectively final per iteration, so each supplier lambda
        // below captures its own color, baseConcrete and property objects, not the last loop
        // value; every color gets fresh Properties instances shared only among that color's
        // shapes.
        for (DyeColor color : DyeColor.values()) {
            EnumMap<Shape, RegistryObject<Block>> m = new EnumMap<>(Shape.class);

            // Resolved now, during class loading, not inside the suppliers; every concrete-based
            // shape of this color takes its properties from this one block.
            Block baseConcrete = vanillaConcrete(color);
            BlockBehaviour.Properties concreteProps = BlockBehaviour.Properties.m_60926_(baseConcrete);

            // Redstone sheet: concrete props made weak, non-suffocating, non-view-blocking,
            // non-conducting, and emitting light level 7.
            BlockBehaviour.Properties redstoneSheetProps = BlockBehaviour.Properties.m_60926_(baseConcrete)
                    .m_60978_(0.1f)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)
                    .m_60924_((s, l, p) -> false)
                    .m_60953_(s -> 7);

            // Wire-sheet variant: same as the redstone sheet but without light emission.
            BlockBehaviour.Properties redstoneWireSheetProps = BlockBehaviour.Properties.m_60926_(baseConcrete)
                    .m_60978_(0.1f)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)
                    .m_60924_((s, l, p) -> false);

            // Translucent shapes: copied from a vanilla block, with their own sound,
            // strength and no occlusion.
            BlockBehaviour.Properties translucentShapeProps = BlockBehaviour.Properties.m_60926_(Blocks.f_50147_)
                    .m_60918_(SoundType.f_56744_)
                    .m_60978_(0.3f)
                    .m_60955_();

            // StairBlock takes a BlockState first, here baseConcrete.m_49966_(), plus
            // concreteProps; the next five concrete shapes pass concreteProps alone.
            m.put(Shape.CONCRETE_STAIRS, REGISTRY.register(id(color, Shape.CONCRETE_STAIRS),
                    () -> new StairBlock(baseConcrete.m_49966_(), concreteProps)));
            m.put(Shape.CONCRETE_SLAB, REGISTRY.register(id(color, Shape.CONCRETE_SLAB),
                    () -> new SlabBlock(concreteProps)));
            m.put(Shape.CONCRETE_VERTICAL_SLAB, REGISTRY.register(id(color, Shape.CONCRETE_VERTICAL_SLAB),
                    () -> new BuildingAidsVerticalSlabBlock(concreteProps)));
            m.put(Shape.CONCRETE_PANEL, REGISTRY.register(id(color, Shape.CONCRETE_PANEL),
                    () -> new BuildingAidsSquarePanelBlock(concreteProps)));
            m.put(Shape.CONCRETE_PANEL_SMALL, REGISTRY.register(id(color, Shape.CONCRETE_PANEL_SMALL),
                    () -> new BuildingAidsSmallSquarePanelBlock(concreteProps)));
            m.put(Shape.CONCRETE_HALF_RECT, REGISTRY.register(id(color, Shape.CONCRETE_HALF_RECT),
                    () -> new BuildingAidsHalfRectangleBlock(concreteProps)));
            // Both redstone shapes use BuildingAidsRedstoneSheetBlock with the color; they differ
            // only in which property set is passed.
            m.put(Shape.REDSTONE_SHEET, REGISTRY.register(id(color, Shape.REDSTONE_SHEET),
                    () -> new BuildingAidsRedstoneSheetBlock(color, redstoneSheetProps)));
            m.put(Shape.REDSTONE_WIRE_SHEET, REGISTRY.register(id(color, Shape.REDSTONE_WIRE_SHEET),
                    () -> new BuildingAidsRedstoneSheetBlock(color, redstoneWireSheetProps)));
            // The plain translucent block receives just the color, so changes to
            // translucentShapeProps do not affect it.
            m.put(Shape.TRANSLUCENT_CONCRETE, REGISTRY.register(id(color, Shape.TRANSLUCENT_CONCRETE),
                    () -> new BuildingAidsTranslucentConcreteBlock(color)));
            m.put(Shape.TRANSLUCENT_CONCRETE_STAIRS, REGISTRY.register(id(color, Shape.TRANSLUCENT_CONCRETE_STAIRS),
                    () -> new BuildingAidsTranslucentConcreteStairsBlock(
                            baseConcrete.m_49966_(), translucentShapeProps)));
            m.put(Shape.TRANSLUCENT_CONCRETE_SLAB, REGISTRY.register(id(color, Shape.TRANSLUCENT_CONCRETE_SLAB),
                    () -> new BuildingAidsTranslucentConcreteSlabBlock(translucentShapeProps)));
            // The translucent vertical slab, panels and half rectangle reuse the concrete shapes'
            // block classes, told apart only by translucentShapeProps.
            m.put(Shape.TRANSLUCENT_CONCRETE_VERTICAL_SLAB,
                    REGISTRY.register(id(color, Shape.TRANSLUCENT_CONCRETE_VERTICAL_SLAB),
                            () -> new BuildingAidsVerticalSlabBlock(translucentShapeProps)));
            m.put(Shape.TRANSLUCENT_CONCRETE_PANEL, REGISTRY.register(id(color, Shape.TRANSLUCENT_CONCRETE_PANEL),
                    () -> new BuildingAidsSquarePanelBlock(translucentShapeProps)));
            m.put(Shape.TRANSLUCENT_CONCRETE_PANEL_SMALL,
                    REGISTRY.register(id(color, Shape.TRANSLUCENT_CONCRETE_PANEL_SMALL),
                            () -> new BuildingAidsSmallSquarePanelBlock(translucentShapeProps)));
            m.put(Shape.TRANSLUCENT_CONCRETE_HALF_RECT,
                    REGISTRY.register(id(color, Shape.TRANSLUCENT_CONCRETE_HALF_RECT),
                            () -> new BuildingAidsHalfRectangleBlock(translucentShapeProps)));

            // Each color's map now holds all fifteen shapes; a Shape constant added without its
            // own put above makes get throw for it, and the item registration that walks every
            // shape would then fail.
            BY_COLOR.put(color, m);
        }
    }

    /**
     * Two-step lookup; since the static block fills every color and shape, the exceptions fire
     * only for a null argument, which EnumMap.get answers with null, or for a shape lacking a put.
     * Example: get(null, CONCRETE_SLAB) throws "Unknown color: null".
     */
    public static RegistryObject<Block> get(DyeColor color, Shape shape) {
        EnumMap<Shape, RegistryObject<Block>> m = BY_COLOR.get(color);
        if (m == null) throw new IllegalArgumentException("Unknown color: " + color);
        RegistryObject<Block> o = m.get(shape);
        if (o == null) throw new IllegalArgumentException("Unknown shape: " + shape);
        return o;
    }

    /**
     * Returns the block id (without "mob_crafter:" namespace) for a given color+shape.
     */
    public static String id(DyeColor color, Shape shape) {
        // Locale.ROOT keeps the lowercasing independent of the default locale. Example: a color
        // string LIGHT_BLUE with CONCRETE_PANEL_SMALL gives
        // building_aids/light_blue_concrete_panel_small.
        return "building_aids/" + color.m_41065_().toLowerCase(java.util.Locale.ROOT) + "_" + shape.suffix;
    }

    private static Block vanillaConcrete(DyeColor color) {
        ResourceLocation key = new ResourceLocation("minecraft", color.m_41065_() + "_concrete");
        Block b = BuiltInRegistries.f_256975_.m_7745_(key);
        // Both a null lookup and Blocks.f_50016_ fall back to Blocks.f_50542_, so callers always
        // receive a non-null Block.
        if (b == null || b == Blocks.f_50016_) b = Blocks.f_50542_;
        return b;
    }
}
