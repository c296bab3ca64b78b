package net.mcreator.mobcrafter.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitLimbData;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.mcreator.mobcrafter.unit.UnitRelPos;
import net.minecraft.client.main.Main;

/**
 * The unit editor (the unit editor wand). The screen is 640 x 360 with the editor's 480 x 270
 * panel in its middle: the 3D preview's middle is at 308 178, the limb list's Right Arm row at
 * 120 152, and the middle of the screen (320 180) lies inside the attack tab's scrolling area.
 */
class UnitEditorScreenTest {
	private static final String PREVIEW_MIDDLE = "308 178";

	@TempDir
	Path gameDir;
	Main game;

	// ---- browsing and tabs ----

	@Test
	void browsesTheUnitsAndSwitchesTabs() throws Exception {
		start();
		unit("page_one");
		unit("page_two");
		List<String> screen = open("page_one");
		assertTrue(screen.contains("  [7] EditBox \"Name\" value=\"page_one\""), screen.toString());

		game.run("click 1");
		screen = game.run("screen");
		assertTrue(screen.containsAll(List.of("  | ID: page_two", "  [7] EditBox \"Name\" value=\"page_two\"")), screen.toString());
		assertTrue(screen.contains("  | 1 / 2") || screen.contains("  | 2 / 2"));
		game.run("click 1");
		assertTrue(game.run("screen").contains("  | ID: page_one"), "next wraps round");
		game.run("click 0");
		assertTrue(game.run("screen").contains("  | ID: page_two"), "and so does previous");

		game.run("click 4");
		screen = game.run("screen");
		assertTrue(screen.containsAll(List.of("  [7] EditBox \"Name\" value=\"page_two\" hidden", "  [31] EditBox \"Move speed\" value=\"0.25\"")), screen.toString());
		game.run("click 5");
		assertTrue(game.run("screen").containsAll(List.of("  [31] EditBox \"Move speed\" value=\"0.25\" hidden", "  [39] Button \"Melee: OFF\"")));
		game.run("click 6");
		assertTrue(game.run("screen").containsAll(List.of("  [39] Button \"Melee: OFF\" hidden", "  [110] Button \"Limb Edit: OFF\"")));
		game.run("click 3");
		assertTrue(game.run("screen").contains("  [7] EditBox \"Name\" value=\"page_two\""));
	}

	// ---- basic, AI / move and attack settings ----

	@Test
	void editsTheBasicMoveAndAttackSettingsAndSavesThem() throws Exception {
		start();
		unit("ranger");
		unit("dart");
		open("ranger");
		game.run("type 7 Ranger Captain");
		game.run("click 9"); // the faction presets
		game.run("click 23");
		game.run("click 11"); // the behaviour presets
		game.run("click 28");
		game.run("type 20 55");

		game.run("click 4");
		game.run("type 31 0.4");
		game.run("click 35"); // knockback: off
		game.run("click 2");
		assertTrue(settle().contains("[action bar] Unit saved: ranger"));
		assertTrue(game.run("screen").contains("  | Saved."));

		game.run("click 5");
		game.run("click 43"); // ranged: on
		game.run("type 44 16");
		game.run("scroll 320 180 -8");
		game.run("click 53"); // the projectile picker
		game.run("click 120 170"); // its Uncategorized folder
		game.run("click 240 142"); // the folder's first unit, by name
		assertTrue(game.run("screen").contains("  [53] Button \"dart (dart)\""));
		game.run("click 54"); // fire mode: burst
		game.run("click 54"); // spread
		game.run("scroll 320 180 -6");
		game.run("type 55 5");
		game.run("click 58"); // the first shoot sound
		assertTrue(game.run("screen").containsAll(List.of("  [54] Button \"Fire mode: SPREAD\"", "  [57] EditBox \"Shoot sound\" value=\"mob_crafter:shot\"")));
		game.run("scroll 320 180 -30");
		game.run("click 63"); // the first impact effect: a potion
		game.run("type 67 minecraft:poison");

		game.run("click 2");
		settle();
		UnitData saved = UnitConfigLoader.loadUnitFromDisk("ranger");
		assertEquals(List.of("Ranger Captain", "friendly", "battle", 55f), List.of(saved.displayName, saved.faction, saved.behavior, saved.maxHealth));
		assertEquals(0.4f, saved.movementSpeed);
		assertFalse(saved.knockbackOnHit);
		assertEquals(List.of(true, 16f), List.of(saved.rangedEnabled, saved.rangedAttackRange));
		assertEquals(List.of("dart", "SPREAD", 5), List.of(saved.projectileUnitId, saved.projectileFireMode, saved.projectileSpreadCount));
		assertEquals("mob_crafter:shot", saved.projectileShootSoundId);
		assertEquals(1, saved.projectileImpactEffects.size());
		assertEquals(List.of("POTION", "minecraft:poison"), List.of(saved.projectileImpactEffects.get(0).type, saved.projectileImpactEffects.get(0).effectId));
	}

