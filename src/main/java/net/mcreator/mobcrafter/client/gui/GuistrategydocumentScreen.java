/*
 * Client-side screen where a player picks one of their squads and then, for its leader, spends
 * stat points, buys perks, edits up to four special-ability slots and edits the secondary and
 * tertiary extra ranged attacks. Server data arrives through the static LeaderPerkClientState. The
 * tick hook watches that state's version counter and re-applies it to labels, visibility and
 * tooltip caches whenever it changes. Edits are held in local arrays and draft configs and reach
 * the server only through the save buttons, which send packets. Unit lists for the summon and
 * reference pickers are built into static caches that every instance shares, guarded by a lock and
 * keyed by local cache version, server list revision and language.
 */
package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.mobcrafter.training.LeaderExtraRangedAttackConfig;
import net.mcreator.mobcrafter.training.LeaderPerk;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.world.inventory.GuistrategydocumentMenu;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.client.LeaderPerkClientState;
import net.mcreator.mobcrafter.network.LeaderPerkBuyPacket;
import net.mcreator.mobcrafter.network.LeaderPerkRequestPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingSpendPointPacket;
import net.mcreator.mobcrafter.network.SquadRecallPacket;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import java.util.Collections;
import java.util.IdentityHashMap;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import java.util.Arrays;
import java.util.Locale;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.client.Minecraft;
import net.mcreator.mobcrafter.training.LeaderAbilityUnlocks;
import net.mcreator.mobcrafter.ability.AbilityData;
import net.mcreator.mobcrafter.network.LeaderTrainingAbilitiesEditPacket;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.LeaderRangedConfigEditPacket;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

/**
 * Screen for the strategy document GUI, with leader, ability and ranged panels. Declares the
 * widget fields, cached lookup tables, option arrays and preset constants used by those panels.
 */
