/*
 * Runs a projectile whose motion, hits and timeout are handled only on the server, carrying a
 * structure unit id, render scale and spin in synced entity data and its damage, gravity, impact
 * effects and shooter identity in plain fields. A shooter configures it through the setters and
 * setShooterFriendlyInfo, then gives it a velocity with shootInDirection or shootTowards. Each
 * server tick in m_8119_ applies gravity with light damping, moves it, turns it to face its motion
 * and hands any hit to the entity or block hit handlers. Those handlers deal damage and roll the
 * impact effects, skipping targets that isFriendly matches against the stored shooter squad,
 * owner, faction and hostile flag. m_7380_ and m_7378_ write and read all these settings in a tag.
 */
package net.mcreator.mobcrafter.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.config.MobCrafterServerConfig;
import net.mcreator.mobcrafter.network.EntityUnitDataRequestPacket;
import net.mcreator.mobcrafter.unit.ProjectileImpactEffectDef;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Entity para projéteis customizados lançados por estruturas (custom_mobs).
 * 
 * Características:
 * - Renderiza como estrutura 3D customizada (do projectileUnitId)
 * - Possui velocidade horizontal e gravidade (arco parabólico)
 * - Causa dano ao impactar
 * - Destrói-se após impacto ou tempo máximo
 */
public class StructureProjectileEntity extends Projectile {
    /**
     * Used only to turn the impact effect list into the "ImpactEffectsJson" tag string and back.
     */
    private static final Gson GSON = new GsonBuilder().create();
	/**
	 * Synced unit id string, with "" meaning no unit; getProjectileUnitData returns null for it.
	 */
	private static final EntityDataAccessor<String> DATA_PROJECTILE_UNIT = 
		SynchedEntityData.m_135353_(StructureProjectileEntity.class, EntityDataSerializers.f_135030_);

	/**
	 * Synced render scale; 0.4 is both the registered default and the fallback for any
	 * non-positive value.
	 */
	private static final EntityDataAccessor<Float> DATA_PROJECTILE_RENDER_SCALE =
		SynchedEntityData.m_135353_(StructureProjectileEntity.class, EntityDataSerializers.f_135029_);

