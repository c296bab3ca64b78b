/*
 * Checks the unit editor's edit messages as each player's client sends them. Each test starts a
 * world, writes unit files with a chosen owner and sharing flags, and sends messages through the
 * editor channel with send. Send runs the message as the named player, then waits for IO and ticks
 * so that loading, saving and replies finish. The assertions read the unit back from disk with
 * load, and sometimes check a spawned unit's live data, to confirm what the server kept, clamped,
 * dropped or refused. The helpers near the end build the messages the editor screen would send,
 * including a large limb set cut into chunks.
 */
package net.mcreator.mobcrafter.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.ProjectileImpactEffectDef;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitLimbData;
import net.mcreator.mobcrafter.unit.UnitLimbSet;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.mcreator.mobcrafter.unit.UnitRelPos;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

class UnitEditMessagesTest {
	/**
	 * Each refused edit must print exactly this line, in chat, to the sender.
	 */
	private static final String NO_PERMISSION = "You do not have permission to do that.";

	@TempDir
	Path gameDir;
	Main game;

	@Test
	void othersAreRefusedUnlessTheUnitIsSharedAndPublicEditable() throws Exception {
		// Golem is bob's own unit, unshared and not public-editable, so carol has no right to edit
		// it.
		start("golem", "bob", false, false);
		game.run("join carol");
		Path file = gameDir.resolve("config/mob_crafter/units/golem.json");
		String before = Files.readString(file);

		// An edit group may be a single message or a whole chunk set; either way carol must get
		// one refusal in total, and the file must stay byte-for-byte the same.
		for (List<Object> edit : edits(load("golem"))) {
			List<String> out = new ArrayList<>();
			for (Object message : edit)
				out.addAll(send("carol", message));
			// The failure message names the first message's class, which shows which edit leaked
			// through.
			assertEquals(List.of("[chat carol] " + NO_PERMISSION), out, edit.get(0).getClass().getSimpleName());
			assertEquals(before, Files.readString(file));
		}
		assertEquals(List.of(), send("carol", new UnitAbilitiesEditPacket("golem", List.of(ability("HP_BELOW", 0.5f)))), "abilities refuse silently");
		assertEquals(before, Files.readString(file));

		// An operator passes the admin bypass.
		send("Dev", new UnitRenderLightweightEditPacket("golem", true));
		assertTrue(load("golem").renderLightweight);

		// A shared, public-editable unit takes others' edits, but its sharing stays the owner's choice.
		writeUnit("banner", uuid("bob"), true, true);
		UnitData banner = load("banner");
		banner.displayName = "Carol's banner";
		// Carol tries to turn sharing off, but the saved unit keeps both flags true.
		banner.shared = false;
		banner.publicEditable = false;
		send("carol", unitEdit(banner));
		UnitData saved = load("banner");
		assertEquals("Carol's banner", saved.displayName);
		assertTrue(saved.shared && saved.publicEditable);
		// Abilities stay the owner's alone, even here.
		send("carol", new UnitAbilitiesEditPacket("banner", List.of(ability("HP_BELOW", 0.5f))));
		assertNull(load("banner").specialAbilities);
	}

	@Test
	void theUnitEditNormalisesArmSpreadSeatsAndSharing() throws Exception {
		start("knight", "Dev", false, false);
		UnitData d = load("knight");
		// An upper-case arm name is saved in lower case.
		d.mainArm = "LEFT";
		// A spread count of 50 is held to 12.
		d.projectileSpreadCount = 50;
		d.mountSeatCount = 9;
		d.shared = false;
		// Public-editable is asked for on an unshared unit, so it is saved as false.
		d.publicEditable = true;

		assertEquals(List.of("[action bar] Unit saved: knight"), send("Dev", unitEdit(d)));

		UnitData saved = load("knight");
		assertEquals("left", saved.mainArm);
		assertEquals(12, saved.projectileSpreadCount);
		assertEquals(4, saved.mountSeatCount, "without a seat layout the count is held to 1..4");
		assertFalse(saved.publicEditable, "only a shared unit can be public-editable");

		// An arm name that is not known falls back to "right".
		d.mainArm = "sideways";
		send("Dev", unitEdit(d));
		assertEquals("right", load("knight").mainArm);
	}

