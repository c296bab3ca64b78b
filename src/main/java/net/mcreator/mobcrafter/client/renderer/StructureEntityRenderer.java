/*
 * Draws a StructureEntity as a set of block states taken from its UnitData, using the
 * UnitRenderBlockCache entry built for that data. Each frame the render entry point picks
 * level-of-detail settings from the camera distance, works out the hurt flash, the walk phase,
 * speed and the smoothed attack swing, and then draws in two stages. The first stage draws static
 * mesh quads and per-limb meshes through cached GPU vertex buffers. The second stage loops over
 * individual render blocks, rotating limb blocks about their pivots and drawing each block model
 * with its hidden faces masked. State is shared through static fields: a thread-local hidden-face
 * mask that FaceMaskedBakedModel reads while a block model renders, a cache of masked model
 * wrappers, a string-keyed cache of vertex buffers, and a weak per-entity map that smooths the
 * attack swing.
 */
package net.mcreator.mobcrafter.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitLimbData;
import net.mcreator.mobcrafter.unit.UnitLimbSet;
import net.mcreator.mobcrafter.unit.UnitRelPos;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no per-instance state beyond the base renderer; every cache and scratch value below is
 * static, so all instances of this renderer share them.
 */
public class  StructureEntityRenderer extends EntityRenderer<StructureEntity> {
	// LOD:
	// 距离越远，简化越多（降低密度、跳过部分方块应用逐面剔除、甚至用整方块着色代替逐面着色）
	// 阈值可按实际地图调整
	private static final double LOD_NEAR_SQ = 32.0 * 32.0; // full
	/**
	 * Squared distances, so they compare directly against the squared camera-to-entity distance
	 * without a square root; the render method tests them from the farthest down, so they must
	 * stay in increasing order.
	 */
	private static final double LOD_MID_SQ = 64.0 * 64.0; // reduce
	/**
	 * 96 blocks squared is 9216; a camera 80 blocks away (6400) is past the mid tier but not this
	 * one.
	 */
	private static final double LOD_FAR_SQ = 96.0 * 96.0; // far
	/**
	 * Only past this distance (25600, i.e. 160 blocks) is per-block colour replaced with plain
	 * white.
	 */
	private static final double LOD_ULTRA_FAR_SQ = 160.0 * 160.0; // ultra far

	// 尾巴波动：每格相位差（弧度）
	private static final float TAIL_PHASE_STEP_RAD = 0.45f;

	// Hidden faces mask for the current block being rendered (set by custom renderer entry).
	private static final ThreadLocal<Byte> CURRENT_HIDDEN_FACES = ThreadLocal.withInitial(() -> (byte) 0);

	// Reusable random provider for model quad selection at custom-entity rendering time.
	// This avoids calling RandomSource.create() per block.
	private static final ThreadLocal<RandomSource> TL_RANDOM = ThreadLocal.withInitial(RandomSource::m_216327_);

	// Per-model cache so masked models are created once and reused.
	private static final Map<BakedModel, BakedModel> MASKED_MODEL_CACHE = Collections.synchronizedMap(new IdentityHashMap<>());

	// Internal bookkeeping for smoothing attack swing across frames.
	private static final Map<StructureEntity, Float> ATTACK_SWING_EXTRA_DEG = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

	// ===== Lightweight mesh baking (client-only) =====
	// Use a white texture so vertex colors (baked RGB) are preserved.
	private static final net.minecraft.resources.ResourceLocation WHITE_TEXTURE =
			new net.minecraft.resources.ResourceLocation("minecraft", "textures/misc/white.png");

	/**
	 * Keys look like "<unit id>|<part>|solid|<fingerprint>|<light>". Each entry owns a GPU vertex
	 * buffer, which is closed only when its key is overwritten or when pruning empties the whole
	 * map.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<String, MeshVboEntry> MESH_VBO_CACHE =
			new java.util.concurrent.ConcurrentHashMap<>();

	// Reusable identity matrix for VBO building to avoid per-vertex Matrix4f allocations.
	private static final org.joml.Matrix4f IDENTITY_MAT4 = new org.joml.Matrix4f().identity();

	private static final float MESH_NORMAL_X = 0f;
	private static final float MESH_NORMAL_Y = 1f;
	private static final float MESH_NORMAL_Z = 0f;

	/**
	 * Not a least-recently-used policy: once the map holds more than 512 entries, every buffer is
	 * closed and the map is cleared, and later frames rebuild only what they draw. It runs before
	 * the lookups in the same call, so the buffers a call is about to draw are never the ones
	 * being closed.
	 */
	private static void pruneMeshVboCacheIfNeeded() {
		final int max = 512;
		if (MESH_VBO_CACHE.size() <= max) return;
		for (MeshVboEntry e : MESH_VBO_CACHE.values()) {
			if (e != null) e.closeQuietly();
		}
		MESH_VBO_CACHE.clear();
	}

	/**
	 * Splits one part's quads into a solid buffer and a translucent buffer, each cached
	 * separately, and draws the solid pass before the translucent one. Returning early on a null
	 * or empty list means no cache entry is created for parts without geometry.
	 */
	private static void renderLightweightMeshVbo(
			UnitRenderBlockCache.CacheEntry cache,
			String cacheKeyPrefix,
			List<UnitRenderBlockCache.MeshQuad> meshQuads,
			PoseStack poseStack,
			int blockLight,
			float hurtStrength) {
		if (meshQuads == null || meshQuads.isEmpty()) return;

		// A NaN, infinite or non-positive strength becomes 0, and anything above 1 is cut to 1, so
		// the green and blue factor 1 - hs in drawMeshVboPass stays within 0..1.
		float hs = (hurtStrength > 0f && Float.isFinite(hurtStrength)) ? Mth.m_14036_(hurtStrength, 0f, 1f) : 0f;

		pruneMeshVboCacheIfNeeded();

		// The fingerprint is part of the key, so when the cached data changes new buffers are
		// built under new keys; the stale entries stay until the next prune.
		int fp = cache.getFingerprint();
		MeshVboEntry solidEntry = getOrBuildMeshVbo(cacheKeyPrefix + "|solid", fp, blockLight, meshQuads, false);
		MeshVboEntry transEntry = getOrBuildMeshVbo(cacheKeyPrefix + "|translucent", fp, blockLight, meshQuads, true);

		if (solidEntry != null && solidEntry.vbo != null) {
			drawMeshVboPass(solidEntry.vbo, poseStack, hs, false);
		}
		if (transEntry != null && transEntry.vbo != null) {
			drawMeshVboPass(transEntry.vbo, poseStack, hs, true);
		}
	}

	/**
	 * Returns the cached entry for this exact key, or filters the quads down to one pass (solid or
	 * translucent), uploads them, and stores the result. An entry whose buffer is null is still
	 * cached, so a part with no translucent quads is not refiltered on every frame.
	 */
	private static MeshVboEntry getOrBuildMeshVbo(
			String cacheKeyPrefix,
			int fingerprint,
			int blockLight,
			List<UnitRenderBlockCache.MeshQuad> meshQuads,
			boolean translucent) {
		// Light is baked into each vertex by buildMeshVbo, so it has to be part of the key. For
		// example, prefix "abc|body|solid", fingerprint 17 and full-bright light give
		// "abc|body|solid|17|15728880". An entity moving through changing light builds one buffer
		// per distinct value until pruning.
		String key = cacheKeyPrefix + "|" + fingerprint + "|" + blockLight;
		MeshVboEntry entry = MESH_VBO_CACHE.get(key);
		if (entry != null) return entry;

		ArrayList<UnitRenderBlockCache.MeshQuad> filtered = new ArrayList<>();
		for (UnitRenderBlockCache.MeshQuad q : meshQuads) {
			// Null quads are dropped here, so buildMeshVbo never sees one.
			if (q == null) continue;
			if (q.translucent != translucent) continue;
			filtered.add(q);
		}

		VertexBuffer vb = null;
		if (!filtered.isEmpty()) {
			vb = buildMeshVbo(filtered, blockLight);
		}

		entry = new MeshVboEntry(fingerprint, blockLight, vb);
		// If the key was filled between the lookup and this put, the displaced buffer is closed
		// rather than left allocated.
		MeshVboEntry prev = MESH_VBO_CACHE.put(key, entry);
		if (prev != null) prev.closeQuietly();
		return entry;
	}

