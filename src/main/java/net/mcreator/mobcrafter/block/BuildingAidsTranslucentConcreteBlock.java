/*
 * A glass-type block that copies another block's properties, overrides the sound type, disables
 * occlusion and stores a dye colour that getColor returns. Faces between two neighbours that are
 * this very block instance are not drawn, and every other neighbour falls back to the glass rule.
 */
package net.mcreator.mobcrafter.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BuildingAidsTranslucentConcreteBlock extends GlassBlock {
    private final DyeColor color;

    public BuildingAidsTranslucentConcreteBlock(DyeColor color) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50147_)
                .m_60918_(SoundType.f_56744_)
                .m_60955_());
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacentBlockState, Direction side) {
        // This is an instance comparison, so a neighbour built as a separate instance, such as one
        // with another colour, keeps the shared face visible.
        if (adjacentBlockState.m_60734_() == this) {
            return true;
        }
        return super.m_6104_(state, adjacentBlockState, side);
    }
}