	/**
	 * The three spin values are written together by setProjectileSpin and read back only through
	 * their getters and the save method here.
	 */
	private static final EntityDataAccessor<Float> DATA_PROJECTILE_SPIN_YAW =
		SynchedEntityData.m_135353_(StructureProjectileEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> DATA_PROJECTILE_SPIN_PITCH =
		SynchedEntityData.m_135353_(StructureProjectileEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> DATA_PROJECTILE_SPIN_ROLL =
		SynchedEntityData.m_135353_(StructureProjectileEntity.class, EntityDataSerializers.f_135029_);
    
	/**
	 * Cleared whenever the unit id changes, so the next getProjectileUnitData call looks the new
	 * id up.
	 */
	private UnitData cachedProjectileData = null;
    /**
     * projectileDamage is the amount passed to the damage call on an entity hit; projectileSpeed
     * is stored and saved, while launch speed comes from the speed argument of the shoot methods.
     */
    private float projectileSpeed = 1.0f;
    private float projectileDamage = 4.0f;
    /**
     * Never negative: the setter and the load path clamp it at 0, and 0 turns off both the fall
     * and the 0.995 damping in m_8119_.
     */
    private float gravityPerTick = 0.0f;  // Queda vertical por tick (gravidade)
    /**
     * Holds at most 4 non-null entries, and null instead of an empty list, so a null check alone
     * means no effects.
     */
    private List<ProjectileImpactEffectDef> impactEffects = null;
    /**
     * Shooter identity captured at launch and read by isFriendly; a squad id of 0 means no squad,
     * and the faction is stored normalized or null when blank.
     */
    private UUID shooterOwnerUUID = null;
    private long shooterSquadId = 0;
    private boolean shooterUnownedHostileMob = false;
    private String shooterFaction = null;

    /**
     * Null becomes "" and text is trimmed and lowercased, so " Enemy " and "enemy" compare equal.
     */
    private static String normalizeFaction(String faction) {
        if (faction == null) return "";
        return faction.trim().toLowerCase();
    }

    /**
     * Only "enemy", "hostile" and "monster" count; "neutral", blank or any other faction gives
     * false.
     */
    private static boolean isHostileFaction(String faction) {
        String f = normalizeFaction(faction);
        if (f.isEmpty()) return false;
        return "enemy".equals(f) || "hostile".equals(f) || "monster".equals(f);
    }

    public StructureProjectileEntity(EntityType<? extends StructureProjectileEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = false;
    }

    /**
     * Registers every synced value with its default (empty id, scale 0.4, no spin); each accessor
     * must be registered here before the getters and setters below can use it.
     */
    @Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(DATA_PROJECTILE_UNIT, "");
		this.f_19804_.m_135372_(DATA_PROJECTILE_RENDER_SCALE, 0.4f);
		this.f_19804_.m_135372_(DATA_PROJECTILE_SPIN_YAW, 0.0f);
		this.f_19804_.m_135372_(DATA_PROJECTILE_SPIN_PITCH, 0.0f);
		this.f_19804_.m_135372_(DATA_PROJECTILE_SPIN_ROLL, 0.0f);
	}

    /**
     * Null is stored as "" so the synced value is never null, and the cache is dropped so stale
     * data for the old id is not returned.
     */
    public void setProjectileUnitId(String id) {
		this.f_19804_.m_135381_(DATA_PROJECTILE_UNIT, id == null ? "" : id);
        this.cachedProjectileData = null;
    }

    public String getProjectileUnitId() {
		return this.f_19804_.m_135370_(DATA_PROJECTILE_UNIT);
    }

    /**
     * On the client it takes data only from UnitSyncCache and otherwise asks the server; on the
     * server it loads from UnitConfigLoader. A null result is never cached, so every later call
     * tries again until data arrives or loads.
     */
    public UnitData getProjectileUnitData() {
        if (this.cachedProjectileData != null) return this.cachedProjectileData;
        String id = getProjectileUnitId();
        if (id == null || id.isEmpty()) return null;

		// Client: never touch disk IO. Use synced payload cache and request on-demand when missing.
		if (this.m_9236_() != null && this.m_9236_().f_46443_) {
			try {
				UnitData cached = UnitSyncCache.getClientUnit(id);
				// An entry without blocks is not cached, which keeps the request path below
				// running for it on later calls.
				if (cached != null && cached.blocks != null && !cached.blocks.isEmpty()) {
					this.cachedProjectileData = cached;
					return this.cachedProjectileData;
				}
			} catch (Throwable ignored) {
			}
			// On-demand fetch to the requester only.
			try {
				long nowMs = System.currentTimeMillis();
				// The id, the current time and a 500 ms interval go to UnitSyncCache, which
				// decides whether a request packet carrying this entity's m_19879_ and the unit id
				// is sent now.
				if (UnitSyncCache.shouldRequestUnitDataNow(id, nowMs, 500L)) {
					net.mcreator.mobcrafter.MobCrafterMod.PACKET_HANDLER.sendToServer(
						new net.mcreator.mobcrafter.network.EntityUnitDataRequestPacket(this.m_19879_(), id));
				}
			} catch (Throwable ignored) {
			}
			// Null while the data is pending; callers simply get data on a later call once the
			// cache is filled.
			return null;
		}

        try {
            // Server side: an IOException is logged and yields null, and since null is not cached
            // the next call retries the load.
            this.cachedProjectileData = UnitConfigLoader.loadUnit(id);
        } catch (IOException e) {
            net.mcreator.mobcrafter.MobCrafterMod.LOGGER.error("Failed to load projectile unit data for id {}", id, e);
            this.cachedProjectileData = null;
        }
        return this.cachedProjectileData;
    }

    public void setProjectileStats(float speed, float damage) {
        this.projectileSpeed = speed;
        this.projectileDamage = damage;
    }

    public void setGravityPerTick(float gravityPerTick) {
        // A negative value is clamped, e.g. -0.05 becomes 0, so the projectile can never be pushed
        // upward by gravity.
        this.gravityPerTick = Math.max(0.0f, gravityPerTick);
    }

    /**
     * Copies each entry field by field, so later changes to the caller's objects do not reach this
     * projectile. Only the first 4 positions are examined and null entries among them are dropped
     * without freeing a slot: with a null at index 1, only 3 effects are kept and a fifth entry is
     * never looked at.
     */
    public void setImpactEffects(List<ProjectileImpactEffectDef> effects) {
        if (effects == null || effects.isEmpty()) {
            this.impactEffects = null;
            return;
        }

        int max = 4;
        int n = Math.min(max, effects.size());
        List<ProjectileImpactEffectDef> copy = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            ProjectileImpactEffectDef src = effects.get(i);
            if (src == null) continue;
            ProjectileImpactEffectDef d = new ProjectileImpactEffectDef();
            d.type = src.type;
            d.chance = src.chance;
            d.radius = src.radius;
            d.effectId = src.effectId;
            d.durationTicks = src.durationTicks;
            d.amplifier = src.amplifier;
            d.applyTo = src.applyTo;
            d.power = src.power;
            d.breakBlocks = src.breakBlocks;
            d.causesFire = src.causesFire;
            copy.add(d);
        }

        // An all-null input ends as null rather than an empty list, keeping the field's rule.
        this.impactEffects = copy.isEmpty() ? null : copy;
    }

