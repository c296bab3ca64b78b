package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Everything here is client-only, and the tab-specific draw methods return early unless their tab
 * is selected.
 */
@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

	private enum Tab {
		BASIC,
		AI_MOVE,
		ATTACK,
		PREVIEW
	}

	private Tab currentTab = Tab.BASIC;

	private int guiTop;

	private Button limbClearButton;
	private Button limbSaveButton;

	private EditBox displayNameField;
	private EditBox factionField;

	private final List<Button> factionPresetButtons = new ArrayList<>();
	private boolean factionDropdownOpen = false;

	// Behavior
	private EditBox behaviorField;
	private final List<Button> behaviorPresetButtons = new ArrayList<>();
	private boolean behaviorDropdownOpen = false;

	private EditBox summonLimitField;
	private EditBox cooldownTicksField;
	private EditBox scaleField;
	private EditBox maxHealthField;
	private Button emitsLightButton;
	private Button renderLightweightButton;

	private Button movementTypeButton;

	private Button knockbackOnHitButton;

	// AI/Move tab
	private EditBox movementSpeedField;
	private EditBox knockbackStrengthField;
	private EditBox frontYawField;

	// Mount settings
	private EditBox mountSeatCountField;
	private Button mountEnabledButton;
	private Button mountAllowFloatButton;
	private Button mountCombatAllowedButton;

	private int attackScrollY = 0;
	private int attackScrollMax = 0;

	// Preview camera state
	private float previewYawDeg = 25f;
	private float previewPitchDeg = 18f;

	private float previewZoom = 1.0f;
	private float previewPanX = 0.0f;
	private float previewPanY = 0.0f;

	// Preview box on screen
	private int previewBoxX;
	private int previewBoxY;
	private int previewBoxW;
	private int previewBoxH;

	private boolean renderFrontYawGuideInPreview = false;


	private void renderFactionDropdownOverlay(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
		if (currentTab != Tab.BASIC) return;
		if (!factionDropdownOpen || factionPresetButtons.isEmpty()) return;
		// 先頭ボタンが非表示なら閉じてる扱い
		if (!factionPresetButtons.get(0).f_93624_) return;

		// 最前面に描くためz方向に持ち上げてから背景とボタンを描く。
		Button first = factionPresetButtons.get(0);
		// The box spans from the top of the first button to the bottom of the last, so the list
		// must be in top-to-bottom order and the buttons stacked in one column no wider than the
		// first.
		Button last = factionPresetButtons.get(factionPresetButtons.size() - 1);
		int x = first.m_252754_();
		int y = first.m_252907_();
		int w = first.m_5711_();
		int h = (last.m_252907_() + last.m_93694_()) - y;

		// The z lift of 200 is undone in the finally block, so a failing button render cannot
		// leave later drawing offset.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0.0f, 0.0f, 200.0f);

		try {
			// 透けにくい背景
			int bg = 0xF0F8F8F8;
			int outline = 0xFF404040;
			// The background extends 2 px past the buttons, and each outline edge is the outermost
			// 1 px of that margin.
			g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, bg);
			g.m_280509_(x - 2, y - 2, x + w + 2, y - 1, outline);
			g.m_280509_(x - 2, y + h + 1, x + w + 2, y + h + 2, outline);
			g.m_280509_(x - 2, y - 2, x - 1, y + h + 2, outline);
			g.m_280509_(x + w + 1, y - 2, x + w + 2, y + h + 2, outline);

			// Null or hidden entries are skipped, but they still count toward the box size when
			// they are first or last.
			for (Button b : factionPresetButtons) {
				if (b == null) continue;
				if (!b.f_93624_) continue;
				b.m_88315_(g, mouseX, mouseY, partialTicks);
			}
		} finally {
			g.m_280168_().m_85849_();
		}
		}

		/**
		 * This mirrors the faction overlay, so changes to sizing, margins or z lift should be made
		 * in both.
		 */
		private void renderBehaviorDropdownOverlay(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
			if (currentTab != Tab.BASIC) return;
			if (!behaviorDropdownOpen || behaviorPresetButtons.isEmpty()) return;
			if (!behaviorPresetButtons.get(0).f_93624_) return;

			Button first = behaviorPresetButtons.get(0);
			Button last = behaviorPresetButtons.get(behaviorPresetButtons.size() - 1);
			int x = first.m_252754_();
			int y = first.m_252907_();
			int w = first.m_5711_();
			int h = (last.m_252907_() + last.m_93694_()) - y;

			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(0.0f, 0.0f, 200.0f);
			try {
				int bg = 0xF0F8F8F8;
				int outline = 0xFF404040;
				g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, bg);
				g.m_280509_(x - 2, y - 2, x + w + 2, y - 1, outline);
				g.m_280509_(x - 2, y + h + 1, x + w + 2, y + h + 2, outline);
				g.m_280509_(x - 2, y - 2, x - 1, y + h + 2, outline);
				g.m_280509_(x + w + 1, y - 2, x + w + 2, y + h + 2, outline);

				for (Button b : behaviorPresetButtons) {
					if (b == null) continue;
					if (!b.f_93624_) continue;
					b.m_88315_(g, mouseX, mouseY, partialTicks);
				}
			} finally {
				g.m_280168_().m_85849_();
			}
		}

	private void drawAttackScrollBar(GuiGraphics g) {
		// Nothing is drawn when there is nothing to scroll, which also keeps the division below
		// from using zero.
		if (attackScrollMax <= 0) return;

		int[] r = getAttackScrollViewportRect();
		int x = r[0], y = r[1], w = r[2], h = r[3];
		if (h <= 0) return;

		int barW = 6;
		int pad = 2;
		int barX = x + w - barW - pad;
		int barY = y + pad;
		int barH = h - pad * 2;
		if (barH <= 0) return;

		// track
		g.m_280509_(barX, barY, barX + barW, barY + barH, 0x33000000);

		// thumb size ～ proportional
		int contentH = barH + attackScrollMax;
		// The thumb is never shorter than 10 px, even when the content is much taller than the
		// track.
		int thumbH = Math.max(10, (int) Math.round((barH * (double) barH) / (double) contentH));
		// The floor of 1 keeps the thumb position defined when the thumb fills the whole track.
		int movable = Math.max(1, barH - thumbH);
		int thumbY = barY + (int) Math.round((movable * (double) attackScrollY) / (double) attackScrollMax);

		g.m_280509_(barX, thumbY, barX + barW, thumbY + thumbH, 0xAA606060);
		g.m_280509_(barX + 1, thumbY + 1, barX + barW - 1, thumbY + thumbH - 1, 0xFFB0B0B0);
	}


	private void drawPreviewTabOverlays(GuiGraphics g) {
		// Highlight action buttons (clear=red, save=green)
		if (limbClearButton != null && limbClearButton.f_93624_) {
			drawOutline(g, limbClearButton.m_252754_() - 1, limbClearButton.m_252907_() - 1, limbClearButton.m_252754_() + limbClearButton.m_5711_() + 1, limbClearButton.m_252907_() + limbClearButton.m_93694_() + 1, 0xFFFF6060);
		}
		if (limbSaveButton != null && limbSaveButton.f_93624_) {
			drawOutline(g, limbSaveButton.m_252754_() - 1, limbSaveButton.m_252907_() - 1, limbSaveButton.m_252754_() + limbSaveButton.m_5711_() + 1, limbSaveButton.m_252907_() + limbSaveButton.m_93694_() + 1, 0xFF60FF60);
		}
	}

	private void drawBasicTabLabels(GuiGraphics g) {
		int color = 0x404040;
		// Basic fields
		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_name", "Name").getString(), displayNameField.m_252754_(), displayNameField.m_252907_() - 9, color, false);
		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_faction", "Faction").getString(), factionField.m_252754_(), factionField.m_252907_() - 9, color, false);

		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_behavior", "Behavior").getString(), behaviorField.m_252754_(), behaviorField.m_252907_() - 9, color, false);

		// Movement type button
		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.movement_prefix", "Movement:").getString(), movementTypeButton.m_252754_(), movementTypeButton.m_252907_() - 9, color, false);

		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_summon_limit", "Summon limit").getString(), summonLimitField.m_252754_(), summonLimitField.m_252907_() - 9, color, false);
		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_cooldown_ticks", "Cooldown (tick)").getString(), cooldownTicksField.m_252754_(), cooldownTicksField.m_252907_() - 9, color, false);
		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_scale", "Scale").getString(), scaleField.m_252754_(), scaleField.m_252907_() - 9, color, false);
		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_max_hp", "Max HP").getString(), maxHealthField.m_252754_(), maxHealthField.m_252907_() - 9, color, false);

		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.light_prefix", "Emits light:").getString(), emitsLightButton.m_252754_(), emitsLightButton.m_252907_() - 8, color, false);
		// Only the lightweight button is null-checked, so every other control here must already
		// exist before the labels are drawn.
		if (renderLightweightButton != null) {
			g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.render_lightweight_prefix", "Lightweight render:").getString(), renderLightweightButton.m_252754_(), renderLightweightButton.m_252907_() - 8, color, false);
		}
	}

	private void drawAIMoveTabLabels(GuiGraphics g, float partialTicks) {
		int color = 0x404040;
		// Labels above the controls
		int offset = 14;
		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_move_speed", "Move speed").getString(), movementSpeedField.m_252754_(), movementSpeedField.m_252907_() - offset, color, false);
		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_knockback_strength", "Knockback strength").getString(), knockbackStrengthField.m_252754_(), knockbackStrengthField.m_252907_() - offset, color, false);
		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_front_yaw", "Front yaw").getString(), frontYawField.m_252754_(), frontYawField.m_252907_() - offset, color, false);
		// The seat field is optional, so its label is drawn only when the field exists.
		if (mountSeatCountField != null) {
			g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_mount_seat_count", "Mount seats").getString(), mountSeatCountField.m_252754_(), mountSeatCountField.m_252907_() - offset, color, false);
		}

		g.m_280056_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.knockback_prefix", "Knockback:").getString(), knockbackOnHitButton.m_252754_(), knockbackOnHitButton.m_252907_() - offset, color, false);

		renderFrontYawMiniPreview(g, partialTicks);
	}

	private void renderFrontYawMiniPreview(GuiGraphics g, float partialTicks) {
		if (currentTab != Tab.AI_MOVE) return;
		if (frontYawField == null || !frontYawField.f_93624_) return;

		UnitData data = getSelectedUnit();
		if (data == null) return;

		// 移動速度欄の幅に合わせてミニプレビューを配置する。
		if (movementSpeedField == null || !movementSpeedField.f_93624_) return;

		// Example: a 200 px speed field gives w = 170, centred with 15 px on each side. A narrower
		// field sets w to its own width.
		int w = Math.min(170, movementSpeedField.m_5711_());
		int x = movementSpeedField.m_252754_() + Math.max(0, (movementSpeedField.m_5711_() - w) / 2);
		// 入力欄の下にプレビューを置く（重なりを避ける）
		EditBox lastField = (mountSeatCountField != null) ? mountSeatCountField : frontYawField;
		int yBase = lastField.m_252907_() + lastField.m_93694_() + 10;
		int bottom = (guiTop + 270) - 16;
		int h = Math.min(92, bottom - yBase);
		// If less than 64 px fits above the bottom limit, the preview is skipped rather than
		// squeezed.
		if (h < 64) return;

		// mini preview panel (visual) surrounding the 3D view
		g.m_280509_(x - 2, yBase - 2, x + w + 2, yBase + h + 2, 0xFF3A3A3A);
		g.m_280509_(x, yBase, x + w, yBase + h, 0xFF0B0B0B);

		// Save global preview state
		int oldX = previewBoxX;
		int oldY = previewBoxY;
		int oldW = previewBoxW;
		int oldH = previewBoxH;
		float oldYaw = previewYawDeg;
		float oldPitch = previewPitchDeg;
		float oldZoom = previewZoom;
		float oldPanX = previewPanX;
		float oldPanY = previewPanY;

		// Apply mini preview box
		previewBoxX = x + 3;
		previewBoxY = yBase + 3;
		previewBoxW = w - 6;
		previewBoxH = h - 6;

		// Mini preview camera settings
		previewYawDeg = 0.0f;
		previewPitchDeg = 6.0f;
		previewZoom = 0.85f;
		previewPanX = 0.0f;
		previewPanY = 0.0f;

		// Scissor to keep the 3D render inside the mini box
		int miniBoxX = previewBoxX;
		int miniBoxY = previewBoxY;
		int miniBoxW = previewBoxW;
		int miniBoxH = previewBoxH;
		try {
			g.m_280588_(previewBoxX, previewBoxY, previewBoxX + previewBoxW, previewBoxY + previewBoxH);
			// The guide flag is restored in its own finally, before the clip region is released.
			boolean oldGuide = renderFrontYawGuideInPreview;
			renderFrontYawGuideInPreview = true;
			try {
				renderPreview3D(g, partialTicks);
			} finally {
				renderFrontYawGuideInPreview = oldGuide;
			}
		} finally {
			g.m_280618_();
			// Restore preview state
			previewBoxX = oldX;
			previewBoxY = oldY;
			previewBoxW = oldW;
			previewBoxH = oldH;
			previewYawDeg = oldYaw;
			previewPitchDeg = oldPitch;
			previewZoom = oldZoom;
			previewPanX = oldPanX;
			previewPanY = oldPanY;
		}

		// Overlay label
		String label = String.format("Front %.0f\u00b0", data.frontYaw);
		// The label is drawn black 1 px down and right, then white on top, to give a shadow over
		// the dark backing.
		int lx = miniBoxX + 6;
		int ly = miniBoxY + 6;
		int lw = this.f_96547_.m_92895_(label);
		g.m_280509_(lx - 2, ly - 2, lx + lw + 3, ly + this.f_96547_.f_92710_ + 2, 0xAA000000);
		g.m_280056_(this.f_96547_, label, lx + 1, ly + 1, 0xFF000000, false);
		g.m_280056_(this.f_96547_, label, lx, ly, 0xFFFFFFFF, false);
	}

	/**
	 * Returns true once a tooltip is drawn, so only one is shown per frame. The check order
	 * decides which tooltip wins where controls overlap.
	 */
	private boolean renderAIMoveTabTooltips(GuiGraphics g, int mouseX, int mouseY) {
		if (currentTab != Tab.AI_MOVE) return false;

		// This may be null. Only the seat-count tooltip reads it, and it checks for null first.
		UnitData d = getSelectedUnit();

		if (movementSpeedField != null && movementSpeedField.f_93624_ && movementSpeedField.m_5953_(mouseX, mouseY)) {
			Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_move_speed_1", "Movement speed (default 0.25).");
			Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_move_speed_2", "0.25 = normal, 0.5 = 2x, 0.125 = half.");
			Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_move_speed_3", "Too high can make movement look jittery near walls.");
			g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
			return true;
		}

		if (knockbackOnHitButton != null && knockbackOnHitButton.f_93624_ && knockbackOnHitButton.m_5953_(mouseX, mouseY)) {
			Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_knockback_on_hit_1", "Knockback when the unit gets hurt (not when it hits).");
			Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_knockback_on_hit_2", "Does not affect summon cost (current implementation).");
			g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
			return true;
		}

		if (knockbackStrengthField != null && knockbackStrengthField.f_93624_ && knockbackStrengthField.m_5953_(mouseX, mouseY)) {
			Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_knockback_strength_1", "Knockback strength when hurt (default 0.2).");
			Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_knockback_strength_2", "0 = almost none. Does not affect summon cost (current implementation).");
			g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
			return true;
		}

		if (frontYawField != null && frontYawField.f_93624_ && frontYawField.m_5953_(mouseX, mouseY)) {
			Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_front_yaw_1", "Mini preview shows the unit facing its movement direction (front).");
			Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_front_yaw_2", "Adjust frontYaw so the unit's face looks forward.");
			g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
			return true;
		}

		if (mountSeatCountField != null && mountSeatCountField.f_93624_ && mountSeatCountField.m_5953_(mouseX, mouseY)) {
			// Custom seats count as set only when the list is non-null and non-empty. When they
			// are set, an extra line is added after the translated text.
			boolean hasCustomSeats = (d != null && d.mountSeats != null && !d.mountSeats.isEmpty());
			Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_mount_seat_count", "How many players can ride at once (1-4). Disabled when custom seats are set.");
			if (hasCustomSeats) {
				g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), Component.m_237113_("(custom seats: ON)").m_7532_()), mouseX, mouseY);
			} else {
				g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
			}
			return true;
		}

		if (mountEnabledButton != null && mountEnabledButton.f_93624_ && mountEnabledButton.m_5953_(mouseX, mouseY)) {
			Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_mount_enabled_1", "Allows players to ride this unit.");
			Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_mount_enabled_2", "If enabled, mount extra cost may be added to summon cost.");
			g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
			return true;
		}

		if (mountAllowFloatButton != null && mountAllowFloatButton.f_93624_ && mountAllowFloatButton.m_5953_(mouseX, mouseY)) {
			Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_mount_allow_float_1", "Allows controlling FLOAT-type units while mounted.");
			Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_mount_allow_float_2", "If movementType=float and this is ON, mount extra cost is at least +30.");
			g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
			return true;
		}

		if (mountCombatAllowedButton != null && mountCombatAllowedButton.f_93624_ && mountCombatAllowedButton.m_5953_(mouseX, mouseY)) {
			Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_mount_combat_allowed_1", "If OFF, the unit will not keep combat targets while mounted.");
			Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_mount_combat_allowed_2", "Use this to prevent auto-attacks during riding.");
			g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
			return true;
		}

		return false;
	}
}
