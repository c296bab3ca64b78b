package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * This screen is loaded only on the client distribution.
 */
@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {
	private enum PreviewOverlay {
		NONE, PROJECTILE_ORIGIN, SEAT_EDITOR
	}

	private int guiLeft;
	private int guiTop;

	// Common navigation and tab buttons
	private Button prevButton;
	private Button nextButton;
	private Button saveButton;
	private Button tabBasicButton;
	private Button tabAIMoveButton;
	private Button tabAttackButton;
	private Button tabPreviewButton;

	// Preview tab and limb editor buttons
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

	private boolean previewUseSideDock = false;

	// Preview overlay buttons
	private Button previewOverlayLaunchButton;
	private Button previewOverlaySeatsButton;

	// Launch offset edit box
	private EditBox previewLaunchXField;
	private EditBox previewLaunchYField;
	private EditBox previewLaunchZField;
	private Button previewLaunchSaveButton;
	private Button previewLaunchResetButton;

	// Seat editor
	private EditBox previewSeatXField;
	private EditBox previewSeatYField;
	private EditBox previewSeatZField;
	private EditBox previewSeatYawField;
	private Button previewSeatPrevButton;
	private Button previewSeatNextButton;
	private Button previewSeatAddButton;
	private Button previewSeatRemoveButton;
	private Button previewSeatsSaveButton;
	private Button previewSeatsResetButton;

	// Attack effects
	private final String[] impactTypes = new String[4];
	private final Button[] impactTypeButtons = new Button[4];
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

	private List<String> impactPotionEffectIdOptions = null;

	/**
	 * The text is built from the current flag on each call, so it has to be reapplied to the
	 * button after the flag changes.
	 */
	private Component impactBreakLabel(int slot) {
		String on = trOrEn("gui.mob_crafter.common.on", "ON").getString();
		String off = trOrEn("gui.mob_crafter.common.off", "OFF").getString();
		String prefix = trOrEn("gui.mob_crafter.uniteditor.impact.explosion.break", "Break").getString();
		return Component.m_237113_(prefix + ": " + (impactExplosionBreakBlocks[slot] ? on : off));
	}

	private Component impactFireLabel(int slot) {
		String on = trOrEn("gui.mob_crafter.common.on", "ON").getString();
		String off = trOrEn("gui.mob_crafter.common.off", "OFF").getString();
		String prefix = trOrEn("gui.mob_crafter.uniteditor.impact.explosion.fire", "Fire").getString();
		return Component.m_237113_(prefix + ": " + (impactExplosionCausesFire[slot] ? on : off));
	}

	/**
	 * Each slot shows only the widgets of its current type. NONE hides both the potion group and
	 * the explosion group.
	 */
	private void refreshImpactEffectsWidgetVisibility() {
		for (int i = 0; i < 4; i++) {
			String type = normalizeImpactType(impactTypes[i]);
			boolean potion = "POTION".equals(type);
			boolean explosion = "EXPLOSION".equals(type);

			setAttackWidgetForcedHidden(impactPotionIdFields[i], !potion);
			setAttackWidgetForcedHidden(impactPotionPickPrevButtons[i], !potion);
			setAttackWidgetForcedHidden(impactPotionPickButtons[i], !potion);
			setAttackWidgetForcedHidden(impactPotionDurationFields[i], !potion);
			setAttackWidgetForcedHidden(impactPotionAmplifierFields[i], !potion);

			setAttackWidgetForcedHidden(impactExplosionPowerFields[i], !explosion);
			setAttackWidgetForcedHidden(impactExplosionBreakButtons[i], !explosion);
			setAttackWidgetForcedHidden(impactExplosionFireButtons[i], !explosion);
		}
	}

	/**
	 * After normalization the cycle is NONE, POTION, EXPLOSION and back to NONE. Any other value
	 * also moves to NONE. The label and the widget visibility are refreshed so they match the new
	 * type.
	 */
	private void cycleImpactType(int slot) {
		String cur = normalizeImpactType(impactTypes[slot]);
		String next = switch (cur) {
			case "NONE" -> "POTION";
			case "POTION" -> "EXPLOSION";
			default -> "NONE";
		};
		impactTypes[slot] = next;
		if (impactTypeButtons[slot] != null) {
			impactTypeButtons[slot].m_93666_(impactTypeLabel(slot));
		}
		refreshImpactEffectsWidgetVisibility();
	}

	/**
	 * Built once and cached. Later calls return the same list, so effects registered after the
	 * first call are not offered. The ids are sorted as plain "namespace:path" strings.
	 */
	private List<String> getImpactPotionEffectIdOptions() {
		if (impactPotionEffectIdOptions != null)
			return impactPotionEffectIdOptions;
		ArrayList<String> ids = new ArrayList<>();
		// Collect all registered mob effect ids
		for (ResourceLocation key : BuiltInRegistries.f_256974_.m_6566_()) {
			if (key != null)
				ids.add(key.toString());
		}
		ids.sort(String::compareTo);
		impactPotionEffectIdOptions = ids;
		return impactPotionEffectIdOptions;
	}

	/**
	 * Both ends wrap. Forward from the last id lands on the first, and backward from the first
	 * lands on the last. An id not in the list is treated as sitting just before the first entry
	 * when going forward, so it lands on the first id. Going backward it is treated as the first
	 * entry, so it lands on the last id. Slots outside 0..3, a slot without an id field and an
	 * empty id list all leave the field unchanged.
	 */
	private void cyclePotionEffectId(int slot, boolean backwards) {
		if (slot < 0 || slot >= 4 || impactPotionIdFields[slot] == null)
			return;
		List<String> ids = getImpactPotionEffectIdOptions();
		if (ids == null || ids.isEmpty())
			return;
		String cur = normalizeMinecraftDefaultId(impactPotionIdFields[slot].m_94155_());
		int idx = ids.indexOf(cur);
		if (idx < 0)
			idx = backwards ? 0 : -1;
		int next = backwards ? idx - 1 : idx + 1;
		// Wrap-around: if at the end, return to the beginning; if at the start, return
		// to the end.
		next = ((next % ids.size()) + ids.size()) % ids.size();
		impactPotionIdFields[slot].m_94144_(compactIdForField(ids.get(next)));
		// The type button label is rebuilt after the id field changes.
		if (impactTypeButtons[slot] != null) {
			impactTypeButtons[slot].m_93666_(impactTypeLabel(slot));
		}
	}

	/**
	 * Each button is skipped while its field is null.
	 */
	private void renderCommonButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		if (prevButton != null)
			prevButton.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		if (nextButton != null)
			nextButton.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		if (saveButton != null)
			saveButton.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		if (tabBasicButton != null)
			tabBasicButton.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		if (tabAIMoveButton != null)
			tabAIMoveButton.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		if (tabAttackButton != null)
			tabAttackButton.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		if (tabPreviewButton != null)
			tabPreviewButton.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
	}

	private void initPreviewTabFields() {
		int[] left = getPreviewLeftPanelRect();
		int[] right = getPreviewRightPanelRect();
		int[] preview = getPreviewBoxRect();
		int[] bottom = getPreviewBottomBarRect();
		int[] dock = getPreviewSideDockRect();
		// Records which layout the buttons below were placed in.
		previewUseSideDock = dock != null;

		final int lx = left[0], ly = left[1], lw = left[2], lh = left[3];
		final int rx = right[0], ry = right[1], rw = right[2], rh = right[3];
		final int px = preview[0], py = preview[1], pw = preview[2];
		final int bx = bottom[0], by = bottom[1], bw = bottom[2], bh = bottom[3];

		final int pad = 6;
		final int row = 20;

		// 1. Reset View button in header
		previewResetViewButton = this
				.m_142416_(Button
						.m_253074_(trOrEn("gui.mob_crafter.uniteditor.preview.reset_view", "Reset view"),
								b -> resetPreviewView())
						.m_252987_(px + pw - 62, py + 4, 58, 18).m_253136_());

		// 2. Left Panel
		limbPartButton = null;

		// The connection buttons are anchored to the bottom of the left panel. capY is clamped so
		// the cap button never rises above the panel's top padding. Example: ly = 40, lh = 200
		// gives connY = 216 and capY = 194.
		int connY = ly + lh - 18 - pad;
		int capY = connY - 18 - 4;
		if (capY < ly + pad)
			capY = ly + pad;

		limbConnCapButton = Button.m_253074_(limbConnCapLabel(), b -> adjustLimbConnectedCap())
				.m_252987_(lx + pad, capY, lw - pad * 2, 18).m_253136_();
		m_142416_(limbConnCapButton);

		limbConnButton = Button.m_253074_(limbConnLabel(), b -> toggleLimbConnected())
				.m_252987_(lx + pad, connY, lw - pad * 2, 18).m_253136_();
		m_142416_(limbConnButton);

		// 3. Side dock if there is room, otherwise the right panel
		int cx, cy, cw, ch;
		if (dock != null) {
			cx = dock[0];
			cy = dock[1];
			cw = dock[2];
			ch = dock[3];
		} else {
			cx = rx;
			cy = ry;
			cw = rw;
			ch = rh;
		}

		int y = cy + 16 + 6;
		limbEditToggleButton = Button.m_253074_(limbEditLabel(), b -> toggleLimbEdit())
				.m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
		m_142416_(limbEditToggleButton);
		y += row + 8;

		limbAxisButton = Button.m_253074_(limbAxisLabel(), b -> cycleLimbAxis())
				.m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
		m_142416_(limbAxisButton);
		y += row;

		limbWalkSwingButton = Button.m_253074_(limbWalkSwingLabel(), b -> adjustLimbWalkSwing())
				.m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
		m_142416_(limbWalkSwingButton);
		y += row;

		limbIdleSwingButton = Button.m_253074_(limbIdleSwingLabel(), b -> adjustLimbIdleSwing())
				.m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
		m_142416_(limbIdleSwingButton);
		y += row;

		limbIdleSpeedButton = Button.m_253074_(limbIdleSpeedLabel(), b -> adjustLimbIdleSpeed())
				.m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
		m_142416_(limbIdleSpeedButton);
		y += row;

		limbWalkSpeedButton = Button.m_253074_(limbWalkSpeedLabel(), b -> adjustLimbWalkSpeed())
				.m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
		m_142416_(limbWalkSpeedButton);
		y += row + 6;

		limbMirrorButton = Button.m_253074_(trOrEn("gui.mob_crafter.uniteditor.limb.mirror", "Mirror L\u00e2\u2020\u2019R"),
				b -> mirrorSelectedLimbToRight()).m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
		m_142416_(limbMirrorButton);
		y += row + 6;

		// In the dock every button stacks downward from the top. In the right panel the management
		// buttons are instead anchored above a bottom-aligned save button.
		if (dock != null) {
			limbModeButton = Button.m_253074_(limbModeLabel(), b -> toggleLimbMode())
					.m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
			m_142416_(limbModeButton);
			y += row;

			limbClearButton = Button
					.m_253074_(trOrEn("gui.mob_crafter.uniteditor.limb.clear", "Clear"), b -> clearSelectedLimb())
					.m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
			m_142416_(limbClearButton);
			y += row;

			previewReloadDataButton = Button
					.m_253074_(trOrEn("gui.mob_crafter.uniteditor.preview.reload", "Reload"),
							b -> reloadSelectedUnitData())
					.m_252987_(cx + pad, y, cw - pad * 2, 18).m_253136_();
			m_142416_(previewReloadDataButton);
			y += row + 6;

			limbSaveButton = Button
					.m_253074_(trOrEn("gui.mob_crafter.uniteditor.limb.save", "Save limbs"),
							b -> saveLimbsToServer())
					.m_252987_(cx + pad, y, cw - pad * 2, 20).m_253136_();
			m_142416_(limbSaveButton);
		} else {
			int saveH = 20;
			int saveY = cy + ch - saveH - 8;
			// This leaves room for three 20-pixel rows plus a 10-pixel gap above the save button.
			// Example: cy = 30, ch = 240 gives saveY = 242 and mgmtY = 172.
			int mgmtY = saveY - row * 3 - 10;

			limbModeButton = Button.m_253074_(limbModeLabel(), b -> toggleLimbMode())
					.m_252987_(cx + pad, mgmtY, cw - pad * 2, 18).m_253136_();
			m_142416_(limbModeButton);

			limbClearButton = Button
					.m_253074_(trOrEn("gui.mob_crafter.uniteditor.limb.clear", "Clear"), b -> clearSelectedLimb())
					.m_252987_(cx + pad, mgmtY + row, cw - pad * 2, 18).m_253136_();
			m_142416_(limbClearButton);

			previewReloadDataButton = Button
					.m_253074_(trOrEn("gui.mob_crafter.uniteditor.preview.reload", "Reload"),
							b -> reloadSelectedUnitData())
					.m_252987_(cx + pad, mgmtY + row * 2, cw - pad * 2, 18).m_253136_();
			m_142416_(previewReloadDataButton);

			limbSaveButton = Button
					.m_253074_(trOrEn("gui.mob_crafter.uniteditor.limb.save", "Save limbs"),
							b -> saveLimbsToServer())
					.m_252987_(cx + pad, saveY, cw - pad * 2, saveH).m_253136_();
			m_142416_(limbSaveButton);
		}

		// Overlay mode toggle buttons in header
		getPreviewRightPanelRect();
		int[] pr = getPreviewBoxRect();
		int btnW = 56, btnH = 14;
		// Both buttons sit right-aligned in the header. The Launch button ends 4 pixels short of
		// the Seats button's right offset, which leaves a 2-pixel gap between them.
		int top = pr[1] + 4 + 18 + 2; // just below Reset View button (y+4, h=18, +2 gap)
		previewOverlayLaunchButton = Button
				.m_253074_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.launch_short", "Launch"),
						b -> togglePreviewOverlay(PreviewOverlay.PROJECTILE_ORIGIN))
				.m_252987_(pr[0] + pr[2] - btnW * 2 - 4, top, btnW, btnH).m_253136_();
		m_142416_(previewOverlayLaunchButton);
		previewOverlaySeatsButton = Button
				.m_253074_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.seats_short", "Seats"),
						b -> togglePreviewOverlay(PreviewOverlay.SEAT_EDITOR))
				.m_252987_(pr[0] + pr[2] - btnW - 2, top, btnW, btnH).m_253136_();
		m_142416_(previewOverlaySeatsButton);

		// Launch offset fields in bottom bar, hidden initially
		int[] bot = getPreviewBottomBarRect();
		int fieldW = 42, fieldH = 18, lpad = 6;
		int baseX = bot[0] + lpad + 22;
		int fy = bot[1] + (bot[3] - fieldH) / 2;

		// The launch offset widgets share the bottom bar with the seat widgets. They are all
		// created hidden, each limited to 10 characters and started at "0.0". Fields step by
		// fieldW + 2, so the save button starts at baseX + 134.
		previewLaunchXField = new EditBox(this.f_96547_, baseX, fy, fieldW, fieldH, Component.m_237115_("gui.mob_crafter.uniteditor.preview.launch.x"));
		previewLaunchXField.m_94199_(10);
		previewLaunchXField.m_94144_("0.0");
		previewLaunchXField.f_93624_ = false;
		this.m_142416_(previewLaunchXField);

		previewLaunchYField = new EditBox(this.f_96547_, baseX + fieldW + 2, fy, fieldW, fieldH, Component.m_237115_("gui.mob_crafter.uniteditor.preview.launch.y"));
		previewLaunchYField.m_94199_(10);
		previewLaunchYField.m_94144_("0.0");
		previewLaunchYField.f_93624_ = false;
		this.m_142416_(previewLaunchYField);

		previewLaunchZField = new EditBox(this.f_96547_, baseX + (fieldW + 2) * 2, fy, fieldW, fieldH, Component.m_237115_("gui.mob_crafter.uniteditor.preview.launch.z"));
		previewLaunchZField.m_94199_(10);
		previewLaunchZField.m_94144_("0.0");
		previewLaunchZField.f_93624_ = false;
		this.m_142416_(previewLaunchZField);

		int saveX = baseX + (fieldW + 2) * 3 + 2;
		previewLaunchSaveButton = Button
				.m_253074_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.save", "Save"), b -> saveLaunchOffsetToServer())
				.m_252987_(saveX, fy, 44, fieldH).m_253136_();
		previewLaunchSaveButton.f_93624_ = false;
		this.m_142416_(previewLaunchSaveButton);

		previewLaunchResetButton = Button
				.m_253074_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.reset", "Reset"), b -> resetLaunchOffset())
				.m_252987_(saveX + 46, fy, 40, fieldH).m_253136_();
		previewLaunchResetButton.f_93624_ = false;
		this.m_142416_(previewLaunchResetButton);

		// Seat editor controls in bottom bar, hidden initially
		int[] bot1 = getPreviewBottomBarRect();
		int fieldW1 = 38, fieldH1 = 18, lpad1 = 6;
		// The 52-pixel offset reserves space for the two 16-wide seat navigation buttons. They sit
		// at +8 and +25 from the bar's left edge, so they end at +41, before the first field at
		// +58.
		int baseX1 = bot1[0] + lpad1 + 52;
		int fy1 = bot1[1] + (bot1[3] - fieldH1) / 2;
		int navW = 16;

		previewSeatPrevButton = Button.m_253074_(Component.m_237113_("\u00e2\u2014\u201e"), b -> navigateSeat(-1))
				.m_252987_(bot1[0] + lpad1 + 2, fy1, navW, fieldH1).m_253136_();
		previewSeatPrevButton.f_93624_ = false;
		this.m_142416_(previewSeatPrevButton);

		previewSeatNextButton = Button.m_253074_(Component.m_237113_("\u00e2\u2013\u00ba"), b -> navigateSeat(1))
				.m_252987_(bot1[0] + lpad1 + 2 + navW + 1, fy1, navW, fieldH1).m_253136_();
		previewSeatNextButton.f_93624_ = false;
		this.m_142416_(previewSeatNextButton);

		previewSeatXField = new EditBox(this.f_96547_, baseX1, fy1, fieldW1, fieldH1, Component.m_237115_("gui.mob_crafter.uniteditor.preview.seat.x"));
		previewSeatXField.m_94199_(10);
		previewSeatXField.m_94144_("0.0");
		previewSeatXField.f_93624_ = false;
		this.m_142416_(previewSeatXField);

		previewSeatYField = new EditBox(this.f_96547_, baseX1 + fieldW1 + 2, fy1, fieldW1, fieldH1, Component.m_237115_("gui.mob_crafter.uniteditor.preview.seat.y"));
		previewSeatYField.m_94199_(10);
		previewSeatYField.m_94144_("0.0");
		previewSeatYField.f_93624_ = false;
		this.m_142416_(previewSeatYField);

		previewSeatZField = new EditBox(this.f_96547_, baseX1 + (fieldW1 + 2) * 2, fy1, fieldW1, fieldH1, Component.m_237115_("gui.mob_crafter.uniteditor.preview.seat.z"));
		previewSeatZField.m_94199_(10);
		previewSeatZField.m_94144_("0.0");
		previewSeatZField.f_93624_ = false;
		this.m_142416_(previewSeatZField);

		previewSeatYawField = new EditBox(this.f_96547_, baseX1 + (fieldW1 + 2) * 3, fy1, fieldW1, fieldH1, Component.m_237115_("gui.mob_crafter.uniteditor.preview.seat.yaw"));
		previewSeatYawField.m_94199_(10);
		previewSeatYawField.m_94144_("0.0");
		previewSeatYawField.f_93624_ = false;
		this.m_142416_(previewSeatYawField);

		// Four 38-wide fields with 2-pixel gaps end 160 past baseX1. Add, remove, save and reset
		// then follow at offsets 0, 18, 36 and 82, each leaving a 2-pixel gap.
		int afterFields = baseX1 + (fieldW1 + 2) * 4 + 2;

		previewSeatAddButton = Button.m_253074_(Component.m_237113_("+"), b -> addSeat())
				.m_252987_(afterFields, fy1, 16, fieldH1).m_253136_();
		previewSeatAddButton.f_93624_ = false;
		this.m_142416_(previewSeatAddButton);

		previewSeatRemoveButton = Button.m_253074_(Component.m_237113_("-"), b -> removeSeat())
				.m_252987_(afterFields + 18, fy1, 16, fieldH1).m_253136_();
		previewSeatRemoveButton.f_93624_ = false;
		this.m_142416_(previewSeatRemoveButton);

		previewSeatsSaveButton = Button
				.m_253074_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.save", "Save"), b -> saveSeatsToServer())
				.m_252987_(afterFields + 36, fy1, 44, fieldH1).m_253136_();
		previewSeatsSaveButton.f_93624_ = false;
		this.m_142416_(previewSeatsSaveButton);

		previewSeatsResetButton = Button.m_253074_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.reset_all", "Reset All"), b -> resetSeats())
				.m_252987_(afterFields + 82, fy1, 48, fieldH1).m_253136_();
		previewSeatsResetButton.f_93624_ = false;
		this.m_142416_(previewSeatsResetButton);
	}

	/**
	 * Returns null when fewer than 110 pixels remain to the right of the 480-wide panel after the
	 * 8 gap and 12 margin. The caller then uses the right panel instead. Example: width 854 and
	 * guiLeft 100 give x = 588 and available = 254, so the dock is 170 wide.
	 */
	private int[] getPreviewSideDockRect() {
		int gap = 8;
		int margin = 12;

		int x = guiLeft + 480 + gap;
		int available = f_96543_ - x - margin;
		if (available < 110) {
			return null;
		}

		int dockW = Math.min(170, available);
		int top = guiTop + margin;
		int bottom = guiTop + 270 - margin;
		// top and bottom are both fixed offsets from guiTop, so this height is 258 - 12 = 246 for
		// any screen size.
		int h = Math.max(90, bottom - top);
		return new int[] { x, top, dockW, h };
	}

}
