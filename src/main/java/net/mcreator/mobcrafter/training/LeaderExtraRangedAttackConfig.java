/*
 * Holds the tuning for one of a leader's two extra ranged attacks, with per-slot defaults, range
 * clamping and storage in an NBT CompoundTag. Whole-number settings always hold a value, while the
 * optional projectile overrides use NaN, or null for the sound id, to mean unset. load starts from
 * the slot's defaults, overlays whatever keys the tag holds, then runs clampFor so out-of-range
 * stored data is pulled back in. save writes only overrides that are set, so an unset field stays
 * unset after a round trip. resolveCooldownTicks and resolveDamageMultiplier turn the percentages
 * into values callers apply.
 */
package net.mcreator.mobcrafter.training;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public final class LeaderExtraRangedAttackConfig {
	public static final float UNSET_FLOAT = Float.NaN;

	/**
	 * Each constant carries its defaults in constructor order: fire mode, shot count, cooldown
	 * percent, delay ticks, damage percent and shot interval ticks. SECONDARY, for example, starts
	 * as a 3-shot BURST at 150% cooldown.
	 */
	public enum Slot {
		SECONDARY("BURST", 3, 150, 0, 100, 3),
		TERTIARY("SPREAD", 3, 200, 0, 100, 2);

		final String defaultFireMode;
		final int defaultShotCount;
		final int defaultCooldownPercent;
		final int defaultDelayTicks;
		final int defaultDamagePercent;
		final int defaultShotIntervalTicks;

		Slot(String defaultFireMode, int defaultShotCount, int defaultCooldownPercent, int defaultDelayTicks, int defaultDamagePercent, int defaultShotIntervalTicks) {
			this.defaultFireMode = defaultFireMode;
			this.defaultShotCount = defaultShotCount;
			this.defaultCooldownPercent = defaultCooldownPercent;
			this.defaultDelayTicks = defaultDelayTicks;
			this.defaultDamagePercent = defaultDamagePercent;
			this.defaultShotIntervalTicks = defaultShotIntervalTicks;
		}
	}

	public static final String[] SUPPORTED_FIRE_MODES = {"SINGLE", "BURST", "SPREAD", "ARC", "RAIN", "CIRCLE"};

	/**
	 * These starting values are not any slot's defaults. An object made with new keeps them until
	 * applyDefaults or load runs.
	 */
	public String fireMode = "SINGLE";
	public int shotCount = 1;
	public int cooldownPercent = 100;
	public int delayTicks = 0;
	public int damagePercent = 100;
	public int shotIntervalTicks = 3;
	public String referenceUnitId = "";
	/** Optional overrides. NaN (or null for the sound id) means unset. */
	public float rangedAttackRange = UNSET_FLOAT;
	public float projectileSpeed = UNSET_FLOAT;
	public float projectileSize = UNSET_FLOAT;
	public float projectileLaunchOffsetX = UNSET_FLOAT;
	public float projectileLaunchOffsetY = UNSET_FLOAT;
	public float projectileLaunchOffsetZ = UNSET_FLOAT;
	public String projectileShootSoundId = null;
	public float projectileShootSoundVolume = UNSET_FLOAT;
	public float projectileShootSoundPitch = UNSET_FLOAT;
	public float projectileSpinYaw = UNSET_FLOAT;
	public float projectileSpinPitch = UNSET_FLOAT;
	public float projectileSpinRoll = UNSET_FLOAT;

	public static LeaderExtraRangedAttackConfig defaultsFor(Slot slot) {
		LeaderExtraRangedAttackConfig config = new LeaderExtraRangedAttackConfig();
		config.applyDefaults(slot);
		return config;
	}

	/**
	 * Copies each field by hand. A new field must also be added here and to applyDefaults,
	 * clampFor, save and load, or it silently drops out of that step.
	 */
	public LeaderExtraRangedAttackConfig copy() {
		LeaderExtraRangedAttackConfig copy = new LeaderExtraRangedAttackConfig();
		copy.fireMode = this.fireMode;
		copy.shotCount = this.shotCount;
		copy.cooldownPercent = this.cooldownPercent;
		copy.delayTicks = this.delayTicks;
		copy.damagePercent = this.damagePercent;
		copy.shotIntervalTicks = this.shotIntervalTicks;
		copy.referenceUnitId = this.referenceUnitId;
		copy.rangedAttackRange = this.rangedAttackRange;
		copy.projectileSpeed = this.projectileSpeed;
		copy.projectileSize = this.projectileSize;
		copy.projectileLaunchOffsetX = this.projectileLaunchOffsetX;
		copy.projectileLaunchOffsetY = this.projectileLaunchOffsetY;
		copy.projectileLaunchOffsetZ = this.projectileLaunchOffsetZ;
		copy.projectileShootSoundId = this.projectileShootSoundId;
		copy.projectileShootSoundVolume = this.projectileShootSoundVolume;
		copy.projectileShootSoundPitch = this.projectileShootSoundPitch;
		copy.projectileSpinYaw = this.projectileSpinYaw;
		copy.projectileSpinPitch = this.projectileSpinPitch;
		copy.projectileSpinRoll = this.projectileSpinRoll;
		return copy;
	}

	/**
	 * A null slot falls back to SECONDARY, matching clampFor. Every override is reset to unset, so
	 * the object ends the same as defaultsFor(slot).
	 */
	public void applyDefaults(Slot slot) {
		Slot safeSlot = slot == null ? Slot.SECONDARY : slot;
		this.fireMode = safeSlot.defaultFireMode;
		this.shotCount = safeSlot.defaultShotCount;
		this.cooldownPercent = safeSlot.defaultCooldownPercent;
		this.delayTicks = safeSlot.defaultDelayTicks;
		this.damagePercent = safeSlot.defaultDamagePercent;
		this.shotIntervalTicks = safeSlot.defaultShotIntervalTicks;
		this.referenceUnitId = "";
		this.rangedAttackRange = UNSET_FLOAT;
		this.projectileSpeed = UNSET_FLOAT;
		this.projectileSize = UNSET_FLOAT;
		this.projectileLaunchOffsetX = UNSET_FLOAT;
		this.projectileLaunchOffsetY = UNSET_FLOAT;
		this.projectileLaunchOffsetZ = UNSET_FLOAT;
		this.projectileShootSoundId = null;
		this.projectileShootSoundVolume = UNSET_FLOAT;
		this.projectileShootSoundPitch = UNSET_FLOAT;
		this.projectileSpinYaw = UNSET_FLOAT;
		this.projectileSpinPitch = UNSET_FLOAT;
		this.projectileSpinRoll = UNSET_FLOAT;
	}

	/**
	 * Clamps in place. An unrecognized fireMode falls back to the slot's default mode rather than
	 * SINGLE. Optional floats that are NaN or infinite become unset instead of being pulled to a
	 * bound.
	 */
	public void clampFor(Slot slot) {
		Slot safeSlot = slot == null ? Slot.SECONDARY : slot;
		this.fireMode = normalizeFireMode(this.fireMode, safeSlot.defaultFireMode);
		this.shotCount = clamp(this.shotCount, 1, 12);
		this.cooldownPercent = clamp(this.cooldownPercent, 25, 400);
		this.delayTicks = clamp(this.delayTicks, 0, 200);
		this.damagePercent = clamp(this.damagePercent, 10, 500);
		this.shotIntervalTicks = clamp(this.shotIntervalTicks, 1, 20);
		this.rangedAttackRange = clampOptionalFloat(this.rangedAttackRange, 0.5F, 256.0F);
		this.projectileSpeed = clampOptionalFloat(this.projectileSpeed, 0.01F, 8.0F);
		this.projectileSize = clampOptionalFloat(this.projectileSize, 0.05F, 8.0F);
		this.projectileLaunchOffsetX = clampOptionalFloat(this.projectileLaunchOffsetX, -8.0F, 8.0F);
		this.projectileLaunchOffsetY = clampOptionalFloat(this.projectileLaunchOffsetY, -8.0F, 8.0F);
		this.projectileLaunchOffsetZ = clampOptionalFloat(this.projectileLaunchOffsetZ, -8.0F, 8.0F);
		this.projectileShootSoundId = normalizeOptionalString(this.projectileShootSoundId, 128);
		this.projectileShootSoundVolume = clampOptionalFloat(this.projectileShootSoundVolume, 0.0F, 4.0F);
		this.projectileShootSoundPitch = clampOptionalFloat(this.projectileShootSoundPitch, 0.0F, 4.0F);
		this.projectileSpinYaw = clampOptionalFloat(this.projectileSpinYaw, -720.0F, 720.0F);
		this.projectileSpinPitch = clampOptionalFloat(this.projectileSpinPitch, -720.0F, 720.0F);
		this.projectileSpinRoll = clampOptionalFloat(this.projectileSpinRoll, -720.0F, 720.0F);
		// Unlike the sound id, a null reference id becomes an empty string and never stays null.
		// After the cut to 128 characters the id is trimmed again in case the cut leaves trailing
		// spaces.
		this.referenceUnitId = this.referenceUnitId == null ? "" : this.referenceUnitId.trim();
		if (this.referenceUnitId.length() > 128) this.referenceUnitId = this.referenceUnitId.substring(0, 128).trim();
	}

	/**
	 * Scales the base cooldown by the percentage using floor division in long arithmetic, so large
	 * bases cannot overflow int. Base 40 at 150% gives 60. Base 1 at 25% gives 0, which is raised
	 * to the minimum of 1.
	 */
	public long resolveCooldownTicks(int baseCooldownTicks) {
		int base = Math.max(1, baseCooldownTicks);
		long value = ((long) base * Math.max(1, this.cooldownPercent)) / 100L;
		return Math.max(1L, value);
	}

	/**
	 * Converts the percentage to a factor with a floor of 0.1. A value of 250 gives 2.5, and 5
	 * gives 0.1 rather than 0.05.
	 */
	public float resolveDamageMultiplier() {
		return Math.max(0.1F, this.damagePercent / 100.0F);
	}

	public CompoundTag save(CompoundTag tag) {
		// Writes into the given tag when one is passed, so these keys can share a tag with other
		// data. A null fireMode is stored as SINGLE.
		CompoundTag out = tag == null ? new CompoundTag() : tag;
		out.m_128359_("fireMode", this.fireMode == null ? "SINGLE" : this.fireMode);
		out.m_128405_("shotCount", this.shotCount);
		out.m_128405_("cooldownPercent", this.cooldownPercent);
		out.m_128405_("delayTicks", this.delayTicks);
		out.m_128405_("damagePercent", this.damagePercent);
		out.m_128405_("shotIntervalTicks", this.shotIntervalTicks);
		out.m_128359_("referenceUnitId", this.referenceUnitId == null ? "" : this.referenceUnitId);
		saveOptionalFloat(out, "rangedAttackRange", this.rangedAttackRange);
		saveOptionalFloat(out, "projectileSpeed", this.projectileSpeed);
		saveOptionalFloat(out, "projectileSize", this.projectileSize);
		saveOptionalFloat(out, "projectileLaunchOffsetX", this.projectileLaunchOffsetX);
		saveOptionalFloat(out, "projectileLaunchOffsetY", this.projectileLaunchOffsetY);
		saveOptionalFloat(out, "projectileLaunchOffsetZ", this.projectileLaunchOffsetZ);
		// A null sound id writes no key, and saveOptionalFloat does the same for any non-finite
		// float. load then finds no key and keeps the field unset.
		if (this.projectileShootSoundId != null) out.m_128359_("projectileShootSoundId", this.projectileShootSoundId);
		saveOptionalFloat(out, "projectileShootSoundVolume", this.projectileShootSoundVolume);
		saveOptionalFloat(out, "projectileShootSoundPitch", this.projectileShootSoundPitch);
		saveOptionalFloat(out, "projectileSpinYaw", this.projectileSpinYaw);
		saveOptionalFloat(out, "projectileSpinPitch", this.projectileSpinPitch);
		saveOptionalFloat(out, "projectileSpinRoll", this.projectileSpinRoll);
		return out;
	}

	public static LeaderExtraRangedAttackConfig load(CompoundTag tag, Slot slot) {
		// A null tag yields the slot's plain defaults. Each key is read only when the tag reports
		// it present with the expected type, so a missing or mistyped key keeps the slot default.
		LeaderExtraRangedAttackConfig config = defaultsFor(slot);
		if (tag == null) return config;
		if (tag.m_128425_("fireMode", 8)) config.fireMode = tag.m_128461_("fireMode");
		if (tag.m_128425_("shotCount", 3)) config.shotCount = tag.m_128451_("shotCount");
		if (tag.m_128425_("cooldownPercent", 3)) config.cooldownPercent = tag.m_128451_("cooldownPercent");
		if (tag.m_128425_("delayTicks", 3)) config.delayTicks = tag.m_128451_("delayTicks");
		if (tag.m_128425_("damagePercent", 3)) config.damagePercent = tag.m_128451_("damagePercent");
		if (tag.m_128425_("shotIntervalTicks", 3)) config.shotIntervalTicks = tag.m_128451_("shotIntervalTicks");
		if (tag.m_128425_("referenceUnitId", 8)) config.referenceUnitId = tag.m_128461_("referenceUnitId");
		if (tag.m_128425_("rangedAttackRange", 5)) config.rangedAttackRange = tag.m_128457_("rangedAttackRange");
		if (tag.m_128425_("projectileSpeed", 5)) config.projectileSpeed = tag.m_128457_("projectileSpeed");
		if (tag.m_128425_("projectileSize", 5)) config.projectileSize = tag.m_128457_("projectileSize");
		if (tag.m_128425_("projectileLaunchOffsetX", 5)) config.projectileLaunchOffsetX = tag.m_128457_("projectileLaunchOffsetX");
		if (tag.m_128425_("projectileLaunchOffsetY", 5)) config.projectileLaunchOffsetY = tag.m_128457_("projectileLaunchOffsetY");
		if (tag.m_128425_("projectileLaunchOffsetZ", 5)) config.projectileLaunchOffsetZ = tag.m_128457_("projectileLaunchOffsetZ");
		if (tag.m_128425_("projectileShootSoundId", 8)) config.projectileShootSoundId = tag.m_128461_("projectileShootSoundId");
		if (tag.m_128425_("projectileShootSoundVolume", 5)) config.projectileShootSoundVolume = tag.m_128457_("projectileShootSoundVolume");
		if (tag.m_128425_("projectileShootSoundPitch", 5)) config.projectileShootSoundPitch = tag.m_128457_("projectileShootSoundPitch");
		if (tag.m_128425_("projectileSpinYaw", 5)) config.projectileSpinYaw = tag.m_128457_("projectileSpinYaw");
		if (tag.m_128425_("projectileSpinPitch", 5)) config.projectileSpinPitch = tag.m_128457_("projectileSpinPitch");
		if (tag.m_128425_("projectileSpinRoll", 5)) config.projectileSpinRoll = tag.m_128457_("projectileSpinRoll");
		// Clamping runs last, so stored values outside the ranges and unsupported fire modes are
		// corrected on every load.
		config.clampFor(slot);
		return config;
	}

	/**
	 * Infinity also counts as unset here, matching clampOptionalFloat and saveOptionalFloat.
	 */
	public static boolean hasFloatOverride(float value) { return Float.isFinite(value); }
	public static boolean hasStringOverride(String value) { return value != null; }

	/**
	 * Matches case-insensitively after trimming, so " arc" returns ARC. Any other text returns the
	 * fallback, or SINGLE when the fallback is null or blank.
	 */
	public static String normalizeFireMode(String mode, String fallback) {
		String normalized = mode == null ? "" : mode.trim().toUpperCase(Locale.ROOT);
		for (String candidate : SUPPORTED_FIRE_MODES) {
			if (candidate.equals(normalized)) return candidate;
		}
		return fallback == null || fallback.isBlank() ? "SINGLE" : fallback;
	}

	private static int clamp(int value, int min, int max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	/**
	 * Non-finite input returns NaN rather than a bound, so an infinite value becomes unset instead
	 * of being clamped to max.
	 */
	private static float clampOptionalFloat(float value, float min, float max) {
		if (!Float.isFinite(value)) return UNSET_FLOAT;
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	/**
	 * Blank input becomes null, which means no override. Longer text is cut to maxLength and
	 * trimmed again.
	 */
	private static String normalizeOptionalString(String value, int maxLength) {
		if (value == null) return null;
		String trimmed = value.trim();
		if (trimmed.isEmpty()) return null;
		if (trimmed.length() > maxLength) trimmed = trimmed.substring(0, maxLength).trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Skips NaN and infinite values, so an unset override leaves no key behind.
	 */
	private static void saveOptionalFloat(CompoundTag tag, String key, float value) {
		if (tag == null || key == null || key.isEmpty()) return;
		if (!Float.isFinite(value)) return;
		tag.m_128350_(key, value);
	}
}