	@Test
	void anotherPlayerCannotSaveAUnitThatIsNotPublicEditable() throws Exception {
		start();
		Games.writeUnit(gameDir, "pennant", "\"ownerUuid\":\"" + game.player.m_20148_() + "\",\"shared\":true,\"publicEditable\":false");
		Path file = gameDir.resolve("config/mob_crafter/units/pennant.json");
		String before = Files.readString(file);
		game.run("join carol");
		game.run("as carol give mob_crafter:unit_editor_wand");
		game.run("as carol use");
		settle("as carol tick");
		assertTrue(game.run("as carol screen").contains("  | ID: pennant"), "carol sees the shared unit");

		game.run("as carol type 7 Carol's pennant");
		game.run("as carol click 2");
		assertEquals(List.of("[chat carol] You do not have permission to do that."), settle("as carol tick"));
		assertEquals(before, Files.readString(file));
	}

	// ---- limbs ----

	@Test
	void picksBlocksForALimbInThePreviewAndSavesThem() throws Exception {
		start();
		unit("totem", 1, 3);
		game.run("/mobcrafter summon_unowned totem");
		settle();
		assertTrue(game.run("frame").get(0).contains(": 56 vertices"), "the totem in the world: three blocks");
		open("totem");
		game.run("click 6");
		settle(); // the unit's blocks arrive
		game.run("click 120 152"); // Right Arm in the limb list
		game.run("click 110"); // limb edit: on
		game.run("screen"); // a frame: the preview is drawn
		game.run("click " + PREVIEW_MIDDLE);
		assertTrue(game.run("screen").contains("  | Right Arm | Mode: ADD | Axis: X | Blocks: 1 | Pivot: 0,1,0 | Always: false"));
		game.run("click 111"); // axis
		game.run("click 112"); // walk swing
		assertTrue(game.run("screen").contains("  | Walk swing: 30.0 deg"));

		game.run("click 120");
		assertTrue(settle().contains("[action bar] Unit saved: totem"));
		assertTrue(game.run("screen").contains("  | Limbs saved."));
		assertTrue(game.run("frame").get(0).contains(": 72 vertices"), "and now with its arm: the edit reaches the totem in the world");
		UnitLimbData arm = UnitConfigLoader.loadUnitFromDisk("totem").limbs.rightArm;
		assertEquals(List.of(0, 1, 0, "Y", 30f), List.of(arm.pivotDx, arm.pivotDy, arm.pivotDz, arm.axis, arm.walkSwingDeg));
		assertEquals(1, arm.blocks.size());
		UnitRelPos block = arm.blocks.get(0);
		assertEquals(List.of(0, 0, 0), List.of(block.x, block.y, block.z), "the picked block, from the pivot");
	}

	@Test
	void aLimbTooBigForOneMessageIsSavedInChunks() throws Exception {
		start();
		unit("wall", 1900, 1);
		open("wall");
		game.run("click 6");
		settle();
		game.run("click 110");
		for (int i = 0; i < 3; i++)
			game.run("click 109"); // select: single, same blocks, any blocks, line
		game.run("screen");
		game.run("click " + PREVIEW_MIDDLE);
		assertTrue(game.run("screen").stream().anyMatch(l -> l.startsWith("  | Blocks: 1900 ")), "the whole line");

		game.run("click 120");
		assertTrue(settle().contains("[action bar] Unit saved: wall"));
		assertEquals(1900, UnitConfigLoader.loadUnitFromDisk("wall").limbs.leftArm.blocks.size());
	}

