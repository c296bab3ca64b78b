package net.mcreator.mobcrafter.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Editor screen with four tabs; updateTabVisibility decides which widgets each tab shows.
 */
@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

	// Editor tabs
	private enum Tab { BASIC, AI_MOVE, ATTACK, PREVIEW }
	private Tab currentTab = Tab.BASIC;

	private Button previewResetViewButton;
	private Button previewReloadDataButton;
	private Button limbEditToggleButton;
	private Button limbPartButton;
	private Button limbModeButton;
	private Button limbConnCapButton;
	private Button limbConnButton;
	private Button limbAxisButton;
	private Button limbWalkSwingButton;
	private Button limbIdleSwingButton;
	private Button limbIdleSpeedButton;
	private Button limbWalkSpeedButton;
	private Button limbMirrorButton;
	private Button limbClearButton;
	private Button limbSaveButton;

	private Button previewOverlayLaunchButton;
	private Button previewOverlaySeatsButton;

	// launch offset UI
	private net.minecraft.client.gui.components.EditBox previewLaunchXField;
	private net.minecraft.client.gui.components.EditBox previewLaunchYField;
	private net.minecraft.client.gui.components.EditBox previewLaunchZField;
	private Button previewLaunchSaveButton;
	private Button previewLaunchResetButton;

	// mount seats UI
	private net.minecraft.client.gui.components.EditBox previewSeatXField;
	private net.minecraft.client.gui.components.EditBox previewSeatYField;
	private net.minecraft.client.gui.components.EditBox previewSeatZField;
	private net.minecraft.client.gui.components.EditBox previewSeatYawField;
	private Button previewSeatPrevButton;
	private Button previewSeatNextButton;
	private Button previewSeatAddButton;
	private Button previewSeatRemoveButton;
	private Button previewSeatsSaveButton;
	private Button previewSeatsResetButton;
	private Button movementTypeButton;
	private Button mainArmButton;
	// --- Attack tab toggle buttons ---
	private Button meleeEnabledButton;
	private Button rangedEnabledButton;
	private Button knockbackOnHitButton;

	private Button mountEnabledButton;
	private Button mountAllowFloatButton;
	private Button mountCombatAllowedButton;

	private Button sharedButton;
	private Button publicEditableButton;

	private net.minecraft.client.gui.components.EditBox displayNameField;

	private net.minecraft.client.gui.components.EditBox factionField;
	private Button factionDropdownButton;
	private final java.util.List<Button> factionPresetButtons = new java.util.ArrayList<>();
	private boolean factionDropdownOpen = false;

	private net.minecraft.client.gui.components.EditBox behaviorField;
	private Button behaviorDropdownButton;
	private final java.util.List<Button> behaviorPresetButtons = new java.util.ArrayList<>();
	private boolean behaviorDropdownOpen = false;

	private net.minecraft.client.gui.components.EditBox summonLimitField;
	private net.minecraft.client.gui.components.EditBox cooldownTicksField;

	private net.minecraft.client.gui.components.EditBox scaleField;
	private net.minecraft.client.gui.components.EditBox maxHealthField;
	private Button emitsLightButton;
	private Button renderLightweightButton;

	private net.minecraft.client.gui.components.EditBox movementSpeedField;
	private net.minecraft.client.gui.components.EditBox knockbackStrengthField;
	private net.minecraft.client.gui.components.EditBox frontYawField;

	private net.minecraft.client.gui.components.EditBox mountSeatCountField;
	private net.minecraft.client.gui.components.EditBox meleeRangeField;
	private net.minecraft.client.gui.components.EditBox meleeDamageField;
	private net.minecraft.client.gui.components.EditBox meleeCooldownField;
	private net.minecraft.client.gui.components.EditBox rangedRangeField;

	private net.minecraft.client.gui.components.EditBox projectileDamageField;
	private net.minecraft.client.gui.components.EditBox rangedCooldownField;
	private net.minecraft.client.gui.components.EditBox projectileSpeedField;
	private net.minecraft.client.gui.components.EditBox projectileSizeField;
	private net.minecraft.client.gui.components.EditBox projectileSpinYawField;
	private net.minecraft.client.gui.components.EditBox projectileSpinPitchField;
	private net.minecraft.client.gui.components.EditBox projectileSpinRollField;

	private Button projectileCategoryButton;
	private Button projectileSelectButton;
	private ProjectileCategoryListWidget projectileCategoryListWidget;
	private ProjectileOptionListWidget projectileOptionListWidget;
	private boolean projectileCategoryDropdownOpen = false;
	private boolean projectileOptionDropdownOpen = false;

	private Button projectileFireModeButton;
	private net.minecraft.client.gui.components.EditBox projectileSpreadCountField;

	private net.minecraft.client.gui.components.EditBox projectileShootSoundField;
	private Button projectileShootSoundPrevButton;
	private Button projectileShootSoundCycleButton;
	private net.minecraft.client.gui.components.EditBox projectileShootSoundVolumeField;
	private net.minecraft.client.gui.components.EditBox projectileShootSoundPitchField;
	private Button projectileShootSoundTestButton;
	// Attack > Projectile: impact effects (4 rows)
	private net.minecraft.client.gui.components.EditBox impactEffectsExtraCostField;
	/**
	 * Every impact array has one slot per row, 4 in all. updateTabVisibility loops over indices 0
	 * to 3, so changing the row count means changing that loop as well. Slots may stay null, and
	 * every use checks for that.
	 */
	private final net.minecraft.client.gui.components.Button[] impactTypeButtons = new net.minecraft.client.gui.components.Button[4];
	private final net.minecraft.client.gui.components.EditBox[] impactChanceFields = new net.minecraft.client.gui.components.EditBox[4];
	private final net.minecraft.client.gui.components.EditBox[] impactRadiusFields = new net.minecraft.client.gui.components.EditBox[4];
	private final net.minecraft.client.gui.components.EditBox[] impactPotionIdFields = new net.minecraft.client.gui.components.EditBox[4];
	private final net.minecraft.client.gui.components.Button[] impactPotionPickPrevButtons = new net.minecraft.client.gui.components.Button[4];
	private final net.minecraft.client.gui.components.Button[] impactPotionPickButtons = new net.minecraft.client.gui.components.Button[4];
	private final net.minecraft.client.gui.components.EditBox[] impactPotionDurationFields = new net.minecraft.client.gui.components.EditBox[4];
	private final net.minecraft.client.gui.components.EditBox[] impactPotionAmplifierFields = new net.minecraft.client.gui.components.EditBox[4];
	private final net.minecraft.client.gui.components.EditBox[] impactExplosionPowerFields = new net.minecraft.client.gui.components.EditBox[4];
	private final net.minecraft.client.gui.components.Button[] impactExplosionBreakButtons = new net.minecraft.client.gui.components.Button[4];
	private final net.minecraft.client.gui.components.Button[] impactExplosionFireButtons = new net.minecraft.client.gui.components.Button[4];

	private boolean meleeEnabled = false;
	private boolean rangedEnabled = false;
	private boolean knockbackOnHit = false;
	private String movementType = "ground";
	private boolean emitsLight = false;
	private boolean renderLightweight = false;
	private boolean mountEnabled = false;
	private boolean mountAllowFloat = false;
	private boolean mountCombatAllowed = true;
	private boolean shared = false;

	/**
	 * Wall-clock milliseconds from System.currentTimeMillis. The initial 0 lets the first
	 * automatic request pass the one-second spacing check at once.
	 */
	private long previewLastDataRequestMs = 0L;
	private boolean previewAutoReloadedOnce = false;
	private boolean limbStateForceReload = false;

	// Requests the selected unit's data from the server; automatic requests happen at most once
	// and no more often than once per second.
	private void maybeRequestSelectedUnitData(boolean force, boolean auto) {
		UnitData d = getSelectedUnit();
		if (d != null && d.id != null && !d.id.isEmpty()) {
			boolean hasBlocks = d.blocks != null && !d.blocks.isEmpty();
			boolean hasLimbs = d.limbs != null;
			// Once the unit has blocks and a non-null limbs list, nothing is requested. An empty
			// limbs list counts as present. Clearing the once-flag here lets a later automatic
			// request fire again if the data goes missing.
			if (!force && hasBlocks && hasLimbs) {
				previewAutoReloadedOnce = false;
				return;
			}
			long now = System.currentTimeMillis();
			// Only automatic calls are limited. A manual or forced call always sends, but it still
			// stamps the time below, so the next automatic request waits a full second after it.
			if (auto) {
				if (previewAutoReloadedOnce) {
					return;
				}
				if (now - previewLastDataRequestMs < 1000L) {
					return;
				}
				// The flag is set before sending, so a request that never gets an answer still
				// blocks further automatic attempts until complete data arrives or a reload clears
				// the flag.
				previewAutoReloadedOnce = true;
			}
			previewLastDataRequestMs = now;
			// A call can be both forced and automatic. The limits above then still apply, and only
			// the request kind changes.
			if (force) {
				UnitEditorClient.forceRequestServerUnitData(d.id);
			} else {
				UnitEditorClient.requestUnitDataFromServer(d.id);
			}
			return;
		}
	}

	/**
	 * Sets f_93624_ on each widget from the current tab. Fields without a null check are assumed
	 * to exist before this runs, so it must only be called after they are created.
	 */
	private void updateTabVisibility() {
		boolean basic = currentTab == Tab.BASIC;
		boolean ai = currentTab == Tab.AI_MOVE;
		boolean atk = currentTab == Tab.ATTACK;
		boolean preview = currentTab == Tab.PREVIEW;
		displayNameField.f_93624_ = basic;
		factionField.f_93624_ = basic;
		if (factionDropdownButton != null) {
			factionDropdownButton.f_93624_ = basic;
		}
		// Leaving the Basic tab closes the dropdown, so it is closed again when the user comes
		// back rather than reappearing open.
		if (!basic && factionDropdownOpen) {
			factionDropdownOpen = false;
		}
		behaviorField.f_93624_ = basic;
		if (behaviorDropdownButton != null) {
			behaviorDropdownButton.f_93624_ = basic;
		}
		if (!basic && behaviorDropdownOpen) {
			behaviorDropdownOpen = false;
		}
		summonLimitField.f_93624_ = basic;
		cooldownTicksField.f_93624_ = basic;
		scaleField.f_93624_ = basic;
		maxHealthField.f_93624_ = basic;
		movementTypeButton.f_93624_ = basic;
		mainArmButton.f_93624_ = basic;
		emitsLightButton.f_93624_ = basic;
		if (renderLightweightButton != null) {
			renderLightweightButton.f_93624_ = basic;
		}
		sharedButton.f_93624_ = basic;
		publicEditableButton.f_93624_ = basic;
		// Preset buttons get both f_93624_ and f_93623_, and only while Basic is active and their
		// dropdown is open. Other widgets only get f_93624_.
		if (!factionPresetButtons.isEmpty()) {
			boolean show = basic && factionDropdownOpen;
			for (Button b : factionPresetButtons) {
				if (b == null) {
					continue;
				}
				b.f_93624_ = show;
				b.f_93623_ = show;
			}
		}
		if (!behaviorPresetButtons.isEmpty()) {
			boolean show = basic && behaviorDropdownOpen;
			for (Button b : behaviorPresetButtons) {
				if (b == null) {
					continue;
				}
				b.f_93624_ = show;
				b.f_93623_ = show;
			}
		}
		movementSpeedField.f_93624_ = ai;
		knockbackStrengthField.f_93624_ = ai;
		frontYawField.f_93624_ = ai;
		knockbackOnHitButton.f_93624_ = ai;
		if (mountSeatCountField != null) {
			mountSeatCountField.f_93624_ = ai;
		}
		if (mountEnabledButton != null) {
			mountEnabledButton.f_93624_ = ai;
		}
		if (mountAllowFloatButton != null) {
			mountAllowFloatButton.f_93624_ = ai;
		}
		if (mountCombatAllowedButton != null) {
			mountCombatAllowedButton.f_93624_ = ai;
		}
		meleeEnabledButton.f_93624_ = atk;
		meleeRangeField.f_93624_ = atk;
		meleeDamageField.f_93624_ = atk;
		meleeCooldownField.f_93624_ = atk;
		rangedEnabledButton.f_93624_ = atk;
		rangedRangeField.f_93624_ = atk;
		projectileDamageField.f_93624_ = atk;
		rangedCooldownField.f_93624_ = atk;
		projectileSpeedField.f_93624_ = atk;
		projectileSizeField.f_93624_ = atk;
		projectileSpinYawField.f_93624_ = atk;
		projectileSpinPitchField.f_93624_ = atk;
		projectileSpinRollField.f_93624_ = atk;
		projectileCategoryButton.f_93624_ = atk;
		projectileSelectButton.f_93624_ = atk;
		// Both projectile dropdowns close when leaving the Attack tab, so the list widgets below
		// are hidden on every other tab.
		if (!atk) {
			projectileCategoryDropdownOpen = false;
			projectileOptionDropdownOpen = false;
		}
		if (projectileCategoryListWidget != null) {
			projectileCategoryListWidget.setDropdownVisible(atk && projectileCategoryDropdownOpen);
		}
		if (projectileOptionListWidget != null) {
			projectileOptionListWidget.setDropdownVisible(atk && projectileOptionDropdownOpen);
		}
		if (projectileFireModeButton != null) {
			projectileFireModeButton.f_93624_ = atk;
		}
		if (projectileSpreadCountField != null) {
			projectileSpreadCountField.f_93624_ = atk;
		}
		if (projectileShootSoundField != null) {
			projectileShootSoundField.f_93624_ = atk;
		}
		if (projectileShootSoundPrevButton != null) {
			projectileShootSoundPrevButton.f_93624_ = atk;
		}
		if (projectileShootSoundCycleButton != null) {
			projectileShootSoundCycleButton.f_93624_ = atk;
		}
		if (projectileShootSoundVolumeField != null) {
			projectileShootSoundVolumeField.f_93624_ = atk;
		}
		if (projectileShootSoundPitchField != null) {
			projectileShootSoundPitchField.f_93624_ = atk;
		}
		if (projectileShootSoundTestButton != null) {
			projectileShootSoundTestButton.f_93624_ = atk;
		}
		if (impactEffectsExtraCostField != null) {
			impactEffectsExtraCostField.f_93624_ = atk;
		}
		for (int i = 0; i < 4; i++) {
			if (impactTypeButtons[i] != null) {
				impactTypeButtons[i].f_93624_ = atk;
			}
			if (impactChanceFields[i] != null) {
				impactChanceFields[i].f_93624_ = atk;
			}
			if (impactRadiusFields[i] != null) {
				impactRadiusFields[i].f_93624_ = atk;
			}
			if (impactPotionIdFields[i] != null) {
				impactPotionIdFields[i].f_93624_ = atk;
			}
			if (impactPotionPickPrevButtons[i] != null) {
				impactPotionPickPrevButtons[i].f_93624_ = atk;
			}
			if (impactPotionPickButtons[i] != null) {
				impactPotionPickButtons[i].f_93624_ = atk;
			}
			if (impactPotionDurationFields[i] != null) {
				impactPotionDurationFields[i].f_93624_ = atk;
			}
			if (impactPotionAmplifierFields[i] != null) {
				impactPotionAmplifierFields[i].f_93624_ = atk;
			}
			if (impactExplosionPowerFields[i] != null) {
				impactExplosionPowerFields[i].f_93624_ = atk;
			}
			if (impactExplosionBreakButtons[i] != null) {
				impactExplosionBreakButtons[i].f_93624_ = atk;
			}
			if (impactExplosionFireButtons[i] != null) {
				impactExplosionFireButtons[i].f_93624_ = atk;
			}
		}
		// The scroll limit is only recomputed while Attack is shown. applyAttackScroll runs on
		// every tab and gets the flag.
		if (atk) {
			recomputeAttackScrollMax();
		}
		applyAttackScroll(atk);
		if (previewResetViewButton != null) {
			previewResetViewButton.f_93624_ = preview;
		}
		if (previewReloadDataButton != null) {
			previewReloadDataButton.f_93624_ = preview;
		}
		if (limbEditToggleButton != null) {
			limbEditToggleButton.f_93624_ = preview;
		}
		if (limbPartButton != null) {
			limbPartButton.f_93624_ = preview;
		}
		if (limbModeButton != null) {
			limbModeButton.f_93624_ = preview;
		}
		if (limbConnCapButton != null) {
			limbConnCapButton.f_93624_ = preview;
		}
		if (limbConnButton != null) {
			limbConnButton.f_93624_ = preview;
		}
		if (limbAxisButton != null) {
			limbAxisButton.f_93624_ = preview;
		}
		if (limbWalkSwingButton != null) {
			limbWalkSwingButton.f_93624_ = preview;
		}
		if (limbIdleSwingButton != null) {
			limbIdleSwingButton.f_93624_ = preview;
		}
		if (limbIdleSpeedButton != null) {
			limbIdleSpeedButton.f_93624_ = preview;
		}
		if (limbWalkSpeedButton != null) {
			limbWalkSpeedButton.f_93624_ = preview;
		}
		if (limbMirrorButton != null) {
			limbMirrorButton.f_93624_ = preview;
		}
		if (limbClearButton != null) {
			limbClearButton.f_93624_ = preview;
		}
		if (limbSaveButton != null) {
			limbSaveButton.f_93624_ = preview;
		}
		if (previewOverlayLaunchButton != null) {
			previewOverlayLaunchButton.f_93624_ = preview;
		}
		if (previewOverlaySeatsButton != null) {
			previewOverlaySeatsButton.f_93624_ = preview;
		}
		// Off the Preview tab the launch and seat widgets are all hidden. On Preview this method
		// never shows them itself; updatePreviewOverlayWidgetVisibility decides which overlay is
		// visible.
		if (!preview) {
			if (previewLaunchXField != null) previewLaunchXField.f_93624_ = false;
			if (previewLaunchYField != null) previewLaunchYField.f_93624_ = false;
			if (previewLaunchZField != null) previewLaunchZField.f_93624_ = false;
			if (previewLaunchSaveButton != null) previewLaunchSaveButton.f_93624_ = false;
			if (previewLaunchResetButton != null) previewLaunchResetButton.f_93624_ = false;

			if (previewSeatPrevButton != null) previewSeatPrevButton.f_93624_ = false;
			if (previewSeatNextButton != null) previewSeatNextButton.f_93624_ = false;
			if (previewSeatXField != null) previewSeatXField.f_93624_ = false;
			if (previewSeatYField != null) previewSeatYField.f_93624_ = false;
			if (previewSeatZField != null) previewSeatZField.f_93624_ = false;
			if (previewSeatYawField != null) previewSeatYawField.f_93624_ = false;
			if (previewSeatAddButton != null) previewSeatAddButton.f_93624_ = false;
			if (previewSeatRemoveButton != null) previewSeatRemoveButton.f_93624_ = false;
			if (previewSeatsSaveButton != null) previewSeatsSaveButton.f_93624_ = false;
			if (previewSeatsResetButton != null) previewSeatsResetButton.f_93624_ = false;
		} else {
			updatePreviewOverlayWidgetVisibility();
		}
	}

	/**
	 * After trimming and upper-casing, only the exact text "Y" or "Z" picks those branches. Null,
	 * empty or any other text, such as "YAW", uses the last branch. normalizeAxisChar instead
	 * looks only at the first character.
	 */
	private static void mulPoseAxisDegrees(PoseStack poseStack, String axis, float degrees) {
		String a = axis == null ? "X" : axis.trim().toUpperCase();
		if ("Y".equals(a)) {
			poseStack.m_252781_(Axis.f_252436_.m_252977_(degrees));
		} else if ("Z".equals(a)) {
			poseStack.m_252781_(Axis.f_252403_.m_252977_(degrees));
		} else {
			poseStack.m_252781_(Axis.f_252529_.m_252977_(degrees));
		}
	}

	/**
	 * Looks only at the first character after trimming and upper-casing. For example, "yaw" gives
	 * 'Y', while null, blank or "Q" give 'X'. The result is always 'X', 'Y' or 'Z'.
	 */
	private static char normalizeAxisChar(String axis) {
		if (axis == null) {
			return 'X';
		}
		String a = axis.trim().toUpperCase();
		if (a.isEmpty()) {
			return 'X';
		}
		char c = a.charAt(0);
		if (c != 'Y' && c != 'Z') {
			return 'X';
		}
		return c;
	}

	// Picks the axis other than the rotation axis along which the part's blocks extend the most.
	private static char chooseSideAxisForBookFlap(LimbPartState st) {
		if (st != null && st.blocks != null && !st.blocks.isEmpty()) {
			char rot = normalizeAxisChar(st.axis);
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int minZ = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;
			int maxZ = Integer.MIN_VALUE;
			for (RelPosKey p : st.blocks) {
				if (p == null) {
					continue;
				}
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				minZ = Math.min(minZ, p.z);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
				maxZ = Math.max(maxZ, p.z);
			}
			// If every entry was null, the minimum stays at MAX_VALUE. The range is then forced to
			// 0, because maxX - minX would overflow to -1.
			int rangeX = minX == Integer.MAX_VALUE ? 0 : maxX - minX;
			int rangeY = minY == Integer.MAX_VALUE ? 0 : maxY - minY;
			int rangeZ = minZ == Integer.MAX_VALUE ? 0 : maxZ - minZ;
			int bestRange = -1;
			char best = 'X';
			// The strict comparison breaks ties in X, Y, Z order. For example, with rotation axis
			// Y and blocks spanning 0..2 on both X and Z, the result is X. If every range is 0,
			// the result is the first axis after the rotation axis in that order.
			if (rot != 'X' && rangeX > bestRange) {
				bestRange = rangeX;
				best = 'X';
			}
			if (rot != 'Y' && rangeY > bestRange) {
				bestRange = rangeY;
				best = 'Y';
			}
			if (rot != 'Z' && rangeZ > bestRange) {
				bestRange = rangeZ;
				best = 'Z';
			}
			if (bestRange < 0) {
				if (rot != 'X') {
					return 'X';
				}
				if (rot != 'Z') {
					return 'Z';
				}
				return 'Y';
			}
			return best;
		}
		return 'X';
	}

	private static float computePreviewLimbAngleDeg(LimbPartState st, float t, float phaseRad) {
		if (st == null) {
			return 0.0F;
		}
		// A speed of zero or below falls back to 0.4 for idle and 0.6 for walk. The idle phase
		// then advances 0.1 * 0.4 = 0.04 per unit of t, and the walk phase 0.15 * 0.6 = 0.09.
		float idleSpeed = st.idleSpeed <= 0.0F ? 0.4F : st.idleSpeed;
		float walkSpeed = st.walkSpeed <= 0.0F ? 0.6F : st.walkSpeed;
		// The idle swing is scaled fully only when alwaysAnimate is set, and by 0.35 otherwise.
		// The walk swing is always scaled by 0.6. For example, idleSwingDeg 10 without
		// alwaysAnimate and walkSwingDeg 20 give factors of 3.5 and 12. The two terms are added
		// with no clamp.
		float idleWeight = st.alwaysAnimate ? 1.0F : 0.35F;
		float walkWeight = 0.6F;
		float idle = Mth.m_14031_(t * 0.1F * idleSpeed + phaseRad) * (st.idleSwingDeg * idleWeight);
		float walk = Mth.m_14031_(t * 0.15F * walkSpeed + phaseRad) * (st.walkSwingDeg * walkWeight);
		return idle + walk;
	}

	/**
	 * Always sends a forced request and sets limbStateForceReload. It also clears the once-flag so
	 * automatic requests can fire again, and stamps the time so none follows within a second.
	 * Without a selected unit id it only reports a status.
	 */
	private void reloadSelectedUnitData() {
		UnitData d = getSelectedUnit();
		if (d != null && d.id != null && !d.id.isEmpty()) {
			limbStateForceReload = true;
			previewAutoReloadedOnce = false;
			previewLastDataRequestMs = System.currentTimeMillis();
			UnitEditorClient.forceRequestServerUnitData(d.id);
			setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.reload_requested").getString());
			return;
		}
		setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.no_unit").getString());
	}

	private void toggleMovementType() {
		// The comparison ignores case. Any value other than "ground", including unknown ones,
		// switches to "ground".
		if ("ground".equalsIgnoreCase(movementType)) {
			movementType = "float";
		} else {
			movementType = "ground";
		}
		if (movementTypeButton != null) {
			movementTypeButton.m_93666_(movementTypeLabel());
		}
	}

	private void toggleMeleeEnabled() {
		meleeEnabled = !meleeEnabled;
		if (meleeEnabledButton != null) {
			meleeEnabledButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.melee_prefix", "Melee:", meleeEnabled));
		}
	}

	private void toggleRangedEnabled() {
		rangedEnabled = !rangedEnabled;
		if (rangedEnabledButton != null) {
			rangedEnabledButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.ranged_prefix", "Ranged:", rangedEnabled));
		}
	}

	private void toggleKnockbackOnHit() {
		knockbackOnHit = !knockbackOnHit;
		if (knockbackOnHitButton != null) {
			knockbackOnHitButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.knockback_prefix", "Knockback:", knockbackOnHit));
		}
	}

	/**
	 * The mount toggles refresh every toggle label through updateToggleButtonLabels, not just
	 * their own button.
	 */
	private void toggleMountEnabled() {
		mountEnabled = !mountEnabled;
		updateToggleButtonLabels();
	}

	private void toggleMountAllowFloat() {
		mountAllowFloat = !mountAllowFloat;
		updateToggleButtonLabels();
	}

	private void toggleMountCombatAllowed() {
		mountCombatAllowed = !mountCombatAllowed;
		updateToggleButtonLabels();
	}

	private void toggleEmitsLight() {
		emitsLight = !emitsLight;
		if (emitsLightButton != null) {
			emitsLightButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.light_prefix", "Emits light:", emitsLight));
		}
	}

	private void toggleRenderLightweight() {
		renderLightweight = !renderLightweight;
		if (renderLightweightButton != null) {
			renderLightweightButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.render_lightweight_prefix", "Lightweight render:", renderLightweight));
		}
	}

	// Public editing is only possible while the unit is shared.
	private void toggleShared() {
		shared = !shared;
		if (!shared) {
			publicEditable = false;
		}
		updateToggleButtonLabels();
	}

	private void togglePublicEditable() {
		// While the unit is not shared, pressing this forces publicEditable to false instead of
		// flipping it.
		if (!shared) {
			publicEditable = false;
		} else {
			publicEditable = !publicEditable;
		}
		updateToggleButtonLabels();
	}
}
