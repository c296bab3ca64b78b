/*
 * Runs whole-game scenarios against structure units to check their combat rules: passive units
 * never strike back, the PvP and friendly-fire server settings decide whom units and their
 * projectiles may hurt, squad members obey the order stored in squad saved data, and spread fire
 * emits the configured number of projectiles while single fire emits one. Each test writes unit
 * definitions into a fresh temporary game directory and starts a game there. It then summons units
 * and advances time with tick commands before asserting. The PvP and friendly-fire settings are
 * static config shared by every test, so tests that flip them rely on the after-each hook to
 * restore PvP on and friendly fire off.
 */
package net.mcreator.mobcrafter.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

class StructureEntityRulesTest {
	/**
	 * JUnit injects a new directory for each test, so unit files written by one test never appear
	 * in another's game.
	 */
	@TempDir
	Path gameDir;

	/**
	 * Restores the shared static config after every test. Without it, a test that fails while PvP
	 * is off would leave PvP off for the tests that run after it.
	 */
	@AfterEach
	void defaults() {
		MobCrafterServerConfig.PVP_ENABLED.set(true);
		MobCrafterServerConfig.FRIENDLY_FIRE_ENABLED.set(false);
	}

	/**
	 * Counts every projectile entity in the level returned by m_129783_. Callers subtract a
	 * baseline taken earlier rather than using the absolute count, since shots from earlier steps
	 * may still be in flight.
	 */
	private static long projectiles(Main game) {
		return game.server.m_129783_().entities().stream().filter(e -> e instanceof StructureProjectileEntity).count();
	}

	@Test
	void passiveUnitsNeverFightAndOthersFightMonsters() throws Exception {
		// The passive behavior is paired with melee enabled and 6 damage, so only the behavior
		// setting can explain an untouched zombie. The 500 health keeps the monk alive through 200
		// ticks of zombie attacks.
		Games.writeUnit(gameDir, "monk", "\"behavior\":\"passive\",\"meleeEnabled\":true,\"meleeDamage\":6,\"maxHealth\":500");
		Main game = Games.start(gameDir);
		ServerLevel level = game.server.m_129783_();
		StructureEntity monk = MobCrafterAPI.summonNamedUnit(level, game.player, "monk");
		monk.setCurrentCommand("guard");
		// Moves the player to -60 64 -60, away from the monk, so only the monk and the zombie take
		// part in the fight.
		game.run("tp -60 64 -60");
		Zombie zombie = EntityType.f_20501_.m_20615_(level);
		// The zombie spawns two blocks from the monk on x, close enough to attack it within the
		// 200 ticks the test waits.
		zombie.m_6034_(monk.m_20185_() + 2, 64, monk.m_20189_());
		level.m_7967_(zombie);

		game.run("tick 200");

		assertTrue(monk.m_21223_() < monk.m_21233_(), "the monster attacked");
		assertEquals(zombie.m_21233_(), zombie.m_21223_(), "a passive unit does not hit back");
	}

