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

		/** endBatch */
		public void m_109911_() {
		}
	}
}
