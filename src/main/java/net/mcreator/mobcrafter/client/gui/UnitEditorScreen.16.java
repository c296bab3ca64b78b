package net.mcreator.mobcrafter.client.gui;

import net.mcreator.mobcrafter.unit.ProjectileReferenceUtil;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {
	private enum Tab {
		BASIC, AI_MOVE, ATTACK, PREVIEW
	}

	// ====== GUI state ======
	private Tab currentTab = Tab.BASIC;

	private int guiLeft, guiTop;
	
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
	private EditBox projectileSpreadCountField;
	private EditBox projectileShootSoundField;
	private EditBox projectileShootSoundVolumeField;
	private EditBox projectileShootSoundPitchField;
	private EditBox impactEffectsExtraCostField;

 
	private boolean limbEditEnabled = false;
 
	private void drawAttackTabLabels(GuiGraphics g) {
		int color = 0x404040;
		g.m_280056_(f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_melee_range", "Melee range").getString(),
				this.meleeRangeField.m_252754_(), labelYFor(this.meleeRangeField.m_252907_()), color, false);
		g.m_280056_(f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_melee_damage", "Melee damage").getString(),
				this.meleeDamageField.m_252754_(), labelYFor(this.meleeDamageField.m_252907_()), color, false);
		g.m_280056_(f_96547_,
				trOrEn("gui.mob_crafter.uniteditor.label_melee_cooldown", "Melee cooldown (tick)").getString(),
				this.meleeCooldownField.m_252754_(), labelYFor(this.meleeCooldownField.m_252907_()), color, false);

		g.m_280056_(f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_ranged_range", "Ranged range").getString(),
				this.rangedRangeField.m_252754_(), labelYFor(this.rangedRangeField.m_252907_()), color, false);
		g.m_280056_(f_96547_,
				trOrEn("gui.mob_crafter.uniteditor.label_projectile_damage", "Projectile damage").getString(),
				this.projectileDamageField.m_252754_(), labelYFor(this.projectileDamageField.m_252907_()), color, false);
		g.m_280056_(f_96547_,
				trOrEn("gui.mob_crafter.uniteditor.label_ranged_cooldown", "Ranged cooldown (tick)").getString(),
				this.rangedCooldownField.m_252754_(), labelYFor(this.rangedCooldownField.m_252907_()), color, false);
		g.m_280056_(f_96547_,
				trOrEn("gui.mob_crafter.uniteditor.label_projectile_speed", "Projectile speed").getString(),
				this.projectileSpeedField.m_252754_(), labelYFor(this.projectileSpeedField.m_252907_()), color, false);
		g.m_280056_(f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_projectile_size", "Projectile size").getString(),
				this.projectileSizeField.m_252754_(), labelYFor(this.projectileSizeField.m_252907_()), color, false);
		g.m_280056_(f_96547_,
				trOrEn("gui.mob_crafter.uniteditor.label_projectile_spin", "Projectile spin (deg/tick)").getString(),
				this.projectileSpinYawField.m_252754_(), labelYFor(this.projectileSpinYawField.m_252907_()), color, false);
		g.m_280056_(f_96547_, trOrEn("gui.mob_crafter.unitref.category_label", "Folder").getString(),
				this.projectileCategoryButton.m_252754_(), labelYFor(this.projectileCategoryButton.m_252907_()), color, false);
		g.m_280056_(f_96547_, trOrEn("gui.mob_crafter.uniteditor.label_projectile_select", "Projectile").getString(),
				this.projectileSelectButton.m_252754_(), labelYFor(this.projectileSelectButton.m_252907_()), color, false);
		if (this.projectileSpreadCountField != null) {
			g.m_280056_(f_96547_,
					trOrEn("gui.mob_crafter.uniteditor.label_projectile_spread_count", "Spread shots").getString(),
					this.projectileSpreadCountField.m_252754_(), labelYFor(this.projectileSpreadCountField.m_252907_(), 2),
					color, false);
		}
		if (this.projectileShootSoundField != null && this.projectileShootSoundField.f_93624_) {
			g.m_280056_(f_96547_,
					trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound", "Shoot sound").getString(),
					this.projectileShootSoundField.m_252754_(), labelYFor(this.projectileShootSoundField.m_252907_()),
					color, false);
		}
		if (this.projectileShootSoundVolumeField != null && this.projectileShootSoundVolumeField.f_93624_) {
			g.m_280056_(f_96547_,
					trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_volume", "Volume").getString(),
					this.projectileShootSoundVolumeField.m_252754_(),
					labelYFor(this.projectileShootSoundVolumeField.m_252907_()), color, false);
		}
		if (this.projectileShootSoundPitchField != null && this.projectileShootSoundPitchField.f_93624_) {
			g.m_280056_(f_96547_,
					trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_pitch", "Pitch").getString(),
					this.projectileShootSoundPitchField.m_252754_(),
					labelYFor(this.projectileShootSoundPitchField.m_252907_()), color, false);
		}
 
		if (this.impactEffectsExtraCostField != null && this.impactEffectsExtraCostField.f_93624_) {
			g.m_280056_(f_96547_,
					trOrEn("gui.mob_crafter.uniteditor.impact.extra_cost", "Impact extra (0=auto)").getString(),
					this.impactEffectsExtraCostField.m_252754_(), labelYFor(this.impactEffectsExtraCostField.m_252907_()),
					color, false);
		}
	}

	/**
	 * Returns {x, y, width, height}. The box is always 68x68, and callers read only rect[2] as its
	 * side. Without the folder button it falls back to the origin.
	 */
	private int[] getAttackProjectilePreviewRect() {
		if (this.projectileCategoryButton == null)
			return new int[] { 0, 0, 68, 68 };

		// Math.max(0, 56) is always 56, so the preview sits 56 px right of the folder button and
		// 24 px below it.
		int previewX = projectileCategoryButton.m_252754_() + Math.max(0, 56);
		int previewY = projectileCategoryButton.m_252907_() + 24;
		return new int[] { previewX, previewY, 68, 68 };
	}

	private float getProjectilePreviewSpin(EditBox field, float fallback) {
		if (field == null)
			return fallback;
		// parseFloatOr takes the fallback first, so text that does not parse leaves the saved
		// value in place instead of zero.
		return parseFloatOr(fallback, field.m_94155_());
	}

	private void renderAttackProjectilePreview(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
		// The preview box is anchored to the folder button, so it is drawn only while that button
		// exists and its f_93624_ flag is set.
		if (currentTab != Tab.ATTACK || this.projectileCategoryButton == null || !this.projectileCategoryButton.f_93624_)
			return;

		int[] rect = getAttackProjectilePreviewRect();
		int x = rect[0];
		int y = rect[1];
		int size = rect[2];
		// The border is drawn 1 px outside the box and then covered by the inner fill, which
		// leaves a 1 px frame.
		g.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF555555);
		g.m_280509_(x, y, x + size, y + size, 0xFF181818);
		UnitReferenceOptions.Option option = getSelectedProjectileOption();
		if (option == null)
			return;
		// A missing option is swapped for a vanilla id. That id passes isVanillaProjectileId
		// below, so a missing reference shows the text card and never tries a 3D model.
		String effectiveId = option.missing ? "vanilla:small_fireball" : ProjectileReferenceUtil.normalizeProjectileId(option.id);
		// If normalising leaves nothing, the selected unit's own id is used instead.
		if (effectiveId.isEmpty()) {
			UnitData selected = getSelectedUnit();
			effectiveId = selected == null ? "" : ProjectileReferenceUtil.normalizeProjectileId(selected.id);
		}
		// Vanilla and empty ids have no unit data to render, so they get a two-line text card.
		if (effectiveId.isEmpty() || ProjectileReferenceUtil.isVanillaProjectileId(effectiveId)) {
			String line1 = option.missing
					? trOrEn("gui.mob_crafter.unitref.projectile_missing_fallback", "Flame").getString()
					: trOrEn("gui.mob_crafter.unitref.projectile_vanilla_preview", "Vanilla projectile").getString();
			// For a missing option the raw id is shown so the broken reference can be recognised.
			String line2 = option.missing ? option.id : UnitReferenceOptions.categoryLabel("__vanilla__");
			g.m_280137_(f_96547_, line1, x + size / 2, y + size / 2 - 8, 0xFFE0C070);
			// Trimming to size - 8 keeps a 4 px margin on each side of the 68 px box.
			g.m_280137_(f_96547_, shortenToWidth(line2, size - 8), x + size / 2, y + size / 2 + 4, 0xFFB0B0B0);
			return;
		}
		UnitData preview = getCurrentProjectilePreviewUnit();
		// A null preview means the unit is not available yet. The loading text is shown, and the
		// check runs again on the next frame.
		if (preview == null) {
			g.m_280137_(f_96547_, trOrEn("gui.mob_crafter.uniteditor.preview.loading", "Loading...").getString(), x + size / 2, y + size / 2 - 4, 0xFFB0B0B0);
			return;
		}
		UnitData selected = getSelectedUnit();
		// The spin fields override the saved unit values while being typed. With no unit selected,
		// the fallback is 0 deg/tick.
		float fallbackYaw = selected == null ? 0.0F : selected.projectileSpinYaw;
		float fallbackPitch = selected == null ? 0.0F : selected.projectileSpinPitch;
		float fallbackRoll = selected == null ? 0.0F : selected.projectileSpinRoll;
		float spinYaw = getProjectilePreviewSpin(this.projectileSpinYawField, fallbackYaw);
		float spinPitch = getProjectilePreviewSpin(this.projectileSpinPitchField, fallbackPitch);
		float spinRoll = getProjectilePreviewSpin(this.projectileSpinRollField, fallbackRoll);
		Minecraft mc = Minecraft.m_91087_();
		// Without a loaded world only partialTicks advances, so the orbit barely moves. Example:
		// game time 100 and partialTicks 0.5 give orbitYaw = 35 + 100.5 * 0.6 = 95.3.
		float worldTime = (mc == null || mc.f_91073_ == null) ? partialTicks : (mc.f_91073_.m_46467_() + partialTicks);
		float orbitYaw = 35.0F + worldTime * 0.60F;
		float travelPitch = -18.0F;
		// This call pairs with the one in finally. The finally keeps the pair balanced even if 3D
		// rendering throws.
		g.m_280588_(x, y, x + size, y + size);
		try {
			int renderY = y + 4;
			UnitEditorClient.renderProjectilePreview3D(g, x, renderY, size, preview, orbitYaw, travelPitch, spinYaw,
					spinPitch, spinRoll, partialTicks);
		} finally {
			g.m_280618_();
		}
	}

 
	/**
	 * Layout of a 480x270 panel: left column, 3D box, right column, bottom bar. The constants must
	 * match the three methods below. With guiLeft = guiTop = 0: contentTop 60, bottomY 214, h =
	 * 206 - 60 = 146, x = 152, w = 304 - 152 = 152.
	 */
	private int[] getPreviewBoxRect() {
		final int margin = 12;
		final int gap = 8;

		final int leftW = 132;
		final int rightW = 156;
		final int bottomH = 44;

		// 用高度下限避免三列区域过矮
		final int contentTop = guiTop + 60;
		final int contentBottom = guiTop + 270 - margin;
		final int bottomY = contentBottom - bottomH;
		// guiTop cancels out here, so h is always 146. The 90 floor only matters if the constants
		// change.
		final int h = Math.max(90, (bottomY - gap) - contentTop);

		final int leftX = guiLeft + margin;
		final int rightX = guiLeft + 480 - margin - rightW;
		final int x = leftX + leftW + gap;
		// The 120 width floor likewise applies only if the column widths grow past the panel.
		final int w = Math.max(120, (rightX - gap) - x);
		return new int[] { x, contentTop, w, h };
	}

	private int[] getPreviewLeftPanelRect() {
		final int margin = 12;
		final int gap = 8;
		final int leftW = 132;
		final int bottomH = 44;

		final int contentTop = guiTop + 60;
		final int contentBottom = guiTop + 270 - margin;
		final int bottomY = contentBottom - bottomH;
		final int h = Math.max(90, (bottomY - gap) - contentTop);

		final int x = guiLeft + margin;
		final int w = leftW;
		return new int[] { x, contentTop, w, h };
	}

	private int[] getPreviewRightPanelRect() {
		final int margin = 12;
		final int gap = 8;
		final int rightW = 156;
		final int bottomH = 44;

		final int contentTop = guiTop + 60;
		final int contentBottom = guiTop + 270 - margin;
		final int bottomY = contentBottom - bottomH;
		final int h = Math.max(90, (bottomY - gap) - contentTop);

		final int x = guiLeft + 480 - margin - rightW;
		final int y = contentTop;
		return new int[] { x, y, rightW, h };
	}

	/**
	 * The bar starts at bottomY, which leaves exactly the 8 px gap below the three columns.
	 */
	private int[] getPreviewBottomBarRect() {
		final int margin = 12;
		final int bottomH = 44;
		final int contentBottom = guiTop + 270 - margin;
		final int y = contentBottom - bottomH;
		final int x = guiLeft + margin;
		final int w = 480 - margin * 2;
		return new int[] { x, y, w, bottomH };
	}

	private boolean isInPreviewBox(double mouseX, double mouseY) {
		int[] r = getPreviewBoxRect();
		int x = r[0], y = r[1], w = r[2], h = r[3];
		// Right and bottom edges are exclusive, so adjacent regions never both claim a pixel.
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}


	private static boolean isInRect(double mouseX, double mouseY, int[] r) {
		int x = r[0], y = r[1], w = r[2], h = r[3];
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}

	private void drawWidgetCaption(GuiGraphics g, AbstractWidget w, String caption, int color) {
		if (w == null || !w.f_93624_)
			return;
		int x = w.m_252754_();
		int y = labelYFor(w.m_252907_());
		g.m_280056_(f_96547_, caption, x, y, color, false);
	}

	private static boolean isHovering(AbstractWidget w, int mx, int my) {
		if (w == null || !w.f_93624_)
			return false;
		// The same half-open test as isInRect. Hidden or null widgets never count as hovered.
		return mx >= w.m_252754_() && mx < w.m_252754_() + w.m_5711_() && my >= w.m_252907_()
				&& my < w.m_252907_() + w.m_93694_();
	}

	/**
	 * Returns null when nothing applies. The first match wins: the 3D box first, then the left
	 * panel, then the buttons in the order listed.
	 */
	private String getPreviewHoverHelp(int mx, int my) {
		if (currentTab != Tab.PREVIEW)
			return null;

		// 中间：3D 预览区
		if (isInPreviewBox(mx, my)) {
			return Component
					.m_237115_(limbEditEnabled ? "gui.mob_crafter.uniteditor.preview.hover.3d.edit_on"
							: "gui.mob_crafter.uniteditor.preview.hover.3d.edit_off")
					.getString();
		}

		// 左侧列表
		int[] left = getPreviewLeftPanelRect();
		// The left panel ends at x + 144, before the 3D box starts at x + 152, so the two regions
		// never overlap.
		if (isInRect(mx, my, left)) {
			// 若悬停在按钮上，仍优先显示对应按钮提示
			if (limbPartButton != null && isHovering(limbPartButton, mx, my))
				return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.left.part_cycle").getString();
			if (limbConnCapButton != null && isHovering(limbConnCapButton, mx, my))
				return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.left.conn_cap").getString();
			if (limbConnButton != null && isHovering(limbConnButton, mx, my))
				return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.left.connected").getString();

			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.left.limb_list").getString();
		}


		// 顶部按钮
		if (isHovering(previewResetViewButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.reset_view").getString();

		// 底部按钮区（注意顺序）
		if (isHovering(limbEditToggleButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.limb_edit").getString();
		if (isHovering(limbAxisButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.axis").getString();
		if (isHovering(limbWalkSwingButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.walk_swing").getString();
		if (isHovering(limbIdleSwingButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.idle_swing").getString();
		if (isHovering(limbIdleSpeedButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.idle_speed").getString();
		if (isHovering(limbWalkSpeedButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.walk_speed").getString();
		if (isHovering(limbMirrorButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.mirror").getString();

		if (isHovering(limbModeButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.mode").getString();
		if (isHovering(limbClearButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.clear").getString();
		if (isHovering(previewReloadDataButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.reload").getString();
		if (isHovering(limbSaveButton, mx, my))
			return Component.m_237115_("gui.mob_crafter.uniteditor.preview.hover.save").getString();
		return null;
	}

	/**
	 * Each edge is 1 px inside [x0, x1) x [y0, y1). The corners are painted twice.
	 */
	private static void drawOutline(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
		// top
		g.m_280509_(x0, y0, x1, y0 + 1, color);
		// bottom
		g.m_280509_(x0, y1 - 1, x1, y1, color);
		// left
		g.m_280509_(x0, y0, x0 + 1, y1, color);
		// right
		g.m_280509_(x1 - 1, y0, x1, y1, color);
	}

	private static void drawSolidSquare(GuiGraphics g, int x, int y, int size, int color) {
		g.m_280509_(x, y, x + size, y + size, color);
	}

	/**
	 * Each of these shapes fits a 3x3 cell whose top-left corner is (x, y).
	 */
	private static void drawTriangleRight(GuiGraphics g, int x, int y, int color) {
		// x:0..2, y:0..2
		g.m_280509_(x, y + 1, x + 1, y + 2, color);
		g.m_280509_(x + 1, y, x + 2, y + 3, color);
		g.m_280509_(x + 2, y + 1, x + 3, y + 2, color);
	}

	private static void drawTriangleLeft(GuiGraphics g, int x, int y, int color) {
		g.m_280509_(x + 2, y + 1, x + 3, y + 2, color);
		g.m_280509_(x + 1, y, x + 2, y + 3, color);
		g.m_280509_(x, y + 1, x + 1, y + 2, color);
	}

	private static void drawTriangleUp(GuiGraphics g, int x, int y, int color) {
		g.m_280509_(x + 1, y, x + 2, y + 1, color);
		g.m_280509_(x, y + 1, x + 3, y + 2, color);
		g.m_280509_(x + 1, y + 2, x + 2, y + 3, color);
	}

	private static void drawTriangleDown(GuiGraphics g, int x, int y, int color) {
		g.m_280509_(x + 1, y + 2, x + 2, y + 3, color);
		g.m_280509_(x, y + 1, x + 3, y + 2, color);
		g.m_280509_(x + 1, y, x + 2, y + 1, color);
	}

	/**
	 * Two shapes, offset by one pixel along the direction, make the head 4 px long. A diagonal (dx
	 * and dy both nonzero) draws both heads. When dx = dy = 0 nothing is drawn.
	 */
	private static void drawArrowHead8(GuiGraphics g, int ex, int ey, int dx, int dy, int color) {
		// 2D 箭头：用两个三角形叠加
		if (dx > 0) {
			drawTriangleRight(g, ex, ey - 2, color);
			drawTriangleRight(g, ex + 1, ey - 2, color);
		}
		if (dx < 0) {
			drawTriangleLeft(g, ex - 3, ey - 2, color);
			drawTriangleLeft(g, ex - 4, ey - 2, color);
		}
		if (dy > 0) {
			drawTriangleDown(g, ex - 2, ey, color);
			drawTriangleDown(g, ex - 2, ey + 1, color);
		}
		if (dy < 0) {
			drawTriangleUp(g, ex - 2, ey - 3, color);
			drawTriangleUp(g, ex - 2, ey - 4, color);
		}
	}

	/**
	 * Steps run along the longer axis, so consecutive points are at most 1 px apart and the line
	 * has no gaps. Integer division truncates toward zero. Example: (0,0) to (4,2) with r = 1
	 * stamps 3x3 squares at (0,0), (1,0), (2,1), (3,1), (4,2).
	 */
	private static void drawLineThick(GuiGraphics g, int x0, int y0, int x1, int y1, int r, int color) {
		// 2D 粗线：按整数步进生成像素块（r 像素半径）
		int dx = x1 - x0;
		int dy = y1 - y0;
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		// A zero-length line still draws one (2r+1)-sized square.
		if (steps <= 0) {
			g.m_280509_(x0 - r, y0 - r, x0 + r + 1, y0 + r + 1, color);
			return;
		}
		for (int i = 0; i <= steps; i++) {
			int x = x0 + (dx * i) / steps;
			int y = y0 + (dy * i) / steps;
			g.m_280509_(x - r, y - r, x + r + 1, y + r + 1, color);
		}
	}

 
}