	@Test
	void withPvpOffUnitsDoNotTurnOnPlayersWhoHitThem() throws Exception {
		Games.writeUnit(gameDir, "knight", "\"meleeEnabled\":true,\"meleeDamage\":4,\"maxHealth\":500");
		Main game = Games.start(gameDir);
		StructureEntity knight = MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), game.player, "knight");
		knight.setCurrentCommand("guard");
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		// Bob stands 1.5 blocks from the knight along z, so any retaliation would reach him within
		// 60 ticks.
		game.run("as bob tp " + knight.m_20185_() + " 64 " + (knight.m_20189_() + 1.5));

		// PvP off is checked first. The same attack, repeated with PvP on, must then draw a
		// response, which shows the earlier silence came from the setting and not from distance or
		// timing.
		MobCrafterServerConfig.PVP_ENABLED.set(false);
		game.run("as bob attack entity " + knight.m_19879_());
		game.run("tick 60");
		assertEquals(bob.m_21233_(), bob.m_21223_());

		MobCrafterServerConfig.PVP_ENABLED.set(true);
		game.run("as bob attack entity " + knight.m_19879_());
		game.run("tick 60");
		assertTrue(bob.m_21223_() < bob.m_21233_(), "with PvP on the unit hits back");
	}

	@Test
	void squadMembersCarryOutTheSavedSquadOrder() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		Main game = Games.start(gameDir);
		ServerLevel level = game.server.m_129783_();
		StructureEntity member = MobCrafterAPI.summonNamedUnit(level, game.player, "knight");
		// Squad id 7 with role 1 makes the unit a plain member rather than a leader, so it must
		// act on the squad's stored order and not on a command of its own.
		member.setSquadId(7L);
		member.setSquadRole((byte) 1);
		// The order targets block 12 64 12 and carries the player's id both as the issuer and
		// inside the order itself. Its last argument is the level's m_46467_ value plus one.
		SquadSavedData.get(level).trySetOrder(7L, game.player.m_20148_(),
				new SquadOrder(SquadOrder.Type.MOVE_TO, new BlockPos(12, 64, 12), null, 0, game.player.m_20148_(), level.m_46467_() + 1));

		game.run("tick 300");

		// The distance check uses the block centre, 12.5 64 12.5, with a tolerance of 3 blocks.
		assertEquals("move_to", member.getEffectiveCommandForStatus());
		assertTrue(member.m_20182_().m_82554_(new net.minecraft.world.phys.Vec3(12.5, 64, 12.5)) < 3, "at the ordered spot: " + member.m_20182_());
	}

	@Test
	void spreadFireShootsAFanAndSingleFireOneShot() throws Exception {
		// bolt is an empty definition that serves only as the projectile unit both shooters fire.
		Games.writeUnit(gameDir, "bolt", "");
		// Both shooters share a range of 16 and a 40-tick cooldown. Only the SPREAD mode with a
		// count of 5 differs, so any difference in projectile count comes from the fire mode
		// alone.
		Games.writeUnit(gameDir, "fan", "\"rangedEnabled\":true,\"projectileUnitId\":\"bolt\",\"rangedAttackRange\":16,\"rangedAttackCooldownTicks\":40,"
				+ "\"projectileFireMode\":\"SPREAD\",\"projectileSpreadCount\":5");
		Games.writeUnit(gameDir, "single", "\"rangedEnabled\":true,\"projectileUnitId\":\"bolt\",\"rangedAttackRange\":16,\"rangedAttackCooldownTicks\":40");
		Main game = Games.start(gameDir);
		ServerLevel level = game.server.m_129783_();
		game.run("tp -60 64 -60");
		for (String id : new String[] {"fan", "single"}) {
			// Each shooter gets its own spot: fan at z 0 and single at z 40.
			StructureEntity shooter = MobCrafterAPI.summonUnit(level, new BlockPos(0, 64, id.equals("fan") ? 0 : 40), UnitConfigLoader.loadUnitFromDisk(id),
					game.player.m_20148_());
			shooter.setCurrentCommand("guard");
			Zombie zombie = EntityType.f_20501_.m_20615_(level);
			zombie.m_6034_(shooter.m_20185_() + 10, 64, shooter.m_20189_());
			level.m_7967_(zombie);
			long before = projectiles(game);
			// Tracks the peak number of new projectiles alive at once over 60 ticks rather than
			// the final count, because shots land or vanish before the loop ends. One volley
			// should peak at 5 for fan and 1 for single.
			long most = 0;
			for (int i = 0; i < 60; i++) {
				game.run("tick");
				most = Math.max(most, projectiles(game) - before);
			}
			assertEquals(id.equals("fan") ? 5 : 1, most, id);
			// Removes the projectiles, the shooter and the zombie before the next shooter runs, so
			// leftover bolts don't raise its baseline. The stream is first collected into a list
			// so the removals do not change the collection being streamed.
			level.entities().stream().filter(e -> e instanceof StructureProjectileEntity || e == shooter || e == zombie).toList().forEach(e -> e.m_146870_());
		}
	}

	@Test
	void projectilesSpareFriendsAndPlayersAsTheConfigSays() throws Exception {
		Games.writeUnit(gameDir, "bolt", "");
		Games.writeUnit(gameDir, "archer", "\"rangedEnabled\":true,\"projectileUnitId\":\"bolt\",\"projectileDamage\":4");
		Main game = Games.start(gameDir);
		ServerLevel level = game.server.m_129783_();
		game.run("join bob");
		ServerPlayer bob = game.server.m_6846_().m_11255_("bob");
		StructureEntity archer = MobCrafterAPI.summonUnit(level, new BlockPos(0, 64, 0), UnitConfigLoader.loadUnitFromDisk("archer"),
				game.player.m_20148_());
		// The friend copies the archer's unit data and owner and stands 6 blocks east, on the line
		// of fire. The stay commands keep both units in place.
		StructureEntity friend = MobCrafterAPI.summonUnit(level, new BlockPos(6, 64, 0), archer.getUnitData(), game.player.m_20148_());
		friend.setCurrentCommand("stay");
		archer.setCurrentCommand("stay");

		// The shot runs along x from 1.5 to 12 at height 64.8, so it passes through the friend at
		// x 6.
		MobCrafterAPI.spawnProjectileFromToWithMultipliers(level, archer, archer.getUnitData(), 1.5, 64.8, 0.5, 12, 64.8, 0.5, 0f, 1f, 1f);
		game.run("tick 20");
		assertEquals(friend.m_21233_(), friend.m_21223_(), "friendly fire off: the owner's other unit is spared");

		MobCrafterServerConfig.FRIENDLY_FIRE_ENABLED.set(true);
		MobCrafterAPI.spawnProjectileFromToWithMultipliers(level, archer, archer.getUnitData(), 1.5, 64.8, 0.5, 12, 64.8, 0.5, 0f, 1f, 1f);
		game.run("tick 20");
		assertTrue(friend.m_21223_() < friend.m_21233_(), "friendly fire on: it is hit");

		// Bob is placed at z 8 in the archer's column, and the next two shots run along z from 1.5
		// to 14 so they cross him.
		game.run("as bob tp 0.5 64 8");
		MobCrafterServerConfig.PVP_ENABLED.set(false);
		MobCrafterAPI.spawnProjectileFromToWithMultipliers(level, archer, archer.getUnitData(), 0.5, 64.8, 1.5, 0.5, 64.8, 14, 0f, 1f, 1f);
		game.run("tick 20");
		assertEquals(bob.m_21233_(), bob.m_21223_(), "PvP off: players are spared");
		MobCrafterServerConfig.PVP_ENABLED.set(true);
		MobCrafterAPI.spawnProjectileFromToWithMultipliers(level, archer, archer.getUnitData(), 0.5, 64.8, 1.5, 0.5, 64.8, 14, 0f, 1f, 1f);
		game.run("tick 20");
		assertTrue(bob.m_21223_() < bob.m_21233_(), "PvP on: players are hit");
	}
}
