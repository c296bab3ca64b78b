/*
 * Checks the rules of WarDeclarationData and of two rate limiters. A declaration is toggled one
 * way between two UUIDs, and m_7176_ writes into its tag list only those owners who still have
 * enemies. MobCrafterRateLimiter counts calls per key and actor inside windows of game time,
 * whereas RequestRateLimiter refuses a repeated request kind from a player while its millisecond
 * cooldown runs.
 */
package net.mcreator.mobcrafter.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.mcreator.mobcrafter.network.RequestRateLimiter;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

class WarAndRateLimitRulesTest {
	@TempDir
	Path gameDir;

	@Test
	void aDeclarationGoesOneWayNeverAtOneselfAndOnlyOwnersWithEnemiesAreSaved() {
		Main game = Main.start(gameDir, new PrintStream(new ByteArrayOutputStream()));
		WarDeclarationData wars = WarDeclarationData.get(game.server);
		UUID me = UUID.randomUUID(), them = UUID.randomUUID();

		assertTrue(wars.toggle(me, them));
		assertFalse(wars.isDeclared(them, me), "a declaration goes one way");
		assertFalse(wars.toggle(me, me), "no war on oneself");
		assertFalse(wars.isDeclared(me, me));

		CompoundTag saved = wars.m_7176_(new CompoundTag());
		// After one declaration the "owners" list holds a single entry.
		assertEquals(1, saved.m_128437_("owners", 10).size());

		assertFalse(wars.toggle(me, them));
		assertEquals(0, wars.m_7176_(new CompoundTag()).m_128437_("owners", 10).size(), "an owner without enemies is not saved");
	}

	@Test
	void rateLimitersCountPerWindowAndPerCooldown() {
		Main game = Main.start(gameDir, new PrintStream(new ByteArrayOutputStream()));
		ServerLevel level = game.server.m_129783_();
		UUID actor = UUID.randomUUID();
		game.run("tick 20"); // a window starts every 20 ticks of game time, and a world starts on one

		for (int i = 0; i < 3; i++)
			assertTrue(MobCrafterRateLimiter.allow(level, "test", actor, 3));
		assertFalse(MobCrafterRateLimiter.allow(level, "test", actor, 3));
		assertTrue(MobCrafterRateLimiter.allow(level, "other", actor, 3), "each key counts on its own");
		assertTrue(MobCrafterRateLimiter.allow(level, "test", UUID.randomUUID(), 3), "each player counts on its own");
		assertTrue(MobCrafterRateLimiter.allow(level, "test", actor, 0), "0 turns the limit off");
		// A null actor is refused even when the limit has room.
		assertFalse(MobCrafterRateLimiter.allow(level, "test", null, 3));

		ServerPlayer player = game.player;
		// A 60 000 ms cooldown is long enough that the immediate second call falls inside it.
		assertTrue(RequestRateLimiter.allow(player, "unit_list", 60_000));
		assertFalse(RequestRateLimiter.allow(player, "unit_list", 60_000), "a request inside its cooldown is refused");
		assertTrue(RequestRateLimiter.allow(player, "unit_data", 60_000), "each request kind has its own cooldown");
		RequestRateLimiter.clearForPlayer(player.m_20148_());
		assertTrue(RequestRateLimiter.allow(player, "unit_list", 60_000));

		// The window began at the tick 20 above, so 19 more ticks stay inside it and the next tick
		// starts a fresh count of 3.
		game.run("tick 19");
		assertFalse(MobCrafterRateLimiter.allow(level, "test", actor, 3), "still the same window");
		game.run("tick");
		assertTrue(MobCrafterRateLimiter.allow(level, "test", actor, 3), "a new window starts every 20 ticks");
	}
}