	// ---- launch offset and mount seats ----

	@Test
	void editsTheLaunchOffsetAndTheMountSeats() throws Exception {
		start();
		unit("pillar", 1, 3);
		open("pillar");
		game.run("click 6");
		settle(); // the unit's blocks arrive
		game.run("click 121"); // the launch point
		game.run("screen");
		game.run("click " + PREVIEW_MIDDLE); // the block there gives the point
		game.run("type 125 0.5");
		game.run("click 126");
		settle();
		assertTrue(game.run("screen").contains("  | Launch point saved."));
		UnitData saved = UnitConfigLoader.loadUnitFromDisk("pillar");
		assertEquals(List.of(0f, 1f, 0.5f), List.of(saved.projectileLaunchOffsetX, saved.projectileLaunchOffsetY, saved.projectileLaunchOffsetZ));

		game.run("click 122"); // the seats: a first one is added
		game.run("type 133 90");
		game.run("click 134"); // add a second
		game.run("type 130 0.5");
		game.run("type 131 3");
		game.run("click 134"); // and a third
		game.run("click 135"); // which is removed
		game.run("click 128"); // back to the first
		assertTrue(game.run("screen").contains("  | Seat 1/2  [LMB: click block]"));
		game.run("type 131 2"); // it moves up
		game.run("click 136");
		settle();
		assertTrue(game.run("screen").contains("  | Seats saved."));
		saved = UnitConfigLoader.loadUnitFromDisk("pillar");
		assertEquals(2, saved.mountSeatCount);
		List<List<Float>> seats = new ArrayList<>();
		for (UnitMountSeatDef s : saved.mountSeats)
			seats.add(List.of(s.x, s.y, s.z, s.yaw));
		assertEquals(List.of(List.of(0f, 2f, 0f, 90f), List.of(0.5f, 3f, 0f, 0f)), seats);
	}

	// ---- sound test ----

	@Test
	void theSoundTestPlaysTheShootSoundOnTheClient() throws Exception {
		start();
		unit("cannon");
		open("cannon");
		game.run("click 5");
		game.run("scroll 320 180 -14");
		game.run("click 58"); // the first shoot sound
		game.run("click 61");
		assertTrue(game.run("screen").contains("  | Playing sound: mob_crafter:shot"));
		assertEquals(List.of("mob_crafter:shot"), game.client.f_91073_.soundsPlayed);
		assertTrue(game.server.m_129783_().soundsPlayed.isEmpty(), "nobody else hears it");
	}

	// ---- the game ----

	private void start() {
		game = Games.start(gameDir);
	}

	/** Dev's unit: two stone blocks. */
	private void unit(String id) {
		Games.writeUnit(gameDir, id, "\"ownerUuid\":\"" + game.player.m_20148_() + "\"");
	}

	/** Dev's unit: a wall of stone blocks, width x height, one deep. */
	private void unit(String id, int width, int height) throws Exception {
		StringBuilder blocks = new StringBuilder();
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				blocks.append(blocks.length() == 0 ? "" : ",").append("{\"dx\":" + x + ",\"dy\":" + y + ",\"dz\":0,\"blockId\":\"minecraft:stone\"}");
		Path dir = gameDir.resolve("config/mob_crafter/units");
		Files.createDirectories(dir);
		Files.writeString(dir.resolve(id + ".json"), "{\"id\":\"" + id + "\",\"ownerUuid\":\"" + game.player.m_20148_() + "\",\"blocks\":[" + blocks + "]}");
	}

	/** Opens the editor with the wand and pages it to the unit (the library lists units in no set order). */
	private List<String> open(String unitId) throws Exception {
		game.run("give mob_crafter:unit_editor_wand");
		game.run("use");
		settle();
		List<String> screen = game.run("screen");
		for (int i = 0; i < 3 && !screen.contains("  | ID: " + unitId); i++) {
			game.run("click 1");
			screen = game.run("screen");
		}
		return screen;
	}

	/** Lets what the screen asked for arrive: units are loaded and saved off the server thread. */
	private List<String> settle() throws Exception {
		return settle("tick");
	}

	private List<String> settle(String tick) throws Exception {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			out.addAll(Games.awaitIo(game, tick));
			out.addAll(game.run(tick));
		}
		return out;
	}
}
