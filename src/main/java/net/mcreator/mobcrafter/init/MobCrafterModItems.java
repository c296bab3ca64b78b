/*
 * Registers the mod's standalone items into REGISTRY as static fields: most through constructor
 * references, one through the block() helper that wraps a block in a BlockItem, and four that
 * share LeaderTrainingPotionItem and differ only by Grade. Fields initialize top to bottom, so
 * REGISTRY has to stay above all of them.
 */
package net.mcreator.mobcrafter.init;

import net.mcreator.mobcrafter.item.CapturetoolItem;
import net.mcreator.mobcrafter.item.ClonerItem;
import net.mcreator.mobcrafter.item.CommanderWandItem;
import net.mcreator.mobcrafter.item.GuidebookItem;
import net.mcreator.mobcrafter.item.LeaderTrainingPotionItem;
import net.mcreator.mobcrafter.item.MarshalWandItem;
import net.mcreator.mobcrafter.item.StrategyDocumentItem;
import net.mcreator.mobcrafter.item.SummoncoreItem;
import net.mcreator.mobcrafter.item.UnitEditorWandItem;
import net.mcreator.mobcrafter.item.WarDeclarationDocumentItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MobCrafterModItems {
	public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "mob_crafter");

	public static final RegistryObject<Item> SUMMONCORE = REGISTRY.register("summoncore", SummoncoreItem::new);
	public static final RegistryObject<Item> COMMANDER_WAND = REGISTRY.register("commander_wand", CommanderWandItem::new);
	public static final RegistryObject<Item> CLONER = REGISTRY.register("cloner", ClonerItem::new);
	public static final RegistryObject<Item> CAPTURETOOL = REGISTRY.register("capturetool", CapturetoolItem::new);
	/**
	 * Reading MobCrafterModBlocks.BONEBLOCK loads that class first; the item is registered under
	 * the block's own id, boneblock.
	 */
	public static final RegistryObject<Item> BONEBLOCK = block(MobCrafterModBlocks.BONEBLOCK);
	public static final RegistryObject<Item> MARSHAL_WAND = REGISTRY.register("marshal_wand", MarshalWandItem::new);
	public static final RegistryObject<Item> UNIT_EDITOR_WAND = REGISTRY.register("unit_editor_wand", UnitEditorWandItem::new);
	public static final RegistryObject<Item> STRATEGY_DOCUMENT = REGISTRY.register("strategy_document", StrategyDocumentItem::new);
	public static final RegistryObject<Item> WAR_DECLARATION_DOCUMENT = REGISTRY.register("war_declaration_document", WarDeclarationDocumentItem::new);
	public static final RegistryObject<Item> GUIDEBOOK = REGISTRY.register("guidebook", GuidebookItem::new);
	
	/**
	 * Each training potion builds its own LeaderTrainingPotionItem with one Grade, and its id
	 * suffix matches that grade's name.
	 */
	public static final RegistryObject<Item> TRAINING_POTION_COPPER = REGISTRY.register("training_potion_copper",
			() -> new LeaderTrainingPotionItem(LeaderTrainingPotionItem.Grade.COPPER));
	public static final RegistryObject<Item> TRAINING_POTION_SILVER = REGISTRY.register("training_potion_silver",
			() -> new LeaderTrainingPotionItem(LeaderTrainingPotionItem.Grade.SILVER));
	public static final RegistryObject<Item> TRAINING_POTION_GOLD = REGISTRY.register("training_potion_gold",
			() -> new LeaderTrainingPotionItem(LeaderTrainingPotionItem.Grade.GOLD));
	public static final RegistryObject<Item> TRAINING_POTION_DEBUG = REGISTRY.register("training_potion_debug",
			() -> new LeaderTrainingPotionItem(LeaderTrainingPotionItem.Grade.DEBUG));

	/**
	 * block.get() runs inside the supplier because the block exists only after the block register
	 * has fired; the item id is the m_135815_() of the block's RegistryObject id.
	 */
	private static RegistryObject<Item> block(RegistryObject<Block> block) {
		return REGISTRY.register(block.getId().m_135815_(), () -> new BlockItem(block.get(), new Item.Properties()));
	}
}