	@Test
	void sideEditsClampOrDropWhatIsOutOfRange() throws Exception {
		start("knight", "Dev", false, false);
		// A unit spawned before the edits shows whether the side edits reach the live unit data as
		// well as the file.
		StructureEntity spawned = MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), game.player, "knight");
		send("Dev", new UnitProjectileShootSoundEditPacket("knight", "mob_crafter:shot"));
		assertEquals("mob_crafter:shot", load("knight").projectileShootSoundId);
		assertEquals("mob_crafter:shot", spawned.getUnitData().projectileShootSoundId, "a spawned knight shoots with the new sound");
		send("Dev", new UnitProjectileShootSoundEditPacket("knight", "shot")); // minecraft:shot is no sound
		assertEquals("", load("knight").projectileShootSoundId);

		// Volume 3.5 is clamped down to 2 and pitch 0.1 up to 0.5, on disk and on the spawned
		// knight.
		send("Dev", new UnitProjectileShootSoundParamsEditPacket("knight", 3.5f, 0.1f));
		assertEquals(List.of(2f, 0.5f), List.of(load("knight").projectileShootSoundVolume, load("knight").projectileShootSoundPitch));
		assertEquals(List.of(2f, 0.5f), List.of(spawned.getUnitData().projectileShootSoundVolume, spawned.getUnitData().projectileShootSoundPitch));
		// NaN and infinity are not clamped but reset to 1 for both values.
		send("Dev", new UnitProjectileShootSoundParamsEditPacket("knight", Float.NaN, Float.POSITIVE_INFINITY));
		assertEquals(List.of(1f, 1f), List.of(load("knight").projectileShootSoundVolume, load("knight").projectileShootSoundPitch));

		// The poison's chance of 5, duration of 5000 and amplifier of 9 are clamped to 1, 1200 and
		// 4.
		ProjectileImpactEffectDef poison = impact("POTION", "minecraft:poison", 0f);
		poison.chance = 5f;
		poison.durationTicks = 5000;
		poison.amplifier = 9;
		// An extra cost of -5 is raised to 0; of the four effects only the poison is kept, since
		// LIGHTNING is an unknown type, the blank potion has no effect and the explosion has no
		// power.
		send("Dev", new UnitImpactEffectsEditPacket("knight", -5,
				List.of(impact("LIGHTNING", "", 1f), impact("POTION", " ", 0f), poison, impact("EXPLOSION", "", 0f))));
		UnitData saved = load("knight");
		assertEquals(0, saved.projectileImpactEffectsExtraCostEmeralds);
		assertEquals(1, saved.projectileImpactEffects.size(), "unknown types, potions without an effect and explosions without power are dropped");
		ProjectileImpactEffectDef kept = saved.projectileImpactEffects.get(0);
		assertEquals(List.of(1f, 1200f, 4f), List.of(kept.chance, (float) kept.durationTicks, (float) kept.amplifier));

		// Offsets and seats stay within max(20, 1.5 x the largest size); non-finite values become 0.
		send("Dev", new UnitProjectileLaunchOffsetEditPacket("knight", 100f, -100f, Float.NaN));
		saved = load("knight");
		assertEquals(List.of(20f, -20f, 0f), List.of(saved.projectileLaunchOffsetX, saved.projectileLaunchOffsetY, saved.projectileLaunchOffsetZ));
		// The tower's blocks sit at heights 0 and 29, making it 30 blocks tall.
		Files.writeString(gameDir.resolve("config/mob_crafter/units/tower.json"), "{\"id\":\"tower\",\"ownerUuid\":\"" + uuid("Dev") + "\",\"blocks\":["
				+ "{\"dx\":0,\"dy\":0,\"dz\":0,\"blockId\":\"minecraft:stone\"},{\"dx\":0,\"dy\":29,\"dz\":0,\"blockId\":\"minecraft:stone\"}]}");
		send("Dev", new UnitProjectileLaunchOffsetEditPacket("tower", 100f, 0f, 0f));
		assertEquals(45f, load("tower").projectileLaunchOffsetX, "30 blocks tall: 1.5 x 30");

		// The first seat needs clamping (50, -50, NaN and yaw 720 become 20, -20, 0 and 360), and
		// four more seats bring the list to 5, so it is cut to 4.
		List<UnitMountSeatDef> seats = new ArrayList<>(List.of(new UnitMountSeatDef(50f, -50f, Float.NaN, 720f)));
		for (int i = 0; i < 4; i++)
			seats.add(new UnitMountSeatDef(1f, 1f, 1f, 0f));
		send("Dev", new UnitMountSeatsEditPacket("knight", seats));
		saved = load("knight");
		assertEquals(4, saved.mountSeats.size());
		assertEquals(4, saved.mountSeatCount);
		UnitMountSeatDef first = saved.mountSeats.get(0);
		assertEquals(List.of(20f, -20f, 0f, 360f), List.of(first.x, first.y, first.z, first.yaw));
		// An empty layout clears the seats but leaves mountSeatCount at 4.
		send("Dev", new UnitMountSeatsEditPacket("knight", List.of()));
		assertTrue(load("knight").mountSeats.isEmpty());
		assertEquals(4, load("knight").mountSeatCount, "clearing the layout keeps the seat count");

		// The HP_BELOW value of 5 is held to 1, the id "fire ball!" is saved as "fireball", and
		// the 5-tick cooldown is raised to 20.
		AbilityData boost = ability("HP_BELOW", 5f);
		boost.abilityId = "fire ball!";
		boost.cooldownTicks = 5;
		// The count trigger of 99 is held to 50 and the summon count of 99 to 10.
		AbilityData summon = ability("ENEMY_COUNT_ABOVE", 99f);
		summon.effectType = "SUMMON_UNIT";
		summon.summonCount = 99;
		// Arrays.asList is used because List.of would throw on the null entry that the server must
		// skip.
		send("Dev", new UnitAbilitiesEditPacket("knight", Arrays.asList(boost, null, summon)));
		List<AbilityData> abilities = load("knight").specialAbilities;
		assertEquals(2, abilities.size(), "a null entry is skipped");
		assertEquals("fireball", abilities.get(0).abilityId);
		assertEquals(List.of(1f, 20f), List.of(abilities.get(0).triggerValue, (float) abilities.get(0).cooldownTicks));
		assertEquals(List.of(50f, 10f), List.of(abilities.get(1).triggerValue, (float) abilities.get(1).summonCount));
	}

	@Test
	void limbChunksCountOnlyInRangeWholeSessionsOfOnePlayer() throws Exception {
		start("knight", "Dev", false, false);
		game.run("join bob");
		// Tower is a second unit owned by Dev, used below to send chunks for another unit under
		// the same session id.
		writeUnit("tower", uuid("Dev"), false, false);
		Path file = gameDir.resolve("config/mob_crafter/units/knight.json");
		String before = Files.readString(file);
		byte[] small = new Gson().toJson(limbs(3)).getBytes(StandardCharsets.UTF_8);
		byte[] big = new Gson().toJson(limbs(1500)).getBytes(StandardCharsets.UTF_8);
		// Big must be larger than one chunk plus 64 bytes but smaller than two chunks, so the
		// tests below can cut it into a head and a tail.
		assertTrue(big.length > UnitLimbChunkEditPacket.MAX_CHUNK_BYTES + 64 && big.length < 2 * UnitLimbChunkEditPacket.MAX_CHUNK_BYTES);

		List<String> out = new ArrayList<>();
		out.addAll(send("Dev", new UnitLimbChunkEditPacket("knight", 1, 1, 1, small))); // index past the end
		out.addAll(send("Dev", new UnitLimbChunkEditPacket("knight", 2, 0, 0, small))); // no chunks
		out.addAll(send("Dev", new UnitLimbChunkEditPacket("knight", 3, 0, 401, small))); // more than 400 chunks
		out.addAll(send("Dev", new UnitLimbChunkEditPacket("knight", 4, 0, 1, big))); // over the chunk size: cut, so no JSON
		out.addAll(send("Dev", new UnitLimbChunkEditPacket("knight", 5, 0, 1, new byte[0]))); // nothing at all
		// Sending the 20000-byte head and then the tail gives one complete two-chunk set.
		byte[] head = Arrays.copyOfRange(big, 0, 20000), tail = Arrays.copyOfRange(big, 20000, big.length);
		out.addAll(send("Dev", new UnitLimbChunkEditPacket("knight", 6, 0, 2, head)));
		out.addAll(send("Dev", new UnitLimbChunkEditPacket("knight", 6, 0, 2, head))); // a repeat counts once
		out.addAll(send("bob", new UnitLimbChunkEditPacket("knight", 6, 1, 2, tail))); // another player's session
		assertEquals(List.of(), out, "bad or unfinished chunk sets are dropped without a reply");
		assertEquals(before, Files.readString(file));

		// Dev's own tail finishes session 6, which shows that the repeated head and bob's chunk
		// did not disturb it.
		send("Dev", new UnitLimbChunkEditPacket("knight", 6, 1, 2, tail));
		assertEquals(1500, load("knight").limbs.rightArm.blocks.size(), "the waiting session completes");

		// A chunk for another unit under the same session id starts the session over instead of finishing it.
		send("Dev", new UnitLimbChunkEditPacket("knight", 7, 0, 2, head));
		send("Dev", new UnitLimbChunkEditPacket("tower", 7, 1, 2, tail));
		// The tower chunk reset session 7 instead of completing it, so the tower has no limbs yet.
		assertNull(load("tower").limbs);
		// Sending the head for tower under session 7 now completes the set.
		send("Dev", new UnitLimbChunkEditPacket("tower", 7, 0, 2, head));
		assertEquals(1500, load("tower").limbs.rightArm.blocks.size());
	}

	// ---- the edits the unit editor sends (UnitEditorScreen) ----

	/** Each edit as the editor sends it: one message, or the chunks of a large limb set. */
	private List<List<Object>> edits(UnitData d) {
		// These changes make sure the unit edit differs from the file, so a wrongly accepted edit
		// would change it.
		d.displayName = "Golem II";
		d.maxHealth = 60f;
		// Left arm limb with axis Z and two blocks, sent whole as a UnitLimbEditPacket.
		UnitLimbSet arm = new UnitLimbSet();
		arm.leftArm = new UnitLimbData(0, 1, 0);
		arm.leftArm.axis = "Z";
		arm.leftArm.blocks.addAll(List.of(new UnitRelPos(0, 1, 0), new UnitRelPos(0, 0, 0)));
		List<Object> chunks = new ArrayList<>();
		// 2500 blocks give JSON big enough to need several 20000-byte chunks.
		byte[] json = new Gson().toJson(limbs(2500)).getBytes(StandardCharsets.UTF_8);
		// This is ceiling division: 45000 bytes gives (45000 + 19999) / 20000 = 3 chunks.
		int total = (json.length + 19999) / 20000;
		for (int i = total - 1; i >= 0; i--) // they may arrive in any order
			chunks.add(new UnitLimbChunkEditPacket(d.id, 42, i, total, Arrays.copyOfRange(json, i * 20000, Math.min(json.length, (i + 1) * 20000))));
		assertTrue(total >= 3);
		// Each inner list is one edit; only the last holds more than one message.
		return List.of(
				List.of(unitEdit(d)),
				List.of(new UnitImpactEffectsEditPacket(d.id, 3, List.of(impact("POTION", "minecraft:poison", 0f)))),
				List.of(new UnitProjectileShootSoundEditPacket(d.id, "mob_crafter:shot")),
				List.of(new UnitProjectileShootSoundParamsEditPacket(d.id, 0.5f, 1.5f)),
				List.of(new UnitRenderLightweightEditPacket(d.id, true)),
				List.of(new UnitLimbEditPacket(d.id, arm)),
				List.of(new UnitProjectileLaunchOffsetEditPacket(d.id, 1f, 2f, 3f)),
				List.of(new UnitMountSeatsEditPacket(d.id, List.of(new UnitMountSeatDef(0f, 2f, 0f, 90f)))),
				chunks);
	}

	/** The unit edit exactly as the editor's save button builds it. */
	private static UnitEditPacket unitEdit(UnitData d) {
		// Null movement type and projectile unit become "", and a null fire mode becomes "SINGLE",
		// before they go into the message.
		return new UnitEditPacket(d.id, d.displayName, d.faction, d.behavior, d.costEmeralds, d.summonLimit, d.cooldownTicks, d.scale, d.maxHealth, d.emitsLight,
				d.mainArm, d.movementType == null ? "" : d.movementType, d.movementSpeed, d.knockbackStrength, d.knockbackOnHit, d.frontYaw, d.mountEnabled,
				d.mountSeatCount, d.mountAllowFloat, d.mountCombatAllowed, d.mountExtraCostEmeralds, d.meleeEnabled, d.meleeRange, d.meleeCooldownTicks,
				d.meleeDamage, d.rangedEnabled, d.rangedAttackRange, d.rangedAttackCooldownTicks, d.projectileSpeed, d.projectileDamage, d.projectileSize,
				d.projectileUnitId == null ? "" : d.projectileUnitId, d.projectileFireMode == null ? "SINGLE" : d.projectileFireMode, d.projectileSpreadCount,
				d.projectileSpinYaw, d.projectileSpinPitch, d.projectileSpinRoll, d.shared, d.publicEditable, true);
	}

	private static UnitLimbSet limbs(int blocks) {
		UnitLimbSet set = new UnitLimbSet();
		set.rightArm = new UnitLimbData(1, 1, 0);
		for (int i = 0; i < blocks; i++)
			set.rightArm.blocks.add(new UnitRelPos(i % 10, i / 10, 0));
		return set;
	}

	private static ProjectileImpactEffectDef impact(String type, String effectId, float power) {
		ProjectileImpactEffectDef d = new ProjectileImpactEffectDef();
		d.type = type;
		d.effectId = effectId;
		d.power = power;
		return d;
	}

	private static AbilityData ability(String trigger, float value) {
		AbilityData a = new AbilityData();
		a.triggerType = trigger;
		a.triggerValue = value;
		return a;
	}

	// ---- the game ----

	/** A world where the named player (Dev, or bob who joins) owns the unit. */
	private ServerPlayer start(String unitId, String owner, boolean shared, boolean publicEditable) {
		// The world starts with Dev as its player; any other owner must join before uuid can look
		// them up.
		game = Games.start(gameDir);
		if (!owner.equals("Dev"))
			game.run("join " + owner);
		writeUnit(unitId, uuid(owner), shared, publicEditable);
		return player(owner);
	}

	private void writeUnit(String unitId, String ownerUuid, boolean shared, boolean publicEditable) {
		// The fragment sets the owner and both sharing flags in the unit file.
		Games.writeUnit(gameDir, unitId, "\"ownerUuid\":\"" + ownerUuid + "\",\"shared\":" + shared + ",\"publicEditable\":" + publicEditable);
	}

	private ServerPlayer player(String name) {
		return game.server.m_6846_().m_11255_(name);
	}

	private String uuid(String name) {
		// The player must already be in the game, as start and the joins arrange.
		return player(name).m_20148_().toString();
	}

	private static UnitData load(String unitId) throws Exception {
		return UnitConfigLoader.loadUnitFromDisk(unitId);
	}

	/**
	 * Sends a message from the player's client, then lets the IO thread and the server thread
	 * finish (load, save, replies, sync) with that player's client listening. Returns what was printed.
	 */
	private List<String> send(String name, Object message) throws Exception {
		game.runAs(player(name), () -> MobCrafterEditorNetwork.CHANNEL.sendToServer(message));
		List<String> out = new ArrayList<>();
		// Four rounds of waiting for IO and then ticking give the load, the save, the replies and
		// the sync time to finish in turn.
		for (int i = 0; i < 4; i++) {
			// Ticks for a player other than Dev run "as" that player, so their client hears the
			// replies.
			String tick = name.equals("Dev") ? "tick" : "as " + name + " tick";
			out.addAll(Games.awaitIo(game, tick));
			out.addAll(game.run(tick));
		}
		return out;
	}
}
