// Stand-in for Minecraft's renderer (host, not rebuilt): vertices uploaded once and drawn many
// times; it counts the vertices it holds and the times it was drawn.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

public class VertexBuffer {
	/** Vertices drawn through any vertex buffer since the count was last reset. */
	public static int drawnVertices;
	private int vertexCount;

	public VertexBuffer(Usage usage) {
	}

	/** bind */
	public void m_85921_() {
	}

	/** unbind */
	public static void m_85931_() {
	}

	/** upload */
	public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
		vertexCount = buffer.vertexCount();
	}

	/** drawWithShader */
	public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
		drawnVertices += vertexCount;
	}

	public void close() {
	}

	public enum Usage {
		STATIC, DYNAMIC
	}
}
