/*
 * Checks how units and projectiles are drawn on the client by reading the per-entity lines that
 * the scripted game's "frame" command prints: a vertex count, a count taken from vertex buffers,
 * and a bounding box. Unit data is read off the server thread, so each test waits on the loader's
 * executor and ticks before it expects anything to be drawn. The last test calls the editor's
 * preview drawers directly and counts the vertices they add to the buffer source.
 */
package net.mcreator.mobcrafter.client.renderer;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.mcreator.mobcrafter.Games;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.client.gui.UnitEditorClient;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;

class UnitRenderingTest {
	/**
	 * Group 1 is the vertex count, and groups 2 to 7 are the box's min x, y, z followed by its max
	 * x, y, z.
	 */
	private static final Pattern DRAWN = Pattern.compile("(\\d+) vertices, \\d+ from vertex buffers, box \\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\)\\.\\.\\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\)");

	@TempDir
	Path gameDir;

	/** What `frame` printed for the entity: vertices, then the box min x, y, z and max x, y, z. */
	private static double[] drawn(Main game, int entityId) {
		// Runs one frame and takes the first line that starts with the entity id and a space. It
		// returns null if there is no such line, a lone 0 if the line has no numeric box, and
		// otherwise seven numbers: "48 vertices, 0 from vertex buffers, box (0, 64, 0)..(1, 66,
		// 1)" gives 48, 0, 64, 0, 1, 66, 1.
		for (String line : game.run("frame"))
			if (line.startsWith(entityId + " ")) {
				Matcher m = DRAWN.matcher(line);
				if (!m.find())
					return new double[] {0};
				double[] d = new double[7];
				for (int i = 0; i < 7; i++)
					d[i] = Double.parseDouble(m.group(i + 1));
				return d;
			}
		return null;
	}

	@Test
	void aUnitRendersFromItsBlocksWithItsLimbsAndLevelOfDetail() throws Exception {
		// The right arm pivots one block up and holds the block at its pivot. alwaysAnimate makes
		// it swing through its 40 degree idle swing about X even while the unit stands still.
		Games.writeUnit(gameDir, "golem", "\"limbs\":{\"rightArm\":{\"pivotDx\":0,\"pivotDy\":1,\"pivotDz\":0,\"axis\":\"X\",\"alwaysAnimate\":true,"
				+ "\"idleSwingDeg\":40,\"blocks\":[{\"x\":0,\"y\":0,\"z\":0}]}}");
		Main game = Games.start(gameDir);
		game.run("/mobcrafter summon_unowned golem");
		int id = Games.unit(game, "golem").m_19879_();
		assertArrayEquals(new double[] {0}, drawn(game, id), "nothing before the unit's data reached the client");
		UnitConfigLoader.IO_EXECUTOR.submit(() -> null).get();
		game.run("tick 3");

		double[] near = drawn(game, id);
		// 48 is two blocks times six faces times four vertices.
		assertEquals(48, near[0], "two stone blocks, six faces each, the arm's faces not culled");
		assertEquals(1.0, near[4] - near[1], 0.05, "one block wide");
		assertTrue(near[5] - near[2] >= 1.9, "two blocks tall");
		game.run("tick 3");
		double[] later = drawn(game, id);
		assertEquals(48, later[0]);
		// Index 6 is the box's max z, which a swing about X moves.
		assertNotEquals(near[6], later[6], "the swinging arm reaches elsewhere");

		game.run("tp 0 64 60");
		// 24 vertices are the six faces of one block.
		assertEquals(24, drawn(game, id)[0], "far away only every other block is drawn");
	}

