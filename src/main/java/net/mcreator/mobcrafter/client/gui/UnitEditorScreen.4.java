package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only editor screen for unit settings. The attack tab has two columns: melee on the left
 * at guiLeft+20 and ranged on the right at guiLeft+260. All attack widgets scroll together inside
 * a fixed viewport.
 */
@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {
    private int guiLeft;
    private int guiTop;

    // Attack tab widgets
    private Button meleeEnabledButton;
    private Button rangedEnabledButton;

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

    private Button projectileCategoryButton;
    private Button projectileSelectButton;
    private ProjectileCategoryListWidget projectileCategoryListWidget;
    private ProjectileOptionListWidget projectileOptionListWidget;

    private Button projectileFireModeButton;
    private EditBox projectileSpreadCountField;

    private EditBox projectileShootSoundField;
    private Button projectileShootSoundPrevButton;
    private Button projectileShootSoundCycleButton;
    private EditBox projectileShootSoundVolumeField;
    private EditBox projectileShootSoundPitchField;
    private Button projectileShootSoundTestButton;

	// Attack impact effects (up to 4 effects)
    private EditBox impactEffectsExtraCostField;
    private final String[] impactTypes = new String[4]; // NONE/POTION/EXPLOSION
    private final Button[] impactTypeButtons = new Button[4];
    private final EditBox[] impactChanceFields = new EditBox[4];
    private final EditBox[] impactRadiusFields = new EditBox[4];
    private final EditBox[] impactPotionIdFields = new EditBox[4];
    private final Button[] impactPotionPickPrevButtons = new Button[4];
    private final Button[] impactPotionPickButtons = new Button[4];
    private final EditBox[] impactPotionDurationFields = new EditBox[4];
    private final EditBox[] impactPotionAmplifierFields = new EditBox[4];
    private final EditBox[] impactExplosionPowerFields = new EditBox[4];
    private final Button[] impactExplosionBreakButtons = new Button[4];
    private final Button[] impactExplosionFireButtons = new Button[4];
    private final boolean[] impactExplosionBreakBlocks = new boolean[4];
    private final boolean[] impactExplosionCausesFire = new boolean[4];

    /**
     * Kept index-aligned with attackScrollBaseY. Entry i in one list always belongs to entry i in
     * the other, so both are filled only through registerAttackScrollWidget and cleared together.
     */
    private final List<AbstractWidget> attackScrollWidgets = new ArrayList<>();

    // Attack tab scrolling (so many fields can be navigated without overlapping)
    private final List<Integer> attackScrollBaseY = new ArrayList<>();
    /**
     * Entries persist across initAttackTabFields, which never clears this set. They are read only
     * by applyAttackScroll when the tab is active.
     */
    private final Set<AbstractWidget> attackScrollForceHidden = new HashSet<>();
    private int attackScrollY = 0;
    private int attackScrollMax = 0;

    private boolean meleeEnabled = false;
    private boolean rangedEnabled = false;

    private void initAttackTabFields() {
		int x1 = guiLeft + 20;
		int x2 = guiLeft + 260;
		int baseY = guiTop + 52;

		int h = 14;
		int step = 24;

		// --- Attack tab scroll bookkeeping ---
		attackScrollWidgets.clear();
		attackScrollBaseY.clear();
		// Rebuilding the tab always starts unscrolled. The real range is computed once every
		// widget has been registered.
		attackScrollY = 0;
		attackScrollMax = 0;

		// Melee
    	int y = baseY;
    	meleeEnabledButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.melee_prefix", "Melee:", meleeEnabled), b -> {
    		toggleMeleeEnabled();
    	}).m_252987_(x1, y, 140, 18).m_253136_();
    	this.m_142416_(meleeEnabledButton);
    	registerAttackScrollWidget(meleeEnabledButton);
        // The gap is 28 rather than step because the toggle button is 18 tall, while the fields
        // below it are 14 tall.
        y += 28;

		meleeRangeField = new EditBox(this.f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_melee_range", "Melee range"));
		this.m_142416_(meleeRangeField);
		registerAttackScrollWidget(meleeRangeField);
        y += step;

		meleeDamageField = new EditBox(this.f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_melee_damage", "Melee damage"));
		this.m_142416_(meleeDamageField);
		registerAttackScrollWidget(meleeDamageField);
        y += step;

		meleeCooldownField = new EditBox(this.f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_melee_cooldown", "Melee cooldown (tick)"));
		this.m_142416_(meleeCooldownField);
		registerAttackScrollWidget(meleeCooldownField);

		// Ranged
    	int y2 = baseY;
    	rangedEnabledButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.ranged_prefix", "Ranged:", rangedEnabled), b -> {
    		toggleRangedEnabled();
    	}).m_252987_(x2, y2, 140, 18).m_253136_();
    	this.m_142416_(rangedEnabledButton);
    	registerAttackScrollWidget(rangedEnabledButton);
        y2 += 28;

		rangedRangeField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_ranged_range", "Ranged range"));
		this.m_142416_(rangedRangeField);
		registerAttackScrollWidget(rangedRangeField);
        y2 += step;

		projectileDamageField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_damage", "Projectile damage"));
		this.m_142416_(projectileDamageField);
		registerAttackScrollWidget(projectileDamageField);
        y2 += step;

		rangedCooldownField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_ranged_cooldown", "Ranged cooldown (tick)"));
		this.m_142416_(rangedCooldownField);
		registerAttackScrollWidget(rangedCooldownField);
        y2 += step;

		projectileSpeedField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_speed", "Projectile speed"));
		this.m_142416_(projectileSpeedField);
		registerAttackScrollWidget(projectileSpeedField);
        y2 += step;

		projectileSizeField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_size", "Projectile size"));
		this.m_142416_(projectileSizeField);
		registerAttackScrollWidget(projectileSizeField);
        y2 += step;


        // Projectile spin (yaw / pitch / roll)
        int spinWidth = 56;
        // Three 56-wide fields with two 6-pixel gaps span 180 pixels, the same width as the single
        // fields above.
        int spinGap = 6;
        projectileSpinYawField = new EditBox(this.f_96547_, x2, y2, spinWidth, h, Component.m_237115_("gui.mob_crafter.uniteditor.projectile_spin.yaw"));
        this.m_142416_(projectileSpinYawField);
        registerAttackScrollWidget(projectileSpinYawField);

        projectileSpinPitchField = new EditBox(this.f_96547_, x2 + spinWidth + spinGap, y2, spinWidth, h, Component.m_237115_("gui.mob_crafter.uniteditor.projectile_spin.pitch"));
        this.m_142416_(projectileSpinPitchField);
        registerAttackScrollWidget(projectileSpinPitchField);

        projectileSpinRollField = new EditBox(this.f_96547_, x2 + (spinWidth + spinGap) * 2, y2, spinWidth, h, Component.m_237115_("gui.mob_crafter.uniteditor.projectile_spin.roll"));
        this.m_142416_(projectileSpinRollField);
        registerAttackScrollWidget(projectileSpinRollField);
        y2 += step;

    	int projectileCategoryW = 74;
    	int projectileGap = 4;
    	int projectileSelectW = 102;
    	projectileCategoryButton = Button.m_253074_(Component.m_237113_("-"), b -> {
    		toggleProjectileCategoryDropdown();
    	}).m_252987_(x2, y2, projectileCategoryW, 18).m_253136_();
    	this.m_142416_(projectileCategoryButton);
    	registerAttackScrollWidget(projectileCategoryButton);
    	projectileSelectButton = Button.m_253074_(Component.m_237113_("-"), b -> {
    		toggleProjectileOptionDropdown();
    	}).m_252987_(x2 + projectileCategoryW + projectileGap, y2, projectileSelectW, 18).m_253136_();
    	this.m_142416_(projectileSelectButton);
    	registerAttackScrollWidget(projectileSelectButton);
    	// The dropdown lists open 20 pixels below their buttons and are never registered for
    	// scrolling. They keep these coordinates whatever attackScrollY is.
    	projectileCategoryListWidget = new ProjectileCategoryListWidget(this.f_96541_, projectileCategoryW, 84, y2 + 20, y2 + 20 + 84, 14);
    	projectileCategoryListWidget.m_93507_(x2);
    	projectileCategoryListWidget.m_93488_(false);
    	projectileCategoryListWidget.m_93496_(false);
    	this.m_142416_(projectileCategoryListWidget);
    	projectileOptionListWidget = new ProjectileOptionListWidget(this.f_96541_, projectileSelectW, 110, y2 + 20, y2 + 20 + 110, 14);
    	projectileOptionListWidget.m_93507_(x2 + projectileCategoryW + projectileGap);
    	projectileOptionListWidget.m_93488_(false);
    	projectileOptionListWidget.m_93496_(false);
    	this.m_142416_(projectileOptionListWidget);
    	updateProjectileCategoryLabel();
    	updateProjectileSelectLabel();
    	setProjectileCategoryDropdownOpen(false);
    	setProjectileOptionDropdownOpen(false);
        // Reserves 24+68+10 = 102 pixels below the projectile buttons before the fire-mode row.
        y2 += step + 68 + 10;

		projectileFireModeButton = Button.m_253074_(fireModeLabel(), b -> cycleProjectileFireMode())
				.m_252987_(x2, y2, 180, 18).m_253136_();
		this.m_142416_(projectileFireModeButton);
		registerAttackScrollWidget(projectileFireModeButton);
		y2 += 38;


		projectileSpreadCountField = new EditBox(this.f_96547_, x2, y2, 56, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_spread_count", "Spread shots"));
		projectileSpreadCountField.m_94199_(3);
		this.m_142416_(projectileSpreadCountField);
		registerAttackScrollWidget(projectileSpreadCountField);
		y2 += step;


		// Shoot Sound (sound picker by arrows + editable ID)
		projectileShootSoundPrevButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_left"), b -> cycleProjectileShootSound(true))
	    	.m_252987_(x2, y2 - 2, 18, 18)
	    	.m_253136_();
		this.m_142416_(projectileShootSoundPrevButton);
		registerAttackScrollWidget(projectileShootSoundPrevButton);

		// The arrows sit on either side of this field: 18 + 4 + 136 + 4 + 18 = 180 pixels, which
		// matches the column width.
		projectileShootSoundField = new EditBox(this.f_96547_, x2 + 22, y2, 136, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound", "Shoot sound"));
		projectileShootSoundField.m_94199_(64);
		this.m_142416_(projectileShootSoundField);
		registerAttackScrollWidget(projectileShootSoundField);

		// The right arrow passes m_96638_() as the direction flag, so it steps the same way as the
		// left arrow whenever that call returns true.
		projectileShootSoundCycleButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_right"), b -> cycleProjectileShootSound(m_96638_()))
	    	.m_252987_(x2 + 162, y2 - 2, 18, 18)
	    	.m_253136_();
		this.m_142416_(projectileShootSoundCycleButton);
		registerAttackScrollWidget(projectileShootSoundCycleButton);
		y2 += step;
		projectileShootSoundVolumeField = new EditBox(this.f_96547_, x2, y2, 56, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_volume", "Volume"));
		projectileShootSoundVolumeField.m_94199_(6);
		this.m_142416_(projectileShootSoundVolumeField);
		registerAttackScrollWidget(projectileShootSoundVolumeField);

		projectileShootSoundPitchField = new EditBox(this.f_96547_, x2 + 62, y2, 56, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_pitch", "Pitch"));
		projectileShootSoundPitchField.m_94199_(6);
		this.m_142416_(projectileShootSoundPitchField);
		registerAttackScrollWidget(projectileShootSoundPitchField);

		projectileShootSoundTestButton = Button.m_253074_(trOrEn("gui.mob_crafter.uniteditor.button_sound_test", "Test"), b -> testPlayProjectileShootSound())
	    	.m_252987_(x2 + 124, y2 - 2, 56, 18)
	    	.m_253136_();
		this.m_142416_(projectileShootSoundTestButton);
		registerAttackScrollWidget(projectileShootSoundTestButton);
		y2 += step;
		// Impact effects
    	impactEffectsExtraCostField = new EditBox(this.f_96547_, x2, y2, 56, h, trOrEn("gui.mob_crafter.uniteditor.impact.extra_cost", "Impact extra (0=auto)"));
		impactEffectsExtraCostField.m_94199_(4);
		impactEffectsExtraCostField.m_94186_(false);
		this.m_142416_(impactEffectsExtraCostField);
		registerAttackScrollWidget(impactEffectsExtraCostField);
    	y2 += step;

        // Each slot uses two rows, one at rowY and one at rowY+22, plus a gap. Slot 3 therefore
        // starts at y2+144, and the last row of slot 3 ends near y2+184.
        final int slotStride = 48;
        for (int i = 0; i < 4; i++) {
            final int idx = i;

            // Every rebuild resets all four slots to NONE with both explosion flags off. Any
            // stored values have to be applied after this method runs.
            impactTypes[idx] = "NONE";
            impactExplosionBreakBlocks[idx] = false;
            impactExplosionCausesFire[idx] = false;

            int rowY = y2 + i * slotStride;
            int row2Y = rowY + 22;

            // Row 1 (common)
            impactTypeButtons[idx] = Button.m_253074_(impactTypeLabel(idx),
                    b -> {
                        cycleImpactType(idx);
                        // The visibility refresh runs right after the type changes, so the row-2
                        // widgets for the new type appear and the old ones hide.
                        updateTabVisibility();
                    })
                .m_252987_(x2, rowY, 88, 18)
                .m_253136_();
            this.m_142416_(impactTypeButtons[idx]);
            registerAttackScrollWidget(impactTypeButtons[idx]);

            impactChanceFields[idx] = new EditBox(this.f_96547_, x2 + 92, rowY + 2, 44, h, trOrEn("gui.mob_crafter.uniteditor.impact.chance", "Chance"));
            impactChanceFields[idx].m_94199_(6);
            this.m_142416_(impactChanceFields[idx]);
            registerAttackScrollWidget(impactChanceFields[idx]);

            impactRadiusFields[idx] = new EditBox(this.f_96547_, x2 + 140, rowY + 2, 40, h, trOrEn("gui.mob_crafter.uniteditor.impact.radius", "Radius"));
            impactRadiusFields[idx].m_94199_(6);
            this.m_142416_(impactRadiusFields[idx]);
            registerAttackScrollWidget(impactRadiusFields[idx]);

            // Row 2 (type-specific)
            impactPotionPickPrevButtons[idx] = Button.m_253074_(
                    Component.m_237115_("gui.mob_crafter.common.arrow_left"),
                    b -> cyclePotionEffectId(idx, true)
                )
                .m_252987_(x2, row2Y - 2, 18, 18)
                .m_253136_();
            this.m_142416_(impactPotionPickPrevButtons[idx]);
            registerAttackScrollWidget(impactPotionPickPrevButtons[idx]);

            // The potion and explosion widgets share row2Y and overlap horizontally. Only one
            // group should be visible for a slot, depending on impactTypes.
            impactPotionIdFields[idx] = new EditBox(this.f_96547_, x2 + 22, row2Y, 82, h, trOrEn("gui.mob_crafter.uniteditor.impact.potion.id", "Effect id"));
            impactPotionIdFields[idx].m_94199_(64);
            this.m_142416_(impactPotionIdFields[idx]);
            registerAttackScrollWidget(impactPotionIdFields[idx]);

            impactPotionPickButtons[idx] = Button.m_253074_(
                    Component.m_237115_("gui.mob_crafter.common.arrow_right"),
                    b -> cyclePotionEffectId(idx, m_96638_())
                )
                .m_252987_(x2 + 106, row2Y - 2, 18, 18)
                .m_253136_();
            this.m_142416_(impactPotionPickButtons[idx]);
            registerAttackScrollWidget(impactPotionPickButtons[idx]);

            impactPotionDurationFields[idx] = new EditBox(this.f_96547_, x2 + 126, row2Y, 36, h, trOrEn("gui.mob_crafter.uniteditor.impact.potion.duration", "Dur(t)"));
            impactPotionDurationFields[idx].m_94199_(5);
            this.m_142416_(impactPotionDurationFields[idx]);
            registerAttackScrollWidget(impactPotionDurationFields[idx]);

            impactPotionAmplifierFields[idx] = new EditBox(this.f_96547_, x2 + 164, row2Y, 16, h, trOrEn("gui.mob_crafter.uniteditor.impact.potion.amp", "Amp"));
            impactPotionAmplifierFields[idx].m_94199_(2);
            this.m_142416_(impactPotionAmplifierFields[idx]);
            registerAttackScrollWidget(impactPotionAmplifierFields[idx]);

            impactExplosionPowerFields[idx] = new EditBox(this.f_96547_, x2, row2Y, 52, h, trOrEn("gui.mob_crafter.uniteditor.impact.explosion.power", "Power"));
            impactExplosionPowerFields[idx].m_94199_(6);
            this.m_142416_(impactExplosionPowerFields[idx]);
            registerAttackScrollWidget(impactExplosionPowerFields[idx]);

            impactExplosionBreakButtons[idx] = Button.m_253074_(impactBreakLabel(idx),
                    b -> {
                        impactExplosionBreakBlocks[idx] = !impactExplosionBreakBlocks[idx];
                        // By the time a click can happen the array slot has been assigned. The
                        // null check only guards the label update.
                        if (impactExplosionBreakButtons[idx] != null) {
                            impactExplosionBreakButtons[idx].m_93666_(impactBreakLabel(idx));
                        }
                    })
                .m_252987_(x2 + 56, row2Y - 2, 64, 18)
                .m_253136_();
            this.m_142416_(impactExplosionBreakButtons[idx]);
            registerAttackScrollWidget(impactExplosionBreakButtons[idx]);

            impactExplosionFireButtons[idx] = Button.m_253074_(impactFireLabel(idx),
                    b -> {
                        impactExplosionCausesFire[idx] = !impactExplosionCausesFire[idx];
                        if (impactExplosionFireButtons[idx] != null) {
                            impactExplosionFireButtons[idx].m_93666_(impactFireLabel(idx));
                        }
                    })
                .m_252987_(x2 + 124, row2Y - 2, 56, 18)
                .m_253136_();
            this.m_142416_(impactExplosionFireButtons[idx]);
            registerAttackScrollWidget(impactExplosionFireButtons[idx]);
        }

        // Apply visibility for each slot's impact type
        refreshImpactEffectsWidgetVisibility();

        // Compute scroll range and apply initial scroll positions
        recomputeAttackScrollMax();
        // Registration has already stored the base Y of each widget. That makes this first call
        // place them at their unscrolled positions and set their visibility against the viewport.
        applyAttackScroll(true);
	}

    /**
     * Records the widget's Y at the time of the call as its unscrolled base. It must be called
     * after positioning and before any scroll offset is applied, or the offset becomes part of the
     * base. A null widget is ignored, which keeps both lists the same length.
     */
    private void registerAttackScrollWidget(AbstractWidget w) {
        if (w == null) return;
        attackScrollWidgets.add(w);
        attackScrollBaseY.add(w.m_252907_());
    }

    /**
     * Returns {x, top, width, height}. With top = guiTop+52 and bottom = guiTop+222, the height is
     * 170. Math.max keeps the height from going negative.
     */
    private int[] getAttackScrollViewportRect() {
        int viewTop = guiTop + 52;
        int viewBottom = guiTop + 270 - 48;
        int x = guiLeft + 10;
        int w = 460;
        int h = Math.max(0, viewBottom - viewTop);
        return new int[]{x, viewTop, w, h};
    }

    private void recomputeAttackScrollMax() {
        int[] r = getAttackScrollViewportRect();
        int viewTop = r[1];
        int viewBottom = r[1] + r[3];
        // Starts at viewTop, so with no widgets, or content that fits, the maximum scroll is 0.
        // Hidden widgets still count toward the content height.
        int contentBottom = viewTop;
        for (int i = 0; i < attackScrollWidgets.size(); i++) {
            AbstractWidget w = attackScrollWidgets.get(i);
            int baseY = attackScrollBaseY.get(i);
            int bottom = baseY + w.m_93694_();
            if (bottom > contentBottom) contentBottom = bottom;
        }
        // For example, if the lowest widget bottom is guiTop+400, the maximum scroll is 400-222 =
        // 178. The current offset is clamped so a shrunk range cannot leave it past the end.
        attackScrollMax = Math.max(0, contentBottom - viewBottom);
        attackScrollY = Mth.m_14045_(attackScrollY, 0, attackScrollMax);
    }

    private void applyAttackScroll(boolean attackTabActive) {
        // Restores only the positions. The visible flag is left as the tab code set it.
        if (!attackTabActive) {
            // Restore widgets to their unscrolled positions (visibility handled by tab code)
            for (int i = 0; i < attackScrollWidgets.size(); i++) {
                AbstractWidget w = attackScrollWidgets.get(i);
                w.m_253211_(attackScrollBaseY.get(i));
            }
            return;
        }
        int[] r = getAttackScrollViewportRect();
        int viewTop = r[1];
        int viewBottom = r[1] + r[3];
        for (int i = 0; i < attackScrollWidgets.size(); i++) {
            AbstractWidget w = attackScrollWidgets.get(i);
            int baseY = attackScrollBaseY.get(i);
            int y = baseY - attackScrollY;
            w.m_253211_(y);
            // A widget that is only partly inside the viewport still counts as in view. For
            // example, with viewTop 52, a 14-tall widget at y=40 is shown.
            boolean inView = (y + w.m_93694_() > viewTop) && (y < viewBottom);
            boolean allowed = !attackScrollForceHidden.contains(w);
            // Overwrites visibility on every call. Any visibility change made outside the
            // force-hidden set is lost the next time the tab scrolls.
            w.f_93624_ = inView && allowed;
        }
    }

	/**
	 * Case-insensitive and trims spaces: " potion " becomes POTION. Null, blank and unknown values
	 * all become NONE.
	 */
	private static String normalizeImpactType(String t) {
		if (t == null) return "NONE";
		String s = t.trim().toUpperCase(Locale.ROOT);
		if (s.isEmpty()) return "NONE";
		if ("POTION".equals(s) || "EXPLOSION".equals(s)) return s;
		return "NONE";
	}

    /**
     * Bare ids gain the minecraft namespace, so "poison" becomes "minecraft:poison". Any value
     * that contains a colon is returned unchanged, even if it is malformed.
     */
    private static String normalizeMinecraftDefaultId(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        if (s.indexOf(':') >= 0) return s;
        return "minecraft:" + s;
    }

    /**
     * Reverses the defaulting above for display only: "minecraft:poison" becomes "poison". Other
     * namespaces are kept.
     */
    private static String compactIdForField(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        // Keep minecraft ids short in UI.
        if (s.startsWith("minecraft:")) {
            return s.substring("minecraft:".length());
        }
        return s;
    }

    /**
     * Returns "" rather than throwing when the id is blank, unparsable, unregistered, or fails
     * while being read. Callers can then fall back to a generic label.
     */
    private String getMobEffectDisplayNameOrEmpty(String effectId) {
        String s = normalizeMinecraftDefaultId(effectId);
        if (s.isEmpty()) return "";
        ResourceLocation key = null;
        try {
            key = ResourceLocation.m_135820_(s);
        } catch (Exception ignored) {
        }
        if (key == null) return "";
        // Checks the key before reading, so only ids that exist in the effect registry produce a
        // name.
        if (!BuiltInRegistries.f_256974_.m_7804_(key)) return "";
        try {
            MobEffect eff = (MobEffect) BuiltInRegistries.f_256974_.m_7745_(key);
            return eff.m_19482_().getString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Potion slots show the resolved effect name when the id field resolves, and otherwise the
     * generic "Potion" text. The slot number is shown 1-based. The label is read from the current
     * field text, so it stays stale until the button text is set again.
     */
    private Component impactTypeLabel(int slot) {
        String type = normalizeImpactType(impactTypes[slot]);

        String typeLabel;
        if ("POTION".equals(type)) {
            String effectId = "";
            if (impactPotionIdFields[slot] != null) {
                effectId = impactPotionIdFields[slot].m_94155_();
            }
            String effectName = getMobEffectDisplayNameOrEmpty(effectId);
            typeLabel = effectName.isEmpty() ? trOrEn("gui.mob_crafter.uniteditor.impact.type.potion", "Potion").getString() : effectName;
        } else if ("EXPLOSION".equals(type)) {
            typeLabel = trOrEn("gui.mob_crafter.uniteditor.impact.type.explosion", "Explosion").getString();
        } else {
            typeLabel = trOrEn("gui.mob_crafter.uniteditor.impact.type.none", "None").getString();
        }

        return Component.m_237110_("gui.mob_crafter.uniteditor.impact.effect", new Object[]{slot + 1, typeLabel});
    }

	/**
	 * Attack-tab specific helper: keeps a widget hidden even when it is scrolled into view.
	 * (Used when we need to hide some effect rows within the Attack tab)
	 */
    private void setAttackWidgetForcedHidden(AbstractWidget w, boolean hidden) {
        // A forced-hidden widget stays invisible even inside the viewport, but only from the next
        // applyAttackScroll call on the active tab onward.
        if (w == null) return;
        if (hidden) {
            attackScrollForceHidden.add(w);
        } else {
            attackScrollForceHidden.remove(w);
        }
    }

}
