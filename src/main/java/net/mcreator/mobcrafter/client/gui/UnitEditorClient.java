package net.mcreator.mobcrafter.client.gui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import org.joml.Matrix4f;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.client.UnitSaveProgressTracker;
import net.mcreator.mobcrafter.client.renderer.UnitRenderBlockCache;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.network.UnitDataRequestPacket;
import net.mcreator.mobcrafter.network.UnitListRequestPacket;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitJsonCodec;
import net.mcreator.mobcrafter.unit.UnitLimbData;
import net.mcreator.mobcrafter.unit.UnitRelPos;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side copy of the server's unit library: the unit list (summaries) and the full data of
 * the units asked for, as the sync packets deliver them, whole or in chunks.
 */
@OnlyIn(Dist.CLIENT)
public final class UnitEditorClient {
	/** Minimum time between two requests for the same unit's data. */
	private static final long UNIT_DATA_REQUEST_INTERVAL_MS = 500L;
	private static final Gson GSON = new Gson();

	/** The unit the editor showed last; it reopens on it. */
	public static String lastSelectedUnitId;
	/** The editor tab asked for by whoever opens the editor next; taken once. */
	private static String requestedOpenTab;
	/** Light level the previews are drawn with: full daylight. */
	private static final int PREVIEW_LIGHT = 15728880;
	/** Above this many blocks the lightweight preview meshes every 2nd block (4th above 8 times as many). */
	private static final int PREVIEW_DOWNSAMPLE_BLOCKS = 20000;
	private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");
	private static final Map<Integer, Matrix4f> LAST_PICK_BASE = new HashMap<>();

	private static List<UnitData> serverUnitList;
	private static Map<String, String> serverCorruptedSummaries = new LinkedHashMap<>();
	private static int serverUnitListRevision;
	private static final Map<String, byte[][]> LIST_CHUNKS = new HashMap<>();
	private static final Map<String, byte[][]> DATA_CHUNKS = new HashMap<>();

	private UnitEditorClient() {
	}

	public static void requestUnitListFromServer() {
		MobCrafterMod.PACKET_HANDLER.sendToServer(new UnitListRequestPacket());
	}

	public static boolean hasServerUnitList() {
		return serverUnitList != null;
	}

	/** A copy of the last list the server sent; null before the first one. */
	public static List<UnitData> getServerUnitListSnapshot() {
		return serverUnitList == null ? null : new ArrayList<>(serverUnitList);
	}

	/** Goes up by one with each list the server sends. */
	public static int getServerUnitListRevision() {
		return serverUnitListRevision;
	}

	public static Map<String, String> getServerCorruptedSummaries() {
		return serverCorruptedSummaries;
	}

	public static void applyServerUnitList(List<UnitData> units, Map<String, String> corruptedSummaries) {
		serverUnitList = units != null ? new ArrayList<>(units) : new ArrayList<>();
		serverCorruptedSummaries = corruptedSummaries != null ? new LinkedHashMap<>(corruptedSummaries) : new LinkedHashMap<>();
		serverUnitListRevision++;
		if (Minecraft.m_91087_() != null && Minecraft.m_91087_().f_91080_ instanceof UnitEditorScreen editor)
			editor.onServerUnitListUpdated(serverUnitList);
	}

	/**
	 * Keeps one chunk of a list transfer; when the last one arrives, the joined JSON is applied as
	 * the list and true is returned.
	 */
	public static boolean applyServerUnitListChunk(String syncId, int index, int total, byte[] payload) {
		byte[] joined = collect(LIST_CHUNKS, syncId, index, total, payload);
		if (joined == null)
			return false;
		JsonObject obj = JsonParser.parseString(new String(joined, StandardCharsets.UTF_8)).getAsJsonObject();
		List<UnitData> units = GSON.fromJson(obj.get("units"), new TypeToken<List<UnitData>>() {
		}.getType());
		Map<String, String> corrupted = GSON.fromJson(obj.get("corruptedSummaries"), new TypeToken<Map<String, String>>() {
		}.getType());
		applyServerUnitList(units, corrupted);
		return true;
	}

