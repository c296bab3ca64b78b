/*
 * Wand item that runs a procedure each time it is used and shows a tooltip that expands while
 * Shift is held. Use first takes the default item result, then passes the world, the player's
 * coordinates and the player to the procedure, and returns that default result unchanged whatever
 * the procedure did.
 */
package net.mcreator.mobcrafter.item;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.mobcrafter.procedures.CommanderWandYoukuritukusitatokiProcedure;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class CommanderWandItem extends Item {

	public CommanderWandItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		InteractionResultHolder<ItemStack> ar = super.m_7203_(world, entity, hand);
		// There is no side check here, so the procedure is called on both the client and the
		// server.
		CommanderWandYoukuritukusitatokiProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		return ar;
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level world, List<Component> list, TooltipFlag flag) {
		// While Shift is held the three detail lines replace the summary and the hint to press
		// Shift.
		if (Screen.m_96638_()) {
			list.add(Component.m_237115_("item.mob_crafter.commander_wand.tooltip_1").m_130940_(ChatFormatting.GRAY));
			list.add(Component.m_237115_("item.mob_crafter.commander_wand.tooltip_2").m_130940_(ChatFormatting.GRAY));
			list.add(Component.m_237115_("item.mob_crafter.commander_wand.tooltip_3").m_130940_(ChatFormatting.GRAY));
		} else {
			list.add(Component.m_237115_("item.mob_crafter.commander_wand.tooltip_summary").m_130940_(ChatFormatting.GRAY));
			list.add(Component.m_237115_("item.mob_crafter.tooltip.shift_for_details").m_130940_(ChatFormatting.DARK_GRAY));
		}
	}
}
