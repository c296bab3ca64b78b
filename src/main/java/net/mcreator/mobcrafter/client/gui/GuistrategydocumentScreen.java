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

/**
 * Screen for the strategy document GUI, with leader, ability and ranged panels. Declares the
 * widget fields, cached lookup tables, option arrays and preset constants used by those panels.
 */
@OnlyIn(Dist.CLIENT)
public class GuistrategydocumentScreen extends AbstractContainerScreen<GuistrategydocumentMenu> {
	private static final String RECALL_HINT_KEY = "gui.mob_crafter.guistrategydocument.recall_hint";
	private static final int MAX_SQUAD_BUTTONS = 8;
	private static final int MAX_PERK_BUTTONS = 8;
	/**
	 * This is a dedicated lock object for the static summon and ranged-reference caches below.
	 */
	private static final Object SUMMON_OPTION_CACHE_LOCK = new Object();
	/**
	 * These static caches are shared by every instance of this screen, so they outlive a single
	 * opening. The version and language beside the lists record what they were built for.
	 * Integer.MIN_VALUE and the empty string are only starting values.
	 */
	private static int cachedSummonOptionVersion = Integer.MIN_VALUE;
	private static String cachedSummonOptionLanguage = "";
	private static List<UnitReferenceOptions.Option> cachedSummonOptions = List.of();
	private static List<UnitReferenceOptions.Option> cachedRangedReferenceOptions = List.of();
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
	private final UnitReferencePickerOverlay rangedReferencePickerOverlay = new UnitReferencePickerOverlay();
	private boolean rangedReferencePickerOpen = false;
	private Button rangedSoundPrevButton;
	private Button rangedSoundPickButton;
	private Button rangedSoundNextButton;
	private Button rangedSoundTestButton;
	private Button subTabLeader;
	private Button subTabAbility;
	private Button subTabRanged;
	private enum RightPanel { LEADER, ABILITY, RANGED }
	private enum LeaderRangedPanelTab { PRIMARY, SECONDARY, TERTIARY }

	private enum LeaderRangedEditorPage { CORE, PROJECTILE }
	private enum RangedTooltipKey {
		PAGE_CORE, PAGE_PROJECTILE, MODE, COUNT, COOLDOWN, DELAY, INTERVAL, DAMAGE,
		REFERENCE, RANGE, SPEED, SIZE, SOUND_ID, SOUND_VOLUME, SOUND_PITCH, LAUNCH, SPIN
	}