    public void setProjectileRenderScale(float scale) {
        // Zero or negative scale falls back to 0.4, e.g. -1 is stored as 0.4.
        if (scale <= 0.0f) scale = 0.4f;
        this.f_19804_.m_135381_(DATA_PROJECTILE_RENDER_SCALE, scale);
    }

    public float getProjectileRenderScale() {
        float s = this.f_19804_.m_135370_(DATA_PROJECTILE_RENDER_SCALE);
        // Also guards the read, so a non-positive synced value still renders at 0.4.
        if (s <= 0.0f) s = 0.4f;
        return s;
    }

    public void setProjectileSpin(float yawDegPerTick, float pitchDegPerTick, float rollDegPerTick) {
        this.f_19804_.m_135381_(DATA_PROJECTILE_SPIN_YAW, yawDegPerTick);
        this.f_19804_.m_135381_(DATA_PROJECTILE_SPIN_PITCH, pitchDegPerTick);
        this.f_19804_.m_135381_(DATA_PROJECTILE_SPIN_ROLL, rollDegPerTick);
    }

    public float getProjectileSpinYaw() {
        return this.f_19804_.m_135370_(DATA_PROJECTILE_SPIN_YAW);
    }

    public float getProjectileSpinPitch() {
        return this.f_19804_.m_135370_(DATA_PROJECTILE_SPIN_PITCH);
    }

    public float getProjectileSpinRoll() {
        return this.f_19804_.m_135370_(DATA_PROJECTILE_SPIN_ROLL);
    }

