package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.UnitEditPacket;
import net.mcreator.mobcrafter.network.UnitImpactEffectsEditPacket;
import net.mcreator.mobcrafter.network.UnitProjectileShootSoundEditPacket;
import net.mcreator.mobcrafter.network.UnitProjectileShootSoundParamsEditPacket;
import net.mcreator.mobcrafter.network.UnitRenderLightweightEditPacket;
import net.mcreator.mobcrafter.unit.ProjectileImpactEffectDef;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

	private static final Logger LOGGER = LogManager.getLogger("MobCrafter.ScaleDbg");
	private EditBox previewLaunchXField;
	private EditBox previewLaunchYField;
	private EditBox previewLaunchZField;
	/**
	 * Index into previewEditSeats. It is reset to 0 whenever that list is rebuilt or cleared.
	 */
	private int previewSelectedSeatIndex = 0;
	private List<UnitMountSeatDef> previewEditSeats = new ArrayList<>();
	private EditBox displayNameField;
	private EditBox factionField;
	private EditBox behaviorField;
	private EditBox summonLimitField;
	private EditBox cooldownTicksField;
	private EditBox scaleField;
	private EditBox maxHealthField;
	private EditBox movementSpeedField;
	private EditBox knockbackStrengthField;
	private EditBox frontYawField;
	private EditBox mountSeatCountField;
	private EditBox meleeRangeField;
	private EditBox meleeDamageField;
	private EditBox meleeCooldownField;
	private EditBox rangedRangeField;
	private EditBox projectileDamageField;
	private EditBox rangedCooldownField;
	private EditBox projectileSpeedField;
	private EditBox projectileSizeField;
	private EditBox projectileSpinYawField;
	private EditBox projectileSpinPitchField;
	private EditBox projectileSpinRollField;
	private String projectileFireMode = "SINGLE";
	private EditBox projectileSpreadCountField;
	private EditBox projectileShootSoundField;
	private EditBox projectileShootSoundVolumeField;
	private EditBox projectileShootSoundPitchField;
	private EditBox impactEffectsExtraCostField;

	// Projectile impact effects (4 slots)
	private final String[] impactTypes = new String[4];
	private final Button[] impactTypeButtons = new Button[4];
	private final EditBox[] impactChanceFields = new EditBox[4];
	private final EditBox[] impactRadiusFields = new EditBox[4];
	private final EditBox[] impactPotionIdFields = new EditBox[4];
	private final EditBox[] impactPotionDurationFields = new EditBox[4];
	private final EditBox[] impactPotionAmplifierFields = new EditBox[4];
	private final EditBox[] impactExplosionPowerFields = new EditBox[4];
	private final Button[] impactExplosionBreakButtons = new Button[4];
	private final Button[] impactExplosionFireButtons = new Button[4];
	private final boolean[] impactExplosionBreakBlocks = new boolean[4];
	private final boolean[] impactExplosionCausesFire = new boolean[4];
	private boolean meleeEnabled = false;
	private boolean rangedEnabled = false;
	private boolean knockbackOnHit = false;
	private String movementType = "ground";
	private String mainArm = "right";
	private boolean emitsLight = false;
	private boolean renderLightweight = false;
	private boolean mountEnabled = false;
	private boolean mountAllowFloat = false;
	private boolean mountCombatAllowed = true;
	private boolean shared = false;
	private boolean publicEditable = false;
	private String message = "";
	private String limbStateUnitId = null;
	private boolean limbsEverLoadedForUnit = false;
	/**
	 * Id of the unit that previewEditSeats was built from.
	 */
	private String seatStateUnitId = null;

	/**
	 * Copies the selected UnitData into the editor widgets and flags. Fields that may not exist
	 * yet are null-checked.
	 */
	private void syncFromSelectedUnitImpl(boolean refreshLimbs) {
		UnitData d = getSelectedUnit();
		LOGGER.info("[MC_SCALDBG] syncFromSelected refreshLimbs={} selId={} limbs={} everLoaded={} stateId={}", refreshLimbs, (d != null ? d.id : "null"), (d != null && d.limbs != null), limbsEverLoadedForUnit, limbStateUnitId);
		// Without a selected unit only the message changes, and all widgets keep their previous
		// contents.
		if (d == null) {
			message = trOrEn("gui.mob_crafter.uniteditor.msg_no_unit", "No unit.").getString();
			return;
		}
		message = "";

		// lastSelectedUnitId is only updated and data only requested for a non-empty id. A unit
		// without blocks triggers a server request on every sync.
		boolean hasId = d.id != null && !d.id.isEmpty();
		if (hasId) {
			UnitEditorClient.lastSelectedUnitId = d.id;
			// Request the full unit data when its blocks are missing
			if (d.blocks == null || d.blocks.isEmpty()) {
				UnitEditorClient.requestUnitDataFromServer(d.id);
			}
		}

		// Null strings are shown as empty text.
		displayNameField.m_94144_(d.displayName == null ? "" : d.displayName);
		factionField.m_94144_(d.faction == null ? "" : d.faction);
		behaviorField.m_94144_(d.behavior == null ? "" : d.behavior);

		summonLimitField.m_94144_(fmtInt(d.summonLimit));
		cooldownTicksField.m_94144_(fmtInt(d.cooldownTicks));
		scaleField.m_94144_(fmtFloat(d.scale));
		// maxHealth is shown truncated to an int. A stored 20.5 shows as "20" and is saved back as
		// 20.0 unless the text is edited.
		maxHealthField.m_94144_(fmtInt((int) d.maxHealth));

		// A null or empty movementType is shown and later saved as "ground".
		movementType = (d.movementType == null || d.movementType.isEmpty()) ? "ground" : d.movementType;
		mainArm = normalizeMainArm(d.mainArm);
		movementSpeedField.m_94144_(fmtFloat(d.movementSpeed));
		knockbackStrengthField.m_94144_(fmtFloat(d.knockbackStrength));
		frontYawField.m_94144_(fmtFloat(d.frontYaw));
		knockbackOnHit = d.knockbackOnHit;

		mountEnabled = d.mountEnabled;
		mountAllowFloat = d.mountAllowFloat;
		mountCombatAllowed = d.mountCombatAllowed;
		// Custom seat positions override the plain count. The shown value is the seat list size or
		// mountSeatCount, clamped to 1..4, so 6 custom seats show "4" and a count of 0 shows "1".
		// The field is editable only without custom seats.
		if (mountSeatCountField != null) {
			boolean hasCustomSeats = d.mountSeats != null && !d.mountSeats.isEmpty();
			int seats = hasCustomSeats ? d.mountSeats.size() : d.mountSeatCount;
			seats = Mth.m_14045_(seats, 1, 4);
			mountSeatCountField.m_94144_(fmtInt(seats));
			mountSeatCountField.m_94186_(!hasCustomSeats);
		}

		meleeEnabled = d.meleeEnabled;
		meleeRangeField.m_94144_(fmtFloat(d.meleeRange));
		meleeDamageField.m_94144_(fmtFloat(d.meleeDamage));
		meleeCooldownField.m_94144_(fmtInt(d.meleeCooldownTicks));

		rangedEnabled = d.rangedEnabled;
		rangedRangeField.m_94144_(fmtFloat(d.rangedAttackRange));
		projectileDamageField.m_94144_(fmtFloat(d.projectileDamage));
		rangedCooldownField.m_94144_(fmtInt(d.rangedAttackCooldownTicks));

		projectileSpeedField.m_94144_(fmtFloat(d.projectileSpeed));

		projectileSizeField.m_94144_(fmtFloat(d.projectileSize));

		projectileSpinYawField.m_94144_(fmtFloat(d.projectileSpinYaw));
		projectileSpinPitchField.m_94144_(fmtFloat(d.projectileSpinPitch));
		projectileSpinRollField.m_94144_(fmtFloat(d.projectileSpinRoll));

		// Projectile selection
		setProjectileOptionById(d.projectileUnitId);
		projectileFireMode = normalizeFireMode(d.projectileFireMode);
		if (projectileSpreadCountField != null) {
			// A non-positive stored spread count is shown as 3, the same default used on save.
			int cnt = d.projectileSpreadCount;
			if (cnt <= 0) {
				cnt = 3;
			}
			projectileSpreadCountField.m_94144_(fmtInt(cnt));
		}

		if (projectileShootSoundField != null) {
			// 長いIDは表示用に圧縮
			projectileShootSoundField.m_94144_(compactIdForField(d.projectileShootSoundId));
		}
		if (projectileShootSoundVolumeField != null) {
			projectileShootSoundVolumeField.m_94144_(fmtFloat(d.projectileShootSoundVolume));
		}
		if (projectileShootSoundPitchField != null) {
			projectileShootSoundPitchField.m_94144_(fmtFloat(d.projectileShootSoundPitch));
		}
		if (impactEffectsExtraCostField != null) {
			// The extra cost is always shown as 0, matching the save path, which always stores 0.
			impactEffectsExtraCostField.m_94144_("0");
		}

		// Reset impact effect slots to defaults
		for (int i = 0; i < 4; i++) {
			impactTypes[i] = "NONE";
			if (impactChanceFields[i] != null) {
				impactChanceFields[i].m_94144_("1.0");
			}
			if (impactRadiusFields[i] != null) {
				impactRadiusFields[i].m_94144_("0.0");
			}
			if (impactPotionIdFields[i] != null) {
				impactPotionIdFields[i].m_94144_("");
			}
			if (impactPotionDurationFields[i] != null) {
				impactPotionDurationFields[i].m_94144_("60");
			}
			if (impactPotionAmplifierFields[i] != null) {
				impactPotionAmplifierFields[i].m_94144_("0");
			}
			if (impactExplosionPowerFields[i] != null) {
				impactExplosionPowerFields[i].m_94144_("1.0");
			}
			impactExplosionBreakBlocks[i] = false;
			impactExplosionCausesFire[i] = false;
			if (impactExplosionBreakButtons[i] != null) {
				impactExplosionBreakButtons[i].m_93666_(impactBreakLabel(i));
			}
			if (impactExplosionFireButtons[i] != null) {
				impactExplosionFireButtons[i].m_93666_(impactFireLabel(i));
			}
		}
		// Load existing impact effects from UnitData
		if (d.projectileImpactEffects != null) {
			// At most the first 4 effects are loaded, and a null entry leaves its slot at NONE.
			int n = Math.min(4, d.projectileImpactEffects.size());
			for (int i = 0; i < n; i++) {
				ProjectileImpactEffectDef ef = d.projectileImpactEffects.get(i);
				if (ef == null)
					continue;
				String tt = normalizeImpactType(ef.type);
				impactTypes[i] = tt;
				if (impactChanceFields[i] != null) {
					impactChanceFields[i].m_94144_(fmtFloat(ef.chance));
				}
				if (impactRadiusFields[i] != null) {
					impactRadiusFields[i].m_94144_(fmtFloat(ef.radius));
				}
				// Potion fields are loaded only for POTION and explosion fields only for
				// EXPLOSION. The other type's widgets keep the defaults set above.
				if ("POTION".equals(tt)) {
					if (impactPotionIdFields[i] != null) {
						impactPotionIdFields[i].m_94144_(compactIdForField(ef.effectId));
					}
					if (impactPotionDurationFields[i] != null) {
						impactPotionDurationFields[i].m_94144_(fmtInt(ef.durationTicks));
					}
					if (impactPotionAmplifierFields[i] != null) {
						impactPotionAmplifierFields[i].m_94144_(fmtInt(ef.amplifier));
					}
				}
				if ("EXPLOSION".equals(tt)) {
					if (impactExplosionPowerFields[i] != null) {
						impactExplosionPowerFields[i].m_94144_(fmtFloat(ef.power));
					}
					impactExplosionBreakBlocks[i] = ef.breakBlocks;
					impactExplosionCausesFire[i] = ef.causesFire;
					if (impactExplosionBreakButtons[i] != null) {
						impactExplosionBreakButtons[i].m_93666_(impactBreakLabel(i));
					}
					if (impactExplosionFireButtons[i] != null) {
						impactExplosionFireButtons[i].m_93666_(impactFireLabel(i));
					}
				}
			}
		}
		// Type labels are refreshed after all slots are set, including slots that stayed NONE.
		for (int i = 0; i < 4; i++) {
			if (impactTypeButtons[i] != null) {
				impactTypeButtons[i].m_93666_(impactTypeLabel(i));
			}
		}
		refreshImpactEffectsWidgetVisibility();

		emitsLight = d.emitsLight;
		renderLightweight = d.renderLightweight;

		shared = d.shared;
		publicEditable = d.publicEditable;
		updateToggleButtonLabels();
		if (previewLaunchXField != null)
			previewLaunchXField.m_94144_(fmtFloat(d.projectileLaunchOffsetX));
		if (previewLaunchYField != null)
			previewLaunchYField.m_94144_(fmtFloat(d.projectileLaunchOffsetY));
		if (previewLaunchZField != null)
			previewLaunchZField.m_94144_(fmtFloat(d.projectileLaunchOffsetZ));
		// A unit with a seat list always replaces the preview seats with fresh copies of its
		// non-null entries. Without a list, the preview seats are cleared only when the selected
		// unit id differs from the one they were built for, so re-syncing the same unit keeps
		// them.
		String dSeatId = (d != null) ? d.id : null;
		if (d != null && d.mountSeats != null) {
			previewEditSeats.clear();
			for (UnitMountSeatDef s : d.mountSeats) {
				if (s != null)
					previewEditSeats.add(new UnitMountSeatDef(s.x, s.y, s.z, s.yaw));
			}
			seatStateUnitId = dSeatId;
			previewSelectedSeatIndex = 0;
			refreshSeatFieldFromSelected();
		} else if (!Objects.equals(dSeatId, seatStateUnitId)) {
			previewEditSeats.clear();
			seatStateUnitId = dSeatId;
			previewSelectedSeatIndex = 0;
			refreshSeatFieldFromSelected();
		}
		// Limb state and preview labels are reloaded only when refreshLimbs is true.
		if (refreshLimbs) {
			loadLimbStateFromUnit(d);
			updatePreviewButtonLabels();
		}
	}

	private void syncFromSelectedUnit() {
		syncFromSelectedUnit(true);
	}

	private void syncFromSelectedUnit(boolean refreshLimbs) {
		syncFromSelectedUnitImpl(refreshLimbs);
	}

	/**
	 * Writes the widget values into the selected UnitData in place, sends the main edit packet,
	 * and then sends the shoot sound, sound params, lightweight and impact packets only for values
	 * that changed against the snapshot.
	 */
	private void saveCurrentUnit() {
		UnitData d = getSelectedUnit();
		if (d == null) {
			message = trOrEn("gui.mob_crafter.uniteditor.msg_no_unit", "No unit.").getString();
			return;
		}

		// Snapshot for sending auxiliary packets only on change
		String prevShootSoundId = d.projectileShootSoundId;
		float prevShootSoundVolume = d.projectileShootSoundVolume;
		float prevShootSoundPitch = d.projectileShootSoundPitch;
		boolean prevRenderLightweight = d.renderLightweight;
		int prevImpactExtraCost = d.projectileImpactEffectsExtraCostEmeralds;
		List<ProjectileImpactEffectDef> prevImpactEffects = d.projectileImpactEffects;

		startSaveProgress(d);

		d.displayName = displayNameField.m_94155_();

		d.faction = factionField.m_94155_();
		d.behavior = behaviorField.m_94155_();

		// Cost is not edited here; -1 is sent instead.
		d.costEmeralds = -1;
		d.summonLimit = parseIntOr(d.summonLimit, summonLimitField.m_94155_());
		d.cooldownTicks = parseIntOr(d.cooldownTicks, cooldownTicksField.m_94155_());
		d.scale = parseFloatOr(d.scale, scaleField.m_94155_());
		d.maxHealth = parseFloatOr(d.maxHealth, maxHealthField.m_94155_());
		d.movementType = movementType;
		d.mainArm = normalizeMainArm(mainArm);
		d.emitsLight = emitsLight;
		d.renderLightweight = renderLightweight;

		d.shared = shared;
		d.publicEditable = publicEditable;

		d.movementSpeed = parseFloatOr(d.movementSpeed, movementSpeedField.m_94155_());
		d.knockbackStrength = parseFloatOr(d.knockbackStrength, knockbackStrengthField.m_94155_());
		d.frontYaw = parseFloatOr(d.frontYaw, frontYawField.m_94155_());
		d.knockbackOnHit = knockbackOnHit;

		d.mountEnabled = mountEnabled;
		d.mountAllowFloat = mountAllowFloat;
		d.mountCombatAllowed = mountCombatAllowed;
		if (mountSeatCountField != null) {
			// Only direct-edit count when there are no custom seat positions.
			if (d.mountSeats == null || d.mountSeats.isEmpty()) {
				// Only applies without custom seats. A non-positive stored count starts at 1 and
				// the result is clamped to 1..4, so "7" saves 4.
				int cur = d.mountSeatCount <= 0 ? 1 : d.mountSeatCount;
				d.mountSeatCount = Mth.m_14045_(parseIntOr(cur, mountSeatCountField.m_94155_()), 1, 4);
			}
		}

		d.meleeEnabled = meleeEnabled;
		d.meleeRange = parseFloatOr(d.meleeRange, meleeRangeField.m_94155_());
		d.meleeDamage = parseFloatOr(d.meleeDamage, meleeDamageField.m_94155_());
		d.meleeCooldownTicks = parseIntOr(d.meleeCooldownTicks, meleeCooldownField.m_94155_());

		d.rangedEnabled = rangedEnabled;
		d.rangedAttackRange = parseFloatOr(d.rangedAttackRange, rangedRangeField.m_94155_());
		d.projectileDamage = parseFloatOr(d.projectileDamage, projectileDamageField.m_94155_());
		d.rangedAttackCooldownTicks = parseIntOr(d.rangedAttackCooldownTicks, rangedCooldownField.m_94155_());

		d.projectileSpeed = parseFloatOr(d.projectileSpeed, projectileSpeedField.m_94155_());
		d.projectileSize = parseFloatOr(d.projectileSize, projectileSizeField.m_94155_());

		d.projectileUnitId = getSelectedProjectileId();
		d.projectileFireMode = normalizeFireMode(projectileFireMode);
		if (projectileSpreadCountField != null) {
			// The spread count ends in 1..12, and a non-positive result becomes 3. For example,
			// "0" saves 3 and "20" saves 12.
			int cur = d.projectileSpreadCount <= 0 ? 3 : d.projectileSpreadCount;
			d.projectileSpreadCount = parseIntOr(cur, projectileSpreadCountField.m_94155_());
			if (d.projectileSpreadCount <= 0)
				d.projectileSpreadCount = 3;
			if (d.projectileSpreadCount > 12)
				d.projectileSpreadCount = 12;
		}

		d.projectileSpinYaw = parseFloatOr(d.projectileSpinYaw, projectileSpinYawField.m_94155_());
		d.projectileSpinPitch = parseFloatOr(d.projectileSpinPitch, projectileSpinPitchField.m_94155_());
		d.projectileSpinRoll = parseFloatOr(d.projectileSpinRoll, projectileSpinRollField.m_94155_());

		// 保存時にIDを正規化し、64文字までに切り詰める
		if (projectileShootSoundField != null) {
			String s = normalizeMinecraftDefaultId(projectileShootSoundField.m_94155_());
			if (s.length() > 64) {
				s = s.substring(0, 64);
			}
			d.projectileShootSoundId = s;
		} else {
			d.projectileShootSoundId = "";
		}

		if (projectileShootSoundVolumeField != null) {
			// A negative stored volume is treated as 1.0. A non-finite parse also becomes 1.0, and
			// the result is clamped to 0..2, so "3" saves 2.0.
			float cur = (d.projectileShootSoundVolume < 0.0f) ? 1.0f : d.projectileShootSoundVolume;
			float v = parseFloatOr(cur, projectileShootSoundVolumeField.m_94155_());
			if (!Float.isFinite(v))
				v = 1.0f;
			d.projectileShootSoundVolume = Mth.m_14036_(v, 0.0f, 2.0f);
		} else {
			d.projectileShootSoundVolume = 1.0f;
		}
		if (projectileShootSoundPitchField != null) {
			// The pitch follows the same rules as the volume but is clamped to 0.5..2, so "0.2"
			// saves 0.5.
			float cur = (d.projectileShootSoundPitch < 0.0f) ? 1.0f : d.projectileShootSoundPitch;
			float p = parseFloatOr(cur, projectileShootSoundPitchField.m_94155_());
			if (!Float.isFinite(p))
				p = 1.0f;
			d.projectileShootSoundPitch = Mth.m_14036_(p, 0.5f, 2.0f);
		} else {
			d.projectileShootSoundPitch = 1.0f;
		}

		// Projectile impact effects
		d.projectileImpactEffectsExtraCostEmeralds = 0;
		List<ProjectileImpactEffectDef> effects = new ArrayList<>();
		// NONE slots are skipped, so the saved list is compacted. An effect in slot 2 with slots 0
		// and 1 empty is saved at index 0 and reappears in slot 0 on the next sync.
		for (int i = 0; i < 4; i++) {
			String type = normalizeImpactType(impactTypes[i]);
			if ("NONE".equals(type))
				continue;
			ProjectileImpactEffectDef ef = new ProjectileImpactEffectDef();
			ef.type = type;
			// Chance is clamped to 0..1, radius to 0..8 and explosion power to 0..4. Potion
			// duration and amplifier are not clamped.
			ef.chance = Mth.m_14036_(parseFloatOr(1.0f, impactChanceFields[i].m_94155_()), 0.0f, 1.0f);
			ef.radius = Mth.m_14036_(parseFloatOr(0.0f, impactRadiusFields[i].m_94155_()), 0.0f, 8.0f);
			if ("POTION".equals(type)) {
				ef.effectId = impactPotionIdFields[i] == null ? "" : normalizeMinecraftDefaultId(impactPotionIdFields[i].m_94155_());
				ef.durationTicks = parseIntOr(60, impactPotionDurationFields[i].m_94155_());
				ef.amplifier = parseIntOr(0, impactPotionAmplifierFields[i].m_94155_());
			} else if ("EXPLOSION".equals(type)) {
				ef.power = Mth.m_14036_(parseFloatOr(1.0f, impactExplosionPowerFields[i].m_94155_()), 0.0f, 4.0f);
				ef.breakBlocks = impactExplosionBreakBlocks[i];
				ef.causesFire = impactExplosionCausesFire[i];
			}
			effects.add(ef);
		}
		// An empty list is stored as null, which the sync path treats as no effects.
		d.projectileImpactEffects = effects.isEmpty() ? null : effects;

		// Null movementType, projectileUnitId and projectileFireMode are sent as "", "" and
		// "SINGLE".
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new UnitEditPacket(
				d.id,
				d.displayName,
				d.faction,
				d.behavior,
				d.costEmeralds,
				d.summonLimit,
				d.cooldownTicks,
				d.scale,
				d.maxHealth,
				d.emitsLight,
				d.mainArm,
				d.movementType == null ? "" : d.movementType,
				d.movementSpeed, d.knockbackStrength, d.knockbackOnHit,
				d.frontYaw,
				d.mountEnabled,
				d.mountSeatCount,
				d.mountAllowFloat,
				d.mountCombatAllowed,
				d.mountExtraCostEmeralds,
				d.meleeEnabled, d.meleeRange, d.meleeCooldownTicks, d.meleeDamage,
				d.rangedEnabled, d.rangedAttackRange, d.rangedAttackCooldownTicks, d.projectileSpeed, d.projectileDamage, d.projectileSize,
				d.projectileUnitId == null ? "" : d.projectileUnitId,
				d.projectileFireMode == null ? "SINGLE" : d.projectileFireMode,
				d.projectileSpreadCount,
				d.projectileSpinYaw, d.projectileSpinPitch, d.projectileSpinRoll,
				d.shared, d.publicEditable, true));

		// Send the projectile shoot sound separately.
		// 変更時のみ送信
		boolean shootSoundChanged = !stringEq(prevShootSoundId, d.projectileShootSoundId);
		if (shootSoundChanged) {
			MobCrafterEditorNetwork.CHANNEL.sendToServer(
					new net.mcreator.mobcrafter.network.UnitProjectileShootSoundEditPacket(d.id, d.projectileShootSoundId));
		}
		// The volume and pitch compared here are already finite and clamped.
		boolean shootSoundParamsChanged = Float.compare(prevShootSoundVolume, d.projectileShootSoundVolume) != 0
				|| Float.compare(prevShootSoundPitch, d.projectileShootSoundPitch) != 0;
		if (shootSoundParamsChanged) {
			MobCrafterEditorNetwork.CHANNEL.sendToServer(
					new net.mcreator.mobcrafter.network.UnitProjectileShootSoundParamsEditPacket(d.id, d.projectileShootSoundVolume, d.projectileShootSoundPitch));
		}

		boolean lightweightChanged = prevRenderLightweight != d.renderLightweight;
		if (lightweightChanged) {
			MobCrafterEditorNetwork.CHANNEL.sendToServer(
					new net.mcreator.mobcrafter.network.UnitRenderLightweightEditPacket(d.id, d.renderLightweight));
		}

		// Send projectile impact effects separately.
		// 変更時のみ送信（差分チェック）
		boolean impactChanged = prevImpactExtraCost != d.projectileImpactEffectsExtraCostEmeralds
				|| !impactEffectsEq(prevImpactEffects, d.projectileImpactEffects);
		if (impactChanged) {
			MobCrafterEditorNetwork.CHANNEL.sendToServer(
					new net.mcreator.mobcrafter.network.UnitImpactEffectsEditPacket(d.id, d.projectileImpactEffectsExtraCostEmeralds, d.projectileImpactEffects));
		}
	}
}
