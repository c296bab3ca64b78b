/*
 * Checks the summon core's messages the way a player's client sends them. The messages are summon,
 * rename and delete, plus the cloner's clone. Each test writes unit files into a temporary game
 * directory and starts a world with the per-player summon rate limit set to 0. It sends each
 * message as Dev or as the joined player bob through Games.send, then checks the printed replies,
 * the spawned units, the unit files and the emeralds left. The rate limit is put back to its
 * default after each test.
 */
package net.mcreator.mobcrafter.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitCostCalculator;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The summon core's messages (summon, rename, delete) and the cloner's, sent as the client screens send them. */
class SummonMessagesTest {
	@TempDir
	Path gameDir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Set by start, which every test calls first, so the helpers below can use it.
	 */
	private Main game;

	/**
	 * The rate-limit setting is static and shared across worlds, so restoring its default keeps a
	 * zeroed limit from leaking into other tests.
	 */
	@AfterEach
	void defaults() {
		MobCrafterServerConfig.RATE_LIMIT_UNIT_SUMMON_PER_SECOND.set(MobCrafterServerConfig.RATE_LIMIT_UNIT_SUMMON_PER_SECOND.getDefault());
	}

	/** A new world; the summon rate limit (static per player name across worlds) is off. */
	private Main start() {
		game = Games.start(gameDir, out);
		MobCrafterServerConfig.RATE_LIMIT_UNIT_SUMMON_PER_SECOND.set(0);
		return game;
	}

	private static String ownedBy(ServerPlayer player) {
		// This JSON fragment is placed into a unit file to make the player its owner and keep the
		// unit unshared.
		return "\"ownerUuid\":\"" + player.m_20148_() + "\",\"shared\":false";
	}

	@Test
	void summoningPaysFromSeveralStacksAndSpawnsAnOwnedUnitFacingItsFront() throws Exception {
		Games.writeUnit(gameDir, "ogre", "\"maxHealth\":100,\"frontYaw\":90");
		start();
		// The cost is read from the same calculator the server uses, so the emerald check below
		// holds for any cost above 1.
		int cost = UnitCostCalculator.getFinalSummonCostEmeralds(UnitConfigLoader.loadUnitFromDisk("ogre"));
		assertTrue(cost > 1, "the test wants a cost above the minimum: " + cost);
		game.run("give minecraft:emerald 1");
		// This adds a second stack of 10 in slot 7, making 11 emeralds across two stacks, so a
		// cost above 1 must draw from both.
		game.player.m_150109_().m_6836_(7, new ItemStack(Items.f_42616_, 10));

		String printed = Games.send(game, out, game.player, new SummonUnitPacket("ogre"));

		StructureEntity ogre = Games.unit(game, "ogre");
		assertNotNull(ogre, printed);
		assertEquals(game.player.m_20148_(), ogre.getOwnerUUID());
		// This passes only if the player faces yaw 0, so 0 plus the front yaw of 90 gives 90.
		assertEquals(90f, ogre.m_146908_(), "the player's yaw plus the unit's front yaw");
		// With a cost of 4, for example, 11 - 4 = 7 emeralds remain.
		assertEquals(11 - cost, Games.emeralds(game.player));
		assertTrue(game.player.m_21205_().m_41619_(), "the hand's stack went first");
		assertTrue(printed.contains("[action bar] Unit summoned (cost: " + cost + " emeralds)."), printed);
	}

