/*
 * Client-only setup for the building-aid blocks, subscribed on the mod event bus. During client
 * setup it gives every dye color's two redstone sheet shapes and seven translucent concrete shapes
 * a render layer. The color handlers then tint the sheets through each block's own getTintColor
 * and give every concrete shape its dye color. All three handlers find blocks through
 * MobCrafterBuildingAidsBlocks.get(color, shape), so every color and shape pair they use must be
 * registered before these events fire.
 */
package net.mcreator.mobcrafter.client;

import net.mcreator.mobcrafter.block.BuildingAidsRedstoneSheetBlock;
import net.mcreator.mobcrafter.init.MobCrafterBuildingAidsBlocks;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MobCrafterBuildingAidsClient {
	private MobCrafterBuildingAidsClient() {
	}

	@SubscribeEvent
	public static void clientSetup(FMLClientSetupEvent event) {
		// Deferred with enqueueWork so the layer assignments run on the main thread after parallel
		// mod setup, one pass per DyeColor value.
		event.enqueueWork(() -> {
			for (DyeColor c : DyeColor.values()) {
				// Redstone sheets use the cutout layer.
				ItemBlockRenderTypes.setRenderLayer(
						MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.REDSTONE_SHEET).get(),
						RenderType.m_110463_());
				// The wire sheet gets the same layer as the plain sheet, so both sheet shapes draw
				// alike.
				ItemBlockRenderTypes.setRenderLayer(
						MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.REDSTONE_WIRE_SHEET)
								.get(),
						RenderType.m_110463_());

				// Translucent concrete shapes use the translucent layer.
				ItemBlockRenderTypes.setRenderLayer(
						MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE)
								.get(),
						RenderType.m_110466_());
				ItemBlockRenderTypes.setRenderLayer(
						MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_STAIRS)
								.get(),
						RenderType.m_110466_());
				ItemBlockRenderTypes.setRenderLayer(
						MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_SLAB)
								.get(),
						RenderType.m_110466_());
				ItemBlockRenderTypes.setRenderLayer(
						MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_VERTICAL_SLAB)
								.get(),
						RenderType.m_110466_());
				ItemBlockRenderTypes.setRenderLayer(
						MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_PANEL)
								.get(),
						RenderType.m_110466_());
				ItemBlockRenderTypes.setRenderLayer(
						MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_PANEL_SMALL)
								.get(),
						RenderType.m_110466_());
				ItemBlockRenderTypes.setRenderLayer(
						MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_HALF_RECT)
								.get(),
						RenderType.m_110466_());
			}
		});
	}

	@SubscribeEvent
	public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
		// Sized for exactly two sheets per dye color, filled in pairs by ti below; a third sheet
		// shape added to the loop would write past the end unless the factor grows too.
		Block[] trabSheets = new Block[DyeColor.values().length * 2];
		int ti = 0;
		for (DyeColor c : DyeColor.values()) {
			trabSheets[ti++] = MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.REDSTONE_SHEET)
					.get();
			trabSheets[ti++] = MobCrafterBuildingAidsBlocks
					.get(c, MobCrafterBuildingAidsBlocks.Shape.REDSTONE_WIRE_SHEET).get();
		}

		// One shared handler covers every sheet and asks the block instance for its color when the
		// block is drawn, so each sheet supplies its own tint instead of a value captured here.
		event.register((state, level, pos, tintIndex) -> {
			// Only tint index 0 is colored; any other index gets white (0xFFFFFF), which leaves
			// the texture color unchanged.
			if (tintIndex != 0) return 0xFFFFFF;
			Block b = state.m_60734_();
			if (b instanceof BuildingAidsRedstoneSheetBlock sheet) {
				return sheet.getTintColor();
			}
			// White fallback for any state whose block is not a BuildingAidsRedstoneSheetBlock.
			return 0xFFFFFF;
		}, trabSheets);

		// Translucent concrete shapes are tinted with their dye color
		for (DyeColor c : DyeColor.values()) {
			// Masked to the low 24 bits, e.g. 0x12345678 becomes 0x345678, and captured per color
			// by the lambda below, so each color registers its own constant handler.
			int col = c.m_41070_() & 0xFFFFFF;
			Block[] concretes = new Block[] {
					MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE)
							.get(),
					MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_STAIRS)
							.get(),
					MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_SLAB)
							.get(),
					MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_VERTICAL_SLAB)
							.get(),
					MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_PANEL)
							.get(),
					MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_PANEL_SMALL)
							.get(),
					MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.TRANSLUCENT_CONCRETE_HALF_RECT)
							.get()
			};
			// Ignores state, position and tint index, so every tinted face of these seven shapes
			// gets the same color.
			event.register((state, level, pos, tintIndex) -> col, concretes);
		}
	}

	@SubscribeEvent
	public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
		net.minecraft.world.item.BlockItem[] items = new net.minecraft.world.item.BlockItem[DyeColor.values().length * 2];
		int ii = 0;
		for (DyeColor c : DyeColor.values()) {
			// The cast assumes each sheet block's item is a BlockItem; any other item type throws
			// ClassCastException while the handlers are being registered.
			items[ii++] = (net.minecraft.world.item.BlockItem)
					MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.REDSTONE_SHEET)
							.get().m_5456_();
			items[ii++] = (net.minecraft.world.item.BlockItem)
					MobCrafterBuildingAidsBlocks.get(c, MobCrafterBuildingAidsBlocks.Shape.REDSTONE_WIRE_SHEET)
							.get().m_5456_();
		}

		// Mirrors the block handler by reaching the block through the BlockItem, so a held sheet
		// shows the same tint as a placed one.
		event.register((stack, tintIndex) -> {
			if (tintIndex != 0) return 0xFFFFFF;
			Item it = stack.m_41720_();
			if (it instanceof net.minecraft.world.item.BlockItem bi) {
				Block b = bi.m_40614_();
				if (b instanceof BuildingAidsRedstoneSheetBlock sheet) {
					return sheet.getTintColor();
				}
			}
			return 0xFFFFFF;
		}, items);
	}
}
