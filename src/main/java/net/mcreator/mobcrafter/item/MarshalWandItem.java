/*
 * Wand that founds, joins, leaves and disbands squads of units when used on one of them. On the
 * server, after an ownership check, the sneak state and the unit's squad fields choose the action:
 * sneaking on a squadless non-commander founds a squad led by it, on a commander disbands the
 * squad, and on a member removes it; a normal use on a commander recruits nearby squadless units,
 * on a squadless unit joins the nearest owned commander, and on a member removes it. A squad id of
 * 0 means no squad throughout.
 */
package net.mcreator.mobcrafter.item;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.OpenSquadSetupScreenPacket;
import net.mcreator.mobcrafter.network.SquadOrderSyncPacket;
import net.mcreator.mobcrafter.squad.SquadOrder;
import net.mcreator.mobcrafter.squad.SquadSavedData;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

public class MarshalWandItem extends Item {
    public MarshalWandItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        Level level = player.m_9236_();
        if (level.f_46443_) {
            // 客户端直接返回成功
            return InteractionResult.SUCCESS;
        }
        // Any other living entity is passed on to its own interaction.
        if (!(target instanceof StructureEntity unit)) {
            return InteractionResult.PASS;
        }
        UUID owner = unit.getOwnerUUID();
        // Units without an owner can be managed by any player.
        if (owner != null && !owner.equals(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.mob_crafter.unit.no_permission"), true);
            return InteractionResult.SUCCESS;
        }
        boolean sneaking = player.m_6144_();
        if (level instanceof ServerLevel serverLevel) {
            if (sneaking) {
                // This branch needs both no commander flag and squad id 0; a commander goes to the
                // disband branch and a squad member to the leave branch.
                if (!unit.isCommander() && unit.getSquadId() == 0L) {
                    // 组建小队并任命为指挥官
                    long newSquadId = createSquadId(serverLevel, unit);
                    unit.setSquadId(newSquadId);
                    unit.setCommander(true);
                    unit.setSquadRole((byte) 0); // 指挥官
                    // The commander records its own UUID as its commander, while soldiers record
                    // the commander's UUID.
                    unit.setCommanderUUID(unit.m_20148_());
                    player.m_5661_(Component.m_237110_("message.mob_crafter.squad.appointed_commander", newSquadId), true);
                    // The founding player is sent the squad setup screen for this unit and its new
                    // squad id, then an empty order so the client's view of the squad starts with
                    // no order.
                    if (player instanceof ServerPlayer sp) {
                        MobCrafterEditorNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                                new OpenSquadSetupScreenPacket(unit.m_19879_(), "", "", unit.getSquadId()));
                        MobCrafterEditorNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                                new SquadOrderSyncPacket(unit.getSquadId(), SquadOrder.none()));
                    }
                } else if (unit.isCommander()) {
                    // 解散小队
                    disbandSquad(serverLevel, unit, player);
                } else if (unit.getSquadId() != 0L) {
                    // 普通士兵退出小队
                    leaveSquad(serverLevel, player, unit);
                    player.m_5661_(Component.m_237115_("message.mob_crafter.squad.left"), true);
                }
            } else {
                // 非下蹲：指挥官则收编附近同主人单位；普通士兵则自动寻找并加入距离最近的指挥官
                if (unit.isCommander()) {
                    // The count covers only units that were squadless; units already in some squad
                    // are left alone.
                    int recruited = recruitNearbyUnitsAsSoldiers(serverLevel, unit);
                    player.m_5661_(Component.m_237110_("message.mob_crafter.squad.recruited", recruited), true);
                } else if (unit.getSquadId() == 0L) {
                    // Only commanders owned by the player holding the wand, within 32 blocks of
                    // the unit, are considered.
                    StructureEntity commander = findNearestCommander(serverLevel, unit, player);
                    if (commander != null) {
                        joinSquadAsSoldier(unit, commander);
                        String squadName = "";
                        // Falls back to the unnamed message when the commander's unit data or its
                        // squad name is missing or empty.
                        if (commander.getUnitData() != null && commander.getUnitData().squadName != null && !commander.getUnitData().squadName.isEmpty()) {
                            squadName = commander.getUnitData().squadName;
                        }
                        if (!squadName.isEmpty()) {
                            player.m_5661_(Component.m_237110_("message.mob_crafter.squad.joined_named", Component.m_237113_(squadName).m_130940_(ChatFormatting.YELLOW)), true);
                        } else {
                            player.m_5661_(Component.m_237115_("message.mob_crafter.squad.joined"), true);
                        }
                    } else {
                        player.m_5661_(Component.m_237115_("message.mob_crafter.squad.no_commander_nearby"), true);
                    }
                } else {
                    // 已属于某小队但不是指挥官：允许非下蹲以退队
                    leaveSquad(serverLevel, player, unit);
                    player.m_5661_(Component.m_237115_("message.mob_crafter.squad.left"), true);
                }
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * The id is the XOR of the game time's low 32 bits with the commander's UUID hash moved into
     * the high 32 bits; e.g. time 1000 and hash 5 give (5 << 32) ^ 1000 = 21474837480. The shift
     * drops the sign-extension bits, so a negative hash only fills the high half.
     */
    private long createSquadId(ServerLevel level, StructureEntity commander) {
        long time = level.m_46467_();
        int hash = commander.m_20148_().hashCode();
        return ((time & 0xFFFFFFFFL) ^ ((long) hash << 32));
    }

    /**
     * With no level or acting player only the unit's own fields are cleared and the saved squad
     * data is left as it is.
     */
    private void leaveSquad(StructureEntity unit) {
        // 没有 Server 上下文时仅清除单位的小队状态
        leaveSquad(null, null, unit);
    }

    private void leaveSquad(ServerLevel level, Player actor, StructureEntity unit) {
        if (unit == null) return;
        long oldSquadId = unit.getSquadId();
        // Saved squad data is updated only when there is a level, an acting player and a real
        // squad id; a failure there is swallowed so the unit's fields are still cleared below.
        if (level != null && actor != null && oldSquadId != 0L) {
            try {
                SquadSavedData.get(level).tryRemoveMemberChunk(oldSquadId, actor.m_20148_(), unit.m_20148_());
            } catch (Throwable ignored) {
            }
        }
        // Resets all four squad fields to the no-squad state: id 0, no commander flag, role 0 and
        // no commander UUID.
        unit.setSquadId(0L);
        unit.setCommander(false);
        unit.setSquadRole((byte) 0);
        unit.setCommanderUUID(null);
    }

    /**
     * Sets the unit to role 1 in the commander's squad and points it at the commander; both
     * callers pass only squadless units, and no saved squad data is touched here.
     */
    private void joinSquadAsSoldier(StructureEntity unit, StructureEntity commander) {
        unit.setSquadId(commander.getSquadId());
        unit.setCommander(false);
        unit.setSquadRole((byte) 1); // 普通士兵
        unit.setCommanderUUID(commander.m_20148_());
    }

    private void disbandSquad(ServerLevel level, StructureEntity commander, Player player) {
        long squadId = commander.getSquadId();
        // A commander with no squad id has nothing to disband, so no message is sent.
        if (squadId == 0L) return;
        // Members farther than 64 blocks from the commander's bounding box are not found and keep
        // their squad fields; the commander itself matches and is cleared as well.
        List<StructureEntity> list = level.m_6443_(StructureEntity.class, commander.m_20191_().m_82400_(64.0),
                other -> other.getSquadId() == squadId);
        // 使用带 chunk 回收的移除与清理
        for (StructureEntity e : list) {
            leaveSquad(level, player, e);
        }
        // After the members are cleared, the saved order is reset and the leader marked not alive
        // under the acting player's UUID; errors are ignored so the message is still sent.
        try {
            SquadSavedData sdata = SquadSavedData.get(level);
            sdata.trySetOrder(squadId, player.m_20148_(), SquadOrder.none());
            sdata.trySetLeaderAlive(squadId, player.m_20148_(), false);
        } catch (Throwable ignored) {
        }
        // The reported count includes the commander itself.
        player.m_5661_(Component.m_237110_("message.mob_crafter.squad.disbanded", list.size()), true);
    }

    private int recruitNearbyUnitsAsSoldiers(ServerLevel level, StructureEntity commander) {
        // Candidates must share the commander's owner, so a commander with no owner recruits no
        // one, and other commanders are never taken.
        List<StructureEntity> list = level.m_6443_(StructureEntity.class, commander.m_20191_().m_82400_(32.0),
                e -> e != commander && !e.isCommander() && e.getOwnerUUID() != null && e.getOwnerUUID().equals(commander.getOwnerUUID()));
        int count = 0;
        for (StructureEntity e : list) {
            if (e.getSquadId() == 0L) {
                joinSquadAsSoldier(e, commander);
                count++;
            }
        }
        return count;
    }

    private StructureEntity findNearestCommander(ServerLevel level, StructureEntity unit, Player player) {
        List<StructureEntity> commanders = level.m_6443_(StructureEntity.class, unit.m_20191_().m_82400_(32.0),
                e -> e.isCommander() && e.getOwnerUUID() != null && e.getOwnerUUID().equals(player.m_20148_()));
        StructureEntity nearest = null;
        double bestDist = Double.MAX_VALUE;
        // Compares squared distances, which rank the same as true distances; on a tie the
        // commander found first is kept.
        for (StructureEntity c : commanders) {
            double d = unit.m_20280_(c);
            if (d < bestDist) {
                bestDist = d;
                nearest = c;
            }
        }
        // Null when no owned commander is in range.
        return nearest;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // While Shift is held the five detail lines replace the summary and the Shift hint.
        if (Screen.m_96638_()) {
            tooltip.add(Component.m_237115_("item.mob_crafter.marshal_wand.tooltip_1").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("item.mob_crafter.marshal_wand.tooltip_2").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("item.mob_crafter.marshal_wand.tooltip_3").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("item.mob_crafter.marshal_wand.tooltip_4").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("item.mob_crafter.marshal_wand.tooltip_5").m_130940_(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.m_237115_("item.mob_crafter.marshal_wand.tooltip_summary").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("item.mob_crafter.tooltip.shift_for_details").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
