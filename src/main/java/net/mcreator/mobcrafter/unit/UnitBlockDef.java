/*
 * Describes one block of a unit's shape as an integer offset plus a block id string and an
 * optional block-state string; the two-argument constructor leaves blockState null.
 */
package net.mcreator.mobcrafter.unit;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class UnitBlockDef {
	public int dx, dy, dz;
	public String blockId; // "minecraft:stone"
	public String blockState;

	public UnitBlockDef() {
	}

	public UnitBlockDef(BlockPos relativePos, ResourceLocation blockKey) {
		this(relativePos, blockKey, null);
	}

	public UnitBlockDef(BlockPos relativePos, ResourceLocation blockKey, String blockState) {
		this.dx = relativePos.m_123341_();
		this.dy = relativePos.m_123342_();
		this.dz = relativePos.m_123343_();
		// A null key stores a null blockId; relativePos itself must be non-null.
		this.blockId = blockKey != null ? blockKey.toString() : null;
		this.blockState = blockState;
	}
}
