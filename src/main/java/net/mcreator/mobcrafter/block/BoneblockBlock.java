/*
 * Captures a structure into unit data when a player right-clicks this block while holding the
 * capture tool, and pushes the result out to players. Any other held item passes the click on. On
 * the server the data is built through the capture API with an id derived from the position,
 * reported in chat, and sent by three sync calls.
 */
package net.mcreator.mobcrafter.block;

import java.io.IOException;

import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.init.MobCrafterModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 骨块工具方块
 *
 * 工作原理：
 * 1. 玩家使用捕捉工具（CaptureTool）右键点击骨块
 * 2. 骨块扫描其周围的结构范围
 * 3. 根据扫描结果生成 UnitData
 * 4. UnitData 同步给客户端
 *
 * 关键特性：
 * - 仅在使用捕捉工具时触发捕捉操作
 * - 根据方块位置生成单位ID
 * - 自动同步到所有相关玩家，让他们知道新单位已创建
 */
public class BoneblockBlock extends Block {
	public BoneblockBlock() {
		super(BlockBehaviour.Properties.m_284310_().m_60918_(SoundType.f_56739_).m_60913_(1f, 10f));
	}

	@Override
	public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
		// Returns 15 for every state and position.
		return 15;
	}

	@Override
	public InteractionResult m_6227_(BlockState blockstate, Level world, BlockPos blockpos, Player entity,
			InteractionHand hand, BlockHitResult hit) {
		// 检查玩家手持的物品
		final var stack = entity.m_21120_(hand);

		// 仅允许使用捕捉工具进行捕捉操作
		if (!stack.m_150930_(MobCrafterModItems.CAPTURETOOL.get())) {
			// PASS lets the click go on to the item and other handlers when the held item is not
			// the capture tool.
			return InteractionResult.PASS;
		}

		if (!world.f_46443_ && world instanceof ServerLevel server) {
			// 生成单位ID，基于方块位置
			String unitId = "unit_" + blockpos.m_123341_() + "_" + blockpos.m_123342_() + "_" + blockpos.m_123343_();

			try {
				// 使用 MobCrafterAPI 进行结构捕捉和单位数据生成
				var data = MobCrafterAPI.captureStructureFromBoneblock(server, blockpos, entity, unitId, "Captured Unit");

				entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("Saved unit: " + data.id), false);

				// 将捕捉到的单位数据同步到相关玩家
				// - 向interested列表中的玩家同步单位列表
				// - 向请求者同步完整的单位数据
				// 这样各个玩家都知道有新的单位可用
				if (entity instanceof ServerPlayer sp) {
					// Order of the sync calls: interested players get the refreshed list first,
					// then players relevant to this unit get its data, and last the clicking
					// player is sent the data directly, regardless of the first two calls.
					net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitListToInterested(sp.f_8924_);
					net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitDataToRelevantPlayers(sp.f_8924_, data);
					net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitDataTo(sp, data);
				}
			} catch (IOException e) {
				// An IOException from the capture skips the success message and all sync calls,
				// and only the error text is shown.
				entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("Failed to save unit: " + e.getMessage()), false);
			}
			return InteractionResult.SUCCESS;
		}
		// Reached on the client; once the tool check passes, both sides return SUCCESS whether or
		// not the capture ran or succeeded.
		return InteractionResult.SUCCESS;
	}
}
