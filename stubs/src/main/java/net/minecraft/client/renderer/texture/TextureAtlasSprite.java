// Stand-in for Minecraft's renderer (host, not rebuilt): a texture on the atlas, by name.
package net.minecraft.client.renderer.texture;

public record TextureAtlasSprite(String name) {
}
