/*
 * A pathfinding unit mob picks and fights targets each tick. tickAttackMove walks toward a
 * waypoint and drops to tickGuard when there is none; tickGuard holds an area around origin. Both
 * re-check the stored attackTargetUUID, or else fill it with scanNearestValidTarget, then decide
 * between melee and ranged from distance and per-kind cooldown ticks, and steer with moveTowards.
 * Targeting in isValidTarget combines behavior string, faction, owner, squad, war declarations,
 * PVP config and a one-slot memory of recent aggressors. Both routines only act on a ServerLevel
 * and otherwise fall back to tickStay.
 */
package net.mcreator.mobcrafter.entity;
import java.util.UUID;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.security.WarDeclarationData;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class StructureEntity extends PathfinderMob {

    /**
     * Null means unowned. This single value decides betray mode, owner and tamed-pet alliances,
     * and whether war declarations can apply at all.
     */
    private UUID ownerUUID;

    /** 駐守中心；為 null 時使用目前位置。 */
    private BlockPos origin = BlockPos.f_121853_;

    /** 遠程攻擊冷卻（避免每 tick 發射） */
    private long lastRangedAttackTick = 0L;

    /** 近戰攻擊冷卻（避免每 tick 造成傷害） */
    private long lastMeleeAttackTick = 0L;

    /**
     * Attack Move 目標座標。
     * 若為 null，Attack Move 會退化為 Guard。
     */
    private BlockPos attackMoveTarget = null;

    /** 暫時攻擊移動：抵達目標點或逾時後結束。 */
    private transient boolean attackMoveTemporary = false;

    /** 絕對 deadline tick；<=0 表示未設定。 */
    private transient long attackMoveTemporaryExpireTick = 0L;

    /** 到達目標後短暫停留的結束 tick；<=0 表示尚未開始停留。 */
    private transient long attackMoveArrivedHoldUntilTick = 0L;

    /** 攻擊目標 UUID；目標消失/無效後清空。 */
    private UUID attackTargetUUID = null;

    /** 最後一次「打過這些 NPC」的玩家記錄（用於中立玩家在未宣戰前也可變成攻擊目標）。 */
    private UUID lastAggressorPlayerUUID = null;
    /**
     * A negative value means no time is recorded. A matching UUID with no time is then treated as
     * a current aggressor without any age check.
     */
    private long lastAggressorPlayerGameTime = -1L;

    /** 最後一次「傷害過本家 NPC」的非玩家 LivingEntity 記錄（怪物/中立生物可變成攻擊目標）。 */
    private UUID lastAggressorLivingUUID = null;
    /**
     * Works like lastAggressorPlayerGameTime, but for the one non-player entity held in
     * lastAggressorLivingUUID. Recording a new aggressor replaces the old one.
     */
    private long lastAggressorLivingGameTime = -1L;

    /** true 表示 attackTargetUUID 是玩家強制指定（不是 guard/stay 的自動掃描設定） */
    private transient boolean attackTargetForcedByPlayer = false;

    /** 隊伍駐守半徑（格；<=0 時使用 10）。 */
    private transient int squadGuardRadiusBlocks = 0;

    /**
     * Steps run in a fixed order: no waypoint hands control to guard; passive units only walk; a
     * stored target is re-checked, or else one is scanned around a base of 10; melee is tried
     * first, then ranged, then a charge. Only when no enemy is found does the unit head for the
     * waypoint.
     */
    private void tickAttackMove() {
        // Only the server runs the AI; any other level drops to tickStay at the end.
        if (m_9236_() instanceof ServerLevel server) {
            if (attackMoveTarget == null) {
                tickGuard();
                return;
            }

            UnitData unit = getUnitData();

            // Passive units still walk to the block center (the +0.5 offsets) but skip every scan
            // and attack step below.
            if (unit != null && unit.behavior != null && unit.behavior.equalsIgnoreCase("passive")) {
                // 如果是被動行為，即使在攻擊移動中，也不會自動索敵或攻擊
                Vec3 targetPos = new Vec3(
                        attackMoveTarget.m_123341_() + 0.5,
                        attackMoveTarget.m_123342_(),
                        attackMoveTarget.m_123343_() + 0.5
                );
                // As the keepDist and desired call sites show, the third argument is the distance
                // to keep. Here the unit stops within 0.3 of the center.
                moveTowards(targetPos, 0.18, 0.3);
                return;
            }

            LivingEntity forcedTarget = null;
            // The stored target is re-checked every tick: it must resolve in this level, pass
            // m_6084_, not be this entity, not be an ally, and, if it is a player, be a remembered
            // aggressor. A player who is only a declared war enemy fails this check and is
            // cleared.
            if (attackTargetUUID != null) {
                Entity e = server.m_8791_(attackTargetUUID);
                if (e instanceof LivingEntity le
                        && le.m_6084_()
                        && le.m_19879_() != this.m_19879_()
                        && !isAlly(le, unit)
                        && (!(le instanceof Player p) || isPlayerAggressor(p))) {
                    forcedTarget = le;
                } else {
                    // Clearing here lets the scan below pick a replacement in the same tick.
                    clearAttackTargetUUID();
                }
            }

            // Auto scan: if we don't have a forced target, scan nearby enemies.
            LivingEntity targetEnemy = null;
            if (forcedTarget != null) {
                targetEnemy = forcedTarget;
            } else {
                // 以 10 格為基準取得動態搜敵半徑
                targetEnemy = scanNearestValidTarget(server, unit, getDynamicAutoTargetRadius(10.0));
                // The scanned enemy is stored as an auto target, so the next tick reuses it
                // through the check above instead of scanning again.
                if (attackTargetUUID == null && targetEnemy != null) {
                    setAutoAttackTargetUUID(targetEnemy.m_20148_());
                }
            }

            if (targetEnemy != null) {
                double distSq = this.m_20280_(targetEnemy);
                double dist = Math.sqrt(distSq);
                long gameTime = server.m_46467_();

                // 優先考慮近戰：若有近戰，優先尋敵砍
                boolean meleeOK = unit == null || unit.meleeEnabled;
                float meleeRange = 0.0F;
                {
                    if (meleeOK) {
                        float baseRange = 1.5F;
                        if (unit != null && unit.meleeRange > 0.0F) baseRange = unit.meleeRange;
                        // Reach grows with both bodies. With both m_20205_ values at 0.6,
                        // sizeBonus is 0.6, so the default reach is 2.1.
                        float sizeBonus = (float) ((this.m_20205_() + targetEnemy.m_20205_()) * 0.5);
                        meleeRange = baseRange + sizeBonus;
                    }
                }

                // Melee wins over ranged whenever the enemy is already within reach.
                if (meleeOK && meleeRange > 0.0F && dist <= meleeRange) {
                    int meleeCd = unit != null && unit.meleeCooldownTicks > 0 ? unit.meleeCooldownTicks : 20;
                    float meleeDamage = unit != null && unit.meleeDamage > 0.0F ? unit.meleeDamage : 4.0F;
                    meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);

                    // Cooldowns are counted in game ticks. lastMeleeAttackTick is set even when
                    // canDealCombatDamageTo refuses, so a blocked swing still uses up the
                    // cooldown.
                    long elapsedMelee = gameTime - lastMeleeAttackTick;
                    if (elapsedMelee >= meleeCd) {
                        // 一致性防線：近戰通用傷害判斷
                        if (canDealCombatDamageTo(targetEnemy)) {
                            targetEnemy.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
                        }
                        lastMeleeAttackTick = gameTime;
                    }
                    // Keeping 80% of reach holds the unit inside striking distance. A reach of 2.1
                    // gives a gap of 1.68.
                    float keepDist = meleeRange * 0.8F;
                    moveTowards(targetEnemy.m_20182_(), 0.10, keepDist);
                    return;
                }

                // 無法近戰(或目標太遠) -> 有弓就站定射，沒弓就衝
                if (unit != null && unit.rangedEnabled) {
                    float range = unit.rangedAttackRange > 0.0F ? unit.rangedAttackRange : 16.0F;
                    int cooldown = unit.rangedAttackCooldownTicks > 0 ? unit.rangedAttackCooldownTicks : 40;
                    // Range is compared squared to avoid a square root. The default 16 becomes
                    // 256.
                    double rangeSq = (double) range * (double) range;

                    if (distSq <= rangeSq) {
                        long elapsed = gameTime - lastRangedAttackTick;
                        if (elapsed >= cooldown) {
                            double tx = targetEnemy.m_20185_();
                            // The shot aims at half of m_20206_ above the target's base rather
                            // than at its feet.
                            double ty = targetEnemy.m_20186_() + targetEnemy.m_20206_() * 0.5;
                            double tz = targetEnemy.m_20189_();
                            fireRangedAttack(server, unit, tx, ty, tz);
                            lastRangedAttackTick = gameTime;
                        }
                        // Ranged units hold position at max(1.25, 0.8 × reach), or at 4.0 without
                        // melee. They return even while on cooldown, so they never fall through to
                        // the charge.
                        double desired = meleeOK ? Math.max(1.25, meleeRange * 0.8F) : 4.0;
                        moveTowards(targetEnemy.m_20182_(), 0.08, desired);
                        return;
                    }
                }

                // 最後手段：衝過去砍
                if (meleeOK) {
                    float baseRange = 1.5F;
                    if (unit != null && unit.meleeRange > 0.0F) {
                        baseRange = unit.meleeRange;
                    }
                    float sizeBonus = (float) ((this.m_20205_() + targetEnemy.m_20205_()) * 0.5);
                    meleeRange = baseRange + sizeBonus;
                    int meleeCd = unit != null && unit.meleeCooldownTicks > 0 ? unit.meleeCooldownTicks : 20;
                    float meleeDamage = unit != null && unit.meleeDamage > 0.0F ? unit.meleeDamage : 4.0F;
                    meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);

                    if (dist <= meleeRange) {
                        long elapsedMelee = gameTime - lastMeleeAttackTick;
                        if (elapsedMelee >= meleeCd) {
                            // 一致性防線：近戰通用傷害判斷
                            if (canDealCombatDamageTo(targetEnemy)) {
                                targetEnemy.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
                            }
                            lastMeleeAttackTick = gameTime;
                        }
                        float keepDist = meleeRange * 0.8F;
                        moveTowards(targetEnemy.m_20182_(), 0.10, keepDist);
                        return;
                    }
                }
                // Neither attack applies, so the unit closes in at the faster 0.18 and stops at
                // 1.5.
                moveTowards(targetEnemy.m_20182_(), 0.18, 1.5);
                return;
            }

            // 沒有目標時移動到目標點；暫時攻擊移動抵達後短暫停留，再結束。
            Vec3 targetPos = new Vec3(
                    attackMoveTarget.m_123341_() + 0.5,
                    attackMoveTarget.m_123342_(),
                    attackMoveTarget.m_123343_() + 0.5
            );

            // A temporary attack-move ends at its absolute deadline, or after arrival plus a hold.
            // A deadline of 0 or less means it ends only on arrival.
            if (attackMoveTemporary) {
                long now = server.m_46467_();
                if (attackMoveTemporaryExpireTick > 0L && now >= attackMoveTemporaryExpireTick) {
                    completeTemporaryAttackMove(server);
                    return;
                }

                double dx = this.m_20185_() - targetPos.f_82479_;
                double dy = this.m_20186_() - targetPos.f_82480_;
                double dz = this.m_20189_() - targetPos.f_82481_;
                double d2 = dx * dx + dy * dy + dz * dz;
                // Arrival means within 1.2 blocks (1.44 squared), including height difference.
                if (d2 <= 1.2 * 1.2) {
                    if (attackMoveArrivedHoldUntilTick <= 0L) {
                        // The first tick of arrival starts a 20-tick hold. At tick 500 the unit
                        // stays until 520 and then completes.
                        attackMoveArrivedHoldUntilTick = now + 20L;
                    }
                    if (now < attackMoveArrivedHoldUntilTick) {
                        tickStay();
                        return;
                    }
                    completeTemporaryAttackMove(server);
                    return;
                }
            }

            // A non-temporary attack-move never ends here; the unit keeps walking to the waypoint
            // and stops within 0.5.
            moveTowards(targetPos, 0.12, 0.5);
            return;
        }
        tickStay();
    }

    /**
     * Guard keeps the unit near origin. It leashes back when far away, keeps or scans a target,
     * drops auto targets that drift out, then shoots if in range, or else strikes or charges.
     */
    private void tickGuard() {
        if (m_9236_() instanceof ServerLevel server) {
            UnitData unit = getUnitData();

            // 被動行為：原地待命，不索敵
            if (unit != null && unit.behavior != null && unit.behavior.equalsIgnoreCase("passive")) {
                tickStay();
                return;
            }

            // With a null origin the center is the current block, so the guarded area then moves
            // with the unit.
            BlockPos center = origin != null ? origin : m_20183_();
            Vec3 centerPos = new Vec3(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);

            // 隊伍駐守半徑（預設 10，限制在 4~48 格）。
            int radiusBlocks = this.squadGuardRadiusBlocks;
            if (radiusBlocks <= 0) radiusBlocks = 10;
            radiusBlocks = Mth.m_14045_(radiusBlocks, 4, 48);
            // For a radius of 10: leash beyond 16, walk back to within 9, drop auto targets beyond
            // 15, retreat to within 8.5.
            double guardRadius = radiusBlocks;

            // 若已離開駐守範圍太遠，先回到駐守中心，並清除非玩家指定的目標。
            double distFromCenter = this.m_20182_().m_82554_(centerPos);
            // The leash applies even to player-forced targets. Their UUID is kept, but the unit
            // still walks back this tick.
            if (distFromCenter > guardRadius * 1.6) {
                if (!attackTargetForcedByPlayer) clearAttackTargetUUID();
                moveTowards(centerPos, 0.1, guardRadius * 0.9);
                return;
            }

            // 如果有「強制/自動」攻擊目標就優先打；否則掃描最近敵人
            LivingEntity target = null;

            if (attackTargetUUID != null) {
                Entity e = server.m_8791_(attackTargetUUID);
                if (e instanceof LivingEntity le && le.m_6084_()
                        && le.m_19879_() != this.m_19879_()
                        && !isAlly(le, unit)
                        && (!(le instanceof Player p) || isPlayerAggressor(p))) {
                    target = le;
                } else {
                    clearAttackTargetUUID(); // 無效就清掉
                }
            }

            if (target == null) {
                // 掃描半徑不超過 10 格與駐守半徑
                double scanRadius = Math.min(10.0, guardRadius);
                target = scanNearestValidTarget(server, unit, getDynamicAutoTargetRadius(scanRadius));
                if (target == null) {
                    tickStay();
                    return;
                }
                if (attackTargetUUID == null) setAutoAttackTargetUUID(target.m_20148_());
            }

            // 自動鎖定的目標若已超出駐守範圍，就放棄（避免永遠追）
            if (!attackTargetForcedByPlayer) {
                double targetDistFromCenter = target.m_20182_().m_82554_(centerPos);
                if (targetDistFromCenter > guardRadius * 1.5) {
                    clearAttackTargetUUID();
                    moveTowards(centerPos, 0.1, guardRadius * 0.85);
                    return;
                }
            }

            double distSq = this.m_20280_(target);
            double dist = Math.sqrt(distSq);
            long gameTime = server.m_46467_();

            // 有遠程且在距離 -> 站定射
            if (unit != null && unit.rangedEnabled) {
                float range = unit.rangedAttackRange > 0.0F ? unit.rangedAttackRange : 16.0F;
                int cooldown = unit.rangedAttackCooldownTicks > 0 ? unit.rangedAttackCooldownTicks : 40;
                double rangeSq = (double) range * (double) range;

                if (distSq <= rangeSq) {
                    long elapsed = gameTime - lastRangedAttackTick;
                    if (elapsed >= cooldown) {
                        double tx = target.m_20185_();
                        double ty = target.m_20186_() + target.m_20206_() * 0.5;
                        double tz = target.m_20189_();
                        fireRangedAttack(server, unit, tx, ty, tz);
                        lastRangedAttackTick = gameTime;
                    }

                    boolean meleeOK = unit == null || unit.meleeEnabled;
                    float meleeRange = 0.0F;
                    {
                        if (meleeOK) {
                            float baseRange = 1.5F;
                            // unit cannot be null here, because this branch requires unit != null.
                            if (unit.meleeRange > 0.0F) baseRange = unit.meleeRange;
                            float sizeBonus = (float) ((this.m_20205_() + target.m_20205_()) * 0.5);
                            meleeRange = baseRange + sizeBonus;
                        }
                    }
                    double desired = meleeOK ? Math.max(1.25, meleeRange * 0.8F) : 4.0;
                    moveTowards(target.m_20182_(), 0.08, desired);
                    return;
                }
            }

            // 沒弓 / 或太遠 -> 衝上去砍
            boolean meleeOK = unit == null || unit.meleeEnabled;
            if (meleeOK) {
                float baseRange = 1.5F;
                if (unit != null && unit.meleeRange > 0.0F) baseRange = unit.meleeRange;
                float sizeBonus = (float) ((this.m_20205_() + target.m_20205_()) * 0.5);
                float meleeRange = baseRange + sizeBonus;
                int meleeCd = unit != null && unit.meleeCooldownTicks > 0 ? unit.meleeCooldownTicks : 20;
                float meleeDamage = unit != null && unit.meleeDamage > 0.0F ? unit.meleeDamage : 4.0F;
                meleeDamage *= getLeaderTrainingMeleeDamageMultiplier(server);

                if (dist <= meleeRange) {
                    long elapsedMelee = gameTime - lastMeleeAttackTick;
                    if (elapsedMelee >= meleeCd) {
                        // 一致性防線：近戰通用傷害判斷
                        if (canDealCombatDamageTo(target)) {
                            // Only guard melee calls triggerMobCrafterAttackSwing, and only when
                            // the hurt call returns true.
                            boolean hurt = target.m_6469_(this.m_9236_().m_269111_().m_269333_(this), meleeDamage);
                            if (hurt) triggerMobCrafterAttackSwing();
                        }
                        lastMeleeAttackTick = gameTime;
                    }
                    float keepDist = meleeRange * 0.8F;
                    moveTowards(target.m_20182_(), 0.10, keepDist);
                    return;
                }
            }

            moveTowards(target.m_20182_(), 0.18, 1.5);
            return;
        }
        tickStay();
    }

    /**
     * Null becomes "". Trimming and lower-casing let " Monster " match "monster" everywhere.
     */
    private static String normalizeFaction(String faction) {
        if (faction == null) return "";
        String t = faction.trim().toLowerCase();
        return t;
    }

    /**
     * Only enemy, hostile and monster count as hostile; an empty or neutral faction never does.
     */
    private static boolean isHostileFaction(String faction) {
        String f = normalizeFaction(faction);
        if (f.isEmpty()) return false;
        return "enemy".equals(f) || "hostile".equals(f) || "monster".equals(f);
    }

    private static boolean isMonsterFaction(String faction) {
        return "monster".equals(normalizeFaction(faction));
    }

    /**
     * An owned unit never counts here, whatever its faction.
     */
    private boolean isThisUnownedHostileMob(UnitData unit) {
        if (ownerUUID != null) return false;
        return isHostileFaction(unit != null ? unit.faction : null);
    }

    private boolean isBetrayMode(UnitData unit) {
        // 背叛模式只在已有主人時成立。
        return ownerUUID != null
                && unit != null
                && unit.behavior != null
                && unit.behavior.equalsIgnoreCase("betray");
    }

    private boolean isPveHostileToPlayers(UnitData unit) {
        // 無主的敵對陣營單位，或背叛模式的單位，視為對玩家敵對。
        return isThisUnownedHostileMob(unit) || isBetrayMode(unit);
    }

    /**
     * The checks run in order: betray mode rules out every ally, a squad id of 0 means no squad,
     * then same owner. Two unowned units are allies if they share a non-neutral faction, or if one
     * has no faction and the other is hostile. Two neutral units are not allies by this rule.
     */
    private boolean isAlly(LivingEntity e, UnitData unit) {
        if (e == null) return false;

        // 背叛模式下沒有盟友。
        if (isBetrayMode(unit)) return false;

        // 同 squad、同主人，或雙方無主且同陣營的單位視為盟友。
        if (e instanceof StructureEntity structure) {
            // 同一個 Squad 內不互打。
            if (this.getSquadId() != 0L && structure.getSquadId() == this.getSquadId()) return true;
            if (ownerUUID != null && structure.getOwnerUUID() != null && ownerUUID.equals(structure.getOwnerUUID())) {
                return true;
            }
            if (ownerUUID == null && structure.getOwnerUUID() == null) {
                UnitData otherUnit = structure.getUnitData();
                String f1 = normalizeFaction(unit != null ? unit.faction : null);
                String f2 = normalizeFaction(otherUnit != null ? otherUnit.faction : null);
                if (!f1.isEmpty() && !"neutral".equals(f1) && f1.equals(f2)) return true;
                if (f1.isEmpty() || f2.isEmpty()) {
                    if (isHostileFaction(f1) || isHostileFaction(f2)) return true;
                }
            }
        }

        // The owner player and animals tamed by the same owner are also allies.
        if (ownerUUID != null && e instanceof Player p && ownerUUID.equals(p.m_20148_())) return true;

        if (ownerUUID != null && e instanceof TamableAnimal tamable) {
            UUID tOwner = tamable.m_21805_();
            if (tOwner != null && ownerUUID.equals(tOwner)) return true;
        }

        return false;
    }

    /**
     * A player needs PVP enabled and must be the single recorded aggressor. A memory of 0 or less
     * turns this off. With memory 200 and a hit at tick 1000, the player still counts at 1200, and
     * at 1201 the record is cleared.
     */
    private boolean isPlayerAggressor(Player p) {
        if (p == null) return false;
        if (!MobCrafterServerConfig.PVP_ENABLED.get()) return false;

        if (lastAggressorPlayerUUID != null && lastAggressorPlayerUUID.equals(p.m_20148_())) {
            int memory = MobCrafterServerConfig.PVP_AGGRESSOR_MEMORY_TICKS.get();
            if (memory <= 0) return false;
            // Outside a ServerLevel the age is not checked and the match is accepted.
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                if (lastAggressorPlayerGameTime < 0L) return true;
                long age = serverLevel.m_46467_() - lastAggressorPlayerGameTime;
                if (age > memory) {
                    lastAggressorPlayerUUID = null;
                    lastAggressorPlayerGameTime = -1L;
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Follows the same memory rules as isPlayerAggressor but needs no PVP setting. Only one entity
     * is remembered at a time.
     */
    private boolean isLivingAggressor(LivingEntity e) {
        if (e == null) return false;
        // 記憶：該 LivingEntity 是否曾傷害過本家 NPC（且仍在記憶時間內）
        if (lastAggressorLivingUUID != null && lastAggressorLivingUUID.equals(e.m_20148_())) {
            int memory = MobCrafterServerConfig.PVP_AGGRESSOR_MEMORY_TICKS.get();
            if (memory <= 0) return false;
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                if (lastAggressorLivingGameTime < 0L) return true;
                long age = serverLevel.m_46467_() - lastAggressorLivingGameTime;
                if (age > memory) {
                    lastAggressorLivingUUID = null;
                    lastAggressorLivingGameTime = -1L;
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The war lookup is keyed from this unit's owner to the player, so unowned units never have
     * declared enemies.
     */
    private boolean isDeclaredEnemyPlayer(Player p) {
        if (p == null) return false;
        if (!MobCrafterServerConfig.PVP_ENABLED.get()) return false;
        if (ownerUUID == null) return false;
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return false;
        return WarDeclarationData.get(serverLevel).isDeclared(ownerUUID, p.m_20148_());
    }

    /**
     * Units with the same owner are never war enemies, even if such a declaration exists.
     */
    private boolean isDeclaredEnemyOwnerUnit(UUID targetOwnerUUID) {
        if (targetOwnerUUID == null) return false;
        if (!MobCrafterServerConfig.PVP_ENABLED.get()) return false;
        if (ownerUUID == null || ownerUUID.equals(targetOwnerUUID)) return false;
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return false;
        return WarDeclarationData.get(serverLevel).isDeclared(ownerUUID, targetOwnerUUID);
    }

    private boolean isDeclaredEnemyStructure(StructureEntity structure) {
        if (structure == null) return false;
        return isDeclaredEnemyOwnerUnit(structure.getOwnerUUID());
    }

    /**
     * Both stay and stay_aggressive count, so neither starts fights with players on its own.
     */
    private boolean isStayCommand() {
        String cmd = getEffectiveCommandForAi();
        return "stay".equalsIgnoreCase(cmd) || "stay_aggressive".equalsIgnoreCase(cmd);
    }

    /**
     * Faction prey table, for non-MONSTER entities only: enemy hunts the golem type only; hostile
     * hunts villagers and golems; monster hunts villagers and animals other than golems.
     */
    private boolean isFactionPveTarget(LivingEntity e, UnitData unit) {
        if (e == null) return false;
        String faction = normalizeFaction(unit != null ? unit.faction : null);
        if (faction.isEmpty() || "neutral".equals(faction)) return false;
        if (e.m_6095_().m_20674_() == MobCategory.MONSTER) return false;

        boolean villager = e instanceof AbstractVillager;
        boolean animal = e instanceof Animal;
        boolean golem = e.m_6095_() == EntityType.f_20460_;

        if ("enemy".equals(faction)) return golem;
        if ("hostile".equals(faction)) return villager || golem;
        if ("monster".equals(faction)) return villager || (animal && !golem);
        return false;
    }

    /**
     * Shared checks run first: alive, not self, not an ally. Then the lower-cased behavior picks a
     * branch; a null or unknown behavior uses the default branch at the end.
     */
    private boolean isValidTarget(LivingEntity e, UnitData unit) {
        if (e == null || !e.m_6084_()) return false;
        if (e.m_19879_() == this.m_19879_()) return false;
        if (isAlly(e, unit)) return false;

        // 沒有單位資料的無主單位不攻擊怪物。
        if (unit == null && ownerUUID == null && e.m_6095_().m_20674_() == MobCategory.MONSTER) return false;

        boolean thisIsHostileToPlayers = isPveHostileToPlayers(unit);
        String faction = normalizeFaction(unit != null ? unit.faction : null);

        // PVP 關閉時，除非本單位對玩家敵對，否則不以玩家為目標。
        if (!MobCrafterServerConfig.PVP_ENABLED.get() && e instanceof Player && !thisIsHostileToPlayers) return false;

        String behavior = unit != null ? unit.behavior : null;
        if (behavior != null) behavior = behavior.toLowerCase();

        // passive：絕對不攻擊。
        if ("passive".equals(behavior)) return false;

        // battle：攻擊宣戰對象、攻擊者與怪物；玩家需符合條件。
        if ("battle".equals(behavior)) {
            if (e instanceof Player p) {
                // 待命模式不應主動玩家交戰；只有無主敵對/背叛/宣戰/玩家先攻才例外。
                if (isStayCommand()) return false;
                return thisIsHostileToPlayers || isDeclaredEnemyPlayer(p) || isPlayerAggressor(p);
            }
            if (e instanceof StructureEntity structure && isDeclaredEnemyStructure(structure)) return true;
            if (isLivingAggressor(e)) return true;
            if (e.m_6095_().m_20674_() == MobCategory.MONSTER) {
                // 怪物陣營不主動攻擊怪物
                return !isMonsterFaction(faction);
            }
            return false;
        }

        // aggressive：攻擊所有非盟友生物；玩家需符合條件，怪物陣營只反擊攻擊過自己的怪物。
        if ("aggressive".equals(behavior)) {
            if (e instanceof Player p) {
                // 待命/堅守時即使是 aggressive，也不應主動玩家交戰；只有無主敵對/背叛/宣戰/玩家先攻才例外。
                if (isStayCommand()) return false;
                return thisIsHostileToPlayers || isDeclaredEnemyPlayer(p) || isPlayerAggressor(p);
            }
            if (e instanceof StructureEntity structure && isDeclaredEnemyStructure(structure)) return true;
            if (e.m_6095_().m_20674_() == MobCategory.MONSTER) {
                if (isMonsterFaction(faction)) return isLivingAggressor(e);
                return true;
            }
            if (isLivingAggressor(e)) return true;
            // 村民/動物作為陣營目標
            if (isFactionPveTarget(e, unit)) return true;

            // 其餘非盟友生物也可攻擊。
            return true;
        }

        // betray：無主時玩家需符合條件，其餘皆可攻擊；有主時攻擊玩家與非怪物生物。
        if ("betray".equals(behavior)) {
            if (ownerUUID == null) {
                if (e instanceof Player p) {
                    if (isStayCommand()) return false;
                    return thisIsHostileToPlayers || isDeclaredEnemyPlayer(p) || isPlayerAggressor(p);
                }
                // 無主背叛模式對所有非盟友自動攻擊
                return true;
            }

            if (e instanceof Player) return true;
            if (e.m_6095_().m_20674_() == MobCategory.MONSTER) return false;
            return true;
        }

        // 其他行為：主動攻擊怪物（怪物陣營只反擊攻擊過自己的怪物）。
        if (e.m_6095_().m_20674_() == MobCategory.MONSTER) {
            if (isMonsterFaction(faction)) return isLivingAggressor(e);
            return true;
        }
        if (e instanceof StructureEntity se) {
            if (se.getOwnerUUID() == null) {
                UnitData other = se.getUnitData();
                if (other != null && isHostileFaction(other.faction)) {
                    // 無主的敵對陣營單位之間不互打。
                    if (ownerUUID == null && (unit == null || isHostileFaction(unit.faction))) {
                        return false;
                    }
                    return true;
                }
            }
            if (isDeclaredEnemyStructure(se)) return true;
        }

        // 玩家需符合條件才可攻擊。
        if (e instanceof Player p) {
            if (isStayCommand()) return false;
            return thisIsHostileToPlayers || isDeclaredEnemyPlayer(p) || isPlayerAggressor(p);
        }
        // Anything left over is a target only if it is faction prey.
        if (isFactionPveTarget(e, unit)) return true;
        return false;
    }
}
