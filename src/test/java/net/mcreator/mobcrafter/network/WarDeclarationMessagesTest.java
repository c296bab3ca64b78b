/*
 * Checks war-declaration messages between a player's screen and the server. The game is started
 * with out capturing what the client shows, and toggle() resets that buffer, sends a
 * WarDeclarationTogglePacket and returns the lines it printed. A WarDeclarationRequestPacket makes
 * the server sync the sender's own declarations into WarDeclarationClientState.
 */
package net.mcreator.mobcrafter.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.client.WarDeclarationClientState;
import net.mcreator.mobcrafter.security.WarDeclarationData;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

class WarDeclarationMessagesTest {
	@TempDir
	Path gameDir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Sends a toggle as the screen does and returns the lines that arrived at the client. */
	private List<String> toggle(UUID enemy) {
		// Resetting the buffer means the returned lines belong to this toggle alone.
		out.reset();
		MobCrafterMod.PACKET_HANDLER.sendToServer(new WarDeclarationTogglePacket(enemy));
		// The output is read straight after the send, so the test depends on the reply being
		// printed before sendToServer returns.
		return out.toString(StandardCharsets.UTF_8).lines().toList();
	}

	@Test
	void aRequestSyncsThePlayersOwnDeclarations() {
		Main game = Games.start(gameDir, out);
		ServerPlayer bob = Games.join(game, "bob");
		// The declaration is stored directly in the saved data, so the client learns of it only
		// through the request below.
		WarDeclarationData.get(game.server).toggle(game.player.m_20148_(), bob.m_20148_());

		MobCrafterMod.PACKET_HANDLER.sendToServer(new WarDeclarationRequestPacket());
		assertEquals(Set.of(bob.m_20148_()), WarDeclarationClientState.getDeclared());

		game.runAs(bob, () -> MobCrafterMod.PACKET_HANDLER.sendToServer(new WarDeclarationRequestPacket()));
		// Client state holds whatever the latest sync carried, so bob's empty list replaces Dev's.
		assertEquals(Set.of(), WarDeclarationClientState.getDeclared(), "bob's client gets bob's list, which is empty");
	}

	@Test
	void noWarOnOneselfOrOnAPlayerWhoIsNotOnline() {
		Main game = Games.start(gameDir, out);
		UUID dev = game.player.m_20148_();
		WarDeclarationData wars = WarDeclarationData.get(game.server);
		// Clearing here leaves only the toggles' traffic to inspect for sync packets.
		MobCrafterMod.PACKET_HANDLER.delivered.clear();

		// Toggling oneself is refused without any message at all.
		assertEquals(List.of(), toggle(dev));
		UUID absent = UUID.randomUUID();
		List<String> said = toggle(absent);
		assertTrue(said.contains("[action bar] That player is not online."), said.toString());

		assertEquals(Set.of(), wars.getDeclaredEnemies(dev));
		assertFalse(MobCrafterMod.PACKET_HANDLER.delivered.stream().anyMatch(d -> d.startsWith("WarDeclarationSyncPacket")), "nothing to sync");
	}
}
