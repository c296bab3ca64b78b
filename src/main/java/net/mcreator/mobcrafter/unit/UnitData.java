/*
 * Holds one unit definition as public mutable fields: its block shape, size and pivot, health and
 * movement stats, melee and ranged attack settings, mount seats, squad names, ownership flags and
 * special abilities. UnitAccess reads and rewrites the ownership fields and UnitCostCalculator
 * reads the cost-related ones; the class itself validates none of the values.
 */
package net.mcreator.mobcrafter.unit;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.mobcrafter.ability.AbilityData;

public class UnitData {
	public String id;
	public String displayName;

	public int originX, originY, originZ;

	/**
	 * Shape blocks as UnitBlockDef offsets; starts as an empty list rather than null.
	 */
	public List<UnitBlockDef> blocks = new ArrayList<>();

	public float scale = 1.0f;
	public float maxHealth = 40.0f;

	// ■ Faction / behavior
	public String faction;
	public String behavior;
	/**
	 * The cost calculator compares this with "float" ignoring case to apply the floating-mount
	 * minimum of 30.
	 */
	public String movementType;

	// ■ Mount / Float (opt)
	public boolean mountEnabled = false;
	public int mountSeatCount = 1;
	public boolean mountAllowFloat = false;
	public boolean mountCombatAllowed = true;
	/**
	 * Negative values count as 0 in the summon cost.
	 */
	public int mountExtraCostEmeralds = 0;
	public List<UnitMountSeatDef> mountSeats = new ArrayList<>();

	public float movementSpeed = 0.25f;
	public boolean knockbackOnHit = true;
	public float knockbackStrength = 0.2f;
	public float frontYaw = 0.0f;
	public int cost;
	public int costEmeralds;
	public int cooldownTicks;

	public int summonLimit;

	// ■ Ranged
	public boolean rangedEnabled;
	public String projectileUnitId;
	public int rangedAttackCooldownTicks;

	// 射程 / 弾スピード / 弾サイズ / 弾威力
	public float rangedAttackRange;
	public float projectileSpeed;
	public float projectileSize;
	public float projectileDamage;

	public String projectileFireMode = "SINGLE";
	public int projectileSpreadCount = 3;

	// Projectile launch offset
	public float projectileLaunchOffsetX = 0.0f, projectileLaunchOffsetY = 0.0f, projectileLaunchOffsetZ = 0.0f;
	public String projectileShootSoundId = "";
	public float projectileShootSoundVolume = 1.0f, projectileShootSoundPitch = 1.0f;
	public int projectileFireModeExtraCostEmeralds = 0;
    /**
     * Null by default; when the extra cost below is 0, each listed effect adds 2 emeralds to the
     * summon cost, up to 30.
     */
    public List<ProjectileImpactEffectDef> projectileImpactEffects;
    public int projectileImpactEffectsExtraCostEmeralds = 0;


	public boolean meleeEnabled;
	public float meleeDamage;
	public float meleeRange; // ★近接の長さ
	public int meleeCooldownTicks; // ★近接の速さ
	public String mainArm;
	public boolean emitsLight = false;
	public boolean renderLightweight = false;

	// ★ Unit category
	public transient String category = "";

	public float projectileSpinYaw = 0.0f;
	public float projectileSpinPitch = 0.0f;
	public float projectileSpinRoll = 0.0f;

	// ★ Squad / Commander
	public String squadName = "";
	public String commanderName = "";

	public int pivotDx, pivotDy, pivotDz;
	public int sizeX, sizeY, sizeZ;

	public UnitLimbSet limbs;

	// ★ 所有者と共有設定
	public String ownerUuid;
	public boolean shared = false;
	/**
	 * Matters only for non-owners of a shared unit, letting them edit it.
	 */
	public boolean publicEditable = false;

	// ★ 特殊能力
	public List<net.mcreator.mobcrafter.ability.AbilityData> specialAbilities = null;

	public UnitData() {
	}

	public UnitData(String id, String displayName, int originX, int originY, int originZ) {
		this.id = id;
		this.displayName = displayName;
		this.originX = originX;
		this.originY = originY;
		this.originZ = originZ;
	}
}
