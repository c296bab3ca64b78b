/*
 * Boots a game in a temporary folder with its log captured, then checks four things: that the mod
 * loaded and the default player joined, that an entry named shot is in a built-in registry, that
 * the mod's server config spec is registered, and that the operator has the admin bypass. It ends
 * by sending an unknown command and expecting exactly the two chat lines of the parse error.
 */
package net.mcreator.mobcrafter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

class MobCrafterStartTest {
	@TempDir
	Path gameDir;

	@Test
	void theModStartsAndThePlayerLogsIn() {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The print stream flushes automatically, so the boot output is already in log when it is
		// read below.
		Main game = Main.start(gameDir, new PrintStream(log, true));

		String boot = log.toString();
		assertTrue(boot.contains("[ModLoader] Loaded mod mob_crafter (net.mcreator.mobcrafter.MobCrafterMod)"), boot);
		assertTrue(boot.contains("Dev joined the game"), boot);
		assertTrue(BuiltInRegistries.f_256894_.m_7804_(new ResourceLocation("mob_crafter", "shot")));
		assertTrue(ModLoadingContext.get().getConfigs().stream()
				.anyMatch(c -> c.getType() == ModConfig.Type.SERVER && c.getSpec() == MobCrafterServerConfig.SPEC));
		assertTrue(MobCrafterServerConfig.hasAdminBypass(game.player), "the operator has the admin bypass");

		List<String> out = game.run("/nosuchcommand");
		// Comparing the whole list also proves that the command printed nothing besides these two
		// lines.
		assertEquals(List.of("[chat] Unknown command", "[chat] nosuchcommand<--[HERE]"), out);
	}
}
