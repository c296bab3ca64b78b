/*
 * Sends unit orders and rider input to the server as network packets and checks how the server
 * applies them. Unknown commands are ignored. Players can order only units they own, unless the
 * unowned-units setting or operator rights allow more. Attack-move and attack-target reach units
 * near the sender, and mount control applies only to the mount being ridden. Each test starts a
 * fresh game that writes into a shared output buffer, and Games.send returns the text produced so
 * it can be matched against chat replies. The rate limit and unowned-control settings are static,
 * so start switches the limit off and the after-each hook restores both settings.
 */
package net.mcreator.mobcrafter.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;

/** Orders to units (command, attack-move, attack target) and a rider's steering, sent as the client sends them. */
class CommandMessagesTest {
	@TempDir
	Path gameDir;
	/**
	 * Passed both to Games.start and to Games.send, which reads from it the lines each packet
	 * produced.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Main game;

	@AfterEach
	void defaults() {
		MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.set(MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.getDefault());
		MobCrafterServerConfig.ALLOW_CONTROL_UNOWNED_UNITS.set(false);
	}

	/** A new world with knights; the rate limit (static per player name across worlds) is off. */
	private Main start(String knightFields) {
		Games.writeUnit(gameDir, "knight", knightFields);
		game = Games.start(gameDir, out);
		MobCrafterServerConfig.RATE_LIMIT_COMMAND_PER_SECOND.set(0);
		return game;
	}

