/*
 * Checks the leader training rules. LeaderPerk turns perk ids, bit masks or per-perk levels into
 * HP bonuses and melee, ranged and speed multipliers. LeaderAbilityUnlocks decides from perk
 * levels how many ability slots and which effects are open, and sanitizeLeaderAbilities clamps
 * requested abilities to them. LeaderTrainingRecord gives the experience thresholds per level, and
 * LeaderTrainingSavedData adds experience and spends points for each owner and squad id.
 */
package net.mcreator.mobcrafter.training;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.ability.AbilityData;
import net.minecraft.client.main.Main;

class LeaderTrainingRulesTest {
	@Test
	void perksStackByMaskAndByClampedLevel() {
		// Surrounding spaces are trimmed before matching, but letter case is kept.
		assertSame(LeaderPerk.MARKSMAN, LeaderPerk.fromId(" marksman "));
		assertNull(LeaderPerk.fromId("MARKSMAN"), "ids match case-sensitively");

		int mask = LeaderPerk.VANGUARD_HEART.bit() | LeaderPerk.HARDENED.bit() | LeaderPerk.SHARP_BLADE.bit();
		// Three perk bits combine to 12 bonus HP and a 1.02 melee multiplier, and leave the ranged
		// multiplier at 1.0.
		assertEquals(12f, LeaderPerk.bonusHpFromMask(mask));
		assertEquals(1.02f, LeaderPerk.meleeMultiplierFromMask(mask), 1e-6);
		assertEquals(1.0f, LeaderPerk.rangedMultiplierFromMask(mask));

		assertEquals(50f, LeaderPerk.bonusHpFromLevels(Map.of("vanguard_heart", 7)), "level 7 is clamped to the max of 5");
		// Two ranged perks at levels 5 and 2 combine into a 1.16 multiplier.
		assertEquals(1.16f, LeaderPerk.rangedMultiplierFromLevels(Map.of("eagle_eye", 5, "marksman", 2)), 1e-6);
		// A negative level gives no bonus rather than a penalty.
		assertEquals(1.0f, LeaderPerk.speedMultiplierFromLevels(Map.of("sprinter", -3)));
	}

	@Test
	void abilitySlotsAndEffectsUnlockThroughPerks() {
		Map<String, Integer> none = Map.of();
		Map<String, Integer> slots = Map.of("ability_slot_2", 1, "ability_slot_3", 1, "ability_defensive_field", 1);
		assertEquals(1, LeaderAbilityUnlocks.getUnlockedSlotCount(none));
		assertEquals(3, LeaderAbilityUnlocks.getUnlockedSlotCount(slots));
		assertEquals(1, LeaderAbilityUnlocks.getUnlockedSlotCount(Map.of("ability_slot_3", 1)), "slot 3 needs slot 2 first");
		assertEquals(List.of("BURST_BOOST"), LeaderAbilityUnlocks.getUnlockedEffectTypes(none));
		// An effect is checked by its lower-case name against the perk that unlocks it.
		assertTrue(LeaderAbilityUnlocks.isEffectUnlocked(Map.of("ability_summon_unit", 1), "subordinate_summon"));

		List<AbilityData> wanted = new ArrayList<>();
		// Four identical requests, each with values outside the allowed ranges: an id with angle
		// brackets, trigger 7.9, cooldown 5 and radius 99.
		for (int i = 0; i < 4; i++) {
			AbilityData a = new AbilityData();
			a.abilityId = "id<" + i + ">";
			a.effectType = "DEFENSIVE_FIELD";
			a.triggerType = "ENEMY_COUNT_ABOVE";
			a.triggerValue = 7.9f;
			a.cooldownTicks = 5;
			a.fieldRadius = 99f;
			wanted.add(a);
		}

		List<AbilityData> locked = LeaderAbilityUnlocks.sanitizeLeaderAbilities(wanted, none);
		assertEquals(1, locked.size(), "one slot without perks");
		assertEquals("BURST_BOOST", locked.get(0).effectType, "a locked effect falls back to the burst boost");
		// The requested radius of 99 is not carried over; the fallback effect keeps its own
		// default of 4.
		assertEquals(4f, locked.get(0).fieldRadius, "fields of another effect keep their defaults");

		List<AbilityData> open = LeaderAbilityUnlocks.sanitizeLeaderAbilities(wanted, slots);
		assertEquals(3, open.size());
		AbilityData first = open.get(0);
		// "id<0>" comes back as "id0", with the angle brackets removed.
		assertEquals("id0", first.abilityId);
		assertEquals("DEFENSIVE_FIELD", first.effectType);
		// Out-of-range values are brought to the limits: the trigger 7.9 becomes 6, the cooldown 5
		// is raised to 100 and the radius 99 is lowered to 16.
		assertEquals(6f, first.triggerValue);
		assertEquals(100, first.cooldownTicks);
		assertEquals(16f, first.fieldRadius);

		AbilityData summon = new AbilityData();
		summon.effectType = "SUBORDINATE_SUMMON";
		summon.cooldownTicks = 100;
		summon.summonCount = 4;
		AbilityData s = LeaderAbilityUnlocks.sanitizeLeaderAbilities(List.of(summon), Map.of("ability_summon_unit", 1)).get(0);
		// For a summon the cooldown of 100 is raised to 3600 and the count of 4 is cut to 1.
		assertEquals(3600, s.cooldownTicks);
		assertEquals(1, s.summonCount);
	}

	@Test
	void experienceRaisesLevelsAndPointsAreSpentOnStats(@TempDir Path gameDir) {
		// Reaching level 1 takes 0, reaching level 3 takes 22 000 in total, and going from level
		// 150 to the next level takes 208 000.
		assertEquals(0L, LeaderTrainingRecord.requiredTotalExp100ForLevel(1));
		assertEquals(22_000L, LeaderTrainingRecord.requiredTotalExp100ForLevel(3));
		assertEquals(208_000L, LeaderTrainingRecord.expToNextLevel100(150));

		Main game = Main.start(gameDir, new PrintStream(new ByteArrayOutputStream()));
		LeaderTrainingSavedData data = LeaderTrainingSavedData.get(game.server);
		UUID owner = game.player.m_20148_();
		assertSame(data, LeaderTrainingSavedData.get(game.server.m_129783_()));
		assertFalse(data.trySpendPoint(owner, 7L, "HP"), "no record yet");

		// Adding 22 000 to a new record lands exactly on the level-3 threshold, and rising two
		// levels gives two unspent points.
		LeaderTrainingRecord rec = data.addExp100(owner, 7L, 22_000L);
		assertEquals(3, rec.level);
		assertEquals(2, rec.unspentPoints);
		// Adding zero returns null, with no record handed back.
		assertNull(data.addExp100(owner, 7L, 0L));

		// Stat names are trimmed and matched regardless of case, while an unknown name such as
		// "luck" spends nothing.
		assertTrue(data.trySpendPoint(owner, 7L, " hp "));
		assertFalse(data.trySpendPoint(owner, 7L, "luck"));
		assertTrue(data.trySpendPoint(owner, 7L, "SPEED"));
		assertFalse(data.trySpendPoint(owner, 7L, "MELEE"), "no points left");
		assertEquals(1, rec.hpPoints);
		assertEquals(1, rec.speedPoints);
		assertEquals(0, rec.unspentPoints);
		assertEquals(List.of(7L), data.listSquadIdsForOwner(owner));
		// m_77764_ reports true after these edits.
		assertTrue(data.m_77764_());
	}
}
