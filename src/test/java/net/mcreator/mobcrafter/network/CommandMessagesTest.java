package net.mcreator.mobcrafter.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

/** Orders to units (command, attack-move, attack target) and a rider's steering, sent as the client sends them. */
class CommandMessagesTest {
	@TempDir
	Path gameDir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Main game;

	@AfterEach
	void defaults() {
		MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.set(MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.getDefault());
		MobCrafterServerConfig.ALLOW_CONTROL_UNOWNED_UNITS.set(false);
	}

	/** A new world with knights; the rate limit (static per player name across worlds) is left to the test that checks it. */
	private Main start(String knightFields) {
		Games.writeUnit(gameDir, "knight", knightFields);
		game = Games.start(gameDir, out);
		MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.set(0);
		return game;
	}

	private StructureEntity knight(ServerPlayer owner, double x, double z) throws Exception {
		StructureEntity knight = MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), owner, "knight");
		knight.m_6021_(x, 64, z);
		return knight;
	}

	private Zombie zombie(double x, double z) {
		ServerLevel level = game.server.m_129783_();
		Zombie zombie = EntityType.f_20501_.m_20615_(level);
		zombie.m_6034_(x, 64, z);
		level.m_7967_(zombie);
		return zombie;
	}

	private ServerPlayer join(String name) {
		game.run("join " + name);
		return game.server.m_6846_().m_11255_(name);
	}

	/** Sends a message from the player's client; returns what was printed meanwhile. */
	private String send(ServerPlayer from, Object message) {
		out.reset();
		game.runAs(from, () -> MobCrafterMod.PACKET_HANDLER.sendToServer(message));
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void aCommandReachesTheSendersUnitsWithinSixteenBlocks() throws Exception {
		start("");
		StructureEntity near = knight(game.player, 3.5, 3.5), alsoNear = knight(game.player, -5.5, 8.5), far = knight(game.player, 30.5, 0.5);

		assertTrue(send(game.player, new CommandUnitPacket("guard")).contains("[chat] Command 'guard' set to 2 unit(s)"));
		assertEquals("guard", near.getCurrentCommand());
		assertEquals("guard", alsoNear.getCurrentCommand());
		assertEquals("stay", far.getCurrentCommand());

		assertEquals("", send(game.player, new CommandUnitPacket("dance")), "an unknown command is ignored");
		assertEquals("guard", near.getCurrentCommand());
	}

	@Test
	void othersUnitsIgnoreOrdersAndUnownedOnesObeyOnlyWhenAllowed() throws Exception {
		start("");
		ServerPlayer bob = join("bob");
		StructureEntity devs = knight(game.player, 3.5, 3.5);
		StructureEntity unowned = MobCrafterAPI.summonUnit(game.server.m_129783_(), new BlockPos(-3, 64, 3), UnitConfigLoader.loadUnitFromDisk("knight"), null);
		Zombie zombie = zombie(6.5, 0.5);

		assertTrue(send(bob, new CommandUnitPacket("guard")).contains("[chat bob] 近くに制御できるユニットがいません"));
		send(bob, new AttackMovePacket(10, 64, 10));
		send(bob, new AttackTargetPacket(zombie.m_20148_()));
		assertEquals("stay", devs.getCurrentCommand());
		assertNull(devs.getAttackTargetUUID());
		assertEquals("stay", unowned.getCurrentCommand());

		MobCrafterServerConfig.ALLOW_CONTROL_UNOWNED_UNITS.set(true);
		assertTrue(send(bob, new CommandUnitPacket("guard")).contains("set to 1 unit(s)"));
		assertEquals("guard", unowned.getCurrentCommand());
		assertEquals("stay", devs.getCurrentCommand());

		MobCrafterServerConfig.ALLOW_CONTROL_UNOWNED_UNITS.set(false);
		send(game.player, new CommandUnitPacket("patrol"));
		assertEquals("patrol", unowned.getCurrentCommand(), "an operator (admin bypass level) commands unowned units anyway");
		assertEquals("patrol", devs.getCurrentCommand());
	}

	@Test
	void attackMoveSendsNearAndFollowingUnitsToTheSpotFightingOnTheWay() throws Exception {
		start("\"meleeEnabled\":true,\"meleeDamage\":8,\"maxHealth\":200");
		StructureEntity near = knight(game.player, 2.5, 0.5), follower = knight(game.player, 0.5, -30.5), far = knight(game.player, 0.5, 30.5);
		follower.setCurrentCommand("follow");
		Zombie onTheWay = zombie(10.5, 0.5);

		send(game.player, new AttackMovePacket(20, 64, 0));

		BlockPos spot = new BlockPos(20, 64, 0);
		assertEquals("attack_move", near.getCurrentCommand());
		assertEquals(spot, near.getAttackMoveTarget());
		assertEquals("attack_move", follower.getCurrentCommand(), "following units take the order at any distance");
		assertEquals("stay", far.getCurrentCommand());

		for (int i = 0; i < 240 && near.getAttackMoveTarget() != null; i++)
			game.run("tick");
		assertFalse(onTheWay.m_6084_(), "the monster on the way was fought");
		assertTrue(near.m_20182_().m_82554_(Vec3.m_82512_(spot)) < 2, "arrived: " + near.m_20182_());
		assertEquals("stay", near.getCurrentCommand(), "back to its command after arriving");
	}

	@Test
	void attackTargetFocusesNearUnitsOnTheEntity() throws Exception {
		start("\"meleeEnabled\":true,\"meleeDamage\":8,\"maxHealth\":200");
		StructureEntity near = knight(game.player, 2.5, 0.5), far = knight(game.player, 0.5, 20.5);
		near.setCurrentCommand("guard");
		Zombie target = zombie(8.5, 0.5), other = zombie(3.5, 2.5);

		send(game.player, new AttackTargetPacket(UUID.randomUUID()));
		assertNull(near.getAttackTargetUUID(), "no such entity");
		send(game.player, new AttackTargetPacket(target.m_20148_()));
		assertEquals(target.m_20148_(), near.getAttackTargetUUID());
		assertNull(far.getAttackTargetUUID(), "beyond 12 blocks");

		for (int i = 0; i < 200 && target.m_6084_(); i++)
			game.run("tick");
		assertFalse(target.m_6084_(), "the focused monster was killed");
		assertTrue(other.m_6084_(), "before the nearer one a guard would pick by itself");
	}

	@Test
	void aRiderSteersTheirMountAndTheirClientSeesItsYaw() throws Exception {
		start("\"mountEnabled\":true");
		StructureEntity horse = knight(game.player, 0.5, 2.5);
		ServerPlayer bob = join("bob");
		assertFalse(bob.m_20329_(horse), "only the owner rides");
		assertTrue(game.player.m_7998_(horse, true));
		game.player.m_146922_(90f); // the rider looks west; their client sends that with its keys
		double startX = horse.m_20185_();

		send(game.player, new MountControlPacket(horse.m_19879_(), 1f, 0f, false, 90f, 0f));
		Entity twin = game.client.f_91073_.m_6815_(horse.m_19879_());
		assertNotEquals(90f, twin.m_146908_());
		int sent = MobCrafterMod.PACKET_HANDLER.delivered.size();
		game.server.tickServer(); // the server's tick alone, so the client twin shows only what the message told it
		assertTrue(MobCrafterMod.PACKET_HANDLER.delivered.subList(sent, MobCrafterMod.PACKET_HANDLER.delivered.size()).contains("MountYawSyncPacket PLAY_TO_CLIENT"));
		assertEquals(90f, twin.m_146908_());
		game.run("key forward down");
		game.run("tick 5");
		game.run("key forward up");
		assertEquals(90f, horse.m_146908_());
		assertTrue(horse.m_20185_() < startX - 0.5, "walks forward, west at yaw 90: " + horse.m_20185_());

		send(game.player, new MountControlPacket(horse.m_19879_() + 1000, 0f, 0f, false, 180f, 0f));
		game.run("tick");
		assertEquals(90f, horse.m_146908_(), "input for another entity is dropped");
		game.player.m_8127_();
		send(game.player, new MountControlPacket(horse.m_19879_(), 0f, 0f, false, 180f, 0f));
		assertTrue(game.player.m_7998_(horse, true));
		game.run("tick");
		assertEquals(90f, horse.m_146908_(), "input sent while not riding was dropped");
	}

	@Test
	void ordersShareOnePerSecondLimitPerPlayer() throws Exception {
		start("");
		MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.set(3);
		ServerPlayer sergeant = join("drill_sergeant");
		StructureEntity knight = knight(sergeant, 2.5, 0.5);
		Zombie zombie = zombie(6.5, 0.5);

		send(sergeant, new CommandUnitPacket("guard"));
		send(sergeant, new CommandUnitPacket("stay"));
		send(sergeant, new AttackMovePacket(10, 64, 0));
		assertEquals("attack_move", knight.getCurrentCommand());
		send(sergeant, new AttackTargetPacket(zombie.m_20148_()));
		assertEquals("", send(sergeant, new CommandUnitPacket("patrol")), "the fourth and fifth orders in one second are dropped, silently");
		assertNull(knight.getAttackTargetUUID());
		assertEquals("attack_move", knight.getCurrentCommand());

		game.run("tick 20");
		send(sergeant, new CommandUnitPacket("patrol"));
		assertEquals("patrol", knight.getCurrentCommand(), "a new second");
	}
}
