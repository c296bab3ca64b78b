package net.mcreator.mobcrafter.client.gui;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.training.LeaderAbilityUnlocks;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only screen for the strategy document. Tooltip and summary lines are cached and rebuilt
 * only when a state key built from the inputs changes.
 */
@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {

	/**
	 * Selects what the right side of the screen shows. Only RANGED makes
	 * refreshLeaderRangedUiState do any work.
	 */
	private enum RightPanel {
		LEADER,
		ABILITY,
		RANGED
	}

	private enum LeaderRangedPanelTab {
		PRIMARY,
		SECONDARY,
		TERTIARY
	}

	private enum LeaderRangedEditorPage {
		CORE,
		PROJECTILE
	}

	/**
	 * One entry per ranged editor control. It keys rangedControlTooltipCache, so a new control
	 * needs an entry here and a cacheRangedTooltip call.
	 */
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

	private RightPanel rightPanel = RightPanel.LEADER;
	private LeaderRangedPanelTab leaderRangedPanelTab = LeaderRangedPanelTab.PRIMARY;
	private LeaderRangedEditorPage leaderRangedEditorPage = LeaderRangedEditorPage.CORE;

	/**
	 * These five arrays are indexed by ability slot 0 to 3. Every loop and bounds check in this
	 * class assumes exactly 4 slots.
	 */
	private final String[] abilityTriggerTypes = new String[4];
	private final String[] abilityEffectTypes = new String[4];
	private final float[] abilityTriggerValues = new float[4];
	private final int[] abilityCooldownValues = new int[4];
	private final int[] abilitySummonCounts = new int[4];

	private LeaderExtraRangedAttackConfig secondaryRangedDraft =
			LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
	private LeaderExtraRangedAttackConfig tertiaryRangedDraft =
			LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);

	private Button rangedCorePageButton;
	private Button rangedProjectilePageButton;
	private Button rangedPrimarySlotButton;
	private Button rangedSecondarySlotButton;
	private Button rangedTertiarySlotButton;
	/**
	 * Defaults to SECONDARY, matching the two draft slots. PRIMARY has no draft here.
	 */
	private LeaderExtraRangedAttackConfig.Slot selectedLeaderRangedSlot =
			LeaderExtraRangedAttackConfig.Slot.SECONDARY;

	/**
	 * Starts as nulls, so the first refreshAbilityUiState rebuilds every slot even without force.
	 */
	private final String[] abilityUiStateKeys = new String[4];
	private final Map<Integer, java.util.List<Component>> abilityTooltipCache = new HashMap<>();
	private final Map<Integer, java.util.List<Component>> summonPickerTooltipCache = new HashMap<>();
	private final EnumMap<LeaderExtraRangedAttackConfig.Slot, java.util.List<Component>> rangedSummaryCache =
			new EnumMap<>(LeaderExtraRangedAttackConfig.Slot.class);
	private final EnumMap<LeaderExtraRangedAttackConfig.Slot, java.util.List<Component>> rangedTooltipCache =
			new EnumMap<>(LeaderExtraRangedAttackConfig.Slot.class);
	private final EnumMap<RangedTooltipKey, java.util.List<Component>> rangedControlTooltipCache =
			new EnumMap<>(RangedTooltipKey.class);
	private java.util.List<Component> primaryRangedTooltipCache = java.util.List.of();
	/**
	 * Starts empty. A built state key always contains "|", so it can never match, and the first
	 * ranged refresh always rebuilds.
	 */
	private String leaderRangedUiStateKey = "";
	/**
	 * Maps known server status strings to translation keys. Any other text is shown as a literal,
	 * and a null or blank status yields null, so callers must handle null. Matching is exact after
	 * trim, including case.
	 */
	private Component statusToComponent(String statusText) {
		if (statusText == null) {
			return null;
		}
		String s = statusText.trim();
		if (s.isEmpty()) {
			return null;
		}
		return switch (s) {
			case "Purchased" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.purchased");
			case "StatSpent" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.stat_spent");
			case "RangedUpdated" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.ranged_updated");
			case "Invalid perk" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.invalid_perk");
			case "Not your squad" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.not_your_squad");
			case "No training record" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.no_training_record");
			case "Already purchased" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.already_purchased");
			case "Level too low" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.level_too_low");
			case "Prerequisite missing" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.prereq_missing");
			case "Not enough points" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.not_enough_points");
			case "Max level" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.status.max_level_reached");
			default -> Component.m_237113_(s);
		};
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// 256 is the GLFW escape key. Returning true consumes the key press, so super never sees
		// it.
		if (keyCode == 256) {
			this.m_7379_(); // 直接关闭
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	private void renderAbilityPanel(GuiGraphics guiGraphics) {
		// Headers are 60 px apart from y=36, so slot 3 sits at y=216. Lines are clipped to 138 px,
		// and locked slots use a different colour.
		int rx = 312;
		for (int i = 0; i < 4; i++) {
			int headerY = 36 + i * 60;
			boolean slotUnlocked = this.isAbilitySlotUnlocked(i);
			this.drawClippedLine(guiGraphics, Component.m_237113_(slotUnlocked
					? Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.slot", i + 1).getString()
					: Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.slot_locked", i + 1).getString()),
					rx, headerY, 138, slotUnlocked ? 11184810 : 13018204);
		}
	}

	/**
	 * Converts cooldown ticks to seconds at 20 ticks per second. An out-of-range slot falls back
	 * to 600 ticks. Values within 0.05 of a whole number print as an integer: 600 gives "(30s)"
	 * and 30 gives "(1.5s)". Locale.ROOT keeps the decimal point a dot.
	 */
	private String buildCdHint(int slot) {
		int ticks = (slot >= 0 && slot < 4)
				? abilityCooldownValues[slot] : 600;
		float secs = ticks / 20.0F;
		if (Math.abs(secs - Math.round(secs)) < 0.05F) {
			return "(" + Math.round(secs) + "s)";
		}
		return String.format(Locale.ROOT, "(%.1fs)", secs);
	}

	/**
	 * Returns "" rather than null when there is no client or language manager, so the cache keys
	 * can always be concatenated.
	 */
	private String currentLanguageKey() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.m_91102_() == null) {
			return "";
		}
		String selected = mc.m_91102_().m_264236_();
		return selected == null ? "" : selected;
	}

	/**
	 * Any change to the local unit cache, the server unit list revision or the language changes
	 * this key, forcing option-dependent text to rebuild.
	 */
	private String buildUnitOptionCacheKey() {
		return UnitConfigLoader.getAllUnitsCacheVersion() + "|" + UnitEditorClient.getServerUnitListRevision() + "|" + currentLanguageKey();
	}

	/**
	 * Rebuilds only the slots whose key changed, unless force is set. Null types are keyed as "",
	 * so null and empty count as the same state.
	 */
	private void refreshAbilityUiState(boolean force) {
		String language = currentLanguageKey();
		String optionCacheKey = buildUnitOptionCacheKey();
		for (int i = 0; i < 4; i++) {
			String stateKey = language
					+ "|" + optionCacheKey
					+ "|" + isAbilitySlotUnlocked(i)
					+ "|" + (abilityTriggerTypes[i] == null ? "" : abilityTriggerTypes[i])
					+ "|" + (abilityEffectTypes[i] == null ? "" : abilityEffectTypes[i])
					+ "|" + abilityTriggerValues[i]
					+ "|" + abilityCooldownValues[i]
					+ "|" + getSelectedSummonUnitId(i)
					+ "|" + abilitySummonCounts[i];
			// Each slot keeps its own key, so editing one slot leaves the other slots' cached
			// lines alone.
			if (!force && stateKey.equals(abilityUiStateKeys[i])) {
				continue;
			}
			abilityUiStateKeys[i] = stateKey;
			this.abilityTooltipCache.put(i, this.buildAbilityTooltipLines(i));
			this.summonPickerTooltipCache.put(i, this.buildSummonPickerTooltipLines(i));
			this.updateAbilityButtonMessages(i);
		}
	}

	/**
	 * Does nothing unless the ranged panel is showing. Its caches may therefore be stale after
	 * switching panels until this runs again.
	 */
	private void refreshLeaderRangedUiState(boolean force) {
		if (this.rightPanel != RightPanel.RANGED) {
			return;
		}
		// Reference options are loaded and the editor values are stored into the draft before the
		// key is built. Without this, the key would miss the latest edits and the tooltips would
		// not refresh.
		this.ensureRangedReferenceOptionsLoaded();
		this.storeLeaderRangedEditorIntoDraft();
		String language = currentLanguageKey();
		String optionCacheKey = buildUnitOptionCacheKey();
		String stateKey = language
				+ "|" + optionCacheKey
				+ "|" + leaderRangedPanelTab
				+ "|" + leaderRangedEditorPage
				+ "|" + selectedLeaderRangedSlot
				+ "|" + buildLeaderRangedConfigKey(secondaryRangedDraft)
				+ "|" + buildLeaderRangedConfigKey(tertiaryRangedDraft)
				+ "|" + LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_SECONDARY)
				+ "|" + LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_TERTIARY);
		// Perk levels are part of the key, so unlocking a ranged slot refreshes its text even when
		// the drafts are unchanged.
		if (!force && stateKey.equals(this.leaderRangedUiStateKey)) {
			return;
		}
		this.leaderRangedUiStateKey = stateKey;

		UnitData leaderUnit = this.getCurrentLeaderUnitData();
		boolean hasSecondary = LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_SECONDARY) > 0;
		boolean hasTertiary = LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_TERTIARY) > 0;
		var draft = this.getCurrentLeaderRangedDraft();
		if (this.rangedPrimarySlotButton != null) {
			this.rangedPrimarySlotButton.m_93666_(leaderRangedTabLabel(LeaderRangedPanelTab.PRIMARY));
		}
		if (this.rangedSecondarySlotButton != null) {
			this.rangedSecondarySlotButton.m_93666_(leaderRangedTabLabel(LeaderRangedPanelTab.SECONDARY));
		}
		if (this.rangedTertiarySlotButton != null) {
			this.rangedTertiarySlotButton.m_93666_(leaderRangedTabLabel(LeaderRangedPanelTab.TERTIARY));
		}
		if (this.rangedCorePageButton != null) {
			this.rangedCorePageButton.m_93666_(leaderRangedPageLabel(LeaderRangedEditorPage.CORE));
		}
		if (this.rangedProjectilePageButton != null) {
			this.rangedProjectilePageButton.m_93666_(leaderRangedPageLabel(LeaderRangedEditorPage.PROJECTILE));
		}
		this.updateLeaderRangedButtonMessages(draft);
		this.rangedSummaryCache.put(LeaderExtraRangedAttackConfig.Slot.SECONDARY,
				this.buildLeaderRangedSummaryLines(leaderUnit, this.secondaryRangedDraft, LeaderExtraRangedAttackConfig.Slot.SECONDARY, hasSecondary));
		this.rangedSummaryCache.put(LeaderExtraRangedAttackConfig.Slot.TERTIARY,
				this.buildLeaderRangedSummaryLines(leaderUnit, this.tertiaryRangedDraft, LeaderExtraRangedAttackConfig.Slot.TERTIARY, hasTertiary));
		this.rangedTooltipCache.put(LeaderExtraRangedAttackConfig.Slot.SECONDARY,
				this.buildLeaderRangedTooltipLines(leaderUnit, this.secondaryRangedDraft, LeaderExtraRangedAttackConfig.Slot.SECONDARY, hasSecondary));
		this.rangedTooltipCache.put(LeaderExtraRangedAttackConfig.Slot.TERTIARY,
				this.buildLeaderRangedTooltipLines(leaderUnit, this.tertiaryRangedDraft, LeaderExtraRangedAttackConfig.Slot.TERTIARY, hasTertiary));
		this.primaryRangedTooltipCache = this.buildPrimaryRangedTooltipLines(leaderUnit);
		// The cache is cleared before refilling, so a builder that returns null leaves its key
		// absent. The getter then yields an empty list instead of old lines.
		this.rangedControlTooltipCache.clear();
		cacheRangedTooltip(RangedTooltipKey.PAGE_CORE, this.buildRangedPageTooltipLines(LeaderRangedEditorPage.CORE));
		cacheRangedTooltip(RangedTooltipKey.PAGE_PROJECTILE, this.buildRangedPageTooltipLines(LeaderRangedEditorPage.PROJECTILE));
		cacheRangedTooltip(RangedTooltipKey.MODE, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_mode_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_mode_2"));
		cacheRangedTooltip(RangedTooltipKey.COUNT, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_count_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_count_2"));
		cacheRangedTooltip(RangedTooltipKey.COOLDOWN, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_cooldown_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_cooldown_2"));
		cacheRangedTooltip(RangedTooltipKey.DELAY, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_delay_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_delay_2"));
		cacheRangedTooltip(RangedTooltipKey.INTERVAL, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_interval_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_interval_2"));
		cacheRangedTooltip(RangedTooltipKey.DAMAGE, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_damage_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_damage_2"));
		cacheRangedTooltip(RangedTooltipKey.REFERENCE, this.buildLeaderRangedReferenceTooltipLines());
		cacheRangedTooltip(RangedTooltipKey.RANGE, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_range_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_range_2"));
		cacheRangedTooltip(RangedTooltipKey.SPEED, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_speed_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_speed_2"));
		cacheRangedTooltip(RangedTooltipKey.SIZE, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_size_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_size_2"));
		cacheRangedTooltip(RangedTooltipKey.SOUND_ID, this.buildLeaderRangedSoundTooltipLines(selectedLeaderRangedSlot));
		cacheRangedTooltip(RangedTooltipKey.SOUND_VOLUME, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_sound_volume_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_sound_volume_2"));
		cacheRangedTooltip(RangedTooltipKey.SOUND_PITCH, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_sound_pitch_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_sound_pitch_2"));
		cacheRangedTooltip(RangedTooltipKey.LAUNCH, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_launch_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_launch_2"));
		cacheRangedTooltip(RangedTooltipKey.SPIN, this.buildRangedControlTooltipLines(selectedLeaderRangedSlot,
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_spin_1",
				"gui.mob_crafter.guistrategydocument.tooltip_ranged_spin_2"));
	}

	/**
	 * Null keys or lists are ignored. List.copyOf stores an immutable snapshot and throws if any
	 * line is null.
	 */
	private void cacheRangedTooltip(RangedTooltipKey key, java.util.List<Component> lines) {
		if (key == null || lines == null) {
			return;
		}
		this.rangedControlTooltipCache.put(key, java.util.List.copyOf(lines));
	}

	/**
	 * Never returns null. A missing entry gives an empty list.
	 */
	private java.util.List<Component> getCachedRangedControlTooltip(RangedTooltipKey key) {
		java.util.List<Component> cached = key == null ? null : this.rangedControlTooltipCache.get(key);
		return cached != null ? cached : java.util.List.of();
	}

	/**
	 * Joins every field that affects the ranged text, and a null config gives "-". A field left
	 * out of this key would not refresh the tooltips when edited.
	 */
	private String buildLeaderRangedConfigKey(LeaderExtraRangedAttackConfig config) {
		if (config == null) {
			return "-";
		}
		return (config.fireMode == null ? "" : config.fireMode)
				+ ":" + config.shotCount
				+ ":" + config.cooldownPercent
				+ ":" + config.delayTicks
				+ ":" + config.damagePercent
				+ ":" + config.shotIntervalTicks
				+ ":" + (config.referenceUnitId == null ? "" : config.referenceUnitId)
				+ ":" + optionalFloatKey(config.rangedAttackRange)
				+ ":" + optionalFloatKey(config.projectileSpeed)
				+ ":" + optionalFloatKey(config.projectileSize)
				+ ":" + optionalFloatKey(config.projectileLaunchOffsetX)
				+ ":" + optionalFloatKey(config.projectileLaunchOffsetY)
				+ ":" + optionalFloatKey(config.projectileLaunchOffsetZ)
				+ ":" + optionalStringKey(config.projectileShootSoundId)
				+ ":" + optionalFloatKey(config.projectileShootSoundVolume)
				+ ":" + optionalFloatKey(config.projectileShootSoundPitch)
				+ ":" + optionalFloatKey(config.projectileSpinYaw)
				+ ":" + optionalFloatKey(config.projectileSpinPitch)
				+ ":" + optionalFloatKey(config.projectileSpinRoll);
	}

	/**
	 * The fallback builds the lines without storing them, so it repeats the work on every call
	 * until refreshAbilityUiState fills the cache.
	 */
	private java.util.List<Component> getCachedAbilityTooltip(int slot) {
		java.util.List<Component> cached = this.abilityTooltipCache.get(slot);
		return cached != null ? cached : this.buildAbilityTooltipLines(slot);
	}

	private java.util.List<Component> getCachedSummonTooltip(int slot) {
		java.util.List<Component> cached = this.summonPickerTooltipCache.get(slot);
		return cached != null ? cached : this.buildSummonPickerTooltipLines(slot);
	}

	private boolean isAbilitySlotUnlocked(int slot) {
		return LeaderAbilityUnlocks.isSlotUnlocked(LeaderPerkClientState.perkLevels, slot);
	}

	private LeaderPerk getAbilitySlotUnlockPerk(int slot) {
		return LeaderAbilityUnlocks.getSlotUnlockPerk(slot);
	}

	private List<String> getUnlockedAbilityEffectTypes() {
		return LeaderAbilityUnlocks.getUnlockedEffectTypes(LeaderPerkClientState.perkLevels);
	}

	private String coerceUnlockedAbilityEffectType(String effectType) {
		return LeaderAbilityUnlocks.coerceUnlockedEffectType(LeaderPerkClientState.perkLevels, effectType);
	}

	/**
	 * The fallback is used before the first ranged refresh. Any slot other than SECONDARY is
	 * treated as TERTIARY, and the result is not cached.
	 */
	private java.util.List<Component> getCachedRangedSummary(LeaderExtraRangedAttackConfig.Slot slot) {
		java.util.List<Component> cached = this.rangedSummaryCache.get(slot);
		if (cached != null) {
			return cached;
		}
		UnitData leaderUnit = this.getCurrentLeaderUnitData();
		boolean unlocked = slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
				? LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_SECONDARY) > 0
				: LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_TERTIARY) > 0;
		return this.buildLeaderRangedSummaryLines(leaderUnit,
				slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY ? this.secondaryRangedDraft : this.tertiaryRangedDraft,
				slot,
				unlocked);
	}

}
