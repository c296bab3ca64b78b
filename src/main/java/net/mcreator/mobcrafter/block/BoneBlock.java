/*
 * Turns a right-click on this block into a saved unit. On the server it captures the surrounding
 * structure through the capture API, names the unit after the block's position, writes it with the
 * config loader and then refreshes the player's unit list.
 */
package net.mcreator.mobcrafter.block;

import java.io.IOException;

import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class BoneBlock extends Block {
	public BoneBlock(BlockBehaviour.Properties props) {
		super(props);
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
			BlockHitResult hit) {
		// On the client the click returns SUCCESS without doing any work; only the server path
		// below captures.
		if (level.f_46443_) {
			return InteractionResult.SUCCESS;
		}
		if (!(level instanceof ServerLevel server))
			return InteractionResult.PASS;
		// Resolve player and create a default unit id and name
		if (!(player instanceof net.minecraft.server.level.ServerPlayer sp))
			return InteractionResult.PASS;
		// The id comes from the position: a block whose three coordinate values are 10, 64 and -3
		// yields unit_10_64_-3, so repeated captures at one spot reuse the same id.
		String unitId = "unit_" + pos.m_123341_() + "_" + pos.m_123342_() + "_" + pos.m_123343_();
		try {
			UnitData data = net.mcreator.mobcrafter.api.MobCrafterAPI.captureStructureFromBoneblock(server, pos, sp, unitId,
					"Captured Unit");
			UnitConfigLoader.saveUnit(data);
			net.mcreator.mobcrafter.network.UnitSyncUtil.sendUnitListTo(sp);
			// This message is sent only after the save and the list sync have both returned; an
			// IOException skips them and the failure message is sent instead.
			sp.m_5661_(net.minecraft.network.chat.Component.m_237110_("message.mob_crafter.unit.saved", data.id), false);
		} catch (IOException e) {
			sp.m_5661_(
					net.minecraft.network.chat.Component.m_237110_("message.mob_crafter.unit.save_failed", e.getMessage()),
					false);
		}
		return InteractionResult.SUCCESS;
	}

}
