/*
 * Draws a projectile entity as the block structure held in its unit data, one block model per
 * cached block. The render method finds a level-of-detail step from the squared camera distance,
 * turns the pose toward the velocity or the entity's own facing, adds per-tick spins and scale,
 * and then places each cached block relative to the cache's pivot. Block states and pivot values
 * come from UnitRenderBlockCache, looked up by the unit data, so nothing is kept between frames.
 */
package net.mcreator.mobcrafter.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.mobcrafter.entity.StructureProjectileEntity;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * 远程攻击投射物渲染器：每个方块作为独立的小块渲染。
 * 使用 BlockRenderDispatcher 渲染实方块，缓存取自 {@link UnitRenderBlockCache}。
 */
public class StructureProjectileRenderer extends EntityRenderer<StructureProjectileEntity> {

    /** 远程投射物 LOD：近景全渲染，中景约一半，远景约三分之一。 */
    private static final double LOD_NEAR_SQ = 24.0 * 24.0;
    /**
     * Both limits are squared so they compare directly with the squared camera distance: past 24
     * blocks (576) roughly half the blocks are drawn, and past 48 blocks (2304) roughly a third.
     */
    private static final double LOD_MID_SQ = 48.0 * 48.0;

    public StructureProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(StructureProjectileEntity entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        UnitData data = entity.getProjectileUnitData();
        // Nothing is drawn when the unit data or its block list is missing or empty; the pose
        // stack is left untouched on these early returns.
        if (data == null || data.blocks == null || data.blocks.isEmpty()) {
            return;
        }

        UnitRenderBlockCache.CacheEntry cache = UnitRenderBlockCache.get(data);
        if (cache == null) {
            return;
        }

        float scale = entity.getProjectileRenderScale();
        // Stays 1, so every block is drawn, if the camera lookup throws; for example a camera 30
        // blocks away gives 900, which is above 576 but not above 2304, so the step becomes 2.
        int skipStep = 1;
        try {
            // 防御式：渲染器里拿不到 client 时不做 LOD（避免影响渲染）。
            net.minecraft.world.phys.Vec3 camPos = net.minecraft.client.Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            double ddx = camPos.f_82479_ - entity.m_20185_();
            double ddy = camPos.f_82480_ - entity.m_20186_();
            double ddz = camPos.f_82481_ - entity.m_20189_();
            double distSq = ddx * ddx + ddy * ddy + ddz * ddz;
            if (distSq > LOD_MID_SQ) {
                skipStep = 3;
            } else if (distSq > LOD_NEAR_SQ) {
                skipStep = 2;
            }
        } catch (Throwable ignored) {
        }
        int pivotDy = cache.pivotDy;
        float pivotCenterX = cache.pivotCenterX;
        float pivotCenterZ = cache.pivotCenterZ;

        net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer =
                net.minecraft.client.Minecraft.m_91087_().m_91289_();

        // This outer pose wraps orientation, spin and scale, and the matching pop at the end
        // restores the caller's pose.
        poseStack.m_85836_();

        // 朝向（按速度方向）；速度近零时沿用实体自身朝向
        net.minecraft.world.phys.Vec3 v = entity.m_20184_();
        float baseYaw = entity.m_146908_();
        float basePitch = entity.m_146909_();
        // The velocity's squared length must exceed 1e-6, so a nearly stopped projectile keeps the
        // entity's stored yaw and pitch.
        if (v.m_82556_() > 1.0E-6) {
            // Example: velocity (0,0,1) gives atan2(1,0) = 90 degrees, minus 90, so yaw is 0;
            // velocity (1,1,0) has horizontal length 1, so pitch is -atan2(1,1) = -45 degrees.
            baseYaw = (float) (net.minecraft.util.Mth.m_14136_(v.f_82481_, v.f_82479_) * (180.0 / Math.PI)) - 90.0F;
            basePitch = (float) (-net.minecraft.util.Mth.m_14136_(v.f_82480_,
                    Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_)) * (180.0 / Math.PI));
        }

        // 在上面基础朝向之后叠加美术资源的前方微调角度
        float frontYaw = data.frontYaw;
        // Yaw is negated after the front offset and a fixed -180 are added, then applied about the
        // vertical axis; pitch is applied after it, so it tilts about the already-turned X axis.
        float MODEL_YAW_OFFSET = -180.0F;
        poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-(baseYaw + frontYaw + MODEL_YAW_OFFSET)));
        poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(basePitch));

        // 飞行自转（Yaw/Pitch/Roll，按 tick 旋转）
        float spinT = entity.f_19797_ + partialTicks;
        // Each spin angle in degrees is (tick count + partial ticks) times its rate, so it grows
        // smoothly between ticks, and a zero rate skips that rotation. Scale is applied after all
        // rotations, so the structure grows or shrinks around the pivot.
        float sy = entity.getProjectileSpinYaw();
        float sp = entity.getProjectileSpinPitch();
        float sr = entity.getProjectileSpinRoll();
        if (sy != 0.0F) {
            poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(spinT * sy));
        }
        if (sp != 0.0F) {
            poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(spinT * sp));
        }
        if (sr != 0.0F) {
            poseStack.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(spinT * sr));
        }
        poseStack.m_85841_(scale, scale, scale);

        // 逐方块渲染；远距时按位置哈希抽样跳过部分方块
        int blockLight = data.emitsLight ? 0xF000F0 : packedLight;
        // Light-emitting units use the packed full-brightness value for every block in place of
        // the world light passed in.
        for (UnitRenderBlockCache.RenderBlock rb : cache.getRenderBlocks()) {
            if (skipStep > 1) {
                // The hash depends only on the block's offset, so the same blocks are kept every
                // frame, and floorMod keeps the remainder non-negative even when the product
                // overflows to a negative value. Example with step 2: (0,0,0) hashes to 0 and is
                // kept, while (1,0,0) hashes to 73428767, which is odd, so it is skipped.
                int h = rb.dx * 73428767 ^ rb.dy * 912367 ^ rb.dz * 0x0001e241;
                if (Math.floorMod(h, skipStep) != 0) {
                    continue;
                }
            }
            int dx = rb.dx;
            int dy = rb.dy;
            int dz = rb.dz;
            net.minecraft.world.level.block.state.BlockState state = rb.state;
            // Missing or air states are skipped before any pose is pushed.
            if (state == null || state.m_60795_()) {
                continue;
            }
            // Example: with pivotCenterX 3 and dx 3 the x shift is -0.5, so the block's unit cube
            // spans -0.5 to 0.5 around the pivot; dy minus pivotDy puts the pivot row's base at
            // the origin.
            poseStack.m_85836_();
            // 以枢轴中心为原点平移到方块位置
            poseStack.m_85837_(dx - pivotCenterX - 0.5, dy - pivotDy, dz - pivotCenterZ - 0.5);
            blockRenderer.m_110912_(state, poseStack, buffer, blockLight, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

    /**
     * Returns the same stone texture for every projectile; the blocks above are drawn from their
     * own states.
     */
    @Override
    public ResourceLocation m_5478_(StructureProjectileEntity entity) {
        return new ResourceLocation("minecraft", "textures/block/stone.png");
    }
}
