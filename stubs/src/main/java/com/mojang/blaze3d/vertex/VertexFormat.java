// Stand-in for Minecraft's renderer (host, not rebuilt): a vertex layout, by name.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	private final String name;

	public VertexFormat(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public enum Mode {
		LINES, TRIANGLES, QUADS
	}
}
