// Stand-in for Minecraft's renderer (host, not rebuilt): render state; nothing is drawn, so the
// calls only hold the state they set.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
	private static Supplier<ShaderInstance> shader = () -> null;
	private static final Matrix4f projection = new Matrix4f();

	public static void setShaderColor(float r, float g, float b, float a) {
	}

	public static void enableBlend() {
	}

	public static void disableBlend() {
	}

	public static void defaultBlendFunc() {
	}

	public static void enableCull() {
	}

	public static void disableCull() {
	}

	public static void setShaderTexture(int unit, ResourceLocation texture) {
	}

	public static void setShader(Supplier<ShaderInstance> supplier) {
		shader = supplier;
	}

	public static Matrix4f getProjectionMatrix() {
		return projection;
	}
}