    /**
     * Resets all four shooter fields first, so calling it again never keeps data from an earlier
     * shooter. The owner from the shooter entity wins; shooterData.ownerUuid is parsed only when
     * that is null, and a malformed string is ignored. The hostile flag is decided before that
     * fallback, so it depends only on the shooter entity's owner and the faction.
     */
    public void setShooterFriendlyInfo(StructureEntity shooter, UnitData shooterData) {
        this.shooterSquadId = 0;
        this.shooterOwnerUUID = null;
        this.shooterUnownedHostileMob = false;
        this.shooterFaction = null;
        if (shooter != null) {
            this.shooterSquadId = shooter.getSquadId();
            if (shooter.getOwnerUUID() != null) {
                this.shooterOwnerUUID = shooter.getOwnerUUID();
            }
        }
        if (shooterData != null) {
            String f = normalizeFaction(shooterData.faction);
            if (!f.isEmpty()) this.shooterFaction = f;
            if (this.shooterOwnerUUID == null && isHostileFaction(f)) {
                this.shooterUnownedHostileMob = true;
            }
        }
        if (this.shooterOwnerUUID == null && shooterData != null && shooterData.ownerUuid != null && !shooterData.ownerUuid.isEmpty()) {
            try {
                this.shooterOwnerUUID = UUID.fromString(shooterData.ownerUuid);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void m_8119_() {
        // The superclass logic runs on both sides; everything after the client return below is
        // server only.
        super.m_8119_();

        if (this.m_9236_().f_46443_) return;

        // Integração de velocidade + gravidade (modelo simples) com leve desaceleração
        Vec3 motion = this.m_20184_();
        // Example: motion (1, 0, 0) with gravity 0.05 becomes (1, -0.05, 0), then (0.995,
        // -0.04975, 0) after damping; with gravity 0 the motion stays constant and is not written
        // back.
        if (gravityPerTick > 0.0f) {
            motion = new Vec3(motion.f_82479_, motion.f_82480_ - gravityPerTick, motion.f_82481_);
            motion = motion.m_82490_(0.995);
            this.m_20256_(motion);
        }
        // Position is advanced by hand with the updated motion, so the fall appears in the same
        // tick it is applied.
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);

        // Atualiza rotação para refletir a direção do voo (inclui trajetória parabólica)
        updateRotationFromMotion(motion);

        // m_5603_ is the hit filter, so friendly entities are passed over by the hit search; any
        // result other than MISS goes to m_6532_.
        HitResult hitResult = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hitResult != null && hitResult.m_6662_() != HitResult.Type.MISS) {
            this.m_6532_(hitResult);
        }

        // Timeout: ~10s (20 ticks/s)
        if (this.f_19797_ > 200) {
            this.m_146870_();
        }
    }

    /**
     * Points yaw and pitch along the flight direction. Example: motion (0, 0, 1) gives atan2(1, 0)
     * = 90 minus 90 = yaw 0, and (1, 0, 0) gives yaw -90; upward motion gives negative pitch.
     * f_19859_ and f_19860_ are set to the same new angles.
     */
    private void updateRotationFromMotion(Vec3 motion) {
        if (motion == null) return;
        // Motion below this threshold leaves the last facing unchanged instead of taking atan2 of
        // near-zero values.
        if (motion.m_82556_() < 1.0e-8) return;

        Vec3 v = motion.m_82541_();
        // Minecraft yaw: 0 = +Z, 90 = -X
        double yaw = Math.toDegrees(Math.atan2(v.f_82481_, v.f_82479_)) - 90.0;
        // Pitch negativo = subindo
        double pitch = -Math.toDegrees(Math.atan2(v.f_82480_, Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_)));

        this.m_146922_((float) yaw);
        this.m_146926_((float) pitch);
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Vanilla checks first, then reject friendly targets.
        if (!super.m_5603_(entity)) return false;
        // Runs the same isFriendly rules used on impact, so a friendly entity is not picked as a
        // hit.
        if (this.isFriendly(entity)) return false;
        return true;
    }

