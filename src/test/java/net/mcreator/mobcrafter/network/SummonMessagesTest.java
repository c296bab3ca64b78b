package net.mcreator.mobcrafter.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitCostCalculator;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The summon core's messages (summon, rename, delete) and the cloner's, sent as the client screens send them. */
class SummonMessagesTest {
	@TempDir
	Path gameDir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Main game;

	@AfterEach
	void defaults() {
		MobCrafterServerConfig.RATE_LIMIT_UNIT_SUMMON_PER_SECOND.set(MobCrafterServerConfig.RATE_LIMIT_UNIT_SUMMON_PER_SECOND.getDefault());
	}

	/** A new world; the summon rate limit (static per player name across worlds) is left to the test that checks it. */
	private Main start() {
		game = Games.start(gameDir, out);
		MobCrafterServerConfig.RATE_LIMIT_UNIT_SUMMON_PER_SECOND.set(0);
		return game;
	}

	/** Sends a message from the player's client; returns what was printed meanwhile. */
	private String send(ServerPlayer from, Object message) {
		out.reset();
		game.runAs(from, () -> MobCrafterMod.PACKET_HANDLER.sendToServer(message));
		return out.toString(StandardCharsets.UTF_8);
	}

	private static int emeralds(ServerPlayer player) {
		Inventory inv = player.m_150109_();
		int n = 0;
		for (int i = 0; i < inv.m_6643_(); i++)
			if (inv.m_8020_(i).m_150930_(Items.f_42616_))
				n += inv.m_8020_(i).m_41613_();
		return n;
	}

	private static String ownedBy(ServerPlayer player) {
		return "\"ownerUuid\":\"" + player.m_20148_() + "\",\"shared\":false";
	}

	@Test
	void summoningPaysFromSeveralStacksAndSpawnsAnOwnedUnitFacingItsFront() throws Exception {
		Games.writeUnit(gameDir, "ogre", "\"maxHealth\":100,\"frontYaw\":90");
		start();
		int cost = UnitCostCalculator.getFinalSummonCostEmeralds(UnitConfigLoader.loadUnitFromDisk("ogre"));
		assertTrue(cost > 1, "the test wants a cost above the minimum: " + cost);
		game.run("give minecraft:emerald 1");
		game.player.m_150109_().m_6836_(7, new ItemStack(Items.f_42616_, 10));

		String printed = send(game.player, new SummonUnitPacket("ogre"));

		StructureEntity ogre = Games.unit(game, "ogre");
		assertNotNull(ogre, printed);
		assertEquals(game.player.m_20148_(), ogre.getOwnerUUID());
		assertEquals(90f, ogre.m_146908_(), "the player's yaw plus the unit's front yaw");
		assertEquals(11 - cost, emeralds(game.player));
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
		Games.writeUnit(gameDir, "lone_ogre", "\"summonLimit\":1,\"maxHealth\":100");

		bob.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 50));
		assertTrue(send(bob, new SummonUnitPacket("devs_ogre")).contains("[chat bob] You do not have permission to summon this unit."));
		assertTrue(send(bob, new SummonUnitPacket("nobody")).contains("Failed to load the unit definition: "));
		assertEquals(50, emeralds(bob));

		game.run("give minecraft:emerald 2");
		assertTrue(send(game.player, new SummonUnitPacket("lone_ogre")).contains("[chat] Not enough emeralds ("));
		assertNull(Games.unit(game, "lone_ogre"));
		assertEquals(2, emeralds(game.player), "nothing is taken when short");

		game.player.m_150110_().f_35937_ = true;
		assertTrue(send(game.player, new SummonUnitPacket("lone_ogre")).contains("Unit summoned (free in Creative)."));
		assertTrue(send(game.player, new SummonUnitPacket("lone_ogre")).contains("Summon limit reached (1)."));
		assertEquals(1, Games.units(game).size());

		send(game.player, new SummonUnitPacket("slow_ogre"));
		game.run("tick 79");
		assertTrue(send(game.player, new SummonUnitPacket("slow_ogre")).contains("Summon on cooldown: "));
		game.run("tick 21");
		send(game.player, new SummonUnitPacket("slow_ogre"));
		assertEquals(2, Games.units(game).stream().filter(u -> u.getUnitId().equals("slow_ogre")).count(), "ready again after 100 ticks");
	}

	@Test
	void summonsArePacedPerSecond() throws Exception {
		Games.writeUnit(gameDir, "imp", "");
		start();
		MobCrafterServerConfig.RATE_LIMIT_UNIT_SUMMON_PER_SECOND.set(3);
		game.run("join summon_spammer");
		ServerPlayer spammer = game.server.m_6846_().m_11255_("summon_spammer");
		spammer.m_150110_().f_35937_ = true;
		for (int i = 0; i < 5; i++)
			send(spammer, new SummonUnitPacket("imp"));
		assertEquals(3, Games.units(game).size());
		game.run("tick 20");
		send(spammer, new SummonUnitPacket("imp"));
		assertEquals(4, Games.units(game).size(), "a new second");
	}

	@Test
	void theOwnerRenamesAUnitOnDiskAndOthersMayNot() throws Exception {
		start();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		Games.writeUnit(gameDir, "ogre", ownedBy(game.player));

		assertTrue(send(game.player, new RenameUnitPacket("ogre", "  Sir Ogre ")).contains("[chat] Unit renamed to Sir Ogre."));
		assertEquals("Sir Ogre", UnitConfigLoader.loadUnitFromDisk("ogre").displayName);

		assertTrue(send(bob, new RenameUnitPacket("ogre", "Bob's")).contains("[chat bob] You do not have permission to rename this unit."));
		assertTrue(send(game.player, new RenameUnitPacket("ogre", "   ")).contains("The name cannot be empty."));
		assertEquals("Sir Ogre", UnitConfigLoader.loadUnitFromDisk("ogre").displayName);
	}

	@Test
	void theOwnerDeletesAUnitFileAndOthersMayNot() throws Exception {
		start();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		Games.writeUnit(gameDir, "ogre", ownedBy(game.player));
		Path file = gameDir.resolve("config/mob_crafter/units/ogre.json");

		assertTrue(send(bob, new DeleteUnitPacket("ogre")).contains("[chat bob] You do not have permission to delete this unit."));
		assertTrue(Files.exists(file));

		assertTrue(send(game.player, new DeleteUnitPacket("ogre")).contains("[chat] Unit deleted: ogre"));
		assertFalse(Files.exists(file));
		assertTrue(send(game.player, new DeleteUnitPacket("ogre")).contains("Failed to delete unit: ogre"));
	}

	@Test
	void cloningCostsTwoEmeraldsAndSummonsACopy() throws Exception {
		Games.writeUnit(gameDir, "ogre", "");
		start();
		game.run("give minecraft:emerald 3");

		send(game.player, new CloneUnitPacket("ogre"));
		assertEquals(game.player.m_20148_(), Games.unit(game, "ogre").getOwnerUUID());
		assertEquals(1, emeralds(game.player));

		send(game.player, new CloneUnitPacket("ogre"));
		assertEquals(1, Games.units(game).size(), "one emerald is not enough");
		assertEquals(1, emeralds(game.player));
	}
}
