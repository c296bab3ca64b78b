/*
 * Exercises unit entities on the server of a scripted game: command cycling by right click, the
 * follow, stay, guard and patrol movement, and combat against zombies. It also covers ranged
 * projectiles with impact effects, the API summon calls, triggered abilities, squad leader
 * training, and the fields kept through save and load. Most tests summon units owned by the test
 * player, set a command, move the player with "tp" and advance ticks before checking positions,
 * health and effects.
 */
package net.mcreator.mobcrafter.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.MobCrafterModEntities;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

class StructureEntityBehaviourTest {
	@TempDir
	Path gameDir;

	private StructureEntity summonOwned(Main game, String unitId) throws Exception {
		// Summons the unit by id, with the test player as owner.
		return MobCrafterAPI.summonNamedUnit(game.server.m_129783_(), game.player, unitId);
	}

	private static double horizontalDistance(Vec3 a, Vec3 b) {
		// Math.hypot of the differences in two coordinates, used throughout as the horizontal
		// distance between positions.
		return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
	}

	@Test
	void aBareHandRightClickCyclesTheCommand() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		Main game = Games.start(gameDir);
		StructureEntity knight = summonOwned(game, "knight");
		String use = "use entity " + knight.m_19879_();

		// A fresh unit holds stay, so five clicks run through guard, follow, follow_aggressive and
		// patrol, then back to stay. Each click is announced in the action bar.
		List<String> names = List.of("Guard", "Follow", "Follow (Aggressive)", "Patrol", "Stay");
		List<String> commands = List.of("guard", "follow", "follow_aggressive", "patrol", "stay");
		for (int i = 0; i < commands.size(); i++) {
			assertEquals(List.of("[action bar] Command: " + names.get(i)), game.run(use), "said in English");
			assertEquals(commands.get(i), knight.getCurrentCommand());
		}
		game.run("join bob");
		game.run("as bob " + use);
		// Bob does not own the knight, so his click leaves it on stay.
		assertEquals("stay", knight.getCurrentCommand(), "another player's click changes nothing");
	}

	@Test
	void unitsFollowStayGuardAndPatrolAsTicksPass() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		Main game = Games.start(gameDir);
		StructureEntity follower = summonOwned(game, "knight");
		StructureEntity stayer = summonOwned(game, "knight");
		stayer.m_6021_(-59.5, 64, -59.5); // apart from the others, so none pushes it aside
		StructureEntity guard = summonOwned(game, "knight");
		StructureEntity patroller = summonOwned(game, "knight");
		follower.setCurrentCommand("follow");
		guard.setCurrentCommand("guard");
		patroller.setCurrentCommand("patrol");
		game.run("tick 5");
		Vec3 stayAt = stayer.m_20182_();
		BlockPos guardSpot = guard.getOrigin();
		// The guard is put 20 blocks from its origin along one axis, beyond the 16-block bound
		// checked later, so it has to walk back.
		guard.m_6021_(guardSpot.m_123341_() + 20.5, 64, guardSpot.m_123343_() + 0.5);

		// The player moves to 20, 64, 20, so the follower must walk after them.
		game.run("tp 20 64 20");
		Vec3 patrolCenter = Vec3.m_82512_(patroller.getOrigin());
		double wandered = 0;
		// Over 300 ticks the test keeps the patroller's largest distance from its origin centre,
		// because a single end position could sit at the centre by chance.
		for (int i = 0; i < 300; i++) {
			game.run("tick");
			wandered = Math.max(wandered, horizontalDistance(patroller.m_20182_(), patrolCenter));
		}

		assertTrue(horizontalDistance(follower.m_20182_(), game.player.m_20182_()) < 8, "follow walks to the owner, keeping its slot beside them: " + follower.m_20182_());
		assertTrue(horizontalDistance(stayer.m_20182_(), stayAt) < 0.5, "stay stays: " + stayer.m_20182_());
		assertTrue(horizontalDistance(guard.m_20182_(), Vec3.m_82512_(guardSpot)) < 16, "guard comes back within its leash: " + guard.m_20182_());
		assertTrue(wandered > 0.5, "patrol wanders");
		assertTrue(horizontalDistance(patroller.m_20182_(), patrolCenter) < 20, "patrol stays around its origin");
	}

	@Test
	void unitsFightMonstersAndMonstersTargetUnits() throws Exception {
		Games.writeUnit(gameDir, "knight", "\"meleeEnabled\":true,\"meleeDamage\":6,\"maxHealth\":60");
		Main game = Games.start(gameDir);
		StructureEntity knight = summonOwned(game, "knight");
		knight.setCurrentCommand("guard");
		// The player moves far away, so the zombie spawned beside the knight should pick the unit
		// as its target.
		game.run("tp -60 64 -60");
		Zombie zombie = Games.zombie(game, knight.m_20185_() + 4, knight.m_20189_());

		game.run("tick 10");
		assertSame(knight, zombie.m_5448_(), "the monster targets the unit, not the far player");
		// 400 more ticks for the fight to end.
		game.run("tick 400");

		assertFalse(zombie.m_6084_(), "the unit killed the monster");
		assertTrue(knight.m_21223_() < knight.m_21233_(), "the monster hit back");
	}

	@Test
	void rangedUnitsShootProjectilesThatHitAndApplyTheirEffect() throws Exception {
		Games.writeUnit(gameDir, "bolt", "");
		// The archer has range 16 and a 20-tick cooldown, and its bolt applies a 100-tick poison
		// to the target.
		Games.writeUnit(gameDir, "archer", "\"rangedEnabled\":true,\"projectileUnitId\":\"bolt\",\"projectileDamage\":3,\"projectileSpeed\":1,"
				+ "\"rangedAttackRange\":16,\"rangedAttackCooldownTicks\":20,"
				+ "\"projectileImpactEffects\":[{\"type\":\"POTION\",\"effectId\":\"minecraft:poison\",\"durationTicks\":100,\"applyTo\":\"target\"}]");
		Main game = Games.start(gameDir);
		StructureEntity archer = summonOwned(game, "archer");
		archer.setCurrentCommand("guard");
		game.run("tp -60 64 -60");
		Zombie zombie = Games.zombie(game, archer.m_20185_() + 8, archer.m_20189_());

		float before = zombie.m_21223_();
		boolean sawProjectile = false;
		// Ticks until the zombie first loses health, up to 100 ticks, noting whether a projectile
		// entity existed on any of them.
		for (int i = 0; i < 100 && zombie.m_21223_() == before; i++) {
			game.run("tick");
			sawProjectile |= game.server.m_129783_().entities().stream().anyMatch(e -> e instanceof StructureProjectileEntity);
		}
		assertTrue(sawProjectile);
		assertTrue(zombie.m_21223_() < before, "the projectile hurt the monster");
		assertTrue(zombie.m_21023_(MobEffects.f_19614_), "and poisoned it");

		// "missing" names no written unit, so the slinger has no projectile unit to fire.
		Games.writeUnit(gameDir, "slinger", "\"rangedEnabled\":true,\"projectileUnitId\":\"missing\",\"projectileDamage\":3,\"rangedAttackRange\":16,\"rangedAttackCooldownTicks\":20");
		archer.m_146870_();
		zombie.m_146870_();
		StructureEntity slinger = summonOwned(game, "slinger");
		slinger.setCurrentCommand("guard");
		Zombie other = Games.zombie(game, slinger.m_20185_() + 8, slinger.m_20189_());
		for (int i = 0; i < 100 && other.m_21223_() == other.m_21233_(); i++)
			game.run("tick");
		assertTrue(other.m_21223_() < other.m_21233_(), "a unit missing its projectile unit shoots a fireball");
		// The slinger stays at full health after its fireball.
		assertEquals(slinger.m_21233_(), slinger.m_21223_(), "that spares its shooter");
	}

	@Test
	void theApiSummonsUnitsAndProjectiles() throws Exception {
		Games.writeUnit(gameDir, "bolt", "");
		Games.writeUnit(gameDir, "knight", "\"rangedEnabled\":true,\"projectileUnitId\":\"bolt\",\"projectileDamage\":5");
		Main game = Games.start(gameDir);
		ServerLevel level = game.server.m_129783_();

		StructureEntity named = MobCrafterAPI.summonNamedUnit(level, game.player, "knight");
		assertEquals(game.player.m_20148_(), named.getOwnerUUID());
		StructureEntity fromData = MobCrafterAPI.summonUnitFromData(level, game.player, UnitConfigLoader.loadUnitFromDisk("knight"));
		// Two summons for the same player get different origins.
		assertNotEquals(named.getOrigin(), fromData.getOrigin(), "summons are spread around the player");
		StructureEntity placed = MobCrafterAPI.summonUnit(level, new BlockPos(30, 64, 30), fromData.getUnitData(), null);
		assertEquals(new BlockPos(30, 64, 30), placed.getOrigin());
		assertNull(placed.getOwnerUUID());
		// A default UnitData has no blocks, and summonUnit returns null for it.
		assertNull(MobCrafterAPI.summonUnit(level, BlockPos.f_121853_, new net.mcreator.mobcrafter.unit.UnitData(), null), "a unit without blocks");

		Zombie zombie = Games.zombie(game, 40, 30);
		// Fires from the placed unit toward the zombie's spot with multiplier 2, so the 5 damage
		// becomes 10. The 40 ticks that follow are enough for the hit.
		MobCrafterAPI.spawnProjectileFromToWithMultipliers(level, placed, placed.getUnitData(), 31, 65, 30.5, 40, 65, 30, 0f, 2f, 1f);
		StructureProjectileEntity shot = (StructureProjectileEntity) level.entities().stream().filter(e -> e instanceof StructureProjectileEntity).findFirst()
				.orElseThrow();
		game.run("tick 40");
		assertFalse(shot.m_6084_(), "the projectile is gone once it hit");
		assertEquals(zombie.m_21233_() - 10f, zombie.m_21223_(), 0.01f, "damage 5 times the multiplier 2");
	}

	@Test
	void abilitiesFireOnTheirTrigger() throws Exception {
		// The ability raises a defensive field once health falls below half, with a 600-tick
		// cooldown.
		Games.writeUnit(gameDir, "knight", "\"specialAbilities\":[{\"triggerType\":\"HP_BELOW\",\"triggerValue\":0.5,\"effectType\":\"DEFENSIVE_FIELD\",\"cooldownTicks\":600}]");
		Main game = Games.start(gameDir);
		StructureEntity knight = summonOwned(game, "knight");
		game.run("tick 5");
		assertFalse(knight.m_21023_(MobEffects.f_19606_));

		// 40 percent of maximum health, under the 0.5 trigger.
		knight.m_21153_(knight.m_21233_() * 0.4f);
		game.run("tick 5");
		assertTrue(knight.m_21023_(MobEffects.f_19606_), "below half health the defensive field is up");
	}

	@Test
	void aSquadLeaderThatDealsDamageGainsTrainingExperience() throws Exception {
		Games.writeUnit(gameDir, "captain", "\"meleeEnabled\":true,\"meleeDamage\":8");
		Main game = Games.start(gameDir);
		StructureEntity captain = summonOwned(game, "captain");
		// The captain becomes commander of squad 42 with role 0 and goes on guard. A zombie is
		// then spawned near it after the player leaves.
		captain.setSquadId(42L);
		captain.setCommander(true);
		captain.setSquadRole((byte) 0);
		captain.setCurrentCommand("guard");
		game.run("tp -60 64 -60");
		Games.zombie(game, captain.m_20185_() + 3, captain.m_20189_());

		game.run("tick 200");

		// Training records are looked up by owner and squad id, and any experience above zero
		// passes.
		var record = LeaderTrainingSavedData.get(game.server).get(game.player.m_20148_(), 42L);
		assertNotNull(record);
		assertTrue(record.exp100 > 0);
	}

	@Test
	void aUnitKeepsOwnerCommandOriginAndSquadThroughSaveAndLoad() throws Exception {
		Games.writeUnit(gameDir, "knight", "");
		Main game = Games.start(gameDir);
		StructureEntity knight = summonOwned(game, "knight");
		knight.setCurrentCommand("guard");
		knight.setOrigin(new BlockPos(7, 64, -3));
		knight.setSquadId(9L);
		knight.setSquadRole((byte) 1);

		// Writes the knight to a new tag and loads that tag into a fresh entity of the same type,
		// so every check reads what survived the round trip.
		CompoundTag saved = knight.m_20240_(new CompoundTag());
		StructureEntity loaded = MobCrafterModEntities.STRUCTURE_ENTITY.get().m_20615_(game.server.m_129783_());
		loaded.m_20258_(saved);

		assertEquals("knight", loaded.getUnitId());
		assertEquals(game.player.m_20148_(), loaded.getOwnerUUID());
		assertEquals("guard", loaded.getCurrentCommand());
		assertEquals(new BlockPos(7, 64, -3), loaded.getOrigin());
		assertEquals(9L, loaded.getSquadId());
		assertEquals(1, loaded.getSquadRole());
	}
}
