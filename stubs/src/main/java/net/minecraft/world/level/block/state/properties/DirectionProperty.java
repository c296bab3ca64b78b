// Stand-in for Minecraft (host, not rebuilt): a block property over directions.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
	private final List<Direction> values;

	protected DirectionProperty(String name, List<Direction> values) {
		super(name, Direction.class);
		this.values = values;
	}

	/** The four horizontal directions, north first. */
	public static DirectionProperty horizontal(String name) {
		return new DirectionProperty(name, List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
	}

	@Override
	public java.util.Collection<Direction> m_6908_() {
		return values;
	}

	@Override
	public String m_6940_(Direction value) {
		return value.m_7912_();
	}
}
