// Stand-in for Minecraft's renderer (host, not rebuilt): collects vertices into a buffer (here,
// their count) for a vertex buffer.
package com.mojang.blaze3d.vertex;

public class BufferBuilder extends CountingVertexConsumer {
	public BufferBuilder(int initialSize) {
	}

	/** begin */
	public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
		vertices = 0;
	}

	/** end */
	public RenderedBuffer m_231175_() {
		return new RenderedBuffer(vertices);
	}

	public record RenderedBuffer(int vertexCount) {
	}
}