    /**
     * With PvP off, players are friendly unless the shooter is an unowned hostile mob. The shooter
     * itself is always friendly. With friendly fire off, same squad, same owner, same non-neutral
     * faction between two unowned units, the owner player and the owner's tamed animals are also
     * friendly; with it on, only the first two rules apply.
     */
    private boolean isFriendly(Entity entity) {
        if (entity == null) return false;

        // PvP gate (server-only semantics). Allow if shooter is an unowned hostile mob.
        if (!MobCrafterServerConfig.PVP_ENABLED.get() && entity instanceof Player) {
            if (!this.shooterUnownedHostileMob) return true;
        }

        Entity shooter = this.m_19749_();
        // Matched by UUID, so the shooter is recognized even when the entity object differs.
        if (shooter != null && entity.m_20148_().equals(shooter.m_20148_())) return true;

        // If friendly fire is disabled, block same-squad/same-owner/same-faction targets.
        if (!MobCrafterServerConfig.FRIENDLY_FIRE_ENABLED.get()) {
            if (entity instanceof StructureEntity structure) {
                // Unowned mobs (e.g., zombies) must hit friendly StructureEntities too.
                if (this.shooterSquadId != 0 && structure.getSquadId() == this.shooterSquadId) return true;
                if (this.shooterOwnerUUID != null && structure.getOwnerUUID() != null && this.shooterOwnerUUID.equals(structure.getOwnerUUID())) return true;

                // Faction only matters when neither side has an owner. Example: shooter faction
                // "enemy" and target unit faction " Enemy " both normalize to "enemy", so the
                // target is spared; two "neutral" units can still hit each other.
                if (this.shooterOwnerUUID == null && structure.getOwnerUUID() == null && this.shooterFaction != null && !this.shooterFaction.isEmpty()) {
                    UnitData other = structure.getUnitData();
                    String f2 = normalizeFaction(other != null ? other.faction : null);
                    if (!f2.isEmpty() && !"neutral".equals(this.shooterFaction) && this.shooterFaction.equals(f2)) return true;
                }
            }

            if (this.shooterOwnerUUID != null && entity instanceof Player p && this.shooterOwnerUUID.equals(p.m_20148_())) return true;
            // Spares tamed animals whose m_21805_ equals the shooter's owner UUID.
            if (this.shooterOwnerUUID != null && entity instanceof net.minecraft.world.entity.TamableAnimal ta && this.shooterOwnerUUID.equals(ta.m_21805_())) return true;
            return false;
        }
        return false;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // The superclass handler runs before the friendly check, so anything it does happens even
        // for a friendly target.
        super.m_5790_(result);
        Entity e = result.m_82443_();

        // A second guard for hits that reach here despite the filter: a friendly target ends the
        // projectile with no damage and no effects.
        if (this.isFriendly(e)) {
            this.m_146870_();
            return;
        }

        if (e instanceof LivingEntity target) {
            Entity shooter = this.m_19749_();
            // A living shooter is credited through the damage source; otherwise the m_269264_
            // source is used with the same damage.
            if (shooter instanceof LivingEntity livingShooter) {
                target.m_6469_(this.m_269291_().m_269333_(livingShooter), projectileDamage);
            } else {
                target.m_6469_(this.m_269291_().m_269264_(), projectileDamage);
            }

            // Apply configured impact effects
            applyImpactEffects(result.m_82450_(), target);
        }
        // Reached for any non-friendly entity, living or not, so the projectile never survives an
        // entity hit.
        this.m_146870_();
    }

    /**
     * Each effect is rolled on its own. Chance is clamped to 0..1: 0 never applies, 1 always
     * applies, and for 0.3 a random float above 0.3 skips it. Types are trimmed and uppercased, so
     * " potion " matches POTION; unknown types do nothing.
     */
    private void applyImpactEffects(Vec3 hitPos, LivingEntity primaryTarget) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        if (this.impactEffects == null || this.impactEffects.isEmpty()) return;

