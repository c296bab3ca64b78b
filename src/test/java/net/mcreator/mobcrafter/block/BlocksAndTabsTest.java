/*
 * Drives a started game through commands to check block capture, building-aid placement and the
 * creative tabs. The capture test builds blocks on a bone block and shows that an empty hand saves
 * nothing. With the capture tool it then saves a unit file named after the bone block's
 * coordinates and reads it back from disk. The placement test uses a vertical slab twice on one
 * spot to check that it doubles. A small helper reads a creative tab's items from the registry by
 * id.
 */
package net.mcreator.mobcrafter.block;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.init.MobCrafterBuildingAidsBlocks;
import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

class BlocksAndTabsTest {
	@TempDir
	Path gameDir;

	@Test
	void theCaptureToolTurnsTheBlocksOnABoneBlockIntoAUnit() throws Exception {
		Main game = Games.start(gameDir);
		game.run("setblock 3 70 3 mob_crafter:boneblock");
		// Stone and cobblestone stack on the bone block and diorite touches the cobblestone
		// sideways, giving the three connected blocks the unit must hold; the bone block itself is
		// left out.
		game.run("setblock 3 71 3 minecraft:stone");
		game.run("setblock 3 72 3 minecraft:cobblestone");
		game.run("setblock 4 72 3 minecraft:diorite");
		// The file name carries the bone block's coordinates, 3 70 3, so this path is where a
		// successful capture must write.
		Path file = gameDir.resolve("config/mob_crafter/units/unit_3_70_3.json");

		assertEquals(List.of(), game.run("use block 3 70 3"), "with an empty hand nothing is captured");
		assertFalse(Files.exists(file));

		game.run("give mob_crafter:capturetool");
		assertEquals(List.of("[chat] Saved unit: unit_3_70_3"), game.run("use block 3 70 3"));
		UnitData unit = UnitConfigLoader.loadUnitFromDisk("unit_3_70_3");
		assertEquals(3, unit.blocks.size(), "the connected blocks, not the bone block");
		assertEquals(game.player.m_20148_().toString(), unit.ownerUuid);
		// The expected order is stone, cobblestone, diorite, as the blocks are listed in the saved
		// file.
		assertEquals(List.of("minecraft:stone", "minecraft:cobblestone", "minecraft:diorite"), unit.blocks.stream().map(b -> b.blockId).toList());

		// This bone block stands on the ground with concrete on it and a second concrete block 10
		// blocks away along x. The check below allows offsets of at most 4 on x and z, so the
		// distant block must not be captured.
		game.run("setblock 2 64 2 mob_crafter:boneblock");
		game.run("setblock 2 65 2 minecraft:white_concrete");
		game.run("setblock 12 64 2 minecraft:white_concrete");
		// The preemptive 30 second limit makes a fill that runs on across the ground fail the test
		// instead of stalling it.
		assertEquals(List.of("[chat] Saved unit: unit_2_64_2"), assertTimeoutPreemptively(Duration.ofSeconds(30), () -> game.run("use block 2 64 2")));
		assertTrue(UnitConfigLoader.loadUnitFromDisk("unit_2_64_2").blocks.stream().allMatch(b -> Math.abs(b.dx) <= 4 && Math.abs(b.dz) <= 4),
				"on the ground the fill takes the ground near the bone block, not the field beyond it");
	}

	@Test
	void buildingAidBlocksArePlacedAndAVerticalSlabDoubles() {
		Main game = Games.start(gameDir);
		game.run("tp 0.5 64 0.5 0 0");
		game.run("give mob_crafter:building_aids/red_concrete_vertical_slab 4");
		// Using the top of the block at 0 63 4 places the slab above it, at 0 64 4, where the
		// checks below look.
		game.run("use block 0 63 4");

		BlockPos at = new BlockPos(0, 64, 4);
		BlockState placed = game.server.m_129783_().m_8055_(at);
		assertSame(MobCrafterBuildingAidsBlocks.get(DyeColor.RED, MobCrafterBuildingAidsBlocks.Shape.CONCRETE_VERTICAL_SLAB).get(), placed.m_60734_());
		// Four were given and one was placed, leaving 3; the second use below leaves 2.
		assertEquals(3, game.player.m_21205_().m_41613_(), "one item used");
		assertFalse(placed.m_61143_(BuildingAidsVerticalSlabBlock.TYPE).isDouble());

		// Using the half slab itself turns it into a double in place instead of putting a new
		// block elsewhere.
		game.run("use block 0 64 4");
		BlockState doubled = game.server.m_129783_().m_8055_(at);
		assertTrue(doubled.m_61143_(BuildingAidsVerticalSlabBlock.TYPE).isDouble(), "used on itself the half becomes whole");
		assertEquals(2, game.player.m_21205_().m_41613_());

		game.run("give mob_crafter:building_aids/blue_concrete_slab");
		// A plain slab of another colour is placed the same way, landing on top of 2 63 4 at 2 64
		// 4.
		game.run("use block 2 63 4");
		assertSame(MobCrafterBuildingAidsBlocks.get(DyeColor.BLUE, MobCrafterBuildingAidsBlocks.Shape.CONCRETE_SLAB).get(),
				game.server.m_129783_().m_8055_(new BlockPos(2, 64, 4)).m_60734_());
	}

	@Test
	void theCreativeTabsHoldTheModsItems() {
		Games.start(gameDir);
		List<Item> mobCrafter = tab("mob_crafter");
		for (Item item : List.of(MobCrafterModItems.SUMMONCORE.get(), MobCrafterModItems.COMMANDER_WAND.get(), MobCrafterModItems.CLONER.get(),
				MobCrafterModItems.CAPTURETOOL.get(), MobCrafterModItems.BONEBLOCK.get(), MobCrafterModItems.MARSHAL_WAND.get(),
				MobCrafterModItems.STRATEGY_DOCUMENT.get(), MobCrafterModItems.GUIDEBOOK.get(), MobCrafterModItems.TRAINING_POTION_GOLD.get()))
			assertTrue(mobCrafter.contains(item), String.valueOf(item));
		List<Item> aids = tab("building_aids");
		// One item per colour and shape pair: with DyeColor's 16 colours the tab must hold 16
		// times the shape count, so any missing or extra entry fails.
		assertEquals(DyeColor.values().length * MobCrafterBuildingAidsBlocks.Shape.values().length, aids.size(), "every shape in every colour");
		assertTrue(aids.contains(MobCrafterBuildingAidsBlocks.get(DyeColor.LIME, MobCrafterBuildingAidsBlocks.Shape.REDSTONE_SHEET).get().m_5456_()));
	}

	/**
	 * Looks the tab up by its mob_crafter id and maps the stacks it lists to their items.
	 */
	private static List<Item> tab(String id) {
		CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(new net.minecraft.resources.ResourceLocation("mob_crafter", id));
		return tab.m_261053_().stream().map(ItemStack::m_41720_).toList();
	}
}
