/*
 * Defines a pathfinding mob whose size, health and movement come from a UnitData record looked up
 * by unit id, with squad and commander bookkeeping on top. getUnitData is the hub: on the client
 * it reads the synced cache or periodically asks the server with a request packet, and on the
 * server it loads from config and backs off after failures. Save and load keep owner, origin,
 * squad membership and attack orders, and loading recomputes max health so training bonuses apply.
 * Damage handling records the last hostile attacker as the autonomous target, while followers
 * periodically mirror their commander's command, origin and player-forced target.
 */
package net.mcreator.mobcrafter.entity;

import java.io.IOException;
import java.util.UUID;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.network.EntityUnitDataRequestPacket;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.training.LeaderTrainingRecord;
import net.mcreator.mobcrafter.training.LeaderTrainingSavedData;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

public class StructureEntity extends PathfinderMob {
    /**
     * Game time of the last damaging hit, held in synced entity data; m_6469_ writes it only when
     * the hit lands with a positive amount.
     */
    private static final EntityDataAccessor<java.lang.Long> DATA_LAST_HURT_GAME_TICK =
            SynchedEntityData.m_135353_(StructureEntity.class, EntityDataSerializers.f_244073_);
    private UUID ownerUUID;
    private boolean isCommander = false; // 标记是否为指挥官
    private long squadId = 0L; // 0=无分队
    /**
     * syncSquadBehaviorFromCommander treats role 1 as a follower that mirrors its commander; any
     * other value skips mirroring.
     */
    private byte squadRole = 0;
    private UUID commanderUUID = null; // 分队编队中的指挥官 UUID
    private BlockPos origin = BlockPos.f_121853_; // Building origin position
    // ===== 缓存与节流优化：避免客户端每tick查询导致卡顿 =====
    private transient UnitData cachedUnitData;
    /**
     * Starting at -9999 lets the first client call send a request at once instead of waiting 40
     * ticks.
     */
    private transient int lastClientUnitDataRequestTick = -9999;
    /**
     * Together with the two failure fields below, this makes server calls for the same failed id
     * return null until this tick passes.
     */
    private transient int nextServerUnitDataLoadTick = 0;
    private transient String lastServerUnitDataLoadFailedId = null;
    private transient int lastServerUnitDataLoadFailedTick = -9999;
    /**
     * Set by m_7378_ so refreshMaxHealthFromUnitData keeps a loaded entity's stored health instead
     * of refilling it to full.
     */
    private boolean loadedFromNBT = false;
    private BlockPos attackMoveTarget = null; // Attack move target
    private UUID attackTargetUUID = null; // Attack move/attack specific target

    /**
     * Last player that damaged this entity while PVP was enabled; a time of -1 means none recorded
     * or not on a ServerLevel.
     */
    private UUID lastAggressorPlayerUUID = null;
    private long lastAggressorPlayerGameTime = -1;

    /**
     * Last non-allied living attacker, direct or projectile owner, with the same -1 convention for
     * its time.
     */
    private UUID lastAggressorLivingUUID = null;
    private long lastAggressorLivingGameTime = -1;

    /**
     * True only when a player forced the current attackTargetUUID; only such a target is shared by
     * a commander, and a follower with it set ignores its commander's target.
     */
    private transient boolean attackTargetForcedByPlayer = false;

    /**
     * Marks the target as copied from the commander, so the follower can drop it when the
     * commander stops sharing without wiping a target it chose itself.
     */
    private transient boolean attackTargetFromCommander = false;

    /**
     * Server game time before which follower mirroring is skipped.
     */
    private transient long nextCommanderMirrorTick = 0;

    /**
     * Stores a target received from the commander; a null uuid leaves the commander flag false so
     * later syncs do not treat an empty target as shared.
     */
    private void setCommanderSharedAttackTargetUUID(UUID uuid) {
        this.attackTargetUUID = uuid;
        this.attackTargetForcedByPlayer = false;
        this.attackTargetFromCommander = (uuid != null);
    }