	private RightPanel rightPanel = RightPanel.LEADER;
	private LeaderRangedPanelTab leaderRangedPanelTab = LeaderRangedPanelTab.PRIMARY;
	private LeaderRangedEditorPage leaderRangedEditorPage = LeaderRangedEditorPage.CORE;
	private static final int ABILITY_SLOTS = 4;
	private static final String[] TRIGGER_TYPE_VALUES = {
		"HP_BELOW", "ENEMY_COUNT_ABOVE", "IN_COMBAT", "TIME_ELAPSED", "LEADER_DISTANCE"
	};
	private static final String[] EFFECT_TYPE_VALUES = {
		"SUMMON_UNIT", "SUBORDINATE_SUMMON", "BURST_BOOST", "DEFENSIVE_FIELD", "EMERGENCY_EVASION", "COMMAND_AURA"
	};
	private static final int ABILITY_MAIN_BUTTON_W = 86;
	private static final int ABILITY_VALUE_BUTTON_W = 48;
	private static final int ABILITY_FIELD_GAP = 4;
	private static final int ABILITY_SUMMON_PICK_W = 52;
	private static final float[] ABILITY_TRIGGER_HP_OPTIONS = {0.15f, 0.25f, 0.33f, 0.5f, 0.66f, 0.75f};
	private static final float[] ABILITY_TRIGGER_ENEMY_COUNT_OPTIONS = {1f, 2f, 3f, 4f, 5f, 6f};
	/**
	 * This list has a single entry, so choosing from it always yields 0.
	 */
	private static final float[] ABILITY_TRIGGER_AUTO_OPTIONS = {0f};
	private static final float[] ABILITY_TRIGGER_TIME_OPTIONS = {5f, 10f, 15f, 20f, 30f, 45f, 60f, 90f};
	private static final float[] ABILITY_TRIGGER_DISTANCE_OPTIONS = {4f, 8f, 12f, 16f, 24f, 32f};
	private static final int[] ABILITY_COOLDOWN_OPTIONS = {100, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3600, 4800, 7200};
	private static final int[] ABILITY_SUMMON_COUNT_OPTIONS = {1, 2, 3, 4};
	/**
	 * These parallel arrays all hold ABILITY_SLOTS entries and are indexed by slot, from 0 to
	 * ABILITY_SLOTS - 1. Changing ABILITY_SLOTS resizes every one of them together.
	 */
	private final String[] abilityTriggerTypes = new String[ABILITY_SLOTS];
	private final String[] abilityEffectTypes = new String[ABILITY_SLOTS];
	private final float[] abilityTriggerValues = new float[ABILITY_SLOTS];
	private final int[] abilityCooldownValues = new int[ABILITY_SLOTS];
	private final int[] abilitySummonCounts = new int[ABILITY_SLOTS];
	private final Button[] abilityTriggerBtns = new Button[ABILITY_SLOTS];
	private final Button[] abilityEffectBtns = new Button[ABILITY_SLOTS];
	private final Button[] abilityTriggerValueBtns = new Button[ABILITY_SLOTS];
	private final Button[] abilityCooldownBtns = new Button[ABILITY_SLOTS];
	private final Button[] summonPrevButtons = new Button[ABILITY_SLOTS];
	private final Button[] summonPickButtons = new Button[ABILITY_SLOTS];
	private final Button[] summonNextButtons = new Button[ABILITY_SLOTS];
	private final Button[] summonCountButtons = new Button[ABILITY_SLOTS];
	private final int[] summonOptionIndices = new int[ABILITY_SLOTS];
	private Button saveAbilityButton;
	private final List<UnitReferenceOptions.Option> summonOptions = new ArrayList<>();
	private final List<UnitReferenceOptions.Option> rangedReferenceOptions = new ArrayList<>();
	/**
	 * Only the secondary and tertiary slots get a draft here, each built from its own slot's
	 * defaults.
	 */
	private LeaderExtraRangedAttackConfig secondaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(
			LeaderExtraRangedAttackConfig.Slot.SECONDARY);
	private LeaderExtraRangedAttackConfig tertiaryRangedDraft = LeaderExtraRangedAttackConfig.defaultsFor(
			LeaderExtraRangedAttackConfig.Slot.TERTIARY);
	/**
	 * This field is kept apart from leaderRangedPanelTab. It starts at SECONDARY even though that
	 * tab starts at PRIMARY.
	 */
	private LeaderExtraRangedAttackConfig.Slot selectedLeaderRangedSlot = LeaderExtraRangedAttackConfig.Slot.SECONDARY;
	private int rangedReferenceOptionIndex = 0;
	private String rangedReferencePickerCategory = "__primary__";

