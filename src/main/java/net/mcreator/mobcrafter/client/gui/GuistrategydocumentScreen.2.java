package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.network.LeaderPerkBuyPacket;
import net.mcreator.mobcrafter.network.LeaderPerkRequestPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingSpendPointPacket;
import net.mcreator.mobcrafter.network.SquadRecallPacket;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only screen for squad leaders: a squad list on the left, perk category tabs and perk
 * slots in the middle, and stat, recall, buy and ranged-editor controls on the right. Actions are
 * sent to the server as packets rather than applied locally.
 */
@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {
	private final List<Button> squadButtons = new ArrayList<>();
	private final List<Button> perkButtons = new ArrayList<>();

	private Button tabCombat;
	private Button tabSupport;
	private Button tabUtility;
	private Button buyButton;
	private Button closeButton;

	private Button recallButton;

	private Button statHpButton;
	private Button statMeleeButton;
	private Button statRangedButton;
	private Button statSpeedButton;

	private Button rangedSoundTestButton;

	private Button rangedSoundPrevButton;
	private Button rangedSoundPickButton;
	private Button rangedSoundNextButton;

	private enum RightPanel { LEADER, ABILITY, RANGED }

	private Button subTabLeader;
	private Button subTabAbility;
	private Button subTabRanged;

	private LeaderPerk.Category selectedCategory = LeaderPerk.Category.COMBAT;
	private LeaderPerk selectedPerk = null;

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Asks the server for the perk state of the squad selected last, so the screen opens on
		// it.
		MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderPerkRequestPacket(LeaderPerkClientState.selectedSquadId));

		if (!UnitEditorClient.hasServerUnitList()) {
			UnitEditorClient.requestUnitListFromServer();
		}

		UnitConfigLoader.warmAllUnitsCacheAsync();

		int left = this.f_97735_;
		int top = this.f_97736_;

		// The lists are cleared before refilling because this method runs again whenever the
		// screen is re-initialised, for example on resize; without it old buttons would pile up in
		// the lists.
		squadButtons.clear();
		// Eight fixed squad slots, 20 px apart: slot 0 at top + 30, slot 7 at top + 170.
		for (int i = 0; i < 8; i++) {
			int idx = i;
			Button b = Button.m_253074_(Component.m_237113_("-"), btn -> {
						// The squad list can hold fewer than eight entries or change after this
						// button was built, so the index is checked and the squad id is read at
						// click time, not captured here.
						if (idx >= LeaderPerkClientState.squads.size())
							return;
				long sid = LeaderPerkClientState.squads.get(idx).squadId;
				MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderPerkRequestPacket(sid));
					}).m_252987_(left + 10, top + 30 + i * 20, 110, 18).m_253136_();
			// Slots start hidden so nothing shows before squad data is applied.
			b.f_93624_ = false;
			this.m_142416_(b);
			squadButtons.add(b);
		}

		int tabY = top + 10;
		int tabX = left + 130;
		tabCombat = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.tab.combat"), b -> {
				selectedCategory = LeaderPerk.Category.COMBAT;
			// Clearing the selection stops a perk picked under the old category from being bought
			// from the new tab.
			selectedPerk = null;
			updateFromClientState();
					}).m_252987_(tabX, tabY, 60, 18).m_253136_();
		tabSupport = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.tab.support"), b -> {
				selectedCategory = LeaderPerk.Category.SUPPORT;
			selectedPerk = null;
			updateFromClientState();
					}).m_252987_(tabX + 62, tabY, 60, 18).m_253136_();
		tabUtility = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.tab.utility"), b -> {
				selectedCategory = LeaderPerk.Category.UTILITY;
			selectedPerk = null;
			updateFromClientState();
					}).m_252987_(tabX + 124, tabY, 60, 18).m_253136_();
		this.m_142416_(tabCombat);
		this.m_142416_(tabSupport);
		this.m_142416_(tabUtility);

		// Sub-tabs sit in one row with 4 px gaps: leader at subX, ability at subX + 68, ranged at
		// subX + 150. Ranged ends at subX + 208 = left + 520, 2 px short of the right column at
		// left + 522.
		int subX = left + 312;
		int subY = top + 10;
		int subLeaderW = 64;
		int subAbilityW = 78;
		int subRangedW = 58;
		subTabLeader = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.subtab.leader"),
				b -> switchRightPanel(RightPanel.LEADER)).m_252987_(subX, subY, subLeaderW, 18).m_253136_();
		subTabAbility = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.subtab.ability"),
				b -> switchRightPanel(RightPanel.ABILITY)).m_252987_(subX + subLeaderW + 4, subY, subAbilityW, 18).m_253136_();
		subTabRanged = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.subtab.ranged"),
				b -> switchRightPanel(RightPanel.RANGED)).m_252987_(subX + subLeaderW + subAbilityW + 8, subY, subRangedW, 18).m_253136_();
		this.m_142416_(subTabLeader);
		this.m_142416_(subTabAbility);
		this.m_142416_(subTabRanged);

		perkButtons.clear();
		for (int i = 0; i < 8; i++) {
			int slot = i;
			Button b = Button.m_253074_(Component.m_237113_(""), btn -> {
						// An empty slot leaves the current selection unchanged. Clicking only
						// selects; buying goes through the buy button.
						LeaderPerk p = getVisiblePerk(slot);
						if (p != null) {
							selectedPerk = p;
						}
					}).m_252987_(left + 130, top + 34 + i * 20, 170, 18).m_253136_();
			b.f_93624_ = false;
			this.m_142416_(b);
			perkButtons.add(b);
		}

		statHpButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.button_stat_hp"), b -> {
					// Nothing is sent without a selected squad or with no points left. The four
					// stat buttons differ only in the stat name and their row (top + 82, 98, 114,
					// 130).
					if (!LeaderPerkClientState.hasSelection || LeaderPerkClientState.points <= 0)
						return;
					MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingSpendPointPacket(LeaderPerkClientState.selectedSquadId, "HP"));
					}).m_252987_(left + 522, top + 82, 66, 14).m_253136_();
		this.m_142416_(statHpButton);

		statMeleeButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.button_stat_melee"), b -> {
					if (!LeaderPerkClientState.hasSelection || LeaderPerkClientState.points <= 0)
						return;
					MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingSpendPointPacket(LeaderPerkClientState.selectedSquadId, "MELEE"));
					}).m_252987_(left + 522, top + 98, 66, 14).m_253136_();
		this.m_142416_(statMeleeButton);

		statRangedButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.button_stat_ranged"), b -> {
					if (!LeaderPerkClientState.hasSelection || LeaderPerkClientState.points <= 0)
						return;
					MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingSpendPointPacket(LeaderPerkClientState.selectedSquadId, "RANGED"));
					}).m_252987_(left + 522, top + 114, 66, 14).m_253136_();
		this.m_142416_(statRangedButton);

		statSpeedButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.button_stat_speed"), b -> {
					if (!LeaderPerkClientState.hasSelection || LeaderPerkClientState.points <= 0)
						return;
					MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingSpendPointPacket(LeaderPerkClientState.selectedSquadId, "SPEED"));
					}).m_252987_(left + 522, top + 130, 66, 14).m_253136_();
		this.m_142416_(statSpeedButton);

		buyButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.button_buy"), b -> {
				if (selectedPerk == null || !LeaderPerkClientState.hasSelection)
					return;
				MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderPerkBuyPacket(LeaderPerkClientState.selectedSquadId, selectedPerk.perkId));
					}).m_252987_(left + 522, top + 180, 66, 18).m_253136_();
		this.m_142416_(buyButton);

		closeButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guiunitcontrol.button_close"), b -> this.m_7379_())
				.m_252987_(left + 522, top + 34, 66, 18).m_253136_();
			this.m_142416_(closeButton);

		recallButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.button_recall"), b -> {
				if (!LeaderPerkClientState.hasSelection)
					return;
				// The Shift state is sent along with the recall request.
				MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(LeaderPerkClientState.selectedSquadId, m_96638_()));
					}).m_252987_(left + 522, top + 56, 66, 18).m_253136_();
				this.m_142416_(recallButton);

		// Runs last so every button field above is already assigned before the client state is
		// applied to them.
		updateFromClientState();
	}

	/**
	 * Ranged editor widgets are built lazily by ensureRangedWidgetsInitialized, not in the init
	 * method.
	 */
	private LeaderRangedEditorPage leaderRangedEditorPage = LeaderRangedEditorPage.CORE;
	private Button saveRangedButton;
	private Button rangedCorePageButton;
	private Button rangedProjectilePageButton;
	private Button rangedPrimarySlotButton;
	private Button rangedSecondarySlotButton;
	private Button rangedTertiarySlotButton;
	private Button rangedModeButton;
	private Button rangedShotCountButton;
	private Button rangedCooldownPercentButton;
	private Button rangedDelayButton;
	private Button rangedDamagePercentButton;
	private Button rangedShotIntervalButton;
	private Button rangedRangeButton;
	private Button rangedProjectileSpeedButton;
	private Button rangedProjectileSizeButton;
	private Button rangedSoundVolumeButton;
	private Button rangedSoundPitchButton;
	private Button rangedLaunchPresetButton;
	private Button rangedSpinPresetButton;
	private Button rangedReferencePrevButton;
	private Button rangedReferencePickButton;
	private Button rangedReferenceNextButton;
	private boolean rangedReferencePickerOpen = false;
	private boolean rangedWidgetsInitialized = false;

	private enum LeaderRangedPanelTab { PRIMARY, SECONDARY, TERTIARY }

	private enum LeaderRangedEditorPage { CORE, PROJECTILE }

	private void ensureRangedWidgetsInitialized() {
		// Widgets are registered once; a second pass would add duplicates to the screen.
		if (this.rangedWidgetsInitialized) {
			return;
		}
		int left = this.f_97735_;
		int top = this.f_97736_;

		// Worked positions: full-width column at left + 348, left column at left + 342, right
		// column at left + 446. The page buttons sit at left + 450 and left + 486, the second
		// ending at left + 520.
		final int rangedFullButtonX = left + 312 + 34 + 2;
		final int rangedLeftButtonX = left + 312 + 28 + 2;
		final int rangedRightButtonX = left + 416 + 28 + 2;
		final int rangedTabRowX = left + 312;
		final int rangedPageCoreX = rangedTabRowX + 34 + 104;
		final int rangedPageProjectileX = rangedPageCoreX + 34 + 2;

		this.saveRangedButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.button_save_ranged"),
				b -> saveLeaderRangedConfigs()).m_252987_(left + 522, top + 164, 66, 14).m_253136_();
		this.m_142416_(this.saveRangedButton);

		this.rangedCorePageButton = Button.m_253074_(Component.m_237119_(), b -> {
			this.leaderRangedEditorPage = LeaderRangedEditorPage.CORE;
			refreshLeaderRangedUiState(true);
			updateBuyButtonState();
		}).m_252987_(rangedPageCoreX, top + 78, 34, 14).m_253136_();
		this.m_142416_(this.rangedCorePageButton);

		this.rangedProjectilePageButton = Button.m_253074_(Component.m_237119_(), b -> {
			this.leaderRangedEditorPage = LeaderRangedEditorPage.PROJECTILE;
			refreshLeaderRangedUiState(true);
			updateBuyButtonState();
		}).m_252987_(rangedPageProjectileX, top + 78, 34, 14).m_253136_();
		this.m_142416_(this.rangedProjectilePageButton);

		// Sits 16 px above the save button, leaving 2 px between the two 14-tall buttons.
		this.rangedSoundTestButton = Button.m_253074_(trOrEn("gui.mob_crafter.uniteditor.button_sound_test", "Test"),
				b -> testPlayLeaderRangedSound()).m_252987_(left + 522, top + 164 - 16, 66, 14).m_253136_();
		this.m_142416_(this.rangedSoundTestButton);

		// Slot tabs are 44 wide with 2 px gaps (left + 312, 358, 404), so the tertiary tab ends at
		// left + 448, just before the core page button.
		this.rangedPrimarySlotButton = Button.m_253074_(Component.m_237119_(),
				b -> switchLeaderRangedTab(LeaderRangedPanelTab.PRIMARY)).m_252987_(rangedTabRowX, top + 78, 44, 14).m_253136_();
		this.m_142416_(this.rangedPrimarySlotButton);

		this.rangedSecondarySlotButton = Button.m_253074_(Component.m_237119_(),
				b -> switchLeaderRangedTab(LeaderRangedPanelTab.SECONDARY)).m_252987_(rangedTabRowX + 44 + 2, top + 78, 44, 14).m_253136_();
		this.m_142416_(this.rangedSecondarySlotButton);

		this.rangedTertiarySlotButton = Button.m_253074_(Component.m_237119_(),
				b -> switchLeaderRangedTab(LeaderRangedPanelTab.TERTIARY)).m_252987_(rangedTabRowX + 44 + 2 + 44 + 2, top + 78, 44, 14).m_253136_();
		this.m_142416_(this.rangedTertiarySlotButton);

		// Value buttons step forward on click and backward with Shift held
		this.rangedModeButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedMode(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX, top + 98, 164, 14).m_253136_();
		this.m_142416_(this.rangedModeButton);

		this.rangedShotCountButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedShotCount(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedLeftButtonX, top + 116, 68, 14).m_253136_();
		this.m_142416_(this.rangedShotCountButton);

		this.rangedCooldownPercentButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedCooldownPercent(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedRightButtonX, top + 116, 68, 14).m_253136_();
		this.m_142416_(this.rangedCooldownPercentButton);

		this.rangedDelayButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedDelay(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedLeftButtonX, top + 134, 68, 14).m_253136_();
		this.m_142416_(this.rangedDelayButton);

		this.rangedDamagePercentButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedDamagePercent(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedRightButtonX, top + 134, 68, 14).m_253136_();
		this.m_142416_(this.rangedDamagePercentButton);

		this.rangedShotIntervalButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedShotInterval(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX, top + 134 + 18, 164, 14).m_253136_();
		this.m_142416_(this.rangedShotIntervalButton);

		this.rangedReferencePrevButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_left"), b -> {
			cycleLeaderRangedReference(-1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX, top + 180, 14, 14).m_253136_();
		this.m_142416_(this.rangedReferencePrevButton);

		this.rangedReferencePickButton = Button.m_253074_(Component.m_237119_(), b -> {
			// Toggles the picker instead of stepping; the arrows on either side step through
			// references.
			setRangedReferencePickerOpen(!this.rangedReferencePickerOpen);
		}).m_252987_(rangedFullButtonX + 16, top + 180, 132, 14).m_253136_();
		this.m_142416_(this.rangedReferencePickButton);

		this.rangedReferenceNextButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_right"), b -> {
			cycleLeaderRangedReference(1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX + 18 + 132, top + 180, 14, 14).m_253136_();
		this.m_142416_(this.rangedReferenceNextButton);

		// Spans top + 142 to 156, overlapping the shot-interval row at top + 152, so the two
		// should not be visible together.
		this.rangedRangeButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedRange(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedLeftButtonX, top + 142, 68, 14).m_253136_();
		this.m_142416_(this.rangedRangeButton);

		this.rangedProjectileSpeedButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedProjectileSpeed(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedRightButtonX, top + 142, 68, 14).m_253136_();
		this.m_142416_(this.rangedProjectileSpeedButton);

		this.rangedProjectileSizeButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedProjectileSize(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedLeftButtonX, top + 160, 68, 14).m_253136_();
		this.m_142416_(this.rangedProjectileSizeButton);

		// Same spot as the cooldown button (right column, top + 116), so only one of the two
		// should be visible at a time.
		this.rangedSoundVolumeButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedSoundVolume(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedRightButtonX, top + 116, 68, 14).m_253136_();
		this.m_142416_(this.rangedSoundVolumeButton);

		// Same spot as the shot-count button (left column, top + 116); only one of the two should
		// be visible at a time.
		this.rangedSoundPitchButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedSoundPitch(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedLeftButtonX, top + 116, 68, 14).m_253136_();
		this.m_142416_(this.rangedSoundPitchButton);

		this.rangedLaunchPresetButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedLaunchPreset(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedRightButtonX, top + 160, 68, 14).m_253136_();
		this.m_142416_(this.rangedLaunchPresetButton);

		// At top + 186 this overlaps the reference row at top + 180, so the two should not be
		// shown together.
		this.rangedSpinPresetButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedSpinPreset(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX, top + 186, 164, 14).m_253136_();
		this.m_142416_(this.rangedSpinPresetButton);

		// The sound row shares top + 98 with the mode button; they must not be visible together.
		this.rangedSoundPrevButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_left"), b -> {
			cycleLeaderRangedSoundId(-1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX, top + 98, 14, 14).m_253136_();
		this.m_142416_(this.rangedSoundPrevButton);

		this.rangedSoundPickButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedSoundId(1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX + 16, top + 98, 132, 14).m_253136_();
		this.m_142416_(this.rangedSoundPickButton);

		this.rangedSoundNextButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_right"), b -> {
			cycleLeaderRangedSoundId(1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX + 18 + 132, top + 98, 14, 14).m_253136_();
		this.m_142416_(this.rangedSoundNextButton);

		this.rangedWidgetsInitialized = true;
	}

}
