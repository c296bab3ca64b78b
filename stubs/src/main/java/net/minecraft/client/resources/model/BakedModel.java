// Stand-in for Minecraft's renderer (host, not rebuilt): a block's model: its quads per face.
// Forge's additions (quads with model data and a layer, the layers of a state) have defaults.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
	/** getQuads */
	List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource rand);

	/** useAmbientOcclusion, isGui3d, usesBlockLight, isCustomRenderer */
	boolean m_7541_();

	boolean m_7539_();

	boolean m_7547_();

	boolean m_7521_();

	/** getParticleIcon, getTransforms, getOverrides */
	TextureAtlasSprite m_6160_();

	ItemTransforms m_7442_();

	ItemOverrides m_7343_();

	default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
		return m_213637_(state, side, rand);
	}

	default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
		return ChunkRenderTypeSet.of(ItemBlockRenderTypes.m_109282_(state));
	}
}
