// Stand-in for Minecraft's renderer (host, not rebuilt): takes vertices, one field at a time.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
	VertexConsumer m_5483_(double x, double y, double z);

	VertexConsumer m_6122_(int r, int g, int b, int a);

	VertexConsumer m_7421_(float u, float v);

	VertexConsumer m_7122_(int u, int v);

	VertexConsumer m_7120_(int u, int v);

	VertexConsumer m_5601_(float x, float y, float z);

	void m_5752_();

	void m_7404_(int r, int g, int b, int a);

	void m_141991_();

	/** vertex, transformed by the matrix */
	default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
		Vector4f v = matrix.transform(new Vector4f(x, y, z, 1.0F));
		return m_5483_(v.x(), v.y(), v.z());
	}

	/** color in floats */
	default VertexConsumer m_85950_(float r, float g, float b, float a) {
		return m_6122_((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
	}

	/** overlayCoords */
	default VertexConsumer m_86008_(int packed) {
		return m_7122_(packed & 0xFFFF, packed >> 16 & 0xFFFF);
	}

	/** uv2 (light) */
	default VertexConsumer m_85969_(int packed) {
		return m_7120_(packed & 0xFFFF, packed >> 16 & 0xFFFF);
	}

	/** normal, transformed by the matrix */
	default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
		Vector3f n = matrix.transform(new Vector3f(x, y, z));
		return m_5601_(n.x(), n.y(), n.z());
	}
}
