// Stand-in for Minecraft (host, not rebuilt): a named block property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
	private final String name;
	private final Class<T> clazz;

	protected Property(String name, Class<T> clazz) {
		this.name = name;
		this.clazz = clazz;
	}

	public String m_61708_() {
		return name;
	}

	/** getPossibleValues */
	public abstract Collection<T> m_6908_();

	/** getName of a value */
	public abstract String m_6940_(T value);

	/** getValue: parses a value's name */
	public Optional<T> m_6215_(String valueName) {
		return m_6908_().stream().filter(v -> m_6940_(v).equals(valueName)).findFirst();
	}

	@Override
	public String toString() {
		return name;
	}
}