@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {
	private static final String RECALL_HINT_KEY = "gui.mob_crafter.guistrategydocument.recall_hint";
	/**
	 * Fixed number of squad buttons built in init. Button i shows squad i of
	 * LeaderPerkClientState.squads, so squads past the eighth get no button, and spare buttons
	 * stay hidden until updateFromClientState fills them.
	 */
	private static final int MAX_SQUAD_BUTTONS = 8;
	/**
	 * Number of perk rows built in init. getVisiblePerk maps row i to the i-th perk of the
	 * selected category, so a category with more than eight perks shows only its first eight.
	 */
	private static final int MAX_PERK_BUTTONS = 8;
	/**
	 * Guards the four static option-cache fields below, which all instances share.
	 * refreshUnitOptionCaches rebuilds them inside this lock, and the ensure methods copy a
	 * snapshot reference out under the same lock before filling their own lists.
	 */
	private static final Object SUMMON_OPTION_CACHE_LOCK = new Object();
	/**
	 * Paired with the empty lists below, these starting values make the first refresh build the
	 * lists, because the skip test needs both lists to be non-empty.
	 */
	private static int cachedSummonOptionVersion = Integer.MIN_VALUE;
	private static String cachedSummonOptionLanguage = "";
	private static List<UnitReferenceOptions.Option> cachedSummonOptions = List.of();
	private static List<UnitReferenceOptions.Option> cachedRangedReferenceOptions = List.of();
	/**
	 * Buttons stay in this list for the life of one init, so index i always means squad slot i.
	 * The click handler re-checks the index against the current squad list, because the list can
	 * shrink after the button was built.
	 */
	private final List<Button> squadButtons = new ArrayList<>();
	private final List<Button> perkButtons = new ArrayList<>();

	/**
	 * Category tabs for the perk list. Each one resets selectedPerk so that updateFromClientState
	 * picks the first perk of the new category.
	 */
	private Button tabCombat;
	private Button tabSupport;
	private Button tabUtility;
	private Button buyButton;
	private Button closeButton;
	private Button recallButton;
	/**
	 * Stat buttons that each send one spend-point packet naming a single stat. They appear only on
	 * the leader panel and are clickable only when the shown state says the player owns the squad
	 * and has points left.
	 */
	private Button statHpButton;
	private Button statMeleeButton;
	private Button statRangedButton;
	private Button statSpeedButton;

	/**
	 * Ranged editor widgets. Only ensureRangedWidgetsInitialized creates them, so until the ranged
	 * panel is first opened they are null, and every other use checks for that.
	 */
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
	/**
	 * Pop-up list for choosing the reference unit. The one instance is reused for every opening
	 * and is re-positioned and re-filled by syncRangedReferencePickerOverlay before each render
	 * and click.
	 */
	private final UnitReferencePickerOverlay rangedReferencePickerOverlay = new UnitReferencePickerOverlay();
	/**
	 * While true, render hides every other widget for the frame, the picker draws on top, and
	 * mouse events go to the overlay first.
	 */
	private boolean rangedReferencePickerOpen = false;
	private Button rangedSoundPrevButton;
	private Button rangedSoundPickButton;
	private Button rangedSoundNextButton;
	private Button rangedSoundTestButton;
	private Button subTabLeader;
	private Button subTabAbility;
	private Button subTabRanged;
	/**
	 * Chooses what fills the right column. It decides which render method runs in the label pass
	 * and which widgets updateBuyButtonState and updateAbilityWidgetVisibility show.
	 */
	private enum RightPanel { LEADER, ABILITY, RANGED }
	/**
	 * PRIMARY shows the leader unit's own ranged attack read-only. SECONDARY and TERTIARY edit the
	 * matching draft and set selectedLeaderRangedSlot.
	 */
	private enum LeaderRangedPanelTab { PRIMARY, SECONDARY, TERTIARY }

	/**
	 * Splits the extra-slot editor into two button pages. Several buttons share screen positions
	 * across pages and never collide, because only one page is visible at a time.
	 */
	private enum LeaderRangedEditorPage { CORE, PROJECTILE }
	/**
	 * Keys into rangedControlTooltipCache. SOUND_ID is shared by the three sound picker buttons.
	 */
	private enum RangedTooltipKey {
		PAGE_CORE, PAGE_PROJECTILE, MODE, COUNT, COOLDOWN, DELAY, INTERVAL, DAMAGE,
		REFERENCE, RANGE, SPEED, SIZE, SOUND_ID, SOUND_VOLUME, SOUND_PITCH, LAUNCH, SPIN
	}

	private RightPanel rightPanel = RightPanel.LEADER;
	private LeaderRangedPanelTab leaderRangedPanelTab = LeaderRangedPanelTab.PRIMARY;
	private LeaderRangedEditorPage leaderRangedEditorPage = LeaderRangedEditorPage.CORE;
	/**
	 * Size of every per-slot ability array. A few helpers compare slots against the literal 4, and
	 * ensureSummonOptionsLoaded sizes its array as 4, matching this value.
	 */
	private static final int ABILITY_SLOTS = 4;
	/**
	 * Order of the trigger button's cycle. cycleTriggerType steps to the next entry and wraps from
	 * LEADER_DISTANCE back to HP_BELOW. An unknown stored type counts as index 0, so its first
	 * click gives ENEMY_COUNT_ABOVE.
	 */
	private static final String[] TRIGGER_TYPE_VALUES = {
		"HP_BELOW", "ENEMY_COUNT_ABOVE", "IN_COMBAT", "TIME_ELAPSED", "LEADER_DISTANCE"
	};
	private static final String[] EFFECT_TYPE_VALUES = {
		"SUMMON_UNIT", "SUBORDINATE_SUMMON", "BURST_BOOST", "DEFENSIVE_FIELD", "EMERGENCY_EVASION", "COMMAND_AURA"
	};
	/**
	 * Pixel widths for ability rows. The value column starts at the main width plus the gap, 86 +
	 * 4 = 90 pixels right of the row start. The init code repeats the same numbers as literals.
	 */
	private static final int ABILITY_MAIN_BUTTON_W = 86;
	private static final int ABILITY_VALUE_BUTTON_W = 48;
	private static final int ABILITY_FIELD_GAP = 4;
	private static final int ABILITY_SUMMON_PICK_W = 52;
	/**
	 * Health fractions that are shown as percentages, so 0.33 displays as 33%. A stored value of
	 * 0.4 snaps to 0.33, which is 0.07 away against 0.1 for 0.5.
	 */
	private static final float[] ABILITY_TRIGGER_HP_OPTIONS = {0.15f, 0.25f, 0.33f, 0.5f, 0.66f, 0.75f};
	private static final float[] ABILITY_TRIGGER_ENEMY_COUNT_OPTIONS = {1f, 2f, 3f, 4f, 5f, 6f};
	/**
	 * IN_COMBAT has this single entry, so its value cannot change. updateAbilityButtonMessages
	 * also disables the value button for that trigger type.
	 */
	private static final float[] ABILITY_TRIGGER_AUTO_OPTIONS = {0f};
	/**
	 * Seconds, shown with an "s" suffix by formatAbilityTriggerValue.
	 */
	private static final float[] ABILITY_TRIGGER_TIME_OPTIONS = {5f, 10f, 15f, 20f, 30f, 45f, 60f, 90f};
	/**
	 * Distances, shown with an "m" suffix by formatAbilityTriggerValue.
	 */
	private static final float[] ABILITY_TRIGGER_DISTANCE_OPTIONS = {4f, 8f, 12f, 16f, 24f, 32f};
	/**
	 * Cooldowns in ticks, displayed at 20 ticks per second, so 100 shows as 5s and 7200 as 360s.
	 * Choosing a subordinate summon raises the cooldown to at least 3600.
	 */
	private static final int[] ABILITY_COOLDOWN_OPTIONS = {100, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3600, 4800, 7200};
	/**
	 * Reinforcement count choices. Only SUMMON_UNIT uses them; other effect types are saved with a
	 * count of 1.
	 */
	private static final int[] ABILITY_SUMMON_COUNT_OPTIONS = {1, 2, 3, 4};
	/**
	 * Local working copy of each ability slot. syncAbilityPanelFromState fills these arrays from
	 * server state and saveLeaderAbilities reads them back; no edit reaches the server before
	 * save.
	 */
	private final String[] abilityTriggerTypes = new String[ABILITY_SLOTS];
	private final String[] abilityEffectTypes = new String[ABILITY_SLOTS];
	private final float[] abilityTriggerValues = new float[ABILITY_SLOTS];
	private final int[] abilityCooldownValues = new int[ABILITY_SLOTS];
	private final int[] abilitySummonCounts = new int[ABILITY_SLOTS];
	/**
	 * Buttons for each slot's rows, indexed like the value arrays above. They stay null until the
	 * ability panel is first opened.
	 */
	private final Button[] abilityTriggerBtns = new Button[ABILITY_SLOTS];
	private final Button[] abilityEffectBtns = new Button[ABILITY_SLOTS];
	private final Button[] abilityTriggerValueBtns = new Button[ABILITY_SLOTS];
	private final Button[] abilityCooldownBtns = new Button[ABILITY_SLOTS];
	private final Button[] summonPrevButtons = new Button[ABILITY_SLOTS];
	private final Button[] summonPickButtons = new Button[ABILITY_SLOTS];
	private final Button[] summonNextButtons = new Button[ABILITY_SLOTS];
	private final Button[] summonCountButtons = new Button[ABILITY_SLOTS];
	/**
	 * Index into summonOptions for each slot. setSummonOptionById sets it to 0 when an id is not
	 * found, and readers clamp it to the list bounds because the list can be replaced.
	 */
	private final int[] summonOptionIndices = new int[ABILITY_SLOTS];
	private Button saveAbilityButton;
	/**
	 * Per-instance copy of the static summon cache. ensureMissingOption adds placeholder entries
	 * for selected ids the cache no longer lists.
	 */
	private final List<UnitReferenceOptions.Option> summonOptions = new ArrayList<>();
	/**
	 * Per-instance copy of the static ranged reference cache, with placeholder entries for draft
	 * reference ids that are no longer listed.
	 */
	private final List<UnitReferenceOptions.Option> rangedReferenceOptions = new ArrayList<>();
	/**
	 * Working copies of the two extra ranged configs. syncLeaderRangedDraftsFromState replaces
	 * both with fresh copies on every state refresh, which drops any unsaved edits.
	 */
	private LeaderExtraRangedAttackConfig secondaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(
			LeaderExtraRangedAttackConfig.Slot.SECONDARY);
	private LeaderExtraRangedAttackConfig tertiaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(
			LeaderExtraRangedAttackConfig.Slot.TERTIARY);
	/**
	 * switchLeaderRangedTab only ever assigns SECONDARY or TERTIARY, so while the primary tab is
	 * open this keeps the last extra slot that was used.
	 */
	private LeaderExtraRangedAttackConfig.Slot selectedLeaderRangedSlot = LeaderExtraRangedAttackConfig.Slot.SECONDARY;
	private int rangedReferenceOptionIndex = 0;
	/**
	 * Category key the reference picker opens on. The same value is used when the overlay reports
	 * a null category.
	 */
	private String rangedReferencePickerCategory = "__primary__";

	private LeaderPerk.Category selectedCategory = LeaderPerk.Category.COMBAT;
	private LeaderPerk selectedPerk = null;
	/**
	 * Starts at -1 so that the first tick rebuilds from the shared state, unless the shared
	 * version also happens to be -1.
	 */
	private int lastStateVersion = -1;
	/**
	 * Per-slot fingerprint strings. refreshAbilityUiState rebuilds a slot's labels and tooltips
	 * only when its fingerprint changes or when it is forced.
	 */
	private final String[] abilityUiStateKeys = new String[ABILITY_SLOTS];
	private final Map<Integer, List<Component>> abilityTooltipCache = new HashMap<>();
	private final Map<Integer, List<Component>> summonPickerTooltipCache = new HashMap<>();
	private final EnumMap<LeaderExtraRangedAttackConfig.Slot, List<Component>> rangedSummaryCache = new EnumMap<>(LeaderExtraRangedAttackConfig.Slot.class);
	private final EnumMap<LeaderExtraRangedAttackConfig.Slot, List<Component>> rangedTooltipCache = new EnumMap<>(LeaderExtraRangedAttackConfig.Slot.class);
	private final EnumMap<RangedTooltipKey, List<Component>> rangedControlTooltipCache = new EnumMap<>(RangedTooltipKey.class);
	/**
	 * Empty until the first ranged refresh. Until then the tooltip pass builds the primary tooltip
	 * fresh every frame.
	 */
	private List<Component> primaryRangedTooltipCache = List.of();
	/**
	 * Fingerprint of the last ranged UI rebuild. updateFromClientState clears it when the ranged
	 * panel is not showing, so the next visit rebuilds.
	 */
	private String leaderRangedUiStateKey = "";
	/**
	 * Last buildUnitOptionCacheKey values under which summonOptions and rangedReferenceOptions
	 * were copied from the static caches. The copy is repeated only when the key changes.
	 */
	private String appliedSummonOptionCacheKey = "";
	private String appliedRangedReferenceCacheKey = "";
	/**
	 * Registered sound presets, built once per screen instance on first use.
	 */
	private List<String> rangedSoundPresetOptions = null;
	/**
	 * Wrapped recall hint lines, reused while the game language stays the same.
	 */
	private List<FormattedCharSequence> recallHintTooltipCache = List.of();
	private String recallHintTooltipLanguage = "";
	/**
	 * Perk tooltips keyed by perk id. The tick hook clears it when the state version changes, the
	 * ranged refresh clears it, and a language change clears it.
	 */
	private final Map<String, List<Component>> perkTooltipCache = new HashMap<>();
	private String perkTooltipCacheLanguage = "";
	private boolean abilityWidgetsInitialized = false;
	private boolean rangedWidgetsInitialized = false;
	/**
	 * Short-lived message, such as a sound test result, that replaces the server status in the
	 * footer until localStatusMessageUntilMs.
	 */
	private Component localStatusMessage = null;
	private long localStatusMessageUntilMs = 0L;
	/**
	 * Throttle for server requests about the leader's unit data. An id change resets the time so
	 * that the new unit is asked for at once.
	 */
	private long lastLeaderUnitRefreshMs = 0L;
	private String lastLeaderUnitRefreshId = "";
	/**
	 * Reference-preview lookup state. The id tells whether the cached unit and both throttle times
	 * still apply to the draft's current reference.
	 */
	private String rangedReferencePreviewUnitId = "";
	private UnitData rangedReferencePreviewUnit = null;
	private long rangedReferencePreviewLookupMs = 0L;
	private long rangedReferencePreviewRequestMs = 0L;

	private static final int RIGHT_PANEL_X = 310;
	private static final int RIGHT_PANEL_HEADER_Y = 34;
	private static final int RIGHT_PANEL_CONTENT_Y = 60;
	private static final int RIGHT_ACTION_X = 522;
	private static final int RIGHT_ACTION_W = 66;
	private static final int RIGHT_TEXT_WRAP = 200;

	private static final int RANGED_SLOT_Y = 78;
	private static final int RANGED_EDITOR_Y = 98;
	private static final int RANGED_REFERENCE_Y = 180;
	private static final int RANGED_BASIC_ROW2_Y = 116;
	private static final int RANGED_BASIC_ROW3_Y = 134;
	private static final int RANGED_DETAIL_ROW2_Y = 116;
	private static final int RANGED_DETAIL_ROW3_Y = 142;
	private static final int RANGED_DETAIL_ROW4_Y = 160;
	private static final int RANGED_DETAIL_ROW5_Y = 186;
	private static final int RANGED_ACTION_CORE_Y = 64;
	private static final int RANGED_ACTION_PROJECTILE_Y = 80;
	private static final int RANGED_ACTION_SAVE_Y = 164;
	private static final int RANGED_SUMMARY_Y = 208;
	private static final int RANGED_SLOT_TAB_BUTTON_W = 44;
	private static final int RANGED_PAGE_TAB_BUTTON_W = 34;
	private static final int RANGED_TAB_BUTTON_GAP = 2;
	private static final int RANGED_ROW_LEFT_X = 312;
	private static final int RANGED_HALF_FIELD_W = 98;
	private static final int RANGED_HALF_LABEL_W = 28;
	private static final int RANGED_HALF_BUTTON_W = 68;
	private static final int RANGED_ROW_RIGHT_X = 416;
	private static final int RANGED_FULL_LABEL_W = 34;
	private static final int RANGED_FULL_FIELD_W = 200;
	private static final int RANGED_FULL_BUTTON_W = 164;
	private static final int RANGED_PICK_BUTTON_W = 132;
	private static final int ABILITY_SAVE_BUTTON_Y = 244;
	/**
	 * Each ranged option table is stepped by cycleIntOption, which first snaps a stored value to
	 * the nearest entry. A shot count of 7 ties between 6 and 8, the earlier entry 6 wins, and one
	 * forward step then gives 8.
	 */
	private static final int[] RANGED_SHOT_COUNT_OPTIONS = {1, 2, 3, 4, 5, 6, 8, 10, 12};
	private static final int[] RANGED_COOLDOWN_PERCENT_OPTIONS = {50, 75, 100, 125, 150, 200, 250, 300, 400};
	private static final int[] RANGED_DELAY_OPTIONS = {0, 5, 10, 20, 40, 60, 80, 100};
	private static final int[] RANGED_DAMAGE_PERCENT_OPTIONS = {25, 50, 75, 100, 125, 150, 200, 300, 400, 500};
	private static final int[] RANGED_INTERVAL_OPTIONS = {1, 2, 3, 4, 5, 8, 10, 15, 20};
	/**
	 * Index 0 holds NaN, the same value the Inherit presets use. findClosestFloatOptionIndex
	 * returns 0 for a value without an override and skips NaN candidates, so stepping forward from
	 * the inherit entry reaches the first real value and stepping back from it wraps to the last.
	 */
	private static final float[] RANGED_RANGE_OPTIONS = {Float.NaN, 8f, 12f, 16f, 24f, 32f, 48f, 64f};
	private static final float[] RANGED_SPEED_OPTIONS = {Float.NaN, 0.5f, 1f, 1.5f, 2f, 3f, 4f};
	private static final float[] RANGED_SIZE_OPTIONS = {Float.NaN, 0.5f, 1f, 1.5f, 2f, 3f};
	private static final float[] RANGED_SOUND_VOLUME_OPTIONS = {Float.NaN, 0.5f, 1f, 1.5f, 2f, 3f};
	private static final float[] RANGED_SOUND_PITCH_OPTIONS = {Float.NaN, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
	/**
	 * Candidate sounds for the picker. getBaseRangedSoundPresetOptions keeps only ids found in the
	 * sound registry and puts an empty string first to mean inherit.
	 */
	private static final String[] RANGED_SOUND_PRESET_CANDIDATES = {
			"mob_crafter:shot", "mob_crafter:power_up",
			"mob_crafter:beam_cannon_1", "mob_crafter:heal_magic_1",
			"mob_crafter:cannon_1", "mob_crafter:pistol_shot",
			"mob_crafter:ice_magic_2", "mob_crafter:flame_magic_1",
			"mob_crafter:thunder_magic_2", "mob_crafter:wind_magic_1",
			"minecraft:entity.arrow.shoot", "minecraft:item.crossbow.shoot",
			"minecraft:entity.blaze.shoot", "minecraft:entity.firework_rocket.launch",
			"minecraft:entity.ghast.shoot", "minecraft:entity.snowball.throw",
			"minecraft:entity.egg.throw", "minecraft:entity.experience_bottle.throw",
			"minecraft:item.trident.throw", "minecraft:entity.shulker.shoot",
			"minecraft:entity.witch.throw"
	};
	/**
	 * Launch offset presets as x, y, z. A draft matches a preset only when all three components
	 * agree within 0.0001 or all three lack an override; otherwise the button shows the custom
	 * label.
	 */
	private static final VectorPreset[] RANGED_LAUNCH_PRESETS = {
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.inherit", "Inherit", Float.NaN, Float.NaN, Float.NaN),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.center", "Center", 0f, 0f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.high", "High", 0f, 1f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.forward", "Forward", 0f, 0f, 1f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.left", "Left", -0.5f, 0f, 0.5f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.right", "Right", 0.5f, 0f, 0.5f)
	};
	/**
	 * Spin presets as yaw, pitch and roll values, matched the same way as the launch presets.
	 */
	private static final VectorPreset[] RANGED_SPIN_PRESETS = {
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.inherit", "Inherit", Float.NaN, Float.NaN, Float.NaN),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.none", "Off", 0f, 0f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.yaw", "Yaw", 20f, 0f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.pitch", "Pitch", 0f, 20f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.roll", "Roll", 0f, 0f, 20f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.triple", "All", 20f, 20f, 20f)
	};
	/**
	 * Ability headers are drawn at 36 + i * 60 while each slot's first button row sits at 46 + i *
	 * 60, so the buttons start 10 pixels below their header.
	 */
	private static final int ABILITY_CONTENT_Y = 36;
	private static final int ABILITY_SLOT_HEIGHT = 60;

	/**
	 * Immutable named triple. labelKey goes through trOrEn, which shows fallback when the key has
	 * no translation.
	 */
	private static final class VectorPreset {
		final String labelKey;
		final String fallback;
		final float x;
		final float y;
		final float z;

		private VectorPreset(String labelKey, String fallback, float x, float y, float z) {
			this.labelKey = labelKey;
			this.fallback = fallback;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	/**
	 * Fixes the GUI at 600 by 280 pixels. All the hard-coded offsets in this class assume that
	 * size.
	 */
	public GuistrategydocumentScreen(GuistrategydocumentMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.f_97726_ = 600;
		this.f_97727_ = 280;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Re-initialising removes every widget, so the lazily built panels must be built again.
		this.abilityWidgetsInitialized = false;
		this.rangedWidgetsInitialized = false;
		// Asks for the perk state of the squad currently selected in LeaderPerkClientState. The
		// widgets change only when the tick hook sees the shared version move.
		MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderPerkRequestPacket(LeaderPerkClientState.selectedSquadId));

		// Requests the unit list only once per client state; afterwards the lists come from the
		// cached server snapshot.
		if (!UnitEditorClient.hasServerUnitList()) {
			UnitEditorClient.requestUnitListFromServer();
		}

		// Starts filling the local unit cache in the background, so that a later option refresh
		// can fall back to local units if the server list is empty.
		UnitConfigLoader.warmAllUnitsCacheAsync();

		// These are the screen's top-left corner, set by the superclass init above, which is why
		// every widget is built after super.
		int left = this.f_97735_;
		int top = this.f_97736_;

		squadButtons.clear();
		for (int i = 0; i < MAX_SQUAD_BUTTONS; i++) {
			// Copy of the loop counter, because the lambda can only capture an effectively final
			// variable.
			int idx = i;
			Button b = Button.m_253074_(Component.m_237113_("-"), btn -> {
						if (idx >= LeaderPerkClientState.squads.size())
							return;
				long sid = LeaderPerkClientState.squads.get(idx).squadId;
				// A click only requests that squad's data and changes no local selection. The "> "
				// highlight moves when the reply updates the shared state and the tick hook
				// reapplies it.
				MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderPerkRequestPacket(sid));
					}).m_252987_(left + 10, top + 30 + i * 20, 110, 18).m_253136_();
			// Hidden until updateFromClientState gives the button a squad label.
			b.f_93624_ = false;
			this.m_142416_(b);
			squadButtons.add(b);
		}

		int tabY = top + 10;
		int tabX = left + 130;
		// Category tabs sit 62 pixels apart with 60-pixel widths. Clearing selectedPerk lets
		// updateFromClientState choose the first perk of the new category.
		tabCombat = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.tab.combat"), b -> {
				selectedCategory = LeaderPerk.Category.COMBAT;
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

		// Sub-tab x positions come from the widths plus 4-pixel gaps: leader at 0, ability at 64 +
		// 4 = 68, ranged at 64 + 78 + 8 = 150.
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
		for (int i = 0; i < MAX_PERK_BUTTONS; i++) {
			int slot = i;
			// A perk row only selects its perk for the detail view; buying happens through the
			// separate buy button.
			Button b = Button.m_253074_(Component.m_237113_(""), btn -> {
						LeaderPerk p = getVisiblePerk(slot);
						if (p != null) {
							selectedPerk = p;
						}
					}).m_252987_(left + 130, top + 34 + i * 20, 170, 18).m_253136_();
			b.f_93624_ = false;
			this.m_142416_(b);
			perkButtons.add(b);
		}

		// The local guard avoids sending when the shown state has no selection or no points. The
		// packet carries the squad id and the stat name as a string.
		statHpButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.button_stat_hp"), b -> {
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

		// Sends the selected perk's id for the selected squad. The button's active flag is kept by
		// updateBuyButtonState, and this guard only covers null state.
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
				// Passes whether Shift is held as the packet's second argument, beside the
				// selected squad id.
				MobCrafterMod.PACKET_HANDLER.sendToServer(new SquadRecallPacket(LeaderPerkClientState.selectedSquadId, m_96638_()));
					}).m_252987_(left + 522, top + 56, 66, 18).m_253136_();
				this.m_142416_(recallButton);

		// Applies the current shared state at once, so the screen is filled before the first tick.
		updateFromClientState();
	}

	/**
	 * Builds the ranged editor buttons once per init. The x columns come from a 34-pixel label for
	 * full rows (312 + 34 + 2 = 348) and a 28-pixel label for half rows (342 on the left, 446 on
	 * the right). Sound arrows share row 98 with the mode button, and the pitch and volume buttons
	 * share row 116 with count and cooldown; the page split in updateLeaderRangedWidgetVisibility
	 * keeps them from showing together.
	 */
	private void ensureRangedWidgetsInitialized() {
		if (this.rangedWidgetsInitialized) {
			return;
		}
		int left = this.f_97735_;
		int top = this.f_97736_;

		final int rangedFullButtonX = left + 312 + 34 + 2;
		final int rangedLeftButtonX = left + 312 + 28 + 2;
		final int rangedRightButtonX = left + 416 + 28 + 2;
		final int rangedTabRowX = left + 312;
		// Page buttons start 104 pixels past the label column, so core sits at 312 + 34 + 104 =
		// 450 and projectile 36 pixels further, at 486.
		final int rangedPageCoreX = rangedTabRowX + 34 + 104;
		final int rangedPageProjectileX = rangedPageCoreX + 34 + 2;

		this.saveRangedButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.button_save_ranged"),
				b -> saveLeaderRangedConfigs()).m_252987_(left + 522, top + 164, 66, 14).m_253136_();
		this.m_142416_(this.saveRangedButton);

		// Label left empty here; refreshLeaderRangedUiState writes the highlighted page name.
		this.rangedCorePageButton = Button.m_253074_(Component.m_237119_(), b -> {
			this.leaderRangedEditorPage = LeaderRangedEditorPage.CORE;
			// Forced refresh because changing the page alone does not change every value that the
			// fingerprint covers, and the highlight must move at once.
			refreshLeaderRangedUiState(true);
			// Re-runs the visibility split so that the buttons of the newly chosen page show and
			// the others hide.
			updateBuyButtonState();
		}).m_252987_(rangedPageCoreX, top + 78, 34, 14).m_253136_();
		this.m_142416_(this.rangedCorePageButton);

		this.rangedProjectilePageButton = Button.m_253074_(Component.m_237119_(), b -> {
			this.leaderRangedEditorPage = LeaderRangedEditorPage.PROJECTILE;
			refreshLeaderRangedUiState(true);
			updateBuyButtonState();
		}).m_252987_(rangedPageProjectileX, top + 78, 34, 14).m_253136_();
		this.m_142416_(this.rangedProjectilePageButton);

		this.rangedSoundTestButton = Button.m_253074_(trOrEn("gui.mob_crafter.uniteditor.button_sound_test", "Test"),
				b -> testPlayLeaderRangedSound()).m_252987_(left + 522, top + 164 - 16, 66, 14).m_253136_();
		this.m_142416_(this.rangedSoundTestButton);

		// The three slot tabs are 44 pixels wide with 2-pixel gaps. Each tab saves the current
		// editor into its draft before switching.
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

		// Toggles the overlay. setRangedReferencePickerOpen refuses to open it on the primary tab
		// or away from the ranged panel.
		this.rangedReferencePickButton = Button.m_253074_(Component.m_237119_(), b -> {
			setRangedReferencePickerOpen(!this.rangedReferencePickerOpen);
		}).m_252987_(rangedFullButtonX + 16, top + 180, 132, 14).m_253136_();
		this.m_142416_(this.rangedReferencePickButton);

		this.rangedReferenceNextButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_right"), b -> {
			cycleLeaderRangedReference(1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX + 18 + 132, top + 180, 14, 14).m_253136_();
		this.m_142416_(this.rangedReferenceNextButton);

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

		this.rangedSoundVolumeButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedSoundVolume(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedRightButtonX, top + 116, 68, 14).m_253136_();
		this.m_142416_(this.rangedSoundVolumeButton);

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

		this.rangedSpinPresetButton = Button.m_253074_(Component.m_237119_(), b -> {
			cycleLeaderRangedSpinPreset(m_96638_() ? -1 : 1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX, top + 186, 164, 14).m_253136_();
		this.m_142416_(this.rangedSpinPresetButton);

		this.rangedSoundPrevButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_left"), b -> {
			cycleLeaderRangedSoundId(-1);
			refreshLeaderRangedUiState(true);
		}).m_252987_(rangedFullButtonX, top + 98, 14, 14).m_253136_();
		this.m_142416_(this.rangedSoundPrevButton);

		// The sound pick button steps forward like the right arrow; unlike the reference pick
		// button it opens no overlay.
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

		// Set last, so that an exception while building leaves the flag false and the next call
		// tries again.
		this.rangedWidgetsInitialized = true;
	}

    /**
     * Builds the ability buttons once per init. Each slot has three rows 16 pixels apart (trigger,
     * effect, summon), and the right-hand column holds value, cooldown and count. Slot i starts at
     * top + 46 + i * 60, so slot 3's summon row lands at top + 258.
     */
    private void ensureAbilityWidgetsInitialized() {
        if (abilityWidgetsInitialized) return;
        final int left = this.f_97735_;
        final int top = this.f_97736_;

        saveAbilityButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guistrategydocument.ability_save"),
                b -> saveLeaderAbilities())
                .m_252987_(left + 522, top + 244, 66, 18)
                .m_253136_();
        // Hidden at first; updateAbilityWidgetVisibility shows it only on the ability panel.
        saveAbilityButton.f_93624_ = false;
        this.m_142416_(saveAbilityButton);

        for (int i = 0; i < ABILITY_SLOTS; i++) {
            // Captured by the lambdas so that each button acts on its own slot.
            final int fi = i;
            int ax = left + 312;
            int ay = top + 46 + i * ABILITY_SLOT_HEIGHT;
            int valueX = ax + ABILITY_MAIN_BUTTON_W + ABILITY_FIELD_GAP;
            int ey = ay + 16;
            int sy = ey + 16;
            // Placeholder values so the first labels have content; syncAbilityPanelFromState
            // replaces them with server values right after.
            abilityTriggerTypes[i] = "HP_BELOW";
            abilityEffectTypes[i] = "BURST_BOOST";
            abilityTriggerValues[i] = 0.5f;
            abilityCooldownValues[i] = 600;
            abilitySummonCounts[i] = 1;

            abilityTriggerBtns[i] = Button.m_253074_(triggerButtonLabel(fi), b -> {
                cycleTriggerType(fi);
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax, ay, 86, 14).m_253136_();
            abilityTriggerBtns[i].f_93624_ = false;
            this.m_142416_(abilityTriggerBtns[i]);

            abilityTriggerValueBtns[i] = Button.m_253074_(Component.m_237119_(), b -> {
                cycleAbilityTriggerValue(fi, m_96638_() ? -1 : 1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(valueX, ay, 48, 14).m_253136_();
            abilityTriggerValueBtns[i].f_93624_ = false;
            this.m_142416_(abilityTriggerValueBtns[i]);

            abilityEffectBtns[i] = Button.m_253074_(effectButtonLabel(fi), b -> {
                cycleEffectType(fi);
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax, ey, 86, 14).m_253136_();
            abilityEffectBtns[i].f_93624_ = false;
            this.m_142416_(abilityEffectBtns[i]);

            abilityCooldownBtns[i] = Button.m_253074_(Component.m_237119_(), b -> {
                cycleAbilityCooldown(fi, m_96638_() ? -1 : 1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(valueX, ey, 48, 14).m_253136_();
            abilityCooldownBtns[i].f_93624_ = false;
            this.m_142416_(abilityCooldownBtns[i]);

            summonPrevButtons[i] = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_left"), b -> {
                cycleSummonOption(fi, -1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax, sy, 14, 14).m_253136_();
            summonPrevButtons[i].f_93624_ = false;
            this.m_142416_(summonPrevButtons[i]);

            // The summon pick button also steps forward; summon slots have no list overlay.
            summonPickButtons[i] = Button.m_253074_(Component.m_237119_(), b -> {
                cycleSummonOption(fi, 1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax + 16, sy, 52, 14).m_253136_();
            summonPickButtons[i].f_93624_ = false;
            this.m_142416_(summonPickButtons[i]);

            summonNextButtons[i] = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_right"), b -> {
                cycleSummonOption(fi, 1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(ax + 16 + 52 + 2, sy, 14, 14).m_253136_();
            summonNextButtons[i].f_93624_ = false;
            this.m_142416_(summonNextButtons[i]);

            summonCountButtons[i] = Button.m_253074_(Component.m_237119_(), b -> {
                cycleAbilitySummonCount(fi, m_96638_() ? -1 : 1);
                updateAbilityButtonMessages(fi);
            }).m_252987_(valueX, sy, 48, 14).m_253136_();
            summonCountButtons[i].f_93624_ = false;
            this.m_142416_(summonCountButtons[i]);
        }

        abilityWidgetsInitialized = true;
    }

    /**
     * Runs every client tick. A version change in the shared state comes first, so that the
     * fingerprint checks below run against the rebuilt data. Both refresh calls pass false, so
     * they only compare fingerprint strings unless something really changed.
     */
    @Override
    public void m_181908_() {
        super.m_181908_();
        if (this.lastStateVersion != LeaderPerkClientState.version) {
            this.lastStateVersion = LeaderPerkClientState.version;
            // Perk status lines depend on perk levels and points, so cached tooltips are dropped
            // whenever new state arrives.
            this.perkTooltipCache.clear();
            updateFromClientState();
            if (this.rightPanel == RightPanel.ABILITY) syncAbilityPanelFromState();
        }
        // Keeps requesting full leader unit data until its block list is present; the ranged
        // editor and the 3D preview depend on it.
        refreshLeaderUnitDataIfNeeded();
        // Called every tick, so button visibility and activity follow the shared state within one
        // tick.
        updateBuyButtonState();
        if (this.rightPanel == RightPanel.ABILITY) {
            refreshAbilityUiState(false);
        }
        if (this.rightPanel == RightPanel.RANGED) {
            refreshLeaderRangedUiState(false);
        }
    }

    /**
     * Re-applies the whole shared state: squad labels, tab activity, perk rows, the selected perk,
     * the ranged drafts and whichever right panel is open. It runs from init, on every state
     * version change and after each category tab click.
     */
    private void updateFromClientState() {
        int n = LeaderPerkClientState.squads.size();
        for (int i = 0; i < this.squadButtons.size(); i++) {
            Button b = this.squadButtons.get(i);
            if (i < n) {
                LeaderPerkClientState.SquadEntry e = LeaderPerkClientState.squads.get(i);
                String name = squadButtonLabel(e);
                Component msg = Component.m_237113_(name);
                // Prefixes the selected squad with a yellow "> " marker.
                if (LeaderPerkClientState.hasSelection && e.squadId == LeaderPerkClientState.selectedSquadId) {
                    msg = Component.m_237113_("> ").m_130940_(ChatFormatting.YELLOW).m_7220_(msg);
                }
                b.m_93666_(msg);
                b.f_93624_ = true;
                b.f_93623_ = true;
            } else {
                b.f_93624_ = false;
            }
        }

        boolean hasSel = LeaderPerkClientState.hasSelection;
        // Category tabs stay clickable only while a squad is selected.
        if (this.tabCombat != null) this.tabCombat.f_93623_ = hasSel;
        if (this.tabSupport != null) this.tabSupport.f_93623_ = hasSel;
        if (this.tabUtility != null) this.tabUtility.f_93623_ = hasSel;
        // The open panel's own tab is made inactive so that it reads as the current one.
        if (this.subTabLeader != null) this.subTabLeader.f_93623_ = hasSel && this.rightPanel != RightPanel.LEADER;
        if (this.subTabAbility != null) this.subTabAbility.f_93623_ = hasSel && this.rightPanel != RightPanel.ABILITY;
        if (this.subTabRanged != null) this.subTabRanged.f_93623_ = hasSel && this.rightPanel != RightPanel.RANGED;

        for (int i = 0; i < this.perkButtons.size(); i++) {
            Button b = this.perkButtons.get(i);
            if (!hasSel) {
                b.f_93624_ = false;
                continue;
            }

            // Row i shows the i-th perk of the selected category. Rows with no perk behind them
            // are hidden.
            LeaderPerk p = getVisiblePerk(i);
            if (p == null) {
                b.f_93624_ = false;
                continue;
            }

            b.f_93624_ = true;
            b.m_93666_(perkLabel(p));
            b.f_93623_ = true;
        }

        if (!hasSel) {
            selectedPerk = null;
        } else {
            // keep selection within the selected category
            if (selectedPerk == null || selectedPerk.category != selectedCategory) {
                // Falls back to the category's first perk, which is null if the category has no
                // perks.
                selectedPerk = getVisiblePerk(0);
            }
        }

        // Replaces both drafts from the shared state, so that an incoming update discards any
        // unsaved ranged edits.
        syncLeaderRangedDraftsFromState();

        // Builds only the widgets of the open panel; the other panel's widgets wait until that
        // panel is opened.
        if (this.rightPanel == RightPanel.ABILITY) {
            ensureAbilityWidgetsInitialized();
        } else if (this.rightPanel == RightPanel.RANGED) {
            ensureRangedWidgetsInitialized();
        }

        // Visibility is set after any lazy build above, so newly made buttons get their flags in
        // the same pass.
        updateBuyButtonState();
        updateAbilityWidgetVisibility();
        if (this.rightPanel == RightPanel.ABILITY) {
            ensureSummonOptionsLoaded();
            syncAbilityPanelFromState();
            refreshAbilityUiState(true);
        }
        if (this.rightPanel == RightPanel.RANGED) {
            ensureRangedReferenceOptionsLoaded();
            syncLeaderRangedEditorFromDraft();
            refreshLeaderRangedUiState(true);
        } else {
            // Clearing the fingerprint forces a full rebuild on the next visit to the ranged
            // panel.
            this.leaderRangedUiStateKey = "";
        }
    }

    /**
     * Label precedence is display name, then commander name, then "#" plus the id. A squad with
     * both names blank and id 42 shows as "#42".
     */
    private String squadButtonLabel(LeaderPerkClientState.SquadEntry squad) {
        if (squad == null) return "";
        if (squad.displayName != null && !squad.displayName.isBlank()) return squad.displayName;
        if (squad.commanderName != null && !squad.commanderName.isBlank()) return squad.commanderName;
        return "#" + squad.squadId;
    }

    /**
     * Sets visibility and activity for the sub-tabs, recall, stat, ranged editor and buy buttons.
     * The tick hook calls it every tick, so these flags track the shared state.
     */
    private void updateBuyButtonState() {
        boolean hasSelection = LeaderPerkClientState.hasSelection;
        if (this.subTabLeader != null) this.subTabLeader.f_93623_ = hasSelection && this.rightPanel != RightPanel.LEADER;
        if (this.subTabAbility != null) this.subTabAbility.f_93623_ = hasSelection && this.rightPanel != RightPanel.ABILITY;
        if (this.subTabRanged != null) this.subTabRanged.f_93623_ = hasSelection && this.rightPanel != RightPanel.RANGED;
        if (this.recallButton != null) {
            this.recallButton.f_93623_ = LeaderPerkClientState.hasSelection && LeaderPerkClientState.isOwner;
            // The recall button hides while the ability panel is open and is clickable only for
            // the squad's owner.
            this.recallButton.f_93624_ = (this.rightPanel != RightPanel.ABILITY);
        }
        boolean isLeaderPanel = (this.rightPanel == RightPanel.LEADER);
        // Spending needs four things at once: the leader panel, a selected squad, ownership, and
        // at least one point.
        boolean canSpend = isLeaderPanel && LeaderPerkClientState.hasSelection && LeaderPerkClientState.isOwner && LeaderPerkClientState.points > 0;
        UnitData leaderUnit = getCurrentLeaderUnitData();
        boolean showRangedEditor = this.rightPanel == RightPanel.RANGED && LeaderPerkClientState.hasSelection;
        // Ranged editing needs the owner plus loaded leader unit data with ranged attacks enabled;
        // without that, the editor shows but cannot be clicked.
        boolean canEditRanged = showRangedEditor && LeaderPerkClientState.isOwner && leaderUnit != null && leaderUnit.rangedEnabled;
        if (this.statHpButton != null) {
            this.statHpButton.f_93624_ = isLeaderPanel;
            this.statHpButton.f_93623_ = canSpend;
        }
        if (this.statMeleeButton != null) {
            this.statMeleeButton.f_93624_ = isLeaderPanel;
            this.statMeleeButton.f_93623_ = canSpend;
        }
        if (this.statRangedButton != null) {
            this.statRangedButton.f_93624_ = isLeaderPanel;
            this.statRangedButton.f_93623_ = canSpend;
        }
        if (this.statSpeedButton != null) {
            this.statSpeedButton.f_93624_ = isLeaderPanel;
            this.statSpeedButton.f_93623_ = canSpend;
        }
        // Ranged widgets are always refreshed, even when no buy button exists yet, which is why
        // this runs before the null check below.
        updateLeaderRangedWidgetVisibility(showRangedEditor, canEditRanged);

        if (this.buyButton == null) return;
        this.buyButton.f_93624_ = isLeaderPanel;
        LeaderPerk p = selectedPerk;
        if (p == null || !LeaderPerkClientState.hasSelection || !LeaderPerkClientState.isOwner) {
            this.buyButton.f_93623_ = false;
            return;
        }

        // Each check below disables buying and stops. With maxLevel 3 and the perk at level 3, the
        // first check already fails.
        int currentLv = LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, p);
        currentLv = p.clampLevel(currentLv);
        if (currentLv >= p.maxLevel) {
            this.buyButton.f_93623_ = false;
            return;
        }
        // The leader's level must reach the perk's requiredLevel.
        if (LeaderPerkClientState.leaderLevel < p.requiredLevel) {
            this.buyButton.f_93623_ = false;
            return;
        }

        // A prerequisite blocks only when it resolves to a known perk at level 0; an id that does
        // not resolve blocks nothing.
        if (p.prerequisiteId != null && !p.prerequisiteId.isBlank()) {
            LeaderPerk pre = LeaderPerk.fromId(p.prerequisiteId);
            if (pre != null && LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, pre) <= 0) {
                this.buyButton.f_93623_ = false;
                return;
            }
        }

        // Buying is enabled only when points cover the cost; 2 points against a cost of 3 stays
        // disabled.
        this.buyButton.f_93623_ = LeaderPerkClientState.points >= p.costPoints;
    }

    /**
     * Switches the right column. Leaving the ranged panel first writes the editor into its draft,
     * so the chosen reference survives. Entering the ability panel reloads slots from server
     * state, so unsaved ability edits are lost on a panel switch.
     */
    private void switchRightPanel(RightPanel panel) {
        if (panel == null) return;
        if (this.rightPanel == RightPanel.RANGED) {
            storeLeaderRangedEditorIntoDraft();
        }
        this.rightPanel = panel;
        if (this.rightPanel == RightPanel.ABILITY) {
            ensureAbilityWidgetsInitialized();
            ensureSummonOptionsLoaded();
            syncAbilityPanelFromState();
            refreshAbilityUiState(true);
        } else if (this.rightPanel == RightPanel.RANGED) {
            ensureRangedWidgetsInitialized();
            ensureRangedReferenceOptionsLoaded();
            syncLeaderRangedEditorFromDraft();
            refreshLeaderRangedUiState(true);
        }
        updateAbilityWidgetVisibility();
        updateBuyButtonState();
    }

    /**
     * Returns the perk at position slot among the perks of the selected category, in
     * LeaderPerk.values() order, or null past the end. If the combat perks are declared first,
     * fourth and sixth, slot 1 returns the fourth constant.
     */
    private LeaderPerk getVisiblePerk(int slot) {
        int idx = 0;
        for (LeaderPerk p : LeaderPerk.values()) {
            if (p.category != this.selectedCategory) continue;
            if (idx == slot) return p;
            idx++;
        }
        return null;
    }

    /**
     * The name is clipped to 108 pixels so that the status still fits on the 170-pixel row.
     */
    private Component perkLabel(LeaderPerk p) {
        String name = ellipsize(perkName(p).getString(), 108);
        MutableComponent out = Component.m_237113_(name);
        out.m_7220_(Component.m_237113_(" "));
        out.m_7220_(perkStatus(p));
        return out;
    }

    /**
     * An untranslated key resolves to the key text itself, so equality with the key means no
     * translation exists. The fallback is the humanized id, such as "eagle_eye" becoming "Eagle
     * Eye".
     */
    private Component perkName(LeaderPerk p) {
        String key = "perk.mob_crafter." + p.perkId + ".name";
        MutableComponent translated = Component.m_237115_(key);
        String resolved = translated.getString();
        if (resolved != null && !resolved.equals(key)) return translated;
        return Component.m_237113_(humanizeId(p.perkId));
    }

    /**
     * Same lookup as perkName; with no translation it shows the English text from
     * defaultPerkDescription.
     */
    private Component perkDescription(LeaderPerk p) {
        String key = "perk.mob_crafter." + p.perkId + ".desc";
        MutableComponent translated = Component.m_237115_(key);
        String resolved = translated.getString();
        if (resolved != null && !resolved.equals(key)) return translated;
        return Component.m_237113_(defaultPerkDescription(p));
    }

    /**
     * Status order: maxed in green, owned below max in yellow, then for level 0 either locked in
     * red (leader level too low or prerequisite not owned) or available in yellow. The level is
     * clamped first, so stored values out of range still classify.
     */
    private Component perkStatus(LeaderPerk p) {
        int lv = LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, p);
        lv = p.clampLevel(lv);
        if (lv >= p.maxLevel && lv > 0) {
            return Component.m_237110_("gui.mob_crafter.guistrategydocument.status.max_level", lv, p.maxLevel).m_130940_(ChatFormatting.GREEN);
        }
        if (lv > 0) {
            return Component.m_237110_("gui.mob_crafter.guistrategydocument.status.level", lv, p.maxLevel).m_130940_(ChatFormatting.YELLOW);
        }

        boolean locked = false;
        if (LeaderPerkClientState.leaderLevel < p.requiredLevel) locked = true;
        if (p.prerequisiteId != null && !p.prerequisiteId.isBlank()) {
            LeaderPerk pre = LeaderPerk.fromId(p.prerequisiteId);
            if (pre != null && LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, pre) <= 0) locked = true;
        }

        if (locked) return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked").m_130940_(ChatFormatting.RED);
        return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.available").m_130940_(ChatFormatting.YELLOW);
    }

    private Component perkEffectSummary(LeaderPerk p) {
        java.util.List<Component> parts = new java.util.ArrayList<>();
        appendPerkStatSummaryParts(parts, p);
        appendPerkUnlockSummaryParts(parts, p);
        if (parts.isEmpty()) return Component.m_237113_("-");

        MutableComponent out = Component.m_237113_("(").m_130940_(ChatFormatting.GRAY);
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out = out.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
            out = out.m_7220_(parts.get(i).m_6881_().m_130940_(ChatFormatting.AQUA));
        }
        out = out.m_7220_(Component.m_237113_(")").m_130940_(ChatFormatting.GRAY));
        return out;
    }

    /**
     * Adds one line per nonzero stat bonus. Whole HP values print without decimals, so 10 gives
     * "+10/Lv" and 2.5 gives "+2.5/Lv"; multipliers become percentages, so 0.02 gives "+2%/Lv".
     */
    private void appendPerkStatSummaryParts(java.util.List<Component> parts, LeaderPerk perk) {
        if (perk.bonusHp != 0.0f) {
            String hp = Math.abs(perk.bonusHp - Math.round(perk.bonusHp)) < 0.0001f
                    ? String.valueOf(Math.round(perk.bonusHp))
                    : String.format(java.util.Locale.ROOT, "%.1f", perk.bonusHp);
            parts.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.effect.hp").m_7220_(Component.m_237113_("+" + hp + "/Lv")));
        }
        if (perk.meleeMultiplierAdd != 0.0f) {
            int pct = Math.round(perk.meleeMultiplierAdd * 100.0f);
            parts.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.effect.melee").m_7220_(Component.m_237113_("+" + pct + "%/Lv")));
        }
        if (perk.rangedMultiplierAdd != 0.0f) {
            int pct = Math.round(perk.rangedMultiplierAdd * 100.0f);
            parts.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.effect.ranged").m_7220_(Component.m_237113_("+" + pct + "%/Lv")));
        }
        if (perk.speedMultiplierAdd != 0.0f) {
            int pct = Math.round(perk.speedMultiplierAdd * 100.0f);
            parts.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.effect.speed").m_7220_(Component.m_237113_("+" + pct + "%/Lv")));
        }
    }

    private void appendPerkUnlockSummaryParts(java.util.List<Component> parts, LeaderPerk perk) {
        switch (perk) {
            case RANGED_SECONDARY -> parts.add(localizedJaEnComponent("第2射撃解放", "Ranged II"));
            case RANGED_TERTIARY -> parts.add(localizedJaEnComponent("第3射撃解放", "Ranged III"));
            case ABILITY_SLOT_2 -> parts.add(localizedJaEnComponent("能力枠2", "Ability II"));
            case ABILITY_SLOT_3 -> parts.add(localizedJaEnComponent("能力枠3", "Ability III"));
            case ABILITY_SLOT_4 -> parts.add(localizedJaEnComponent("能力枠4", "Ability IV"));
            case ABILITY_DEFENSIVE_FIELD -> parts.add(localizedJaEnComponent("防御フィールド解放", "Defensive Field"));
            case ABILITY_EMERGENCY_EVASION -> parts.add(localizedJaEnComponent("緊急回避解放", "Evasion"));
            case ABILITY_COMMAND_AURA -> parts.add(localizedJaEnComponent("指揮オーラ解放", "Command Aura"));
            case ABILITY_SUMMON_UNIT -> parts.add(localizedJaEnComponent("援軍/配下解放", "Reinforce/Subord."));
            default -> {
            }
        }
    }

	/**
	 * Effect lines for the detail view and tooltips: stat bonuses first, then the unlock line or
	 * lines for unlock perks. The summon unlock adds two lines, one per summon effect it opens.
	 */
	private List<Component> buildPerkEffectLines(LeaderPerk perk) {
		List<Component> lines = new ArrayList<>();
		if (perk == null)
			return lines;
		appendPerkStatSummaryParts(lines, perk);
		switch (perk) {
			case RANGED_SECONDARY -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7b2c2\u9060\u8ddd\u96e2\u30b9\u30ed\u30c3\u30c8", "Unlock: 2nd ranged slot"));
			case RANGED_TERTIARY -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7b2c3\u9060\u8ddd\u96e2\u30b9\u30ed\u30c3\u30c8", "Unlock: 3rd ranged slot"));
			case ABILITY_SLOT_2 -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7279\u6b8a\u80fd\u529b\u30b9\u30ed\u30c3\u30c82", "Unlock: ability slot 2"));
			case ABILITY_SLOT_3 -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7279\u6b8a\u80fd\u529b\u30b9\u30ed\u30c3\u30c83", "Unlock: ability slot 3"));
			case ABILITY_SLOT_4 -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7279\u6b8a\u80fd\u529b\u30b9\u30ed\u30c3\u30c84", "Unlock: ability slot 4"));
			case ABILITY_DEFENSIVE_FIELD -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u9632\u5fa1\u30d5\u30a3\u30fc\u30eb\u30c9", "Unlock: Defensive Field"));
			case ABILITY_EMERGENCY_EVASION -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u7dca\u6025\u56de\u907f", "Unlock: Emergency Evasion"));
			case ABILITY_COMMAND_AURA -> lines
					.add(localizedJaEnComponent("\u89e3\u653e: \u6307\u63ee\u30aa\u30fc\u30e9", "Unlock: Command Aura"));
			case ABILITY_SUMMON_UNIT -> {
				lines.add(localizedJaEnComponent("\u89e3\u653e: \u63f4\u8ecd\u53ec\u559a (60\u79d2)", "Unlock: Reinforcements (60s)"));
				lines.add(localizedJaEnComponent("\u89e3\u653e: \u914d\u4e0b\u751f\u6210 (1\u4f53\u5e38\u99d0)",
						"Unlock: Subordinate Spawn (1 persistent)"));
			}
			default -> {
			}
		}
		return lines;
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
		int ax = this.f_97735_;
		int ay = this.f_97736_;
		int ar = ax + this.f_97726_;
		int ab = ay + this.f_97727_;
		// Full translucent backdrop, then a darker right panel, then two 1-pixel dividers at 125
		// and 305 that separate the squad list, the perk list and the right panel.
		guiGraphics.m_280509_(ax, ay, ar, ab, 0xCC000000);
		guiGraphics.m_280509_(ax + 306, ay + 6, ar - 6, ab - 6, 0xEE000000);
		int splitX = ax + 125;
		guiGraphics.m_280509_(splitX, ay + 6, splitX + 1, ab - 6, 0xFF777777);
		int rightSplitX = ax + 305;
		guiGraphics.m_280509_(rightSplitX, ay + 6, rightSplitX + 1, ab - 6, 0xFF777777);
		// Section boxes are drawn only when the ranged panel has a squad, matching when its
		// widgets show.
		if (LeaderPerkClientState.hasSelection && this.rightPanel == RightPanel.RANGED) {
			renderRangedPanelBackground(guiGraphics, ax, ay);
		}
		if (this.rightPanel == RightPanel.LEADER) {
			// The preview method returns by itself when the leader entity is not loaded or not
			// alive.
			renderLeaderPreview(guiGraphics, mouseX, mouseY, partialTicks);
		}
	}

	/**
	 * Chooses where the reference picker goes. Candidates are beside the GUI (right or left),
	 * above or below it, and inside its body (the four corners and one centred on the pick
	 * button). The chosen one covers the least visible widget area; ties go to the larger area,
	 * then to the earlier candidate. Each rectangle is {x, y, width, height}.
	 */
	private int[] getRangedReferencePickerDockRect() {
		int gap = 8;
		int margin = 12;
		int preferredW = 230;
		int preferredH = 180;
		List<int[]> candidates = new ArrayList<>();

		int rightX = this.f_97735_ + this.f_97726_ + gap;
		int rightW = this.f_96543_ - rightX - margin;
		// Side panels take the GUI height minus margins, 280 - 24 = 256 here, with 132 as the
		// floor.
		int sideH = Math.max(132, this.f_97727_ - margin * 2);
		// A side slot needs at least 180 pixels of width. On an 854-pixel screen with the GUI at x
		// 127, the right side has 854 - 735 - 12 = 107 pixels and is skipped.
		if (rightW >= 180) {
			candidates.add(new int[] { rightX, this.f_97736_ + margin, Math.min(preferredW, rightW), sideH });
		}

		int leftW = this.f_97735_ - gap - margin;
		if (leftW >= 180) {
			candidates.add(new int[] { margin, this.f_97736_ + margin, Math.min(preferredW, leftW), sideH });
		}

		int anchorCenterX = this.rangedReferencePickButton == null
				? (this.f_97735_ + this.f_97726_ / 2)
				: this.rangedReferencePickButton.m_252754_() + this.rangedReferencePickButton.m_5711_() / 2;
		int maxScreenW = Math.max(180, this.f_96543_ - margin * 2);

		int belowY = this.f_97736_ + this.f_97727_ + gap;
		int belowH = this.f_96544_ - belowY - margin;
		if (belowH >= 120) {
			int panelW = Math.min(preferredW, maxScreenW);
			// Centred under the pick button and clamped so that the panel stays a margin inside
			// the screen edges.
			int panelX = Mth.m_14045_(anchorCenterX - panelW / 2, margin, this.f_96543_ - margin - panelW);
			candidates.add(new int[] { panelX, belowY, panelW, Math.min(preferredH, belowH) });
		}

		int aboveH = this.f_97736_ - gap - margin;
		if (aboveH >= 120) {
			int panelW = Math.min(preferredW, maxScreenW);
			int panelX = Mth.m_14045_(anchorCenterX - panelW / 2, margin, this.f_96543_ - margin - panelW);
			int panelH = Math.min(preferredH, aboveH);
			candidates.add(new int[] { panelX, this.f_97736_ - gap - panelH, panelW, panelH });
		}

		int bodyX = this.f_97735_ + 8;
		int bodyY = this.f_97736_ + 34;
		int bodyRight = this.f_97735_ + this.f_97726_ - 8;
		int bodyBottom = this.f_97736_ + this.f_97727_ - 20;
		int bodyW = bodyRight - bodyX;
		int bodyH = bodyBottom - bodyY;
		// With the fixed 600 by 280 size, the body is 584 by 226, so the column is max(170, 286) =
		// 286, the panel is 230 by 180, and because 226 > 188 the two bottom corners are added
		// too.
		if (bodyW >= 170 && bodyH >= 120) {
			int innerGap = 12;
			int columnW = Math.max(170, (bodyW - innerGap) / 2);
			int panelW = Math.min(preferredW, columnW);
			int panelH = Math.min(preferredH, bodyH);

			candidates.add(new int[] { bodyX, bodyY, panelW, panelH });
			candidates.add(new int[] { bodyRight - panelW, bodyY, panelW, panelH });

			if (bodyH > panelH + 8) {
				candidates.add(new int[] { bodyX, bodyBottom - panelH, panelW, panelH });
				candidates.add(new int[] { bodyRight - panelW, bodyBottom - panelH, panelW, panelH });
			}

			int centeredX = Mth.m_14045_(anchorCenterX - panelW / 2, bodyX, bodyRight - panelW);
			candidates.add(new int[] { centeredX, bodyY, panelW, panelH });
		}

		// Pick the candidate that covers the least visible widget area; on ties prefer the larger one.
		List<int[]> obstacles = collectVisibleWidgetRectsForPicker();
		if (!candidates.isEmpty()) {
			int bestIndex = 0;
			long bestOverlap = Long.MAX_VALUE;
			int bestArea = -1;
			for (int i = 0; i < candidates.size(); i++) {
				int[] rect = candidates.get(i);
				long overlap = computePickerRectOverlap(rect, obstacles);
				int area = rect[2] * rect[3];
				if (overlap < bestOverlap || (overlap == bestOverlap && area > bestArea)) {
					bestOverlap = overlap;
					bestArea = area;
					bestIndex = i;
				}
			}
			return candidates.get(bestIndex);
		}

		// Last resort: an overlay at the body's top-left, at most 24 pixels smaller than the GUI
		// each way.
		int overlayW = Math.min(preferredW, this.f_97726_ - 24);
		int overlayH = Math.min(preferredH, this.f_97727_ - 24);
		return new int[] { this.f_97735_ + 8, this.f_97736_ + 34, overlayW, overlayH };
	}

	/**
	 * Collects each visible widget with 3 pixels of padding on every side, so a candidate that
	 * only touches a button still counts as overlapping it.
	 */
	private List<int[]> collectVisibleWidgetRectsForPicker() {
		List<int[]> rects = new ArrayList<>();
		for (Renderable renderable : this.f_169369_) {
			if (renderable instanceof AbstractWidget widget && widget.f_93624_) {
				int widgetW = widget.m_5711_();
				int widgetH = widget.m_93694_();
				if (widgetW <= 0 || widgetH <= 0)
					continue;
				rects.add(new int[] { widget.m_252754_() - 3, widget.m_252907_() - 3, widgetW + 6, widgetH + 6 });
			}
		}
		return rects;
	}

	/**
	 * Sums the intersection area with every obstacle. A rectangle at 0,0 of size 10 by 10 against
	 * an obstacle at 5,5 of the same size adds 5 * 5 = 25. Overlapping obstacles are each counted,
	 * and the long total avoids int overflow.
	 */
	private long computePickerRectOverlap(int[] rect, List<int[]> obstacles) {
		long total = 0L;
		for (int[] obstacle : obstacles) {
			int overlapW = Math.min(rect[0] + rect[2], obstacle[0] + obstacle[2]) - Math.max(rect[0], obstacle[0]);
			int overlapH = Math.min(rect[1] + rect[3], obstacle[1] + obstacle[3]) - Math.max(rect[1], obstacle[1]);
			if (overlapW <= 0 || overlapH <= 0)
				continue;
			total += (long) overlapW * (long) overlapH;
		}
		return total;
	}

	/**
	 * Re-positions the overlay and hands it the current options, category and selected id. Render
	 * and click call it each time, so the overlay follows screen resizes and list changes.
	 */
	private void syncRangedReferencePickerOverlay() {
		int[] rect = getRangedReferencePickerDockRect();
		this.rangedReferencePickerOverlay.setBounds(rect[0], rect[1], rect[2], rect[3]);
		this.rangedReferencePickerOverlay.setOptions(this.rangedReferenceOptions, this.rangedReferencePickerCategory,
				getSelectedRangedReferenceId());
	}

	/**
	 * Opening is allowed only on the ranged panel with an extra-slot tab; any other request leaves
	 * the picker closed. Options are loaded before syncing so that the list is current when the
	 * picker first draws.
	 */
	private void setRangedReferencePickerOpen(boolean open) {
		boolean allow = open
				&& this.rightPanel == RightPanel.RANGED
				&& this.leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY;
		this.rangedReferencePickerOpen = allow;
		if (allow) {
			ensureRangedReferenceOptionsLoaded();
			syncRangedReferencePickerOverlay();
		}
	}

	/**
	 * Applies a picked entry: moves the option index, switches the picker category to the entry's
	 * folder, writes the id into the current draft, relabels the pick button and closes the
	 * picker.
	 */
	private void applyRangedReferenceOption(UnitReferenceOptions.Option option) {
		if (option == null)
			return;
		ensureRangedReferenceOptionsLoaded();
		setRangedReferenceById(option.id, true);
		this.rangedReferencePickerCategory = option.categoryKey;
		LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
		if (draft != null) {
			draft.referenceUnitId = option.id;
		}
		updateRangedReferencePickerLabel();
		setRangedReferencePickerOpen(false);
	}

	/**
	 * Draws the leader in the bottom-right corner. A 72-pixel 3D unit preview is used when full
	 * block data exists; if that throws, the entity render below is used instead.
	 */
	private void renderLeaderPreview(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		StructureEntity leader = getCurrentLeaderEntity();
		if (leader == null || !leader.m_6084_())
			return;

		UnitData leaderUnit = getCurrentLeaderUnitData();
		if (leaderUnit != null && leaderUnit.blocks != null && !leaderUnit.blocks.isEmpty()) {
			int previewSize = 72;
			int previewX = this.f_97735_ + this.f_97726_ - previewSize - 4;
			int previewY = this.f_97736_ + 202;
			try {
				UnitEditorClient.renderUnitPreview3D(guiGraphics, previewX, previewY, previewSize, leaderUnit,
						partialTicks);
				return;
			} catch (Throwable ignored) {
				// fall back to the entity preview below
			}
		}

		int x = this.f_97735_ + this.f_97726_ - 40;
		int y = this.f_97736_ + 268;
		LivingEntity le = leader;
		float h = le.m_20206_();
		float w = le.m_20205_();
		// Scale is 36 * (1.8 / largest dimension), clamped to 14..44. A 3.6-tall entity gets 18, a
		// 0.9-tall one would get 72 and clamps to 44, and a non-finite or near-zero size counts as
		// 1.8, giving 36.
		float maxDim = Math.max(h, w);
		if (!Float.isFinite(maxDim) || maxDim <= 0.01f)
			maxDim = 1.8f;
		float ref = 1.8f;
		float scaled = 36.0f * (ref / maxDim);
		int scale = (int) Mth.m_14036_(scaled, 14.0f, 44.0f);
		try {
			InventoryScreen.m_274545_(guiGraphics, x, y, scale, x - mouseX, y - mouseY, le);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Keeps asking for the leader's full unit data while its block list is missing. The local
	 * async warm-up runs every tick, and the server request is limited by the throttle below.
	 */
	private void refreshLeaderUnitDataIfNeeded() {
		if (!LeaderPerkClientState.hasSelection) {
			// No selection resets the throttle, so the next selected leader is requested without
			// delay.
			lastLeaderUnitRefreshId = "";
			lastLeaderUnitRefreshMs = 0L;
			return;
		}

		StructureEntity leader = getCurrentLeaderEntity();
		if (leader == null || !leader.m_6084_())
			return;
		String unitId = leader.getUnitId();
		if (unitId == null || unitId.isBlank())
			return;
		if (!unitId.equals(lastLeaderUnitRefreshId)) {
			lastLeaderUnitRefreshId = unitId;
			lastLeaderUnitRefreshMs = 0L;
		}
		long now = Util.m_137550_();
		UnitData leaderUnit = getCurrentLeaderUnitData();
		boolean needsFullData = leaderUnit == null || leaderUnit.blocks == null || leaderUnit.blocks.isEmpty();
		if (needsFullData) {
			UnitEditorClient.warmClientUnitDataAsync(unitId);
		}
		if (!needsFullData) {
			return;
		}
		// ask the server at most once per second
		if (now - lastLeaderUnitRefreshMs < 1000L) {
			return;
		}
		lastLeaderUnitRefreshMs = now;
		UnitEditorClient.requestUnitDataFromServer(unitId);
	}

	/**
	 * Draws boxes behind the ranged widget groups, lined up with their rows. The primary tab gets
	 * one wide box; the core page gets an editor box and a reference box; the projectile page gets
	 * audio, projectile and transform boxes. Both extra-slot pages then get a summary box. The
	 * wide width is 600 - 308 - 10 = 282 pixels.
	 */
	private void renderRangedPanelBackground(GuiGraphics guiGraphics, int left, int top) {
		int sectionX = left + 312 - 4;
		int sectionWidth = 208;
		int wideSectionWidth = this.f_97726_ - 308 - 10;
		if (this.leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
			drawRangedSectionBox(guiGraphics, sectionX, top + 98 - 8, wideSectionWidth, 102);
			return;
		}
		if (this.leaderRangedEditorPage == LeaderRangedEditorPage.CORE) {
			drawRangedSectionBox(guiGraphics, sectionX, top + 98 - 8, sectionWidth, 78);
			drawRangedSectionBox(guiGraphics, sectionX, top + 180 - 8, sectionWidth, 28);
		} else {
			drawRangedSectionBox(guiGraphics, sectionX, top + 98 - 8, sectionWidth, 46);
			drawRangedSectionBox(guiGraphics, sectionX, top + 142 - 8, sectionWidth, 46);
			drawRangedSectionBox(guiGraphics, sectionX, top + 186 - 8, sectionWidth, 28);
		}
		drawRangedSectionBox(guiGraphics, sectionX, top + 208 - 8, wideSectionWidth, 56);
	}

	/**
	 * Translucent fill with a 1-pixel border on each of the four sides.
	 */
	private void drawRangedSectionBox(GuiGraphics guiGraphics, int x, int y, int width, int height) {
		guiGraphics.m_280509_(x, y, x + width, y + height, 0x241A2430);
		guiGraphics.m_280509_(x, y, x + width, y + 1, 0x665B7485);
		guiGraphics.m_280509_(x, y + height - 1, x + width, y + height, 0x665B7485);
		guiGraphics.m_280509_(x, y, x + 1, y + height, 0x665B7485);
		guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, 0x665B7485);
	}

	/**
	 * Text pass. Coordinates here are relative to the GUI's top-left corner, unlike the background
	 * pass, which adds the left and top offsets itself.
	 */
	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		guiGraphics.m_280614_(this.f_96547_, this.f_96539_, 10, 6, 0xFFFFFF, false);
		int y = 12;
		guiGraphics.m_280614_(this.f_96547_,
				Component.m_237115_("gui.mob_crafter.guistrategydocument.section_squads"),
				10, y + 14, 0xFFFFFF, false);

		int infoY = 196;
		String leader = (LeaderPerkClientState.leaderName == null || LeaderPerkClientState.leaderName.isBlank())
				? "(no name)"
				: LeaderPerkClientState.leaderName;
		guiGraphics.m_280614_(this.f_96547_,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.label_leader", leader), 10, infoY, 0xFFFFFF, false);
		guiGraphics.m_280614_(this.f_96547_,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.label_level_points", LeaderPerkClientState.leaderLevel,
						LeaderPerkClientState.points),
				10, infoY + 10, 0xFFFFFF, false);

		int rx = 310;
		int ry = 60;
		// Without a selected squad, only a prompt is drawn where the perk list would be, and no
		// right panel is drawn.
		if (!LeaderPerkClientState.hasSelection) {
			guiGraphics.m_280614_(this.f_96547_,
					Component.m_237115_("gui.mob_crafter.guistrategydocument.status.select_squad"), 130, 60,
					0xFFE066, false);
		} else {
			switch (this.rightPanel) {
				case LEADER -> renderLeaderPanel(guiGraphics, rx, ry);
				case ABILITY -> renderAbilityPanel(guiGraphics);
				case RANGED -> renderRangedPanel(guiGraphics, rx, ry);
			}
		}

		// Shows either the short local message or the server's status string, translated when it
		// is a known value.
		Component status = getFooterStatusMessage();
		if (status != null) {
			guiGraphics.m_280614_(this.f_96547_, status, 10, this.f_97727_ - 14, 0xFFE066, false);
		}
	}

	/**
	 * Render order: backdrop; widgets (hidden while the picker is open so they do not show through
	 * it); the reference preview; a dark cover with the picker; then tooltips. The finally block
	 * restores widget visibility even when drawing throws, so a failed frame does not leave
	 * buttons hidden.
	 */
	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		Map<AbstractWidget, Boolean> hiddenWidgets = Collections.emptyMap();
		if (this.rangedReferencePickerOpen) {
			// Positions the picker while the real widgets are still visible, so the overlap
			// scoring sees them as obstacles.
			syncRangedReferencePickerOverlay();
			hiddenWidgets = hideVisibleWidgetsForReferencePicker();
		}
		try {
			super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		} finally {
			restoreHiddenReferencePickerWidgets(hiddenWidgets);
		}
		if (LeaderPerkClientState.hasSelection && this.rightPanel == RightPanel.RANGED
				&& this.leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY) {
			renderRangedReferencePreview(guiGraphics, partialTicks, getCurrentLeaderUnitData());
		}
		if (this.rangedReferencePickerOpen) {
			syncRangedReferencePickerOverlay();
			guiGraphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_,
					0xF2000000);
			this.rangedReferencePickerOverlay.render(
					guiGraphics,
					this.f_96547_,
					mouseX,
					mouseY,
					trOrEn("gui.mob_crafter.unitref.selector.reference_title", "Reference selector"),
					trOrEn("gui.mob_crafter.unitref.category_label", "Folder"),
					trOrEn("gui.mob_crafter.unitref.selector.options", "Candidates"),
					trOrEn("gui.mob_crafter.unitref.selector.uncategorized_hint", "Uncategorized = units folder root"),
					trOrEn("gui.mob_crafter.unitref.selector.empty", "No candidates"));
		}
		renderStrategyDocumentTooltips(guiGraphics, mouseX, mouseY);
		this.m_280072_(guiGraphics, mouseX, mouseY);
		// The recall hint is drawn last, on top of any other tooltip.
		if (this.recallButton != null && this.recallButton.f_93624_ && this.recallButton.m_198029_() && LeaderPerkClientState.hasSelection) {
			guiGraphics.m_280245_(this.f_96547_, buildRecallHintTooltipLines(), mouseX, mouseY);
		}
	}

	/**
	 * Hides every visible widget and records which ones it hid. The identity map keys on the
	 * widget objects themselves, so two widgets that compare equal are still restored separately.
	 */
	private Map<AbstractWidget, Boolean> hideVisibleWidgetsForReferencePicker() {
		Map<AbstractWidget, Boolean> hidden = new IdentityHashMap<>();
		for (Renderable renderable : this.f_169369_) {
			if (renderable instanceof AbstractWidget widget && widget.f_93624_) {
				hidden.put(widget, Boolean.TRUE);
				widget.f_93624_ = false;
			}
		}
		return hidden;
	}

	/**
	 * Sets the recorded widgets visible again; widgets that were already hidden were never
	 * recorded, so they stay hidden.
	 */
	private void restoreHiddenReferencePickerWidgets(Map<AbstractWidget, Boolean> hiddenWidgets) {
		if (hiddenWidgets == null || hiddenWidgets.isEmpty())
			return;
		for (Map.Entry<AbstractWidget, Boolean> entry : hiddenWidgets.entrySet()) {
			entry.getKey().f_93624_ = entry.getValue();
		}
	}

	/**
	 * While the picker is open, the overlay gets the click first. A click on a list entry applies
	 * it, and a click on a folder changes the category.
	 */
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (rangedReferencePickerOpen) {
			syncRangedReferencePickerOverlay();
			if (rangedReferencePickerOverlay.mouseClicked(mouseX, mouseY, button,
					new UnitReferencePickerOverlay.Listener() {
						@Override
						public void onOptionSelected(UnitReferenceOptions.Option option) {
							applyRangedReferenceOption(option);
						}

						@Override
						public void onCategorySelected(String categoryKey) {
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

	/**
	 * Scroll, drag and release go to the open picker first and reach the screen only when the
	 * overlay does not use them.
	 */
	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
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
	 * Shows the given lines unwrapped when the widget is visible and under the mouse. Null or
	 * empty input shows nothing.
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
	 * Like renderTooltipIfHovered, but wraps each line to wrapWidth pixels and skips null lines.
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

	/**
	 * Draws at most one tooltip per frame for the squad and perk rows, which return early. The
	 * other widgets are checked in order, each call testing visibility and hover by itself.
	 * Nothing shows while the mouse is over the open picker.
	 */
	private void renderStrategyDocumentTooltips(GuiGraphics gg, int mouseX, int mouseY) {
		if (rangedReferencePickerOpen && rangedReferencePickerOverlay.contains(mouseX, mouseY))
			return;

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
		// While the primary cache is still empty, the primary tooltip is built fresh on every
		// frame.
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
		// Each slot's tooltips are fetched every frame. If a slot has no cache entry yet, its
		// lines are built fresh instead.
		for (int i = 0; i < ABILITY_SLOTS; i++) {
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
	 * Splits the translated recall hint on newline characters, drops blank pieces and wraps each
	 * piece to 220 pixels. If nothing is left, it wraps the whole text instead. The result is
	 * cached until the language changes.
	 */
	private java.util.List<FormattedCharSequence> buildRecallHintTooltipLines() {
		final String language = currentLanguageKey();
		if (language.equals(recallHintTooltipLanguage) && !recallHintTooltipCache.isEmpty())
			return recallHintTooltipCache;

		int wrapW = 220;
		String s = Component.m_237115_("gui.mob_crafter.guistrategydocument.recall_hint").getString();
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
		if (out.isEmpty()) {
			out.addAll(this.f_96547_.m_92923_(Component.m_237115_("gui.mob_crafter.guistrategydocument.recall_hint"),
					220));
		}
		recallHintTooltipLanguage = language;
		recallHintTooltipCache = List.copyOf(out);
		return recallHintTooltipCache;
	}

	/**
	 * A local message wins while its time lasts; once expired it is cleared and the server status
	 * is shown again.
	 */
	private Component getFooterStatusMessage() {
		long now = Util.m_137550_();
		if (localStatusMessage != null && now <= localStatusMessageUntilMs)
			return localStatusMessage;
		if (localStatusMessage != null && now > localStatusMessageUntilMs)
			localStatusMessage = null;
		return statusToComponent(LeaderPerkClientState.statusText);
	}

	private void setLocalStatusMessage(Component message) {
		localStatusMessage = message;
		// Local messages stay for 3.5 seconds.
		localStatusMessageUntilMs = Util.m_137550_() + 3500L;
	}

	/**
	 * Returns the perk's tooltip lines from the cache, building them once per perk id. A change of
	 * game language clears the whole cache first.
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
	 * Draws one line clipped to width pixels with "...". The text is turned into a plain string,
	 * so its own colours are dropped and the color argument applies to all of it.
	 */
	private void drawClippedLine(GuiGraphics guiGraphics, Component text, int x, int y, int width, int color) {
		if (text == null)
			return;
		guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(ellipsize(text.getString(), width)), x, y, color, false);
	}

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

	private void renderPerkDetailPanel(GuiGraphics guiGraphics, int rx, int ry) {
		guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.guistrategydocument.section_detail"), rx, 34, 0xFFFFFF, false);
		if (selectedPerk == null) {
			return;
		}
		int wrapW = 200;
		drawClippedLine(guiGraphics, perkName(selectedPerk), rx, ry, wrapW, 0xFFFFFF);
		drawClippedLine(guiGraphics, perkStatus(selectedPerk), rx, ry + 12, wrapW, 0xFFFFFF);
		drawClippedLine(guiGraphics, Component.m_237110_("gui.mob_crafter.guistrategydocument.label_cost", (selectedPerk.costPoints)), rx, ry + 26, wrapW, 0xFFFFFF);
		drawClippedLine(guiGraphics, Component.m_237110_("gui.mob_crafter.guistrategydocument.label_req_level", (selectedPerk.requiredLevel)), rx, ry + 38, wrapW, 0xFFFFFF);
		int dy = ry + 50;
		if (selectedPerk.prerequisiteId != null && !selectedPerk.prerequisiteId.isBlank()) {
			LeaderPerk pre = LeaderPerk.fromId(selectedPerk.prerequisiteId);
			Component preName = pre == null ? Component.m_237113_(selectedPerk.prerequisiteId) : perkName(pre);
			dy = drawWrappedLines(guiGraphics, rx, dy, wrapW, 0xFFFFFF, 2, List.of(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_prerequisite", preName)));
		}
		for (FormattedCharSequence seq : this.f_96547_.m_92923_(perkDescription(selectedPerk), wrapW)) {
			guiGraphics.m_280649_(this.f_96547_, seq, rx, dy, 0xDDDDDD, false);
			dy += 10;
			if (dy > 135)
				break;
		}
		dy = Math.max(dy + 6, 130);
		drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.label_effects"), rx, dy, wrapW, 0xFFFFFF);
		dy += 12;
		List<Component> effectLines = buildPerkEffectLines(selectedPerk);
		if (effectLines.isEmpty()) {
			drawClippedLine(guiGraphics, Component.m_237113_("-"), rx, dy, wrapW, 0x777777);
			return;
		}
		for (Component effectLine : effectLines) {
			drawClippedLine(guiGraphics, effectLine, rx, dy, wrapW, 0x55FF55);
			dy += 10;
		}
	}

	/**
	 * Shows the selected perk's detail, then base, bonus and final values for each stat. HP adds 2
	 * per HP point plus perk HP: base 20 with 3 points and 10 perk HP gives bonus 16 and final 36.
	 * Melee and ranged multiply (1 + 0.02 per point) by the perk multiplier: base 10 with 5 points
	 * and perk 1.1 gives 1.21, final 12.1, bonus 2.1. Speed uses 1% per point.
	 */
	private void renderLeaderPanel(GuiGraphics guiGraphics, int rx, int ry) {
		float baseHp = 0f;
		float baseMelee = 0f;
		float baseRanged = 0f;
		float baseMoveFactor = 1f;
		UnitData leaderUnit = getCurrentLeaderUnitData();
		if (leaderUnit != null) {
			baseHp = leaderUnit.maxHealth;
			if (leaderUnit.meleeEnabled)
				baseMelee = leaderUnit.meleeDamage;
			if (leaderUnit.rangedEnabled)
				baseRanged = leaderUnit.projectileDamage;
			if (leaderUnit.movementSpeed > 0f)
				baseMoveFactor = leaderUnit.movementSpeed / 0.25f;
		}
		float hpBonus = (LeaderPerkClientState.hpPoints * 2.0f) + LeaderPerk.bonusHpFromLevels(LeaderPerkClientState.perkLevels);
		float hpFinal = (baseHp > 0f ? baseHp : 0f) + hpBonus;
		float meleeMult = (1.0f + LeaderPerkClientState.meleePoints * 0.02f) * LeaderPerk.meleeMultiplierFromLevels(LeaderPerkClientState.perkLevels);
		float meleeFinal = baseMelee * meleeMult;
		float meleeBonus = meleeFinal - baseMelee;
		float rangedMult = (1.0f + LeaderPerkClientState.rangedPoints * 0.02f) * LeaderPerk.rangedMultiplierFromLevels(LeaderPerkClientState.perkLevels);
		float rangedFinal = baseRanged * rangedMult;
		float rangedBonus = rangedFinal - baseRanged;
		float speedMult = (1.0f + LeaderPerkClientState.speedPoints * 0.01f) * LeaderPerk.speedMultiplierFromLevels(LeaderPerkClientState.perkLevels);
		float speedFinalFactor = baseMoveFactor * speedMult;
		float speedBonusFactor = speedFinalFactor - baseMoveFactor;
		int wrapW = 200;
		int statY = ry;
		// The perk detail block pushes the stats further down, so the stat lines move with the
		// length of the description and effects.
		if (selectedPerk != null) {
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.section_detail"), rx, statY, wrapW, 0xFFFFFF);
			statY += 12;
			drawClippedLine(guiGraphics, perkName(selectedPerk), rx, statY, wrapW, 0xFFFFFF);
			statY += 10;
			drawClippedLine(guiGraphics, perkStatus(selectedPerk), rx, statY, wrapW, 0xDDDDDD);
			statY += 10;
			drawClippedLine(guiGraphics, Component.m_237113_(ellipsize(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_cost", (selectedPerk.costPoints))
					.getString() + " / " + Component.m_237110_("gui.mob_crafter.guistrategydocument.label_req_level", (selectedPerk.requiredLevel)).getString(), wrapW)), rx, statY, wrapW, 0xBBBBBB);
			statY += 10;
			if (selectedPerk.prerequisiteId != null && !selectedPerk.prerequisiteId.isBlank()) {
				LeaderPerk pre = LeaderPerk.fromId(selectedPerk.prerequisiteId);
				Component preName = pre == null ? Component.m_237113_(selectedPerk.prerequisiteId) : perkName(pre);
				drawClippedLine(guiGraphics, Component.m_237110_("gui.mob_crafter.guistrategydocument.label_prerequisite", preName), rx, statY, wrapW, 0xBBBBBB);
				statY += 10;
			}
			statY = drawWrappedLines(guiGraphics, rx, statY, wrapW, 0xBBBBBB, 2, List.of(perkDescription(selectedPerk)));
			List<Component> effectLines = buildPerkEffectLines(selectedPerk);
			if (!effectLines.isEmpty()) {
				statY += 2;
				drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.label_effects"), rx, statY, wrapW, 0xFFFFFF);
				statY += 10;
				statY = drawWrappedLines(guiGraphics, rx, statY, wrapW, 0x55FF55, 3, effectLines);
			}
			statY += 6;
		}
		drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.section_stats"), rx, statY, wrapW, 0xFFFFFF);
		statY += 12;
		drawWrappedLines(guiGraphics, rx, statY, wrapW, 0xBBBBBB, 1, List.of(Component.m_237115_("gui.mob_crafter.guistrategydocument.leaderpanel_hint")));
		statY += 12;
		drawClippedLine(guiGraphics,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.hp", (fmt1(baseHp)), (fmt1(hpBonus)), (fmt1(hpFinal))), rx, statY, wrapW, 0xDDDDDD);
		drawClippedLine(guiGraphics,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.melee", (fmt1(baseMelee)), (fmt1(meleeBonus)), (fmt1(meleeFinal))), rx, statY + 10, wrapW,
				0xDDDDDD);
		drawClippedLine(guiGraphics,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.ranged", (fmt1(baseRanged)), (fmt1(rangedBonus)), (fmt1(rangedFinal))), rx, statY + 20, wrapW,
				0xDDDDDD);
		drawClippedLine(guiGraphics,
				Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.speed", (fmt1(baseMoveFactor)), (fmt1(speedBonusFactor)), (fmt1(speedFinalFactor))), rx, statY + 30,
				wrapW, 0xDDDDDD);
		// Unspent points show in yellow when above zero and in grey otherwise.
		int pointsY = statY + 42;
		if (LeaderPerkClientState.hasSelection) {
			drawClippedLine(guiGraphics, Component.m_237110_("gui.mob_crafter.guistrategydocument.leaderpanel.unspent", (LeaderPerkClientState.points)), rx, pointsY, wrapW,
					LeaderPerkClientState.points > 0 ? 0xFFFF55 : 0x888888);
		}
	}

	/**
	 * Draws the ranged panel text. The wrap width is 600 - 310 - 14 = 276 on the primary tab and
	 * 60 less, 216, on extra tabs, which leaves room for the reference preview box.
	 */
	private void renderRangedPanel(GuiGraphics guiGraphics, int rx, int ry) {
		UnitData leaderUnit = getCurrentLeaderUnitData();
		int wrapW = 200;
		boolean showReferencePreview = this.leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY;
		int previewReserve = showReferencePreview ? 60 : 0;
		int wideWrapW = this.f_97726_ - 310 - 14 - previewReserve;
		List<Component> pageContextLines = buildRangedPageContextLines();
		if (!pageContextLines.isEmpty()) {
			drawClippedLine(guiGraphics, pageContextLines.get(0), rx, 60, wrapW, 0xFFE09A);
		}
		if (leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_primary_preview"), rx, 88, wideWrapW, 0xD7E6F5);
			drawWrappedLines(guiGraphics, rx, 102, wideWrapW, 0xBBBBBB, 7, buildPrimaryRangedSummaryLines(leaderUnit));
			return;
		}
		if (leaderRangedEditorPage == LeaderRangedEditorPage.CORE) {
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_core"), rx, 88, wrapW, 0xD7E6F5);
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_reference"), rx, 170, wrapW, 0xD7E6F5);
			renderRangedCoreFieldLabels(guiGraphics);
		} else {
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_audio"), rx, 88, wrapW, 0xD7E6F5);
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_projectile"), rx, 132, wrapW, 0xD7E6F5);
			drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.section_transform"), rx, 176, wrapW, 0xD7E6F5);
			renderRangedProjectileFieldLabels(guiGraphics);
		}
		drawClippedLine(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.section_detail"), rx, 198, wideWrapW, 0xD7E6F5);
		drawWrappedLines(guiGraphics, rx, 212, wideWrapW, 0xBBBBBB, 4, getCachedRangedSummary(selectedLeaderRangedSlot));
	}

	/**
	 * Places a 48-pixel square 64 pixels in from the GUI's right edge, just under the summary
	 * header.
	 */
	private int[] getRangedReferencePreviewRect() {
		int size = 48;
		int x = this.f_97735_ + this.f_97726_ - size - 16;
		int y = this.f_97736_ + 208 + 4;
		return new int[]{x, y, size, size};
	}

	/**
	 * Finds the unit to draw for the current reference. An empty reference or the leader's own id
	 * uses the leader unit when it has blocks. Otherwise the method tries the last found unit and
	 * then the client unit cache. Failing that, it starts a local warm-up at most every 800 ms and
	 * a server request at most every 1000 ms, and returns null so that "Loading" is shown.
	 */
	private UnitData getCurrentRangedReferencePreviewUnit(UnitData leaderUnit) {
		LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
		String effectiveId = draft != null && draft.referenceUnitId != null ? draft.referenceUnitId.trim() : "";
		if (effectiveId.isEmpty()) {
			rangedReferencePreviewUnitId = "";
			rangedReferencePreviewUnit = (leaderUnit != null && leaderUnit.blocks != null && !leaderUnit.blocks.isEmpty()) ? leaderUnit : null;
			return rangedReferencePreviewUnit;
		}
		if (leaderUnit != null && effectiveId.equals(leaderUnit.id) && leaderUnit.blocks != null && !leaderUnit.blocks.isEmpty()) {
			rangedReferencePreviewUnitId = effectiveId;
			rangedReferencePreviewUnit = leaderUnit;
			return leaderUnit;
		}
		// A new reference id drops the old unit and resets both timers, so the new id is requested
		// at once.
		if (!effectiveId.equals(rangedReferencePreviewUnitId)) {
			rangedReferencePreviewUnitId = effectiveId;
			rangedReferencePreviewUnit = null;
			rangedReferencePreviewLookupMs = 0L;
			rangedReferencePreviewRequestMs = 0L;
		}
		if (rangedReferencePreviewUnit != null && rangedReferencePreviewUnit.blocks != null && !rangedReferencePreviewUnit.blocks.isEmpty()) {
			return rangedReferencePreviewUnit;
		}
		try {
			UnitData cached = UnitSyncCache.getClientUnit(effectiveId);
			if (cached != null && cached.blocks != null && !cached.blocks.isEmpty()) {
				rangedReferencePreviewUnit = cached;
				return cached;
			}
		} catch (Throwable ignored) {
		}
		long now = Util.m_137550_();
		if (now - rangedReferencePreviewLookupMs >= 800L) {
			rangedReferencePreviewLookupMs = now;
			UnitEditorClient.warmClientUnitDataAsync(effectiveId);
		}
		if (now - rangedReferencePreviewRequestMs >= 1000L) {
			rangedReferencePreviewRequestMs = now;
			UnitEditorClient.requestUnitDataFromServer(effectiveId);
		}
		return null;
	}

	/**
	 * Draws the projectile preview in its box, clipped to the square. Spin comes from the draft's
	 * override, else from the leader unit's value when finite and positive, else 0. The orbit
	 * turns 0.6 degrees per game tick from 35, so at game time 100 it is at 95.
	 */
	private void renderRangedReferencePreview(GuiGraphics guiGraphics, float partialTicks, UnitData leaderUnit) {
		int[] rect = getRangedReferencePreviewRect();
		int x = rect[0];
		int y = rect[1];
		int size = rect[2];
		guiGraphics.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF555555);
		guiGraphics.m_280509_(x, y, x + size, y + size, 0xFF181818);
		UnitData preview = getCurrentRangedReferencePreviewUnit(leaderUnit);
		if (preview == null) {
			guiGraphics.m_280137_(this.f_96547_, trOrEn("gui.mob_crafter.uniteditor.preview.loading", "Loading...").getString(), x + size / 2, y + size / 2 - 4, 0xFFB0B0B0);
			return;
		}
		LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
		float fallbackYaw = leaderUnit == null ? 0f : leaderUnit.projectileSpinYaw;
		float fallbackPitch = leaderUnit == null ? 0f : leaderUnit.projectileSpinPitch;
		float fallbackRoll = leaderUnit == null ? 0f : leaderUnit.projectileSpinRoll;
		float spinYaw = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileSpinYaw, fallbackYaw, 0f);
		float spinPitch = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileSpinPitch, fallbackPitch, 0f);
		float spinRoll = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileSpinRoll, fallbackRoll, 0f);
		Minecraft mc = Minecraft.m_91087_();
		float worldTime = mc != null && mc.f_91073_ != null ? (float) mc.f_91073_.m_46467_() + partialTicks : partialTicks;
		float orbitYaw = 35f + worldTime * 0.6f;
		float travelPitch = -18f;
		guiGraphics.m_280588_(x, y, x + size, y + size);
		try {
			UnitEditorClient.renderProjectilePreview3D(guiGraphics, x, y, size, preview, orbitYaw, travelPitch, spinYaw, spinPitch, spinRoll, partialTicks);
		} finally {
			// Clipping is turned off in finally, so an exception in the 3D draw does not leave
			// later drawing clipped.
			guiGraphics.m_280618_();
		}
	}

	/**
	 * Labels sit 3 pixels below each 14-pixel button row so that the text lines up with the button
	 * captions.
	 */
	private void renderRangedCoreFieldLabels(GuiGraphics guiGraphics) {
		int fullLabelWidth = 30;
		int halfLabelWidth = 24;
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.mode_short"), 312, 101, fullLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.count_short"), 312, 119, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.cooldown_short"), 416, 119, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.delay_short"), 312, 137, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.damage_short"), 416, 137, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.interval_short"), 312, 155, fullLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.reference_short"), 312, 183, fullLabelWidth);
	}

	/**
	 * Labels for the projectile page. localizedJaEnComponent picks the first text for Japanese
	 * languages and the second otherwise.
	 */
	private void renderRangedProjectileFieldLabels(GuiGraphics guiGraphics) {
		int fullLabelWidth = 30;
		int halfLabelWidth = 24;
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("発射音", "Sound"), 312, 101, fullLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("音高", "Pitch"), 312, 119, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("音量", "Vol"), 416, 119, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("射程", "Range"), 312, 145, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("速度", "Speed"), 416, 145, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("サイズ", "Size"), 312, 163, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, localizedJaEnComponent("射出", "Offs"), 416, 163, halfLabelWidth);
		drawRangedFieldLabel(guiGraphics, Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.spin_short"), 312, 189, fullLabelWidth);
	}

	private void drawRangedFieldLabel(GuiGraphics guiGraphics, Component label, int x, int y, int width) {
		drawClippedLine(guiGraphics, label, x, y, width, 0x9FC9D9);
	}

	/**
	 * Prints whole numbers within 0.0001 without decimals, so 3.0 gives "3". Other values get one
	 * decimal, so 2.5 gives "2.5".
	 */
	private static String fmt1(float v) {
		if (Math.abs(v - Math.round(v)) < 0.0001f) {
			return String.valueOf(Math.round(v));
		}
		return String.format(Locale.ROOT, "%.1f", v);
	}

	private static String fmtPct(float mult) {
		int pct = Math.round((mult - 1.0f) * 100f);
		String sign = pct >= 0 ? "+" : "";
		return sign + pct + "%";
	}

	/**
	 * Maps the server's known English status strings to translation keys. Unknown text is shown
	 * as-is, and null or blank gives null so that the footer draws nothing.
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
		// Key code 256 closes the screen at once instead of going to the superclass key handling.
		if (keyCode == 256) {
			this.m_7379_(); // 直接关闭
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	/**
	 * Draws only each slot's header, with one colour for unlocked slots and another for locked
	 * ones; the buttons draw themselves as widgets.
	 */
	private void renderAbilityPanel(GuiGraphics guiGraphics) {
		int rx = 312;
		for (int i = 0; i < ABILITY_SLOTS; i++) {
			int headerY = ABILITY_CONTENT_Y + i * ABILITY_SLOT_HEIGHT;
			boolean slotUnlocked = this.isAbilitySlotUnlocked(i);
			this.drawClippedLine(guiGraphics, Component.m_237113_(slotUnlocked
					? Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.slot", i + 1).getString()
					: Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.slot_locked", i + 1).getString()),
					rx, headerY, 138, slotUnlocked ? 11184810 : 13018204);
		}
	}

	/**
	 * Cooldown in seconds within brackets for the tooltip. An out-of-range slot uses 600 ticks,
	 * giving "(30s)". 610 ticks is 30.5 and gives "(30.5s)", since only values within 0.05 of a
	 * whole second print as whole numbers.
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
	 * Selected game language code, or "" when the client or its language manager is not available.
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
	 * Joins the local cache version, the server list revision and the language with "|". A change
	 * in any of the three makes the per-instance option lists copy again.
	 */
	private String buildUnitOptionCacheKey() {
		return UnitConfigLoader.getAllUnitsCacheVersion() + "|" + UnitEditorClient.getServerUnitListRevision() + "|" + currentLanguageKey();
	}

	/**
	 * Rebuilds a slot's tooltips and labels only when its fingerprint string changes; force
	 * rebuilds every slot. The fingerprint holds language, option key, unlock state and every
	 * editable value, so any change that alters the text also changes the key.
	 */
	private void refreshAbilityUiState(boolean force) {
		String language = currentLanguageKey();
		String optionCacheKey = buildUnitOptionCacheKey();
		for (int i = 0; i < ABILITY_SLOTS; i++) {
			String stateKey = language
					+ "|" + optionCacheKey
					+ "|" + isAbilitySlotUnlocked(i)
					+ "|" + (abilityTriggerTypes[i] == null ? "" : abilityTriggerTypes[i])
					+ "|" + (abilityEffectTypes[i] == null ? "" : abilityEffectTypes[i])
					+ "|" + abilityTriggerValues[i]
					+ "|" + abilityCooldownValues[i]
					+ "|" + getSelectedSummonUnitId(i)
					+ "|" + abilitySummonCounts[i];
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
	 * Does nothing outside the ranged panel. It first writes the editor state into the draft, so
	 * that the fingerprint and summaries see the current reference. When the fingerprint matches
	 * and force is false it stops; otherwise it rebuilds every ranged label, summary and tooltip.
	 */
	private void refreshLeaderRangedUiState(boolean force) {
		if (this.rightPanel != RightPanel.RANGED) {
			return;
		}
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
		if (!force && stateKey.equals(this.leaderRangedUiStateKey)) {
			return;
		}
		this.leaderRangedUiStateKey = stateKey;
		// Perk tooltips for the ranged unlock perks include the draft summaries, so they go stale
		// when the drafts change.
		this.perkTooltipCache.clear();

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
	 * Stores an unmodifiable copy of the lines, so later changes to the builder's list do not leak
	 * into the cache.
	 */
	private void cacheRangedTooltip(RangedTooltipKey key, java.util.List<Component> lines) {
		if (key == null || lines == null) {
			return;
		}
		this.rangedControlTooltipCache.put(key, java.util.List.copyOf(lines));
	}

	private java.util.List<Component> getCachedRangedControlTooltip(RangedTooltipKey key) {
		java.util.List<Component> cached = key == null ? null : this.rangedControlTooltipCache.get(key);
		return cached != null ? cached : java.util.List.of();
	}

	/**
	 * Joins every draft field with ":" for the fingerprint. Floats without an override and null
	 * sound ids become "-", so an inherited value and a set value never give the same key.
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
	 * Falls back to building the lines fresh when the slot has no cache entry yet.
	 */
	private java.util.List<Component> getCachedAbilityTooltip(int slot) {
		java.util.List<Component> cached = this.abilityTooltipCache.get(slot);
		return cached != null ? cached : this.buildAbilityTooltipLines(slot);
	}

	private java.util.List<Component> getCachedSummonTooltip(int slot) {
		java.util.List<Component> cached = this.summonPickerTooltipCache.get(slot);
		return cached != null ? cached : this.buildSummonPickerTooltipLines(slot);
	}

	/**
	 * These helpers pass the current perk levels from the shared state to LeaderAbilityUnlocks, so
	 * unlock checks always use the newest state.
	 */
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
	 * Falls back to a fresh summary when nothing is cached. A slot counts as unlocked when its
	 * ranged perk is above level 0.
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

	/**
	 * Same fallback as getCachedRangedSummary, for the slot tab tooltips.
	 */
	private List<Component> getCachedRangedTooltip(LeaderExtraRangedAttackConfig.Slot slot) {
		List<Component> cached = rangedTooltipCache.get(slot);
		if (cached != null) return cached;
		UnitData leaderUnit = getCurrentLeaderUnitData();
		boolean unlocked = slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
				? LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_SECONDARY) > 0
				: LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_TERTIARY) > 0;
		return buildLeaderRangedTooltipLines(leaderUnit,
				slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY ? secondaryRangedDraft : tertiaryRangedDraft,
				slot,
				unlocked);
	}

	/**
	 * Ability buttons show only on the ability panel. The summon picker arrows show for both
	 * summon effect types on unlocked slots; the count button shows only for reinforcements.
	 */
	private void updateAbilityWidgetVisibility() {
		boolean ab = rightPanel == RightPanel.ABILITY;
		for (int i = 0; i < ABILITY_SLOTS; i++) {
			if (abilityTriggerBtns[i] != null) abilityTriggerBtns[i].f_93624_ = ab;
			if (abilityTriggerValueBtns[i] != null) abilityTriggerValueBtns[i].f_93624_ = ab;
			if (abilityEffectBtns[i] != null) abilityEffectBtns[i].f_93624_ = ab;
			if (abilityCooldownBtns[i] != null) abilityCooldownBtns[i].f_93624_ = ab;
			boolean summon = ab && isAbilitySlotUnlocked(i) && isSummonEffectType(abilityEffectTypes[i]);
			boolean reinforcement = ab && isAbilitySlotUnlocked(i) && isReinforcementSummon(abilityEffectTypes[i]);
			if (summonPrevButtons[i] != null) summonPrevButtons[i].f_93624_ = summon;
			if (summonPickButtons[i] != null) summonPickButtons[i].f_93624_ = summon;
			if (summonNextButtons[i] != null) summonNextButtons[i].f_93624_ = summon;
			if (summonCountButtons[i] != null) summonCountButtons[i].f_93624_ = reinforcement;
		}
		if (saveAbilityButton != null) saveAbilityButton.f_93624_ = ab;
	}

	/**
	 * Visibility and activity for all ranged widgets. Editing widgets show only on an extra-slot
	 * tab, split by page, and are clickable only when canEditRanged is true. Leaving an extra-slot
	 * tab also closes the picker.
	 */
	private void updateLeaderRangedWidgetVisibility(boolean showRangedEditor, boolean canEditRanged) {
		boolean editableTab = showRangedEditor && leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY;
		boolean showCore = editableTab && leaderRangedEditorPage == LeaderRangedEditorPage.CORE;
		boolean showProjectile = editableTab && leaderRangedEditorPage == LeaderRangedEditorPage.PROJECTILE;
		if (!editableTab) rangedReferencePickerOpen = false;
		if (saveRangedButton != null) {
			saveRangedButton.f_93624_ = editableTab;
			saveRangedButton.f_93623_ = canEditRanged;
		}
		if (rangedCorePageButton != null) {
			rangedCorePageButton.f_93624_ = editableTab;
			// The button for the page already shown is inactive, which marks it as the current
			// page.
			rangedCorePageButton.f_93623_ = canEditRanged && leaderRangedEditorPage != LeaderRangedEditorPage.CORE;
		}
		if (rangedProjectilePageButton != null) {
			rangedProjectilePageButton.f_93624_ = editableTab;
			rangedProjectilePageButton.f_93623_ = canEditRanged && leaderRangedEditorPage != LeaderRangedEditorPage.PROJECTILE;
		}
		if (rangedPrimarySlotButton != null) {
			rangedPrimarySlotButton.f_93624_ = showRangedEditor;
			// The tab already open is inactive and marks the current slot; all three tabs show
			// even when editing is not allowed.
			rangedPrimarySlotButton.f_93623_ = leaderRangedPanelTab != LeaderRangedPanelTab.PRIMARY;
		}
		if (rangedSecondarySlotButton != null) {
			rangedSecondarySlotButton.f_93624_ = showRangedEditor;
			rangedSecondarySlotButton.f_93623_ = leaderRangedPanelTab != LeaderRangedPanelTab.SECONDARY;
		}
		if (rangedTertiarySlotButton != null) {
			rangedTertiarySlotButton.f_93624_ = showRangedEditor;
			rangedTertiarySlotButton.f_93623_ = leaderRangedPanelTab != LeaderRangedPanelTab.TERTIARY;
		}
		if (rangedModeButton != null) {
			rangedModeButton.f_93624_ = showCore;
			rangedModeButton.f_93623_ = canEditRanged;
		}
		if (rangedShotCountButton != null) {
			rangedShotCountButton.f_93624_ = showCore;
			rangedShotCountButton.f_93623_ = canEditRanged;
		}
		if (rangedCooldownPercentButton != null) {
			rangedCooldownPercentButton.f_93624_ = showCore;
			rangedCooldownPercentButton.f_93623_ = canEditRanged;
		}
		if (rangedDelayButton != null) {
			rangedDelayButton.f_93624_ = showCore;
			rangedDelayButton.f_93623_ = canEditRanged;
		}
		if (rangedDamagePercentButton != null) {
			rangedDamagePercentButton.f_93624_ = showCore;
			rangedDamagePercentButton.f_93623_ = canEditRanged;
		}
		if (rangedShotIntervalButton != null) {
			rangedShotIntervalButton.f_93624_ = showCore;
			rangedShotIntervalButton.f_93623_ = canEditRanged;
		}
		if (rangedReferencePrevButton != null) {
			rangedReferencePrevButton.f_93624_ = showCore;
			rangedReferencePrevButton.f_93623_ = canEditRanged;
		}
		if (rangedReferencePickButton != null) {
			rangedReferencePickButton.f_93624_ = showCore;
			rangedReferencePickButton.f_93623_ = canEditRanged;
		}
		if (rangedReferenceNextButton != null) {
			rangedReferenceNextButton.f_93624_ = showCore;
			rangedReferenceNextButton.f_93623_ = canEditRanged;
		}
		if (rangedRangeButton != null) {
			rangedRangeButton.f_93624_ = showProjectile;
			rangedRangeButton.f_93623_ = canEditRanged;
		}
		if (rangedProjectileSpeedButton != null) {
			rangedProjectileSpeedButton.f_93624_ = showProjectile;
			rangedProjectileSpeedButton.f_93623_ = canEditRanged;
		}
		if (rangedProjectileSizeButton != null) {
			rangedProjectileSizeButton.f_93624_ = showProjectile;
			rangedProjectileSizeButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundVolumeButton != null) {
			rangedSoundVolumeButton.f_93624_ = showProjectile;
			rangedSoundVolumeButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundPitchButton != null) {
			rangedSoundPitchButton.f_93624_ = showProjectile;
			rangedSoundPitchButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundTestButton != null) {
			rangedSoundTestButton.f_93624_ = showProjectile;
			rangedSoundTestButton.f_93623_ = canEditRanged;
		}
		if (rangedLaunchPresetButton != null) {
			rangedLaunchPresetButton.f_93624_ = showProjectile;
			rangedLaunchPresetButton.f_93623_ = canEditRanged;
		}
		if (rangedSpinPresetButton != null) {
			rangedSpinPresetButton.f_93624_ = showProjectile;
			rangedSpinPresetButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundPrevButton != null) {
			rangedSoundPrevButton.f_93624_ = showProjectile;
			rangedSoundPrevButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundPickButton != null) {
			rangedSoundPickButton.f_93624_ = showProjectile;
			rangedSoundPickButton.f_93623_ = canEditRanged;
		}
		if (rangedSoundNextButton != null) {
			rangedSoundNextButton.f_93624_ = showProjectile;
			rangedSoundNextButton.f_93623_ = canEditRanged;
		}
	}

	/**
	 * Per-slot version of the summon part of updateAbilityWidgetVisibility, used right after a
	 * slot's effect type changes.
	 */
	private void updateSummonFieldVisibility(int slot) {
		boolean ab = rightPanel == RightPanel.ABILITY;
		boolean summon = ab && isAbilitySlotUnlocked(slot) && isSummonEffectType(abilityEffectTypes[slot]);
		boolean reinforcement = ab && isAbilitySlotUnlocked(slot) && isReinforcementSummon(abilityEffectTypes[slot]);
		if (summonPrevButtons[slot] != null) summonPrevButtons[slot].f_93624_ = summon;
		if (summonPickButtons[slot] != null) summonPickButtons[slot].f_93624_ = summon;
		if (summonNextButtons[slot] != null) summonNextButtons[slot].f_93624_ = summon;
		if (summonCountButtons[slot] != null) summonCountButtons[slot].f_93624_ = reinforcement;
	}

	/**
	 * Loads every slot from the shared special-ability list. Missing entries become defaults,
	 * effect types are forced to an unlocked one, and values snap to the nearest option, so a
	 * stored HP trigger of 0.4 becomes 0.33. The summon count stays 1 unless the effect is a
	 * reinforcement.
	 */
	private void syncAbilityPanelFromState() {
		for (int i = 0; i < ABILITY_SLOTS; i++) {
			AbilityData ab = i < LeaderPerkClientState.specialAbilities.size() ? LeaderPerkClientState.specialAbilities.get(i) : null;
			if (ab == null) {
				ab = new AbilityData();
			}
			ab.ensureId();
			abilityTriggerTypes[i] = ab.triggerType != null && !ab.triggerType.isEmpty() ? ab.triggerType : "HP_BELOW";
			abilityEffectTypes[i] = coerceUnlockedAbilityEffectType(
				ab.effectType != null && !ab.effectType.isEmpty() ? ab.effectType : "BURST_BOOST");
			abilityTriggerValues[i] = coerceAbilityTriggerValue(abilityTriggerTypes[i], ab.triggerValue);
			abilityCooldownValues[i] = coerceAbilityCooldown(ab.cooldownTicks);
			setSummonOptionById(i, ab.summonUnitId);
			abilitySummonCounts[i] = isReinforcementSummon(abilityEffectTypes[i]) ? coerceAbilitySummonCount(ab.summonCount) : 1;
			updateAbilityButtonMessages(i);
			updateSummonFieldVisibility(i);
		}
	}

	/**
	 * Sends only the first N slots, where N is the number of unlocked slots, each built fresh from
	 * the local arrays with its effect re-forced to an unlocked type.
	 */
	private void saveLeaderAbilities() {
		if (!LeaderPerkClientState.hasSelection) return;
		List<AbilityData> abilities = new ArrayList<>();
		int slotCount = LeaderAbilityUnlocks.getUnlockedSlotCount(LeaderPerkClientState.perkLevels);
		for (int i = 0; i < slotCount; i++) {
			AbilityData ab = new AbilityData();
			ab.triggerType = abilityTriggerTypes[i];
			ab.effectType = coerceUnlockedAbilityEffectType(abilityEffectTypes[i]);
			ab.triggerValue = abilityTriggerValues[i];
			ab.cooldownTicks = abilityCooldownValues[i];
			ab.summonUnitId = getSelectedSummonUnitId(i);
			ab.summonCount = isReinforcementSummon(ab.effectType) ? abilitySummonCounts[i] : 1;
			ab.ensureId();
			abilities.add(ab);
		}
		// Ability edits go through MobCrafterEditorNetwork.CHANNEL, while the other actions on
		// this screen use MobCrafterMod.PACKET_HANDLER.
		MobCrafterEditorNetwork.CHANNEL.sendToServer(
				new LeaderTrainingAbilitiesEditPacket(LeaderPerkClientState.selectedSquadId, abilities));
	}

	/**
	 * Steps to the next trigger type and snaps the value into that type's table. A 0.5 HP value
	 * becomes 1 when switching to ENEMY_COUNT_ABOVE, the closest of 1 to 6.
	 */
	private void cycleTriggerType(int slot) {
		if (!isAbilitySlotUnlocked(slot)) return;
		String cur = abilityTriggerTypes[slot];
		int idx = 0;
		for (int k = 0; k < TRIGGER_TYPE_VALUES.length; k++) {
			if (TRIGGER_TYPE_VALUES[k].equals(cur)) { idx = k; break; }
		}
		abilityTriggerTypes[slot] = TRIGGER_TYPE_VALUES[(idx + 1) % TRIGGER_TYPE_VALUES.length];
		abilityTriggerValues[slot] = coerceAbilityTriggerValue(abilityTriggerTypes[slot], abilityTriggerValues[slot]);
	}

	/**
	 * Snaps the stored value to its nearest option and then steps; with only one option, IN_COMBAT
	 * stays at 0.
	 */
	private void cycleAbilityTriggerValue(int slot, int delta) {
		if (!isAbilitySlotUnlocked(slot)) return;
		float[] options = getAbilityTriggerOptions(abilityTriggerTypes[slot]);
		int nextIndex = cycleOptionIndex(findClosestFloatOptionIndex(abilityTriggerValues[slot], options), options.length, delta);
		abilityTriggerValues[slot] = options[nextIndex];
	}

	private void cycleAbilityCooldown(int slot, int delta) {
		if (!isAbilitySlotUnlocked(slot)) return;
		abilityCooldownValues[slot] = cycleIntOption(abilityCooldownValues[slot], ABILITY_COOLDOWN_OPTIONS, delta);
	}

	private void cycleAbilitySummonCount(int slot, int delta) {
		if (!isAbilitySlotUnlocked(slot)) return;
		abilitySummonCounts[slot] = cycleIntOption(abilitySummonCounts[slot], ABILITY_SUMMON_COUNT_OPTIONS, delta);
	}

	/**
	 * Cycles only through effects the perks have unlocked, starting from index 0 when the current
	 * one is not in the list.
	 */
	private void cycleEffectType(int slot) {
		if (!isAbilitySlotUnlocked(slot)) return;
		List<String> unlockedEffects = getUnlockedAbilityEffectTypes();
		String current = coerceUnlockedAbilityEffectType(abilityEffectTypes[slot]);
		int idx = unlockedEffects.indexOf(current);
		if (idx < 0) idx = 0;
		abilityEffectTypes[slot] = unlockedEffects.get((idx + 1) % unlockedEffects.size());
		// Preselect the first real summon option when switching to a summon effect with nothing chosen
		if (isSummonEffectType(abilityEffectTypes[slot]) && getSelectedSummonUnitId(slot).isEmpty() && summonOptions.size() > 1) {
			summonOptionIndices[slot] = 1;
		}
		// A subordinate summon always has one unit and at least 3600 ticks of cooldown, so a
		// 600-tick cooldown becomes 3600 when this effect is chosen.
		if ("SUBORDINATE_SUMMON".equals(abilityEffectTypes[slot])) {
			abilitySummonCounts[slot] = 1;
			abilityCooldownValues[slot] = Math.max(abilityCooldownValues[slot], 3600);
		}
		updateSummonFieldVisibility(slot);
	}

	/**
	 * Rewrites every label of a slot and sets which buttons can be clicked. The effect button is
	 * clickable only when more than one effect is unlocked, and the value button is never
	 * clickable for IN_COMBAT.
	 */
	private void updateAbilityButtonMessages(int slot) {
		if (slot < 0 || slot >= ABILITY_SLOTS) return;
		if (abilityTriggerBtns[slot] != null) abilityTriggerBtns[slot].m_93666_(triggerButtonLabel(slot));
		if (abilityEffectBtns[slot] != null) abilityEffectBtns[slot].m_93666_(effectButtonLabel(slot));
		if (abilityTriggerValueBtns[slot] != null) abilityTriggerValueBtns[slot].m_93666_(abilityTriggerValueButtonLabel(slot));
		if (abilityCooldownBtns[slot] != null) abilityCooldownBtns[slot].m_93666_(abilityCooldownButtonLabel(slot));
		boolean slotUnlocked = isAbilitySlotUnlocked(slot);
		if (abilityTriggerBtns[slot] != null) abilityTriggerBtns[slot].f_93623_ = slotUnlocked;
		if (abilityEffectBtns[slot] != null) abilityEffectBtns[slot].f_93623_ = slotUnlocked && getUnlockedAbilityEffectTypes().size() > 1;
		if (abilityTriggerValueBtns[slot] != null) abilityTriggerValueBtns[slot].f_93623_ = slotUnlocked && !"IN_COMBAT".equals(abilityTriggerTypes[slot]);
		if (abilityCooldownBtns[slot] != null) abilityCooldownBtns[slot].f_93623_ = slotUnlocked;
		boolean summonType = isSummonEffectType(abilityEffectTypes[slot]);
		boolean reinforcementType = isReinforcementSummon(abilityEffectTypes[slot]);
		if (summonPrevButtons[slot] != null) summonPrevButtons[slot].f_93623_ = slotUnlocked && summonType;
		if (summonPickButtons[slot] != null) summonPickButtons[slot].f_93623_ = slotUnlocked && summonType;
		if (summonNextButtons[slot] != null) summonNextButtons[slot].f_93623_ = slotUnlocked && summonType;
		if (summonCountButtons[slot] != null) summonCountButtons[slot].f_93623_ = slotUnlocked && reinforcementType;
		if (summonCountButtons[slot] != null) summonCountButtons[slot].m_93666_(summonCountButtonLabel(slot));
		updateSummonPickerLabel(slot);
	}

	private Component triggerButtonLabel(int slot) {
		if (!isAbilitySlotUnlocked(slot)) {
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		// Clipped to 82 pixels to fit the 86-pixel button.
		return Component.m_237113_(ellipsize(abilityTriggerSummaryText(slot), 82));
	}

	/**
	 * A locked slot's effect button names the perk that unlocks the slot, when one is known.
	 */
	private Component effectButtonLabel(int i) {
		if (!isAbilitySlotUnlocked(i)) {
			LeaderPerk p = getAbilitySlotUnlockPerk(i);
			if (p != null) {
				return Component.m_237113_(ellipsize(perkName(p).getString(), 82));
			}
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		return Component.m_237113_(ellipsize(effectLabel(abilityEffectTypes[i]).getString(), 82));
	}

	private Component abilityTriggerValueButtonLabel(int i) {
		if (!isAbilitySlotUnlocked(i)) {
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		// Clipped to 44 pixels to fit the 48-pixel value button.
		return Component.m_237113_(ellipsize(formatAbilityTriggerValue(i), 44));
	}

	private Component abilityCooldownButtonLabel(int i) {
		if (!isAbilitySlotUnlocked(i)) {
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		return Component.m_237113_(ellipsize(formatAbilityCooldownValue(i), 44));
	}

	private Component summonCountButtonLabel(int i) {
		if (!isAbilitySlotUnlocked(i)) {
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.status.locked");
		}
		return Component.m_237113_("x" + abilitySummonCounts[i]);
	}

	private static Component triggerLabel(String t) {
		if (t == null) t = "HP_BELOW";
		return Component.m_237115_("gui.mob_crafter.ability.trigger." + t.toLowerCase(Locale.ROOT));
	}

	/**
	 * The subordinate summon has its own fixed texts. Every other type builds a translation key
	 * from its lower-cased name.
	 */
	private Component effectLabel(String e) {
		if (e == null) e = "BURST_BOOST";
		return switch (e) {
			case "SUBORDINATE_SUMMON" -> localizedJaEnComponent("配下生成", "Subordinate Spawn");
			default -> Component.m_237115_("gui.mob_crafter.guistrategydocument.ability.name." + e.toLowerCase(Locale.ROOT));
		};
	}

	/**
	 * Condition text for a slot. The HP value is clamped to 0..1 and shown as a percentage, the
	 * enemy count is at least 1, time and distance are at least 0, and IN_COMBAT or any unknown
	 * type shows the in-combat text.
	 */
	private String abilityTriggerSummaryText(int i) {
		String type = abilityTriggerTypes[i] == null ? "HP_BELOW" : abilityTriggerTypes[i];
		float raw = abilityTriggerValues[i];
		return switch (type) {
			case "HP_BELOW" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.hp_below", Math.round(Mth.m_14036_(raw, 0.0F, 1.0F) * 100.0F)).getString();
			case "ENEMY_COUNT_ABOVE" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.enemy_count", Math.max(1, Math.round(raw))).getString();
			case "TIME_ELAPSED" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.time_elapsed", fmtCompact(Math.max(0.0F, raw))).getString();
			case "LEADER_DISTANCE" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.leader_distance", fmtCompact(Math.max(0.0F, raw))).getString();
			default -> Component.m_237115_("gui.mob_crafter.guistrategydocument.ability.summary.trigger.in_combat").getString();
		};
	}

	/**
	 * Effect text for a slot. Radius, duration and boost figures come from a freshly built
	 * AbilityData, so they show the defaults rather than values stored on this slot.
	 */
	private String abilityEffectSummaryText(int i) {
		String type = abilityEffectTypes[i] == null ? "BURST_BOOST" : abilityEffectTypes[i];
		AbilityData defaults = new AbilityData();
		return switch (type) {
			case "SUMMON_UNIT" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect.summon", summonOptionLabel(getSelectedSummonUnitId(i)), Math.max(1, abilitySummonCounts[i])).getString();
			case "SUBORDINATE_SUMMON" -> localizedJaEnText("%s を 1体だけ永続召喚", "Permanently summons 1 %s", summonOptionLabel(getSelectedSummonUnitId(i)));
			case "DEFENSIVE_FIELD" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect.defensive_field", fmtCompact(defaults.fieldRadius), fmtCompact(defaults.fieldDurationTicks / 20.0F)).getString();
			case "EMERGENCY_EVASION" -> Component.m_237115_("gui.mob_crafter.guistrategydocument.ability.summary.effect.emergency_evasion").getString();
			case "COMMAND_AURA" -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect.command_aura", fmtCompact(defaults.auraRadius), Math.round(defaults.boostDamageMultiplier * 100.0F), Math.round(defaults.boostSpeedMultiplier * 100.0F)).getString();
			default -> Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect.burst_boost", Math.round(defaults.boostDamageMultiplier * 100.0F), Math.round(defaults.boostSpeedMultiplier * 100.0F), fmtCompact(defaults.boostDurationTicks / 20.0F)).getString();
		};
	}

	/**
	 * Option table for a trigger type; null and unknown types use the HP table.
	 */
	private float[] getAbilityTriggerOptions(String triggerType) {
		if (triggerType == null) {
			return ABILITY_TRIGGER_HP_OPTIONS;
		}
		return switch (triggerType) {
			case "ENEMY_COUNT_ABOVE" -> ABILITY_TRIGGER_ENEMY_COUNT_OPTIONS;
			case "IN_COMBAT" -> ABILITY_TRIGGER_AUTO_OPTIONS;
			case "TIME_ELAPSED" -> ABILITY_TRIGGER_TIME_OPTIONS;
			case "LEADER_DISTANCE" -> ABILITY_TRIGGER_DISTANCE_OPTIONS;
			default -> ABILITY_TRIGGER_HP_OPTIONS;
		};
	}

	/**
	 * Snaps a raw value to the nearest option of the type's table; values outside the table go to
	 * the nearest end.
	 */
	private float coerceAbilityTriggerValue(String triggerType, float raw) {
		float[] options = getAbilityTriggerOptions(triggerType);
		return options[findClosestFloatOptionIndex(raw, options)];
	}

	private int coerceAbilityCooldown(int raw) {
		return ABILITY_COOLDOWN_OPTIONS[findClosestIntOptionIndex(raw, ABILITY_COOLDOWN_OPTIONS)];
	}

	private int coerceAbilitySummonCount(int raw) {
		return ABILITY_SUMMON_COUNT_OPTIONS[findClosestIntOptionIndex(raw, ABILITY_SUMMON_COUNT_OPTIONS)];
	}

	/**
	 * Button text for the trigger value: "33%" for HP, "3" for enemies, "15s" for time, "8m" for
	 * distance, and the Auto text for the rest.
	 */
	private String formatAbilityTriggerValue(int i) {
		String type = abilityTriggerTypes[i] == null ? "HP_BELOW" : abilityTriggerTypes[i];
		float raw = abilityTriggerValues[i];
		return switch (type) {
			case "HP_BELOW" -> Math.round(Mth.m_14036_(raw, 0.0F, 1.0F) * 100.0F) + "%";
			case "ENEMY_COUNT_ABOVE" -> String.valueOf(Math.max(1, Math.round(raw)));
			case "TIME_ELAPSED" -> fmtCompact(Math.max(0.0F, raw)) + "s";
			case "LEADER_DISTANCE" -> fmtCompact(Math.max(0.0F, raw)) + "m";
			default -> trOrEn("gui.mob_crafter.common.auto", "Auto").getString();
		};
	}

	/**
	 * Cooldown in seconds: 600 ticks gives "30s", 7200 gives "360s", and 610 gives "30.5s".
	 */
	private String formatAbilityCooldownValue(int i) {
		float secs = abilityCooldownValues[i] / 20.0F;
		if (Math.abs(secs - Math.round(secs)) < 0.05F) {
			return Math.round(secs) + "s";
		}
		return String.format(Locale.ROOT, "%.1fs", secs);
	}

	/**
	 * Locked slots list the unlocking perk, its level and cost, and any prerequisite. Unlocked
	 * slots list the effect, condition, effect text and cooldown, the summon id for summon
	 * effects, and then every still-locked effect with the perk that unlocks it.
	 */
	private List<Component> buildAbilityTooltipLines(int i) {
		List<Component> lines = new ArrayList<>();
		if (!isAbilitySlotUnlocked(i)) {
			LeaderPerk unlockPerk = getAbilitySlotUnlockPerk(i);
			lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.slot_locked", i + 1).m_130940_(ChatFormatting.GOLD));
			if (unlockPerk != null) {
				lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.unlock_perk", perkName(unlockPerk)).m_130940_(ChatFormatting.AQUA));
				lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.unlock_requirements",
						unlockPerk.requiredLevel, unlockPerk.costPoints).m_130940_(ChatFormatting.GRAY));
				if (unlockPerk.prerequisiteId != null && !unlockPerk.prerequisiteId.isBlank()) {
					LeaderPerk pre = LeaderPerk.fromId(unlockPerk.prerequisiteId);
					Component preName = pre == null ? Component.m_237113_(unlockPerk.prerequisiteId) : perkName(pre);
					lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_prerequisite", preName)
							.m_130940_(ChatFormatting.DARK_GRAY));
				}
			}
			return lines;
		}
		String type = abilityEffectTypes[i] == null ? "BURST_BOOST" : abilityEffectTypes[i];
		lines.add(effectLabel(type).m_6881_().m_130940_(ChatFormatting.GOLD));
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.condition", abilityTriggerSummaryText(i)).m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect", abilityEffectSummaryText(i)));
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.cooldown", buildCdHint(i).replace("(", "").replace(")", "")).m_130940_(ChatFormatting.AQUA));
		if (isSummonEffectType(type)) {
			appendActualIdLine(lines, getSelectedSummonUnitId(i));
		}
		for (String lockedEffect : LeaderAbilityUnlocks.getLockedEffectTypes(LeaderPerkClientState.perkLevels)) {
			LeaderPerk perk = LeaderAbilityUnlocks.getEffectUnlockPerk(lockedEffect);
			if (perk != null) {
				lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.locked_effect",
						effectLabel(lockedEffect), perkName(perk)).m_130940_(ChatFormatting.DARK_GRAY));
			}
		}
		return lines;
	}

	/**
	 * Rebuilds the shared static summon and reference lists when the version or language changes.
	 * The server unit list is used first, then local units if the server list is empty, with local
	 * load errors ignored. If both sources are empty, the lists stay empty and the next call tries
	 * again.
	 */
	private void refreshUnitOptionCaches() {
		final String language = currentLanguageKey();
		// Combines the local unit cache version with the server unit list revision
		final int version = UnitConfigLoader.getAllUnitsCacheVersion() * 31 + UnitEditorClient.getServerUnitListRevision();
		synchronized (SUMMON_OPTION_CACHE_LOCK) {
			if (!cachedSummonOptions.isEmpty() && !cachedRangedReferenceOptions.isEmpty()
					&& cachedSummonOptionVersion == version && cachedSummonOptionLanguage.equals(language)) {
				return;
			}
			List<UnitData> availableUnits = UnitEditorClient.getServerUnitListSnapshot();
			if (availableUnits.isEmpty()) {
				availableUnits = new ArrayList<>();
				try {
					availableUnits.addAll(UnitConfigLoader.loadAllUnits());
				} catch (Exception ignored) {
				}
			}
			cachedSummonOptionVersion = version;
			cachedSummonOptionLanguage = language;
			cachedSummonOptions = List.copyOf(UnitReferenceOptions.buildSummonOptions(availableUnits, ""));
			cachedRangedReferenceOptions = List.copyOf(UnitReferenceOptions.buildRangedReferenceOptions(availableUnits, ""));
		}
	}

	/**
	 * Keeps the per-instance summon list in step with the shared cache. Selected ids are read
	 * first, because the stored indices point into the old list. After the list is replaced, each
	 * id gets a placeholder if missing and is resolved to its new index.
	 */
	private void ensureSummonOptionsLoaded() {
		String[] selectedIds = new String[4];
		for (int i = 0; i < ABILITY_SLOTS; i++) {
			selectedIds[i] = getSelectedSummonUnitId(i);
		}
		String cacheKey = buildUnitOptionCacheKey();
		refreshUnitOptionCaches();
		if (!cacheKey.equals(appliedSummonOptionCacheKey)) {
			List<UnitReferenceOptions.Option> summonSnapshot;
			synchronized (SUMMON_OPTION_CACHE_LOCK) {
				summonSnapshot = cachedSummonOptions;
			}
			summonOptions.clear();
			summonOptions.addAll(summonSnapshot);
			appliedSummonOptionCacheKey = cacheKey;
		}
		for (String selectedId : selectedIds) {
			UnitReferenceOptions.ensureMissingOption(summonOptions, selectedId, trOrEn("gui.mob_crafter.unitref.summon_missing", "Missing unit").getString());
		}
		for (int i = 0; i < ABILITY_SLOTS; i++) {
			setSummonOptionById(i, selectedIds[i]);
			updateSummonPickerLabel(i);
		}
	}

	/**
	 * Keeps the per-instance reference list in step with the shared cache. Every reference a draft
	 * uses gets a placeholder if it is missing, and a null id in a draft becomes "". The picker
	 * category is left alone so that an open picker stays in its folder.
	 */
	private void ensureRangedReferenceOptionsLoaded() {
		String secondaryRefId = secondaryRangedDraft == null ? "" : secondaryRangedDraft.referenceUnitId;
		String tertiaryRefId = tertiaryRangedDraft == null ? "" : tertiaryRangedDraft.referenceUnitId;
		String selectedRefId = getCurrentLeaderRangedDraft() == null ? "" : getCurrentLeaderRangedDraft().referenceUnitId;
		String cacheKey = buildUnitOptionCacheKey();
		refreshUnitOptionCaches();
		if (!cacheKey.equals(appliedRangedReferenceCacheKey)) {
			List<UnitReferenceOptions.Option> rangedSnapshot;
			synchronized (SUMMON_OPTION_CACHE_LOCK) {
				rangedSnapshot = cachedRangedReferenceOptions;
			}
			rangedReferenceOptions.clear();
			rangedReferenceOptions.addAll(rangedSnapshot);
			appliedRangedReferenceCacheKey = cacheKey;
		}
		UnitReferenceOptions.ensureMissingOption(rangedReferenceOptions, secondaryRefId, trOrEn("gui.mob_crafter.unitref.reference_missing", "Missing reference").getString());
		UnitReferenceOptions.ensureMissingOption(rangedReferenceOptions, tertiaryRefId, trOrEn("gui.mob_crafter.unitref.reference_missing", "Missing reference").getString());
		UnitReferenceOptions.ensureMissingOption(rangedReferenceOptions, selectedRefId, trOrEn("gui.mob_crafter.unitref.reference_missing", "Missing reference").getString());
		if (secondaryRangedDraft != null) {
			secondaryRangedDraft.referenceUnitId = secondaryRefId == null ? "" : secondaryRefId;
		}
		if (tertiaryRangedDraft != null) {
			tertiaryRangedDraft.referenceUnitId = tertiaryRefId == null ? "" : tertiaryRefId;
		}
		setRangedReferenceById(selectedRefId, false);
		updateRangedReferencePickerLabel();
	}

	/**
	 * Steps a slot's summon choice with wrap-around. With 5 options, index 0 and delta -1 give 4.
	 */
	private void cycleSummonOption(int slot, int delta) {
		if (slot < 0 || slot >= ABILITY_SLOTS || summonOptions.isEmpty()) return;
		int next = summonOptionIndices[slot] + delta;
		int size = summonOptions.size();
		// Wrap negative indices around to the end of the list
		while (next < 0) next += size;
		summonOptionIndices[slot] = next % size;
		updateSummonPickerLabel(slot);
	}

	/**
	 * Finds the trimmed id in summonOptions and falls back to index 0 when it is absent.
	 */
	private void setSummonOptionById(int slot, String id) {
		String key = id == null ? "" : id.trim();
		int found = 0;
		for (int i = 0; i < summonOptions.size(); i++) {
			if (summonOptions.get(i).id.equals(key)) { found = i; break; }
		}
		summonOptionIndices[slot] = found;
		updateSummonPickerLabel(slot);
	}

	/**
	 * Returns the selected summon id, clamping the stored index into the list. Out-of-range slots
	 * and an empty list give "".
	 */
	private String getSelectedSummonUnitId(int slot) {
		if (slot < 0 || slot >= 4 || summonOptions.isEmpty()) return "";
		int idx = Mth.m_14045_(summonOptionIndices[slot], 0, summonOptions.size() - 1);
		return summonOptions.get(idx).id;
	}

	/**
	 * Pick button label clipped to 46 pixels, or "-" when there are no options.
	 */
	private void updateSummonPickerLabel(int slot) {
		if (slot < 0 || slot >= 4 || summonPickButtons[slot] == null) return;
		if (summonOptions.isEmpty()) {
			summonPickButtons[slot].m_93666_(Component.m_237113_("-"));
			return;
		}
		int idx = Mth.m_14045_(summonOptionIndices[slot], 0, summonOptions.size() - 1);
		UnitReferenceOptions.Option option = summonOptions.get(idx);
		summonPickButtons[slot].m_93666_(Component.m_237113_(ellipsize(option.label, 46)));
	}

    /**
     * For slots that are locked or have no summon effect this is the general ability tooltip;
     * otherwise the same lines plus the selected unit's id.
     */
    private List<Component> buildSummonPickerTooltipLines(int slot) {
        if (!isAbilitySlotUnlocked(slot) || !isSummonEffectType(abilityEffectTypes[slot])) {
            return buildAbilityTooltipLines(slot);
        }
        List<Component> lines = new ArrayList<>();
        String type = abilityEffectTypes[slot] == null ? "BURST_BOOST" : abilityEffectTypes[slot];
        String unitId = getSelectedSummonUnitId(slot);
        lines.add(effectLabel(type).m_6881_().m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.condition", new Object[] {
            abilityTriggerSummaryText(slot)
        }).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.effect", new Object[] {
            abilityEffectSummaryText(slot)
        }));
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ability.summary.cooldown", new Object[] {
            buildCdHint(slot).replace("(", "").replace(")", "")
        }).m_130940_(ChatFormatting.AQUA));
        appendActualIdLine(lines, unitId);
        return lines;
    }

    /**
     * Copies the shared configs, so that edits never change the shared state before saving. A
     * missing config becomes the slot default, and both drafts are clamped to their slot's limits.
     */
    private void syncLeaderRangedDraftsFromState() {
        secondaryRangedDraft = LeaderPerkClientState.secondaryRangedConfig == null
            ? LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY)
            : LeaderPerkClientState.secondaryRangedConfig.copy();
        tertiaryRangedDraft = LeaderPerkClientState.tertiaryRangedConfig == null
            ? LeaderExtraRangedAttackConfig.defaultsFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY)
            : LeaderPerkClientState.tertiaryRangedConfig.copy();
        secondaryRangedDraft.clampFor(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
        tertiaryRangedDraft.clampFor(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
    }

    /**
     * Writes the editor into the current draft before switching, so that its reference choice is
     * kept. Choosing PRIMARY leaves selectedLeaderRangedSlot at the previous extra slot.
     */
    private void switchLeaderRangedTab(LeaderRangedPanelTab tab) {
        if (tab == null) {
            return;
        }
        storeLeaderRangedEditorIntoDraft();
        this.leaderRangedPanelTab = tab;
        if (tab == LeaderRangedPanelTab.SECONDARY) {
            this.selectedLeaderRangedSlot = LeaderExtraRangedAttackConfig.Slot.SECONDARY;
        } else if (tab == LeaderRangedPanelTab.TERTIARY) {
            this.selectedLeaderRangedSlot = LeaderExtraRangedAttackConfig.Slot.TERTIARY;
        }
        if (this.rightPanel == RightPanel.RANGED) {
            ensureRangedReferenceOptionsLoaded();
            syncLeaderRangedEditorFromDraft();
            refreshLeaderRangedUiState(true);
        }
    }

    private LeaderExtraRangedAttackConfig getCurrentLeaderRangedDraft() {
        return this.selectedLeaderRangedSlot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
            ? this.secondaryRangedDraft
            : this.tertiaryRangedDraft;
    }

    /**
     * Moves the editor to the current draft: clamps the draft, loads options, and points the
     * reference index at the draft's id. The picker category is changed only when the picker is
     * closed, so an open picker keeps its folder.
     */
    private void syncLeaderRangedEditorFromDraft() {
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        if (draft == null) {
            draft = LeaderExtraRangedAttackConfig.defaultsFor(this.selectedLeaderRangedSlot);
        }
        draft.clampFor(this.selectedLeaderRangedSlot);
        ensureRangedReferenceOptionsLoaded();
        setRangedReferenceById(draft.referenceUnitId, !this.rangedReferencePickerOpen);
        updateRangedReferencePickerLabel();
        updateRangedSoundPickerLabel();
    }

    /**
     * On extra-slot tabs, writes the picker index back into the draft as its reference id,
     * normalizes the fire mode with BURST as the secondary default and SPREAD as the tertiary
     * default, and clamps the draft.
     */
    private void storeLeaderRangedEditorIntoDraft() {
        if (this.leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
            return;
        }
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        draft.fireMode = LeaderExtraRangedAttackConfig.normalizeFireMode(draft.fireMode,
            this.selectedLeaderRangedSlot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
                ? "BURST"
                : "SPREAD");
        draft.referenceUnitId = getSelectedRangedReferenceId();
        draft.clampFor(this.selectedLeaderRangedSlot);
    }

    /**
     * Builds the preset list once per instance: an empty entry for inherit, then every candidate
     * that parses as a resource location and exists in the sound registry.
     */
    private List<String> getBaseRangedSoundPresetOptions() {
        if (this.rangedSoundPresetOptions != null) {
            return this.rangedSoundPresetOptions;
        }
        List<String> out = new ArrayList<>();
        out.add("");
        for (String id : RANGED_SOUND_PRESET_CANDIDATES) {
            try {
                ResourceLocation key = new ResourceLocation(id);
                if (BuiltInRegistries.f_256894_.m_7804_(key)) {
                    out.add(key.toString());
                }
            } catch (Exception ignored) {
            }
        }
        this.rangedSoundPresetOptions = List.copyOf(out);
        return this.rangedSoundPresetOptions;
    }

    /**
     * If the draft uses a sound that is not a preset, it is appended to a copy of the list, so
     * that cycling can return to it.
     */
    private List<String> getRangedSoundPresetOptions() {
        List<String> base = getBaseRangedSoundPresetOptions();
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        String current = normalizeMinecraftDefaultId(draft == null ? "" : draft.projectileShootSoundId);
        if (!current.isEmpty() && !base.contains(current)) {
            List<String> out = new ArrayList<>(base);
            out.add(current);
            return out;
        }
        return base;
    }

    /**
     * Steps the draft's sound through the options. An unknown current id starts from index 0, and
     * landing on the empty entry stores null for inherit. With options ["", a, b], stepping
     * forward from b gives null.
     */
    private void cycleLeaderRangedSoundId(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        List<String> options = getRangedSoundPresetOptions();
        String current = normalizeMinecraftDefaultId(draft.projectileShootSoundId);
        int index = options.indexOf(current);
        if (index < 0) {
            index = 0;
        }
        String nextValue = options.get(cycleOptionIndex(index, options.size(), delta));
        draft.projectileShootSoundId = normalizeMinecraftDefaultId(nextValue);
        if (draft.projectileShootSoundId != null && draft.projectileShootSoundId.isEmpty()) {
            draft.projectileShootSoundId = null;
        }
        updateRangedSoundPickerLabel();
    }

    /**
     * Shows the inherit text for no sound, otherwise the id without a "minecraft:" prefix, clipped
     * to 126 pixels.
     */
    private void updateRangedSoundPickerLabel() {
        if (this.rangedSoundPickButton == null) {
            return;
        }
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        String soundId = normalizeMinecraftDefaultId(draft == null ? "" : draft.projectileShootSoundId);
        String label = soundId.isEmpty()
            ? Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.option_inherit").getString()
            : compactIdForField(soundId);
        this.rangedSoundPickButton.m_93666_(Component.m_237113_(ellipsize(label, 126)));
    }

    /**
     * Plays the draft's sound, or the leader unit's when the draft has none, on the local player.
     * A missing, unparsable or unregistered id shows a footer message instead. Volume is clamped
     * to 0..4 and pitch to 0.1..2.
     */
    private void testPlayLeaderRangedSound() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return;
        }
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        UnitData leaderUnit = getCurrentLeaderUnitData();
        String soundId = normalizeMinecraftDefaultId(draft == null ? "" : draft.projectileShootSoundId);
        if (soundId.isEmpty() && leaderUnit != null) {
            soundId = normalizeMinecraftDefaultId(leaderUnit.projectileShootSoundId);
        }
        if (soundId.isEmpty()) {
            this.setLocalStatusMessage(trOrEn("gui.mob_crafter.uniteditor.msg_sound_test_empty",
                "No sound ID."));
            return;
        }
        ResourceLocation key;
        try {
            key = new ResourceLocation(soundId);
        } catch (Exception ex) {
            this.setLocalStatusMessage(trOrEn("gui.mob_crafter.uniteditor.msg_sound_test_invalid",
                "Invalid sound ID."));
            return;
        }
        if (!BuiltInRegistries.f_256894_.m_7804_(key)) {
            this.setLocalStatusMessage(Component.m_237110_("gui.mob_crafter.uniteditor.msg_sound_test_not_found",
                new Object[] {key.toString()}));
            return;
        }
        SoundEvent soundEvent = BuiltInRegistries.f_256894_.m_7745_(key);
        float volume = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileShootSoundVolume,
            leaderUnit == null ? 1.0F : leaderUnit.projectileShootSoundVolume,
            1.0F);
        float pitch = resolvePreviewFloat(draft == null ? Float.NaN : draft.projectileShootSoundPitch,
            leaderUnit == null ? 1.0F : leaderUnit.projectileShootSoundPitch,
            1.0F);
        mc.f_91074_.m_5496_(soundEvent, Mth.m_14036_(volume, 0.0F, 4.0F), Mth.m_14036_(pitch, 0.1F, 2.0F));
        this.setLocalStatusMessage(Component.m_237110_("gui.mob_crafter.uniteditor.msg_sound_test_play",
            new Object[] {key.toString()}));
    }

    /**
     * Returns the override when set, else the fallback when it is finite and positive, else the
     * default. A draft without a volume override and a leader volume of 0 gives the default 1.
     */
    private float resolvePreviewFloat(float overrideValue, float fallbackValue, float defaultValue) {
        if (LeaderExtraRangedAttackConfig.hasFloatOverride(overrideValue)) {
            return overrideValue;
        }
        if (Float.isFinite(fallbackValue) && fallbackValue > 0.0F) {
            return fallbackValue;
        }
        return defaultValue;
    }

    /**
     * Normalizes the current mode with the slot default and steps through SUPPORTED_FIRE_MODES; a
     * mode not in that list counts as index 0.
     */
    private void cycleLeaderRangedMode(int delta) {
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        String current = LeaderExtraRangedAttackConfig.normalizeFireMode(draft.fireMode,
            this.selectedLeaderRangedSlot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
                ? "BURST"
                : "SPREAD");
        draft.fireMode = LeaderExtraRangedAttackConfig.SUPPORTED_FIRE_MODES[
            cycleOptionIndex(findStringOptionIndex(current, LeaderExtraRangedAttackConfig.SUPPORTED_FIRE_MODES),
                LeaderExtraRangedAttackConfig.SUPPORTED_FIRE_MODES.length,
                delta)];
    }

    /**
     * Sends both drafts in one packet, including the slot not currently shown, after writing the
     * editor into the current one.
     */
    private void saveLeaderRangedConfigs() {
        if (!LeaderPerkClientState.hasSelection) {
            return;
        }
        storeLeaderRangedEditorIntoDraft();
        MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderRangedConfigEditPacket(
            LeaderPerkClientState.selectedSquadId,
            this.secondaryRangedDraft,
            this.tertiaryRangedDraft
        ));
    }

    /**
     * Steps the reference index with wrap-around on extra-slot tabs, writes the new id into the
     * draft, and moves the picker folder to the new entry's category.
     */
    private void cycleLeaderRangedReference(int delta) {
        if (this.leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
            return;
        }
        ensureRangedReferenceOptionsLoaded();
        if (this.rangedReferenceOptions.isEmpty()) {
            return;
        }
        int next = this.rangedReferenceOptionIndex + delta;
        int size = this.rangedReferenceOptions.size();
        while (next < 0) {
            next += size;
        }
        this.rangedReferenceOptionIndex = next % size;
        LeaderExtraRangedAttackConfig draft = getCurrentLeaderRangedDraft();
        if (draft != null) {
            draft.referenceUnitId = getSelectedRangedReferenceId();
        }
        if (this.rangedReferenceOptionIndex >= 0 && this.rangedReferenceOptionIndex < this.rangedReferenceOptions.size()) {
            this.rangedReferencePickerCategory = this.rangedReferenceOptions.get(this.rangedReferenceOptionIndex).categoryKey;
        }
        updateRangedReferencePickerLabel();
    }

    private void setRangedReferenceById(String id) {
        setRangedReferenceById(id, true);
    }

    /**
     * Finds the trimmed id and uses index 0 when it is absent. The picker folder follows the found
     * entry only when updatePickerCategory is true.
     */
    private void setRangedReferenceById(String id, boolean updatePickerCategory) {
        String target = id == null ? "" : id.trim();
        int found = 0;
        for (int i = 0; i < this.rangedReferenceOptions.size(); ++i) {
            if (this.rangedReferenceOptions.get(i).id.equals(target)) {
                found = i;
                break;
            }
        }
        this.rangedReferenceOptionIndex = found;
        if (updatePickerCategory && found >= 0 && found < this.rangedReferenceOptions.size()) {
            this.rangedReferencePickerCategory = this.rangedReferenceOptions.get(found).categoryKey;
        }
    }

    /**
     * Returns the selected reference id, clamping the index into the list, or "" when there are no
     * options.
     */
    private String getSelectedRangedReferenceId() {
        if (this.rangedReferenceOptions.isEmpty()) {
            return "";
        }
        int idx = Mth.m_14045_(this.rangedReferenceOptionIndex, 0, this.rangedReferenceOptions.size() - 1);
        return this.rangedReferenceOptions.get(idx).id;
    }

    private void updateRangedReferencePickerLabel() {
        if (this.rangedReferencePickButton == null) {
            return;
        }
        if (this.rangedReferenceOptions.isEmpty()) {
            this.rangedReferencePickButton.m_93666_(Component.m_237113_("-"));
            return;
        }
        int idx = Mth.m_14045_(this.rangedReferenceOptionIndex, 0, this.rangedReferenceOptions.size() - 1);
        // Reference label clipped to 126 pixels, which fits the 132-pixel pick button.
        this.rangedReferencePickButton.m_93666_(Component.m_237113_(ellipsize(this.rangedReferenceOptions.get(idx).label, 126)));
    }

    private String leaderRangedSlotName(LeaderExtraRangedAttackConfig.Slot slot) {
        String key = slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
            ? "gui.mob_crafter.guistrategydocument.ranged.slot_secondary"
            : "gui.mob_crafter.guistrategydocument.ranged.slot_tertiary";
        return Component.m_237115_(key).getString();
    }

    /**
     * The open tab gets a yellow "> " prefix and yellow text, matching the squad list's marker.
     */
    private Component leaderRangedTabLabel(LeaderRangedPanelTab tab) {
        String key = switch (tab) {
            case PRIMARY -> "gui.mob_crafter.guistrategydocument.ranged.slot_primary";
            case SECONDARY -> "gui.mob_crafter.guistrategydocument.ranged.slot_secondary";
            case TERTIARY -> "gui.mob_crafter.guistrategydocument.ranged.slot_tertiary";
        };
        Component base = Component.m_237115_(key);
        if (tab == this.leaderRangedPanelTab) {
            return Component.m_237113_("> ").m_130940_(ChatFormatting.YELLOW).m_7220_(base.m_6881_().m_130940_(ChatFormatting.YELLOW));
        }
        return base;
    }

    private String leaderRangedPanelTabName(LeaderRangedPanelTab tab) {
        return switch (tab) {
            case PRIMARY -> Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.slot_primary").getString();
            case SECONDARY -> this.leaderRangedSlotName(LeaderExtraRangedAttackConfig.Slot.SECONDARY);
            case TERTIARY -> this.leaderRangedSlotName(LeaderExtraRangedAttackConfig.Slot.TERTIARY);
        };
    }

    private Component leaderRangedPageLabel(LeaderRangedEditorPage page) {
        String key = page == LeaderRangedEditorPage.CORE
            ? "gui.mob_crafter.guistrategydocument.ranged.page_core"
            : "gui.mob_crafter.guistrategydocument.ranged.page_projectile";
        Component base = Component.m_237115_(key);
        if (page == this.leaderRangedEditorPage) {
            return Component.m_237113_("> ").m_130940_(ChatFormatting.YELLOW).m_7220_(base.m_6881_().m_130940_(ChatFormatting.YELLOW));
        }
        return base;
    }

    /**
     * Status line for a slot's draft. It clamps the draft in place. Locked slots show name, mode
     * and count; unlocked ones add the cooldown percent.
     */
    private Component buildLeaderRangedStatusLine(LeaderExtraRangedAttackConfig.Slot slot, boolean unlocked) {
        LeaderExtraRangedAttackConfig config = slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY
            ? this.secondaryRangedDraft
            : this.tertiaryRangedDraft;
        if (config == null) {
            config = LeaderExtraRangedAttackConfig.defaultsFor(slot);
        }
        config.clampFor(slot);
        String slotName = leaderRangedSlotName(slot);
        if (!unlocked) {
            return Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.status_locked", new Object[] {
                slotName, localizedFireMode(config.fireMode), config.shotCount
            });
        }
        return Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.status_enabled", new Object[] {
            slotName, localizedFireMode(config.fireMode), config.shotCount, config.cooldownPercent
        });
    }

    /**
     * Summary lines for an extra slot. If the leader has no primary ranged attack, a single note
     * is all that is shown. Otherwise a locked note comes first when needed, then timing, then
     * cooldown, damage and reference, then either the base text or a list of overrides. Ticks
     * become seconds, so a 20-tick delay shows as 1 and a 10-tick interval as 0.5.
     */
    private List<Component> buildLeaderRangedSummaryLines(UnitData leaderUnit,
                                                          LeaderExtraRangedAttackConfig draft,
                                                          LeaderExtraRangedAttackConfig.Slot slot,
                                                          boolean unlocked) {
        List<Component> lines = new ArrayList<>();
        LeaderExtraRangedAttackConfig config = draft == null
            ? LeaderExtraRangedAttackConfig.defaultsFor(slot)
            : draft;
        config.clampFor(slot);
        if (leaderUnit == null || !leaderUnit.rangedEnabled) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.summary_no_primary"));
            return lines;
        }
        if (!unlocked) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.summary_locked"));
        }
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.summary_line1", new Object[] {
            this.leaderRangedSlotName(slot),
            fmtCompact(config.delayTicks / 20.0f),
            this.localizedFireMode(config.fireMode),
            config.shotCount,
            fmtCompact(config.shotIntervalTicks / 20.0f)
        }));
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.summary_line2", new Object[] {
            config.cooldownPercent,
            config.damagePercent,
            this.leaderRangedReferenceLabel(config.referenceUnitId)
        }));
        String projectileOverrides = this.buildLeaderRangedProjectileOverrideText(config);
        if (projectileOverrides.isEmpty()) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.summary_line3_base"));
        } else {
            lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.summary_line3_custom", new Object[] {
                projectileOverrides
            }));
        }
        return lines;
    }

    /**
     * Tooltip for a slot tab: a coloured status line, the summary lines, then the raw reference id
     * when one is set.
     */
    private List<Component> buildLeaderRangedTooltipLines(UnitData leaderUnit, LeaderExtraRangedAttackConfig draft,
            LeaderExtraRangedAttackConfig.Slot slot, boolean unlocked) {
        List<Component> lines = new ArrayList<>();
        if (draft == null) {
            draft = LeaderExtraRangedAttackConfig.defaultsFor(slot);
        }
        draft.clampFor(slot);
        lines.add(buildLeaderRangedStatusLine(slot, unlocked).m_6881_().m_130940_(unlocked ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        lines.addAll(buildLeaderRangedSummaryLines(leaderUnit, draft, slot, unlocked));
        appendActualIdLine(lines, draft.referenceUnitId);
        return lines;
    }

    /**
     * An empty id shows the primary-reference text. Otherwise the reference option's label is
     * used, then the shared summon cache's label, then the raw id.
     */
    private String leaderRangedReferenceLabel(String id) {
        if (rangedReferenceOptions.isEmpty()) {
            ensureRangedReferenceOptionsLoaded();
        }
        String target = id == null ? "" : id.trim();
        if (target.isEmpty()) {
            return Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.reference_primary").getString();
        }
        for (UnitReferenceOptions.Option option : rangedReferenceOptions) {
            if (option.id.equals(target)) {
                return option.label;
            }
        }
        return unitDisplayLabel(target);
    }

    /**
     * An empty id shows the no-summon text; otherwise the label comes from summonOptions, else
     * from unitDisplayLabel.
     */
    private String summonOptionLabel(String id) {
        String target = id == null ? "" : id.trim();
        if (target.isEmpty()) {
            return Component.m_237115_("gui.mob_crafter.guistrategydocument.ability.summon.none").getString();
        }
        for (UnitReferenceOptions.Option option : summonOptions) {
            if (option.id.equals(target)) {
                return option.label;
            }
        }
        return unitDisplayLabel(target);
    }

    /**
     * Looks the id up in the shared summon cache, refreshing the cache first, and returns the raw
     * id when no label is found.
     */
    private String unitDisplayLabel(String id) {
        String target = id == null ? "" : id.trim();
        if (target.isEmpty()) {
            return "-";
        }
        refreshUnitOptionCaches();
        synchronized (SUMMON_OPTION_CACHE_LOCK) {
            for (UnitReferenceOptions.Option option : GuistrategydocumentScreen.cachedSummonOptions) {
                if (option.id.equals(target)) {
                    return option.label;
                }
            }
        }
        return target;
    }

    /**
     * Adds a dark grey line with the raw id, so that players see the exact unit or sound behind a
     * label; blank ids add nothing.
     */
    private void appendActualIdLine(List<Component> lines, String id) {
        String target = id == null ? "" : id.trim();
        if (target.isEmpty()) {
            return;
        }
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.actual_id", new Object[]{target}).m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Tooltip for the reference pick button: the general hint, then either the no-options line or
     * the current label and its raw id.
     */
    private List<Component> buildLeaderRangedReferenceTooltipLines() {
        if (rangedReferenceOptions.isEmpty()) {
            ensureRangedReferenceOptionsLoaded();
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_reference_1"));
        if (rangedReferenceOptions.isEmpty()) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_reference_2"));
            return lines;
        }
        int idx = Mth.m_14045_(rangedReferenceOptionIndex, 0, rangedReferenceOptions.size() - 1);
        UnitReferenceOptions.Option option = rangedReferenceOptions.get(idx);
        lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.tooltip_ranged_reference_3", new Object[]{option.label}));
        appendActualIdLine(lines, option.id);
        return lines;
    }

    /**
     * Control tooltip for the sound buttons, plus the current sound: either the inherit text or
     * the short id and the full id.
     */
    private List<Component> buildLeaderRangedSoundTooltipLines(LeaderExtraRangedAttackConfig.Slot slot) {
        List<Component> lines = buildRangedControlTooltipLines(slot,
                "gui.mob_crafter.guistrategydocument.tooltip_ranged_sound_1",
                "gui.mob_crafter.guistrategydocument.tooltip_ranged_sound_2");
        LeaderExtraRangedAttackConfig draft = (slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY) ? secondaryRangedDraft : tertiaryRangedDraft;
        String soundId = normalizeMinecraftDefaultId(draft == null ? "" : draft.projectileShootSoundId);
        if (soundId.isEmpty()) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.sound_current_inherit").m_130940_(ChatFormatting.AQUA));
        } else {
            lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.ranged.sound_current", new Object[]{compactIdForField(soundId)}).m_130940_(ChatFormatting.AQUA));
            appendActualIdLine(lines, soundId);
        }
        return lines;
    }

    /**
     * Writes every ranged value button's caption from the draft. Full-width buttons clip at 154
     * pixels and half-width ones at 60, leaving room inside the 164- and 68-pixel buttons.
     */
    private void updateLeaderRangedButtonMessages(LeaderExtraRangedAttackConfig draft) {
        if (rangedModeButton != null && draft != null) {
            rangedModeButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.mode_short"), localizedFireMode(draft.fireMode), 154));
        }
        if (rangedShotCountButton != null && draft != null) {
            rangedShotCountButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.count_short"), String.valueOf(draft.shotCount), 60));
        }
        if (rangedCooldownPercentButton != null && draft != null) {
            rangedCooldownPercentButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.cooldown_short"), draft.cooldownPercent + "%", 60));
        }
        if (rangedDelayButton != null && draft != null) {
            rangedDelayButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.delay_short"), formatRangedTickValue(draft.delayTicks), 60));
        }
        if (rangedDamagePercentButton != null && draft != null) {
            rangedDamagePercentButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.damage_short"), draft.damagePercent + "%", 60));
        }
        if (rangedShotIntervalButton != null && draft != null) {
            rangedShotIntervalButton.m_93666_(buildRangedButtonMessage(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.interval_short"), formatRangedTickValue(draft.shotIntervalTicks), 154));
        }
        if (rangedRangeButton != null && draft != null) {
            rangedRangeButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_ranged_range", "Range"), optionalFloatButtonValue(draft.rangedAttackRange), 60));
        }
        if (rangedProjectileSpeedButton != null && draft != null) {
            rangedProjectileSpeedButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_projectile_speed", "Speed"), optionalFloatButtonValue(draft.projectileSpeed), 60));
        }
        if (rangedProjectileSizeButton != null && draft != null) {
            rangedProjectileSizeButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_projectile_size", "Size"), optionalFloatButtonValue(draft.projectileSize), 60));
        }
        if (rangedSoundVolumeButton != null && draft != null) {
            rangedSoundVolumeButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_volume", "Vol"), optionalFloatButtonValue(draft.projectileShootSoundVolume), 60));
        }
        if (rangedSoundPitchButton != null && draft != null) {
            rangedSoundPitchButton.m_93666_(buildRangedButtonMessage(trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_pitch", "Pitch"), optionalFloatButtonValue(draft.projectileShootSoundPitch), 60));
        }
        if (rangedLaunchPresetButton != null && draft != null) {
            rangedLaunchPresetButton.m_93666_(buildRangedButtonMessage(
                    trOrEn("gui.mob_crafter.uniteditor.preview.overlay.launch_short", "Launch"),
                    vectorPresetLabel(RANGED_LAUNCH_PRESETS, draft.projectileLaunchOffsetX, draft.projectileLaunchOffsetY, draft.projectileLaunchOffsetZ),
                    60));
        }
        if (rangedSpinPresetButton != null && draft != null) {
            rangedSpinPresetButton.m_93666_(buildRangedButtonMessage(
                    trOrEn("gui.mob_crafter.guistrategydocument.ranged.spin_short", "Spin"),
                    vectorPresetLabel(RANGED_SPIN_PRESETS, draft.projectileSpinYaw, draft.projectileSpinPitch, draft.projectileSpinRoll),
                    154));
        }
        updateRangedReferencePickerLabel();
        updateRangedSoundPickerLabel();
    }

    // Only the value is shown on the button; the label is not rendered.
    private Component buildRangedButtonMessage(Component label, String value, int width) {
        // Blank values show as "-".
        String valueText = (value == null || value.isBlank()) ? "-" : value;
        return Component.m_237113_(ellipsize(valueText, width));
    }

    /**
     * Both summon effects use the unit picker.
     */
    private boolean isSummonEffectType(String effectType) {
        return "SUMMON_UNIT".equals(effectType) || "SUBORDINATE_SUMMON".equals(effectType);
    }

    /**
     * Only SUMMON_UNIT has a count; a subordinate summon always spawns one.
     */
    private boolean isReinforcementSummon(String effectType) {
        return "SUMMON_UNIT".equals(effectType);
    }

    /**
     * Uses the first text when the language code starts with "ja", otherwise the second.
     */
    private Component localizedJaEnComponent(String jaText, String enText) {
        return Component.m_237113_(currentLanguageKey().startsWith("ja") ? jaText : enText);
    }

    /**
     * Formats the chosen pattern with args; a pattern that does not fit its args is returned
     * unformatted.
     */
    private String localizedJaEnText(String jaText, String enText, Object... args) {
        String pattern = currentLanguageKey().startsWith("ja") ? jaText : enText;
        try {
            return String.format(Locale.ROOT, pattern, args);
        } catch (Exception ignored) {
            return pattern;
        }
    }

    /**
     * Shows ticks and seconds together, so 30 gives "30t / 1.5s".
     */
    private String formatRangedTickValue(int ticks) {
        return ticks + "t / " + fmtCompact(ticks / 20.0F) + "s";
    }

    /**
     * Shows the value when it is an override, otherwise the inherit text.
     */
    private String optionalFloatButtonValue(float value) {
        return LeaderExtraRangedAttackConfig.hasFloatOverride(value) ? fmtCompact(value) : Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.option_inherit").getString();
    }

    /**
     * Read-only summary of the leader unit's own ranged attack: mode and range, speed, size and
     * damage, sound and projectile unit, then launch offset and spin as x/y/z triples.
     */
    private List<Component> buildPrimaryRangedSummaryLines(UnitData leaderUnit) {
        List<Component> lines = new ArrayList<>();
        if (leaderUnit == null || !leaderUnit.rangedEnabled) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.summary_no_primary"));
            return lines;
        }
        String projectileLabel = unitDisplayLabel(leaderUnit.projectileUnitId);
        // A blank sound shows "-"; otherwise the id is normalized and shortened.
        String soundId = (leaderUnit.projectileShootSoundId == null || leaderUnit.projectileShootSoundId.isBlank()) ? "-" : compactIdForField(normalizeMinecraftDefaultId(leaderUnit.projectileShootSoundId));
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.primary_readonly"));
        lines.add(Component.m_237113_(
                trOrEn("gui.mob_crafter.guistrategydocument.ranged.mode_short", "Mode").getString()
                        + ": " + localizedFireMode(leaderUnit.projectileFireMode)
                        + " / "
                        + trOrEn("gui.mob_crafter.uniteditor.label_ranged_range", "Range").getString()
                        + ": " + fmtCompact(leaderUnit.rangedAttackRange)
        ));
        lines.add(Component.m_237113_(
                trOrEn("gui.mob_crafter.uniteditor.label_projectile_speed", "Speed").getString()
                        + ": " + fmtCompact(leaderUnit.projectileSpeed)
                        + " / "
                        + trOrEn("gui.mob_crafter.uniteditor.label_projectile_size", "Size").getString()
                        + ": " + fmtCompact(leaderUnit.projectileSize)
                        + " / Dmg: " + fmtCompact(leaderUnit.projectileDamage)
        ));
        lines.add(Component.m_237113_(
                trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound", "Sound").getString()
                        + ": " + soundId
                        + " / "
                        + trOrEn("gui.mob_crafter.guistrategydocument.ranged.reference_short", "Ref").getString()
                        + ": " + projectileLabel
        ));
        lines.add(Component.m_237113_(
                trOrEn("gui.mob_crafter.uniteditor.preview.overlay.launch_short", "Launch").getString()
                        + ": " + fmtCompact(leaderUnit.projectileLaunchOffsetX) + "/" + fmtCompact(leaderUnit.projectileLaunchOffsetY) + "/" + fmtCompact(leaderUnit.projectileLaunchOffsetZ)
                        + " / "
                        + trOrEn("gui.mob_crafter.guistrategydocument.ranged.spin_short", "Spin").getString()
                        + ": " + fmtCompact(leaderUnit.projectileSpinYaw) + "/" + fmtCompact(leaderUnit.projectileSpinPitch) + "/" + fmtCompact(leaderUnit.projectileSpinRoll)
        ));
        return lines;
    }

    /**
     * Tooltip for the primary tab: title, the read-only summary, the projectile unit's raw id when
     * the leader is known, and a closing hint.
     */
    private List<Component> buildPrimaryRangedTooltipLines(UnitData leaderUnit) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_primary_1").m_130940_(ChatFormatting.GOLD));
        lines.addAll(buildPrimaryRangedSummaryLines(leaderUnit));
        if (leaderUnit != null) {
            appendActualIdLine(lines, leaderUnit.projectileUnitId);
        }
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.tooltip_ranged_primary_2").m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    /**
     * Page tab tooltip: the current slot's status line plus the page's two hint lines.
     */
    private List<Component> buildRangedPageTooltipLines(LeaderRangedEditorPage page) {
        String line1 = (page == LeaderRangedEditorPage.CORE)
                ? "gui.mob_crafter.guistrategydocument.tooltip_ranged_page_core_1"
                : "gui.mob_crafter.guistrategydocument.tooltip_ranged_page_projectile_1";
        String line2 = (page == LeaderRangedEditorPage.CORE)
                ? "gui.mob_crafter.guistrategydocument.tooltip_ranged_page_core_2"
                : "gui.mob_crafter.guistrategydocument.tooltip_ranged_page_projectile_2";
        return buildRangedControlTooltipLines(selectedLeaderRangedSlot, line1, line2);
    }

    /**
     * First line is drawn as the panel's context header; which pair is used depends on the tab and
     * page.
     */
    private List<Component> buildRangedPageContextLines() {
        List<Component> lines = new ArrayList<>();
        if (leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_primary"));
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_primary_hint"));
            return lines;
        }
        if (leaderRangedEditorPage == LeaderRangedEditorPage.CORE) {
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_core"));
            lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_core_hint"));
            return lines;
        }
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_projectile"));
        lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.current_projectile_hint"));
        return lines;
    }

    /**
     * Every control tooltip starts with the slot's status line, gold when unlocked and grey when
     * locked, followed by up to two hint lines.
     */
    private List<Component> buildRangedControlTooltipLines(LeaderExtraRangedAttackConfig.Slot slot, String line1Key, String line2Key) {
        List<Component> lines = new ArrayList<>();
        boolean unlocked = (slot == LeaderExtraRangedAttackConfig.Slot.SECONDARY)
                ? LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_SECONDARY) > 0
                : LeaderPerk.getLevel(LeaderPerkClientState.perkLevels, LeaderPerk.RANGED_TERTIARY) > 0;
        lines.add(buildLeaderRangedStatusLine(slot, unlocked).m_6881_().m_130940_(unlocked ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        if (line1Key != null && !line1Key.isBlank()) {
            lines.add(Component.m_237115_(line1Key));
        }
        if (line2Key != null && !line2Key.isBlank()) {
            lines.add(Component.m_237115_(line2Key).m_130940_(ChatFormatting.GRAY));
        }
        return lines;
    }

    // The primary tab is read-only, so there is nothing to edit there.
    private LeaderExtraRangedAttackConfig getEditableLeaderRangedDraft() {
        return leaderRangedPanelTab == LeaderRangedPanelTab.PRIMARY ? null : getCurrentLeaderRangedDraft();
    }

    /**
     * Each cycle method below returns at once on the primary tab, where the editable draft is
     * null, and otherwise steps one field through its option table.
     */
    private void cycleLeaderRangedShotCount(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        draft.shotCount = cycleIntOption(draft.shotCount, RANGED_SHOT_COUNT_OPTIONS, delta);
    }

    private void cycleLeaderRangedCooldownPercent(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        draft.cooldownPercent = cycleIntOption(draft.cooldownPercent, RANGED_COOLDOWN_PERCENT_OPTIONS, delta);
    }

    private void cycleLeaderRangedDelay(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        draft.delayTicks = cycleIntOption(draft.delayTicks, RANGED_DELAY_OPTIONS, delta);
    }

    private void cycleLeaderRangedDamagePercent(int delta) {
        LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
        if (draft == null) {
            return;
        }
        draft.damagePercent = cycleIntOption(draft.damagePercent, RANGED_DAMAGE_PERCENT_OPTIONS, delta);
    }

	private void cycleLeaderRangedShotInterval(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.shotIntervalTicks = cycleIntOption(draft.shotIntervalTicks, RANGED_INTERVAL_OPTIONS, delta);
	}

	/**
	 * Float fields can sit on the NaN inherit entry; cycleFloatOption treats that as index 0
	 * before stepping.
	 */
	private void cycleLeaderRangedRange(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.rangedAttackRange = cycleFloatOption(draft.rangedAttackRange, RANGED_RANGE_OPTIONS, delta);
	}

	private void cycleLeaderRangedProjectileSpeed(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.projectileSpeed = cycleFloatOption(draft.projectileSpeed, RANGED_SPEED_OPTIONS, delta);
	}

	private void cycleLeaderRangedProjectileSize(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.projectileSize = cycleFloatOption(draft.projectileSize, RANGED_SIZE_OPTIONS, delta);
	}

	private void cycleLeaderRangedSoundVolume(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.projectileShootSoundVolume = cycleFloatOption(draft.projectileShootSoundVolume, RANGED_SOUND_VOLUME_OPTIONS, delta);
	}

	private void cycleLeaderRangedSoundPitch(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		draft.projectileShootSoundPitch = cycleFloatOption(draft.projectileShootSoundPitch, RANGED_SOUND_PITCH_OPTIONS, delta);
	}

	/**
	 * An offset matching no preset counts as index -1. Stepping forward from there gives 0, the
	 * inherit preset, and stepping back gives -2 + 6 = 4, the fifth preset.
	 */
	private void cycleLeaderRangedLaunchPreset(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		int nextIndex = cycleOptionIndex(findVectorPresetIndex(RANGED_LAUNCH_PRESETS,
			draft.projectileLaunchOffsetX, draft.projectileLaunchOffsetY, draft.projectileLaunchOffsetZ), RANGED_LAUNCH_PRESETS.length, delta);
		// true selects the launch fields; the spin method below passes false to write the spin
		// fields.
		applyVectorPreset(draft, RANGED_LAUNCH_PRESETS[nextIndex], true);
	}

	private void cycleLeaderRangedSpinPreset(int delta) {
		LeaderExtraRangedAttackConfig draft = getEditableLeaderRangedDraft();
		if (draft == null) return;
		int nextIndex = cycleOptionIndex(findVectorPresetIndex(RANGED_SPIN_PRESETS,
			draft.projectileSpinYaw, draft.projectileSpinPitch, draft.projectileSpinRoll), RANGED_SPIN_PRESETS.length, delta);
		applyVectorPreset(draft, RANGED_SPIN_PRESETS[nextIndex], false);
	}

	/**
	 * Snaps current to its nearest option, then steps by delta with wrap-around.
	 */
	private int cycleIntOption(int current, int[] options, int delta) {
		int index = findClosestIntOptionIndex(current, options);
		return options[cycleOptionIndex(index, options.length, delta)];
	}

	/**
	 * Same as cycleIntOption for float tables that start with the inherit entry.
	 */
	private float cycleFloatOption(float current, float[] options, int delta) {
		int index = findClosestFloatOptionIndex(current, options);
		return options[cycleOptionIndex(index, options.length, delta)];
	}

	/**
	 * Nearest option by absolute difference. On ties the earlier index wins, because only a
	 * strictly smaller distance replaces the best.
	 */
	private int findClosestIntOptionIndex(int current, int[] options) {
		int bestIndex = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < options.length; i++) {
			int distance = Math.abs(options[i] - current);
			if (distance < bestDistance) {
				bestDistance = distance;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	/**
	 * A value without an override maps to index 0. Otherwise NaN candidates are skipped and the
	 * nearest real option wins, with ties going to the earlier index.
	 */
	private int findClosestFloatOptionIndex(float current, float[] options) {
		if (!LeaderExtraRangedAttackConfig.hasFloatOverride(current))
			return 0;
		int bestIndex = 0;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < options.length; i++) {
			float candidate = options[i];
			if (!LeaderExtraRangedAttackConfig.hasFloatOverride(candidate))
				continue;
			float distance = Math.abs(candidate - current);
			if (distance < bestDistance) {
				bestDistance = distance;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	/**
	 * Exact match index, or 0 when the string is not found.
	 */
	private int findStringOptionIndex(String current, String[] options) {
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(current))
				return i;
		}
		return 0;
	}

	// Wraps around in both directions; a delta of 0 steps forward.
	private int cycleOptionIndex(int currentIndex, int size, int delta) {
		if (size <= 0)
			return 0;
		int next = currentIndex + (delta == 0 ? 1 : delta);
		// Adding size until the index is non-negative handles any negative delta; index 0, delta
		// -1 and size 9 give 8.
		while (next < 0)
			next += size;
		return next % size;
	}

	/**
	 * First preset whose three components all match under sameOptionalFloat, or -1 when none
	 * match.
	 */
	private int findVectorPresetIndex(VectorPreset[] presets, float x, float y, float z) {
		for (int i = 0; i < presets.length; i++) {
			VectorPreset preset = presets[i];
			if (sameOptionalFloat(x, preset.x) && sameOptionalFloat(y, preset.y) && sameOptionalFloat(z, preset.z))
				return i;
		}
		return -1;
	}

	/**
	 * Copies the preset's three values, NaN for inherit included, into either the launch offset or
	 * the spin fields.
	 */
	private void applyVectorPreset(LeaderExtraRangedAttackConfig draft, VectorPreset preset, boolean launch) {
		if (draft == null || preset == null)
			return;
		if (launch) {
			draft.projectileLaunchOffsetX = preset.x;
			draft.projectileLaunchOffsetY = preset.y;
			draft.projectileLaunchOffsetZ = preset.z;
		} else {
			draft.projectileSpinYaw = preset.x;
			draft.projectileSpinPitch = preset.y;
			draft.projectileSpinRoll = preset.z;
		}
	}

	/**
	 * Two values without overrides count as equal. Two set values count as equal within 0.0001. A
	 * set value never equals an unset one.
	 */
	private boolean sameOptionalFloat(float left, float right) {
		if (!LeaderExtraRangedAttackConfig.hasFloatOverride(left) && !LeaderExtraRangedAttackConfig.hasFloatOverride(right))
			return true;
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(left) && LeaderExtraRangedAttackConfig.hasFloatOverride(right))
			return Math.abs(left - right) < 0.0001F;
		return false;
	}

	/**
	 * Label of the matching preset, or the custom text when the vector matches none.
	 */
	private String vectorPresetLabel(VectorPreset[] presets, float x, float y, float z) {
		int index = findVectorPresetIndex(presets, x, y, z);
		if (index >= 0 && index < presets.length)
			return localizedVectorPreset(presets[index]);
		return Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.option_custom").getString();
	}

	private String localizedVectorPreset(VectorPreset preset) {
		if (preset == null)
			return Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.option_custom").getString();
		return trOrEn(preset.labelKey, preset.fallback).getString();
	}

	/**
	 * Adds the "minecraft:" namespace to bare ids, so "entity.arrow.shoot" becomes
	 * "minecraft:entity.arrow.shoot". Ids with any colon are kept as they are, and null or blank
	 * gives "".
	 */
	private static String normalizeMinecraftDefaultId(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim();
		if (value.isEmpty())
			return "";
		if (value.indexOf(':') >= 0)
			return value;
		return "minecraft:" + value;
	}

	/**
	 * The reverse of normalizeMinecraftDefaultId for display: only the "minecraft:" prefix is
	 * removed, and other namespaces stay.
	 */
	private static String compactIdForField(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim();
		if (value.isEmpty())
			return "";
		if (value.startsWith("minecraft:"))
			return value.substring("minecraft:".length());
		return value;
	}

	/**
	 * Fingerprint form of an optional float: the compact number, or "-" without an override.
	 */
	private String optionalFloatKey(float value) {
		return LeaderExtraRangedAttackConfig.hasFloatOverride(value) ? fmtCompact(value) : "-";
	}

	private String optionalStringKey(String value) {
		return value == null ? "-" : value;
	}

	/**
	 * Lists each projectile field the draft overrides, joined with " / ". Sound volume and pitch
	 * share one part, and launch and spin each show all three components with "-" for unset ones.
	 * It returns "" when nothing is overridden.
	 */
	private String buildLeaderRangedProjectileOverrideText(LeaderExtraRangedAttackConfig draft) {
		if (draft == null)
			return "";
		List<String> parts = new ArrayList<>();
		appendOptionalFloatOverride(parts, trOrEn("gui.mob_crafter.uniteditor.label_ranged_range", "Range").getString(), draft.rangedAttackRange);
		appendOptionalFloatOverride(parts, trOrEn("gui.mob_crafter.uniteditor.label_projectile_speed", "Speed").getString(), draft.projectileSpeed);
		appendOptionalFloatOverride(parts, trOrEn("gui.mob_crafter.uniteditor.label_projectile_size", "Size").getString(), draft.projectileSize);
		if (draft.projectileShootSoundId != null)
			parts.add(trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound", "Sound").getString() + " "
				+ compactIdForField(normalizeMinecraftDefaultId(draft.projectileShootSoundId)));
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileShootSoundVolume) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileShootSoundPitch))
			parts.add(trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_volume", "Vol").getString() + "/"
				+ trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_pitch", "Pitch").getString() + " "
				+ optionalFloatDisplay(draft.projectileShootSoundVolume) + "/" + optionalFloatDisplay(draft.projectileShootSoundPitch));
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileLaunchOffsetX) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileLaunchOffsetY) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileLaunchOffsetZ))
			parts.add(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.launch_short", "Launch").getString() + " "
				+ optionalFloatDisplay(draft.projectileLaunchOffsetX) + "/" + optionalFloatDisplay(draft.projectileLaunchOffsetY) + "/" + optionalFloatDisplay(draft.projectileLaunchOffsetZ));
		if (LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileSpinYaw) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileSpinPitch) || LeaderExtraRangedAttackConfig.hasFloatOverride(draft.projectileSpinRoll))
			parts.add(trOrEn("gui.mob_crafter.guistrategydocument.ranged.spin_short", "Spin").getString() + " "
				+ optionalFloatDisplay(draft.projectileSpinYaw) + "/" + optionalFloatDisplay(draft.projectileSpinPitch) + "/" + optionalFloatDisplay(draft.projectileSpinRoll));
		return String.join(" / ", parts);
	}

	/**
	 * Adds "label value" only when the value is an override and the label is not empty.
	 */
	private void appendOptionalFloatOverride(List<String> parts, String label, float value) {
		if (parts == null || label == null || label.isEmpty() || !LeaderExtraRangedAttackConfig.hasFloatOverride(value))
			return;
		parts.add(label + " " + fmtCompact(value));
	}

	private String optionalFloatDisplay(float value) {
		return LeaderExtraRangedAttackConfig.hasFloatOverride(value) ? fmtCompact(value) : "-";
	}

	/**
	 * Full perk tooltip: name, status, description, cost, required level, prerequisite, then
	 * effects. The two ranged unlock perks also get the matching slot's draft summary, which is
	 * why the ranged refresh clears this cache.
	 */
	private List<Component> buildPerkTooltipLines(LeaderPerk perk) {
		List<Component> lines = new ArrayList<>();
		if (perk == null)
			return lines;

		lines.add(perkName(perk).m_6881_().m_130940_(ChatFormatting.GOLD));
		lines.add(perkStatus(perk));
		lines.add(perkDescription(perk).m_6881_().m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_cost", perk.costPoints));
		lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_req_level", perk.requiredLevel));
		if (perk.prerequisiteId != null && !perk.prerequisiteId.isBlank()) {
			LeaderPerk pre = LeaderPerk.fromId(perk.prerequisiteId);
			lines.add(Component.m_237110_("gui.mob_crafter.guistrategydocument.label_prerequisite", pre != null ? perkName(pre) : Component.m_237113_(humanizeId(perk.prerequisiteId))));
		}

		List<Component> effectLines = buildPerkEffectLines(perk);
		if (!effectLines.isEmpty()) {
			lines.add(Component.m_237115_("gui.mob_crafter.guistrategydocument.label_effects").m_130940_(ChatFormatting.DARK_AQUA));
			for (Component effectLine : effectLines) {
				lines.add(effectLine.m_6881_().m_130940_(ChatFormatting.GREEN));
			}
		}

		if (perk == LeaderPerk.RANGED_SECONDARY || perk == LeaderPerk.RANGED_TERTIARY) {
			LeaderExtraRangedAttackConfig.Slot slot = (perk == LeaderPerk.RANGED_SECONDARY)
				? LeaderExtraRangedAttackConfig.Slot.SECONDARY
				: LeaderExtraRangedAttackConfig.Slot.TERTIARY;
			lines.addAll(getCachedRangedSummary(slot));
		}
		return lines;
	}

	/**
	 * Looks up the leader by the entity id in the shared state. A negative id, no loaded level, or
	 * an entity of another type gives null.
	 */
	private StructureEntity getCurrentLeaderEntity() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91073_ == null || LeaderPerkClientState.leaderEntityId < 0)
			return null;
		Entity e = mc.f_91073_.m_6815_(LeaderPerkClientState.leaderEntityId);
		if (e instanceof StructureEntity se)
			return se;
		return null;
	}

	/**
	 * Prefers the entity's live unit data when it has blocks, then the client unit cache entry
	 * with blocks. Otherwise it returns the live data, which may lack blocks or be null. Errors
	 * from either source are ignored.
	 */
	private UnitData getCurrentLeaderUnitData() {
		StructureEntity leader = getCurrentLeaderEntity();
		if (leader == null)
			return null;
		UnitData liveData = null;
		try { liveData = leader.getUnitData(); } catch (Throwable ignored) {}
		if (liveData != null && liveData.blocks != null && !liveData.blocks.isEmpty())
			return liveData;
		String unitId = null;
		try { unitId = leader.getUnitId(); } catch (Throwable ignored) {}
		if (unitId != null && !unitId.isBlank()) {
			try {
				UnitData cached = UnitSyncCache.getClientUnit(unitId);
				if (cached != null && cached.blocks != null && !cached.blocks.isEmpty())
					return cached;
			} catch (Throwable ignored2) {}
		}
		return liveData;
	}

	// Falls back to the English text when the key has no translation.
	private static MutableComponent trOrEn(String key, String enFallback, Object... args) {
		MutableComponent translated = Component.m_237110_(key, args);
		String resolved = translated.getString();
		if (resolved != null && !resolved.equals(key))
			return translated;
		// The English fallback is formatted with the same args when there are any; a fallback that
		// does not fit its args is returned unformatted.
		try {
			String text = args == null || args.length == 0
				? enFallback
				: String.format(Locale.ROOT, enFallback, args);
			return Component.m_237113_(text);
		} catch (Exception ignored) {
			return Component.m_237113_(enFallback);
		}
	}

	/**
	 * Looks up a fire-mode key from the lower-cased mode, with the upper-cased mode as fallback. A
	 * null or blank mode is treated as SINGLE.
	 */
	private String localizedFireMode(String mode) {
		String normalized = mode == null || mode.isBlank() ? "SINGLE" : mode.trim().toLowerCase(Locale.ROOT);
		return trOrEn("gui.mob_crafter.guistrategydocument.fire_mode." + normalized,
			normalized.toUpperCase(Locale.ROOT)).getString();
	}

	/**
	 * Clips text to width pixels measured by the screen font, keeping room for the "..." suffix;
	 * text that already fits is returned unchanged.
	 */
	private String ellipsize(String text, int width) {
		if (text == null)
			return "";
		if (this.f_96547_.m_92895_(text) <= width)
			return text;
		String clipped = this.f_96547_.m_92834_(text, Math.max(0, width - this.f_96547_.m_92895_("...")));
		return clipped + "...";
	}

	/**
	 * Splits on underscores, capitalizes each non-blank part and joins with spaces, so
	 * "marksman_elite" becomes "Marksman Elite".
	 */
	private static String humanizeId(String id) {
		if (id == null || id.isBlank())
			return "";
		String[] parts = id.split("_");
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			if (part.isBlank())
				continue;
			if (!out.isEmpty())
				out.append(' ');
			out.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1)
				out.append(part.substring(1));
		}
		return out.toString();
	}

	/**
	 * English descriptions used when a perk has no ".desc" translation. The switch has no default
	 * branch, so adding a LeaderPerk constant without a case here stops the build.
	 */
	private static String defaultPerkDescription(LeaderPerk perk) {
		if (perk == null)
			return "";
		return switch (perk) {
			case RANGED_SECONDARY -> "Unlocks the second ranged slot. Configure it from the ranged tab with separate basic and detail pages.";
			case RANGED_TERTIARY -> "Unlocks the third ranged slot. Configure it from the ranged tab with separate basic and detail pages.";
			case ABILITY_SLOT_2 -> "Unlocks special ability slot 2.";
			case ABILITY_SLOT_3 -> "Unlocks special ability slot 3. Requires Ability Slot II.";
			case ABILITY_SLOT_4 -> "Unlocks special ability slot 4. Requires Ability Slot III.";
			case ABILITY_DEFENSIVE_FIELD -> "Allows Defensive Field to be selected as a special ability. Requires Ability Slot II.";
			case ABILITY_EMERGENCY_EVASION -> "Allows Emergency Evasion to be selected as a special ability. Requires Ability Slot II.";
			case ABILITY_COMMAND_AURA -> "Allows Command Aura to be selected as a special ability. Requires Ability Slot III.";
			case ABILITY_SUMMON_UNIT -> "Allows Reinforcements (60s) and Subordinate Spawn (1 persistent unit) to be selected as special abilities. Requires Ability Slot II.";
			case VANGUARD_HEART -> "Increases maximum HP by 10 per level.";
			case SHARP_BLADE -> "Increases melee damage by 2% per level.";
			case EAGLE_EYE -> "Increases ranged damage by 2% per level.";
			case SPRINTER -> "Increases movement speed by 1% per level.";
			case HARDENED -> "Increases maximum HP by 2 per level. Requires Vanguard Heart Lv.1.";
			case MARKSMAN -> "Increases ranged damage by 3% per level. Requires Eagle Eye Lv.1.";
			case VITALITY -> "Increases maximum HP by 5 per level.";
			case MARKSMAN_ELITE -> "Further increases ranged damage by 4% per level. Requires Marksman Lv.1.";
		};
	}

	/**
	 * Same rule as fmt1: 12.0 gives "12" and 1.5 gives "1.5".
	 */
	private static String fmtCompact(float value) {
		if (Math.abs(value - Math.round(value)) < 0.0001f)
			return String.valueOf(Math.round(value));
		return String.format(Locale.ROOT, "%.1f", value);
	}

	    @Override
	    public void m_7379_() {
			super.m_7379_();
	    }

}
