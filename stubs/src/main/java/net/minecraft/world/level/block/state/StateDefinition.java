// Stand-in for Minecraft (host, not rebuilt): the properties a block's states have.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
	private final O owner;
	private final Map<String, Property<?>> properties;

	private StateDefinition(O owner, Map<String, Property<?>> properties) {
		this.owner = owner;
		this.properties = properties;
	}

	/** any: the state with each property at its first value */
	@SuppressWarnings("unchecked")
	public S m_61090_() {
		return (S) new BlockState((net.minecraft.world.level.block.Block) owner, defaults());
	}

	/** getProperty by name; null when absent */
	public Property<?> m_61081_(String name) {
		return properties.get(name);
	}

	/** Each property at its first possible value. */
	public Map<Property<?>, Comparable<?>> defaults() {
		Map<Property<?>, Comparable<?>> out = new LinkedHashMap<>();
		for (Property<?> p : properties.values())
			out.put(p, p.m_6908_().iterator().next());
		return out;
	}

	public static class Builder<O, S> {
		private final Map<String, Property<?>> properties = new LinkedHashMap<>();
		private final O owner;

		public Builder(O owner) {
			this.owner = owner;
		}

		/** add */
		public Builder<O, S> m_61104_(Property<?>... props) {
			for (Property<?> p : props)
				properties.put(p.m_61708_(), p);
			return this;
		}

		/** create */
		public StateDefinition<O, S> m_61101_() {
			return new StateDefinition<>(owner, properties);
		}
	}
}
