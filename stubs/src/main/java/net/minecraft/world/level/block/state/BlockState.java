// Stand-in for Minecraft (host, not rebuilt): a block with values for its properties. A state
// with other values is a new state; states are equal when block and values are.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
	private final Block block;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
		this.block = block;
		this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	public Block m_60734_() {
		return block;
	}

	/** isAir */
	public boolean m_60795_() {
		return block.isAir();
	}

	/** is */
	public boolean m_60713_(Block other) {
		return block == other;
	}

	/** getShape */
	public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
		return block.m_5940_(this, level, pos, CollisionContext.m_82749_());
	}

	/** getCollisionShape */
	public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
		return block.m_5939_(this, level, pos, CollisionContext.m_82749_());
	}

	/** getOcclusionShape */
	public VoxelShape m_60768_(BlockGetter level, BlockPos pos) {
		return block.m_7952_(this, level, pos);
	}

	/** getRenderShape */
	public RenderShape m_60799_() {
		return block.m_7514_(this);
	}

	/** canOcclude */
	public boolean m_60815_() {
		return !block.properties().noOcclusionSet();
	}

	/** getFluidState */
	public FluidState m_60819_() {
		return block.m_5888_(this);
	}

	/** getMapColor */
	public net.minecraft.world.level.material.MapColor m_284242_(BlockGetter level, BlockPos pos) {
		// Gives NONE for air and STONE for every other block, unlike Minecraft, which returns the
		// map colour set in the block's properties.
		return m_60795_() ? net.minecraft.world.level.material.MapColor.f_283808_ : net.minecraft.world.level.material.MapColor.STONE;
	}

	/** canSurvive */
	public boolean m_60710_(LevelReader level, BlockPos pos) {
		return block.m_7898_(this, level, pos);
	}

	/** isRedstoneConductor */
	public boolean m_60796_(BlockGetter level, BlockPos pos) {
		return !m_60795_() && block.properties().conducts(this, level, pos);
	}

	/** isFaceSturdy: a full face there */
	public boolean m_60783_(BlockGetter level, BlockPos pos, Direction direction) {
		// True here only when one box fills the whole block, while Minecraft tests just the face
		// toward the direction, so a bottom slab is sturdy downward there but not here.
		return !m_60808_(level, pos).m_83281_() && m_60808_(level, pos).m_83299_().stream()
				.anyMatch(b -> b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1);
	}

	/** getValues */
	public Map<Property<?>, Comparable<?>> m_61148_() {
		return values;
	}

	/** getValue */
	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T m_61143_(Property<T> property) {
		Comparable<?> v = values.get(property);
		if (v == null)
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
		return (T) v;
	}

	/** setValue */
	public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
		if (!values.containsKey(property))
			throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
		Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
		copy.put(property, value);
		return new BlockState(block, copy);
	}

	@Override
	public boolean equals(Object o) {
		// Compares block and values because setValue builds a new object each time, while
		// Minecraft's states are prebuilt, shared objects compared by identity.
		return o instanceof BlockState s && s.block == block && s.values.equals(values);
	}

	@Override
	public int hashCode() {
		return block.hashCode() * 31 + values.hashCode();
	}

	@Override
	public String toString() {
		return "Block{" + net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(block) + "}" + values;
	}
}