	private StructureEntity knight(ServerPlayer owner, double x, double z) throws Exception {
		StructureEntity knight = MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), owner, "knight");
		// Places the unit at a chosen x and z at height 64, so its distance to the sender is
		// exact.
		knight.m_6021_(x, 64, z);
		return knight;
	}

	@Test
	void anUnknownCommandIsIgnored() throws Exception {
		start("");
		StructureEntity near = knight(game.player, 3.5, 3.5);

		// An empty string shows the unknown command drew no reply at all, and the unit keeps its
		// default stay.
		assertEquals("", Games.send(game, out, game.player, new CommandUnitPacket("dance")), "an unknown command is ignored");
		assertEquals("stay", near.getCurrentCommand());
	}

	@Test
	void othersUnitsIgnoreOrdersAndUnownedOnesObeyOnlyWhenAllowed() throws Exception {
		start("");
		ServerPlayer bob = Games.join(game, "bob");
		StructureEntity devs = knight(game.player, 3.5, 3.5);
		// A null owner makes this unit unowned, the case the unowned-control setting governs.
		StructureEntity unowned = MobCrafterAPI.summonUnit(game.server.m_129783_(), new BlockPos(-3, 64, 3), UnitConfigLoader.loadUnitFromDisk("knight"), null);
		Zombie zombie = Games.zombie(game, 6.5, 0.5);

		// Bob owns no unit, so his guard order gets the no-unit chat reply. His attack-move and
		// attack-target packets must also leave the other player's knight unchanged.
		assertTrue(Games.send(game, out, bob, new CommandUnitPacket("guard")).contains("[chat bob] 近くに制御できるユニットがいません"));
		Games.send(game, out, bob, new AttackMovePacket(10, 64, 10));
		Games.send(game, out, bob, new AttackTargetPacket(zombie.m_20148_()));
		assertEquals("stay", devs.getCurrentCommand());
		assertNull(devs.getAttackTargetUUID());
		assertEquals("stay", unowned.getCurrentCommand());

		MobCrafterServerConfig.ALLOW_CONTROL_UNOWNED_UNITS.set(true);
		// With unowned control allowed, bob's order reaches only the unowned unit, reported as 1
		// unit, while the other player's knight still ignores him.
		assertTrue(Games.send(game, out, bob, new CommandUnitPacket("guard")).contains("set to 1 unit(s)"));
		assertEquals("guard", unowned.getCurrentCommand());
		assertEquals("stay", devs.getCurrentCommand());

		MobCrafterServerConfig.ALLOW_CONTROL_UNOWNED_UNITS.set(false);
		Games.send(game, out, game.player, new CommandUnitPacket("patrol"));
		assertEquals("patrol", unowned.getCurrentCommand(), "an operator (admin bypass level) commands unowned units anyway");
		assertEquals("patrol", devs.getCurrentCommand());
	}

	@Test
	void attackMoveSendsNearAndFollowingUnitsToTheSpotFightingOnTheWay() throws Exception {
		start("\"meleeEnabled\":true,\"meleeDamage\":8,\"maxHealth\":200");
		// The near knight is 2.5 blocks from the origin and the other two about 30 blocks away on
		// opposite sides. Only the following one should take the order despite that distance.
		StructureEntity near = knight(game.player, 2.5, 0.5), follower = knight(game.player, 0.5, -30.5), far = knight(game.player, 0.5, 30.5);
		follower.setCurrentCommand("follow");
		Zombie onTheWay = Games.zombie(game, 10.5, 0.5);

		Games.send(game, out, game.player, new AttackMovePacket(20, 64, 0));

		BlockPos spot = new BlockPos(20, 64, 0);
		assertEquals("attack_move", near.getCurrentCommand());
		assertEquals(spot, near.getAttackMoveTarget());
		assertEquals("attack_move", follower.getCurrentCommand(), "following units take the order at any distance");
		assertEquals("stay", far.getCurrentCommand());

		// Ticks until the unit clears its attack-move target on arrival, capped at 240 ticks. The
		// zombie at x 10.5 lies on the way to x 20.
		for (int i = 0; i < 240 && near.getAttackMoveTarget() != null; i++)
			game.run("tick");
		assertFalse(onTheWay.m_6084_(), "the monster on the way was fought");
	}

	@Test
	void attackTargetFocusesNearUnitsOnTheEntity() throws Exception {
		start("\"meleeEnabled\":true,\"meleeDamage\":8,\"maxHealth\":200");
		// near sits 2.5 blocks out, while far sits about 20 blocks out, past the 12-block reach
		// named in the message.
		StructureEntity near = knight(game.player, 2.5, 0.5), far = knight(game.player, 0.5, 20.5);
		near.setCurrentCommand("guard");
		// other is 2.2 blocks from near and target is 6, so a guard choosing its own enemy would
		// pick other first. Its survival shows the focus held.
		Zombie target = Games.zombie(game, 8.5, 0.5), other = Games.zombie(game, 3.5, 2.5);

		// A random id matches no entity, so nothing is focused.
		Games.send(game, out, game.player, new AttackTargetPacket(UUID.randomUUID()));
		assertNull(near.getAttackTargetUUID(), "no such entity");
		Games.send(game, out, game.player, new AttackTargetPacket(target.m_20148_()));
		assertEquals(target.m_20148_(), near.getAttackTargetUUID());
		assertNull(far.getAttackTargetUUID(), "beyond 12 blocks");

		for (int i = 0; i < 200 && target.m_6084_(); i++)
			game.run("tick");
		assertFalse(target.m_6084_(), "the focused monster was killed");
		assertTrue(other.m_6084_(), "before the nearer one a guard would pick by itself");
	}

	@Test
	void aRidersClientSeesItsMountsYawAndInputNotForTheMountRiddenIsDropped() throws Exception {
		start("\"mountEnabled\":true");
		StructureEntity horse = knight(game.player, 0.5, 2.5);
		// The m_7998_ call must return true, putting the player on the horse before any control
		// packet is sent.
		assertTrue(game.player.m_7998_(horse, true));
		game.player.m_146922_(90f); // the rider looks west; their client sends that with its keys

		// The packet carries the horse's id, a forward value of 1 and a yaw of 90. The client copy
		// must not show 90 yet, because only the server has handled the packet.
		Games.send(game, out, game.player, new MountControlPacket(horse.m_19879_(), 1f, 0f, false, 90f, 0f));
		Entity twin = game.client.f_91073_.m_6815_(horse.m_19879_());
		assertNotEquals(90f, twin.m_146908_());
		// Remembers the delivered count, so that only packets sent during the next server tick are
		// searched for the yaw sync.
		int sent = MobCrafterMod.PACKET_HANDLER.delivered.size();
		game.server.tickServer(); // the server's tick alone, so the client twin shows only what the message told it
		assertTrue(MobCrafterMod.PACKET_HANDLER.delivered.subList(sent, MobCrafterMod.PACKET_HANDLER.delivered.size()).contains("MountYawSyncPacket PLAY_TO_CLIENT"));
		assertEquals(90f, twin.m_146908_());
		assertEquals(90f, horse.m_146908_());

		// An id 1000 past the horse's points at some other entity, so the yaw of 180 it carries
		// must not reach the horse.
		Games.send(game, out, game.player, new MountControlPacket(horse.m_19879_() + 1000, 0f, 0f, false, 180f, 0f));
		game.run("tick");
		assertEquals(90f, horse.m_146908_(), "input for another entity is dropped");
		// The packet goes out between m_8127_ and the next m_7998_, so it arrives while the player
		// is not riding and is checked after the player is back on.
		game.player.m_8127_();
		Games.send(game, out, game.player, new MountControlPacket(horse.m_19879_(), 0f, 0f, false, 180f, 0f));
		assertTrue(game.player.m_7998_(horse, true));
		game.run("tick");
		assertEquals(90f, horse.m_146908_(), "input sent while not riding was dropped");
	}
}