	private LeaderPerk.Category selectedCategory = LeaderPerk.Category.COMBAT;
	private LeaderPerk selectedPerk = null;
	/**
	 * -1 is the starting value before any state version has been recorded.
	 */
	private int lastStateVersion = -1;
	private final String[] abilityUiStateKeys = new String[ABILITY_SLOTS];
	/**
	 * These caches are keyed by Integer, and the map holds boxed keys.
	 */
	private final Map<Integer, List<Component>> abilityTooltipCache = new HashMap<>();
	private final Map<Integer, List<Component>> summonPickerTooltipCache = new HashMap<>();
	/**
	 * These caches are keyed by ranged slot. EnumMap needs the Slot class at construction and
	 * rejects null keys.
	 */
	private final EnumMap<LeaderExtraRangedAttackConfig.Slot, List<Component>> rangedSummaryCache = new EnumMap<>(LeaderExtraRangedAttackConfig.Slot.class);
	private final EnumMap<LeaderExtraRangedAttackConfig.Slot, List<Component>> rangedTooltipCache = new EnumMap<>(LeaderExtraRangedAttackConfig.Slot.class);
	private final EnumMap<RangedTooltipKey, List<Component>> rangedControlTooltipCache = new EnumMap<>(RangedTooltipKey.class);
	private List<Component> primaryRangedTooltipCache = List.of();
	private String leaderRangedUiStateKey = "";
	private String appliedSummonOptionCacheKey = "";
	private String appliedRangedReferenceCacheKey = "";
	/**
	 * Unlike the other lists in this class, this one starts as null rather than an empty list.
	 */
	private List<String> rangedSoundPresetOptions = null;
	private List<FormattedCharSequence> recallHintTooltipCache = List.of();
	private String recallHintTooltipLanguage = "";
	private final Map<String, List<Component>> perkTooltipCache = new HashMap<>();
	private String perkTooltipCacheLanguage = "";
	private boolean abilityWidgetsInitialized = false;
	private boolean rangedWidgetsInitialized = false;
	private Component localStatusMessage = null;
	private long localStatusMessageUntilMs = 0L;
	private long lastLeaderUnitRefreshMs = 0L;
	private String lastLeaderUnitRefreshId = "";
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
	/**
	 * The basic and detail rows both use y = 116 for row 2. Row 3 differs, at 134 and 142.
	 */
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
	/**
	 * Three slot tabs take 3 × 44 + 2 × 2 = 136 pixels.
	 */
	private static final int RANGED_SLOT_TAB_BUTTON_W = 44;
	private static final int RANGED_PAGE_TAB_BUTTON_W = 34;
	private static final int RANGED_TAB_BUTTON_GAP = 2;
	/**
	 * The two half-width fields sit side by side. 312 + 98 = 410 leaves a 6-pixel gap before
	 * RANGED_ROW_RIGHT_X 416. Inside a half field, label 28 + button 68 = 96 fits in 98.
	 */
	private static final int RANGED_ROW_LEFT_X = 312;
	private static final int RANGED_HALF_FIELD_W = 98;
	private static final int RANGED_HALF_LABEL_W = 28;
	private static final int RANGED_HALF_BUTTON_W = 68;
	private static final int RANGED_ROW_RIGHT_X = 416;
	/**
	 * In a full-width row, label 34 + button 164 = 198 fits in RANGED_FULL_FIELD_W 200.
	 */
	private static final int RANGED_FULL_LABEL_W = 34;
	private static final int RANGED_FULL_FIELD_W = 200;
	private static final int RANGED_FULL_BUTTON_W = 164;
	private static final int RANGED_PICK_BUTTON_W = 132;
	private static final int ABILITY_SAVE_BUTTON_Y = 244;
	private static final int[] RANGED_SHOT_COUNT_OPTIONS = {1, 2, 3, 4, 5, 6, 8, 10, 12};
	private static final int[] RANGED_COOLDOWN_PERCENT_OPTIONS = {50, 75, 100, 125, 150, 200, 250, 300, 400};
	private static final int[] RANGED_DELAY_OPTIONS = {0, 5, 10, 20, 40, 60, 80, 100};
	private static final int[] RANGED_DAMAGE_PERCENT_OPTIONS = {25, 50, 75, 100, 125, 150, 200, 300, 400, 500};
	private static final int[] RANGED_INTERVAL_OPTIONS = {1, 2, 3, 4, 5, 8, 10, 15, 20};
	/**
	 * NaN leads each of these option lists, matching the NaN components of the "Inherit" presets
	 * below. NaN never equals anything, itself included, so matching one of these entries needs
	 * Float.isNaN rather than ==.
	 */
	private static final float[] RANGED_RANGE_OPTIONS = {Float.NaN, 8f, 12f, 16f, 24f, 32f, 48f, 64f};
	private static final float[] RANGED_SPEED_OPTIONS = {Float.NaN, 0.5f, 1f, 1.5f, 2f, 3f, 4f};
	private static final float[] RANGED_SIZE_OPTIONS = {Float.NaN, 0.5f, 1f, 1.5f, 2f, 3f};
	private static final float[] RANGED_SOUND_VOLUME_OPTIONS = {Float.NaN, 0.5f, 1f, 1.5f, 2f, 3f};
	private static final float[] RANGED_SOUND_PITCH_OPTIONS = {Float.NaN, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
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
	 * Each preset is a three-component vector plus a translation key and fallback text. The first
	 * entry is always the all-NaN "Inherit" preset.
	 */
	private static final VectorPreset[] RANGED_LAUNCH_PRESETS = {
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.inherit", "Inherit", Float.NaN, Float.NaN, Float.NaN),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.center", "Center", 0f, 0f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.high", "High", 0f, 1f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.forward", "Forward", 0f, 0f, 1f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.left", "Left", -0.5f, 0f, 0.5f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.launch.right", "Right", 0.5f, 0f, 0.5f)
	};
	private static final VectorPreset[] RANGED_SPIN_PRESETS = {
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.inherit", "Inherit", Float.NaN, Float.NaN, Float.NaN),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.none", "Off", 0f, 0f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.yaw", "Yaw", 20f, 0f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.pitch", "Pitch", 0f, 20f, 0f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.roll", "Roll", 0f, 0f, 20f),
		new VectorPreset("gui.mob_crafter.guistrategydocument.ranged.spin.triple", "All", 20f, 20f, 20f)
	};
	private static final int ABILITY_CONTENT_Y = 36;
	private static final int ABILITY_SLOT_HEIGHT = 60;

	/**
	 * labelKey is a translation key, and fallback is the plain text shown beside it. A NaN
	 * component stands for an inherited value, as in the "Inherit" presets.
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

	public GuistrategydocumentScreen(GuistrategydocumentMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		// The layout constants fit inside 600 and 280. RIGHT_ACTION_X 522 + RIGHT_ACTION_W 66 =
		// 588, and ABILITY_SAVE_BUTTON_Y 244 sits below 280. Shrinking these values needs those
		// constants moved too.
		this.f_97726_ = 600;
		this.f_97727_ = 280;
	}

}
