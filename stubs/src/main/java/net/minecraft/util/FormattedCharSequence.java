// Stand-in for Minecraft (host, not rebuilt): text ready to draw; here it is its plain string.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
	String text();

	static FormattedCharSequence of(String text) {
		return () -> text;
	}
}
