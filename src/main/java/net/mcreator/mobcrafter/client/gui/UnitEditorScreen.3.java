package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen
{
	private int guiLeft;
	private int guiTop;
	private Button movementTypeButton;
	private Button mainArmButton;
	private Button knockbackOnHitButton;
	private Button mountEnabledButton;
	private Button mountAllowFloatButton;
	private Button mountCombatAllowedButton;
	private Button sharedButton;
	private Button publicEditableButton;

	private EditBox displayNameField;
	private EditBox factionField;
		private Button factionDropdownButton; // Faction 텍스트박스 우측에 붙는 드롭다운 버튼
		private final List<Button> factionPresetButtons = new ArrayList<>(); // 드롭다운 목록 버튼들
		private boolean factionDropdownOpen = false; // 드롭다운 열림 상태
	private EditBox behaviorField;
	private Button behaviorDropdownButton; // Behavior 텍스트박스 우측에 붙는 드롭다운 버튼
	private final List<Button> behaviorPresetButtons = new ArrayList<>(); // 드롭다운 목록 버튼들
	private boolean behaviorDropdownOpen = false; // 드롭다운 열림 상태
	private EditBox summonLimitField;
	private EditBox cooldownTicksField;
	private EditBox scaleField;
	private EditBox maxHealthField;
	private Button emitsLightButton;
	private Button renderLightweightButton;
	private EditBox movementSpeedField;
	private EditBox knockbackStrengthField;
	private EditBox frontYawField;
	private EditBox mountSeatCountField;


		private boolean knockbackOnHit = false;
		private boolean emitsLight = false;
		private boolean renderLightweight = false;
		private boolean mountEnabled = false;
		private boolean mountAllowFloat = false;
		/**
		 * This is the only toggle that defaults to true.
		 */
		private boolean mountCombatAllowed = true;
	private boolean shared = false;

	// 기본편집 탭 위젯 초기화
	private void initBasicTabFields() {
		int x1 = guiLeft + 20;
		int x2 = guiLeft + 260;
	int y = guiTop + 70;
		int h = 16;
		int step = 26;
			int stepRight = 24;
		int fieldW = 180;
		int dropdownBtnW = 18;
		int dropdownGap = 2;

		displayNameField = new EditBox(f_96547_, x1, y, fieldW, h, trOrEn("gui.mob_crafter.uniteditor.label_name", "Name"));
		m_142416_(displayNameField);
		y += step;

			// Faction: 좌측 입력창 + 우측 드롭다운 버튼
			factionField = new EditBox(f_96547_, x1, y, fieldW - dropdownBtnW - dropdownGap, h, trOrEn("gui.mob_crafter.uniteditor.label_faction", "Faction"));
			m_142416_(factionField);
			factionDropdownButton = Button.m_253074_(Component.m_237113_("▼"), b -> toggleFactionDropdown())
				.m_252987_(x1 + fieldW - dropdownBtnW, y, dropdownBtnW, h)
				.m_253136_();
			m_142416_(factionDropdownButton);
			// The preset list starts 2 px below the Faction field. With y = guiTop + 96 and h =
			// 16, it starts at guiTop + 114. Five 18 px rows run to guiTop + 204, so the open list
			// covers the Behavior field and the toggle rows below it.
			int factionDropdownTopY = y + h + 2;
			y += step;

			// Behavior: 좌측 입력창 + 우측 드롭다운 버튼
			behaviorField = new EditBox(f_96547_, x1, y, fieldW - dropdownBtnW - dropdownGap, h, trOrEn("gui.mob_crafter.uniteditor.label_behavior", "Behavior"));
			m_142416_(behaviorField);
			behaviorDropdownButton = Button.m_253074_(Component.m_237113_("▼"), b -> toggleBehaviorDropdown())
				.m_252987_(x1 + fieldW - dropdownBtnW, y, dropdownBtnW, h)
				.m_253136_();
			m_142416_(behaviorDropdownButton);
			// Behavior presets start at guiTop + 140 and run four rows to guiTop + 212, so they
			// overlap the toggle buttons underneath.
			int behaviorDropdownTopY = y + h + 2;
			y += step;

			sharedButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.shared_prefix", "Shared:", shared), b -> toggleShared())
				.m_252987_(x1, y, fieldW, 18).m_253136_();
			m_142416_(sharedButton);
			y += step;

			publicEditableButton = Button.m_253074_(publicEditLabel(), b -> togglePublicEditable())
				.m_252987_(x1, y, fieldW, 18).m_253136_();
			m_142416_(publicEditableButton);
			y += step;

			renderLightweightButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.render_lightweight_prefix", "Lightweight render:", renderLightweight), b -> toggleRenderLightweight())
				.m_252987_(x1, y, fieldW, 18).m_253136_();
			m_142416_(renderLightweightButton);

			// 기본편집 탭: 오른쪽 컬럼
		int y2 = guiTop + 64;
		movementTypeButton = Button.m_253074_(movementTypeLabel(), b -> toggleMovementType())
			.m_252987_(x2, y2, fieldW, 18).m_253136_();
		m_142416_(movementTypeButton);
			y2 += stepRight;

			mainArmButton = Button.m_253074_(mainArmLabel(), b -> toggleMainArm())
				.m_252987_(x2, y2, fieldW, 18).m_253136_();
			m_142416_(mainArmButton);
			y2 += stepRight;

			summonLimitField = new EditBox(f_96547_, x2, y2, fieldW, h, trOrEn("gui.mob_crafter.uniteditor.label_summon_limit", "Summon limit"));
			m_142416_(summonLimitField);
			y2 += stepRight;

			cooldownTicksField = new EditBox(f_96547_, x2, y2, fieldW, h, trOrEn("gui.mob_crafter.uniteditor.label_cooldown_ticks", "Cooldown (tick)"));
			m_142416_(cooldownTicksField);
			y2 += stepRight;

		scaleField = new EditBox(f_96547_, x2, y2, fieldW, h, trOrEn("gui.mob_crafter.uniteditor.label_scale", "Scale"));
		m_142416_(scaleField);
		y2 += stepRight;

		maxHealthField = new EditBox(f_96547_, x2, y2, fieldW, h, trOrEn("gui.mob_crafter.uniteditor.label_max_hp", "Max HP"));
		m_142416_(maxHealthField);
		y2 += stepRight;

			emitsLightButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.light_prefix", "Emits light:", emitsLight), b -> toggleEmitsLight())
				.m_252987_(x2, y2, fieldW, 18).m_253136_();
			m_142416_(emitsLightButton);

		// 드롭다운 상태 초기화
		factionPresetButtons.clear();
		behaviorPresetButtons.clear();
		factionDropdownOpen = false;
		behaviorDropdownOpen = false;
		// 오버레이용 프리셋 버튼은 기본적으로 비활성/비표시 상태로 추가 (렌더/클릭 제외)
		initFactionPresetButtons(x1, factionDropdownTopY, fieldW);
		initBehaviorPresetButtons(x1, behaviorDropdownTopY, fieldW);
	}

	// ===== 드롭다운 오버레이 유틸 =====
	private String shortenToWidth(String text, int maxWidthPx) {
		// A null text or a non-positive width both give an empty string.
		if (text == null) return "";
		String t = text;
		if (maxWidthPx <= 0) return "";
		if (this.f_96547_.m_92895_(t) <= maxWidthPx) return t;
		String ell = "...";
		// This drops one character at a time until the text plus "..." fits. Each try measures the
		// string again, so the cost grows with the text length.
		for (int limit = Math.max(0, t.length()); limit > 0; limit--) {
			String candidate = t.substring(0, limit) + ell;
			if (this.f_96547_.m_92895_(candidate) <= maxWidthPx)
				return candidate;
		}
		// This line runs only when even one character plus "..." is too wide. The result may then
		// be wider than maxWidthPx.
		return ell;
	}

	private void initFactionPresetButtons(int x, int topY, int width) {
		String[] presets = new String[]{"neutral", "friendly", "enemy", "hostile", "monster"};
		int rowH = 18;
		for (int i = 0; i < presets.length; i++) {
			final String value = presets[i];
			Button b = Button.m_253074_(
				Component.m_237115_("gui.mob_crafter.uniteditor.faction.preset." + value),
				btn -> selectFactionPreset(value))
				.m_252987_(x, topY + i * rowH, width, rowH)
				.m_253136_();
			// Both flags start false, so a preset row stays hidden and inactive while its dropdown
			// is closed.
			b.f_93624_ = false;
			b.f_93623_ = false;
			m_142416_(b);
			factionPresetButtons.add(b);
		}
	}

	private void toggleFactionDropdown() {
		// Faction 드롭다운을 열 때는 Behavior 드롭다운을 닫고, Faction 드롭다운을 토글
		if (!factionDropdownOpen) {
			setBehaviorDropdownOpen(false);
		}
		setFactionDropdownOpen(!factionDropdownOpen);
	}

	private void setFactionDropdownOpen(boolean open) {
		this.factionDropdownOpen = open;
		// 공통 가시성 업데이트
		updateTabVisibility();
	}

	private void selectFactionPreset(String value) {
		// The field may still be null if this runs before the basic tab is built.
		if (factionField != null) {
			// This writes the raw preset key, such as "enemy", rather than its translated label,
			// then closes the list.
			factionField.m_94144_(value);
		}
		setFactionDropdownOpen(false);
	}

	private boolean isMouseOverFactionDropdown(double mouseX, double mouseY) {
		if (!this.factionDropdownOpen || factionPresetButtons.isEmpty()) return false;
		// 간단한 바운딩 박스 계산
		Button first = factionPresetButtons.get(0);
		Button last = factionPresetButtons.get(factionPresetButtons.size() - 1);
		if (first == null || last == null) return false;
		int x = first.m_252754_();
		int y = first.m_252907_();
		int w = first.m_5711_();
		// The height spans from the first row's top to the last row's bottom. This assumes all
		// rows share the first row's x and width. Five 18 px rows give h = 90, and with 2 px
		// padding on each side the hit box is 94 px tall and width + 4 wide.
		int h = last.m_252907_() + last.m_93694_() - y;
		int pad = 2;
		return isInRect(mouseX, mouseY, new int[]{x - pad, y - pad, w + pad * 2, h + pad * 2});
	}

	// ===== Behavior 드롭다운 오버레이 유틸 =====
	private void initBehaviorPresetButtons(int x, int topY, int width) {
		String[] presets = new String[]{"passive", "battle", "aggressive", "betray"};
		int rowH = 18;
		for (int i = 0; i < presets.length; i++) {
			final String value = presets[i];
			Button b = Button.m_253074_(
				Component.m_237115_("gui.mob_crafter.uniteditor.behavior.preset." + value),
				btn -> selectBehaviorPreset(value))
				.m_252987_(x, topY + i * rowH, width, rowH)
				.m_253136_();
			b.f_93624_ = false;
			b.f_93623_ = false;
			m_142416_(b);
			behaviorPresetButtons.add(b);
		}
	}

	private void toggleBehaviorDropdown() {
		// Behavior 드롭다운을 열 때는 Faction 드롭다운을 닫고, Behavior 드롭다운을 토글
		if (!behaviorDropdownOpen) {
			setFactionDropdownOpen(false);
		}
		setBehaviorDropdownOpen(!behaviorDropdownOpen);
	}

	private void setBehaviorDropdownOpen(boolean open) {
		this.behaviorDropdownOpen = open;
		updateTabVisibility();
	}

	private void selectBehaviorPreset(String value) {
		if (behaviorField != null) {
			behaviorField.m_94144_(value);
		}
		setBehaviorDropdownOpen(false);
	}

	private boolean isMouseOverBehaviorDropdown(double mouseX, double mouseY) {
		if (!this.behaviorDropdownOpen || behaviorPresetButtons.isEmpty()) return false;
		Button first = behaviorPresetButtons.get(0);
		Button last = behaviorPresetButtons.get(behaviorPresetButtons.size() - 1);
		if (first == null || last == null) return false;
		int x = first.m_252754_();
		int y = first.m_252907_();
		int w = first.m_5711_();
		int h = last.m_252907_() + last.m_93694_() - y;
		int pad = 2;
		return isInRect(mouseX, mouseY, new int[]{x - pad, y - pad, w + pad * 2, h + pad * 2});
	}

	private void initAIMoveTabFields(){
		int x1 = guiLeft + 20;
		int x2 = guiLeft + 260;
			int y = guiTop + 72;
		int h = 16;
		int step = 30;

				movementSpeedField = new EditBox(f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_move_speed", "Move speed"));
		m_142416_(movementSpeedField);
		y += step;

				knockbackStrengthField = new EditBox(f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_knockback_strength", "Knockback strength"));
		m_142416_(knockbackStrengthField);
		y += step;

				frontYawField = new EditBox(f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_front_yaw", "Front yaw"));
				m_142416_(frontYawField);
				y += step;

				// 좌석 수: 한 자리 숫자만 입력 가능
				mountSeatCountField = new EditBox(f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_mount_seat_count", "Mount seats"));
				// Max length 1 plus the digit-only filter limits input to "0" through "9". An
				// empty string is accepted so the field can be cleared.
				mountSeatCountField.m_94199_(1);
				mountSeatCountField.m_94153_(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
				m_142416_(mountSeatCountField);

		// 이동 탭: 오른쪽 컬럼
		knockbackOnHitButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.knockback_prefix", "Knockback:", knockbackOnHit), b -> toggleKnockbackOnHit())
			.m_252987_(x2, guiTop + 72, 180, 18).m_253136_();
		m_142416_(knockbackOnHitButton);

				// y is reused here for the right column, restarting at guiTop + 96 with a 24 px
				// step instead of the left column's 30.
				y = guiTop + 96;
				mountEnabledButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.mount_prefix", "Mount:", mountEnabled), b -> toggleMountEnabled())
					.m_252987_(x2, y, 180, 18).m_253136_();
				m_142416_(mountEnabledButton);
				y += 24;

				mountAllowFloatButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.mount_allow_float_prefix", "Allow float mount:", mountAllowFloat), b -> toggleMountAllowFloat())
					.m_252987_(x2, y, 180, 18).m_253136_();
				m_142416_(mountAllowFloatButton);
				y += 24;

				mountCombatAllowedButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.mount_combat_prefix", "Combat while mounted:", mountCombatAllowed), b -> toggleMountCombatAllowed())
					.m_252987_(x2, y, 180, 18).m_253136_();
				m_142416_(mountCombatAllowedButton);
	}
}
