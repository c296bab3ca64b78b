// Stand-in for Minecraft's renderer (host, not rebuilt): a render layer, by name.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
	private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
	private static final RenderType SOLID = of("solid"), CUTOUT = of("cutout"), TRANSLUCENT = of("translucent");
	private final String name;

	private RenderType(String name) {
		this.name = name;
	}

	private static RenderType of(String name) {
		return TYPES.computeIfAbsent(name, RenderType::new);
	}

	/** solid, cutout, translucent */
	public static RenderType m_110451_() {
		return SOLID;
	}

	public static RenderType m_110463_() {
		return CUTOUT;
	}

	public static RenderType m_110466_() {
		return TRANSLUCENT;
	}

	/** entityCutoutNoCull */
	public static RenderType m_110446_(ResourceLocation texture) {
		return of("entity_cutout_no_cull:" + texture);
	}

	/** entityTranslucent */
	public static RenderType m_110473_(ResourceLocation texture) {
		return of("entity_translucent:" + texture);
	}

	/** setupRenderState, clearRenderState */
	public void m_110185_() {
	}

	/**
	 * Clearing the layer's state does nothing in this stub, unlike Minecraft, where it undoes the
	 * render state set up for the layer.
	 */
	public void m_110188_() {
	}

	@Override
	public String toString() {
		return name;
	}
}
