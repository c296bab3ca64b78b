package net.mcreator.mobcrafter.client.renderer;

/**
 * 方块渲染工具（按面剔除、面屏蔽模型）。
 */
public final class UnitBlockRenderUtil {

    private UnitBlockRenderUtil() {}

    /** 与 BlockRenderDispatcher 同线程渲染，用 ThreadLocal 传递当前方块的隐藏面位掩码。 */
    private static final ThreadLocal<Byte> CURRENT_HIDDEN_FACES = ThreadLocal.withInitial(() -> (byte) 0);

    /** 按线程复用 RandomSource，避免每个方块新建一个。 */
    private static final ThreadLocal<net.minecraft.util.RandomSource> TL_RANDOM =
            ThreadLocal.withInitial(net.minecraft.util.RandomSource::m_216327_);

    /** 模型屏蔽包装的缓存（按对象身份）：同一原模型只包装一次；无界但受原模型数量约束。 */
    private static final java.util.Map<net.minecraft.client.resources.model.BakedModel,
            net.minecraft.client.resources.model.BakedModel> MASKED_MODEL_CACHE =
            java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /**
     * 渲染单个方块，可选按面剔除（被相邻实心方块包裹的面不渲染）。
     * 这里展开渲染流程以便对 MODEL 类型的方块做面剔除。
     * 模型用包装返回：被标记的"隐藏面"在 getQuads 阶段就返回空，连 transform/取色都跳过。
     *
     * @param hiddenFacesMask    6 位 bitmask；某 bit 为 1 表示对应面不渲染（被完全包裹）
     * @param simplifyFarShading true 时跳过方块取色，统一使用白色
     */
    public static void renderSingleBlockWithFaceCulling(
            net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer,
            net.minecraft.world.level.block.state.BlockState state,
            byte hiddenFacesMask,
            boolean simplifyFarShading,
            com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffer,
            int packedLight,
            int overlay) {
        net.minecraft.world.level.block.RenderShape renderShape = state.m_60799_();
        if (renderShape == net.minecraft.world.level.block.RenderShape.INVISIBLE) {
            return;
        }
        if (renderShape == net.minecraft.world.level.block.RenderShape.MODEL) {
            net.minecraft.client.resources.model.BakedModel baseModel =
                    blockRenderer.m_110910_(state);
            // 没有隐藏面时直接用原 model；有隐藏面才包装（缓存复用）。
            net.minecraft.client.resources.model.BakedModel model =
                    hiddenFacesMask == 0 ? baseModel
                            : MASKED_MODEL_CACHE.computeIfAbsent(baseModel, FaceMaskedBakedModel::new);
            float r, g, b;
            if (simplifyFarShading) {
                r = g = b = 1f;
            } else {
                // Colour comes with no level or position and tint index 0. Channels are 0xRRGGBB
                // over 255; for example, 0x80FF00 gives 0.5, 1, 0.
                int color = net.minecraft.client.Minecraft.m_91087_()
                        .m_91298_().m_92577_(state, null, null, 0);
                r = ((color >> 16) & 0xFF) / 255f;
                g = ((color >> 8) & 0xFF) / 255f;
                b = (color & 0xFF) / 255f;
            }
            // 复用 ThreadLocal RandomSource，每次以固定种子重置。
            net.minecraft.util.RandomSource rand = TL_RANDOM.get();
            // A fixed seed makes models with random variants choose the same quads every frame.
            rand.m_188584_(42L);
            // 把当前隐藏面 mask 跟线程绑定，FaceMaskedBakedModel.getQuads 读取，
            // 被剔除的面直接返回空列表，后续 transform/取色都被跳过 —— dispatcher 完全无感。
            Byte previousHidden = CURRENT_HIDDEN_FACES.get();
            CURRENT_HIDDEN_FACES.set(hiddenFacesMask);
            try {
                for (net.minecraft.client.renderer.RenderType rt : model.getRenderTypes(state, rand, net.minecraftforge.client.model.data.ModelData.EMPTY)) {
                    blockRenderer.m_110937_().renderModel(
                            poseStack.m_85850_(),
                            buffer.m_6299_(net.minecraftforge.client.RenderTypeHelper.getEntityRenderType(rt, false)),
                            state, model, r, g, b, packedLight, overlay,
                            net.minecraftforge.client.model.data.ModelData.EMPTY, rt);
                }
            } finally {
                CURRENT_HIDDEN_FACES.set(previousHidden);
            }
        } else if (renderShape == net.minecraft.world.level.block.RenderShape.ENTITYBLOCK_ANIMATED) {
            // Animated entity blocks are drawn through the item renderer; the mask and colour do
            // not apply here.
            net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(state.m_60734_());
            net.minecraftforge.client.extensions.common.IClientItemExtensions.of(stack)
                    .getCustomRenderer().m_108829_(stack,
                            net.minecraft.world.item.ItemDisplayContext.NONE,
                            poseStack, buffer, packedLight, overlay);
        }
    }

    /**
     * 包装一个 BakedModel，决定"哪些面不该被发射"的决策在本层完成：
     * 发射 quad 前查 {@link #CURRENT_HIDDEN_FACES}，被剔除的面直接返回空 —— renderModel 里
     * 相关 transform/取色全跳过。
     */
    private static final class FaceMaskedBakedModel implements net.minecraft.client.resources.model.BakedModel {
        private final net.minecraft.client.resources.model.BakedModel delegate;

        private FaceMaskedBakedModel(net.minecraft.client.resources.model.BakedModel delegate) {
            this.delegate = delegate;
        }

        @Override
        public java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> m_213637_(
                @org.jetbrains.annotations.Nullable net.minecraft.world.level.block.state.BlockState state,
                @org.jetbrains.annotations.Nullable net.minecraft.core.Direction side,
                net.minecraft.util.RandomSource rand) {
            // Only directional quads can be hidden; quads with a null side are always returned.
            if (side != null) {
                byte mask = CURRENT_HIDDEN_FACES.get();
                if ((mask & faceBit(side)) != 0) return java.util.Collections.emptyList();
            }
            return delegate.m_213637_(state, side, rand);
        }

        @Override public boolean m_7541_() { return delegate.m_7541_(); }
        @Override public boolean m_7539_() { return delegate.m_7539_(); }
        @Override public boolean m_7547_() { return delegate.m_7547_(); }
        @Override public boolean m_7521_() { return delegate.m_7521_(); }
        @Override public net.minecraft.client.renderer.texture.TextureAtlasSprite m_6160_() { return delegate.m_6160_(); }
        @Override public net.minecraft.client.renderer.block.model.ItemTransforms m_7442_() { return delegate.m_7442_(); }
        @Override public net.minecraft.client.renderer.block.model.ItemOverrides m_7343_() { return delegate.m_7343_(); }
    }

    /** Direction → 位掩码 bit。bit 0..5 对应 DOWN, UP, NORTH, SOUTH, WEST, EAST。 */
    private static byte faceBit(net.minecraft.core.Direction d) {
        // Bit order must match the masks callers build: DOWN is bit 0 through EAST bit 5.
        return switch (d) {
            case DOWN -> 0x01;
            case UP -> 0x02;
            case NORTH -> 0x04;
            case SOUTH -> 0x08;
            case WEST -> 0x10;
            case EAST -> 0x20;
        };
    }
}