	public static void applyServerUnitData(UnitData unit) {
		UnitSyncCache.putClientUnit(unit);
		UnitSaveProgressTracker.completeIfMatches(unit.id);
		if (Minecraft.m_91087_() != null && Minecraft.m_91087_().f_91080_ instanceof UnitEditorScreen editor)
			editor.onServerUnitDataUpdated(unit);
		if (Minecraft.m_91087_() != null && Minecraft.m_91087_().f_91073_ != null)
			for (Entity e : Minecraft.m_91087_().f_91073_.m_104735_())
				if (e instanceof StructureEntity se && unit.id.equals(se.getUnitId()))
					se.refreshUnitDataCache(unit);
	}

	/** Keeps one chunk of a unit's JSON; the last one applies the joined unit. */
	public static void applyServerUnitDataChunk(String unitId, int index, int total, byte[] payload) {
		byte[] joined = collect(DATA_CHUNKS, unitId, index, total, payload);
		if (joined == null)
			return;
		UnitData unit = UnitJsonCodec.fromJsonAny(new String(joined, StandardCharsets.UTF_8));
		if (unit != null && unit.id != null && !unit.id.isEmpty())
			applyServerUnitData(unit);
	}

	/** Stores a chunk under its key; returns the joined bytes once all chunks are in. */
	private static byte[] collect(Map<String, byte[][]> pending, String key, int index, int total, byte[] payload) {
		if (key == null || total <= 0 || index < 0 || index >= total || payload == null)
			return null;
		byte[][] parts = pending.get(key);
		if (parts == null || parts.length != total) {
			parts = new byte[total][];
			pending.put(key, parts);
		}
		parts[index] = payload;
		int size = 0;
		for (byte[] p : parts) {
			if (p == null)
				return null;
			size += p.length;
		}
		pending.remove(key);
		byte[] joined = new byte[size];
		int at = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, joined, at, p.length);
			at += p.length;
		}
		return joined;
	}

	/** The full data if the server sent it, else the list's summary; null when unknown. */
	public static UnitData getServerUnitById(String unitId) {
		if (unitId == null)
			return null;
		UnitData full = UnitSyncCache.getClientUnit(unitId);
		if (full != null)
			return full;
		if (serverUnitList != null)
			for (UnitData d : serverUnitList)
				if (d != null && unitId.equals(d.id))
					return d;
		return null;
	}

	/** Asks for a unit's full data, at most once per interval for the same unit. */
	public static void requestUnitDataFromServer(String unitId) {
		if (UnitSyncCache.shouldRequestUnitDataNow(unitId, System.currentTimeMillis(), UNIT_DATA_REQUEST_INTERVAL_MS))
			MobCrafterMod.PACKET_HANDLER.sendToServer(new UnitDataRequestPacket(unitId));
	}

	/** Asks for a unit's full data now, past the interval. */
	public static void forceRequestServerUnitData(String unitId) {
		if (unitId != null && !unitId.isEmpty())
			MobCrafterMod.PACKET_HANDLER.sendToServer(new UnitDataRequestPacket(unitId));
	}

	/** Asks for a unit's full data unless its blocks are already here. */
	public static void warmClientUnitDataAsync(String unitId) {
		UnitData cached = UnitSyncCache.getClientUnit(unitId);
		if (cached == null || cached.blocks == null || cached.blocks.isEmpty())
			requestUnitDataFromServer(unitId);
	}

	public static void openUnitEditorScreen() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc != null && mc.f_91074_ != null)
			mc.m_91152_(new UnitEditorScreen(mc.f_91074_));
	}

	/** The tab asked for, once; null when none was. */
	public static String consumeRequestedOpenTab() {
		String tab = requestedOpenTab;
		requestedOpenTab = null;
		return tab;
	}

	/** Scales and centres a unit of the given size into a square box and turns it. */
	private static void fitInBox(PoseStack ps, int x, int y, int size, UnitData data, float yawDeg, float pitchDeg) {
		int extent = Math.max(1, Math.max(data.sizeY, Math.max(data.sizeX, data.sizeZ)));
		float scale = size * 0.7F / extent;
		ps.m_252880_(x + size / 2.0F, y + size / 2.0F, 100.0F);
		ps.m_85841_(scale, -scale, scale);
		ps.m_252781_(Axis.f_252529_.m_252977_(pitchDeg));
		ps.m_252781_(Axis.f_252436_.m_252977_(yawDeg - data.frontYaw));
	}

	/** Draws each of the unit's blocks through the block renderer, around its pivot. */
	private static void drawBlocks(PoseStack ps, UnitData data) {
		UnitRenderBlockCache.CacheEntry cache = UnitRenderBlockCache.get(data);
		if (cache == null)
			return;
		Minecraft mc = Minecraft.m_91087_();
		MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
		ps.m_252880_(-cache.pivotCenterX - 0.5F, -cache.pivotDy - Math.max(1, data.sizeY) / 2.0F, -cache.pivotCenterZ - 0.5F);
		for (UnitRenderBlockCache.RenderBlock rb : cache.getRenderBlocks()) {
			ps.m_85836_();
			ps.m_252880_(rb.dx, rb.dy, rb.dz);
			mc.m_91289_().m_110912_(rb.state, ps, buffer, PREVIEW_LIGHT, OverlayTexture.f_118083_);
			ps.m_85849_();
		}
		buffer.m_109911_();
	}

	/** A unit turning slowly in a square box. */
	public static void renderUnitPreview3D(GuiGraphics g, int x, int y, int size, UnitData data, float partialTicks) {
		if (data == null)
			return;
		Minecraft mc = Minecraft.m_91087_();
		float time = (mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0) + partialTicks;
		PoseStack ps = g.m_280168_();
		ps.m_85836_();
		fitInBox(ps, x, y, size, data, 35.0F + time * 0.6F, -20.0F);
		drawBlocks(ps, data);
		ps.m_85849_();
	}

	/** A projectile unit seen from its orbit and travel angles, spun on its own axes. */
	public static void renderProjectilePreview3D(GuiGraphics g, int x, int y, int size, UnitData data, float orbitYaw, float travelPitch, float spinYaw,
			float spinPitch, float spinRoll, float partialTicks) {
		if (data == null)
			return;
		PoseStack ps = g.m_280168_();
		ps.m_85836_();
		fitInBox(ps, x, y, size, data, orbitYaw, travelPitch);
		ps.m_252781_(Axis.f_252436_.m_252977_(spinYaw));
		ps.m_252781_(Axis.f_252529_.m_252977_(spinPitch));
		ps.m_252781_(Axis.f_252403_.m_252977_(spinRoll));
		drawBlocks(ps, data);
		ps.m_85849_();
	}

	/**
	 * A unit as merged faces (the lightweight mesh) in a box, turned, zoomed and panned; the body
	 * and the limbs can be drawn apart, and huge units are meshed at a coarser grid when allowed.
	 * The transform used is kept for picking (getLastGuiLightPreviewPickBase).
	 */
	public static void renderUnitPreview3DLightweightInBox(GuiGraphics g, int x, int y, int w, int h, UnitData data, float yawDeg, float pitchDeg,
			float zoom, float panX, float panY, boolean drawBody, boolean drawLimbs, boolean allowDownsample, float partialTicks) {
		UnitRenderBlockCache.CacheEntry cache = data == null ? null : UnitRenderBlockCache.get(data);
		if (cache == null)
			return;
		List<UnitRenderBlockCache.RenderBlock> blocks = cache.getRenderBlocks();
		java.util.Set<Long> limbKeys = new java.util.HashSet<>();
		if (data.limbs != null)
			for (UnitLimbData limb : new UnitLimbData[] {data.limbs.leftArm, data.limbs.rightArm, data.limbs.leftLeg, data.limbs.rightLeg, data.limbs.wings,
					data.limbs.tail, data.limbs.breath})
				if (limb != null && limb.blocks != null)
					for (UnitRelPos p : limb.blocks)
						limbKeys.add(BlockPos.m_121882_(p.x, p.y, p.z));
		int shift = !allowDownsample || blocks.size() <= PREVIEW_DOWNSAMPLE_BLOCKS ? 0 : blocks.size() <= PREVIEW_DOWNSAMPLE_BLOCKS * 8 ? 1 : 2;
		List<UnitRenderBlockCache.MeshQuad> quads = new ArrayList<>();
		if (drawBody)
			quads.addAll(UnitRenderBlockCache.buildPreviewMeshQuadsDownsampled(blocks, drawLimbs ? java.util.Set.of() : limbKeys, false, -1, 0, shift));
		else if (drawLimbs && !limbKeys.isEmpty())
			quads.addAll(UnitRenderBlockCache.buildPreviewLimbMeshQuadsDownsampled(blocks, limbKeys, false, false, -1, 0, shift));

		PoseStack ps = g.m_280168_();
		ps.m_85836_();
		int size = Math.min(w, h);
		ps.m_252880_(panX, panY, 0.0F);
		fitInBox(ps, x + (w - size) / 2, y + (h - size) / 2, size, data, yawDeg, pitchDeg);
		ps.m_85841_(zoom, zoom, zoom);
		ps.m_252880_(-cache.pivotCenterX - 0.5F, -cache.pivotDy - Math.max(1, data.sizeY) / 2.0F, -cache.pivotCenterZ - 0.5F);
		LAST_PICK_BASE.put(cache.getFingerprint(), new Matrix4f(ps.m_85850_().m_252922_()));
		MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();
		VertexConsumer vc = buffer.m_6299_(RenderType.m_110446_(WHITE_TEXTURE));
		for (UnitRenderBlockCache.MeshQuad q : quads)
			meshQuad(vc, ps.m_85850_(), q);
		buffer.m_109911_();
		ps.m_85849_();
	}

	/** The four corners of a merged face, in the plane's u and v axes. */
	private static void meshQuad(VertexConsumer vc, PoseStack.Pose pose, UnitRenderBlockCache.MeshQuad q) {
		float p = q.plane, u0 = q.u0, v0 = q.v0, u1 = q.u1, v1 = q.v1;
		float[][] corners = switch (q.dir) {
			case UP, DOWN -> new float[][] {{u0, p, v0}, {u1, p, v0}, {u1, p, v1}, {u0, p, v1}};
			case NORTH, SOUTH -> new float[][] {{u0, v0, p}, {u1, v0, p}, {u1, v1, p}, {u0, v1, p}};
			case EAST, WEST -> new float[][] {{p, v0, u0}, {p, v0, u1}, {p, v1, u1}, {p, v1, u0}};
		};
		for (float[] c : corners) {
			vc.m_252986_(pose.m_252922_(), c[0], c[1], c[2]).m_6122_(q.rgb >> 16 & 0xFF, q.rgb >> 8 & 0xFF, q.rgb & 0xFF, q.a).m_7421_(0, 0)
					.m_86008_(OverlayTexture.f_118083_).m_85969_(PREVIEW_LIGHT);
			vc.m_252939_(pose.m_252943_(), q.dir.m_122429_(), q.dir.m_122430_(), q.dir.m_122431_());
			vc.m_5752_();
		}
	}

	/** The transform the last lightweight preview of this unit used, model to screen; null before one. */
	public static Matrix4f getLastGuiLightPreviewPickBase(int fingerprint) {
		return LAST_PICK_BASE.get(fingerprint);
	}
}
