// Stand-in for Minecraft (host, not rebuilt): an entity's attribute instances.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
	private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

	public AttributeMap(AttributeSupplier supplier) {
		supplier.values.forEach((a, v) -> instances.put(a, new AttributeInstance(a, v)));
	}

	/** getInstance: null when the entity has no such attribute */
	public AttributeInstance m_22146_(Attribute attribute) {
		return instances.get(attribute);
	}
}
