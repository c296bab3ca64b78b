// Stand-in for Minecraft's renderer (host, not rebuilt): a vertex consumer per render layer.
// The buffer source counts, per layer, the vertices it was given.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.CountingVertexConsumer;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
	/** getBuffer */
	VertexConsumer m_6299_(RenderType type);

	class BufferSource implements MultiBufferSource {
		public final Map<RenderType, CountingVertexConsumer> buffers = new LinkedHashMap<>();

		@Override
		public VertexConsumer m_6299_(RenderType type) {
			return buffers.computeIfAbsent(type, t -> new CountingVertexConsumer());
		}

		public int vertices() {
			return buffers.values().stream().mapToInt(b -> b.vertices).sum();
		}

		/** The box all vertices given span, rounded to tenths; "-" when none were. */
		public String bounds() {
			CountingVertexConsumer all = new CountingVertexConsumer();
			for (CountingVertexConsumer b : buffers.values())
				if (b.vertices > 0) {
					all.m_5483_(b.minX, b.minY, b.minZ);
					all.m_5483_(b.maxX, b.maxY, b.maxZ);
					all.vertices += b.vertices;
				}
			if (all.vertices == 0)
				return "-";
			return String.format(java.util.Locale.ROOT, "(%.1f, %.1f, %.1f)..(%.1f, %.1f, %.1f)", all.minX, all.minY, all.minZ, all.maxX, all.maxY, all.maxZ);
		}

		/** endBatch */
		public void m_109911_() {
		}
	}
}