        Vec3 pos = hitPos != null ? hitPos : this.m_20182_();
        for (ProjectileImpactEffectDef def : this.impactEffects) {
            if (def == null) continue;
            float chance = Mth.m_14036_(def.chance, 0.0f, 1.0f);
            if (chance <= 0.0f) continue;
            if (chance < 1.0f && this.f_19796_.m_188501_() > chance) continue;

            String type = (def.type == null) ? "" : def.type.trim().toUpperCase();
            switch (type) {
                case "POTION" -> applyPotionEffect(server, pos, primaryTarget, def);
                case "EXPLOSION" -> applyExplosionEffect(server, pos, def);
                default -> {
                }
            }
        }
    }

    /**
     * An effect id that fails to parse or resolve skips the effect. Duration is clamped to 1..1200
     * ticks and amplifier to 0..4, e.g. 5000 ticks becomes 1200 and amplifier 9 becomes 4.
     */
    private void applyPotionEffect(ServerLevel server, Vec3 hitPos, LivingEntity primaryTarget, ProjectileImpactEffectDef def) {
        if (def.effectId == null || def.effectId.isEmpty()) return;
        MobEffect effect;
        try {
            effect = BuiltInRegistries.f_256974_.m_7745_(new ResourceLocation(def.effectId));
        } catch (Throwable t) {
            return;
        }
        if (effect == null) return;

        int duration = Math.max(1, Math.min(20 * 60, def.durationTicks));
        int amplifier = Math.max(0, Math.min(4, def.amplifier));
        MobEffectInstance instance = new MobEffectInstance(effect, duration, amplifier);

        // Radius is clamped to 0..8; 0 affects only the primary target, which is null after a
        // block hit, so a zero-radius potion does nothing there.
        float radius = Mth.m_14036_(def.radius, 0.0f, 8.0f);
        if (radius <= 0.0f) {
            if (primaryTarget != null && primaryTarget.m_6084_() && !this.isFriendly(primaryTarget)) {
                if (!allowImpactNow(primaryTarget, def)) return;
                primaryTarget.m_7292_(instance);
            }
            return;
        }

        // The area is a cube, not a sphere: radius 3 covers a 6-block box centred on the hit, and
        // each living, non-friendly entity in it passes the cooldown before getting the effect.
        AABB aabb = new AABB(hitPos.f_82479_ - radius, hitPos.f_82480_ - radius, hitPos.f_82481_ - radius,
                hitPos.f_82479_ + radius, hitPos.f_82480_ + radius, hitPos.f_82481_ + radius);
        for (LivingEntity le : server.m_6443_(LivingEntity.class, aabb, e -> e != null && e.m_6084_() && !this.isFriendly(e))) {
            if (!allowImpactNow(le, def)) continue;
            le.m_7292_(instance);
        }
    }

    /**
     * Power is clamped to 0..4, so 0 or less skips the blast and 10 becomes 4; breakBlocks selects
     * BLOCK interaction, otherwise NONE, and the explosion is attributed to this projectile.
     */
    private void applyExplosionEffect(ServerLevel server, Vec3 hitPos, ProjectileImpactEffectDef def) {
        float power = Mth.m_14036_(def.power, 0.0f, 4.0f);
        if (power <= 0.0f) return;
        boolean causesFire = def.causesFire;
        Level.ExplosionInteraction interaction = def.breakBlocks ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE;
        server.m_255391_(this, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, power, causesFire, interaction);
    }

    /**
     * This is a cooldown per target, per effect type and per effect id, kept in the target's persistent data. It
     * is shared by every projectile, so a second hit within 10 game-time units skips that effect.
     * The time is recorded only when the effect is allowed.
     */
    private boolean allowImpactNow(LivingEntity target, ProjectileImpactEffectDef def) {
        if (target == null) return false;
        CompoundTag tag = target.getPersistentData();
        // Example key: type "POTION" with id "minecraft:slowness" gives
        // "mob_crafter_impact_cd_potion_minecraft:slowness", so different effects on one target do
        // not block each other.
        String key = "mob_crafter_impact_cd";
        if (def != null && def.type != null) {
            key = key + "_" + def.type.toLowerCase();
        }
        if (def != null && def.effectId != null && !def.effectId.isEmpty()) {
            key = key + "_" + def.effectId;
        }
        long now = this.m_9236_().m_46467_();
        long last = tag.m_128454_(key);
        int cd = 10; // 0.5s
        // Example: last stamp 100 and now 105 gives 5 < 10, blocked; at 110 the gap reaches 10 and
        // the effect is allowed and stamped.
        if (now - last < cd) return false;
        tag.m_128356_(key, now);
        return true;
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        // No primary target here, so only radius potions and explosions can act on a block hit.
        applyImpactEffects(result.m_82450_(), null);
        this.m_146870_();
    }

    /**
     * Optional shooter fields are written only when set, so a missing key on load keeps the
     * constructor defaults.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("ProjectileUnit", getProjectileUnitId());
        tag.m_128350_("ProjectileSpeed", projectileSpeed);
        tag.m_128350_("ProjectileDamage", projectileDamage);
        tag.m_128350_("GravityPerTick", gravityPerTick);
        tag.m_128350_("ProjectileRenderScale", getProjectileRenderScale());
        tag.m_128350_("ProjectileSpinYaw", getProjectileSpinYaw());
        tag.m_128350_("ProjectileSpinPitch", getProjectileSpinPitch());
        tag.m_128350_("ProjectileSpinRoll", getProjectileSpinRoll());
        if (this.shooterUnownedHostileMob) tag.m_128379_("ShooterUnownedHostileMob", true);
        if (this.shooterFaction != null && !this.shooterFaction.isEmpty()) tag.m_128359_("ShooterFaction", this.shooterFaction);
        if (this.shooterOwnerUUID != null) tag.m_128362_("ShooterOwnerUUID", this.shooterOwnerUUID);
        if (this.shooterSquadId != 0) tag.m_128356_("ShooterSquadId", this.shooterSquadId);
        if (this.impactEffects != null && !this.impactEffects.isEmpty()) {
            try {
                // A serialization failure just leaves the effects out of the tag.
                tag.m_128359_("ImpactEffectsJson", GSON.toJson(this.impactEffects));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Goes through the setter so the cached unit data is dropped and reloaded for the loaded
        // id.
        setProjectileUnitId(tag.m_128461_("ProjectileUnit"));
        if (tag.m_128403_("ShooterOwnerUUID")) {
            this.shooterOwnerUUID = tag.m_128342_("ShooterOwnerUUID");
        }
        if (tag.m_128441_("ShooterSquadId")) {
            this.shooterSquadId = tag.m_128454_("ShooterSquadId");
        }
        // Read without a presence check, unlike the keys below, which keep their current values
        // when absent.
        projectileSpeed = tag.m_128457_("ProjectileSpeed");
        projectileDamage = tag.m_128457_("ProjectileDamage");
        if (tag.m_128441_("GravityPerTick")) {
            gravityPerTick = Math.max(0.0f, tag.m_128457_("GravityPerTick"));
        }

        if (tag.m_128441_("ProjectileRenderScale")) {
            setProjectileRenderScale(tag.m_128457_("ProjectileRenderScale"));
        }
        if (tag.m_128441_("ProjectileSpinYaw")) {
            setProjectileSpin(
                    tag.m_128457_("ProjectileSpinYaw"),
                    tag.m_128457_("ProjectileSpinPitch"),
                    tag.m_128457_("ProjectileSpinRoll"));
        }

        if (tag.m_128441_("ShooterUnownedHostileMob")) {
            this.shooterUnownedHostileMob = tag.m_128471_("ShooterUnownedHostileMob");
        }

        if (tag.m_128441_("ShooterFaction")) {
            String f = normalizeFaction(tag.m_128461_("ShooterFaction"));
            this.shooterFaction = f.isEmpty() ? null : f;
        }

        if (tag.m_128441_("ImpactEffectsJson")) {
            try {
                String json = tag.m_128461_("ImpactEffectsJson");
                if (json != null && !json.isEmpty()) {
                    // Loaded effects follow the same rule as setImpactEffects: the first 4
                    // positions, nulls dropped, and null instead of an empty list; a parse failure
                    // leaves the effects unchanged.
                    ProjectileImpactEffectDef[] arr = GSON.fromJson(json, ProjectileImpactEffectDef[].class);
                    if (arr != null && arr.length > 0) {
                        List<ProjectileImpactEffectDef> list = new ArrayList<>();
                        int n = Math.min(4, arr.length);
                        for (int i = 0; i < n; i++) {
                            if (arr[i] != null) list.add(arr[i]);
                        }
                        this.impactEffects = list.isEmpty() ? null : list;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Lança este projétil em uma direção com força especificada.
     */
    public void shootInDirection(Vec3 direction, float speed) {
        // Normalizes and then scales, so the motion length equals speed whatever the input length:
        // (3, 0, 4) with speed 2 becomes (1.2, 0, 1.6). A null or near-zero direction leaves
        // motion and facing unchanged.
        if (direction == null) return;
        Vec3 dir = direction;
        if (dir.m_82556_() < 1.0e-8) return;
        dir = dir.m_82541_().m_82490_(speed);
        this.m_20256_(dir);
        updateRotationFromMotion(dir);
    }

    /**
     * Lança este projétil em direção a um alvo com velocidade especificada.
     */
    public void shootTowards(Vec3 target, float speed) {
        // The aim is a straight line from the current position to the target; any gravity set is
        // applied afterwards by each tick. A target within about 0.01 blocks leaves the motion
        // unchanged.
        Vec3 dir = target.m_82546_(this.m_20182_());
        if (dir.m_82556_() < 0.0001) return;
        dir = dir.m_82541_().m_82490_(speed);
        this.m_20256_(dir);
        updateRotationFromMotion(dir);
    }
}
