package net.mcreator.mobcrafter.client.gui;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import net.mcreator.mobcrafter.unit.UnitBlockDef;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.minecraft.Util;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

    private static final Logger LOGGER = LogManager.getLogger("MobCrafter.ScaleDbg");

    private static Component limbPartName(LimbPart part) {
        // Both switches are exhaustive switch expressions over LimbPart with no default. A new
        // LimbPart constant will not compile until it has both a translation key and an English
        // name here.
        return trOrEn(switch (part) {
            case LEFT_ARM -> "gui.mob_crafter.uniteditor.preview.part.left_arm";
            case RIGHT_ARM -> "gui.mob_crafter.uniteditor.preview.part.right_arm";
            case LEFT_LEG -> "gui.mob_crafter.uniteditor.preview.part.left_leg";
            case RIGHT_LEG -> "gui.mob_crafter.uniteditor.preview.part.right_leg";
            case WINGS -> "gui.mob_crafter.uniteditor.preview.part.wings";
            case TAIL -> "gui.mob_crafter.uniteditor.preview.part.tail";
            case BREATH -> "gui.mob_crafter.uniteditor.preview.part.breath";
        }, switch (part) {
            case LEFT_ARM -> "Left Arm";
            case RIGHT_ARM -> "Right Arm";
            case LEFT_LEG -> "Left Leg";
            case RIGHT_LEG -> "Right Leg";
            case WINGS -> "Wings";
            case TAIL -> "Tail";
            case BREATH -> "Breath";
        });
    }

    private enum Tab {
        BASIC,
        AI_MOVE,
        ATTACK,
        PREVIEW
    }

    private enum PreviewOverlay {
        NONE,
        PROJECTILE_ORIGIN,
        SEAT_EDITOR
    }

    private static final ResourceLocation BG =
            new ResourceLocation("mob_crafter", "textures/screens/guisummoncore.png");

    // Falls back to the English text when the key has no translation.
    private static Component trOrEn(String key, String fallbackEn) {
        Component tr = Component.m_237115_(key);
        // An untranslated key resolves to the key text itself, so an exact match with the key
        // means no translation exists.
        if (tr.getString().equals(key))
            return Component.m_237113_(fallbackEn);
        return tr;
    }

    private final Player player;
    private final String initialUnitId;

    private List<UnitData> units = new ArrayList<>();
    /**
     * -1 means no unit is selected. init replaces it with the result of findInitialIndex.
     */
    private int selectedIndex = -1;

    private Tab currentTab = Tab.BASIC;

    private int guiLeft;
    private int guiTop;
    private final int guiWidth = 480;
    private final int guiHeight = 270;

    private Button prevButton;
    private Button nextButton;
    private Button saveButton;

    private Button tabBasicButton;
    private Button tabAIMoveButton;
    private Button tabAttackButton;
    private Button tabPreviewButton;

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

    private int previewLimbListScroll = 0;
    private boolean previewUseSideDock = false;
    private PreviewOverlay previewOverlay = PreviewOverlay.NONE;
    private Button previewOverlayLaunchButton;
    private Button previewOverlaySeatsButton;

    private EditBox previewLaunchXField;
    private EditBox previewLaunchYField;
    private EditBox previewLaunchZField;
    private Button previewLaunchSaveButton;
    private Button previewLaunchResetButton;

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
    private int previewSelectedSeatIndex = 0;
    private List<UnitMountSeatDef> previewEditSeats = new ArrayList<>();

    private Button movementTypeButton;
    private Button mainArmButton;
    private Button meleeEnabledButton;
    private Button rangedEnabledButton;
    private Button knockbackOnHitButton;
    private Button mountEnabledButton;
    private Button mountAllowFloatButton;
    private Button mountCombatAllowedButton;
    private Button sharedButton;
    private Button publicEditableButton;

    private EditBox displayNameField;
    private EditBox factionField;
    private Button factionDropdownButton;
    private final List<Button> factionPresetButtons = new ArrayList<>();
    private boolean factionDropdownOpen = false;
    private EditBox behaviorField;
    private Button behaviorDropdownButton;
    private final List<Button> behaviorPresetButtons = new ArrayList<>();
    private boolean behaviorDropdownOpen = false;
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
    private final UnitReferencePickerOverlay projectilePickerOverlay = new UnitReferencePickerOverlay();
    private boolean projectilePickerOpen = false;
    private boolean projectileCategoryDropdownOpen = false;
    private boolean projectileOptionDropdownOpen = false;

    private final List<String> projectileCategories = new ArrayList<>();
    private String projectileSelectedCategory = "__self__";

    private static final int PROJECTILE_PREVIEW_SIZE = 68;
    private static final int PROJECTILE_DROPDOWN_ITEM_H = 14;
    /**
     * At 14 px per item, the 84 px category dropdown holds exactly 6 rows. The 110 px option
     * dropdown holds 7 full rows with 12 px to spare.
     */
    private static final int PROJECTILE_CATEGORY_DROPDOWN_H = 84;
    private static final int PROJECTILE_OPTION_DROPDOWN_H = 110;

    private String projectilePreviewUnitId = "";
    private UnitData projectilePreviewUnit = null;
    private long projectilePreviewLookupMs = 0L;
    private long projectilePreviewRequestMs = 0L;

    private Button projectileFireModeButton;
    private String projectileFireMode = "SINGLE";
    private EditBox projectileSpreadCountField;

    private EditBox projectileShootSoundField;
    private Button projectileShootSoundPrevButton;
    private Button projectileShootSoundCycleButton;
    private EditBox projectileShootSoundVolumeField;
    private EditBox projectileShootSoundPitchField;
    private Button projectileShootSoundTestButton;

    private static final String[] PROJECTILE_SHOOT_SOUND_PRESET_CANDIDATES = new String[] {
            "mob_crafter:shot",
            "mob_crafter:power_up",
            "mob_crafter:beam_cannon_1",
            "mob_crafter:heal_magic_1",
            "mob_crafter:cannon_1",
            "mob_crafter:pistol_shot",
            "mob_crafter:ice_magic_2",
            "mob_crafter:flame_magic_1",
            "mob_crafter:thunder_magic_2",
            "mob_crafter:wind_magic_1",
            "minecraft:entity.arrow.shoot",
            "minecraft:item.crossbow.shoot",
            "minecraft:entity.blaze.shoot",
            "minecraft:entity.firework_rocket.launch",
            "minecraft:entity.ghast.shoot",
            "minecraft:entity.snowball.throw",
            "minecraft:entity.egg.throw",
            "minecraft:entity.experience_bottle.throw",
            "minecraft:item.trident.throw",
            "minecraft:entity.shulker.shoot",
            "minecraft:entity.witch.throw"
    };
    private List<String> projectileShootSoundPresetOptions = null;

    /**
     * Built on the first call and cached in the field, so later calls return the same list without
     * checking the registry again. Index 0 is always the empty string, so an empty choice is
     * always offered.
     */
    private List<String> getProjectileShootSoundPresetOptions() {
        if (projectileShootSoundPresetOptions != null)
            return projectileShootSoundPresetOptions;
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        out.add("");
        for (String id : PROJECTILE_SHOOT_SOUND_PRESET_CANDIDATES) {
            // IDs that fail to parse or are not registered are dropped. If none match, the result
            // is just the single empty entry.
            try {
                ResourceLocation key = new ResourceLocation(id);
                if (BuiltInRegistries.f_256894_.m_7804_(key)) {
                    out.add(key.toString());
                }
            } catch (Exception ignored) {
            }
        }
        projectileShootSoundPresetOptions = out;
        return out;
    }

    /**
     * Every impact* array below has this length. Slot i in one array belongs with slot i in all
     * the others, for i from 0 to 3.
     */
    private static final int IMPACT_EFFECT_SLOTS = 4;
    private EditBox impactEffectsExtraCostField;
    private final String[] impactTypes = new String[IMPACT_EFFECT_SLOTS];
    private final Button[] impactTypeButtons = new Button[IMPACT_EFFECT_SLOTS];
    private final EditBox[] impactChanceFields = new EditBox[IMPACT_EFFECT_SLOTS];
    private final EditBox[] impactRadiusFields = new EditBox[IMPACT_EFFECT_SLOTS];
    private final EditBox[] impactPotionIdFields = new EditBox[IMPACT_EFFECT_SLOTS];
    private final Button[] impactPotionPickPrevButtons = new Button[IMPACT_EFFECT_SLOTS];
    private final Button[] impactPotionPickButtons = new Button[IMPACT_EFFECT_SLOTS];
    private final EditBox[] impactPotionDurationFields = new EditBox[IMPACT_EFFECT_SLOTS];
    private final EditBox[] impactPotionAmplifierFields = new EditBox[IMPACT_EFFECT_SLOTS];
    private final EditBox[] impactExplosionPowerFields = new EditBox[IMPACT_EFFECT_SLOTS];
    private final Button[] impactExplosionBreakButtons = new Button[IMPACT_EFFECT_SLOTS];
    private final Button[] impactExplosionFireButtons = new Button[IMPACT_EFFECT_SLOTS];
    private final boolean[] impactExplosionBreakBlocks = new boolean[IMPACT_EFFECT_SLOTS];
    private final boolean[] impactExplosionCausesFire = new boolean[IMPACT_EFFECT_SLOTS];

    private List<String> impactPotionEffectIdOptions = null;

    private final List<AbstractWidget> attackScrollWidgets = new ArrayList<>();
    private final List<Integer> attackScrollBaseY = new ArrayList<>();
    private final Set<AbstractWidget> attackScrollForceHidden = new HashSet<>();
    private int attackScrollY = 0;
    private int attackScrollMax = 0;

    private List<UnitReferenceOptions.Option> projectileOptions = new ArrayList<>();
    private int projectileOptionIndex = 0;

    private boolean meleeEnabled = false;
    private boolean rangedEnabled = false;
    private boolean knockbackOnHit = false;
    private String movementType = "ground";
    private String mainArm = "right";
    private boolean emitsLight = false;
    private boolean renderLightweight = false;
    private boolean mountEnabled = false;
    private boolean mountAllowFloat = false;
    private boolean mountCombatAllowed = true;
    private boolean shared = false;
    private boolean publicEditable = false;

    private String message = "";
    private boolean saveInProgress = false;
    private String saveInProgressUnitId = null;
    private long saveProgressStartMs = 0L;
    private long saveProgressExpectedMs = 0L;
    private String postSavePreviewBuildingUnitId = null;
    private boolean postSavePreviewBuildingSeenStart = false;

    private int lastMouseX = 0;
    private int lastMouseY = 0;
    private boolean draggingRotate = false;
    private boolean draggingPan = false;

    private float previewYawDeg = 25F;
    private float previewPitchDeg = 18F;
    private float previewZoom = 1.0F;
    private float previewPanX = 0F;
    private float previewPanY = 0F;

    private long previewAnimLastMs = 0L;
    private float previewAnimTicks = 0F;

    private int previewBoxX;
    private int previewBoxY;
    private int previewBoxW;
    private int previewBoxH;

    private boolean renderFrontYawGuideInPreview = false;

    private int latestMouseX = 0;
    private int latestMouseY = 0;

    /**
     * Zeroing the timestamp makes the next getPreviewAnimTime call restart the clock instead of
     * adding the time that passed since the last frame.
     */
    private void resetPreviewAnimClock() {
        previewAnimLastMs = 0L;
        previewAnimTicks = 0F;
    }

    private float getPreviewAnimTime(float partialTicks) {
        long now = Util.m_137550_();
        // A zero timestamp means the clock was reset or never started. The first call only records
        // the current time and returns the stored ticks unchanged, so the time before this call is
        // never counted.
        if (previewAnimLastMs == 0L) {
            previewAnimLastMs = now;
            return previewAnimTicks;
        }
        // Clamp the elapsed time so pauses or clock jumps don't skip the animation ahead.
        long dtMs = now - previewAnimLastMs;
        if (dtMs < 0L) dtMs = 0L;
        if (dtMs > 250L) dtMs = 250L;

        // Each 50 ms of wall-clock time counts as one tick (20 per second). With the 250 ms clamp,
        // one call can add at most 5 ticks, however long the gap since the last frame.
        previewAnimTicks += (float) dtMs / 50.0F;
        previewAnimLastMs = now;

        return previewAnimTicks + (partialTicks * 0.0F);
    }

    private long previewLastDataRequestMs = 0L;
    private long previewLastDataReceiveMs = 0L;
    private boolean previewAutoReloadedOnce = false;

    private enum LimbPart {LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, WINGS, TAIL, BREATH}

    private enum LimbMode {ADD, REMOVE, PIVOT}

    private enum LimbSelectMode {SINGLE, CONNECTED_SAME, CONNECTED_ANY, LINE_X}

    private boolean limbEditEnabled = false;
    private LimbPart limbPart = LimbPart.LEFT_ARM;
    private LimbMode limbMode = LimbMode.ADD;
    private LimbSelectMode limbSelectMode = LimbSelectMode.SINGLE;
    private int limbConnectedCap = 200;

    private String limbStatusMessage = "";
    private int limbStatusTicks = 0;

    private static final class RelPosKey {
        final int x, y, z;

        RelPosKey(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RelPosKey other)) return false;
            return x == other.x && y == other.y && z == other.z;
        }

        @Override
        public int hashCode() {
            int result = Integer.hashCode(x);
            result = 31 * result + Integer.hashCode(y);
            result = 31 * result + Integer.hashCode(z);
            return result;
        }
    }

    private static final class LimbPartState {
        boolean hasPivot = false;
        int pivotX, pivotY, pivotZ;
        String axis = "X";
        float walkSwingDeg = 28.0f;
        float idleSwingDeg = 8.0f;
        boolean alwaysAnimate = false;
        float idleSpeed = 0.4f;
        float walkSpeed = 0.6f;
        final Set<RelPosKey> blocks = new HashSet<>();

        final Set<Long> relBlockKeys = new HashSet<>();

        /**
         * The reset values must match the field initializers above, so a cleared part looks the
         * same as a new one. Both block sets are emptied so neither keeps positions the other has
         * dropped.
         */
        void clear() {
            hasPivot = false;
            pivotX = pivotY = pivotZ = 0;
            axis = "X";
            walkSwingDeg = 28.0f;
            idleSwingDeg = 8.0f;
            alwaysAnimate = false;
            idleSpeed = 0.4f;
            walkSpeed = 0.6f;
            blocks.clear();
            relBlockKeys.clear();
        }
    }

    private static final int LIMB_MAX_BLOCKS_PER_OP = 20000;
    /**
     * The connected-selection cap starts at 200 and changes in steps of 50, with 10 as the lower
     * bound.
     */
    private static final int LIMB_CONNECTED_CAP_MIN = 10;
    private static final int LIMB_CONNECTED_CAP_STEP = 50;

    private final LimbPartState limbLeftArm = new LimbPartState();
    private final LimbPartState limbRightArm = new LimbPartState();
    private final LimbPartState limbLeftLeg = new LimbPartState();
    private final LimbPartState limbRightLeg = new LimbPartState();
    private final LimbPartState limbWings = new LimbPartState();
    private final LimbPartState limbTail = new LimbPartState();
    private final LimbPartState limbBreath = new LimbPartState();
    private String limbStateUnitId = null;
    private boolean limbStateForceReload = false;
    private boolean limbsEverLoadedForUnit = false;
    private String seatStateUnitId = null;

    private boolean limbPainting = false;
    private int limbPaintApplied = 0;
    /**
     * Long.MIN_VALUE means no block has been painted yet in the current stroke.
     */
    private long limbPaintLastKey = Long.MIN_VALUE;

    private static final float PREVIEW_TAIL_PHASE_STEP_RAD = 0.45f;

    @Nullable
    private List<UnitBlockDef> limbBlockIndexBlocksRef = null;
    /**
     * Integer.MIN_VALUE marks that no pivot offset has been recorded for the block index yet.
     */
    private int limbBlockIndexPivotDx = Integer.MIN_VALUE;
    private int limbBlockIndexPivotDy = Integer.MIN_VALUE;
    private int limbBlockIndexPivotDz = Integer.MIN_VALUE;

    @Nullable
    private LongOpenHashSet limbBlockIndexAll = null;

    @Nullable
    private Long2ObjectOpenHashMap<String> limbBlockIndexIdByPos = null;

    private static final class PickEntry {
        final int blockX, blockY, blockZ;
        final int minX, minY, maxX, maxY;
        final float depth;

        PickEntry(int blockX, int blockY, int blockZ, int minX, int minY, int maxX, int maxY, float depth) {
            this.blockX = blockX;
            this.blockY = blockY;
            this.blockZ = blockZ;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.depth = depth;
        }

        /**
         * Bounds are inclusive on all four edges. A point on minX or maxX counts as inside.
         */
        boolean contains(int mx, int my) {
            return mx >= minX && mx <= maxX && my >= minY && my <= maxY;
        }
    }

    private final List<PickEntry> pickEntries = new ArrayList<>();

    private boolean previewRayPickActive = false;
    @Nullable
    private Matrix4f previewPickBase;

    @Nullable
    private Matrix4f previewPickInv;

    @Nullable
    private LongOpenHashSet previewPickBlocks;
    private boolean previewPickSpaceAbsolute = false;
    /**
     * Integer.MIN_VALUE stands for no fingerprint recorded yet.
     */
    private int previewPickBlocksFingerprint = Integer.MIN_VALUE;
    private boolean previewPickBlocksAbsSpace = false;

    private int previewPickMinBX, previewPickMinBY, previewPickMinBZ;
    private int previewPickMaxBX, previewPickMaxBY, previewPickMaxBZ;
    /**
     * Integer.MIN_VALUE means no mouse position has been recorded yet, so the first pick is never
     * treated as a repeat of the last one.
     */
    private int previewPickLastMx = Integer.MIN_VALUE;
    private int previewPickLastMy = Integer.MIN_VALUE;
    @Nullable
    private PickEntry previewPickLast;

    public UnitEditorScreen(Player player) {
        // Reopens on the unit remembered by UnitEditorClient. That value is passed on as-is, even
        // when it is null.
        this(player, UnitEditorClient.lastSelectedUnitId);
    }

    public UnitEditorScreen(Player player, String initialUnitId) {
        super(trOrEn("gui.mob_crafter.uniteditor.title", "Unit Editor"));
        this.player = player;
        this.initialUnitId = initialUnitId;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centers the fixed 480x270 panel. On an 854x480 screen, guiLeft = (854-480)/2 = 187 and
        // guiTop = (480-270)/2 = 105. On a screen smaller than the panel, these values go
        // negative.
        this.guiLeft = (this.f_96543_ - guiWidth) / 2;
        this.guiTop = (this.f_96544_ - guiHeight) / 2;

        // The list request and the snapshot read happen back to back. If the snapshot is null, the
        // editor starts with an empty list instead of failing.
        UnitEditorClient.requestUnitListFromServer();
        List<UnitData> serverList = UnitEditorClient.getServerUnitListSnapshot();
        this.units = serverList != null ? serverList : new ArrayList<>();
        this.selectedIndex = findInitialIndex();

        // Projectile options are rebuilt before any widgets are created.
        rebuildProjectileOptions();

        int topY = guiTop + 8;

        prevButton = Button.m_253074_(trOrEn("gui.mob_crafter.uniteditor.button_prev", "< Prev"), (b) -> selectPrevious())
                .m_252987_(guiLeft + 10, topY, 50, 20)
                .m_253136_();
        nextButton = Button.m_253074_(trOrEn("gui.mob_crafter.uniteditor.button_next", "Next >"), (b) -> selectNext())
                .m_252987_(guiLeft + guiWidth - 10 - 50, topY, 50, 20)
                .m_253136_();
        // Anchored to the bottom-right corner: x = guiLeft + 480 - 70, y = guiTop + 244.
        saveButton = Button.m_253074_(trOrEn("gui.mob_crafter.uniteditor.button_save", "Save"), (b) -> saveCurrentUnit())
                .m_252987_(guiLeft + guiWidth - 10 - 60, guiTop + guiHeight - 26, 60, 20)
                .m_253136_();

        m_142416_(prevButton);
        m_142416_(nextButton);
        m_142416_(saveButton);

        int tabY = guiTop + 32;
        // Tabs sit at x offsets 10, 64, 130 and 184 from guiLeft, with widths 50, 60, 50 and 80.
        // The gaps between tabs are 4, 6 and 4 px. Any change to a width means shifting every tab
        // after it.
        tabBasicButton = Button.m_253074_(
                        trOrEn("gui.mob_crafter.uniteditor.tab_basic", "Basic"),
                        (b) -> switchTab(Tab.BASIC))
                .m_252987_(guiLeft + 10, tabY, 50, 18)
                .m_253136_();
        tabAIMoveButton = Button.m_253074_(
                        trOrEn("gui.mob_crafter.uniteditor.tab_ai_move", "AI / Move"),
                        (b) -> switchTab(Tab.AI_MOVE))
                .m_252987_(guiLeft + 10 + 54, tabY, 60, 18)
                .m_253136_();
        tabAttackButton = Button.m_253074_(
                        trOrEn("gui.mob_crafter.uniteditor.tab_attack", "Attack"),
                        (b) -> switchTab(Tab.ATTACK))
                .m_252987_(guiLeft + 10 + 54 + 66, tabY, 50, 18)
                .m_253136_();
        tabPreviewButton = Button.m_253074_(
                        trOrEn("gui.mob_crafter.uniteditor.tab_preview", "Preview"),
                        (b) -> switchTab(Tab.PREVIEW))
                .m_252987_(guiLeft + 10 + 54 + 66 + 54, tabY, 80, 18)
                .m_253136_();

        m_142416_(tabBasicButton);
        m_142416_(tabAIMoveButton);
        m_142416_(tabAttackButton);
        m_142416_(tabPreviewButton);

        // The widgets of all four tabs are created before syncFromSelectedUnit, tab visibility and
        // the label updates run.
        initBasicTabFields();
        initAIMoveTabFields();
        initAttackTabFields();
        initPreviewTabFields();

        syncFromSelectedUnit();

        String requestedTab = UnitEditorClient.consumeRequestedOpenTab();
        // Only "ATTACK" is acted on. Any other value, including null, leaves the tab as it is
        // after syncing.
        if ("ATTACK".equals(requestedTab)) {
            switchTab(Tab.ATTACK);
        }
        updateTabVisibility();
        updateToggleButtonLabels();
        updatePreviewButtonLabels();
    }

}
