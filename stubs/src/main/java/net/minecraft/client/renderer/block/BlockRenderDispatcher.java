// Stand-in for Minecraft's renderer (host, not rebuilt): a block's model is the boxes of its
// shape, one quad per face of each box; drawing puts the four corners of each quad into the
// vertex consumer.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
	private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

	/** getBlockModel */
	public BakedModel m_110910_(BlockState state) {
		// The model is built from the boxes of the block's shape in this stub, unlike Minecraft,
		// which looks up the baked model loaded from resources; air gives no boxes.
		List<AABB> boxes = state.m_60795_() ? List.of() : state.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83299_();
		TextureAtlasSprite sprite = new TextureAtlasSprite(String.valueOf(state.m_60734_()));
		return new BakedModel() {
			@Override
			public List<BakedQuad> m_213637_(BlockState s, Direction side, RandomSource rand) {
				List<BakedQuad> quads = new ArrayList<>();
				// The unculled side (null) gives no quads in this stub, whereas a Minecraft model
				// can return quads there.
				if (side != null)
					for (AABB b : boxes)
						quads.add(new BakedQuad(face(b, side), -1, side, sprite));
				return quads;
			}

			@Override
			public boolean m_7541_() {
				return true;
			}

			@Override
			public boolean m_7539_() {
				return true;
			}

			@Override
			public boolean m_7547_() {
				return true;
			}

			@Override
			public boolean m_7521_() {
				return false;
			}

			@Override
			public TextureAtlasSprite m_6160_() {
				return sprite;
			}

			@Override
			public ItemTransforms m_7442_() {
				return ItemTransforms.f_111786_;
			}

			@Override
			public ItemOverrides m_7343_() {
				return ItemOverrides.f_111734_;
			}
		};
	}

	/** The four corners of a box's face. */
	private static float[] face(AABB b, Direction d) {
		float x0 = (float) b.f_82288_, y0 = (float) b.f_82289_, z0 = (float) b.f_82290_, x1 = (float) b.f_82291_, y1 = (float) b.f_82292_, z1 = (float) b.f_82293_;
		return switch (d) {
			case DOWN -> new float[] {x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1};
			case UP -> new float[] {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0};
			case NORTH -> new float[] {x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0};
			case SOUTH -> new float[] {x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1};
			case WEST -> new float[] {x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1};
			case EAST -> new float[] {x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0};
		};
	}

	/** getModelRenderer */
	public ModelBlockRenderer m_110937_() {
		return modelRenderer;
	}

	/** renderSingleBlock */
	public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
		// Only MODEL shapes draw in this stub; Minecraft also passes animated entity-block shapes
		// to its item renderer.
		if (state.m_60799_() != RenderShape.MODEL)
			return;
		RenderType layer = ItemBlockRenderTypes.m_109282_(state);
		modelRenderer.renderModel(poseStack.m_85850_(), buffer.m_6299_(layer), state, m_110910_(state), 1, 1, 1, light, overlay, ModelData.EMPTY, layer);
	}

	public static class ModelBlockRenderer {
		/** Forge's renderModel: the quads of every face, each as four vertices */
		public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float r, float g, float b, int light,
				int overlay, ModelData data, RenderType layer) {
			RandomSource rand = RandomSource.m_216327_();
			List<Direction> sides = new ArrayList<>(List.of(Direction.values()));
			sides.add(null);
			for (Direction side : sides)
				for (BakedQuad q : model.getQuads(state, side, rand, data, layer)) {
					float[] c = q.corners();
					for (int i = 0; i < 4; i++) {
						// Each corner gets the passed color, light and overlay with texture
						// coordinates 0,0, unlike Minecraft, which shades and tints per quad and
						// uses the sprite's coordinates.
						consumer.m_252986_(pose.m_252922_(), c[i * 3], c[i * 3 + 1], c[i * 3 + 2]).m_85950_(r, g, b, 1).m_7421_(0, 0).m_86008_(overlay).m_85969_(light);
						consumer.m_252939_(pose.m_252943_(), q.m_111306_().m_122429_(), q.m_111306_().m_122430_(), q.m_111306_().m_122431_());
						consumer.m_5752_();
					}
				}
		}
	}
}