	/**
	 * Draws one cached buffer with the current pose: it applies the state of a white-texture
	 * render type, binds the matching shader, draws with face culling off, then restores the
	 * render type state and the shader colour. The flag selects both the render type and the
	 * shader, and the two must match.
	 */
	private static void drawMeshVboPass(VertexBuffer vbo, PoseStack poseStack, float hurtStrength, boolean translucent) {
		RenderType rt = translucent ? RenderType.m_110473_(WHITE_TEXTURE) : RenderType.m_110446_(WHITE_TEXTURE);
		rt.m_110185_();

		RenderSystem.setShaderTexture(0, WHITE_TEXTURE);
		if (translucent) {
			RenderSystem.setShader(GameRenderer::m_172679_);
		} else {
			RenderSystem.setShader(GameRenderer::m_172661_);
		}

		// The hurt tint goes through the shader colour, not the vertices, so one cached buffer
		// serves every hurt level. For example, strength 0.5 gives a colour of (1, 0.5, 0.5),
		// shifting the model towards red.
		float gb = 1.0f - hurtStrength;
		RenderSystem.setShaderColor(1.0f, gb, gb, 1.0f);

		ShaderInstance shader = translucent ? GameRenderer.m_172679_() : GameRenderer.m_172661_();
		// Culling is off during the draw so that mesh faces show whatever their winding is; it is
		// switched back on straight afterwards for later draws.
		RenderSystem.disableCull();
		vbo.m_85921_();
		vbo.m_253207_(poseStack.m_85850_().m_252922_(), RenderSystem.getProjectionMatrix(), shader);
		VertexBuffer.m_85931_();
		RenderSystem.enableCull();

		rt.m_110188_();
		// Resetting to white is needed because the shader colour is global state; without it, the
		// next thing drawn would inherit the red tint.
		RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/**
	 * Counts how many of the seven limb sets contain the packed position, with null sets counting
	 * zero. The block loop uses this to drop mesh-excluded details that belong to fewer than two
	 * limbs.
	 */
	private static int limbMembershipCount(long key, @Nullable LongSet leftArm, @Nullable LongSet rightArm, @Nullable LongSet leftLeg, @Nullable LongSet rightLeg, @Nullable LongSet wings, @Nullable LongSet tail, @Nullable LongSet breath) {
		int c = 0;
		if (leftArm != null && leftArm.contains(key)) c++;
		if (rightArm != null && rightArm.contains(key)) c++;
		if (leftLeg != null && leftLeg.contains(key)) c++;
		if (rightLeg != null && rightLeg.contains(key)) c++;
		if (wings != null && wings.contains(key)) c++;
		if (tail != null && tail.contains(key)) c++;
		if (breath != null && breath.contains(key)) c++;
		return c;
	}

	/**
	 * The built buffer may be null when the part has no quads for this pass. Lookup matches only
	 * on the map's key string; the stored fingerprint and light are not compared.
	 */
	private static final class MeshVboEntry {
		final int fingerprint;
		final int packedLight;
		final VertexBuffer vbo;

		MeshVboEntry(int fingerprint, int packedLight, VertexBuffer vbo) {
			this.fingerprint = fingerprint;
			this.packedLight = packedLight;
			this.vbo = vbo;
		}

		/**
		 * Errors are swallowed so that pruning keeps closing the remaining entries instead of
		 * stopping midway.
		 */
		void closeQuietly() {
			try {
				if (vbo != null) vbo.close();
			} catch (Throwable ignored) {
			}
		}
	}

	public StructureEntityRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	private static void renderMeshQuad(
			UnitRenderBlockCache.MeshQuad q,
			PoseStack poseStack,
			VertexConsumer vc,
			int packedLight,
			float tintR,
			float tintG,
			float tintB) {
		int rgb = q.rgb;
		float r = ((rgb >> 16) & 0xFF) / 255f * tintR;
		float g = ((rgb >> 8) & 0xFF) / 255f * tintG;
		float b = (rgb & 0xFF) / 255f * tintB;

		// Use a single fixed normal and full-texture UVs for every face.
		float u0 = 0f, v0 = 0f, u1 = 1f, v1 = 1f;
		Direction d = q.dir;
		float nx = 0f, ny = 1f, nz = 0f;

		switch (d) {
			case UP -> {
				float y = q.plane;
				float x0 = q.u0, z0 = q.v0;
				float x1 = q.u1, z1 = q.v1;
				quad(vc, poseStack, x0, y, z0, x1, y, z0, x1, y, z1, x0, y, z1, r, g, b, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case DOWN -> {
				float y = q.plane;
				float x0 = q.u0, z0 = q.v0;
				float x1 = q.u1, z1 = q.v1;
				quad(vc, poseStack, x0, y, z1, x1, y, z1, x1, y, z0, x0, y, z0, r, g, b, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case SOUTH -> {
				float z = q.plane;
				float x0 = q.u0, y0 = q.v0;
				float x1 = q.u1, y1 = q.v1;
				quad(vc, poseStack, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z, r, g, b, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case NORTH -> {
				float z = q.plane;
				float x0 = q.u0, y0 = q.v0;
				float x1 = q.u1, y1 = q.v1;
				quad(vc, poseStack, x0, y1, z, x1, y1, z, x1, y0, z, x0, y0, z, r, g, b, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case EAST -> {
				float x = q.plane;
				float z0 = q.u0, y0 = q.v0;
				float z1 = q.u1, y1 = q.v1;
				quad(vc, poseStack, x, y0, z0, x, y1, z0, x, y1, z1, x, y0, z1, r, g, b, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case WEST -> {
				float x = q.plane;
				float z0 = q.u0, y0 = q.v0;
				float z1 = q.u1, y1 = q.v1;
				quad(vc, poseStack, x, y0, z0, x, y0, z1, x, y1, z1, x, y1, z0, r, g, b, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
		}
	}

	/**
	 * Writes every quad into a fresh builder in quad mode and uploads the result into a static
	 * vertex buffer, which stays bound only during the upload. Because this is a GPU upload, it
	 * has to run on the render thread. The initial size is 128 bytes per quad with a 4096-byte
	 * floor, so 100 quads start at 12800 bytes.
	 */
	private static VertexBuffer buildMeshVbo(List<UnitRenderBlockCache.MeshQuad> meshQuads, int packedLight) {
		// Rough initial size; BufferBuilder grows as needed.
		int initialSize = Math.max(4096, meshQuads.size() * 128);
		com.mojang.blaze3d.vertex.BufferBuilder bb = new com.mojang.blaze3d.vertex.BufferBuilder(initialSize);
		bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);

		for (UnitRenderBlockCache.MeshQuad q : meshQuads) {
			appendMeshQuad(bb, q, packedLight);
		}

		VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
		vb.m_85921_();
		vb.m_231221_(bb.m_231175_());
		VertexBuffer.m_85931_();
		return vb;
	}

	/**
	 * Converts one mesh quad into four vertices in model space, so the resulting buffer can be
	 * reused under any pose. The colour comes from the packed rgb and the separate alpha byte; for
	 * example, rgb 0x80FF00 with alpha 0x80 gives roughly (0.502, 1, 0, 0.502). The plane value
	 * fixes the coordinate along the face's axis, and u0..v1 span the other two axes.
	 */
	private static void appendMeshQuad(VertexConsumer vc, UnitRenderBlockCache.MeshQuad q, int packedLight) {
		int rgb = q.rgb;
		float r = ((rgb >> 16) & 0xFF) / 255f;
		float g = ((rgb >> 8) & 0xFF) / 255f;
		float b = (rgb & 0xFF) / 255f;
		float a = (q.a & 0xFF) / 255f;

		// The full 0..1 UV range over a white texture always samples white, so the final colour is
		// the vertex colour alone.
		final float u0 = 0f, v0 = 0f, u1 = 1f, v1 = 1f;
		Direction d = q.dir;
		// A single upward normal is used for every face, so shading does not vary with face
		// direction.
		final float nx = 0f, ny = 1f, nz = 0f;

		switch (d) {
			case UP -> {
				float y = q.plane;
				float x0 = q.u0, z0 = q.v0;
				float x1 = q.u1, z1 = q.v1;
				appendQuad(vc, x0, y, z0, x1, y, z0, x1, y, z1, x0, y, z1, r, g, b, a, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case DOWN -> {
				float y = q.plane;
				float x0 = q.u0, z0 = q.v0;
				float x1 = q.u1, z1 = q.v1;
				// DOWN lists the same corners as UP but in reverse z order, and NORTH swaps the y
				// edges against SOUTH, so opposite faces get opposite winding.
				appendQuad(vc, x0, y, z1, x1, y, z1, x1, y, z0, x0, y, z0, r, g, b, a, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case SOUTH -> {
				float z = q.plane;
				float x0 = q.u0, y0 = q.v0;
				float x1 = q.u1, y1 = q.v1;
				appendQuad(vc, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z, r, g, b, a, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case NORTH -> {
				float z = q.plane;
				float x0 = q.u0, y0 = q.v0;
				float x1 = q.u1, y1 = q.v1;
				appendQuad(vc, x0, y1, z, x1, y1, z, x1, y0, z, x0, y0, z, r, g, b, a, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case EAST -> {
				float x = q.plane;
				float z0 = q.u0, y0 = q.v0;
				float z1 = q.u1, y1 = q.v1;
				appendQuad(vc, x, y0, z0, x, y1, z0, x, y1, z1, x, y0, z1, r, g, b, a, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
			case WEST -> {
				float x = q.plane;
				float z0 = q.u0, y0 = q.v0;
				float z1 = q.u1, y1 = q.v1;
				appendQuad(vc, x, y0, z0, x, y0, z1, x, y1, z1, x, y1, z0, r, g, b, a, packedLight, nx, ny, nz, u0, v0, u1, v1);
			}
		}
	}

	/**
	 * Emits the four corners in order, with UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1). It uses the
	 * shared identity matrix instead of allocating one per vertex, and writes the normal
	 * untransformed.
	 */
	private static void appendQuad(VertexConsumer vc,
								   float x0, float y0, float z0,
								   float x1, float y1, float z1,
								   float x2, float y2, float z2,
								   float x3, float y3, float z3,
								   float r, float g, float b, float a,
								   int packedLight,
								   float nx, float ny, float nz,
								   float u0, float v0, float u1, float v1) {
		// Vertices are written in model space; the pose matrix is applied at draw time.
		vc.m_252986_(IDENTITY_MAT4, x0, y0, z0).m_85950_(r, g, b, a).m_7421_(u0, v0).m_86008_(OverlayTexture.f_118083_)
				.m_85969_(packedLight).m_5601_(nx, ny, nz).m_5752_();
		vc.m_252986_(IDENTITY_MAT4, x1, y1, z1).m_85950_(r, g, b, a).m_7421_(u1, v0).m_86008_(OverlayTexture.f_118083_)
				.m_85969_(packedLight).m_5601_(nx, ny, nz).m_5752_();
		vc.m_252986_(IDENTITY_MAT4, x2, y2, z2).m_85950_(r, g, b, a).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_)
				.m_85969_(packedLight).m_5601_(nx, ny, nz).m_5752_();
		vc.m_252986_(IDENTITY_MAT4, x3, y3, z3).m_85950_(r, g, b, a).m_7421_(u0, v1).m_86008_(OverlayTexture.f_118083_)
				.m_85969_(packedLight).m_5601_(nx, ny, nz).m_5752_();
	}

	private static void quad(VertexConsumer vc, PoseStack poseStack,
							 float x0, float y0, float z0,
							 float x1, float y1, float z1,
							 float x2, float y2, float z2,
							 float x3, float y3, float z3,
							 float r, float g, float b,
							 int packedLight,
							 float nx, float ny, float nz,
							 float u0, float v0, float u1, float v1) {
		PoseStack.Pose pose = poseStack.m_85850_();
		vc.m_252986_(pose.m_252922_(), x0, y0, z0).m_85950_(r, g, b, 1.0F).m_7421_(u0, v0)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
		vc.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, 1.0F).m_7421_(u1, v0)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
		vc.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, 1.0F).m_7421_(u1, v1)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
		vc.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, 1.0F).m_7421_(u0, v1)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
	}

	@Override
	public void m_7392_(StructureEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		// The base call runs before the early returns below, so it still runs for entities with no
		// blocks.
		super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);

		UnitData data = entity.getUnitData();

		// Returning here, before the pose is saved at the start of drawing, keeps the pose stack
		// balanced.
		if (data == null || data.blocks == null || data.blocks.isEmpty()) {
			return;
		}

		UnitRenderBlockCache.CacheEntry cache = UnitRenderBlockCache.get(data);
		if (cache == null) {
			return;
		}

		// A zero or negative scale falls back to 1, so the model is never collapsed to a point or
		// mirrored by scaling.
		float scale = entity.getDisplayScale();
		if (scale <= 0.0F) {
			scale = 1.0F;
		}

		// LOD（以相机到实体距离）：越远越简化
		int lodStep = 1;
		int densityDiv = 1;
		int maxBlocks = Integer.MAX_VALUE;
		boolean simplifyFarShading = false;

		// Staying at 0 if the camera lookup throws means that failure renders at full detail, and
		// the lightweight check below also treats the entity as near.
		double distSqForLod = 0.0;
		try {
			Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
			double dx = cam.f_82479_ - entity.m_20185_();
			double dy = cam.f_82480_ - entity.m_20186_();
			double dz = cam.f_82481_ - entity.m_20189_();
			distSqForLod = dx * dx + dy * dy + dz * dz;
			// Worked example: a camera 80 blocks away gives 6400, which is above 4096 but not
			// above 9216, so the third branch sets step 3, divisor 2 and a budget of 12000.
			if (distSqForLod > LOD_ULTRA_FAR_SQ) {
				lodStep = 8;
				densityDiv = 8;
				maxBlocks = 2500;
				simplifyFarShading = true;
			} else if (distSqForLod > LOD_FAR_SQ) {
				lodStep = 4;
				densityDiv = 4;
				maxBlocks = 8000;
			} else if (distSqForLod > LOD_MID_SQ) {
				lodStep = 3;
				densityDiv = 2;
				maxBlocks = 12000;
			} else if (distSqForLod > LOD_NEAR_SQ) {
				lodStep = 2;
				densityDiv = 1;
				maxBlocks = 20000;
			}
		} catch (Throwable ignored) {
			// ignore
		}

		// 轻量方块：近距离以外额外降低密度
		try {
			// Lightweight data doubles both divisors beyond near range, limited to 1..64; the far
			// tier's 4 and 4 become 8 and 8. These only thin blocks that the loop does not send
			// down the mesh path, which in practice means lightweight data with no mesh quads.
			if (data.renderLightweight && distSqForLod > LOD_NEAR_SQ) {
				lodStep = Mth.m_14045_(lodStep * 2, 1, 64);
				densityDiv = Mth.m_14045_(densityDiv * 2, 1, 64);
			}
		} catch (Throwable ignored) {
			// ignore
		}

		// All three tints are 1, so the tint multiplications below leave colours unchanged, and
		// overlay is the no-overlay value.
		final int overlay = OverlayTexture.f_118083_;
		final float tintR = 1.0f;
		final float tintG = 1.0f;
		final float tintB = 1.0f;
		float hurtStrength = 0f;

		// hurt 闪红强度
		try {
			// The game-time path is used when the last hurt tick is known; otherwise the entity's
			// own hurt countdown is used. Both fade over 10 ticks with a squared curve. For
			// example, hurt at tick 100 and rendered at 104.5 gives dt 4.5, base 0.55 and strength
			// 0.3025.
			long lastHurtTick = entity.getLastHurtGameTick();
			if (lastHurtTick >= 0 && entity.m_9236_() != null) {
				double now = (double) entity.m_9236_().m_46467_() + (double) partialTicks;
				double dt = now - lastHurtTick;
				if (dt >= 0.0 && dt < 10.0) {
					float base = 1.0f - (float) (dt / 10.0);
					hurtStrength = Mth.m_14036_(base * base, 0.0f, 1.0f);
				}
			} else {
				// A countdown of 6 at partial tick 0.5 gives 5.5, then 0.55, then the same 0.3025
				// as the game-time path.
				float rawHurt = entity.f_20916_ - partialTicks;
				if (rawHurt > 0.0f) {
					float base = Mth.m_14036_(rawHurt / 10.0f, 0.0f, 1.0f);
					hurtStrength = base * base;
				}
			}
		} catch (Throwable ignored) {
			hurtStrength = 0f;
		}

		// The pivot column and row become the origin: every block and mesh is shifted by these
		// values, so the pivot row sits at the entity's feet and the pivot column is centred
		// horizontally.
		final int pivotDy = cache.pivotDy;
		final float pivotCenterX = cache.pivotCenterX;
		final float pivotCenterZ = cache.pivotCenterZ;

		// With no limb set, all seven limbs are null and every limb branch below is skipped.
		UnitLimbSet limbSet = data.limbs;
		UnitLimbData leftArm = limbSet != null ? limbSet.leftArm : null;
		UnitLimbData rightArm = limbSet != null ? limbSet.rightArm : null;
		UnitLimbData leftLeg = limbSet != null ? limbSet.leftLeg : null;
		UnitLimbData rightLeg = limbSet != null ? limbSet.rightLeg : null;
		UnitLimbData wings = limbSet != null ? limbSet.wings : null;
		UnitLimbData tail = limbSet != null ? limbSet.tail : null;
		UnitLimbData breath = limbSet != null ? limbSet.breath : null;

		// Each set holds absolute positions packed with the same call that builds the per-block
		// keys in the loop, so plain contains() checks match.
		LongSet leftArmBlocks = cache.getLeftArmAbsBlocks();
		LongSet rightArmBlocks = cache.getRightArmAbsBlocks();
		LongSet leftLegBlocks = cache.getLeftLegAbsBlocks();
		LongSet rightLegBlocks = cache.getRightLegAbsBlocks();
		LongSet wingsBlocks = cache.getWingsAbsBlocks();
		LongSet tailBlocks = cache.getTailAbsBlocks();
		LongSet breathBlocks = cache.getBreathAbsBlocks();

		// 缓存中缺失时：运行时补齐
		if (leftArmBlocks == null) leftArmBlocks = buildAbsLimbBlockSet(leftArm);
		if (rightArmBlocks == null) rightArmBlocks = buildAbsLimbBlockSet(rightArm);
		if (leftLegBlocks == null) leftLegBlocks = buildAbsLimbBlockSet(leftLeg);
		if (rightLegBlocks == null) rightLegBlocks = buildAbsLimbBlockSet(rightLeg);
		if (wingsBlocks == null) wingsBlocks = buildAbsLimbBlockSet(wings);
		if (tailBlocks == null) tailBlocks = buildAbsLimbBlockSet(tail);
		if (breathBlocks == null) breathBlocks = buildAbsLimbBlockSet(breath);

		// Anything other than 'Y' or 'Z' is treated as X when the loop works out which side of the
		// pivot a wing block lies on.
		char wingsSideAxis = cache.getWingSideAxis();

		// used to disable face culling at details near rotating parts
		LongSet limbBoundaryBlocks = cache.getLimbBoundaryAbsBlocks();
		// The fallback marks every limb block plus its six face neighbours, using the sets as
		// already filled in above.
		if (limbBoundaryBlocks == null) {
			// not cached: compute at runtime
			limbBoundaryBlocks = buildLimbBoundary(leftArmBlocks, rightArmBlocks, leftLegBlocks, rightLegBlocks, wingsBlocks, tailBlocks, breathBlocks);
		}

		// 使用插值过的世界时间，使动画更丝滑（减少“跳帧”感）。
		final float worldTime = entity.f_19797_ + partialTicks;
		// Attack swing adds an extra transient rotation on the corresponding arm.
		final float attackExtraDeg = getSmoothedAttackSwingExtraDeg(entity, partialTicks);

		// 行走速度因子：
		float walkPhase = 0.0f;
		float speedFactor = 0.0f;
		try {
			// A dead entity keeps speed and phase at 0, so walk-driven limbs freeze.
			if (!entity.m_21224_()) {
				// WalkAnimationState 提供 position (phase) 与 speed(...)
				// 用于驱动四肢摆动与“按速度缩放”。
				float walkSpeed = entity.f_267362_.m_267711_(partialTicks);
				float walkPos = entity.f_267362_.m_267590_(partialTicks);
				// 系数越大越容易走到满幅
				speedFactor = Mth.m_14036_(walkSpeed * 1.6f, 0.0f, 1.0f);
				walkPhase = walkPos;
			}
		} catch (Throwable ignored) {
			// fallback
			try {
				if (!entity.m_21224_()) {
					Vec3 v = entity.m_20184_();
					// Fallback: only horizontal velocity counts; 0.05 blocks per tick times 12
					// gives 0.6. The phase then follows time instead of distance walked, so limbs
					// keep their rhythm regardless of stride.
					float speed = (float) Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
					// 水平速度乘以 12，再 clamp 到 0~1
					speedFactor = Mth.m_14036_(speed * 12.0f, 0.0f, 1.0f);
					walkPhase = entity.f_19797_ + partialTicks;
				}
			} catch (Throwable ignored2) {
				// ignore
			}
		}

		try {
			String mt = data != null ? data.movementType : null;
			// A missing or empty movement type counts as float mode. Zeroing the speed stills only
			// limbs that do not animate all the time; wings, tail and always-animated parts keep
			// moving.
			boolean floatMode = mt == null || mt.isEmpty() || mt.equalsIgnoreCase("float");
			if (floatMode && !entity.m_20096_()) {
				// float mode while airborne: freeze limb swing
				speedFactor = 0.0f;
			}
		} catch (Throwable ignored) {
			// ignore
		}

		BlockRenderDispatcher blockRenderer = Minecraft.m_91087_().m_91289_();

		// This save is balanced by the restore at the very end. Every skip in the block loop
		// happens before that loop's own per-block save, so the stack depth stays consistent.
		poseStack.m_85836_();

		// rotate: entity yaw + front yaw
		float yaw = entity.m_146908_();
		float frontYaw = data.frontYaw;
		float renderYaw = yaw + frontYaw;
		// The negated yaw plus the data's front offset turns the model's designed front towards
		// the entity's facing.
		poseStack.m_252781_(Axis.f_252436_.m_252977_(-renderYaw));

		// death animation: rotate, then sink after 10 ticks
		if (entity.m_21224_()) {
			// For example, 5 ticks into death rotates the model 45 degrees; at 20 ticks the
			// rotation is capped at 90 and the model has sunk (20 - 10) * 0.04 = 0.4.
			float deathTime = entity.f_20919_ + partialTicks;
			float tRot = Mth.m_14036_(deathTime / 10.0f, 0.0f, 1.0f);
			float angle = tRot * 90.0f;
			poseStack.m_252781_(Axis.f_252403_.m_252977_(angle));

			if (deathTime > 10.0f) {
				// slow sink (0.04 per tick)
				float tSink = deathTime - 10.0f;
				float sink = tSink * 0.04f;
				poseStack.m_85837_(0, -sink, 0);
			}
		}

		// Scaling comes after the rotations and before every pivot and block offset, so those
		// offsets stay in unscaled block units.
		poseStack.m_85841_(scale, scale, scale);

		// 0xF000F0 packs the maximum block and sky light, so light-emitting units draw at full
		// brightness whatever the world light is.
		int blockLight = data.emitsLight ? 0xF000F0 : packedLight;

		// ===== 方块绘制策略 =====
		List<UnitRenderBlockCache.RenderBlock> allRenderBlocks = cache.getRenderBlocks();

		int totalBlocks = allRenderBlocks.size();
		int budgetMod = 1;
		// For example, 30000 blocks against a budget of 12000 gives ceil(2.5) = 3. Combined with
		// step 3 and divisor 2, a block survives only if its hash is divisible by 3, 2 and 3,
		// which keeps about one in six.
		if (maxBlocks < totalBlocks && maxBlocks > 0) {
			budgetMod = Math.max(1, (int) Math.ceil((double) totalBlocks / (double) maxBlocks));
		}

		// 轻量方块包不做 budget 抽稀。
		final int effectiveLodStep = lodStep;
		final int effectiveDensityDiv = densityDiv;
		// Lightweight data never applies the budget, whatever the block count.
		final int effectiveBudgetMod = data.renderLightweight ? 1 : budgetMod;

		// Units without an id get a per-entity key prefix, so their buffers are never shared.
		// Entities whose data share an id share the cached buffers for the same fingerprint and
		// light.
		final String unitId = (data.id != null && !data.id.isEmpty()) ? data.id : ("entity#" + entity.m_19879_());

		// The mesh lists are only fetched for lightweight data; otherwise they stay null, the mesh
		// stages are skipped, and every block goes through the individual path.
		final List<UnitRenderBlockCache.MeshQuad> meshQuads = data.renderLightweight ? cache.getMeshQuads() : null;
		final Set<Long> meshExcluded = data.renderLightweight ? cache.getMeshExcludedBlocks() : null;

		// Prebuilt per-limb mesh quad lists (may be null)
		final List<UnitRenderBlockCache.MeshQuad> leftArmMesh = data.renderLightweight ? cache.getLeftArmMeshQuads() : null;
		final List<UnitRenderBlockCache.MeshQuad> rightArmMesh = data.renderLightweight ? cache.getRightArmMeshQuads() : null;
		final List<UnitRenderBlockCache.MeshQuad> leftLegMesh = data.renderLightweight ? cache.getLeftLegMeshQuads() : null;
		final List<UnitRenderBlockCache.MeshQuad> rightLegMesh = data.renderLightweight ? cache.getRightLegMeshQuads() : null;
		final List<UnitRenderBlockCache.MeshQuad> wingsMesh = data.renderLightweight ? cache.getWingsMeshQuads() : null;
		final List<UnitRenderBlockCache.MeshQuad> wingsPosMesh = data.renderLightweight ? cache.getWingsPosMeshQuads() : null;
		final List<UnitRenderBlockCache.MeshQuad> wingsNegMesh = data.renderLightweight ? cache.getWingsNegMeshQuads() : null;

		final List<UnitRenderBlockCache.MeshQuad> tailMesh = data.renderLightweight ? cache.getTailMeshQuads() : null;
		final List<UnitRenderBlockCache.TailWaveSegmentMesh> tailWaveMesh = data.renderLightweight ? cache.getTailWaveMeshQuads() : null;
		final List<UnitRenderBlockCache.MeshQuad> breathMesh = data.renderLightweight ? cache.getBreathMeshQuads() : null;

		final List<UnitRenderBlockCache.RenderBlock> renderBlocks;
		// With a usable mesh, the loop walks the cache's separate list of individually drawn
		// blocks when one exists, falling back to the full list.
		if (data.renderLightweight && meshQuads != null && !meshQuads.isEmpty()) {
			List<UnitRenderBlockCache.RenderBlock> lw = cache.getLightweightIndividualBlocks();
			renderBlocks = lw != null ? lw : allRenderBlocks;
		} else {
			renderBlocks = allRenderBlocks;
		}

	// If a full mesh body exists, render it as static mesh geometry.
	if (meshQuads != null && !meshQuads.isEmpty()) {
		poseStack.m_85836_();
		// This offset aligns mesh coordinates with the individually drawn blocks relative to the
		// pivot.
		poseStack.m_252880_(-pivotCenterX - 0.5f, -pivotDy - 0.5f, -pivotCenterZ - 0.5f);
		if (data.renderLightweight) {
			renderLightweightMeshVbo(cache, unitId + "|body", meshQuads, poseStack, blockLight, hurtStrength);
		} else {
			RenderSystem.disableCull();
			VertexConsumer vc = buffer.m_6299_(RenderType.m_110446_(WHITE_TEXTURE));
			// hurt: blend to red
			if (hurtStrength > 0f) {
				vc = new BlendToColorVertexConsumer(vc, 0xFF, 0x00, 0x00, Mth.m_14036_(hurtStrength, 0f, 1f));
			}
			for (UnitRenderBlockCache.MeshQuad q : meshQuads) {
				renderMeshQuad(q, poseStack, vc, blockLight, tintR, tintG, tintB);
			}
			RenderSystem.enableCull();
		}
		poseStack.m_85849_();
	}

		// Per-limb mesh rendering
		if (data.renderLightweight) {
			poseStack.m_85836_();
			// Because this translation already removes the pivot centre, the limb pivots below are
			// used as stored. The block loop instead subtracts the pivot centre from each pivot
			// itself.
			poseStack.m_252880_(-pivotCenterX - 0.5f, -pivotDy - 0.5f, -pivotCenterZ - 0.5f);

			if (leftArmMesh != null && !leftArmMesh.isEmpty() && leftArm != null) {
				poseStack.m_85836_();
				// Phases are 0 for the left arm and right leg and pi for the right arm and left
				// leg. Since sin(x + pi) = -sin(x), diagonal pairs swing together, as in a walking
				// gait.
				float phase = 0.0f;
				float time = leftArm.alwaysAnimate ? worldTime : walkPhase;
				float angle = computeLimbAngleDeg(leftArm, time, speedFactor, phase, false);
				try {
					// The attack offset is added only to the arm the entity reports as swinging,
					// and never once the entity is dead.
					if (!entity.m_21224_() && attackExtraDeg != 0.0f && entity.getMobCrafterAttackSwingArm() == net.minecraft.world.entity.HumanoidArm.LEFT) {
						angle += attackExtraDeg;
					}
				} catch (Throwable ignored) {
				}
				float px = leftArm.pivotDx;
				float py = leftArm.pivotDy;
				float pz = leftArm.pivotDz;
				// Translating to the pivot, rotating, then translating back makes the rotation
				// happen about the pivot instead of the origin.
				poseStack.m_252880_(px, py, pz);
				mulPoseAxisDegrees(poseStack, leftArm.axis, angle);
				poseStack.m_252880_(-px, -py, -pz);
				renderLightweightMeshVbo(cache, unitId + "|limb|leftArm", leftArmMesh, poseStack, blockLight, hurtStrength);
				poseStack.m_85849_();
			}

			if (rightArmMesh != null && !rightArmMesh.isEmpty() && rightArm != null) {
				poseStack.m_85836_();
				float phase = (float) Math.PI;
				float time = rightArm.alwaysAnimate ? worldTime : walkPhase;
				float angle = computeLimbAngleDeg(rightArm, time, speedFactor, phase, false);
				try {
					if (!entity.m_21224_() && attackExtraDeg != 0.0f && entity.getMobCrafterAttackSwingArm() == net.minecraft.world.entity.HumanoidArm.RIGHT) {
						angle += attackExtraDeg;
					}
				} catch (Throwable ignored) {
				}
				float px = rightArm.pivotDx;
				float py = rightArm.pivotDy;
				float pz = rightArm.pivotDz;
				poseStack.m_252880_(px, py, pz);
				mulPoseAxisDegrees(poseStack, rightArm.axis, angle);
				poseStack.m_252880_(-px, -py, -pz);
				renderLightweightMeshVbo(cache, unitId + "|limb|rightArm", rightArmMesh, poseStack, blockLight, hurtStrength);
				poseStack.m_85849_();
			}

			if (leftLegMesh != null && !leftLegMesh.isEmpty() && leftLeg != null) {
				poseStack.m_85836_();
				float phase = (float) Math.PI;
				float time = leftLeg.alwaysAnimate ? worldTime : walkPhase;
				float angle = computeLimbAngleDeg(leftLeg, time, speedFactor, phase, false);
				float px = leftLeg.pivotDx;
				float py = leftLeg.pivotDy;
				float pz = leftLeg.pivotDz;
				poseStack.m_252880_(px, py, pz);
				mulPoseAxisDegrees(poseStack, leftLeg.axis, angle);
				poseStack.m_252880_(-px, -py, -pz);
				renderLightweightMeshVbo(cache, unitId + "|limb|leftLeg", leftLegMesh, poseStack, blockLight, hurtStrength);
				poseStack.m_85849_();
			}

			if (rightLegMesh != null && !rightLegMesh.isEmpty() && rightLeg != null) {
				poseStack.m_85836_();
				float phase = 0.0f;
				float time = rightLeg.alwaysAnimate ? worldTime : walkPhase;
				float angle = computeLimbAngleDeg(rightLeg, time, speedFactor, phase, false);
				float px = rightLeg.pivotDx;
				float py = rightLeg.pivotDy;
				float pz = rightLeg.pivotDz;
				poseStack.m_252880_(px, py, pz);
				mulPoseAxisDegrees(poseStack, rightLeg.axis, angle);
				poseStack.m_252880_(-px, -py, -pz);
				renderLightweightMeshVbo(cache, unitId + "|limb|rightLeg", rightLegMesh, poseStack, blockLight, hurtStrength);
				poseStack.m_85849_();
			}

			if (wings != null) {
				float phase = 0.0f;
				float time = worldTime;
				// Wings are forced to animate, so they flap even while standing still.
				float baseAngle = computeLimbAngleDeg(wings, time, speedFactor, phase, true);
				float dir = (wings.walkSwingDeg != 0f) ? wings.walkSwingDeg : wings.idleSwingDeg;
				if (dir == 0f) dir = 1f;
				// The angle always takes the sign of the configured swing, so each half only opens
				// to one side. For example, -20 degrees with a walk swing of 30 becomes +20.
				baseAngle = Math.copySign(Math.abs(baseAngle), dir);

				float px = wings.pivotDx;
				float py = wings.pivotDy;
				float pz = wings.pivotDz;

				// When both halves are available they are drawn mirrored, one with +baseAngle and
				// one with -baseAngle, each under its own cache key.
				if (wingsPosMesh != null && !wingsPosMesh.isEmpty() && wingsNegMesh != null && !wingsNegMesh.isEmpty()) {
					// Positive side uses +baseAngle, negative side uses -baseAngle.
					poseStack.m_85836_();
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, wings.axis, baseAngle);
					poseStack.m_252880_(-px, -py, -pz);
					renderLightweightMeshVbo(cache, unitId + "|limb|wings|pos", wingsPosMesh, poseStack, blockLight, hurtStrength);
					poseStack.m_85849_();

					poseStack.m_85836_();
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, wings.axis, -baseAngle);
					poseStack.m_252880_(-px, -py, -pz);
					renderLightweightMeshVbo(cache, unitId + "|limb|wings|neg", wingsNegMesh, poseStack, blockLight, hurtStrength);
					poseStack.m_85849_();
				} else if (wingsMesh != null && !wingsMesh.isEmpty()) {
					// Fallback: render the whole block set at once with baseAngle (may be visually asymmetric).
					poseStack.m_85836_();
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, wings.axis, baseAngle);
					poseStack.m_252880_(-px, -py, -pz);
					renderLightweightMeshVbo(cache, unitId + "|limb|wings", wingsMesh, poseStack, blockLight, hurtStrength);
					poseStack.m_85849_();
				}
			}

			// If tail wave segments are available, render each segment with its own phase offset.
			if (tailWaveMesh != null && !tailWaveMesh.isEmpty() && tail != null) {
				float time = worldTime;
				float px = tail.pivotDx;
				float py = tail.pivotDy;
				float pz = tail.pivotDz;

				final String tailWaveKeyBase = unitId + "|limb|tail|w";
				for (int i = 0; i < tailWaveMesh.size(); i++) {
					UnitRenderBlockCache.TailWaveSegmentMesh seg = tailWaveMesh.get(i);
					if (seg == null || seg.mesh == null || seg.mesh.isEmpty()) continue;
					poseStack.m_85836_();
					float angle = computeLimbAngleDeg(tail, time, speedFactor, seg.extraPhaseRad, true);
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, tail.axis, angle);
					poseStack.m_252880_(-px, -py, -pz);
					renderLightweightMeshVbo(cache, tailWaveKeyBase + i, seg.mesh, poseStack, blockLight, hurtStrength);
					poseStack.m_85849_();
				}
			} else if (tailMesh != null && !tailMesh.isEmpty() && tail != null) {
				// Fallback: render entire tail mesh as one part.
				poseStack.m_85836_();
				float time = worldTime;
				float angle = computeLimbAngleDeg(tail, time, speedFactor, 0.0f, true);
				float px = tail.pivotDx;
				float py = tail.pivotDy;
				float pz = tail.pivotDz;
				poseStack.m_252880_(px, py, pz);
				mulPoseAxisDegrees(poseStack, tail.axis, angle);
				poseStack.m_252880_(-px, -py, -pz);
				renderLightweightMeshVbo(cache, unitId + "|limb|tail", tailMesh, poseStack, blockLight, hurtStrength);
				poseStack.m_85849_();
			}

			if (breathMesh != null && !breathMesh.isEmpty() && breath != null) {
				poseStack.m_85836_();
				float px = breath.pivotDx;
				float py = breath.pivotDy;
				float pz = breath.pivotDz;
				poseStack.m_252880_(px, py, pz);
				mulPoseAxisDegrees(poseStack, breath.axis, 0.0f);
				poseStack.m_252880_(-px, -py, -pz);

				float idleSpeed = breath.idleSpeed;
				float walkSpeed = breath.walkSpeed;
				if (Float.isNaN(idleSpeed) || idleSpeed == 0.0f) idleSpeed = 0.6f;
				if (Float.isNaN(walkSpeed) || walkSpeed == 0.0f) walkSpeed = 0.6f;

				// Swing degrees are turned into block offsets: an idle swing of 45 moves 0.25
				// blocks and a walk swing of 90 moves 0.40. So an idle swing of 18 moves 0.1
				// blocks.
				float idleAmpBlocks = (breath.idleSwingDeg / 45.0f) * 0.25f;
				float walkAmpBlocks = (breath.walkSwingDeg / 90.0f) * 0.40f;
				if (Float.isNaN(idleAmpBlocks)) idleAmpBlocks = 0.0f;
				if (Float.isNaN(walkAmpBlocks)) walkAmpBlocks = 0.0f;

				// Breath parts that do not animate all the time scale only the walk term by speed;
				// the idle term always moves.
				float sf = breath.alwaysAnimate ? 1.0f : speedFactor;
				float yOff = Mth.m_14031_(worldTime * idleSpeed + 0.0f) * idleAmpBlocks
						+ Mth.m_14031_(worldTime * walkSpeed + 0.0f) * walkAmpBlocks * sf;
				// A zero or non-finite offset is skipped, so a NaN speed or amplitude that
				// survived the checks above cannot corrupt the pose.
				if (yOff != 0.0f && Float.isFinite(yOff)) {
					poseStack.m_252880_(0, yOff, 0);
				}
				renderLightweightMeshVbo(cache, unitId + "|limb|breath", breathMesh, poseStack, blockLight, hurtStrength);
				poseStack.m_85849_();
			}
			poseStack.m_85849_();
		}

		for (UnitRenderBlockCache.RenderBlock rb : renderBlocks) {
			// 六面全隐藏（完全被包围）的方块直接跳过。
			if (data.renderLightweight && rb.hiddenFacesMask == 63) {
				long key = net.minecraft.core.BlockPos.m_121882_(rb.dx, rb.dy, rb.dz);
				// 重要：不要跳过与“可动关节部件”相邻的边界方块。
				if (limbBoundaryBlocks != null && limbBoundaryBlocks.contains(key)) {
					// fall through: don't skip
				} else {
					continue;
				}
			}
			BlockState state = rb.state;
			if (state == null || state.m_60795_()) {
				continue;
			}

			long key = net.minecraft.core.BlockPos.m_121882_(rb.dx, rb.dy, rb.dz);
			boolean forceIndividual = false;

			// Mesh quads are only present for lightweight data. A model-shaped block is then
			// either already part of the mesh, so it is skipped here, or excluded from the mesh
			// and forced into individual drawing.
			if (meshQuads != null && state.m_60799_() == RenderShape.MODEL) {
				if (meshExcluded != null && meshExcluded.contains(key)) {
					// excluded micro-details => individual rendering, but must respect pivot/skip rules.
					forceIndividual = true;
				} else {
					// included in mesh => skip individual
					continue;
				}
			}

			if (data.renderLightweight && forceIndividual && state.m_60799_() == RenderShape.MODEL && meshExcluded != null && meshExcluded.contains(key)) {
				// Excluded blocks belonging to fewer than two limb sets are skipped.
				int memberships = limbMembershipCount(key, leftArmBlocks, rightArmBlocks, leftLegBlocks, rightLegBlocks, wingsBlocks, tailBlocks, breathBlocks);
				if (memberships < 2) {
					continue;
				}
			}

			// LOD / 密度 / 预算 抽稀：
			// - 只在没有 mesh 时生效；mesh 模式下单独渲染的方块无条件渲染。
			if (!forceIndividual && !(meshQuads != null && state.m_60799_() != RenderShape.MODEL)) {
				if (effectiveLodStep > 1 && (Math.floorMod(rb.hash, effectiveLodStep) != 0)) {
					continue;
				}
				if (effectiveDensityDiv > 1 && (Math.floorMod(rb.hash, effectiveDensityDiv) != 0)) {
					continue;
				}
				if (effectiveBudgetMod > 1 && (Math.floorMod(rb.hash, effectiveBudgetMod) != 0)) {
					continue;
				}
			}

			int dx = rb.dx;
			int dy = rb.dy;
			int dz = rb.dz;

			poseStack.m_85836_();

			byte hiddenMask = rb.hiddenFacesMask;
			// If this block is near (shares boundary with) a rotating part, disable face culling.
			if (limbBoundaryBlocks != null && limbBoundaryBlocks.contains(key)) {
				hiddenMask = 0;
			}

			// A block in several sets gets each transform in turn, in this order: left arm,
			// breath, right arm, left leg, right leg, wings, tail. Changing the order changes the
			// final pose.
			if (limbSet != null) {
				if (leftArmBlocks != null && leftArmBlocks.contains(key)) {
					UnitLimbData limb = leftArm;
					float phase = 0.0f;
					float time = limb.alwaysAnimate ? worldTime : walkPhase;
					float angle = computeLimbAngleDeg(limb, time, speedFactor, phase, false);
					try {
						if (!entity.m_21224_() && attackExtraDeg != 0.0f && entity.getMobCrafterAttackSwingArm() == net.minecraft.world.entity.HumanoidArm.LEFT) {
							angle += attackExtraDeg;
						}
					} catch (Throwable ignored) {
					}
					// Combined with the per-block offset applied after these rotations, the pivot
					// lands on the horizontal centre and bottom face of the pivot block.
					float px = (limb.pivotDx - pivotCenterX);
					float py = (limb.pivotDy - pivotDy);
					float pz = (limb.pivotDz - pivotCenterZ);
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, limb.axis, angle);
					poseStack.m_252880_(-px, -py, -pz);
				}
				if (breathBlocks != null && breathBlocks.contains(key)) {
					UnitLimbData limb = breath;
					// Breath blocks only move up and down; they use world time and ignore the
					// pivot.
					float time = worldTime;
					float idleSpeed = limb.idleSpeed;
					float walkSpeed = limb.walkSpeed;
					if (Float.isNaN(idleSpeed) || idleSpeed == 0.0f) idleSpeed = 0.6f;
					if (Float.isNaN(walkSpeed) || walkSpeed == 0.0f) walkSpeed = 0.6f;

					float idleAmpBlocks = (limb.idleSwingDeg / 45.0f) * 0.25f;
					float walkAmpBlocks = (limb.walkSwingDeg / 90.0f) * 0.40f;
					if (Float.isNaN(idleAmpBlocks)) idleAmpBlocks = 0.0f;
					if (Float.isNaN(walkAmpBlocks)) walkAmpBlocks = 0.0f;

					float sf = limb.alwaysAnimate ? 1.0f : speedFactor;
					float yOff = Mth.m_14031_(time * idleSpeed + 0.0f) * idleAmpBlocks
							+ Mth.m_14031_(time * walkSpeed + 0.0f) * walkAmpBlocks * sf;
					// Apply as a simple Y offset to the breath blocks (pivot-free).
					poseStack.m_252880_(0, yOff, 0);
				}
				if (rightArmBlocks != null && rightArmBlocks.contains(key)) {
					UnitLimbData limb = rightArm;
					float phase = (float) Math.PI;
					float time = limb.alwaysAnimate ? worldTime : walkPhase;
					float angle = computeLimbAngleDeg(limb, time, speedFactor, phase, false);
					try {
						if (!entity.m_21224_() && attackExtraDeg != 0.0f && entity.getMobCrafterAttackSwingArm() == net.minecraft.world.entity.HumanoidArm.RIGHT) {
							angle += attackExtraDeg;
						}
					} catch (Throwable ignored) {
					}
					float px = (limb.pivotDx - pivotCenterX);
					float py = (limb.pivotDy - pivotDy);
					float pz = (limb.pivotDz - pivotCenterZ);
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, limb.axis, angle);
					poseStack.m_252880_(-px, -py, -pz);
				}
				if (leftLegBlocks != null && leftLegBlocks.contains(key)) {
					UnitLimbData limb = leftLeg;
					float phase = (float) Math.PI;
					float time = limb.alwaysAnimate ? worldTime : walkPhase;
					float angle = computeLimbAngleDeg(limb, time, speedFactor, phase, false);
					float px = (limb.pivotDx - pivotCenterX);
					float py = (limb.pivotDy - pivotDy);
					float pz = (limb.pivotDz - pivotCenterZ);
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, limb.axis, angle);
					poseStack.m_252880_(-px, -py, -pz);
				}
				if (rightLegBlocks != null && rightLegBlocks.contains(key)) {
					UnitLimbData limb = rightLeg;
					float phase = 0.0f;
					float time = limb.alwaysAnimate ? worldTime : walkPhase;
					float angle = computeLimbAngleDeg(limb, time, speedFactor, phase, false);
					float px = (limb.pivotDx - pivotCenterX);
					float py = (limb.pivotDy - pivotDy);
					float pz = (limb.pivotDz - pivotCenterZ);
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, limb.axis, angle);
					poseStack.m_252880_(-px, -py, -pz);
				}
				if (wingsBlocks != null && wingsBlocks.contains(key)) {
					UnitLimbData limb = wings;
					float phase = 0.0f;
					float time = worldTime;
					float angle = computeLimbAngleDeg(limb, time, speedFactor, phase, true);
					float dir = (limb.walkSwingDeg != 0f) ? limb.walkSwingDeg : limb.idleSwingDeg;
					if (dir == 0f) dir = 1f;
					// Side of the wing is decided by the block's coordinate on the side axis relative to the pivot:
					//   * +side uses +1
					//   * -side uses -1
					angle = Math.copySign(Math.abs(angle), dir);

					int sideCoord;
					// For example, with side axis X, pivot x 4 and a block at x 2, the side
					// coordinate is -2 and the angle is negated. A block at x 4 gives 0, so the
					// pivot column itself counts as the positive side.
					if (wingsSideAxis == 'Y') sideCoord = (dy - limb.pivotDy);
					else if (wingsSideAxis == 'Z') sideCoord = (dz - limb.pivotDz);
					else sideCoord = (dx - limb.pivotDx); // default X

					float sideSign = (sideCoord >= 0) ? 1.0f : -1.0f;
					angle *= sideSign;

					float px = (limb.pivotDx - pivotCenterX);
					float py = (limb.pivotDy - pivotDy);
					float pz = (limb.pivotDz - pivotCenterZ);
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, limb.axis, angle);
					poseStack.m_252880_(-px, -py, -pz);
				}
					if (tailBlocks != null && tailBlocks.contains(key)) {
						UnitLimbData limb = tail;
						float phase = 0.0f;
						float time = worldTime;
						// Wave: phase differs along chain distance from the pivot.
						float extraPhase = 0.0f;
						// Manhattan distance of the block from the pivot
						int relX = dx - limb.pivotDx;
						int relY = dy - limb.pivotDy;
						int relZ = dz - limb.pivotDz;
						// For example, a block offset (2, -1, 0) from the pivot is 3 steps away,
						// so its phase lags by 1.35 radians and the swing travels down the tail.
						int seg = Math.abs(relX) + Math.abs(relY) + Math.abs(relZ);
						extraPhase = seg * TAIL_PHASE_STEP_RAD;
						float angle = computeLimbAngleDeg(limb, time, speedFactor, phase + extraPhase, true);
					float px = (limb.pivotDx - pivotCenterX);
					float py = (limb.pivotDy - pivotDy);
					float pz = (limb.pivotDz - pivotCenterZ);
					poseStack.m_252880_(px, py, pz);
					mulPoseAxisDegrees(poseStack, limb.axis, angle);
					poseStack.m_252880_(-px, -py, -pz);
				}
			}

			// For example, a block at dx 5 with pivot centre 5 is shifted by -0.5, so its
			// one-block cube spans -0.5..0.5 around the origin. Vertically, its bottom sits at dy
			// minus the pivot row.
			poseStack.m_85837_((dx - pivotCenterX) - 0.5, (dy - pivotDy), (dz - pivotCenterZ) - 0.5);

			renderSingleBlockWithFaceCulling(blockRenderer, state, hiddenMask, simplifyFarShading, poseStack, buffer, blockLight, overlay, tintR, tintG, tintB, hurtStrength);

			poseStack.m_85849_();
		}

		// This restores the pose saved before the yaw rotation, undoing rotation, death animation
		// and scale for whatever renders next.
		poseStack.m_85849_();
	}

	// ================= LOD / helpers =================

	@Nullable
	private static LongOpenHashSet buildAbsLimbBlockSet(@Nullable UnitLimbData limb) {
		// Turns the limb's pivot-relative positions into absolute packed positions. For example,
		// pivot (3,5,0) plus offset (1,-2,0) gives (4,3,0). It returns null instead of an empty
		// set, so callers' null checks also cover limbs with no usable blocks.
		if (limb == null || limb.blocks == null || limb.blocks.isEmpty()) {
			return null;
		}
		LongOpenHashSet s = new LongOpenHashSet(Math.max(16, limb.blocks.size() * 2));
		for (UnitRelPos p : limb.blocks) {
			if (p == null) continue;
			int x = limb.pivotDx + p.x;
			int y = limb.pivotDy + p.y;
			int z = limb.pivotDz + p.z;
			s.add(net.minecraft.core.BlockPos.m_121882_(x, y, z));
		}
		return s.isEmpty() ? null : s;
	}

	private static char normalizeAxisChar(@Nullable String axis) {
		if (axis == null) return 'X';
		String a = axis.trim().toUpperCase();
		if (a.isEmpty()) return 'X';
		char c = a.charAt(0);
		if (c == 'Y' || c == 'Z') return c;
		return 'X';
	}

	/**
	 * Choose the wings "book flap" side axis.
	 *
	 * Computes bounding-box sizes along X/Y/Z for the wing blocks, then picks the
	 * largest dimension among the two axes that are not the rotation axis.
	 */
	private static char chooseSideAxisForBookFlap(@Nullable UnitLimbData limb) {
		if (limb == null || limb.blocks == null || limb.blocks.isEmpty()) return 'X';
		char rot = normalizeAxisChar(limb.axis);
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (UnitRelPos p : limb.blocks) {
			if (p == null) continue;
			minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
			maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
		}
		int rangeX = (minX == Integer.MAX_VALUE) ? 0 : (maxX - minX);
		int rangeY = (minY == Integer.MAX_VALUE) ? 0 : (maxY - minY);
		int rangeZ = (minZ == Integer.MAX_VALUE) ? 0 : (maxZ - minZ);

		// Prefer the largest range axis that is NOT the rotation axis.
		// If rotation axis is Y, then X/Z are candidates; if Z, then X/Y; if X, then Y/Z.
		int bestRange = -1;
		char best = 'X';
		if (rot != 'X' && rangeX > bestRange) { bestRange = rangeX; best = 'X'; }
		if (rot != 'Y' && rangeY > bestRange) { bestRange = rangeY; best = 'Y'; }
		if (rot != 'Z' && rangeZ > bestRange) { bestRange = rangeZ; best = 'Z'; }
		// If nothing was picked, fall back to X unless it is the rotation axis.
		if (bestRange < 0) {
			if (rot != 'X') return 'X';
			if (rot != 'Z') return 'Z';
			return 'Y';
		}
		return best;
	}


	/**
	 * Sums an idle sine wave and a walk sine wave, each with its own speed, sharing the caller's
	 * phase. Example: amplitudes 10 and 30, default speeds 0.4 and 0.6, t 10, phase 0 and speed
	 * 0.5 give sin(4)*10 + sin(6)*30 ≈ -15.95, halved to about -7.98 degrees.
	 */
	private static float computeLimbAngleDeg(UnitLimbData limb, float t, float speedFactor, float phase, boolean forceAlwaysAnimate) {
		if (limb == null) return 0f;
		float idleAmp = limb.idleSwingDeg;
		float walkAmp = limb.walkSwingDeg;
		if (Float.isNaN(idleAmp)) idleAmp = 0f;
		if (Float.isNaN(walkAmp)) walkAmp = 0f;

		boolean always = forceAlwaysAnimate || limb.alwaysAnimate;
		// Parts that do not animate all the time snap to rest below a speed factor of 0.02,
		// instead of drifting with tiny swings.
		if (!always && speedFactor <= 0.02f) {
			return 0f; // no walking at all => freeze for non-always parts
		}

		float idleSpeed = limb.idleSpeed;
		float walkSpeed = limb.walkSpeed;
		// A zero or NaN speed falls back to 0.4 for idle and 0.6 for walk; the breath offset in
		// the render method falls back to 0.6 for both.
		if (Float.isNaN(idleSpeed) || idleSpeed == 0.0f) idleSpeed = 0.4f;
		if (Float.isNaN(walkSpeed) || walkSpeed == 0.0f) walkSpeed = 0.6f;

		// alwaysAnimate：保持满幅摆动，但其它部件仍随速度缩放。
		float sf = always ? 1.0f : speedFactor;
		if (!always && sf <= 0.02f) return 0f;
		float idle = Mth.m_14031_(t * idleSpeed + phase) * idleAmp;
		float walk = Mth.m_14031_(t * walkSpeed + phase) * walkAmp;
		return always ? (idle + walk) : ((idle + walk) * sf);
	}

	private static float getSmoothedAttackSwingExtraDeg(StructureEntity entity, float partialTicks) {
		try {
			if (entity == null || entity.m_21224_()) {
				ATTACK_SWING_EXTRA_DEG.remove(entity);
				return 0.0f;
			}

			// Vanilla attack animation progress (0..1).
			float a = 0.0f;
			try {
				a = entity.m_21324_(partialTicks);
			} catch (Throwable ignored) {
			}

			// Fallback: MobCrafter attack swing progress accessor (0..1).
			float b = 0.0f;
			try {
				b = entity.getMobCrafterAttackSwingProgress(partialTicks);
			} catch (Throwable ignored) {
			}

			// The larger of the two progress values drives the swing, so whichever source is
			// active wins.
			float p = Math.max(a, b);
			float target = 0.0f;
			if (p > 0.0f) {
				// 0 -> 1 => 0 -> -85deg (mid-swing) -> 0
				target = -Mth.m_14031_(p * (float) Math.PI) * 85.0f;
			}

			Float prevObj = ATTACK_SWING_EXTRA_DEG.get(entity);
			float prev = prevObj != null ? prevObj : 0.0f;

			// Smooth transitions to reduce jitter.
			float lerp = (target == 0.0f) ? 0.12f : 0.35f;
			float next = Mth.m_14179_(lerp, prev, target);
			// Snapping tiny values to zero and removing the entry keeps the weak map holding only
			// entities that are mid-swing.
			if (Math.abs(next) < 0.25f) next = 0.0f;

			if (next == 0.0f) {
				ATTACK_SWING_EXTRA_DEG.remove(entity);
			} else {
				ATTACK_SWING_EXTRA_DEG.put(entity, next);
			}
			return next;
		} catch (Throwable ignored) {
			return 0.0f;
		}
	}

	/**
	 * The axis name is trimmed and case-insensitive; null or any other text rotates about X.
	 */
	private static void mulPoseAxisDegrees(PoseStack poseStack, @Nullable String axis, float degrees) {
		String a = axis == null ? "X" : axis.trim().toUpperCase();
		if ("Y".equals(a)) {
			poseStack.m_252781_(Axis.f_252436_.m_252977_(degrees));
		} else if ("Z".equals(a)) {
			poseStack.m_252781_(Axis.f_252403_.m_252977_(degrees));
		} else {
			// default X
			poseStack.m_252781_(Axis.f_252529_.m_252977_(degrees));
		}
	}

	/**
	 * Builds the set of all limb blocks plus each one's six face neighbours. For example, a single
	 * limb block at (0,0,0) contributes 7 keys. It returns null when every set is null or empty,
	 * which the callers' null checks treat as no boundary.
	 */
	@Nullable
	private static LongOpenHashSet buildLimbBoundary(@Nullable LongSet... limbSets) {
		int approx = 0;
		boolean any = false;
		if (limbSets != null) {
			for (LongSet s : limbSets) {
				if (s != null && !s.isEmpty()) {
					approx += s.size();
					any = true;
				}
			}
		}
		if (!any) return null;
		// Capacity is sized at eight slots per limb block to hold each block and its six
		// neighbours without rehashing.
		LongOpenHashSet out = new LongOpenHashSet(Math.max(64, approx * 8));
		if (limbSets != null) {
			for (LongSet s : limbSets) {
				if (s == null) continue;
				for (LongIterator iterator = s.iterator(); iterator.hasNext(); ) {
					long k = iterator.next();
					out.add(k);
					int x = net.minecraft.core.BlockPos.m_121983_(k);
					int y = net.minecraft.core.BlockPos.m_122008_(k);
					int z = net.minecraft.core.BlockPos.m_122015_(k);
					out.add(net.minecraft.core.BlockPos.m_121882_(x + 1, y, z));
					out.add(net.minecraft.core.BlockPos.m_121882_(x - 1, y, z));
					out.add(net.minecraft.core.BlockPos.m_121882_(x, y + 1, z));
					out.add(net.minecraft.core.BlockPos.m_121882_(x, y - 1, z));
					out.add(net.minecraft.core.BlockPos.m_121882_(x, y, z + 1));
					out.add(net.minecraft.core.BlockPos.m_121882_(x, y, z - 1));
				}
			}
		}
		return out;
	}



	@Override
	public ResourceLocation m_5478_(StructureEntity entity) {
		// Always the stone block texture, whatever the entity's data.
		return new ResourceLocation("minecraft", "textures/block/stone.png");
	}

	@Override
	public boolean m_5523_(StructureEntity entity, Frustum frustum, double x, double y, double z) {
		// Uses the entity's own bounding box for culling.
		return super.m_5523_(entity, frustum, x, y, z);
	}

	/**
	 * Draws one block at the current pose. Invisible blocks are skipped, model blocks go through
	 * their baked model with hidden faces masked, and animated entity blocks go through their
	 * item's custom renderer.
	 */
	private static void renderSingleBlockWithFaceCulling(BlockRenderDispatcher blockRenderer, BlockState state, byte hiddenFacesMask, boolean simplifyFarShading, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int overlay, float tintR, float tintG, float tintB, float hurtStrength) {
		RenderShape renderShape = state.m_60799_();
		if (renderShape == RenderShape.INVISIBLE) {
			return;
		}

		if (renderShape == RenderShape.MODEL) {
			BakedModel baseModel = blockRenderer.m_110910_(state);
			BakedModel model = baseModel;
			// Wrapping only when the mask is non-zero lets unmasked blocks use the base model
			// directly. The cache is keyed by model identity, so each model gets a single wrapper,
			// which reads the mask at draw time.
			if (hiddenFacesMask != 0) {
				model = MASKED_MODEL_CACHE.computeIfAbsent(baseModel, FaceMaskedBakedModel::new);
			}

			float r;
			float g;
			float b;
			if (simplifyFarShading) {
				r = 1.0f;
				g = 1.0f;
				b = 1.0f;
			} else {
				// The colour is looked up with a null level and position; beyond ultra-far range
				// it is replaced with white to save the lookup.
				int color = Minecraft.m_91087_().m_91298_().m_92577_(state, null, null, 0);
				r = ((color >> 16) & 0xFF) / 255F;
				g = ((color >> 8) & 0xFF) / 255F;
				b = (color & 0xFF) / 255F;
			}
			r = Mth.m_14036_(r * tintR, 0F, 1F);
			g = Mth.m_14036_(g * tintG, 0F, 1F);
			b = Mth.m_14036_(b * tintB, 0F, 1F);

			RandomSource rand = TL_RANDOM.get();
			// Reseeding with a fixed value makes model variant choice the same on every frame, so
			// blocks do not change appearance from frame to frame.
			rand.m_188584_(42L);

			Byte prev = CURRENT_HIDDEN_FACES.get();
			// FaceMaskedBakedModel reads this thread-local while the model renders. The previous
			// value is restored in the finally block even if rendering throws, so a later draw
			// does not inherit this block's mask.
			CURRENT_HIDDEN_FACES.set(hiddenFacesMask);
			try {
				for (RenderType rt : model.getRenderTypes(state, rand, ModelData.EMPTY)) {
					VertexConsumer consumer = buffer.m_6299_(net.minecraftforge.client.RenderTypeHelper.getEntityRenderType(rt, false));
					// The hurt tint wraps each consumer only above a small threshold, so an
					// almost-faded flash adds no wrapper.
					if (hurtStrength > 0.0001f) {
						consumer = new BlendToColorVertexConsumer(consumer, 0xFF, 0x00, 0x00, Mth.m_14036_(hurtStrength, 0f, 1f));
					}
					blockRenderer.m_110937_().renderModel(
							poseStack.m_85850_(),
							consumer,
							state,
							model,
							r, g, b, packedLight, overlay,
							ModelData.EMPTY,
							rt
					);
				}
			} finally {
				CURRENT_HIDDEN_FACES.set(prev);
			}
		} else if (renderShape == RenderShape.ENTITYBLOCK_ANIMATED) {
			// Animated entity blocks: render through the item's custom renderer.
			net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(state.m_60734_());
			net.minecraftforge.client.extensions.common.IClientItemExtensions.of(stack).getCustomRenderer()
					.m_108829_(stack, ItemDisplayContext.NONE, poseStack, buffer, packedLight, overlay);
		}
	}

	/**
	 * Forwards every vertex call to the wrapped consumer, moving only integer colours part of the
	 * way towards a fixed colour. Any other colour call is forwarded unchanged.
	 */
	private static final class BlendToColorVertexConsumer implements VertexConsumer {
		private final VertexConsumer delegate;
		private final int forcedR;
		private final int forcedG;
		private final int forcedB;
		private final float strength;

		private BlendToColorVertexConsumer(VertexConsumer delegate, int forcedR, int forcedG, int forcedB, float strength) {
			this.delegate = delegate;
			this.forcedR = forcedR;
			this.forcedG = forcedG;
			this.forcedB = forcedB;
			// The strength is limited to 0..1 here as well, so the blend can never overshoot past
			// the forced colour.
			this.strength = Mth.m_14036_(strength, 0f, 1f);
		}

		@Override
		public VertexConsumer m_5483_(double x, double y, double z) {
			delegate.m_5483_(x, y, z);
			return this;
		}

		@Override
		public VertexConsumer m_6122_(int r, int g, int b, int a) {
			// For example, red 200 at strength 0.3 becomes 200 + 55 * 0.3 = 216.5, truncated to
			// 216, and green 100 becomes 70.
			int outR = (int) (r + (forcedR - r) * strength);
			int outG = (int) (g + (forcedG - g) * strength);
			int outB = (int) (b + (forcedB - b) * strength);
			delegate.m_6122_(outR, outG, outB, a);
			return this;
		}

		@Override
		public VertexConsumer m_7421_(float u, float v) {
			delegate.m_7421_(u, v);
			return this;
		}

		@Override
		public VertexConsumer m_7122_(int u, int v) {
			delegate.m_7122_(u, v);
			return this;
		}

		@Override
		public VertexConsumer m_7120_(int u, int v) {
			delegate.m_7120_(u, v);
			return this;
		}

		@Override
		public VertexConsumer m_5601_(float x, float y, float z) {
			delegate.m_5601_(x, y, z);
			return this;
		}

		@Override
		public void m_5752_() {
			delegate.m_5752_();
		}

		@Override
		public void m_7404_(int r, int g, int b, int a) {
			delegate.m_7404_(r, g, b, a);
		}

		@Override
		public void m_141991_() {
			delegate.m_141991_();
		}
	}

	/**
	 * Hides chosen faces of a delegate model without copying it: a quad list for a specific side
	 * comes back empty when that side's bit is set in the current thread's mask. Quads with no
	 * side are always returned, so only faces tied to a direction can be hidden.
	 */
	private static final class FaceMaskedBakedModel implements BakedModel {
		private final BakedModel delegate;

		private FaceMaskedBakedModel(BakedModel delegate) {
			this.delegate = delegate;
		}

		@Override
		public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
			if (side != null) {
				byte mask = CURRENT_HIDDEN_FACES.get();
				if ((mask & faceBit(side)) != 0) {
					return java.util.Collections.emptyList();
				}
			}
			return delegate.m_213637_(state, side, rand);
		}

		@Override
		public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, net.minecraftforge.client.model.data.ModelData modelData, @Nullable RenderType renderType) {
			// Both quad queries apply the same mask, so callers using either query see the same
			// hidden faces.
			if (side != null) {
				byte mask = CURRENT_HIDDEN_FACES.get();
				if ((mask & faceBit(side)) != 0) {
					return java.util.Collections.emptyList();
				}
			}
			return delegate.getQuads(state, side, rand, modelData, renderType);
		}

		@Override
		public boolean m_7541_() {
			return delegate.m_7541_();
		}

		@Override
		public boolean m_7539_() {
			return delegate.m_7539_();
		}

		@Override
		public boolean m_7547_() {
			return delegate.m_7547_();
		}

		@Override
		public boolean m_7521_() {
			return delegate.m_7521_();
		}

		@Override
		public net.minecraft.client.renderer.texture.TextureAtlasSprite m_6160_() {
			return delegate.m_6160_();
		}

		@Override
		public net.minecraft.client.renderer.block.model.ItemTransforms m_7442_() {
			return delegate.m_7442_();
		}

		@Override
		public net.minecraft.client.renderer.block.model.ItemOverrides m_7343_() {
			return delegate.m_7343_();
		}

		/**
		 * Bits 0 to 5 follow the order down, up, north, south, west, east, so all six together
		 * make 63, the value the block loop treats as fully enclosed. This mapping must agree with
		 * the hiddenFacesMask values stored on render blocks.
		 */
		private static byte faceBit(Direction dir) {
			return switch (dir) {
				case DOWN -> 0b000001;
				case UP -> 0b000010;
				case NORTH -> 0b000100;
				case SOUTH -> 0b001000;
				case WEST -> 0b010000;
				case EAST -> 0b100000;
			};
		}
	}

}
