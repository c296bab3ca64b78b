package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {
		/**
		 * The interval list has no unset entry, so cycling always leaves a concrete interval.
		 */
		private static final int[] RANGED_INTERVAL_OPTIONS = { 1, 2, 3, 4, 5, 8, 10, 15, 20 };
		// NaN entries mean "no override"
		private static final float[] RANGED_RANGE_OPTIONS = { Float.NaN, 8.0F, 12.0F, 16.0F, 24.0F, 32.0F, 48.0F, 64.0F };
		private static final float[] RANGED_SPEED_OPTIONS = { Float.NaN, 0.5F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F };
		private static final float[] RANGED_SIZE_OPTIONS = { Float.NaN, 0.5F, 1.0F, 1.5F, 2.0F, 3.0F };
		private static final float[] RANGED_SOUND_VOLUME_OPTIONS = { Float.NaN, 0.5F, 1.0F, 1.5F, 2.0F, 3.0F };
		private static final float[] RANGED_SOUND_PITCH_OPTIONS = { Float.NaN, 0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 2.0F };

		/**
		 * A named x/y/z triple with a translation key and English fallback, applied either as
		 * launch offset or as spin.
		 */
		private static final class VectorPreset {
			final String labelKey;
			final String fallback;
			final float x;
			final float y;
			final float z;

			private VectorPreset(String labelKey, String fallback, float x, float y, float z) {
				this.labelKey = labelKey;
				this.fallback = fallback;
				this.x = x;
				this.y = y;
				this.z = z;
			}
		}

	private void cycleLeaderRangedShotInterval(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.shotIntervalTicks = cycleIntOption(draft.shotIntervalTicks, RANGED_INTERVAL_OPTIONS, delta);
	}

	private void cycleLeaderRangedRange(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.rangedAttackRange = cycleFloatOption(draft.rangedAttackRange, RANGED_RANGE_OPTIONS, delta);
	}

	private void cycleLeaderRangedProjectileSpeed(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.projectileSpeed = cycleFloatOption(draft.projectileSpeed, RANGED_SPEED_OPTIONS, delta);
	}

	private void cycleLeaderRangedProjectileSize(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.projectileSize = cycleFloatOption(draft.projectileSize, RANGED_SIZE_OPTIONS, delta);
	}

	private void cycleLeaderRangedSoundVolume(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.projectileShootSoundVolume = cycleFloatOption(draft.projectileShootSoundVolume, RANGED_SOUND_VOLUME_OPTIONS, delta);
	}

	private void cycleLeaderRangedSoundPitch(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.projectileShootSoundPitch = cycleFloatOption(draft.projectileShootSoundPitch, RANGED_SOUND_PITCH_OPTIONS, delta);
	}

	/**
	 * A launch offset that was set by hand matches no preset. The first forward step then lands on
	 * the first preset and overwrites all three components.
	 */
	private void cycleLeaderRangedLaunchPreset(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		int nextIndex = cycleOptionIndex(findVectorPresetIndex(RANGED_LAUNCH_PRESETS,
			draft.projectileLaunchOffsetX, draft.projectileLaunchOffsetY, draft.projectileLaunchOffsetZ), RANGED_LAUNCH_PRESETS.length, delta);
		applyVectorPreset(draft, RANGED_LAUNCH_PRESETS[nextIndex], true);
	}

	private void cycleLeaderRangedSpinPreset(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		int nextIndex = cycleOptionIndex(findVectorPresetIndex(RANGED_SPIN_PRESETS,
			draft.projectileSpinYaw, draft.projectileSpinPitch, draft.projectileSpinRoll), RANGED_SPIN_PRESETS.length, delta);
		applyVectorPreset(draft, RANGED_SPIN_PRESETS[nextIndex], false);
	}

	/**
	 * Off-list values snap to the nearest option before stepping, so they never survive a cycle.
	 * With the interval options, 7 snaps to 8 and steps to 10.
	 */
	private int cycleIntOption(int current, int[] options, int delta) {
		int index = findClosestIntOptionIndex(current, options);
		return options[cycleOptionIndex(index, options.length, delta)];
	}

	private float cycleFloatOption(float current, float[] options, int delta) {
		int index = findClosestFloatOptionIndex(current, options);
		return options[cycleOptionIndex(index, options.length, delta)];
	}

	/**
	 * Ties keep the lower index, so 9 snaps to 8 rather than 10.
	 */
	private int findClosestIntOptionIndex(int current, int[] options) {
		int bestIndex = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < options.length; i++) {
			int distance = Math.abs(options[i] - current);
			if (distance < bestDistance) {
				bestDistance = distance;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	/**
	 * An unset value returns index 0, so every float option array must keep its NaN entry at index
	 * 0. Unset candidates are skipped, and ties keep the lower index: 10 against the range options
	 * is 2 from both 8 and 12, so it picks 8.
	 */
	private int findClosestFloatOptionIndex(float current, float[] options) {
		if (!LeaderExtraRangedAttackConfig.hasFloatOverride(current))
			return 0;
		int bestIndex = 0;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < options.length; i++) {
			float candidate = options[i];
			if (!LeaderExtraRangedAttackConfig.hasFloatOverride(candidate))
				continue;
			float distance = Math.abs(candidate - current);
			if (distance < bestDistance) {
				bestDistance = distance;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	/**
	 * Returns 0 both for no match and for a null current value. Entries in options must not be
	 * null.
	 */
	private int findStringOptionIndex(String current, String[] options) {
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(current))
				return i;
		}
		return 0;
	}

	// Wraps around in both directions; a delta of 0 steps forward.
	private int cycleOptionIndex(int currentIndex, int size, int delta) {
		if (size <= 0)
			return 0;
		int next = currentIndex + (delta == 0 ? 1 : delta);
		while (next < 0)
			next += size;
		return next % size;
	}

	/**
	 * Returns -1 when the vector matches no preset; callers show that as the custom label.
	 */
	private int findVectorPresetIndex(VectorPreset[] presets, float x, float y, float z) {
		for (int i = 0; i < presets.length; i++) {
			VectorPreset preset = presets[i];
			if (sameOptionalFloat(x, preset.x) && sameOptionalFloat(y, preset.y) && sameOptionalFloat(z, preset.z))
				return i;
		}
		return -1;
	}

	/**
	 * The launch flag picks the target: true writes the launch offset, false writes yaw/pitch/roll
	 * spin.
	 */
	private void applyVectorPreset(LeaderExtraRangedAttackConfig draft, VectorPreset preset, boolean launch) {
		if (draft == null || preset == null)
			return;
		if (launch) {
			draft.projectileLaunchOffsetX = preset.x;
			draft.projectileLaunchOffsetY = preset.y;
			draft.projectileLaunchOffsetZ = preset.z;
		} else {
			draft.projectileSpinYaw = preset.x;
			draft.projectileSpinPitch = preset.y;
			draft.projectileSpinRoll = preset.z;
		}
	}

	/**
	 * Two unset values count as equal, so an all-unset vector matches a preset whose components
	 * are all unset. Set values match within 0.0001.
	 */
	private boolean sameOptionalFloat(float left, float right) {
		if (!LeaderExtraRangedAttackConfig.hasFloatOverride(left) && !LeaderExtraRangedAttackConfig.hasFloatOverride(right))
			return true;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(left) && LeaderExtraRangedAttackConfig.hasFloatOverride(right))
			return Math.abs(left - right) < 0.0001F;
		return false;
	}

	private String vectorPresetLabel(VectorPreset[] presets, float x, float y, float z) {
		int index = findVectorPresetIndex(presets, x, y, z);
		if (index >= 0 && index < presets.length)
			return localizedVectorPreset(presets[index]);
		return Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.option_custom").getString();
	}

	private String localizedVectorPreset(VectorPreset preset) {
		if (preset == null)
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.option_custom").getString();
		return trOrEn(preset.labelKey, preset.fallback).getString();
	}

	/**
	 * Ids without a namespace get the "minecraft:" prefix. Ids that already contain a colon are
	 * returned trimmed but otherwise unchanged.
	 */
	private static String normalizeMinecraftDefaultId(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim();
		if (value.isEmpty())
			return "";
		if (value.indexOf(':') >= 0)
			return value;
		return "minecraft:" + value;
	}

	/**
	 * Runs after normalizeMinecraftDefaultId in the override text. "bar" becomes "minecraft:bar"
	 * and then shows as "bar", while "foo:bar" is shown unchanged.
	 */
	private static String compactIdForField(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim();
		if (value.isEmpty())
			return "";
		if (value.startsWith("minecraft:"))
			return value.substring("minecraft:".length());
		return value;
	}

	private String optionalFloatKey(float value) {
		return LeaderExtraRangedAttackConfig.hasFloatOverride(value) ? fmtCompact(value) : "-";
	}

	private String optionalStringKey(String value) {
		return value == null ? "-" : value;
	}

	/**
	 * Only overridden fields appear, so a draft with no overrides yields an empty string. Grouped
	 * entries such as volume/pitch appear when any member is set, with "-" for the unset ones.
	 */
	private String buildLeaderRangedProjectileOverrideText(LeaderExtraRangedAttackConfig draft) {
		if (draft == null)
			return "";
		List<String> parts = new ArrayList<>();
		appendOptionalFloatOverride(parts, trOrEn("gui.mob_crafter.uniteditor.label_ranged_range", "Range").getString(), draft.rangedAttackRange);
		appendOptionalFloatOverride(parts, trOrEn("gui.mob_crafter.uniteditor.label_projectile_speed", "Speed").getString(), draft.projectileSpeed);
		appendOptionalFloatOverride(parts, trOrEn("gui.mob_crafter.uniteditor.label_projectile_size", "Size").getString(), draft.projectileSize);
		if (draft.projectileShootSoundId != null)
			parts.add(trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound", "Sound").getString() + " "
				+ compactIdForField(normalizeMinecraftDefaultId(draft.projectileShootSoundId)));
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileShootSoundVolume) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileShootSoundPitch))
			parts.add(trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_volume", "Vol").getString() + "/"
				+ trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_pitch", "Pitch").getString() + " "
				+ optionalFloatDisplay(draft.projectileShootSoundVolume) + "/" + optionalFloatDisplay(draft.projectileShootSoundPitch));
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileLaunchOffsetX) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileLaunchOffsetY) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileLaunchOffsetZ))
			parts.add(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.launch_short", "Launch").getString() + " "
				+ optionalFloatDisplay(draft.projectileLaunchOffsetX) + "/" + optionalFloatDisplay(draft.projectileLaunchOffsetY) + "/" + optionalFloatDisplay(draft.projectileLaunchOffsetZ));
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileSpinYaw) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileSpinPitch) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileSpinRoll))
			parts.add(trOrEn("gui.mob_crafter.guistrategydocument.ranged.spin_short", "Spin").getString() + " "
				+ optionalFloatDisplay(draft.projectileSpinYaw) + "/" + optionalFloatDisplay(draft.projectileSpinPitch) + "/" + optionalFloatDisplay(draft.projectileSpinRoll));
		return String.join(" / ", parts);
	}

	/**
	 * Entries with a missing label or an unset value are left out.
	 */
	private void appendOptionalFloatOverride(List<String> parts, String label, float value) {
		if (parts == null || label == null || label.isEmpty() || !LeaderExtraRangedAttackConfig.hasFloatOverride(value))
			return;
		parts.add(label + " " + fmtCompact(value));
	}

	private String optionalFloatDisplay(float value) {
		return LeaderExtraRangedAttackConfig.hasFloatOverride(value) ? fmtCompact(value) : "-";
	}

	/**
	 * Tooltip order is name, status, description, cost, required level, then the prerequisite. An
	 * unknown prerequisite id is shown humanized. Only the two ranged-slot perks add the cached
	 * slot summary at the end.
	 */
	private List<Component> buildPerkTooltipLines(LeaderPerk perk) {
		List<Component> lines = new ArrayList<>();
		if (perk == null)
			return lines;

		lines.add(perkName(perk).m_6881_().m_130940_(ChatFormatting.GOLD));
		lines.add(perkStatus(perk));
		lines.add(perkDescription(perk).m_6881_().m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_cost", perk.costPoints));
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_req_level", perk.requiredLevel));
		if (perk.prerequisiteId != null && !perk.prerequisiteId.isBlank()) {
			LeaderPerk pre = LeaderPerk.fromId(perk.prerequisiteId);
			lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_prerequisite", pre != null ? perkName(pre) : Component.m_237113_(humanizeId(perk.prerequisiteId))));
		}

		List<Component> effectLines = buildPerkEffectLines(perk);
		if (!effectLines.isEmpty()) {
			lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.label_effects").m_130940_(ChatFormatting.DARK_AQUA));
			for (Component effectLine : effectLines) {
				lines.add(effectLine.m_6881_().m_130940_(ChatFormatting.GREEN));
			}
		}

		if (perk == LeaderPerk.RANGED_SECONDARY || perk == LeaderPerk.RANGED_TERTIARY) {
			LeaderExtraRangedAttackConfig.Slot slot = (perk == LeaderPerk.RANGED_SECONDARY)
				? LeaderExtraRangedAttackConfig.Slot.SECONDARY
				: LeaderExtraRangedAttackConfig.Slot.TERTIARY;
			lines.addAll(getCachedRangedSummary(slot));
		}
		return lines;
	}

	/**
	 * A negative leader id means no leader is set. An entity of any other type also gives null.
	 */
	private StructureEntity getCurrentLeaderEntity() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91073_ == null || LeaderPerkClientState.leaderEntityId < 0)
			return null;
		Entity e = mc.f_91073_.m_6815_(LeaderPerkClientState.leaderEntityId);
		if (e instanceof StructureEntity se)
			return se;
		return null;
	}

	/**
	 * Live unit data is preferred only when it has blocks; otherwise the synced cache for the unit
	 * id is tried. Any throw during these lookups just moves to the next source. If neither has
	 * blocks, the live data is returned, which may be null or empty.
	 */
	private UnitData getCurrentLeaderUnitData() {
		StructureEntity leader = getCurrentLeaderEntity();
		if (leader == null)
			return null;
		UnitData liveData = null;
		try { liveData = leader.getUnitData(); } catch (Throwable ignored) {}
		if (liveData != null && liveData.blocks != null && !liveData.blocks.isEmpty())
			return liveData;
		String unitId = null;
		try { unitId = leader.getUnitId(); } catch (Throwable ignored) {}
		if (unitId != null && !unitId.isBlank()) {
			try {
				UnitData cached = UnitSyncCache.getClientUnit(unitId);
				if (cached != null && cached.blocks != null && !cached.blocks.isEmpty())
					return cached;
			} catch (Throwable ignored2) {}
		}
		return liveData;
	}

	// Falls back to the English text when the key has no translation.
	private static MutableComponent trOrEn(String key, String enFallback, Object... args) {
		MutableComponent translated = Component.m_237110_(key, args);
		String resolved = translated.getString();
		if (resolved != null && !resolved.equals(key))
			return translated;
		try {
			String text = args == null || args.length == 0
				? enFallback
				: String.format(Locale.ROOT, enFallback, args);
			return Component.m_237113_(text);
		} catch (Exception ignored) {
			return Component.m_237113_(enFallback);
		}
	}

	/**
	 * Null or blank modes are treated as SINGLE. The untranslated fallback is the upper-cased mode
	 * name.
	 */
	private String localizedFireMode(String mode) {
		String normalized = mode == null || mode.isBlank() ? "SINGLE" : mode.trim().toLowerCase(Locale.ROOT);
		return trOrEn("gui.mob_crafter.guistrategydocument.fire_mode." + normalized,
			normalized.toUpperCase(Locale.ROOT)).getString();
	}

	/**
	 * Space for "..." is reserved from the width. If the width is narrower than "..." itself, the
	 * result is only "...".
	 */
	private String ellipsize(String text, int width) {
		if (text == null)
			return "";
		if (this.f_96547_.m_92895_(text) <= width)
			return text;
		String clipped = this.f_96547_.m_92834_(text, Math.max(0, width - this.f_96547_.m_92895_("...")));
		return clipped + "...";
	}

	/**
	 * Empty segments from repeated underscores are skipped. Only the first letter of each part is
	 * changed, so "marksman_elite" becomes "Marksman Elite".
	 */
	private static String humanizeId(String id) {
		if (id == null || id.isBlank())
			return "";
		String[] parts = id.split("_");
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			if (part.isBlank())
				continue;
			if (!out.isEmpty())
				out.append(' ');
			out.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1)
				out.append(part.substring(1));
		}
		return out.toString();
	}

	/**
	 * This switch expression has no default, so every LeaderPerk constant needs a case or the
	 * class will not compile.
	 */
	private static String defaultPerkDescription(LeaderPerk perk) {
		if (perk == null)
			return "";
		return switch (perk) {
			case RANGED_SECONDARY -> "Unlocks the second ranged slot. Configure it from the ranged tab with separate basic and detail pages.";
			case RANGED_TERTIARY -> "Unlocks the third ranged slot. Configure it from the ranged tab with separate basic and detail pages.";
			case ABILITY_SLOT_2 -> "Unlocks special ability slot 2.";
			case ABILITY_SLOT_3 -> "Unlocks special ability slot 3. Requires Ability Slot II.";
			case ABILITY_SLOT_4 -> "Unlocks special ability slot 4. Requires Ability Slot III.";
			case ABILITY_DEFENSIVE_FIELD -> "Allows Defensive Field to be selected as a special ability. Requires Ability Slot II.";
			case ABILITY_EMERGENCY_EVASION -> "Allows Emergency Evasion to be selected as a special ability. Requires Ability Slot II.";
			case ABILITY_COMMAND_AURA -> "Allows Command Aura to be selected as a special ability. Requires Ability Slot III.";
			case ABILITY_SUMMON_UNIT -> "Allows Reinforcements (60s) and Subordinate Spawn (1 persistent unit) to be selected as special abilities. Requires Ability Slot II.";
			case VANGUARD_HEART -> "Increases maximum HP by 10 per level.";
			case SHARP_BLADE -> "Increases melee damage by 2% per level.";
			case EAGLE_EYE -> "Increases ranged damage by 2% per level.";
			case SPRINTER -> "Increases movement speed by 1% per level.";
			case HARDENED -> "Increases maximum HP by 2 per level. Requires Vanguard Heart Lv.1.";
			case MARKSMAN -> "Increases ranged damage by 3% per level. Requires Eagle Eye Lv.1.";
			case VITALITY -> "Increases maximum HP by 5 per level.";
			case MARKSMAN_ELITE -> "Further increases ranged damage by 4% per level. Requires Marksman Lv.1.";
		};
	}

	/**
	 * Whole values lose their decimals and others keep one: 2.0 shows as "2", and 0.75 shows as
	 * "0.8".
	 */
	private static String fmtCompact(float value) {
		if (Math.abs(value - Math.round(value)) < 0.0001f)
			return String.valueOf(Math.round(value));
		return String.format(Locale.ROOT, "%.1f", value);
	}

	    @Override
	    public void m_7379_() {
			super.m_7379_();
	    }
}
