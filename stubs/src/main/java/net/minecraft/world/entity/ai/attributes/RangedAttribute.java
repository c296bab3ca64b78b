// Stand-in for Minecraft (host, not rebuilt): an attribute whose values are kept within bounds.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
	/** minValue, maxValue */
	private final double f_22307_, f_22308_;

	public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
		super(descriptionId, defaultValue);
		f_22307_ = min;
		f_22308_ = max;
	}

	@Override
	public double m_6740_(double value) {
		return Double.isNaN(value) ? f_22307_ : Math.max(f_22307_, Math.min(f_22308_, value));
	}
}