	@Test
	void summonsAreRefusedWithoutPermissionEmeraldsOrTimeAndBeyondTheLimit() throws Exception {
		start();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		Games.writeUnit(gameDir, "devs_ogre", ownedBy(game.player));
		Games.writeUnit(gameDir, "slow_ogre", "\"cooldownTicks\":100");
		// A summon limit of 1, with maxHealth 100 raising the cost above the 2 emeralds given to
		// Dev below.
		Games.writeUnit(gameDir, "lone_ogre", "\"summonLimit\":1,\"maxHealth\":100");

		bob.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 50));
		assertTrue(Games.send(game, out, bob, new SummonUnitPacket("devs_ogre")).contains("[chat bob] You do not have permission to summon this unit."));
		// An unknown unit id fails at loading, and bob's 50 emeralds stay untouched through both
		// refusals.
		assertTrue(Games.send(game, out, bob, new SummonUnitPacket("nobody")).contains("Failed to load the unit definition: "));
		assertEquals(50, Games.emeralds(bob));

		game.run("give minecraft:emerald 2");
		assertTrue(Games.send(game, out, game.player, new SummonUnitPacket("lone_ogre")).contains("[chat] Not enough emeralds ("));
		assertNull(Games.unit(game, "lone_ogre"));
		assertEquals(2, Games.emeralds(game.player), "nothing is taken when short");

		// Once this ability flag is set, the reply shows the summon is free, which lets the limit
		// be reached without emeralds.
		game.player.m_150110_().f_35937_ = true;
		assertTrue(Games.send(game, out, game.player, new SummonUnitPacket("lone_ogre")).contains("Unit summoned (free in Creative)."));
		assertTrue(Games.send(game, out, game.player, new SummonUnitPacket("lone_ogre")).contains("Summon limit reached (1)."));
		assertEquals(1, Games.units(game).size());

		Games.send(game, out, game.player, new SummonUnitPacket("slow_ogre"));
		// 79 ticks into a 100-tick cooldown, a second summon is still refused.
		game.run("tick 79");
		assertTrue(Games.send(game, out, game.player, new SummonUnitPacket("slow_ogre")).contains("Summon on cooldown: "));
		// 79 + 21 = 100 ticks, so the cooldown has run out.
		game.run("tick 21");
		Games.send(game, out, game.player, new SummonUnitPacket("slow_ogre"));
		assertEquals(2, Games.units(game).stream().filter(u -> u.getUnitId().equals("slow_ogre")).count(), "ready again after 100 ticks");
	}

	@Test
	void othersMayNotRenameAUnitAndAnEmptyNameIsRefused() throws Exception {
		start();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		Games.writeUnit(gameDir, "ogre", ownedBy(game.player));

		assertTrue(Games.send(game, out, bob, new RenameUnitPacket("ogre", "Bob's")).contains("[chat bob] You do not have permission to rename this unit."));
		// A name of only spaces counts as empty, and the display name stays at its default "ogre".
		assertTrue(Games.send(game, out, game.player, new RenameUnitPacket("ogre", "   ")).contains("The name cannot be empty."));
		assertEquals("ogre", UnitConfigLoader.loadUnitFromDisk("ogre").displayName);
	}

	@Test
	void othersMayNotDeleteAUnitAndAMissingOneFails() throws Exception {
		start();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		Games.writeUnit(gameDir, "ogre", ownedBy(game.player));
		Path file = gameDir.resolve("config/mob_crafter/units/ogre.json");

		assertTrue(Games.send(game, out, bob, new DeleteUnitPacket("ogre")).contains("[chat bob] You do not have permission to delete this unit."));
		assertTrue(Files.exists(file));
		// Deleting an id with no file reports the failure with the id.
		assertTrue(Games.send(game, out, game.player, new DeleteUnitPacket("nobody")).contains("Failed to delete unit: nobody"));
	}

	@Test
	void cloningIsRefusedWithOneEmerald() throws Exception {
		Games.writeUnit(gameDir, "ogre", "");
		start();
		game.run("give minecraft:emerald 1");

		// The clone message fails silently here: no unit spawns and the single emerald stays.
		Games.send(game, out, game.player, new CloneUnitPacket("ogre"));
		assertTrue(Games.units(game).isEmpty(), "one emerald is not enough");
		assertEquals(1, Games.emeralds(game.player));
	}
}
