package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only screen for the strategy document. The reference picker overlay takes input ahead of
 * the normal widgets, and tooltip text is cached per language.
 */
@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {

	private final List<Button> squadButtons = new ArrayList<>();

	// Tabs
	private Button tabCombat;
	private Button tabSupport;
	private Button tabUtility;

	// Perks (1行=1perk)
	private final List<Button> perkButtons = new ArrayList<>();

	private Button buyButton;
	private Button closeButton;

	private Button recallButton;

	private Button statHpButton;
	private Button statMeleeButton;
	private Button statRangedButton;
	private Button statSpeedButton;

	// ===== 遠距離攻撃：2ページ構成 =====
	private Button saveRangedButton;
	// ページ切替ボタン
	private Button rangedCorePageButton;
	private Button rangedProjectilePageButton;
	// 遠距離攻撃スロット切替
	private Button rangedPrimarySlotButton;
	private Button rangedSecondarySlotButton;
	private Button rangedTertiarySlotButton;

	private Button rangedModeButton;
	private Button rangedShotCountButton;
	private Button rangedCooldownPercentButton;
	private Button rangedDelayButton;
	private Button rangedDamagePercentButton;
	private Button rangedShotIntervalButton;

	// リーダー遠距離攻撃のreference
	private Button rangedReferencePickButton;
	/**
	 * One overlay instance is reused. rangedReferencePickerOpen decides whether it takes input or
	 * hides tooltips.
	 */
	private final UnitReferencePickerOverlay rangedReferencePickerOverlay = new UnitReferencePickerOverlay();
	private boolean rangedReferencePickerOpen = false;


	private Button rangedRangeButton;
	private Button rangedProjectileSpeedButton;
	// 投射物攻撃サイズ
	private Button rangedProjectileSizeButton;

	// 射撃音設定
	private Button rangedSoundVolumeButton;
	private Button rangedSoundPitchButton;
	private Button rangedLaunchPresetButton;
	private Button rangedSpinPresetButton;
	// 射撃音picker
	private Button rangedSoundPrevButton;
	private Button rangedSoundPickButton;
	private Button rangedSoundNextButton;
	private Button rangedSoundTestButton;

	// ===== Sub tabs =====
	private Button subTabLeader;
	private Button subTabAbility;
	private Button subTabRanged;

	private enum RangedTooltipKey {
		PAGE_CORE,
		PAGE_PROJECTILE,
		MODE,
		COUNT,
		COOLDOWN,
		DELAY,
		INTERVAL,
		DAMAGE,
		REFERENCE,
		RANGE,
		SPEED,
		SIZE,
		SOUND_ID,
		SOUND_VOLUME,
		SOUND_PITCH,
		LAUNCH,
		SPIN
	}
	// ===== Ability (4 slots) =====
	private final Button[] abilityTriggerBtns = new Button[4];
	private final Button[] abilityEffectBtns = new Button[4];
	private final Button[] abilityTriggerValueBtns = new Button[4];
	private final Button[] abilityCooldownBtns = new Button[4];
	private final Button[] summonPickButtons = new Button[4];
	private final Button[] summonCountButtons = new Button[4];
	private Button saveAbilityButton;

	/**
	 * "__primary__" is the default picker category. The same key is restored when a null category
	 * is selected.
	 */
	private String rangedReferencePickerCategory = "__primary__";
	private List<Component> primaryRangedTooltipCache = List.of();
	private List<FormattedCharSequence> recallHintTooltipCache = List.of();
	private String recallHintTooltipLanguage = "";
	private final Map<String, List<Component>> perkTooltipCache = new HashMap<>();
	private String perkTooltipCacheLanguage = "";

	// Local, GUI-only status feedback.
	private Component localStatusMessage = null;
	private long localStatusMessageUntilMs = 0L;

	/**
	 * Puts back each widget's saved f_93624_ value. A null or empty map does nothing.
	 */
	private void restoreHiddenReferencePickerWidgets(Map<AbstractWidget, Boolean> hiddenWidgets) {
		if (hiddenWidgets == null || hiddenWidgets.isEmpty())
			return;
		for (Map.Entry<AbstractWidget, Boolean> entry : hiddenWidgets.entrySet()) {
			entry.getKey().f_93624_ = entry.getValue();
		}
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (rangedReferencePickerOpen) {
			// The overlay is synced before it handles the click, so hit testing uses the current
			// layout and data.
			syncRangedReferencePickerOverlay();
			if (rangedReferencePickerOverlay.mouseClicked(mouseX, mouseY, button,
					new UnitReferencePickerOverlay.Listener() {
						@Override
						public void onOptionSelected(UnitReferenceOptions.Option option) {
							applyRangedReferenceOption(option);
						}

						@Override
						public void onCategorySelected(String categoryKey) {
							// A null category falls back to "__primary__", the same key the field
							// starts with, so the picker always has a category to show.
							rangedReferencePickerCategory = categoryKey == null ? "__primary__" : categoryKey;
						}
					}))
				return true;
			// Clicking another part of the list keeps the picker open. Clicking outside the
			// picker closes
			// it, except when the click is the button that opened it.
			if (rangedReferencePickerOverlay.contains(mouseX, mouseY))
				return true;
			boolean onPickerButton = rangedReferencePickButton != null
					&& rangedReferencePickButton.m_5953_(mouseX, mouseY);
			if (!onPickerButton) {
				setRangedReferencePickerOpen(false);
				return true;
			}
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// Scroll, drag and release go to the overlay only while it is open. Otherwise, or if the
		// overlay does not handle the event, normal screen handling applies.
		if (rangedReferencePickerOpen && rangedReferencePickerOverlay.mouseScrolled(mouseX, mouseY, delta))
			return true;
		return super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (rangedReferencePickerOpen && rangedReferencePickerOverlay.mouseDragged(mouseX, mouseY, button))
			return true;
		return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (rangedReferencePickerOpen && rangedReferencePickerOverlay.mouseReleased(mouseX, mouseY, button))
			return true;
		return super.m_6348_(mouseX, mouseY, button);
	}

	/**
	 * Each Component becomes exactly one unwrapped line. Nothing is drawn for a null widget, a
	 * widget whose f_93624_ is false, or a widget the pointer is not over.
	 */
	private void renderTooltipIfHovered(GuiGraphics gg, int mouseX, int mouseY, AbstractWidget widget, Component... lines) {
		if (widget == null || lines == null || lines.length == 0)
			return;
		if (!widget.f_93624_)
			return;
		if (!widget.m_5953_(mouseX, mouseY))
			return;

		java.util.List<FormattedCharSequence> seq = Arrays.stream(lines)
				.map(Component::m_7532_)
				.toList();
		gg.m_280245_(this.f_96547_, seq, mouseX, mouseY);
	}

	/**
	 * Each line is wrapped to wrapWidth. Null lines are skipped, and if nothing is left, no
	 * tooltip is drawn.
	 */
	private void renderWrappedTooltipIfHovered(GuiGraphics gg, int mouseX, int mouseY, AbstractWidget widget,
			List<Component> lines, int wrapWidth) {
		if (widget == null || lines == null || lines.isEmpty())
			return;
		if (!widget.f_93624_)
			return;
		if (!widget.m_5953_(mouseX, mouseY))
			return;

		java.util.List<FormattedCharSequence> seq = new ArrayList<>();
		for (Component line : lines) {
			if (line == null)
				continue;
			seq.addAll(this.f_96547_.m_92923_(line, wrapWidth));
		}
		if (!seq.isEmpty())
			gg.m_280245_(this.f_96547_, seq, mouseX, mouseY);
	}

	private void renderStrategyDocumentTooltips(GuiGraphics gg, int mouseX, int mouseY) {
		// No tooltips are drawn while the pointer is over the open picker, so tooltips of widgets
		// hidden beneath it cannot paint over the list.
		if (rangedReferencePickerOpen && rangedReferencePickerOverlay.contains(mouseX, mouseY))
			return;

		// Squad and perk tooltips return right after drawing, so nothing checked later can draw in
		// the same frame. The other calls do not return, so overlapping widgets could each draw a
		// tooltip.
		for (Button b : squadButtons) {
			if (b == null || !b.f_93624_)
				continue;
			if (b.m_5953_(mouseX, mouseY)) {
				gg.m_280245_(this.f_96547_, java.util.List.of(
						Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_squad_1").m_7532_(),
						Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_squad_2").m_7532_()), mouseX,
						mouseY);
				return;
			}
		}

		renderTooltipIfHovered(gg, mouseX, mouseY, tabCombat,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_tab_combat_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_tab_combat_2"));
		renderTooltipIfHovered(gg, mouseX, mouseY, tabSupport,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_tab_support_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_tab_support_2"));
		renderTooltipIfHovered(gg, mouseX, mouseY, tabUtility,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_tab_utility_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_tab_utility_2"));

		renderTooltipIfHovered(gg, mouseX, mouseY, subTabLeader,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_subtab_leader_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_subtab_leader_2"));
		renderTooltipIfHovered(gg, mouseX, mouseY, subTabAbility,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_subtab_ability_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_subtab_ability_2"));
		renderTooltipIfHovered(gg, mouseX, mouseY, subTabRanged,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_subtab_ranged_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_subtab_ranged_2"));

		// Button index i is matched to getVisiblePerk(i), so perkButtons must stay in the same
		// order as the visible perk list. A null perk gives an empty list, and nothing is drawn.
		for (int i = 0; i < perkButtons.size(); i++) {
			Button b = perkButtons.get(i);
			if (b == null || !b.f_93624_)
				continue;
			if (b.m_5953_(mouseX, mouseY)) {
				renderWrappedTooltipIfHovered(
						gg, mouseX, mouseY, b,
						getCachedPerkTooltipLines(getVisiblePerk(i)), 220);
				return;
			}
		}

		renderTooltipIfHovered(gg, mouseX, mouseY, statHpButton,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_stat_hp_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_stat_hp_2"));
		renderTooltipIfHovered(gg, mouseX, mouseY, statMeleeButton,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_stat_melee_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_stat_melee_2"));
		renderTooltipIfHovered(gg, mouseX, mouseY, statRangedButton,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_stat_ranged_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_stat_ranged_2"));
		renderTooltipIfHovered(gg, mouseX, mouseY, statSpeedButton,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_stat_speed_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_stat_speed_2"));

		renderTooltipIfHovered(gg, mouseX, mouseY, buyButton,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_buy_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_buy_2"));

		renderTooltipIfHovered(gg, mouseX, mouseY, closeButton,
				Component.m_237115_("gui.mob_crafter.tooltip.close_1"));
		renderTooltipIfHovered(gg, mouseX, mouseY, recallButton,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_recall_1"),
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_recall_2"));

		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, saveRangedButton,
				List.of(
						Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_save_1"),
						Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_save_2")),
				220);
		// While the cache is empty, the primary slot tooltip is rebuilt from the current leader
		// data on every frame.
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedPrimarySlotButton,
				primaryRangedTooltipCache.isEmpty() ? buildPrimaryRangedTooltipLines(getCurrentLeaderUnitData()) : primaryRangedTooltipCache,
				220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedSecondarySlotButton,
				getCachedRangedTooltip(LeaderExtraRangedAttackConfig.Slot.SECONDARY), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedTertiarySlotButton,
				getCachedRangedTooltip(LeaderExtraRangedAttackConfig.Slot.TERTIARY), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedCorePageButton,
				getCachedRangedControlTooltip(RangedTooltipKey.PAGE_CORE), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedProjectilePageButton,
				getCachedRangedControlTooltip(RangedTooltipKey.PAGE_PROJECTILE), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedModeButton,
				getCachedRangedControlTooltip(RangedTooltipKey.MODE), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedShotCountButton,
				getCachedRangedControlTooltip(RangedTooltipKey.COUNT), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedCooldownPercentButton,
				getCachedRangedControlTooltip(RangedTooltipKey.COOLDOWN), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedDelayButton,
				getCachedRangedControlTooltip(RangedTooltipKey.DELAY), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedShotIntervalButton,
				getCachedRangedControlTooltip(RangedTooltipKey.INTERVAL), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedDamagePercentButton,
				getCachedRangedControlTooltip(RangedTooltipKey.DAMAGE), 220);
		final List<Component> rangedReferenceTooltip =
				getCachedRangedControlTooltip(RangedTooltipKey.REFERENCE);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedReferencePickButton,
				rangedReferenceTooltip, 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedRangeButton,
				getCachedRangedControlTooltip(RangedTooltipKey.RANGE), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedProjectileSpeedButton,
				getCachedRangedControlTooltip(RangedTooltipKey.SPEED), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedProjectileSizeButton,
				getCachedRangedControlTooltip(RangedTooltipKey.SIZE), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedSoundPickButton,
				getCachedRangedControlTooltip(RangedTooltipKey.SOUND_ID), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedSoundPrevButton,
				getCachedRangedControlTooltip(RangedTooltipKey.SOUND_ID), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedSoundNextButton,
				getCachedRangedControlTooltip(RangedTooltipKey.SOUND_ID), 220);
		renderTooltipIfHovered(gg, mouseX, mouseY, rangedSoundTestButton,
				trOrEn("gui.mob_crafter.uniteditor.tooltip_sound_test_1", "Play the selected sound locally."),
				trOrEn("gui.mob_crafter.uniteditor.tooltip_sound_test_2", "The current volume and pitch are used."));
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedSoundVolumeButton,
				getCachedRangedControlTooltip(RangedTooltipKey.SOUND_VOLUME), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedSoundPitchButton,
				getCachedRangedControlTooltip(RangedTooltipKey.SOUND_PITCH), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedLaunchPresetButton,
				getCachedRangedControlTooltip(RangedTooltipKey.LAUNCH), 220);
		renderWrappedTooltipIfHovered(gg, mouseX, mouseY, rangedSpinPresetButton,
				getCachedRangedControlTooltip(RangedTooltipKey.SPIN), 220);

		renderTooltipIfHovered(gg, mouseX, mouseY, saveAbilityButton,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ability_save_1"));
		// All four slots build or fetch their tooltips every frame, whether or not a button is
		// hovered. The bound 4 must match the array sizes.
		for (int i = 0; i < 4; i++) {
			final List<Component> abilityTooltip = getCachedAbilityTooltip(i);
			final List<Component> summonTooltip = getCachedSummonTooltip(i);
			renderWrappedTooltipIfHovered(gg, mouseX, mouseY, abilityTriggerBtns[i], abilityTooltip, 220);
			renderWrappedTooltipIfHovered(gg, mouseX, mouseY, abilityEffectBtns[i], abilityTooltip, 220);
			renderWrappedTooltipIfHovered(gg, mouseX, mouseY, abilityTriggerValueBtns[i], abilityTooltip, 220);
			renderWrappedTooltipIfHovered(gg, mouseX, mouseY, abilityCooldownBtns[i], abilityTooltip, 220);
			renderWrappedTooltipIfHovered(gg, mouseX, mouseY, summonPickButtons[i], summonTooltip, 220);
			renderWrappedTooltipIfHovered(gg, mouseX, mouseY, summonCountButtons[i], abilityTooltip, 220);
		}
	}

	/**
	 * The result is cached per language key. It is rebuilt only when the language changes or the
	 * cache is empty.
	 */
	private java.util.List<FormattedCharSequence> buildRecallHintTooltipLines() {
		final String language = currentLanguageKey();
		if (language.equals(recallHintTooltipLanguage) && !recallHintTooltipCache.isEmpty())
			return recallHintTooltipCache;

		int wrapW = 220;
		String s = Component.m_237115_("gui.mob_crafter.guistrategydocument.recall_hint").getString();
		// Splits on newline characters and drops blank or whitespace-only pieces. Each piece is
		// then wrapped at 220 px.
		String[] parts = s.split("\\n");

		java.util.List<FormattedCharSequence> out = new ArrayList<>();
		for (String p : parts) {
			if (p == null)
				continue;
			String t = p.trim();
			if (t.isEmpty())
				continue;
			out.addAll(this.f_96547_.m_92923_(Component.m_237113_(t), 220));
		}
		// If every piece was blank, the whole translated component is wrapped instead, so the
		// tooltip is never left empty by the split.
		if (out.isEmpty()) {
			out.addAll(this.f_96547_.m_92923_(Component.m_237115_("gui.mob_crafter.guistrategydocument.recall_hint"),
					220));
		}
		recallHintTooltipLanguage = language;
		// The cache holds an immutable copy, so callers cannot change it.
		recallHintTooltipCache = List.copyOf(out);
		return recallHintTooltipCache;
	}


	/**
	 * A local message takes priority until its expiry time, inclusive. Once it expires, it is
	 * cleared and the shared LeaderPerkClientState.statusText is shown instead.
	 */
	private Component getFooterStatusMessage() {
		long now = Util.m_137550_();
		if (localStatusMessage != null && now <= localStatusMessageUntilMs)
			return localStatusMessage;
		if (localStatusMessage != null && now > localStatusMessageUntilMs)
			localStatusMessage = null;
		return statusToComponent(LeaderPerkClientState.statusText);
	}

	/**
	 * The message stays for 3500 ms. For example, set at 10000 ms, it shows up to and including
	 * 13500 ms.
	 */
	private void setLocalStatusMessage(Component message) {
		localStatusMessage = message;
		localStatusMessageUntilMs = Util.m_137550_() + 3500L;
	}

	/**
	 * Cached by perkId, so perks with the same perkId share one entry. A language change clears
	 * the whole map, so no entry keeps text from the old language.
	 */
	private List<Component> getCachedPerkTooltipLines(LeaderPerk perk) {
		if (perk == null)
			return List.of();
		final String language = currentLanguageKey();
		if (!language.equals(perkTooltipCacheLanguage)) {
			perkTooltipCacheLanguage = language;
			perkTooltipCache.clear();
		}
		return perkTooltipCache.computeIfAbsent(perk.perkId, key -> List.copyOf(buildPerkTooltipLines(perk)));
	}

	/**
	 * The text is flattened to a plain string before ellipsizing, so styles on the Component are
	 * not kept. Null draws nothing.
	 */
	private void drawClippedLine(GuiGraphics guiGraphics, Component text, int x, int y, int width, int color) {
		if (text == null)
			return;
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(ellipsize(text.getString(), width)), x, y, color, false);
	}

	/**
	 * Draws wrapped lines 10 px apart and returns the y below the last line drawn. maxLines counts
	 * wrapped lines, not source components. For example, with maxLines 3 and two components that
	 * wrap to 2 lines each, 3 lines are drawn and y + 30 is returned. Empty input or maxLines <= 0
	 * returns y unchanged.
	 */
	private int drawWrappedLines(GuiGraphics guiGraphics, int x, int y, int wrapWidth, int color, int maxLines,
			List<Component> lines) {
		if (lines == null || lines.isEmpty() || maxLines <= 0)
			return y;
		int drawn = 0;
		for (Component line : lines) {
			if (line == null)
				continue;
			for (FormattedCharSequence seq : this.f_96547_.m_92923_(line, wrapWidth)) {
				guiGraphics.m_280649_(this.f_96547_, seq, x, y, color, false);
				y += 10;
				if (++drawn >= maxLines)
					return y;
			}
		}
		return y;
	}

}