    /**
     * Resets the target and both provenance flags together so the flags never describe a target
     * that is gone.
     */
    private void clearAttackTargetUUID() {
        this.attackTargetUUID = null;
        this.attackTargetForcedByPlayer = false;
        this.attackTargetFromCommander = false;
    }

    /**
     * Returns the target only when a player forced it, so automatic retaliation targets are never
     * pushed to followers.
     */
    private UUID getShareableForcedAttackTargetUUID() {
        return this.attackTargetForcedByPlayer ? this.attackTargetUUID : null;
    }

    public UUID getAttackTargetUUID() {
        return this.attackTargetUUID;
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // 漂浮单位不应受坠落摔伤
        UnitData unit = getUnitData();
        if (unit != null && "float".equalsIgnoreCase(unit.movementType)) {
            return false;
        }
        return super.m_142535_(fallDistance, multiplier, source);
    }

    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        // 如果已经无敌则保持不变
        if (super.m_6673_(source)) return true;
        // Any throwable from the type check is swallowed and the method falls through to false
        // rather than breaking damage handling.
        try {
            // 额外屏蔽该伤害类型
            if (source.m_276093_(DamageTypes.f_268612_)) return true;
        } catch (Throwable ignored) {}
        return false;
    }
    
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // UnitId, Command and Scale are always written, unlike the optional UUID and attack-move
        // keys.
        tag.m_128359_("UnitId", getUnitId());
        tag.m_128359_("Command", getCurrentCommand());
        tag.m_128350_("Scale", getDisplayScale());
        if (ownerUUID != null) {
            tag.m_128362_("OwnerUUID", ownerUUID);
        }
        // Save origin position
        tag.m_128405_("OriginX", origin.m_123341_());
        tag.m_128405_("OriginY", origin.m_123342_());
        tag.m_128405_("OriginZ", origin.m_123343_());
        tag.m_128379_("IsCommander", isCommander);
        tag.m_128356_("SquadId", squadId);
        tag.m_128344_("SquadRole", squadRole);
        if (commanderUUID != null) {
            tag.m_128362_("CommanderUUID", commanderUUID);
        }
        // Save attack move target if set
        if (attackMoveTarget != null) {
            tag.m_128405_("AttackMoveX", attackMoveTarget.m_123341_());
            tag.m_128405_("AttackMoveY", attackMoveTarget.m_123342_());
            tag.m_128405_("AttackMoveZ", attackMoveTarget.m_123343_());
        }

        // Save attack target UUID if set
        if (attackTargetUUID != null) {
            // Only the UUID is stored; the transient forced and commander flags are not written.
            tag.m_128362_("AttackTargetUUID", attackTargetUUID);
        }
    }
    
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The unit id is restored first so the refreshMaxHealthFromUnitData call at the end loads
        // data for the saved id.
        setUnitId(tag.m_128461_("UnitId"));
        setCurrentCommand(tag.m_128461_("Command"));
        setDisplayScale(tag.m_128457_("Scale"));
        if (tag.m_128403_("OwnerUUID")) {
            setOwnerUUID(tag.m_128342_("OwnerUUID"));
        } else {
            setOwnerUUID(null);
        }
        // Load origin position
        origin = new BlockPos(tag.m_128451_("OriginX"), tag.m_128451_("OriginY"), tag.m_128451_("OriginZ"));
        // 重置缓存，以便根据新的ID延迟加载
        cachedUnitData = null;
        // Load commander status
        if (tag.m_128441_("IsCommander")) {
            this.isCommander = tag.m_128471_("IsCommander");
        } else {
            this.isCommander = false;
        }
        // Each squad field falls back to its no-squad default when its key is missing, so an older
        // tag leaves the entity outside any squad.
        if (tag.m_128441_("SquadId")) {
            this.squadId = tag.m_128454_("SquadId");
        } else {
            this.squadId = 0L;
        }
        if (tag.m_128441_("SquadRole")) {
            this.squadRole = tag.m_128445_("SquadRole");
        } else {
            this.squadRole = 0;
        }
        if (tag.m_128403_("CommanderUUID")) {
            this.commanderUUID = tag.m_128342_("CommanderUUID");
        } else {
            this.commanderUUID = null;
        }
        // Load attack move target if present
        if (tag.m_128441_("AttackMoveX")) {
            // Only AttackMoveX is tested; Y and Z are read alongside it because m_7380_ writes all
            // three together.
            int x = tag.m_128451_("AttackMoveX");
            int y = tag.m_128451_("AttackMoveY");
            int z = tag.m_128451_("AttackMoveZ");
            this.attackMoveTarget = new BlockPos(x, y, z);
        } else {
            this.attackMoveTarget = null;
        }

        // Load attack target UUID if present
        if (tag.m_128403_("AttackTargetUUID")) {
            // Target provenance flags are not in the tag, so only the UUID comes back here.
            setAutoAttackTargetUUID(tag.m_128342_("AttackTargetUUID"));
        } else {
            clearAttackTargetUUID();
        }

        // Must be set before the health refresh below so saved health is kept and only clamped to
        // the new maximum.
        loadedFromNBT = true;

        refreshMaxHealthFromUnitData();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Calling super first makes result reflect whether damage landed; every bookkeeping step
        // below needs result true and a positive amount.
        boolean result = super.m_6469_(source, amount);
        if (result && amount > 0) {
            // A failure writing the synced tick is swallowed so it never aborts damage handling.
            try { this.f_19804_.m_135381_(DATA_LAST_HURT_GAME_TICK, this.m_9236_().m_46467_()); } catch (Throwable ignored) {}
        }

        // Any living attacker can set the autonomous attack target (player and entity)
        if (!this.m_9236_().f_46443_ && result && amount > 0) {
            LivingEntity aggressor = null;
            // A direct living attacker is preferred; otherwise a projectile's living owner is
            // blamed, so a shot counts against the shooter.
            if (source.m_7639_() instanceof LivingEntity livingAggressor) {
                aggressor = livingAggressor;
            } else if (source.m_7640_() instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity projectileOwner) {
                aggressor = projectileOwner;
            }

            // Aggressors accepted by isAlly are skipped, leaving the current target unchanged.
            if (aggressor != null && !isAlly(aggressor, getUnitData())) {
                this.lastAggressorLivingUUID = aggressor.m_20148_();
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    this.lastAggressorLivingGameTime = serverLevel.m_46467_();
                } else {
                    this.lastAggressorLivingGameTime = -1;
                }
                setAutoAttackTargetUUID(aggressor.m_20148_());
            }
        }

        // 若是玩家攻击：记录仇恨并显示血量
        if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof Player player){
            // 只有在受到伤害时(result=true)才记录仇恨
            if (result && amount > 0 && MobCrafterServerConfig.PVP_ENABLED.get() && !isAlly(player, getUnitData())) {
                // Player aggression is recorded only when PVP is enabled in server config, in
                // addition to the generic living-attacker record above.
                this.lastAggressorPlayerUUID = player.m_20148_();
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    this.lastAggressorPlayerGameTime = serverLevel.m_46467_();
                } else {
                    this.lastAggressorPlayerGameTime = -1;
                }
                setAutoAttackTargetUUID(player.m_20148_());
            }
            // The HP message goes to any attacking player, even for a blocked hit or an ally, with
            // health truncated to whole numbers; e.g. 27.6 of 40 shows as 27 and 40.
            player.m_5661_(Component.m_237110_("message.mob_crafter.structure.hp", (int)this.m_21223_(), (int)this.m_21233_()), true);
        }

        return result;
    }
    
    public UnitData getUnitData() {
        // 若已缓存且非null，直接返回
        if (cachedUnitData != null) return cachedUnitData;
        // A missing or empty id means no unit is assigned yet, so nothing is loaded or requested.
        String id = getUnitId();
        if (id == null || id.isEmpty()) return null;
        // 客户端：优先读取已同步缓存；若无则按节流周期请求
        if (this.m_9236_().f_46443_) {
            try {
                UnitData fromCache = UnitSyncCache.getClientUnit(id);
                // Only entries with a non-empty blocks list are accepted, so a partial sync keeps
                // the entity waiting rather than caching an unusable record.
                if (fromCache != null && fromCache.blocks != null && !fromCache.blocks.isEmpty()) {
                    cachedUnitData = fromCache;
                    this.m_6210_();
                    return cachedUnitData;
                }
            } catch (Throwable ignored) {}
            // This entity asks at most once per 40 of its own ticks, e.g. a request at tick 100
            // allows the next attempt at tick 140, and the packet is sent only if
            // UnitSyncCache.shouldRequestUnitDataNow approves this id with a 500 millisecond
            // argument.
            int interval = 40;
            if (this.f_19797_ - lastClientUnitDataRequestTick >= interval) {
                lastClientUnitDataRequestTick = this.f_19797_;
                try {
                    long nowMs = System.currentTimeMillis();
                    if (UnitSyncCache.shouldRequestUnitDataNow(id, nowMs, 500)) {
                        MobCrafterMod.PACKET_HANDLER.sendToServer(new EntityUnitDataRequestPacket(this.m_19879_(), id));
                    }
                } catch (Throwable ignored) {}
            }
            return null; // 等待同步包
        }
        // 服务器端：加载单位数据（异常时降级返回null）
        if (this.f_19797_ < nextServerUnitDataLoadTick && lastServerUnitDataLoadFailedId != null && lastServerUnitDataLoadFailedId.equals(id)) {
            return null;
        }
        try {
            cachedUnitData = UnitConfigLoader.loadUnit(id);
            this.m_6210_();
        } catch (IOException e) {
            // 避免每tick刷屏：同一个 id 的失败日志至少间隔60秒，并对后续加载做短暂节流
            int sinceLast = this.f_19797_ - lastServerUnitDataLoadFailedTick;
            // Logging happens when the id differs from the last failure or that failure was at
            // least 1200 ticks earlier; e.g. a failure at tick 0 logs, a retry failing at tick 200
            // does not.
            boolean shouldLog = !java.util.Objects.equals(id, lastServerUnitDataLoadFailedId) || sinceLast >= 1200;
            lastServerUnitDataLoadFailedId = id;
            // The failure tick drives both the log interval and the back-off; e.g. a failure at
            // tick 500 blocks reloads of that id until tick 700.
            lastServerUnitDataLoadFailedTick = this.f_19797_;
            nextServerUnitDataLoadTick = this.f_19797_ + 200; // 10秒内持续尝试同一id时静默

            if (shouldLog) {
                MobCrafterMod.LOGGER.warn("Failed to load unit data for id {} (will retry): {}", id, e.getMessage());
                MobCrafterMod.LOGGER.debug("Unit data load stacktrace for id {}", id, e);
            }
            // Leaving the cache empty makes the first call after the back-off retry the load.
            cachedUnitData = null;
        }
        return cachedUnitData;
    }



    /**
     * Caches the given data and, when it is non-null, copies its scale to the display scale
     * (non-positive scales become 1.0) and recomputes max health; null only clears the cache.
     */
    public void setUnitData(UnitData data) {
        cachedUnitData = data;
        if (data != null) {
            // 同步模型缩放
            float s = data.scale <= 0 ? 1.0f : data.scale;
            this.setDisplayScale(s);
            // Ensure max health/current health are consistent with unit baseline + leader perks (server-authoritative)
            refreshMaxHealthFromUnitData();
        }
    }
    
    /**
     * Clearing forces the next getUnitData call to reload on the server or re-request on the
     * client.
     */
    public void invalidateUnitDataCache() {
        this.cachedUnitData = null;
    }

    // 收到新数据后调用此方法，立即刷新缓存、同步尺寸
    public void refreshUnitDataCache(UnitData data) {
        // Unlike setUnitData, this touches only the cache and the entity's size, leaving display
        // scale and max health unchanged.
        this.cachedUnitData = data;
        if (data != null) {
            this.m_6210_(); // 根据新数据刷新实体尺寸
            updateBoundingBoxFromUnitData();
        }
    }

    /**
     * Server-only: sets max health to the unit's maxHealth (40 when not positive) plus, for squad
     * leaders with an owner, the training record's HP bonus and perk-level bonus; e.g. 30 base
     * with a 10 bonus and 5 from perks gives 45. New entities are filled to that value, loaded
     * ones only clamped down; missing data or attribute changes nothing, and training lookup
     * errors are swallowed.
     */
    private void refreshMaxHealthFromUnitData() {
        if (this.m_9236_().f_46443_) return;
        UnitData data = getUnitData();
        if (data == null) return;

        float maxHp = data.maxHealth > 0 ? data.maxHealth : 40.0f;

        // Mirror military level HP bonuses for squad leaders
        if (isSquadLeader() && getOwnerUUID() != null && this.m_9236_() instanceof ServerLevel server) {
            try {
                LeaderTrainingRecord rec = LeaderTrainingSavedData.get(server).get(getOwnerUUID(), getSquadId());
                if (rec != null) {
                    maxHp += rec.getHpBonus();
                    maxHp += LeaderPerk.bonusHpFromLevels(rec.perkLevels);
                }
            } catch (Throwable ignored) {}
        }

        AttributeInstance attr = this.m_21051_(Attributes.f_22276_);
        if (attr == null) return;
        attr.m_22100_(maxHp);
        // Keep current health sensible: new spawns are full-hp; loaded entities keep their hp but must not exceed max.
        if (!loadedFromNBT) {
            this.m_21153_(maxHp);
        } else if (this.m_21223_() > maxHp) {
            this.m_21153_(maxHp);
        }
    }

    /**
     * Server-only follower update: every 10 to 15 game ticks a role-1 squad member finds its
     * commander by UUID and, if it is still a commander of the same squad with no conflicting
     * owner, copies its command (stay when empty), attack-move target and origin, then adopts or
     * drops the commander's player-forced target unless the follower has its own forced target.
     * Any mismatch returns without changes.
     */
    private void syncSquadBehaviorFromCommander() {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        // Commander is the canonical source of truth.
        if (isCommander || squadRole != 1 || squadId == 0L || commanderUUID == null) return;

        long now = server.m_46467_();
        if (now < nextCommanderMirrorTick) return;

        // Periodic sync to avoid CPU spikes (10-15 ticks)
        nextCommanderMirrorTick = now + 10 + this.f_19796_.m_188503_(6);

        Entity maybeCommander = server.m_8791_(commanderUUID);
        if (!(maybeCommander instanceof StructureEntity commander)) return;
        if (!commander.isCommander() || commander.getSquadId() != this.squadId) return;

        // Safety: re-check owner match (ignore stale records)
        if (this.ownerUUID != null && commander.getOwnerUUID() != null && !this.ownerUUID.equals(commander.getOwnerUUID())) return;

        // Always force leader's orders onto the follower.
        String leaderCmd = commander.getCurrentCommand();
        if (leaderCmd == null || leaderCmd.isEmpty()) leaderCmd = "stay";
        this.setSquadEffectiveCommand(leaderCmd);

        this.attackMoveTarget = commander.getAttackMoveTarget();
        this.origin = commander.getOrigin();

        // Mirror commander main target unless follower was manually forced by player.
        // Only a target forced on the commander by a player is shared; "forced" (manual) vs "shared" (from commander).
        UUID share = commander.getShareableForcedAttackTargetUUID();
        if (!this.attackTargetForcedByPlayer) {
            if (share != null) {
                setCommanderSharedAttackTargetUUID(share);
            } else {
                // Rimuovi solo il target condiviso dal comandante, mai un target manuale.
                if (this.attackTargetFromCommander) {
                    clearAttackTargetUUID();
                }
            }
        }
    }

}
