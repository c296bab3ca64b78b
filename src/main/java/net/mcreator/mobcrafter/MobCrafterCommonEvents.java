/*
 * Keeps server-side bookkeeping in step with players and units as they come and go. Login and
 * logout both wipe a player's sync and rate-limit records, keyed by the id from m_20148_. When a
 * player starts tracking a structure unit, its JSON is built on the IO executor and then handed
 * back to the server to send. Structure units entering or leaving a level are added to or dropped
 * from two unit indexes, and monster-category mobs that join get a goal to target them.
 */
package net.mcreator.mobcrafter;

import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.entity.UnitEntityIndex;
import net.mcreator.mobcrafter.entity.UnitIdEntityIndex;
import net.mcreator.mobcrafter.network.PlayerUnitSyncState;
import net.mcreator.mobcrafter.network.RequestRateLimiter;
import net.mcreator.mobcrafter.network.UnitSyncUtil;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitJsonCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 通用事件订阅器
 *
 * 负责处理与游戏核心逻辑相关的通用事件：
 * 1. 玩家登入/登出事件 - 清理同步和限流状态
 * 2. 追踪范围事件 - 向新追踪玩家同步单位数据
 * 3. 实体加入/离开世界 - 维护单位索引和怪物AI
 *
 * 逻辑仅针对服务端
 */
@Mod.EventBusSubscriber(modid = "mob_crafter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MobCrafterCommonEvents {

	/**
	 * 玩家登录事件处理
	 * 登录时：
	 * - 清理该玩家的单位同步状态
	 * - 清理该玩家的请求限流记录
	 */
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Clearing here as well as at logout means a new session never sees records from an
			// earlier one, however that session ended.
			PlayerUnitSyncState.clearForPlayer(player.m_20148_());
			RequestRateLimiter.clearForPlayer(player.m_20148_());
		}
	}

	/**
	 * 玩家登出事件处理
	 * 登出时清理同步状态和限流记录
	 */
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			PlayerUnitSyncState.clearForPlayer(player.m_20148_());
			RequestRateLimiter.clearForPlayer(player.m_20148_());
		}
	}

	/**
	 * 玩家开始追踪实体事件处理
	 * 当玩家的追踪范围包含某个结构单位时触发
	 * 向该玩家同步该单位的完整数据
	 */
	@SubscribeEvent
	public static void onPlayerStartTracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Entity target = event.getTarget();
			if (target instanceof StructureEntity structureEntity) {
				try {
					UnitData unit = structureEntity.getUnitData();
					// A unit with no data is not synced at all, so the tracking player receives
					// nothing for it.
					if (unit == null)
						return;
					// 向追踪该单位的玩家同步单位数据
					final UnitData finalUnit = unit;
					final ServerPlayer finalPlayer = player;
					// 使用异步IO准备数据
					UnitConfigLoader.IO_EXECUTOR.submit(() -> {
						try {
							// Serialization and UTF-8 encoding run off the calling thread, and
							// both the string and its bytes are passed along to sendUnitDataTo.
							String json = UnitJsonCodec.toJsonStringV2(finalUnit);
							byte[] bytes = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
							// 回到主线程发送
							finalPlayer.f_8924_.execute(() -> {
								UnitSyncUtil.sendUnitDataTo(finalPlayer, finalUnit, json, bytes, true);
							});
						} catch (Throwable t) {
							// Failures inside the task are logged here, while a failure in the
							// outer block, including the submit itself, is swallowed silently.
							MobCrafterMod.LOGGER.error("Failed to prepare unit data for tracking player", t);
						}
					});
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	 * 实体加入世界事件处理
	 * 处理两项任务：
	 * 1. 结构单位加入世界：更新单位索引，处理队长上线状态
	 * 2. 怪物加入世界：为怪物添加攻击结构单位的目标
	 */
	@SubscribeEvent
	public static void onEntityJoinLevel(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_())
			return; // 仅服务器端
		Entity entity = event.getEntity();
		if (entity instanceof StructureEntity se) {
			// 更新单位索引
			UnitEntityIndex.onJoin(se);
			// The two indexes are updated together here and removed together in
			// onEntityLeaveLevel; keep the two handlers paired.
			UnitIdEntityIndex.onJoin(se);
			// 如果这是队长单位，标记队长已上线并记录指挥实体
			if (event.getLevel() instanceof ServerLevel sl) {
				// A missing owner or a squad id of 0 counts as no squad, so nothing is written.
				// For example, a leader with an owner and squad id 5 is marked alive and recorded
				// as commander by its entity id.
				if (se.isSquadLeader() && se.getOwnerUUID() != null && se.getSquadId() != 0L) {
					net.mcreator.mobcrafter.squad.SquadSavedData.get(sl)
							.trySetLeaderAlive(se.getSquadId(), se.getOwnerUUID(), true);
					net.mcreator.mobcrafter.squad.SquadSavedData.get(sl)
							.trySetCommanderEntity(se.getSquadId(), se.getOwnerUUID(), se.m_20148_());
				}
			}
			// Returning here keeps structure units out of the Mob branch below, so they never get
			// the targeting goal themselves.
			return;
		}
		if (entity instanceof Mob mob) {
			// 仅对怪物类别添加结构单位攻击目标
			if (mob.m_6095_().m_20674_() != MobCategory.MONSTER)
				return;
			// The goal goes into f_21346_ at priority 10 and targets any StructureEntity; mobs in
			// every other category are left unchanged.
			mob.f_21346_.m_25352_(10, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(mob,
					StructureEntity.class, true));
		}
	}

	/**
	 * 实体离开世界事件处理
	 * 当结构单位离开世界时，从单位索引中移除
	 */
	@SubscribeEvent
	public static void onEntityLeaveLevel(net.minecraftforge.event.entity.EntityLeaveLevelEvent event) {
		if (event.getLevel().m_5776_())
			return; // 仅服务器端
		Entity entity = event.getEntity();
		if (entity instanceof StructureEntity se) {
			// 从索引中移除
			UnitEntityIndex.onLeave(se);
			UnitIdEntityIndex.onLeave(se);
		}
	}
}
