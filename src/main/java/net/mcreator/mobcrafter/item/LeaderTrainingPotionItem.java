/*
 * Potions that add training experience to a squad leader unit when a player uses one on it. Each
 * grade carries a fixed amount stored in hundredths of a point. The server checks that the target
 * is a leader and that the player owns it or is an operator, credits the amount in the level's
 * persistent training data under the owner and squad id, then spends one potion, plays a sound and
 * reports the unit's new level. Rejections send a red action-bar message and still return success,
 * so the interaction goes no further.
 */
package net.mcreator.mobcrafter.item;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class LeaderTrainingPotionItem extends Item {
    /**
     * Each grade fixes the experience granted, a translation key for its name and the rarity given
     * to the item.
     */
    public enum Grade {
        COPPER(5000L, "gui.mob_crafter.item.training_potion.grade.copper", Rarity.COMMON),
        SILVER(20000L, "gui.mob_crafter.item.training_potion.grade.silver", Rarity.UNCOMMON),
        GOLD(80000L, "gui.mob_crafter.item.training_potion.grade.gold", Rarity.RARE),
        DEBUG(9999999L, "gui.mob_crafter.item.training_potion.grade.debug", Rarity.EPIC);

        /**
         * Experience in hundredths of a point: COPPER's 5000 is shown to players as 50.0.
         */
        public final long exp100;
        public final String gradeKey;
        public final Rarity rarity;

        private Grade(long exp100, String gradeKey, Rarity rarity) {
            this.exp100 = exp100;
            this.gradeKey = gradeKey;
            this.rarity = rarity;
        }
    }

    private final Grade grade;

    public LeaderTrainingPotionItem(Grade grade) {
        super(new Item.Properties().m_41487_(64).m_41497_(grade.rarity));
        this.grade = grade;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        Level level = player.m_9236_();
        // The client reports success without changing anything; all the work happens on the
        // server.
        if (level.f_46443_) return InteractionResult.SUCCESS;

        // Any other living entity is passed on so its own interaction can still run.
        if (!(target instanceof StructureEntity unit)) return InteractionResult.PASS;

        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;

        if (!unit.isSquadLeader()) {
            player.m_5661_(Component.m_237115_("message.mob_crafter.training_potion.not_leader").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.SUCCESS;
        }

        // 所有权检查（允许管理员操作）
        UUID ownerUUID = unit.getOwnerUUID();
        boolean isAdmin = player.m_20310_(2); // OP level 2+
        // A unit with no owner can be trained by any player; otherwise only its owner or an
        // operator can train it.
        if (ownerUUID != null && !ownerUUID.equals(player.m_20148_()) && !isAdmin) {
            player.m_5661_(Component.m_237115_("message.mob_crafter.unit.no_permission").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.SUCCESS;
        }

        long squadId = unit.getSquadId();
        // 使用单位的 OwnerUUID，如果没有则使用操作玩家的 UUID
        UUID effectiveOwner = ownerUUID != null ? ownerUUID : player.m_20148_();
        LeaderTrainingSavedData saved = LeaderTrainingSavedData.get(serverLevel);
        // A null record means nothing was credited, so the potion is kept and no sound or message
        // follows.
        LeaderTrainingRecord rec = saved.addExp100(effectiveOwner, squadId, grade.exp100);
        if (rec == null) return InteractionResult.SUCCESS;

        // 消耗物品（调试等级在创造模式下不消耗）
        if (grade != Grade.DEBUG || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        // The pitch varies at random between 0.9 and 1.1, so repeated uses sound slightly
        // different.
        serverLevel.m_6263_(null, unit.m_20185_(), unit.m_20186_(), unit.m_20189_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 1f, 0.9f + level.f_46441_.m_188501_() * 0.2f);

        // Converts hundredths back to points for the message, e.g. GOLD's 80000 becomes "800.0".
        double expNormal = grade.exp100 / 100.0;
        player.m_5661_(Component.m_237110_("message.mob_crafter.training_potion.success", unit.m_7755_(), String.format("%.1f", expNormal), rec.level).m_130940_(ChatFormatting.GREEN), true);

        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("gui.mob_crafter.item.training_potion.tooltip_1").m_130940_(ChatFormatting.GRAY));
        // Same hundredths-to-points conversion as the success message, so tooltip and message
        // agree.
        tooltip.add(Component.m_237110_("gui.mob_crafter.item.training_potion.tooltip_exp", String.format("%.1f", grade.exp100 / 100.0)).m_130940_(ChatFormatting.AQUA));
        if (grade == Grade.DEBUG) {
            tooltip.add(Component.m_237115_("gui.mob_crafter.item.training_potion.tooltip_debug").m_130940_(ChatFormatting.YELLOW));
        }
    }
}