	@Test
	void aLightweightUnitDrawsItsMergedMeshFromAVertexBufferOnceBuilt() throws Exception {
		Games.writeUnit(gameDir, "golem", "\"renderLightweight\":true");
		Main game = Games.start(gameDir);
		game.run("/mobcrafter summon_unowned golem");
		int id = Games.unit(game, "golem").m_19879_();
		// The mesh build executor is a private static field, read by reflection so the test can
		// wait for the meshes a frame queued.
		Field builds = UnitRenderBlockCache.class.getDeclaredField("MESH_BUILD_EXECUTOR");
		builds.setAccessible(true);
		List<String> frames = new ArrayList<>();
		// Runs up to 50 rounds of frame, tick and a wait on the build executor. It stops once the
		// entity is drawn only from vertex buffers, with 24 vertices: the six quads of the merged
		// column.
		for (int i = 0; i < 50 && !frames.contains(id + " mob_crafter:structure_entity: 0 vertices, 24 from vertex buffers, box -"); i++) {
			frames.addAll(game.run("frame"));
			game.run("tick");
			((ExecutorService) builds.get(null)).submit(() -> null).get(); // what the frame queued is built
		}
		assertTrue(frames.contains(id + " mob_crafter:structure_entity: 0 vertices, 24 from vertex buffers, box -"), "the mesh is built off the render thread, then drawn: the column's six merged faces");
	}

	@Test
	void aProjectileRendersFromItsUnitsBlocks() throws Exception {
		Games.writeUnit(gameDir, "bolt", "");
		Games.writeUnit(gameDir, "archer", "\"rangedEnabled\":true,\"projectileUnitId\":\"bolt\",\"projectileDamage\":5");
		Main game = Games.start(gameDir);
		// The archer is placed far from the player and has no owner.
		StructureEntity archer = MobCrafterAPI.summonUnit(game.server.m_129783_(), new BlockPos(400, 64, 0), UnitConfigLoader.loadUnitFromDisk("archer"), null);
		MobCrafterAPI.spawnProjectileFromToWithMultipliers(game.server.m_129783_(), archer, archer.getUnitData(), 0.5, 65, 3, 0.5, 65, 40, 0f, 1f, 0.1f);
		game.run("tick 1");
		int id = game.server.m_129783_().entities().stream().filter(e -> e instanceof net.mcreator.mobcrafter.entity.StructureProjectileEntity).findFirst()
				.orElseThrow().m_19879_();
		assertArrayEquals(new double[] {0}, drawn(game, id), "the client asks for the bolt first; it is read off the server thread");
		UnitConfigLoader.IO_EXECUTOR.submit(() -> null).get();
		game.run("tick 1");
		double[] shot = drawn(game, id);
		assertEquals(48, shot[0], "every face of both blocks of the bolt");
		// Two blocks at projectile scale 0.4 stand 0.8 tall, checked within 0.15.
		assertEquals(0.8, shot[5] - shot[2], 0.15, "two blocks tall at the projectile scale 0.4");
	}

	@Test
	void thePreviewsDrawTheUnitTheyAreGiven() throws Exception {
		Games.writeUnit(gameDir, "golem", "");
		Main game = Games.start(gameDir);
		UnitData golem = UnitConfigLoader.loadUnitFromDisk("golem");
		MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();
		GuiGraphics g = new GuiGraphics();

		// Each preview is measured by reading the buffer source's vertex counter before and after
		// the call.
		int before = buffer.vertices();
		UnitEditorClient.renderUnitPreview3D(g, 0, 0, 64, golem, 0f);
		assertEquals(48, buffer.vertices() - before, "each face of both blocks");
		before = buffer.vertices();
		UnitEditorClient.renderProjectilePreview3D(g, 0, 0, 64, golem, 0f, 0f, 0f, 0f, 0f, 0f);
		assertEquals(48, buffer.vertices() - before);
		before = buffer.vertices();
		UnitEditorClient.renderUnitPreview3DLightweightInBox(g, 0, 0, 80, 60, golem, 0f, 0f, 1f, 0f, 0f, true, true, false, 0f);
		assertEquals(24, buffer.vertices() - before, "the merged faces of a 1x2x1 column: six quads");
		// Drawing the lightweight preview records a pick base under the golem's render cache
		// fingerprint.
		assertNotNull(UnitEditorClient.getLastGuiLightPreviewPickBase(UnitRenderBlockCache.get(golem).getFingerprint()));
	}
}
