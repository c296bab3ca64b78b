// Stand-in for Minecraft (host, not rebuilt): something with a serialized name.
package net.minecraft.util;

public interface StringRepresentable {
	/** getSerializedName */
	String m_7912_();
}
