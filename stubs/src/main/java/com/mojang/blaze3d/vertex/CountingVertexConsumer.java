// Stand-in for Minecraft's renderer (host, not rebuilt): a vertex consumer that draws nothing:
// it counts the vertices it is given and keeps the box they span.
package com.mojang.blaze3d.vertex;

public class CountingVertexConsumer implements VertexConsumer {
	public int vertices;
	public double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
	public double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

	@Override
	public VertexConsumer m_5483_(double x, double y, double z) {
		minX = Math.min(minX, x);
		minY = Math.min(minY, y);
		minZ = Math.min(minZ, z);
		maxX = Math.max(maxX, x);
		maxY = Math.max(maxY, y);
		maxZ = Math.max(maxZ, z);
		return this;
	}

	@Override
	public VertexConsumer m_6122_(int r, int g, int b, int a) {
		return this;
	}

	@Override
	public VertexConsumer m_7421_(float u, float v) {
		return this;
	}

	@Override
	public VertexConsumer m_7122_(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer m_7120_(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer m_5601_(float x, float y, float z) {
		return this;
	}

	@Override
	public void m_5752_() {
		vertices++;
	}

	@Override
	public void m_7404_(int r, int g, int b, int a) {
	}

	@Override
	public void m_141991_() {
	}
}
