// Stand-in for Minecraft's renderer (host, not rebuilt): one face of a model: four corners,
// the way it faces, its tint layer and texture.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
	/** The four corners, x y z each. */
	private final float[] corners;
	private final Direction direction;
	private final int tintIndex;
	private final TextureAtlasSprite sprite;

	public BakedQuad(float[] corners, int tintIndex, Direction direction, TextureAtlasSprite sprite) {
		this.corners = corners;
		this.tintIndex = tintIndex;
		this.direction = direction;
		this.sprite = sprite;
	}

	public float[] corners() {
		return corners;
	}

	/** getDirection */
	public Direction m_111306_() {
		return direction;
	}
}
