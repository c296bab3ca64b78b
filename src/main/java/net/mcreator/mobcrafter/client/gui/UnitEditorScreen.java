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
import java.util.Objects;
import net.mcreator.mobcrafter.unit.ProjectileReferenceUtil;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import java.util.Locale;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.core.BlockPos;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.google.gson.Gson;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.UnitLimbChunkEditPacket;
import net.mcreator.mobcrafter.network.UnitLimbEditPacket;
import net.mcreator.mobcrafter.unit.UnitLimbSet;
import net.minecraft.sounds.SoundEvent;
import net.mcreator.mobcrafter.network.UnitMountSeatsEditPacket;
import net.mcreator.mobcrafter.network.UnitProjectileLaunchOffsetEditPacket;
import net.mcreator.mobcrafter.unit.ProjectileImpactEffectDef;
import net.mcreator.mobcrafter.unit.UnitLimbData;
import net.mcreator.mobcrafter.unit.UnitRelPos;
import java.util.ArrayDeque;
import net.mcreator.mobcrafter.network.UnitEditPacket;
import net.mcreator.mobcrafter.network.UnitImpactEffectsEditPacket;
import net.mcreator.mobcrafter.network.UnitProjectileShootSoundEditPacket;
import net.mcreator.mobcrafter.network.UnitProjectileShootSoundParamsEditPacket;
import net.mcreator.mobcrafter.network.UnitRenderLightweightEditPacket;
import net.mcreator.mobcrafter.client.UnitSaveProgressTracker;
import net.mcreator.mobcrafter.client.renderer.UnitRenderBlockCache;
import net.mcreator.mobcrafter.unit.UnitCostCalculator;
import net.minecraft.util.FormattedCharSequence;
import net.mcreator.mobcrafter.api.MobCrafterAPI;
import net.mcreator.mobcrafter.client.renderer.UnitBlockRenderUtil;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;
import java.util.function.BiFunction;
import org.joml.Vector3f;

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

	/**
	 * Returns -1 only for an empty list. It tries initialUnitId first, then
	 * UnitEditorClient.lastSelectedUnitId. An id that is blank or not found gives 0.
	 */
	private int findInitialIndex() {
		if (units == null || units.isEmpty())
			return -1;
		String id = initialUnitId;
		if (id == null || id.isEmpty())
			id = UnitEditorClient.lastSelectedUnitId;
		if (id != null && !id.isEmpty()) {
			for (int i = 0; i < units.size(); i++) {
				UnitData d = units.get(i);
				if (d != null && id.equals(d.id))
					return i;
			}
		}
		return 0;
	}

	/**
	 * Reads the selected id before replacing the list, because the old index points into the old
	 * list. After the rebuild the selection is found again by id.
	 */
	private void rebuildProjectileOptions() {
		String selectedId = getSelectedProjectileId();
		projectileOptions = new ArrayList<>(UnitReferenceOptions.buildProjectileOptions(units, selectedId));
		rebuildProjectileCategories();
		if (projectileOptionIndex < 0 || projectileOptionIndex >= projectileOptions.size()) {
			projectileOptionIndex = 0;
		}
		setProjectileOptionById(selectedId);
	}

	/**
	 * An unknown or blank id falls back to option 0. The category, both labels and the lists are
	 * then re-derived from that option. The preview cache is cleared so the next lookup starts
	 * fresh.
	 */
	private void setProjectileOptionById(String id) {
		String key = id == null ? "" : id.trim();
		int found = UnitReferenceOptions.findOptionIndex(projectileOptions, key);
		if (found < 0)
			found = 0;
		projectileOptionIndex = found;
		syncProjectileCategoryFromSelection();
		updateProjectileCategoryLabel();
		updateProjectileSelectLabel();
		rebuildProjectileDropdownLists();
		resetProjectilePreviewCache();
	}

	/**
	 * Returns "" rather than null for an empty list or out-of-range index, so callers can compare
	 * without null checks.
	 */
	private String getSelectedProjectileId() {
		if (projectileOptions == null || projectileOptions.isEmpty())
			return "";
		if (projectileOptionIndex < 0 || projectileOptionIndex >= projectileOptions.size())
			return "";
		return projectileOptions.get(projectileOptionIndex).id;
	}

	/**
	 * The current category is kept if it still exists. Otherwise it takes the selected option's
	 * category, then the first one. With no categories it is "__self__".
	 */
	private void rebuildProjectileCategories() {
		projectileCategories.clear();
		projectileCategories.addAll(UnitReferenceOptions.collectCategoryKeys(projectileOptions));
		if (projectileCategories.isEmpty()) {
			projectileSelectedCategory = "__self__";
		} else if (!projectileCategories.contains(projectileSelectedCategory)) {
			UnitReferenceOptions.Option selected = getSelectedProjectileOption();
			if (selected != null && projectileCategories.contains(selected.categoryKey)) {
				projectileSelectedCategory = selected.categoryKey;
			} else {
				projectileSelectedCategory = projectileCategories.get(0);
			}
		}
		rebuildProjectileDropdownLists();
	}

	private UnitReferenceOptions.Option getSelectedProjectileOption() {
		if (projectileOptions == null || projectileOptions.isEmpty())
			return null;
		if (projectileOptionIndex < 0 || projectileOptionIndex >= projectileOptions.size())
			return null;
		return projectileOptions.get(projectileOptionIndex);
	}

	private void syncProjectileCategoryFromSelection() {
		UnitReferenceOptions.Option selected = getSelectedProjectileOption();
		if (selected == null) {
			if (!projectileCategories.isEmpty()) {
				projectileSelectedCategory = projectileCategories.get(0);
			}
			return;
		}
		projectileSelectedCategory = selected.categoryKey;
	}

	private void setProjectileCategory(String categoryKey) {
		projectileSelectedCategory = categoryKey == null ? "__self__" : categoryKey;
		updateProjectileCategoryLabel();
		rebuildProjectileDropdownLists();
	}

	private void rebuildProjectileDropdownLists() {
		if (projectileCategoryListWidget != null) {
			projectileCategoryListWidget.setCategories(projectileCategories, projectileSelectedCategory);
		}
		if (projectileOptionListWidget != null) {
			projectileOptionListWidget.setOptions(
					UnitReferenceOptions.filterByCategory(projectileOptions, projectileSelectedCategory),
					getSelectedProjectileId());
		}
		// A picker that is already open is refilled so it shows the new category and selection.
		if (projectilePickerOpen) {
			syncProjectilePickerOverlay();
		}
	}

	/**
	 * All four toggles and setters below go through the single overlay picker.
	 */
	private void toggleProjectileCategoryDropdown() {
		setProjectilePickerOpen(!projectilePickerOpen);
	}

	private void toggleProjectileOptionDropdown() {
		setProjectilePickerOpen(!projectilePickerOpen);
	}

	private void setProjectileCategoryDropdownOpen(boolean open) {
		setProjectilePickerOpen(open);
	}

	private void setProjectileOptionDropdownOpen(boolean open) {
		setProjectilePickerOpen(open);
	}

	/**
	 * Both inline dropdown flags are always cleared here, so the hover checks at the bottom report
	 * false while the overlay picker handles selection. The overlay is resized and refilled before
	 * tab visibility is recomputed.
	 */
	private void setProjectilePickerOpen(boolean open) {
		projectilePickerOpen = open;
		projectileCategoryDropdownOpen = false;
		projectileOptionDropdownOpen = false;
		if (open) {
			syncProjectilePickerOverlay();
		}
		updateTabVisibility();
	}

	private void syncProjectilePickerOverlay() {
		int[] rect = getProjectilePickerDockRect();
		projectilePickerOverlay.setBounds(rect[0], rect[1], rect[2], rect[3]);
		projectilePickerOverlay.setOptions(projectileOptions, projectileSelectedCategory, getSelectedProjectileId());
	}

	/**
	 * Ignores null. The picker closes only after the id and category are applied.
	 */
	private void selectProjectileOption(UnitReferenceOptions.Option option) {
		if (option == null)
			return;
		setProjectileOptionById(option.id);
		setProjectileCategory(option.categoryKey);
		setProjectilePickerOpen(false);
	}

	private void resetProjectilePreviewCache() {
		projectilePreviewUnitId = "";
		projectilePreviewUnit = null;
		projectilePreviewLookupMs = 0L;
		projectilePreviewRequestMs = 0L;
	}

	/**
	 * Resolves which unit to draw as the projectile preview and caches it by id. It returns null
	 * for no selection, blank ids, vanilla projectile ids and units not loaded yet. A unit only
	 * counts once its blocks list is non-empty.
	 */
	private UnitData getCurrentProjectilePreviewUnit() {
		UnitReferenceOptions.Option option = getSelectedProjectileOption();
		if (option == null) {
			projectilePreviewUnitId = "";
			projectilePreviewUnit = null;
			return null;
		}

		String effectiveId = option.id;
		if (option.missing) {
			// A missing reference becomes a vanilla id, so it always takes the vanilla branch
			// below and yields null.
			effectiveId = "vanilla:small_fireball";
		}

		// A blank id previews the unit being edited, if it has blocks. This result is not cached.
		// With no selected unit the id stays "" and returns null below.
		if (effectiveId == null || effectiveId.isBlank()) {
			UnitData selected = getSelectedUnit();
			if (selected != null && selected.blocks != null && !selected.blocks.isEmpty())
				return selected;
			effectiveId = selected == null ? "" : selected.id;
		}

		if (effectiveId.isBlank() || ProjectileReferenceUtil.isVanillaProjectileId(effectiveId)) {
			projectilePreviewUnitId = effectiveId;
			projectilePreviewUnit = null;
			return null;
		}

		// A new id drops the cached unit and zeroes both timestamps, so the first warm-up and
		// server request fire at once.
		if (!effectiveId.equals(projectilePreviewUnitId)) {
			projectilePreviewUnitId = effectiveId;
			projectilePreviewUnit = null;
			projectilePreviewLookupMs = 0L;
			projectilePreviewRequestMs = 0L;
		}

		if (projectilePreviewUnit != null && projectilePreviewUnit.blocks != null && !projectilePreviewUnit.blocks.isEmpty())
			return projectilePreviewUnit;

		for (UnitData unit : units) {
			if (unit != null && effectiveId.equals(unit.id) && unit.blocks != null && !unit.blocks.isEmpty()) {
				projectilePreviewUnit = unit;
				return unit;
			}
		}

		// Throwables are swallowed so a failing lookup yields no preview instead of breaking the
		// screen.
		try {
			UnitData cached = UnitSyncCache.getClientUnit(effectiveId);
			if (cached != null && cached.blocks != null && !cached.blocks.isEmpty()) {
				projectilePreviewUnit = cached;
				return cached;
			}
		} catch (Throwable ignored) {
		}

		// Throttle the async warm-up and the server request while the unit is not available yet
		long now = Util.m_137550_();
		// The two throttles are independent. With the last lookup at 4500 and now at 5100, 600 <
		// 800, so no warm-up runs. The request sent at 4000 is 1100 >= 1000, so it is sent again.
		if (now - projectilePreviewLookupMs >= 800L) {
			projectilePreviewLookupMs = now;
			try {
				UnitEditorClient.warmClientUnitDataAsync(effectiveId);
			} catch (Throwable ignored) {
			}
		}
		if (now - projectilePreviewRequestMs >= 1000L) {
			projectilePreviewRequestMs = now;
			UnitEditorClient.requestUnitDataFromServer(effectiveId);
		}

		return null;
	}

	private void updateProjectileSelectLabel() {
		if (projectileSelectButton == null)
			return;
		if (projectileOptions == null || projectileOptions.isEmpty()) {
			projectileSelectButton.m_93666_(Component.m_237113_("-"));
			return;
		}
		// The fallback text is appended to missing references so the label shows what will be used
		// instead.
		UnitReferenceOptions.Option option = projectileOptions.get(projectileOptionIndex);
		String label = option.label;
		if (option.missing) {
			label += " -> " + trOrEn("gui.mob_crafter.unitref.projectile_missing_fallback", "Flame").getString();
		}
		// Six pixels of the button width are kept free around the label.
		projectileSelectButton.m_93666_(Component.m_237113_(ellipsize(label, projectileSelectButton.m_5711_() - 6)));
	}

	private void updateProjectileCategoryLabel() {
		if (projectileCategoryButton == null)
			return;
		String label = UnitReferenceOptions.categoryLabel(projectileSelectedCategory);
		projectileCategoryButton.m_93666_(Component.m_237113_(ellipsize(label, projectileCategoryButton.m_5711_() - 6)));
	}

	/**
	 * Returns text unchanged when it fits. Otherwise it clips to width minus the width of "..."
	 * (at least 0) and appends "...". Null gives "".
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
	 * Dropdown list that draws and takes input only while dropdownVisible is set. The regular
	 * m_88315_ pass is empty. Only renderOverlay calls the superclass version, so the list can be
	 * drawn above other widgets.
	 */
	@OnlyIn(Dist.CLIENT)
	private class ProjectileCategoryListWidget extends ObjectSelectionList<ProjectileCategoryListWidget.Entry> {
		private boolean dropdownVisible = false;

		ProjectileCategoryListWidget(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
			super(mc, width, height, top, bottom, itemHeight);
		}

		void setDropdownVisible(boolean visible) {
			this.dropdownVisible = visible;
		}

		boolean isDropdownVisible() {
			return dropdownVisible;
		}

		void renderOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
			if (dropdownVisible) {
				super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
			}
		}

		@Override
		public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		}

		@Override
		public boolean m_5953_(double mouseX, double mouseY) {
			// Each input override returns false while hidden, before the superclass sees the
			// event, so a hidden list cannot take clicks or scrolling.
			return dropdownVisible && super.m_5953_(mouseX, mouseY);
		}

		@Override
		public boolean m_6375_(double mouseX, double mouseY, int button) {
			return dropdownVisible && super.m_6375_(mouseX, mouseY, button);
		}

		@Override
		public boolean m_6348_(double mouseX, double mouseY, int button) {
			return dropdownVisible && super.m_6348_(mouseX, mouseY, button);
		}

		@Override
		public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
			return dropdownVisible && super.m_7979_(mouseX, mouseY, button, dragX, dragY);
		}

		@Override
		public boolean m_6050_(double mouseX, double mouseY, double delta) {
			return dropdownVisible && super.m_6050_(mouseX, mouseY, delta);
		}

		/**
		 * Existing entries are always cleared first, so null leaves the list empty. Only the first
		 * entry with the matching key is selected.
		 */
		void setCategories(List<String> categories, String selectedCategory) {
			this.m_93516_();
			if (categories == null)
				return;
			for (String category : categories) {
				this.m_7085_(new Entry(category));
			}
			for (int i = 0; i < this.m_5773_(); i++) {
				Entry e = this.m_93500_(i);
				if (e != null && Objects.equals(e.categoryKey, selectedCategory)) {
					this.m_6987_(e);
					break;
				}
			}
		}

		@Override
		protected int m_5756_() {
			return this.f_93392_ - 6;
		}

		@Override
		public int m_5759_() {
			return this.f_93388_ - 8;
		}

		@OnlyIn(Dist.CLIENT)
		class Entry extends ObjectSelectionList.Entry<Entry> {
			private final String categoryKey;

			Entry(String categoryKey) {
				// A null key is stored as "", so it never equals a "__self__" selection.
				this.categoryKey = categoryKey == null ? "" : categoryKey;
			}

			@Override
			public void m_6311_(GuiGraphics g, int idx, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered,
								float partialTick) {
				// The highlight follows the screen's selected category, not this list's own
				// selection.
				boolean selected = Objects.equals(projectileSelectedCategory, categoryKey);
				if (selected) {
					g.m_280509_(left, top, left + width, top + height, 0xFF4C7EBF);
				} else if (hovered) {
					g.m_280509_(left, top, left + width, top + height, 0x33FFFFFF);
				}
				String label = UnitReferenceOptions.categoryLabel(categoryKey);
				g.m_280056_(f_96547_, f_96547_.m_92834_(label, Math.max(8, width - 6)), left + 3, top + 3, selected ? 0xFFFFFFFF : 0xFFD0D0D0, false);
			}

			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				// Closing and then opening runs through setProjectilePickerOpen twice. The picker
				// ends up open and synced to the new category.
				ProjectileCategoryListWidget.this.m_6987_(this);
				setProjectileCategory(categoryKey);
				setProjectileCategoryDropdownOpen(false);
				setProjectileOptionDropdownOpen(true);
				return true;
			}

			@Override
			public Component m_142172_() {
				return Component.m_237113_(UnitReferenceOptions.categoryLabel(categoryKey));
			}
		}
	}

	@OnlyIn(Dist.CLIENT)
	private class ProjectileOptionListWidget extends ObjectSelectionList<ProjectileOptionListWidget.Entry> {
		private boolean dropdownVisible = false;

		ProjectileOptionListWidget(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
			super(mc, width, height, top, bottom, itemHeight);
		}

		void setDropdownVisible(boolean visible) {
			this.dropdownVisible = visible;
		}

		boolean isDropdownVisible() {
			return dropdownVisible;
		}

		void renderOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
			if (dropdownVisible) {
				super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
			}
		}

		@Override
		public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		}

		@Override
		public boolean m_5953_(double mouseX, double mouseY) {
			return dropdownVisible && super.m_5953_(mouseX, mouseY);
		}

		@Override
		public boolean m_6375_(double mouseX, double mouseY, int button) {
			return dropdownVisible && super.m_6375_(mouseX, mouseY, button);
		}

		@Override
		public boolean m_6348_(double mouseX, double mouseY, int button) {
			return dropdownVisible && super.m_6348_(mouseX, mouseY, button);
		}

		@Override
		public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
			return dropdownVisible && super.m_7979_(mouseX, mouseY, button, dragX, dragY);
		}

		@Override
		public boolean m_6050_(double mouseX, double mouseY, double delta) {
			return dropdownVisible && super.m_6050_(mouseX, mouseY, delta);
		}

		/**
		 * Null options are skipped, so row indices may differ from the options list.
		 */
		void setOptions(List<UnitReferenceOptions.Option> options, String selectedId) {
			this.m_93516_();
			if (options == null)
				return;
			for (UnitReferenceOptions.Option option : options) {
				if (option == null)
					continue;
				this.m_7085_(new Entry(option));
			}
			for (int i = 0; i < this.m_5773_(); i++) {
				Entry e = this.m_93500_(i);
				if (e != null && Objects.equals(e.option.id, selectedId)) {
					this.m_6987_(e);
					break;
				}
			}
		}

		@Override
		protected int m_5756_() {
			return this.f_93392_ - 6;
		}

		@Override
		public int m_5759_() {
			return this.f_93388_ - 8;
		}

		@OnlyIn(Dist.CLIENT)
		class Entry extends ObjectSelectionList.Entry<Entry> {
			private final UnitReferenceOptions.Option option;

			Entry(UnitReferenceOptions.Option option) {
				this.option = option;
			}

			@Override
			public void m_6311_(GuiGraphics g, int idx, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered,
								float partialTick) {
				// The highlight compares with the screen's selected id, so it stays right after a
				// rebuild.
				boolean selected = Objects.equals(getSelectedProjectileId(), option.id);
				if (selected) {
					g.m_280509_(left, top, left + width, top + height, 0xFF4C7EBF);
				} else if (hovered) {
					g.m_280509_(left, top, left + width, top + height, 0x33FFFFFF);
				}
				String label = option.missing ? option.label + " -> " + trOrEn("gui.mob_crafter.unitref.projectile_missing_fallback", "Flame").getString() : option.label;
				// Missing references are drawn in amber unless selected.
				g.m_280056_(f_96547_, f_96547_.m_92834_(label, Math.max(8, width - 6)), left + 3, top + 3,
						selected ? 0xFFFFFFFF : option.missing ? 0xFFFFD27F : 0xFFD0D0D0, false);
			}

			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				ProjectileOptionListWidget.this.m_6987_(this);
				selectProjectileOption(option);
				return true;
			}

			@Override
			public Component m_142172_() {
				return Component.m_237113_(option.label);
			}
		}
	}

	private boolean isMouseOverProjectileCategoryDropdown(double mouseX, double mouseY) {
		return projectileCategoryDropdownOpen && projectileCategoryListWidget != null
				&& projectileCategoryListWidget.isDropdownVisible()
				&& projectileCategoryListWidget.m_5953_(mouseX, mouseY);
	}

	private boolean isMouseOverProjectileOptionDropdown(double mouseX, double mouseY) {
		return projectileOptionDropdownOpen && projectileOptionListWidget != null
				&& projectileOptionListWidget.isDropdownVisible() && projectileOptionListWidget.m_5953_(mouseX, mouseY);
	}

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

    private void initAttackTabFields() {
		int x1 = guiLeft + 20;
		int x2 = guiLeft + 260;
		int baseY = guiTop + 52;

		int h = 14;
		int step = 24;

		// --- Attack tab scroll bookkeeping ---
		attackScrollWidgets.clear();
		attackScrollBaseY.clear();
		// Rebuilding the tab always starts unscrolled. The real range is computed once every
		// widget has been registered.
		attackScrollY = 0;
		attackScrollMax = 0;

		// Melee
    	int y = baseY;
    	meleeEnabledButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.melee_prefix", "Melee:", meleeEnabled), b -> {
    		toggleMeleeEnabled();
    	}).m_252987_(x1, y, 140, 18).m_253136_();
    	this.m_142416_(meleeEnabledButton);
    	registerAttackScrollWidget(meleeEnabledButton);
        // The gap is 28 rather than step because the toggle button is 18 tall, while the fields
        // below it are 14 tall.
        y += 28;

		meleeRangeField = new EditBox(this.f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_melee_range", "Melee range"));
		this.m_142416_(meleeRangeField);
		registerAttackScrollWidget(meleeRangeField);
        y += step;

		meleeDamageField = new EditBox(this.f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_melee_damage", "Melee damage"));
		this.m_142416_(meleeDamageField);
		registerAttackScrollWidget(meleeDamageField);
        y += step;

		meleeCooldownField = new EditBox(this.f_96547_, x1, y, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_melee_cooldown", "Melee cooldown (tick)"));
		this.m_142416_(meleeCooldownField);
		registerAttackScrollWidget(meleeCooldownField);

		// Ranged
    	int y2 = baseY;
    	rangedEnabledButton = Button.m_253074_(toggleLabel("gui.mob_crafter.uniteditor.ranged_prefix", "Ranged:", rangedEnabled), b -> {
    		toggleRangedEnabled();
    	}).m_252987_(x2, y2, 140, 18).m_253136_();
    	this.m_142416_(rangedEnabledButton);
    	registerAttackScrollWidget(rangedEnabledButton);
        y2 += 28;

		rangedRangeField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_ranged_range", "Ranged range"));
		this.m_142416_(rangedRangeField);
		registerAttackScrollWidget(rangedRangeField);
        y2 += step;

		projectileDamageField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_damage", "Projectile damage"));
		this.m_142416_(projectileDamageField);
		registerAttackScrollWidget(projectileDamageField);
        y2 += step;

		rangedCooldownField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_ranged_cooldown", "Ranged cooldown (tick)"));
		this.m_142416_(rangedCooldownField);
		registerAttackScrollWidget(rangedCooldownField);
        y2 += step;

		projectileSpeedField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_speed", "Projectile speed"));
		this.m_142416_(projectileSpeedField);
		registerAttackScrollWidget(projectileSpeedField);
        y2 += step;

		projectileSizeField = new EditBox(this.f_96547_, x2, y2, 180, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_size", "Projectile size"));
		this.m_142416_(projectileSizeField);
		registerAttackScrollWidget(projectileSizeField);
        y2 += step;


        // Projectile spin (yaw / pitch / roll)
        int spinWidth = 56;
        // Three 56-wide fields with two 6-pixel gaps span 180 pixels, the same width as the single
        // fields above.
        int spinGap = 6;
        projectileSpinYawField = new EditBox(this.f_96547_, x2, y2, spinWidth, h, Component.m_237115_("gui.mob_crafter.uniteditor.projectile_spin.yaw"));
        this.m_142416_(projectileSpinYawField);
        registerAttackScrollWidget(projectileSpinYawField);

        projectileSpinPitchField = new EditBox(this.f_96547_, x2 + spinWidth + spinGap, y2, spinWidth, h, Component.m_237115_("gui.mob_crafter.uniteditor.projectile_spin.pitch"));
        this.m_142416_(projectileSpinPitchField);
        registerAttackScrollWidget(projectileSpinPitchField);

        projectileSpinRollField = new EditBox(this.f_96547_, x2 + (spinWidth + spinGap) * 2, y2, spinWidth, h, Component.m_237115_("gui.mob_crafter.uniteditor.projectile_spin.roll"));
        this.m_142416_(projectileSpinRollField);
        registerAttackScrollWidget(projectileSpinRollField);
        y2 += step;

    	int projectileCategoryW = 74;
    	int projectileGap = 4;
    	int projectileSelectW = 102;
    	projectileCategoryButton = Button.m_253074_(Component.m_237113_("-"), b -> {
    		toggleProjectileCategoryDropdown();
    	}).m_252987_(x2, y2, projectileCategoryW, 18).m_253136_();
    	this.m_142416_(projectileCategoryButton);
    	registerAttackScrollWidget(projectileCategoryButton);
    	projectileSelectButton = Button.m_253074_(Component.m_237113_("-"), b -> {
    		toggleProjectileOptionDropdown();
    	}).m_252987_(x2 + projectileCategoryW + projectileGap, y2, projectileSelectW, 18).m_253136_();
    	this.m_142416_(projectileSelectButton);
    	registerAttackScrollWidget(projectileSelectButton);
    	// The dropdown lists open 20 pixels below their buttons and are never registered for
    	// scrolling. They keep these coordinates whatever attackScrollY is.
    	projectileCategoryListWidget = new ProjectileCategoryListWidget(this.f_96541_, projectileCategoryW, 84, y2 + 20, y2 + 20 + 84, 14);
    	projectileCategoryListWidget.m_93507_(x2);
    	projectileCategoryListWidget.m_93488_(false);
    	projectileCategoryListWidget.m_93496_(false);
    	this.m_142416_(projectileCategoryListWidget);
    	projectileOptionListWidget = new ProjectileOptionListWidget(this.f_96541_, projectileSelectW, 110, y2 + 20, y2 + 20 + 110, 14);
    	projectileOptionListWidget.m_93507_(x2 + projectileCategoryW + projectileGap);
    	projectileOptionListWidget.m_93488_(false);
    	projectileOptionListWidget.m_93496_(false);
    	this.m_142416_(projectileOptionListWidget);
    	updateProjectileCategoryLabel();
    	updateProjectileSelectLabel();
    	setProjectileCategoryDropdownOpen(false);
    	setProjectileOptionDropdownOpen(false);
        // Reserves 24+68+10 = 102 pixels below the projectile buttons before the fire-mode row.
        y2 += step + 68 + 10;

		projectileFireModeButton = Button.m_253074_(fireModeLabel(), b -> cycleProjectileFireMode())
				.m_252987_(x2, y2, 180, 18).m_253136_();
		this.m_142416_(projectileFireModeButton);
		registerAttackScrollWidget(projectileFireModeButton);
		y2 += 38;


		projectileSpreadCountField = new EditBox(this.f_96547_, x2, y2, 56, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_spread_count", "Spread shots"));
		projectileSpreadCountField.m_94199_(3);
		this.m_142416_(projectileSpreadCountField);
		registerAttackScrollWidget(projectileSpreadCountField);
		y2 += step;


		// Shoot Sound (sound picker by arrows + editable ID)
		projectileShootSoundPrevButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_left"), b -> cycleProjectileShootSound(true))
	    	.m_252987_(x2, y2 - 2, 18, 18)
	    	.m_253136_();
		this.m_142416_(projectileShootSoundPrevButton);
		registerAttackScrollWidget(projectileShootSoundPrevButton);

		// The arrows sit on either side of this field: 18 + 4 + 136 + 4 + 18 = 180 pixels, which
		// matches the column width.
		projectileShootSoundField = new EditBox(this.f_96547_, x2 + 22, y2, 136, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound", "Shoot sound"));
		projectileShootSoundField.m_94199_(64);
		this.m_142416_(projectileShootSoundField);
		registerAttackScrollWidget(projectileShootSoundField);

		// The right arrow passes m_96638_() as the direction flag, so it steps the same way as the
		// left arrow whenever that call returns true.
		projectileShootSoundCycleButton = Button.m_253074_(Component.m_237115_("gui.mob_crafter.common.arrow_right"), b -> cycleProjectileShootSound(m_96638_()))
	    	.m_252987_(x2 + 162, y2 - 2, 18, 18)
	    	.m_253136_();
		this.m_142416_(projectileShootSoundCycleButton);
		registerAttackScrollWidget(projectileShootSoundCycleButton);
		y2 += step;
		projectileShootSoundVolumeField = new EditBox(this.f_96547_, x2, y2, 56, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_volume", "Volume"));
		projectileShootSoundVolumeField.m_94199_(6);
		this.m_142416_(projectileShootSoundVolumeField);
		registerAttackScrollWidget(projectileShootSoundVolumeField);

		projectileShootSoundPitchField = new EditBox(this.f_96547_, x2 + 62, y2, 56, h, trOrEn("gui.mob_crafter.uniteditor.label_projectile_shoot_sound_pitch", "Pitch"));
		projectileShootSoundPitchField.m_94199_(6);
		this.m_142416_(projectileShootSoundPitchField);
		registerAttackScrollWidget(projectileShootSoundPitchField);

		projectileShootSoundTestButton = Button.m_253074_(trOrEn("gui.mob_crafter.uniteditor.button_sound_test", "Test"), b -> testPlayProjectileShootSound())
	    	.m_252987_(x2 + 124, y2 - 2, 56, 18)
	    	.m_253136_();
		this.m_142416_(projectileShootSoundTestButton);
		registerAttackScrollWidget(projectileShootSoundTestButton);
		y2 += step;
		// Impact effects
    	impactEffectsExtraCostField = new EditBox(this.f_96547_, x2, y2, 56, h, trOrEn("gui.mob_crafter.uniteditor.impact.extra_cost", "Impact extra (0=auto)"));
		impactEffectsExtraCostField.m_94199_(4);
		impactEffectsExtraCostField.m_94186_(false);
		this.m_142416_(impactEffectsExtraCostField);
		registerAttackScrollWidget(impactEffectsExtraCostField);
    	y2 += step;

        // Each slot uses two rows, one at rowY and one at rowY+22, plus a gap. Slot 3 therefore
        // starts at y2+144, and the last row of slot 3 ends near y2+184.
        final int slotStride = 48;
        for (int i = 0; i < IMPACT_EFFECT_SLOTS; i++) {
            final int idx = i;

            // Every rebuild resets all four slots to NONE with both explosion flags off. Any
            // stored values have to be applied after this method runs.
            impactTypes[idx] = "NONE";
            impactExplosionBreakBlocks[idx] = false;
            impactExplosionCausesFire[idx] = false;

            int rowY = y2 + i * slotStride;
            int row2Y = rowY + 22;

            // Row 1 (common)
            impactTypeButtons[idx] = Button.m_253074_(impactTypeLabel(idx),
                    b -> {
                        cycleImpactType(idx);
                        // The visibility refresh runs right after the type changes, so the row-2
                        // widgets for the new type appear and the old ones hide.
                        updateTabVisibility();
                    })
                .m_252987_(x2, rowY, 88, 18)
                .m_253136_();
            this.m_142416_(impactTypeButtons[idx]);
            registerAttackScrollWidget(impactTypeButtons[idx]);

            impactChanceFields[idx] = new EditBox(this.f_96547_, x2 + 92, rowY + 2, 44, h, trOrEn("gui.mob_crafter.uniteditor.impact.chance", "Chance"));
            impactChanceFields[idx].m_94199_(6);
            this.m_142416_(impactChanceFields[idx]);
            registerAttackScrollWidget(impactChanceFields[idx]);

            impactRadiusFields[idx] = new EditBox(this.f_96547_, x2 + 140, rowY + 2, 40, h, trOrEn("gui.mob_crafter.uniteditor.impact.radius", "Radius"));
            impactRadiusFields[idx].m_94199_(6);
            this.m_142416_(impactRadiusFields[idx]);
            registerAttackScrollWidget(impactRadiusFields[idx]);

            // Row 2 (type-specific)
            impactPotionPickPrevButtons[idx] = Button.m_253074_(
                    Component.m_237115_("gui.mob_crafter.common.arrow_left"),
                    b -> cyclePotionEffectId(idx, true)
                )
                .m_252987_(x2, row2Y - 2, 18, 18)
                .m_253136_();
            this.m_142416_(impactPotionPickPrevButtons[idx]);
            registerAttackScrollWidget(impactPotionPickPrevButtons[idx]);

            // The potion and explosion widgets share row2Y and overlap horizontally. Only one
            // group should be visible for a slot, depending on impactTypes.
            impactPotionIdFields[idx] = new EditBox(this.f_96547_, x2 + 22, row2Y, 82, h, trOrEn("gui.mob_crafter.uniteditor.impact.potion.id", "Effect id"));
            impactPotionIdFields[idx].m_94199_(64);
            this.m_142416_(impactPotionIdFields[idx]);
            registerAttackScrollWidget(impactPotionIdFields[idx]);

            impactPotionPickButtons[idx] = Button.m_253074_(
                    Component.m_237115_("gui.mob_crafter.common.arrow_right"),
                    b -> cyclePotionEffectId(idx, m_96638_())
                )
                .m_252987_(x2 + 106, row2Y - 2, 18, 18)
                .m_253136_();
            this.m_142416_(impactPotionPickButtons[idx]);
            registerAttackScrollWidget(impactPotionPickButtons[idx]);

            impactPotionDurationFields[idx] = new EditBox(this.f_96547_, x2 + 126, row2Y, 36, h, trOrEn("gui.mob_crafter.uniteditor.impact.potion.duration", "Dur(t)"));
            impactPotionDurationFields[idx].m_94199_(5);
            this.m_142416_(impactPotionDurationFields[idx]);
            registerAttackScrollWidget(impactPotionDurationFields[idx]);

            impactPotionAmplifierFields[idx] = new EditBox(this.f_96547_, x2 + 164, row2Y, 16, h, trOrEn("gui.mob_crafter.uniteditor.impact.potion.amp", "Amp"));
            impactPotionAmplifierFields[idx].m_94199_(2);
            this.m_142416_(impactPotionAmplifierFields[idx]);
            registerAttackScrollWidget(impactPotionAmplifierFields[idx]);

            impactExplosionPowerFields[idx] = new EditBox(this.f_96547_, x2, row2Y, 52, h, trOrEn("gui.mob_crafter.uniteditor.impact.explosion.power", "Power"));
            impactExplosionPowerFields[idx].m_94199_(6);
            this.m_142416_(impactExplosionPowerFields[idx]);
            registerAttackScrollWidget(impactExplosionPowerFields[idx]);

            impactExplosionBreakButtons[idx] = Button.m_253074_(impactBreakLabel(idx),
                    b -> {
                        impactExplosionBreakBlocks[idx] = !impactExplosionBreakBlocks[idx];
                        // By the time a click can happen the array slot has been assigned. The
                        // null check only guards the label update.
                        if (impactExplosionBreakButtons[idx] != null) {
                            impactExplosionBreakButtons[idx].m_93666_(impactBreakLabel(idx));
                        }
                    })
                .m_252987_(x2 + 56, row2Y - 2, 64, 18)
                .m_253136_();
            this.m_142416_(impactExplosionBreakButtons[idx]);
            registerAttackScrollWidget(impactExplosionBreakButtons[idx]);

            impactExplosionFireButtons[idx] = Button.m_253074_(impactFireLabel(idx),
                    b -> {
                        impactExplosionCausesFire[idx] = !impactExplosionCausesFire[idx];
                        if (impactExplosionFireButtons[idx] != null) {
                            impactExplosionFireButtons[idx].m_93666_(impactFireLabel(idx));
                        }
                    })
                .m_252987_(x2 + 124, row2Y - 2, 56, 18)
                .m_253136_();
            this.m_142416_(impactExplosionFireButtons[idx]);
            registerAttackScrollWidget(impactExplosionFireButtons[idx]);
        }

        // Apply visibility for each slot's impact type
        refreshImpactEffectsWidgetVisibility();

        // Compute scroll range and apply initial scroll positions
        recomputeAttackScrollMax();
        // Registration has already stored the base Y of each widget. That makes this first call
        // place them at their unscrolled positions and set their visibility against the viewport.
        applyAttackScroll(true);
	}

    /**
     * Records the widget's Y at the time of the call as its unscrolled base. It must be called
     * after positioning and before any scroll offset is applied, or the offset becomes part of the
     * base. A null widget is ignored, which keeps both lists the same length.
     */
    private void registerAttackScrollWidget(AbstractWidget w) {
        if (w == null) return;
        attackScrollWidgets.add(w);
        attackScrollBaseY.add(w.m_252907_());
    }

    /**
     * Returns {x, top, width, height}. With top = guiTop+52 and bottom = guiTop+222, the height is
     * 170. Math.max keeps the height from going negative.
     */
    private int[] getAttackScrollViewportRect() {
        int viewTop = guiTop + 52;
        int viewBottom = guiTop + 270 - 48;
        int x = guiLeft + 10;
        int w = 460;
        int h = Math.max(0, viewBottom - viewTop);
        return new int[]{x, viewTop, w, h};
    }

    private void recomputeAttackScrollMax() {
        int[] r = getAttackScrollViewportRect();
        int viewTop = r[1];
        int viewBottom = r[1] + r[3];
        // Starts at viewTop, so with no widgets, or content that fits, the maximum scroll is 0.
        // Hidden widgets still count toward the content height.
        int contentBottom = viewTop;
        for (int i = 0; i < attackScrollWidgets.size(); i++) {
            AbstractWidget w = attackScrollWidgets.get(i);
            int baseY = attackScrollBaseY.get(i);
            int bottom = baseY + w.m_93694_();
            if (bottom > contentBottom) contentBottom = bottom;
        }
        // For example, if the lowest widget bottom is guiTop+400, the maximum scroll is 400-222 =
        // 178. The current offset is clamped so a shrunk range cannot leave it past the end.
        attackScrollMax = Math.max(0, contentBottom - viewBottom);
        attackScrollY = Mth.m_14045_(attackScrollY, 0, attackScrollMax);
    }

    private void applyAttackScroll(boolean attackTabActive) {
        // Restores only the positions. The visible flag is left as the tab code set it.
        if (!attackTabActive) {
            // Restore widgets to their unscrolled positions (visibility handled by tab code)
            for (int i = 0; i < attackScrollWidgets.size(); i++) {
                AbstractWidget w = attackScrollWidgets.get(i);
                w.m_253211_(attackScrollBaseY.get(i));
            }
            return;
        }
        int[] r = getAttackScrollViewportRect();
        int viewTop = r[1];
        int viewBottom = r[1] + r[3];
        for (int i = 0; i < attackScrollWidgets.size(); i++) {
            AbstractWidget w = attackScrollWidgets.get(i);
            int baseY = attackScrollBaseY.get(i);
            int y = baseY - attackScrollY;
            w.m_253211_(y);
            // A widget that is only partly inside the viewport still counts as in view. For
            // example, with viewTop 52, a 14-tall widget at y=40 is shown.
            boolean inView = (y + w.m_93694_() > viewTop) && (y < viewBottom);
            boolean allowed = !attackScrollForceHidden.contains(w);
            // Overwrites visibility on every call. Any visibility change made outside the
            // force-hidden set is lost the next time the tab scrolls.
            w.f_93624_ = inView && allowed;
        }
    }

	/**
	 * Case-insensitive and trims spaces: " potion " becomes POTION. Null, blank and unknown values
	 * all become NONE.
	 */
	private static String normalizeImpactType(String t) {
		if (t == null) return "NONE";
		String s = t.trim().toUpperCase(Locale.ROOT);
		if (s.isEmpty()) return "NONE";
		if ("POTION".equals(s) || "EXPLOSION".equals(s)) return s;
		return "NONE";
	}

    /**
     * Bare ids gain the minecraft namespace, so "poison" becomes "minecraft:poison". Any value
     * that contains a colon is returned unchanged, even if it is malformed.
     */
    private static String normalizeMinecraftDefaultId(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        if (s.indexOf(':') >= 0) return s;
        return "minecraft:" + s;
    }

    /**
     * Reverses the defaulting above for display only: "minecraft:poison" becomes "poison". Other
     * namespaces are kept.
     */
    private static String compactIdForField(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        // Keep minecraft ids short in UI.
        if (s.startsWith("minecraft:")) {
            return s.substring("minecraft:".length());
        }
        return s;
    }

    /**
     * Returns "" rather than throwing when the id is blank, unparsable, unregistered, or fails
     * while being read. Callers can then fall back to a generic label.
     */
    private String getMobEffectDisplayNameOrEmpty(String effectId) {
        String s = normalizeMinecraftDefaultId(effectId);
        if (s.isEmpty()) return "";
        ResourceLocation key = null;
        try {
            key = ResourceLocation.m_135820_(s);
        } catch (Exception ignored) {
        }
        if (key == null) return "";
        // Checks the key before reading, so only ids that exist in the effect registry produce a
        // name.
        if (!BuiltInRegistries.f_256974_.m_7804_(key)) return "";
        try {
            MobEffect eff = BuiltInRegistries.f_256974_.m_7745_(key);
            return eff.m_19482_().getString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Potion slots show the resolved effect name when the id field resolves, and otherwise the
     * generic "Potion" text. The slot number is shown 1-based. The label is read from the current
     * field text, so it stays stale until the button text is set again.
     */
    private Component impactTypeLabel(int slot) {
        String type = normalizeImpactType(impactTypes[slot]);

        String typeLabel;
        if ("POTION".equals(type)) {
            String effectId = "";
            if (impactPotionIdFields[slot] != null) {
                effectId = impactPotionIdFields[slot].m_94155_();
            }
            String effectName = getMobEffectDisplayNameOrEmpty(effectId);
            typeLabel = effectName.isEmpty() ? trOrEn("gui.mob_crafter.uniteditor.impact.type.potion", "Potion").getString() : effectName;
        } else if ("EXPLOSION".equals(type)) {
            typeLabel = trOrEn("gui.mob_crafter.uniteditor.impact.type.explosion", "Explosion").getString();
        } else {
            typeLabel = trOrEn("gui.mob_crafter.uniteditor.impact.type.none", "None").getString();
        }

        return Component.m_237110_("gui.mob_crafter.uniteditor.impact.effect", new Object[]{slot + 1, typeLabel});
    }

	/**
	 * Attack-tab specific helper: keeps a widget hidden even when it is scrolled into view.
	 * (Used when we need to hide some effect rows within the Attack tab)
	 */
    private void setAttackWidgetForcedHidden(AbstractWidget w, boolean hidden) {
        // A forced-hidden widget stays invisible even inside the viewport, but only from the next
        // applyAttackScroll call on the active tab onward.
        if (w == null) return;
        if (hidden) {
            attackScrollForceHidden.add(w);
        } else {
            attackScrollForceHidden.remove(w);
        }
    }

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
		for (int i = 0; i < IMPACT_EFFECT_SLOTS; i++) {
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
		if (slot < 0 || slot >= IMPACT_EFFECT_SLOTS || impactPotionIdFields[slot] == null)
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

	// Picks the candidate panel rect that overlaps visible widgets and the preview the least
	// (larger area wins on ties).
	private int[] getProjectilePickerDockRect() {
		int gap = 8;
		int margin = 12;
		int preferredW = 230;
		int preferredH = 176;
		List<int[]> candidates = new ArrayList<>();
		int rightX = guiLeft + 480 + gap;
		int rightW = f_96543_ - rightX - margin;
		// With margin 12 this is max(132, 246) = 246.
		int sideH = Math.max(132, 270 - margin * 2);
		if (rightW >= 180) {
			candidates.add(new int[]{rightX, guiTop + margin, Math.min(preferredW, rightW), sideH});
		}
		int leftW = guiLeft - gap - margin;
		if (leftW >= 180) {
			candidates.add(new int[]{margin, guiTop + margin, Math.min(preferredW, leftW), sideH});
		}
		int anchorCenterX = projectileSelectButton == null ? guiLeft + 240
				: projectileSelectButton.m_252754_() + projectileSelectButton.m_5711_() / 2;
		int maxScreenW = Math.max(180, f_96543_ - margin * 2);
		int belowY = guiTop + 270 + gap;
		int belowH = f_96544_ - belowY - margin;
		if (belowH >= 120) {
			int panelW = Math.min(preferredW, maxScreenW);
			// Centres the panel on the projectile select button, or on guiLeft + 240 without one.
			// With anchor 300 and panelW 230, the start is 185 before the margin bounds.
			int panelX = Mth.m_14045_(anchorCenterX - panelW / 2, margin, f_96543_ - margin - panelW);
			candidates.add(new int[]{panelX, belowY, panelW, Math.min(preferredH, belowH)});
		}
		int aboveH = guiTop - gap - margin;
		if (aboveH >= 120) {
			int panelW = Math.min(preferredW, maxScreenW);
			int panelX = Mth.m_14045_(anchorCenterX - panelW / 2, margin, f_96543_ - margin - panelW);
			int panelH = Math.min(preferredH, aboveH);
			// Placed so the panel's bottom ends gap pixels above guiTop.
			candidates.add(new int[]{panelX, guiTop - gap - panelH, panelW, panelH});
		}
		int bodyX = guiLeft + 12;
		int bodyY = guiTop + 58;
		int bodyRight = guiLeft + 480 - 12;
		int bodyBottom = guiTop + 270 - 38;
		int bodyW = bodyRight - bodyX;
		int bodyH = bodyBottom - bodyY;
		if (bodyW >= 170 && bodyH >= 120) {
			int innerGap = 10;
			// Here bodyW is 456 and bodyH is 174, so columnW is max(170, 223) = 223, panelW is 223
			// and panelH is 174.
			int columnW = Math.max(170, (bodyW - innerGap) / 2);
			int panelW = Math.min(preferredW, columnW);
			int panelH = Math.min(preferredH, bodyH);
			candidates.add(new int[]{bodyX, bodyY, panelW, panelH});
			candidates.add(new int[]{bodyRight - panelW, bodyY, panelW, panelH});
			if (bodyH > panelH + 8) {
				candidates.add(new int[]{bodyX, bodyBottom - panelH, panelW, panelH});
				candidates.add(new int[]{bodyRight - panelW, bodyBottom - panelH, panelW, panelH});
			}
			int centeredX = Mth.m_14045_(anchorCenterX - panelW / 2, bodyX, bodyRight - panelW);
			candidates.add(new int[]{centeredX, bodyY, panelW, panelH});
		}
		List<int[]> obstacles = collectVisibleWidgetRectsForPicker();
		int[] preview = getAttackProjectilePreviewRect();
		// The preview is padded 4 on each side, a bit more than the 3 used for widgets, so the
		// picker keeps clear of it.
		obstacles.add(new int[]{preview[0] - 4, preview[1] - 4, preview[2] + 8, preview[3] + 8});
		if (!candidates.isEmpty()) {
			int bestIndex = 0;
			// Overlap is summed as a long because several large intersections could exceed int.
			long bestOverlap = Long.MAX_VALUE;
			int bestArea = -1;
			for (int i = 0; i < candidates.size(); i++) {
				int[] rect = candidates.get(i);
				long overlap = computePickerRectOverlap(rect, obstacles);
				int area = rect[2] * rect[3];
				// Least overlap wins, and larger area breaks ties. On a full tie the earlier
				// candidate stays, so the order candidates are added in sets the preference.
				if (overlap < bestOverlap || overlap == bestOverlap && area > bestArea) {
					bestOverlap = overlap;
					bestArea = area;
					bestIndex = i;
				}
			}
			return candidates.get(bestIndex);
		}
		int overlayW = Math.min(preferredW, 456);
		int overlayH = Math.min(preferredH, 246);
		return new int[]{guiLeft + 12, guiTop + 58, overlayW, overlayH};
	}

	private List<int[]> collectVisibleWidgetRectsForPicker() {
		List<int[]> rects = new ArrayList<>();
		for (Renderable renderable : f_169369_) {
			// Widgets with f_93624_ false are ignored, and zero-sized ones are skipped below.
			if (renderable instanceof AbstractWidget widget && widget.f_93624_) {
				int widgetW = widget.m_5711_();
				int widgetH = widget.m_93694_();
				if (widgetW > 0 && widgetH > 0) {
					rects.add(new int[]{widget.m_252754_() - 3, widget.m_252907_() - 3, widgetW + 6, widgetH + 6});
				}
			}
		}
		return rects;
	}

	private long computePickerRectOverlap(int[] rect, List<int[]> obstacles) {
		long total = 0L;
		for (int[] obstacle : obstacles) {
			// Width or height is zero or negative when the rects don't intersect. Obstacles that
			// overlap each other are each counted, so shared area adds twice.
			int overlapW = Math.min(rect[0] + rect[2], obstacle[0] + obstacle[2]) - Math.max(rect[0], obstacle[0]);
			int overlapH = Math.min(rect[1] + rect[3], obstacle[1] + obstacle[3]) - Math.max(rect[1], obstacle[1]);
			if (overlapW > 0 && overlapH > 0) {
				total += (long) overlapW * overlapH;
			}
		}
		return total;
	}

	private void updatePreviewButtonLabels() {
		if (limbEditToggleButton != null) {
			limbEditToggleButton.m_93666_(limbEditLabel());
		}
		if (limbPartButton != null) {
			limbPartButton.m_93666_(limbPartLabel());
		}
		if (limbModeButton != null) {
			limbModeButton.m_93666_(limbModeLabel());
		}
		if (limbConnCapButton != null) {
			limbConnCapButton.m_93666_(limbConnCapLabel());
		}
		if (limbConnButton != null) {
			limbConnButton.m_93666_(limbConnLabel());
		}
		if (limbAxisButton != null) {
			limbAxisButton.m_93666_(limbAxisLabel());
		}
		if (limbWalkSwingButton != null) {
			limbWalkSwingButton.m_93666_(limbWalkSwingLabel());
		}
		if (limbIdleSwingButton != null) {
			limbIdleSwingButton.m_93666_(limbIdleSwingLabel());
		}
		if (limbIdleSpeedButton != null) {
			limbIdleSpeedButton.m_93666_(limbIdleSpeedLabel());
		}
		if (limbWalkSpeedButton != null) {
			limbWalkSpeedButton.m_93666_(limbWalkSpeedLabel());
		}
		if (previewOverlayLaunchButton != null) {
			boolean on = previewOverlay == PreviewOverlay.PROJECTILE_ORIGIN;
			previewOverlayLaunchButton.m_93666_(Component.m_237113_(on ? "\u00e2\u02dc\u2026 " : "")
					.m_7220_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.launch_short", "Launch")));
		}
		if (previewOverlaySeatsButton != null) {
			boolean on = previewOverlay == PreviewOverlay.SEAT_EDITOR;
			previewOverlaySeatsButton.m_93666_(Component.m_237113_(on ? "\u00e2\u02dc\u2026 " : "")
					.m_7220_(trOrEn("gui.mob_crafter.uniteditor.preview.overlay.seats_short", "Seats")));
		}
		// The part button stays active so a part can be picked while editing is off. The rest
		// follow limbEditEnabled.
		boolean active = limbEditEnabled;
		boolean capVisible = limbSelectMode == LimbSelectMode.CONNECTED_SAME
				|| limbSelectMode == LimbSelectMode.CONNECTED_ANY;
		if (limbPartButton != null) {
			limbPartButton.f_93623_ = true;
		}
		if (limbModeButton != null) {
			limbModeButton.f_93623_ = active;
		}
		if (limbConnCapButton != null) {
			limbConnCapButton.f_93624_ = capVisible && currentTab == Tab.PREVIEW;
			// The cap button only shows in the connected modes and is only clickable when editing
			// is on.
			limbConnCapButton.f_93623_ = active && capVisible;
		}
		if (limbConnButton != null) {
			limbConnButton.f_93623_ = active;
		}
		if (limbAxisButton != null) {
			limbAxisButton.f_93623_ = active;
		}
		if (limbWalkSwingButton != null) {
			limbWalkSwingButton.f_93623_ = active;
		}
		if (limbIdleSwingButton != null) {
			limbIdleSwingButton.f_93623_ = active;
		}
		if (limbIdleSpeedButton != null) {
			limbIdleSpeedButton.f_93623_ = active;
		}
		if (limbWalkSpeedButton != null) {
			limbWalkSpeedButton.f_93623_ = active;
		}
		if (limbMirrorButton != null) {
			// Mirroring is offered only for the four left/right parts.
			boolean canMirror = limbPart == LimbPart.LEFT_ARM || limbPart == LimbPart.RIGHT_ARM
					|| limbPart == LimbPart.LEFT_LEG || limbPart == LimbPart.RIGHT_LEG;
			limbMirrorButton.f_93623_ = active && canMirror;
		}
		if (limbClearButton != null) {
			limbClearButton.f_93623_ = active;
		}
		if (limbSaveButton != null) {
			limbSaveButton.f_93623_ = active;
		}
	}

	private Component limbEditLabel() {
		return Component.m_237110_("gui.mob_crafter.uniteditor.toggle_with_state",
				new Object[]{trOrEn("gui.mob_crafter.uniteditor.limb.edit_prefix", "Limb Edit:"),
						onOff(limbEditEnabled)});
	}

	private Component limbPartLabel() {
		return limbPartName(limbPart);
	}

	private Component limbModeLabel() {
		// If building the translated component throws, the raw enum name is shown instead.
		try {
			String key = "gui.mob_crafter.uniteditor.preview.mode." + limbMode.name().toLowerCase(Locale.ROOT);
			return Component.m_237115_(key);
		} catch (Throwable ignored) {
			return Component.m_237113_(limbMode.name());
		}
	}

	private Component limbConnLabel() {
		return switch (limbSelectMode) {
			case SINGLE -> Component.m_237115_("gui.mob_crafter.uniteditor.preview.select_mode.single");
			case CONNECTED_SAME -> Component.m_237115_("gui.mob_crafter.uniteditor.preview.select_mode.conn_same");
			case CONNECTED_ANY -> Component.m_237115_("gui.mob_crafter.uniteditor.preview.select_mode.conn_any");
			case LINE_X -> Component.m_237115_("gui.mob_crafter.uniteditor.preview.select_mode.line_x");
		};
	}

	private Component limbConnCapLabel() {
		int v = Mth.m_14045_(limbConnectedCap, LIMB_CONNECTED_CAP_MIN, LIMB_MAX_BLOCKS_PER_OP);
		return Component.m_237110_("gui.mob_crafter.uniteditor.preview.select_cap", new Object[]{v});
	}

	// Ctrl multiplies the step by 10, Shift decreases instead of increasing.
	private void adjustLimbConnectedCap() {
		int baseStep = LIMB_CONNECTED_CAP_STEP;
		if (m_96637_()) {
			baseStep *= 10;
		}
		int step = m_96638_() ? -baseStep : baseStep;
		limbConnectedCap = Mth.m_14045_(limbConnectedCap + step, LIMB_CONNECTED_CAP_MIN, LIMB_MAX_BLOCKS_PER_OP);
		setLimbStatus(Component.m_237110_("gui.mob_crafter.uniteditor.preview.status.select_cap",
				new Object[]{limbConnectedCap}).getString());
		updatePreviewButtonLabels();
	}

	/**
	 * A null state counts as pristine. Only blocks is checked among the two block collections, and
	 * every default literal here must match LimbPartState.
	 */
	private static boolean isPristineLimbState(LimbPartState s) {
		if (s == null) {
			return true;
		}
		if (s.hasPivot) {
			return false;
		}
		if (!s.blocks.isEmpty()) {
			return false;
		}
		if (!"X".equals(s.axis)) {
			return false;
		}
		if (s.walkSwingDeg != 28.0f) {
			return false;
		}
		if (s.idleSwingDeg != 8.0f) {
			return false;
		}
		if (s.alwaysAnimate) {
			return false;
		}
		if (s.idleSpeed != 0.40f) {
			return false;
		}
		return s.walkSpeed == 0.60f;
	}

	private boolean isAllLimbUiPristine() {
		return isPristineLimbState(limbLeftArm) && isPristineLimbState(limbRightArm) && isPristineLimbState(limbLeftLeg)
				&& isPristineLimbState(limbRightLeg) && isPristineLimbState(limbWings) && isPristineLimbState(limbTail)
				&& isPristineLimbState(limbBreath);
	}

	// Rebuilds the pivot-relative block index only when the block list or pivot changed.
	private void ensureLimbBlockIndex(UnitData data) {
		if (data != null && data.blocks != null && !data.blocks.isEmpty()) {
			// Reuse depends on the same list instance (==), not equal contents, and on an
			// unchanged pivot. A block list edited in place keeps the old index until a different
			// list object or pivot arrives.
			if (limbBlockIndexAll != null && limbBlockIndexIdByPos != null && limbBlockIndexBlocksRef == data.blocks
					&& limbBlockIndexPivotDx == data.pivotDx && limbBlockIndexPivotDy == data.pivotDy
					&& limbBlockIndexPivotDz == data.pivotDz) {
				return;
			}
			limbBlockIndexBlocksRef = data.blocks;
			limbBlockIndexPivotDx = data.pivotDx;
			limbBlockIndexPivotDy = data.pivotDy;
			limbBlockIndexPivotDz = data.pivotDz;
			// Sized at twice the block count, with a floor of 16. For example, 5 blocks give 16
			// and 100 blocks give 200.
			int cap = Math.max(16, data.blocks.size() * 2);
			LongOpenHashSet all = new LongOpenHashSet(cap);
			Long2ObjectOpenHashMap<String> idByPos = new Long2ObjectOpenHashMap<>(cap);
			for (UnitBlockDef def : data.blocks) {
				// Entries with a null or empty blockId are left out of both structures, so clicks
				// there find nothing.
				if (def == null || def.blockId == null || def.blockId.isEmpty()) {
					continue;
				}
				// Keys are relative to the pivot. A block at dx 5 with pivotDx 3 is stored at x 2,
				// so a pivot change requires a rebuild.
				int x = def.dx - data.pivotDx;
				int y = def.dy - data.pivotDy;
				int z = def.dz - data.pivotDz;
				long key = BlockPos.m_121882_(x, y, z);
				all.add(key);
				// When two defs share a position, the later def's id wins and the set keeps one
				// key.
				idByPos.put(key, def.blockId);
			}
			limbBlockIndexAll = all;
			limbBlockIndexIdByPos = idByPos;
			return;
		}
		// A null or empty unit drops the cache, so the next non-empty unit always rebuilds.
		limbBlockIndexBlocksRef = null;
		limbBlockIndexPivotDz = Integer.MIN_VALUE;
		limbBlockIndexPivotDy = Integer.MIN_VALUE;
		limbBlockIndexPivotDx = Integer.MIN_VALUE;
		limbBlockIndexAll = null;
		limbBlockIndexIdByPos = null;
	}

	private Component limbAxisLabel() {
		LimbPartState st = getLimbState(limbPart);
		String axis = st != null && st.axis != null ? st.axis : "X";
		return Component.m_237113_("Axis " + axis);
	}

	private Component limbWalkSwingLabel() {
		LimbPartState st = getLimbState(limbPart);
		float v = st != null ? st.walkSwingDeg : 28.0f;
		return Component.m_237113_("Walk " + fmtFloat1(v) + "\u00c2\u00b0");
	}

	private Component limbIdleSwingLabel() {
		LimbPartState st = getLimbState(limbPart);
		float v = st != null ? st.idleSwingDeg : 8.0f;
		return Component.m_237113_("Idle " + fmtFloat1(v) + "\u00c2\u00b0");
	}

	private Component limbIdleSpeedLabel() {
		LimbPartState st = getLimbState(limbPart);
		float v = st != null ? st.idleSpeed : 0.40f;
		// Non-positive or NaN speeds are shown as the default, the same rule cycleSpeed applies.
		if (v <= 0.0f || Float.isNaN(v)) {
			v = 0.40f;
		}
		return Component.m_237113_("IdleSp " + fmtFloat2(v));
	}

	private Component limbWalkSpeedLabel() {
		LimbPartState st = getLimbState(limbPart);
		float v = st != null ? st.walkSpeed : 0.60f;
		if (v <= 0.0f || Float.isNaN(v)) {
			v = 0.60f;
		}
		return Component.m_237113_("WalkSp " + fmtFloat2(v));
	}

	// Snaps to the nearest preset step, then moves one step up or down (wrapping around).
	private static float cycleSpeed(float current, float def, boolean down) {
		// Example: 0.45 snaps to 0.4, then goes up to 0.6 or down to 0.3. At the ends it wraps, so
		// 3.0 up gives 0.1 and 0.1 down gives 3.0.
		float[] steps = {0.1f, 0.2f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f, 1.2f, 1.5f, 2.0f, 3.0f};
		float v = current;
		// NaN or non-positive speeds start from the default, matching what the speed labels
		// display.
		if (Float.isNaN(v) || v <= 0.0f) {
			v = def;
		}
		int idx = 0;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < steps.length; i++) {
			float d = Math.abs(steps[i] - v);
			// Strict < sends an exact tie to the lower step.
			if (d < best) {
				best = d;
				idx = i;
			}
		}
		idx = down ? idx - 1 : idx + 1;
		if (idx < 0) {
			idx = steps.length - 1;
		}
		if (idx >= steps.length) {
			idx = 0;
		}
		return steps[idx];
	}

	private void adjustLimbIdleSpeed() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		// Holding Shift cycles to the next lower step.
		boolean down = Screen.m_96638_();
		st.idleSpeed = cycleSpeed(st.idleSpeed, 0.40f, down);
		setLimbStatus(Component.m_237110_("gui.mob_crafter.uniteditor.preview.status.idle_speed",
				new Object[]{fmtFloat2(st.idleSpeed)}).getString());
		updatePreviewButtonLabels();
	}

	private void adjustLimbWalkSpeed() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		boolean down = Screen.m_96638_();
		st.walkSpeed = cycleSpeed(st.walkSpeed, 0.60f, down);
		setLimbStatus(Component.m_237110_("gui.mob_crafter.uniteditor.preview.status.walk_speed",
				new Object[]{fmtFloat2(st.walkSpeed)}).getString());
		updatePreviewButtonLabels();
	}

	private static String fmtFloat2(float v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private int labelYFor(int fieldY) {
		return labelYFor(fieldY, 0);
	}

	private int labelYFor(int fieldY, int extraGap) {
		// A negative extraGap counts as 0, so the label never moves down toward the field.
		return fieldY - f_96547_.f_92710_ - 1 - Math.max(0, extraGap);
	}

	private UnitData getSelectedUnit() {
		if (units != null && !units.isEmpty()) {
			if (selectedIndex >= 0 && selectedIndex < units.size()) {
				return units.get(selectedIndex);
			}
			return null;
		}
		return null;
	}

	private void selectPrevious() {
		if (units != null && !units.isEmpty()) {
			// Adding size before the modulo keeps the result non-negative. With 3 units, 0 goes to
			// 2, and an unset -1 goes to 1.
			selectedIndex = (selectedIndex - 1 + units.size()) % units.size();
			syncFromSelectedUnit();
		}
	}

	private void selectNext() {
		if (units != null && !units.isEmpty()) {
			// From the unset index -1 this lands on 0.
			selectedIndex = (selectedIndex + 1) % units.size();
			syncFromSelectedUnit();
		}
	}

	private void switchTab(Tab tab) {
		currentTab = tab;
		// Leaving the preview ends any drag, so a rotate or pan started there doesn't carry over
		// to another tab.
		if (tab != Tab.PREVIEW) {
			draggingRotate = false;
			draggingPan = false;
		}
		updateTabVisibility();
		updatePreviewButtonLabels();
		// The clock reset and data request happen only on entering the preview, after visibility
		// and labels are updated.
		if (tab == Tab.PREVIEW) {
			resetPreviewAnimClock();
			maybeRequestSelectedUnitData(false, true);
		}
	}

	// Requests the selected unit's data from the server; automatic requests happen at most once
	// and no more often than once per second.
	private void maybeRequestSelectedUnitData(boolean force, boolean auto) {
		UnitData d = getSelectedUnit();
		if (d != null && d.id != null && !d.id.isEmpty()) {
			boolean hasBlocks = d.blocks != null && !d.blocks.isEmpty();
			boolean hasLimbs = d.limbs != null;
			// Once the unit has blocks and a non-null limbs list, nothing is requested. An empty
			// limbs list counts as present. Clearing the once-flag here lets a later automatic
			// request fire again if the data goes missing.
			if (!force && hasBlocks && hasLimbs) {
				previewAutoReloadedOnce = false;
				return;
			}
			long now = System.currentTimeMillis();
			// Only automatic calls are limited. A manual or forced call always sends, but it still
			// stamps the time below, so the next automatic request waits a full second after it.
			if (auto) {
				if (previewAutoReloadedOnce) {
					return;
				}
				if (now - previewLastDataRequestMs < 1000L) {
					return;
				}
				// The flag is set before sending, so a request that never gets an answer still
				// blocks further automatic attempts until complete data arrives or a reload clears
				// the flag.
				previewAutoReloadedOnce = true;
			}
			previewLastDataRequestMs = now;
			// A call can be both forced and automatic. The limits above then still apply, and only
			// the request kind changes.
			if (force) {
				UnitEditorClient.forceRequestServerUnitData(d.id);
			} else {
				UnitEditorClient.requestUnitDataFromServer(d.id);
			}
			return;
		}
	}

	/**
	 * Sets f_93624_ on each widget from the current tab. Fields without a null check are assumed
	 * to exist before this runs, so it must only be called after they are created.
	 */
	private void updateTabVisibility() {
		boolean basic = currentTab == Tab.BASIC;
		boolean ai = currentTab == Tab.AI_MOVE;
		boolean atk = currentTab == Tab.ATTACK;
		boolean preview = currentTab == Tab.PREVIEW;
		displayNameField.f_93624_ = basic;
		factionField.f_93624_ = basic;
		if (factionDropdownButton != null) {
			factionDropdownButton.f_93624_ = basic;
		}
		// Leaving the Basic tab closes the dropdown, so it is closed again when the user comes
		// back rather than reappearing open.
		if (!basic && factionDropdownOpen) {
			factionDropdownOpen = false;
		}
		behaviorField.f_93624_ = basic;
		if (behaviorDropdownButton != null) {
			behaviorDropdownButton.f_93624_ = basic;
		}
		if (!basic && behaviorDropdownOpen) {
			behaviorDropdownOpen = false;
		}
		summonLimitField.f_93624_ = basic;
		cooldownTicksField.f_93624_ = basic;
		scaleField.f_93624_ = basic;
		maxHealthField.f_93624_ = basic;
		movementTypeButton.f_93624_ = basic;
		mainArmButton.f_93624_ = basic;
		emitsLightButton.f_93624_ = basic;
		if (renderLightweightButton != null) {
			renderLightweightButton.f_93624_ = basic;
		}
		sharedButton.f_93624_ = basic;
		publicEditableButton.f_93624_ = basic;
		// Preset buttons get both f_93624_ and f_93623_, and only while Basic is active and their
		// dropdown is open. Other widgets only get f_93624_.
		if (!factionPresetButtons.isEmpty()) {
			boolean show = basic && factionDropdownOpen;
			for (Button b : factionPresetButtons) {
				if (b == null) {
					continue;
				}
				b.f_93624_ = show;
				b.f_93623_ = show;
			}
		}
		if (!behaviorPresetButtons.isEmpty()) {
			boolean show = basic && behaviorDropdownOpen;
			for (Button b : behaviorPresetButtons) {
				if (b == null) {
					continue;
				}
				b.f_93624_ = show;
				b.f_93623_ = show;
			}
		}
		movementSpeedField.f_93624_ = ai;
		knockbackStrengthField.f_93624_ = ai;
		frontYawField.f_93624_ = ai;
		knockbackOnHitButton.f_93624_ = ai;
		if (mountSeatCountField != null) {
			mountSeatCountField.f_93624_ = ai;
		}
		if (mountEnabledButton != null) {
			mountEnabledButton.f_93624_ = ai;
		}
		if (mountAllowFloatButton != null) {
			mountAllowFloatButton.f_93624_ = ai;
		}
		if (mountCombatAllowedButton != null) {
			mountCombatAllowedButton.f_93624_ = ai;
		}
		meleeEnabledButton.f_93624_ = atk;
		meleeRangeField.f_93624_ = atk;
		meleeDamageField.f_93624_ = atk;
		meleeCooldownField.f_93624_ = atk;
		rangedEnabledButton.f_93624_ = atk;
		rangedRangeField.f_93624_ = atk;
		projectileDamageField.f_93624_ = atk;
		rangedCooldownField.f_93624_ = atk;
		projectileSpeedField.f_93624_ = atk;
		projectileSizeField.f_93624_ = atk;
		projectileSpinYawField.f_93624_ = atk;
		projectileSpinPitchField.f_93624_ = atk;
		projectileSpinRollField.f_93624_ = atk;
		projectileCategoryButton.f_93624_ = atk;
		projectileSelectButton.f_93624_ = atk;
		// Both projectile dropdowns close when leaving the Attack tab, so the list widgets below
		// are hidden on every other tab.
		if (!atk) {
			projectileCategoryDropdownOpen = false;
			projectileOptionDropdownOpen = false;
		}
		if (projectileCategoryListWidget != null) {
			projectileCategoryListWidget.setDropdownVisible(atk && projectileCategoryDropdownOpen);
		}
		if (projectileOptionListWidget != null) {
			projectileOptionListWidget.setDropdownVisible(atk && projectileOptionDropdownOpen);
		}
		if (projectileFireModeButton != null) {
			projectileFireModeButton.f_93624_ = atk;
		}
		if (projectileSpreadCountField != null) {
			projectileSpreadCountField.f_93624_ = atk;
		}
		if (projectileShootSoundField != null) {
			projectileShootSoundField.f_93624_ = atk;
		}
		if (projectileShootSoundPrevButton != null) {
			projectileShootSoundPrevButton.f_93624_ = atk;
		}
		if (projectileShootSoundCycleButton != null) {
			projectileShootSoundCycleButton.f_93624_ = atk;
		}
		if (projectileShootSoundVolumeField != null) {
			projectileShootSoundVolumeField.f_93624_ = atk;
		}
		if (projectileShootSoundPitchField != null) {
			projectileShootSoundPitchField.f_93624_ = atk;
		}
		if (projectileShootSoundTestButton != null) {
			projectileShootSoundTestButton.f_93624_ = atk;
		}
		if (impactEffectsExtraCostField != null) {
			impactEffectsExtraCostField.f_93624_ = atk;
		}
		for (int i = 0; i < IMPACT_EFFECT_SLOTS; i++) {
			if (impactTypeButtons[i] != null) {
				impactTypeButtons[i].f_93624_ = atk;
			}
			if (impactChanceFields[i] != null) {
				impactChanceFields[i].f_93624_ = atk;
			}
			if (impactRadiusFields[i] != null) {
				impactRadiusFields[i].f_93624_ = atk;
			}
			if (impactPotionIdFields[i] != null) {
				impactPotionIdFields[i].f_93624_ = atk;
			}
			if (impactPotionPickPrevButtons[i] != null) {
				impactPotionPickPrevButtons[i].f_93624_ = atk;
			}
			if (impactPotionPickButtons[i] != null) {
				impactPotionPickButtons[i].f_93624_ = atk;
			}
			if (impactPotionDurationFields[i] != null) {
				impactPotionDurationFields[i].f_93624_ = atk;
			}
			if (impactPotionAmplifierFields[i] != null) {
				impactPotionAmplifierFields[i].f_93624_ = atk;
			}
			if (impactExplosionPowerFields[i] != null) {
				impactExplosionPowerFields[i].f_93624_ = atk;
			}
			if (impactExplosionBreakButtons[i] != null) {
				impactExplosionBreakButtons[i].f_93624_ = atk;
			}
			if (impactExplosionFireButtons[i] != null) {
				impactExplosionFireButtons[i].f_93624_ = atk;
			}
		}
		// The scroll limit is only recomputed while Attack is shown. applyAttackScroll runs on
		// every tab and gets the flag.
		if (atk) {
			recomputeAttackScrollMax();
		}
		applyAttackScroll(atk);
		if (previewResetViewButton != null) {
			previewResetViewButton.f_93624_ = preview;
		}
		if (previewReloadDataButton != null) {
			previewReloadDataButton.f_93624_ = preview;
		}
		if (limbEditToggleButton != null) {
			limbEditToggleButton.f_93624_ = preview;
		}
		if (limbPartButton != null) {
			limbPartButton.f_93624_ = preview;
		}
		if (limbModeButton != null) {
			limbModeButton.f_93624_ = preview;
		}
		if (limbConnCapButton != null) {
			limbConnCapButton.f_93624_ = preview;
		}
		if (limbConnButton != null) {
			limbConnButton.f_93624_ = preview;
		}
		if (limbAxisButton != null) {
			limbAxisButton.f_93624_ = preview;
		}
		if (limbWalkSwingButton != null) {
			limbWalkSwingButton.f_93624_ = preview;
		}
		if (limbIdleSwingButton != null) {
			limbIdleSwingButton.f_93624_ = preview;
		}
		if (limbIdleSpeedButton != null) {
			limbIdleSpeedButton.f_93624_ = preview;
		}
		if (limbWalkSpeedButton != null) {
			limbWalkSpeedButton.f_93624_ = preview;
		}
		if (limbMirrorButton != null) {
			limbMirrorButton.f_93624_ = preview;
		}
		if (limbClearButton != null) {
			limbClearButton.f_93624_ = preview;
		}
		if (limbSaveButton != null) {
			limbSaveButton.f_93624_ = preview;
		}
		if (previewOverlayLaunchButton != null) {
			previewOverlayLaunchButton.f_93624_ = preview;
		}
		if (previewOverlaySeatsButton != null) {
			previewOverlaySeatsButton.f_93624_ = preview;
		}
		// Off the Preview tab the launch and seat widgets are all hidden. On Preview this method
		// never shows them itself; updatePreviewOverlayWidgetVisibility decides which overlay is
		// visible.
		if (!preview) {
			if (previewLaunchXField != null) previewLaunchXField.f_93624_ = false;
			if (previewLaunchYField != null) previewLaunchYField.f_93624_ = false;
			if (previewLaunchZField != null) previewLaunchZField.f_93624_ = false;
			if (previewLaunchSaveButton != null) previewLaunchSaveButton.f_93624_ = false;
			if (previewLaunchResetButton != null) previewLaunchResetButton.f_93624_ = false;

			if (previewSeatPrevButton != null) previewSeatPrevButton.f_93624_ = false;
			if (previewSeatNextButton != null) previewSeatNextButton.f_93624_ = false;
			if (previewSeatXField != null) previewSeatXField.f_93624_ = false;
			if (previewSeatYField != null) previewSeatYField.f_93624_ = false;
			if (previewSeatZField != null) previewSeatZField.f_93624_ = false;
			if (previewSeatYawField != null) previewSeatYawField.f_93624_ = false;
			if (previewSeatAddButton != null) previewSeatAddButton.f_93624_ = false;
			if (previewSeatRemoveButton != null) previewSeatRemoveButton.f_93624_ = false;
			if (previewSeatsSaveButton != null) previewSeatsSaveButton.f_93624_ = false;
			if (previewSeatsResetButton != null) previewSeatsResetButton.f_93624_ = false;
		} else {
			updatePreviewOverlayWidgetVisibility();
		}
	}

	/**
	 * After trimming and upper-casing, only the exact text "Y" or "Z" picks those branches. Null,
	 * empty or any other text, such as "YAW", uses the last branch. normalizeAxisChar instead
	 * looks only at the first character.
	 */
	private static void mulPoseAxisDegrees(PoseStack poseStack, String axis, float degrees) {
		String a = axis == null ? "X" : axis.trim().toUpperCase();
		if ("Y".equals(a)) {
			poseStack.m_252781_(Axis.f_252436_.m_252977_(degrees));
		} else if ("Z".equals(a)) {
			poseStack.m_252781_(Axis.f_252403_.m_252977_(degrees));
		} else {
			poseStack.m_252781_(Axis.f_252529_.m_252977_(degrees));
		}
	}

	/**
	 * Looks only at the first character after trimming and upper-casing. For example, "yaw" gives
	 * 'Y', while null, blank or "Q" give 'X'. The result is always 'X', 'Y' or 'Z'.
	 */
	private static char normalizeAxisChar(String axis) {
		if (axis == null) {
			return 'X';
		}
		String a = axis.trim().toUpperCase();
		if (a.isEmpty()) {
			return 'X';
		}
		char c = a.charAt(0);
		if (c != 'Y' && c != 'Z') {
			return 'X';
		}
		return c;
	}

	// Picks the axis other than the rotation axis along which the part's blocks extend the most.
	private static char chooseSideAxisForBookFlap(LimbPartState st) {
		if (st != null && st.blocks != null && !st.blocks.isEmpty()) {
			char rot = normalizeAxisChar(st.axis);
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int minZ = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;
			int maxZ = Integer.MIN_VALUE;
			for (RelPosKey p : st.blocks) {
				if (p == null) {
					continue;
				}
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				minZ = Math.min(minZ, p.z);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
				maxZ = Math.max(maxZ, p.z);
			}
			// If every entry was null, the minimum stays at MAX_VALUE. The range is then forced to
			// 0, because maxX - minX would overflow to -1.
			int rangeX = minX == Integer.MAX_VALUE ? 0 : maxX - minX;
			int rangeY = minY == Integer.MAX_VALUE ? 0 : maxY - minY;
			int rangeZ = minZ == Integer.MAX_VALUE ? 0 : maxZ - minZ;
			int bestRange = -1;
			char best = 'X';
			// The strict comparison breaks ties in X, Y, Z order. For example, with rotation axis
			// Y and blocks spanning 0..2 on both X and Z, the result is X. If every range is 0,
			// the result is the first axis after the rotation axis in that order.
			if (rot != 'X' && rangeX > bestRange) {
				bestRange = rangeX;
				best = 'X';
			}
			if (rot != 'Y' && rangeY > bestRange) {
				bestRange = rangeY;
				best = 'Y';
			}
			if (rot != 'Z' && rangeZ > bestRange) {
				bestRange = rangeZ;
				best = 'Z';
			}
			if (bestRange < 0) {
				if (rot != 'X') {
					return 'X';
				}
				if (rot != 'Z') {
					return 'Z';
				}
				return 'Y';
			}
			return best;
		}
		return 'X';
	}

	private static float computePreviewLimbAngleDeg(LimbPartState st, float t, float phaseRad) {
		if (st == null) {
			return 0.0F;
		}
		// A speed of zero or below falls back to 0.4 for idle and 0.6 for walk. The idle phase
		// then advances 0.1 * 0.4 = 0.04 per unit of t, and the walk phase 0.15 * 0.6 = 0.09.
		float idleSpeed = st.idleSpeed <= 0.0F ? 0.4F : st.idleSpeed;
		float walkSpeed = st.walkSpeed <= 0.0F ? 0.6F : st.walkSpeed;
		// The idle swing is scaled fully only when alwaysAnimate is set, and by 0.35 otherwise.
		// The walk swing is always scaled by 0.6. For example, idleSwingDeg 10 without
		// alwaysAnimate and walkSwingDeg 20 give factors of 3.5 and 12. The two terms are added
		// with no clamp.
		float idleWeight = st.alwaysAnimate ? 1.0F : 0.35F;
		float walkWeight = 0.6F;
		float idle = Mth.m_14031_(t * 0.1F * idleSpeed + phaseRad) * (st.idleSwingDeg * idleWeight);
		float walk = Mth.m_14031_(t * 0.15F * walkSpeed + phaseRad) * (st.walkSwingDeg * walkWeight);
		return idle + walk;
	}

	/**
	 * Always sends a forced request and sets limbStateForceReload. It also clears the once-flag so
	 * automatic requests can fire again, and stamps the time so none follows within a second.
	 * Without a selected unit id it only reports a status.
	 */
	private void reloadSelectedUnitData() {
		UnitData d = getSelectedUnit();
		if (d != null && d.id != null && !d.id.isEmpty()) {
			limbStateForceReload = true;
			previewAutoReloadedOnce = false;
			previewLastDataRequestMs = System.currentTimeMillis();
			UnitEditorClient.forceRequestServerUnitData(d.id);
			setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.reload_requested").getString());
			return;
		}
		setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.no_unit").getString());
	}

	private void toggleMovementType() {
		// The comparison ignores case. Any value other than "ground", including unknown ones,
		// switches to "ground".
		if ("ground".equalsIgnoreCase(movementType)) {
			movementType = "float";
		} else {
			movementType = "ground";
		}
		if (movementTypeButton != null) {
			movementTypeButton.m_93666_(movementTypeLabel());
		}
	}

	private void toggleMeleeEnabled() {
		meleeEnabled = !meleeEnabled;
		if (meleeEnabledButton != null) {
			meleeEnabledButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.melee_prefix", "Melee:", meleeEnabled));
		}
	}

	private void toggleRangedEnabled() {
		rangedEnabled = !rangedEnabled;
		if (rangedEnabledButton != null) {
			rangedEnabledButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.ranged_prefix", "Ranged:", rangedEnabled));
		}
	}

	private void toggleKnockbackOnHit() {
		knockbackOnHit = !knockbackOnHit;
		if (knockbackOnHitButton != null) {
			knockbackOnHitButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.knockback_prefix", "Knockback:", knockbackOnHit));
		}
	}

	/**
	 * The mount toggles refresh every toggle label through updateToggleButtonLabels, not just
	 * their own button.
	 */
	private void toggleMountEnabled() {
		mountEnabled = !mountEnabled;
		updateToggleButtonLabels();
	}

	private void toggleMountAllowFloat() {
		mountAllowFloat = !mountAllowFloat;
		updateToggleButtonLabels();
	}

	private void toggleMountCombatAllowed() {
		mountCombatAllowed = !mountCombatAllowed;
		updateToggleButtonLabels();
	}

	private void toggleEmitsLight() {
		emitsLight = !emitsLight;
		if (emitsLightButton != null) {
			emitsLightButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.light_prefix", "Emits light:", emitsLight));
		}
	}

	private void toggleRenderLightweight() {
		renderLightweight = !renderLightweight;
		if (renderLightweightButton != null) {
			renderLightweightButton.m_93666_(toggleLabel("gui.mob_crafter.uniteditor.render_lightweight_prefix", "Lightweight render:", renderLightweight));
		}
	}

	// Public editing is only possible while the unit is shared.
	private void toggleShared() {
		shared = !shared;
		if (!shared) {
			publicEditable = false;
		}
		updateToggleButtonLabels();
	}

	private void togglePublicEditable() {
		// While the unit is not shared, pressing this forces publicEditable to false instead of
		// flipping it.
		if (!shared) {
			publicEditable = false;
		} else {
			publicEditable = !publicEditable;
		}
		updateToggleButtonLabels();
	}

    // ==================== Button-Labels ====================
    private void updateToggleButtonLabels() {
        // Each button is null-checked because this may run before the buttons are created.
        if (movementTypeButton != null) movementTypeButton.m_93666_(movementTypeLabel());
        if (mainArmButton != null) mainArmButton.m_93666_(mainArmLabel());
        if (meleeEnabledButton != null) meleeEnabledButton.m_93666_(
                toggleLabel("gui.mob_crafter.uniteditor.melee_prefix", "Melee:", meleeEnabled));
        if (rangedEnabledButton != null) rangedEnabledButton.m_93666_(
                toggleLabel("gui.mob_crafter.uniteditor.ranged_prefix", "Ranged:", rangedEnabled));
        if (knockbackOnHitButton != null) knockbackOnHitButton.m_93666_(
                toggleLabel("gui.mob_crafter.uniteditor.knockback_prefix", "Knockback:", knockbackOnHit));
        if (mountEnabledButton != null) mountEnabledButton.m_93666_(
                toggleLabel("gui.mob_crafter.uniteditor.mount_prefix", "Mount:", mountEnabled));
        if (mountAllowFloatButton != null) mountAllowFloatButton.m_93666_(
                toggleLabel("gui.mob_crafter.uniteditor.mount_allow_float_prefix", "Allow float mount:", mountAllowFloat));
        if (mountCombatAllowedButton != null) mountCombatAllowedButton.m_93666_(
                toggleLabel("gui.mob_crafter.uniteditor.mount_combat_prefix", "Combat while mounted:", mountCombatAllowed));
        if (emitsLightButton != null) emitsLightButton.m_93666_(
                toggleLabel("gui.mob_crafter.uniteditor.light_prefix", "Emits light:", emitsLight));

        if (renderLightweightButton != null) renderLightweightButton.m_93666_(
            toggleLabel("gui.mob_crafter.uniteditor.render_lightweight_prefix", "Lightweight render:", renderLightweight));
        if (sharedButton != null) sharedButton.m_93666_(
                toggleLabel("gui.mob_crafter.uniteditor.shared_prefix", "Shared:", shared));
        if (publicEditableButton != null) publicEditableButton.m_93666_(publicEditLabel());
        if (projectileFireModeButton != null) projectileFireModeButton.m_93666_(fireModeLabel());
    }

    /**
     * Null, blank and unrecognized values all map to SINGLE. Matching ignores case and surrounding
     * spaces.
     */
    private static String normalizeFireMode(String s) {
        if (s == null) return "SINGLE";
        String u = s.trim().toUpperCase();
        if (u.isEmpty()) return "SINGLE";
        return switch (u) {
            case "SINGLE" -> "SINGLE";
            case "BURST" -> "BURST";
            case "SPREAD" -> "SPREAD";
            case "ARC" -> "ARC";
            case "RAIN" -> "RAIN";
            case "CIRCLE" -> "CIRCLE";
            default -> "SINGLE";
        };
    }

    /**
     * Null, blank and unrecognized values all map to "right". Matching ignores case and
     * surrounding spaces.
     */
    private static String normalizeMainArm(String raw) {
        if (raw == null) return "right";
        String s = raw.trim();
        if (s.isEmpty()) return "right";
        s = s.toLowerCase(Locale.ROOT);
        if ("left".equals(s)) return "left";
        if ("both".equals(s)) return "both";
        return "right";
    }

    private Component mainArmLabel() {
        String v = normalizeMainArm(mainArm);
        return Component.m_237110_(
            "gui.mob_crafter.uniteditor.main_arm_value",
            new Object[]{trOrEn("gui.mob_crafter.uniteditor.label_main_arm", "Main arm"),
            Component.m_237115_("gui.mob_crafter.uniteditor.main_arm." + v)}
        );
    }

    private void toggleMainArm() {
        String cur = normalizeMainArm(mainArm);
        // Cycles right, left, both, then back to right. An unknown value is normalized to right
        // first and so moves to left.
        String next = switch (cur) {
            case "right" -> "left";
            case "left" -> "both";
            default -> "right";
        };
        this.mainArm = next;
        updateToggleButtonLabels();
    }

    private Component fireModeLabel() {
        String mode = normalizeFireMode(projectileFireMode);
        String prefix = trOrEn("gui.mob_crafter.uniteditor.projectile_fire_mode_prefix", "Fire mode:").getString();
        return Component.m_237113_(prefix + " " + mode);
    }

    private void cycleProjectileFireMode() {
        String cur = normalizeFireMode(projectileFireMode);
        // Cycles SINGLE, BURST, SPREAD, ARC, RAIN, CIRCLE and then wraps to SINGLE. An
        // unrecognized mode is normalized to SINGLE first and so moves to BURST.
        this.projectileFireMode = switch (cur) {
            case "SINGLE" -> "BURST";
            case "BURST" -> "SPREAD";
            case "SPREAD" -> "ARC";
            case "ARC" -> "RAIN";
            case "RAIN" -> "CIRCLE";
            default -> "SINGLE";
        };
        updateToggleButtonLabels();
    }

    private void cycleProjectileShootSound(boolean reverse) {
        if (projectileShootSoundField == null) return;
        String cur = normalizeMinecraftDefaultId(projectileShootSoundField.m_94155_());
        List<String> presets = getProjectileShootSoundPresetOptions();
        int idx = presets.indexOf(cur);
        // An id that is not a preset counts as the first preset, so a forward step lands on preset
        // 1.
        if (idx < 0) idx = 0;
        int n = presets.size();
        int next = reverse ? (idx - 1) : (idx + 1);
        // Double modulo keeps the index in 0..n-1 when stepping back from 0. Example: n = 5 and
        // next = -1 gives ((-1 % 5) + 5) % 5 = 4.
        next = ((next % n) + n) % n;
        projectileShootSoundField.m_94144_(compactIdForField(presets.get(next)));
    }

    private void testPlayProjectileShootSound() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        if (projectileShootSoundField == null) return;

        String raw = projectileShootSoundField.m_94155_();
        String id = normalizeMinecraftDefaultId(raw);
        // An empty id only sets a message and plays nothing.
        if (id == null || id.isEmpty()) {
            message = trOrEn("gui.mob_crafter.uniteditor.msg_sound_test_empty", "No sound ID.").getString();
            return;
        }

        ResourceLocation key;
        // A malformed id is reported as invalid instead of letting the exception escape.
        try {
            key = new ResourceLocation(id);
        } catch (Exception ignored) {
            message = trOrEn("gui.mob_crafter.uniteditor.msg_sound_test_invalid", "Invalid sound ID.").getString();
            return;
        }
        // The registry is checked first, so an unknown id only sets the not-found message and
        // plays nothing.
        if (!BuiltInRegistries.f_256894_.m_7804_(key)) {
            message = Component.m_237110_("gui.mob_crafter.uniteditor.msg_sound_test_not_found", new Object[]{key.toString()}).getString();
            return;
        }
        SoundEvent se = BuiltInRegistries.f_256894_.m_7745_(key);
        float vol = 1.0f;
        float pit = 1.0f;
        if (projectileShootSoundVolumeField != null) vol = parseFloatOr(vol, projectileShootSoundVolumeField.m_94155_());
        if (projectileShootSoundPitchField != null) pit = parseFloatOr(pit, projectileShootSoundPitchField.m_94155_());
        // Non-finite values, including NaN and infinity, fall back to 1.0 before clamping, so an
        // infinite volume becomes 1.0 and not 4.0.
        if (!Float.isFinite(vol)) vol = 1.0f;
        if (!Float.isFinite(pit)) pit = 1.0f;
        // Volume is clamped to 0..4 and pitch to 0.1..2.
        vol = Mth.m_14036_(vol, 0.0f, 4.0f);
        pit = Mth.m_14036_(pit, 0.1f, 2.0f);

        // Nur clientseitig abgespielt
        mc.f_91074_.m_5496_(se, vol, pit);
        message = Component.m_237110_("gui.mob_crafter.uniteditor.msg_sound_test_play", new Object[]{key.toString()}).getString();
    }

    private Component onOff(boolean value) {
        return Component.m_237115_(value ? "gui.mob_crafter.common.on" : "gui.mob_crafter.common.off");
    }

    private Component toggleLabel(String prefixKey, String fallback, boolean enabled) {
        return Component.m_237110_("gui.mob_crafter.uniteditor.toggle_with_state",
                new Object[]{trOrEn(prefixKey, fallback), onOff(enabled)});
    }

    private Component movementTypeLabel() {
        return Component.m_237110_("gui.mob_crafter.uniteditor.movement_with_value",
                new Object[]{trOrEn("gui.mob_crafter.uniteditor.movement_prefix", "Movement:"),
                Component.m_237113_(movementType)});
    }

    private Component publicEditLabel() {
        // The label shows "on" only when sharing is also on. The stored publicEditable flag itself
        // is left unchanged.
        boolean effective = shared && publicEditable;
        return Component.m_237110_("gui.mob_crafter.uniteditor.toggle_with_state",
                new Object[]{trOrEn("gui.mob_crafter.uniteditor.public_edit_prefix", "Public edit:"), onOff(effective)});
    }

    private void resetPreviewView() {
        previewYawDeg = 25f;
        previewPitchDeg = 18f;
        previewZoom = 1.0f;
        previewPanX = 0;
        previewPanY = 0;
    }

    private void toggleLimbEdit() {
        limbEditEnabled = !limbEditEnabled;
        updatePreviewButtonLabels();
    }

    private void cycleLimbPart() {
        LimbPart[] vals = LimbPart.values();
        int i = limbPart.ordinal();
        // Wraps from BREATH back to LEFT_ARM.
        i = (i + 1) % vals.length;
        limbPart = vals[i];
        // Leere Parts (weder Pivot noch Bloecke) erhalten sinnvolle Standardwerte.
        var st = getLimbState(limbPart);
        applyDefaultBehaviorForPartIfEmpty(limbPart, st);
        updatePreviewButtonLabels();
    }

    private static void applyDefaultBehaviorForPartIfEmpty(LimbPart part, LimbPartState st) {
        if (st == null) return;
        // A part counts as empty only with no pivot and no blocks. Any part holding data keeps its
        // user values.
        boolean empty = !st.hasPivot && st.blocks.isEmpty();
        if (!empty) return;
        if (part == LimbPart.WINGS) {
            st.alwaysAnimate = true;
            st.idleSpeed = 1.2f;
            st.walkSpeed = 1.2f;
            // Flügel schwingen standardmäßig um Z.
            st.idleSwingDeg = 8f;
            st.walkSwingDeg = 20f;
            st.axis = "Z";
        } else if (part == LimbPart.TAIL) {
            st.alwaysAnimate = true;
            st.idleSpeed = 0.6f;
            st.walkSpeed = 0.6f;
            st.idleSwingDeg = 6f;
            st.walkSwingDeg = 12f;
            // Schwanz standardmäßig um die Y-Achse.
            st.axis = "Y";
        } else if (part == LimbPart.BREATH) {
            st.alwaysAnimate = true;
            st.idleSpeed = 0.6f;
            st.walkSpeed = 0.6f;
            st.idleSwingDeg = 8f;
            st.walkSwingDeg = 12f;
            // Atem standardmäßig um die Y-Achse.
            st.axis = "Y";
        } else {
            st.alwaysAnimate = false;
            st.idleSpeed = 0.4f;
            st.walkSpeed = 0.6f;
        }
    }

    private void toggleLimbMode() {
        this.limbMode = switch (limbMode) {
            case ADD -> LimbMode.REMOVE;
            case REMOVE -> LimbMode.PIVOT;
            case PIVOT -> LimbMode.ADD;
        };
        updatePreviewButtonLabels();
    }

    private LimbPartState getLimbState(LimbPart part) {
        if (part == LimbPart.LEFT_ARM) return limbLeftArm;
        if (part == LimbPart.RIGHT_ARM) return limbRightArm;
        if (part == LimbPart.LEFT_LEG) return limbLeftLeg;
        if (part == LimbPart.RIGHT_LEG) return limbRightLeg;
        if (part == LimbPart.WINGS) return limbWings;
        if (part == LimbPart.TAIL) return limbTail;
        return limbBreath;
    }

    private void clearSelectedLimb() {
        LimbPartState st = getLimbState(limbPart);
        st.clear();
        // Nach dem Löschen die Standardwerte des Parts wiederherstellen
        // (z.B. always_animate für prozedurale Parts).
        applyDefaultBehaviorForPartIfEmpty(limbPart, st);
        setLimbStatus(Component.m_237110_(
            "gui.mob_crafter.uniteditor.preview.status.cleared",
            new Object[]{limbPart.name()}
        ).getString());
        updatePreviewButtonLabels();
    }

    private void mirrorSelectedLimbToRight() {
        // Either side of a pair being selected always copies left onto right.
        if (limbPart == LimbPart.LEFT_ARM || limbPart == LimbPart.RIGHT_ARM) {
            mirrorPart(limbLeftArm, limbRightArm);
            setLimbStatus(Component.m_237110_(
                "gui.mob_crafter.uniteditor.preview.status.mirrored",
                new Object[]{"LEFT_ARM", "RIGHT_ARM"}
            ).getString());
        } else if (limbPart == LimbPart.LEFT_LEG || limbPart == LimbPart.RIGHT_LEG) {
            mirrorPart(limbLeftLeg, limbRightLeg);
            setLimbStatus(Component.m_237110_(
                "gui.mob_crafter.uniteditor.preview.status.mirrored",
                new Object[]{"LEFT_LEG", "RIGHT_LEG"}
            ).getString());
        } else {
            setLimbStatus(Component.m_237110_(
                "gui.mob_crafter.uniteditor.preview.status.mirror_unavailable",
                new Object[]{limbPart.name()}
            ).getString());
        }
        updatePreviewButtonLabels();
    }

    private void mirrorPart(LimbPartState src, LimbPartState dst) {
        // Mirroring needs both a pivot and at least one block. Otherwise the target is cleared,
        // not left as it was.
        if (src == null || !src.hasPivot || src.blocks.isEmpty()) {
            // Mirroring needs a pivot and blocks; otherwise the target is cleared.
            dst.clear();
            return;
        }
        dst.hasPivot = true;
        // Mirrors across the X plane by negating x only. Example: pivot (3, 2, -1) becomes (-3, 2,
        // -1).
        dst.pivotX = -src.pivotX;
        dst.pivotY = src.pivotY;
        dst.pivotZ = src.pivotZ;
        dst.axis = (src.axis == null ? "X" : src.axis);
        // Only pivot, axis and swing angles are copied. alwaysAnimate and both speeds on the
        // target keep their values.
        dst.walkSwingDeg = src.walkSwingDeg;
        dst.idleSwingDeg = src.idleSwingDeg;

        // Both sets are cleared and filled together so relBlockKeys stays in step with blocks.
        dst.blocks.clear();
        dst.relBlockKeys.clear();
        for (RelPosKey p : src.blocks) {
            RelPosKey m = new RelPosKey(-p.x, p.y, p.z);
            dst.blocks.add(m);
            // The packed key is built from the mirrored coordinates, matching the entry just added
            // to blocks.
            dst.relBlockKeys.add(BlockPos.m_121882_(m.x, m.y, m.z));
        }
    }

    private void saveLimbsToServer() {
        UnitData d = getSelectedUnit();
        if (d == null) {
            setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.no_unit").getString());
            return;
        }
        var set = buildLimbSetForSave(d);
        LOGGER.info("[MC_LIMB] saveLimbsToServer: unitId={} set={}", d != null ? d.id : "null", set != null ? "non-null" : "null(Fix1-guard)");
        // With no set, nothing is sent, but the unit still counts as loaded and the "saved" status
        // is still shown.
        if (set == null) {
            // Kein Limb-Set zum Speichern: nichts senden, nur den Status setzen.
            limbsEverLoadedForUnit = true;
            setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.saved_limbs").getString());
            return;
        }
        // The set is stored on the client copy of the unit before it is sent, so the client
        // already has the new limbs whichever send path is used.
        d.limbs = set;
        limbsEverLoadedForUnit = true;
        int limbBlockCount = countLimbBlocks(d);
        // Geschaetzte Payloadgroesse; ueber 22000 Bytes wird gestueckelt gesendet.
        int estimatedBytes = 500 + (limbBlockCount * 12);
        LOGGER.info("[MC_LIMB] saveLimbsToServer: blocks={} estimatedBytes={} sendMethod={}", limbBlockCount, estimatedBytes, estimatedBytes > 22000 ? "CHUNKED" : "BINARY");
        if (estimatedBytes > 22000) {
            sendLimbsChunked(d.id, set);
        } else {
            MobCrafterEditorNetwork.CHANNEL.sendToServer(new UnitLimbEditPacket(d.id, set));
        }
        setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.saved_limbs").getString());
    }

    private void sendLimbsChunked(String unitId, UnitLimbSet set) {
        // Chunked-Transfer: als JSON serialisieren, in Bloecke teilen, nacheinander senden.
        try {
            Gson gson = new Gson();
            byte[] jsonBytes = gson.toJson(set).getBytes(StandardCharsets.UTF_8);
            // Only the low 31 bits of the nano clock are kept, so the session id is never
            // negative.
            int sessionId = (int) (System.nanoTime() & 0x7FFF_FFFFL);
            final int CHUNK = 20000;
            // Ceiling division, with at least one chunk even for an empty payload. Example: 45000
            // bytes gives (45000 + 19999) / 20000 = 3 chunks of 20000, 20000 and 5000 bytes.
            int total = Math.max(1, (jsonBytes.length + CHUNK - 1) / CHUNK);
            // Every chunk carries its index, the total count and the shared session id, so the
            // chunks can be matched up and ordered again.
            for (int i = 0; i < total; i++) {
                int start = i * CHUNK;
                int end = Math.min(jsonBytes.length, start + CHUNK);
                byte[] chunk = Arrays.copyOfRange(jsonBytes, start, end);
                MobCrafterEditorNetwork.CHANNEL.sendToServer(
                        new UnitLimbChunkEditPacket(unitId, sessionId, i, total, chunk));
            }
        } catch (Throwable t) {
            // Rueckfall auf das Einzelpaket.
            MobCrafterEditorNetwork.CHANNEL.sendToServer(new UnitLimbEditPacket(unitId, set));
        }
    }

    private void togglePreviewOverlay(PreviewOverlay target) {
        // Picking the overlay that is already open closes it. Picking another one switches to it.
        previewOverlay = (previewOverlay == target) ? PreviewOverlay.NONE : target;
        updatePreviewOverlayWidgetVisibility();
        // Opening the seat editor reloads its fields and makes sure at least one seat exists to
        // edit.
        if (previewOverlay == PreviewOverlay.SEAT_EDITOR) {
            refreshSeatFieldFromSelected();
            if (previewEditSeats.isEmpty()) {
                addSeat();
            }
        }
    }

    private void updatePreviewOverlayWidgetVisibility() {
        boolean launch = previewOverlay == PreviewOverlay.PROJECTILE_ORIGIN;
        boolean seats = previewOverlay == PreviewOverlay.SEAT_EDITOR;
        if (previewLaunchXField != null) previewLaunchXField.f_93624_ = launch;
        if (previewLaunchYField != null) previewLaunchYField.f_93624_ = launch;
        if (previewLaunchZField != null) previewLaunchZField.f_93624_ = launch;
        if (previewLaunchSaveButton != null) previewLaunchSaveButton.f_93624_ = launch;
        if (previewLaunchResetButton != null) previewLaunchResetButton.f_93624_ = launch;

        if (previewSeatPrevButton != null) previewSeatPrevButton.f_93624_ = seats;
        if (previewSeatNextButton != null) previewSeatNextButton.f_93624_ = seats;
        if (previewSeatXField != null) previewSeatXField.f_93624_ = seats;
        if (previewSeatYField != null) previewSeatYField.f_93624_ = seats;
        if (previewSeatZField != null) previewSeatZField.f_93624_ = seats;
        if (previewSeatYawField != null) previewSeatYawField.f_93624_ = seats;
        if (previewSeatAddButton != null) previewSeatAddButton.f_93624_ = seats;
        if (previewSeatRemoveButton != null) previewSeatRemoveButton.f_93624_ = seats;
        if (previewSeatsSaveButton != null) previewSeatsSaveButton.f_93624_ = seats;
        if (previewSeatsResetButton != null) previewSeatsResetButton.f_93624_ = seats;
    }

    private void saveLaunchOffsetToServer() {
        UnitData d = getSelectedUnit();
        if (d == null) return;
        float prevX = d.projectileLaunchOffsetX;
        float prevY = d.projectileLaunchOffsetY;
        float prevZ = d.projectileLaunchOffsetZ;
        // A missing field reads as "0" and the fallback is 0, so a blank offset axis is saved as
        // zero rather than keeping the previous value.
        float ox = parseFloatOr(0f, previewLaunchXField != null ? previewLaunchXField.m_94155_() : "0");
        float oy = parseFloatOr(0f, previewLaunchYField != null ? previewLaunchYField.m_94155_() : "0");
        float oz = parseFloatOr(0f, previewLaunchZField != null ? previewLaunchZField.m_94155_() : "0");
        // Unchanged offset: only report success, skip the packet
        if (Float.compare(prevX, ox) == 0
                && Float.compare(prevY, oy) == 0
                && Float.compare(prevZ, oz) == 0) {
            setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.saved_launch").getString());
            return;
        }
        // The local unit is updated before sending, so the preview shows the new offset without
        // waiting for the server.
        d.projectileLaunchOffsetX = ox;
        d.projectileLaunchOffsetY = oy;
        d.projectileLaunchOffsetZ = oz;
        MobCrafterEditorNetwork.CHANNEL.sendToServer(new UnitProjectileLaunchOffsetEditPacket(d.id, ox, oy, oz));
        setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.saved_launch").getString());
    }

    private void resetLaunchOffset() {
        // If a field is absent, the save below still parses it as "0", so the reset always ends at
        // the origin.
        if (previewLaunchXField != null) previewLaunchXField.m_94144_("0.0");
        if (previewLaunchYField != null) previewLaunchYField.m_94144_("0.0");
        if (previewLaunchZField != null) previewLaunchZField.m_94144_("0.0");
        saveLaunchOffsetToServer();
    }

    private void refreshSeatFieldFromSelected() {
        if (previewEditSeats.isEmpty()) {
            previewSelectedSeatIndex = 0;
        } else {
            // Clamps a stale index into range after the list shrank, e.g. index 5 with 3 seats
            // becomes 2.
            previewSelectedSeatIndex = Mth.m_14045_(previewSelectedSeatIndex, 0, previewEditSeats.size() - 1);
        }
        if (!previewEditSeats.isEmpty()) {
            UnitMountSeatDef s = previewEditSeats.get(previewSelectedSeatIndex);
            if (previewSeatXField != null) previewSeatXField.m_94144_(fmtFloat(s.x));
            if (previewSeatYField != null) previewSeatYField.m_94144_(fmtFloat(s.y));
            if (previewSeatZField != null) previewSeatZField.m_94144_(fmtFloat(s.z));
            if (previewSeatYawField != null) previewSeatYawField.m_94144_(fmtFloat(s.yaw));
        } else {
            if (previewSeatXField != null) previewSeatXField.m_94144_("0.0");
            if (previewSeatYField != null) previewSeatYField.m_94144_("0.0");
            if (previewSeatZField != null) previewSeatZField.m_94144_("0.0");
            if (previewSeatYawField != null) previewSeatYawField.m_94144_("0.0");
        }
    }

    private void flushSeatFieldToSelected() {
        // Nothing to write back when no seat exists or the index is out of range.
        if (previewEditSeats.isEmpty() || previewSelectedSeatIndex < 0 || previewSelectedSeatIndex >= previewEditSeats.size()) return;
        UnitMountSeatDef s = previewEditSeats.get(previewSelectedSeatIndex);
        s.x = parseFloatOr(s.x, previewSeatXField != null ? previewSeatXField.m_94155_() : "0");
        s.y = parseFloatOr(s.y, previewSeatYField != null ? previewSeatYField.m_94155_() : "0");
        s.z = parseFloatOr(s.z, previewSeatZField != null ? previewSeatZField.m_94155_() : "0");
        s.yaw = parseFloatOr(s.yaw, previewSeatYawField != null ? previewSeatYawField.m_94155_() : "0");
    }

    private void navigateSeat(int delta) {
        if (previewEditSeats.isEmpty()) return;
        // Writes the fields into the current seat before the index moves; otherwise edits on that
        // seat would be lost.
        flushSeatFieldToSelected();
        // Clamps instead of wrapping: Prev on the first seat and Next on the last seat do nothing.
        previewSelectedSeatIndex = Mth.m_14045_(previewSelectedSeatIndex + delta, 0, previewEditSeats.size() - 1);
        refreshSeatFieldFromSelected();
    }

    private void addSeat() {
        // At most four seats can be edited.
        if (previewEditSeats.size() >= 4) return;
        // Keeps pending edits on the old seat before selection jumps to the new one.
        flushSeatFieldToSelected();
        // A new seat starts one block up with zero yaw and becomes the selected seat.
        previewEditSeats.add(new UnitMountSeatDef(0f, 1.0f, 0f, 0f));
        previewSelectedSeatIndex = previewEditSeats.size() - 1;
        refreshSeatFieldFromSelected();
    }

    private void removeSeat() {
        if (previewEditSeats.isEmpty()) return;
        // Flushes into the seat being removed, so any field parse happens before the list changes.
        flushSeatFieldToSelected();
        previewEditSeats.remove(previewSelectedSeatIndex);
        // Removing the last entry moves the selection back, e.g. removing index 2 of 3 selects
        // index 1; an empty list selects 0.
        if (previewSelectedSeatIndex >= previewEditSeats.size()) previewSelectedSeatIndex = Math.max(0, previewEditSeats.size() - 1);
        refreshSeatFieldFromSelected();
    }

    private void saveSeatsToServer() {
        UnitData d = getSelectedUnit();
        if (d == null) return;
        flushSeatFieldToSelected();
        // Holds copies of the seats, so later edits on previewEditSeats do not change
        // d.mountSeats.
        List<UnitMountSeatDef> copy = new ArrayList<>();
        for (UnitMountSeatDef s : previewEditSeats) copy.add(new UnitMountSeatDef(s.x, s.y, s.z, s.yaw));
        // Null and empty count as equal, so saving an empty list over a unit with no seats sends
        // nothing.
        if (mountSeatsEq(d.mountSeats, copy)) {
            setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.saved_seats").getString());
            return;
        }
        d.mountSeats = copy;
        // An empty list leaves mountSeatCount at its previous value; only a non-empty list sets
        // the count.
        if (!copy.isEmpty()) {
            d.mountSeatCount = copy.size();
        }
        MobCrafterEditorNetwork.CHANNEL.sendToServer(new UnitMountSeatsEditPacket(d.id, copy));
        setLimbStatus(Component.m_237115_("gui.mob_crafter.uniteditor.preview.status.saved_seats").getString());
    }

    private void resetSeats() {
        // Clears first so the save below sends an empty list, unless the unit already had none.
        previewEditSeats.clear();
        previewSelectedSeatIndex = 0;
        refreshSeatFieldFromSelected();
        saveSeatsToServer();
    }

    private String seatIndexLabel() {
        if (previewEditSeats.isEmpty()) return "0/0";
        // Shown one-based, e.g. "2/3" for the second of three seats.
        return (previewSelectedSeatIndex + 1) + "/" + previewEditSeats.size();
    }

    /**
     * Null and "" compare equal.
     */
    private static boolean stringEq(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        return a.equals(b);
    }

    // Null and empty lists count as equal
    private static boolean impactEffectsEq(List<ProjectileImpactEffectDef> a, List<ProjectileImpactEffectDef> b) {
        if (a == null || a.isEmpty()) a = null;
        if (b == null || b.isEmpty()) b = null;
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        if (a.size() != b.size()) return false;
        // Lists are compared by position, so the same effects in a different order count as a
        // change.
        for (int i = 0; i < a.size(); i++) {
            ProjectileImpactEffectDef x = a.get(i);
            ProjectileImpactEffectDef y = b.get(i);
            if (x == null && y == null) continue;
            if (x == null || y == null) return false;
            if (!stringEq(x.type, y.type)) return false;
            if (Float.compare(x.chance, y.chance) != 0) return false;
            if (Float.compare(x.radius, y.radius) != 0) return false;
            if (!stringEq(x.effectId, y.effectId)) return false;
            if (x.durationTicks != y.durationTicks) return false;
            if (x.amplifier != y.amplifier) return false;
            if (!stringEq(x.applyTo, y.applyTo)) return false;
            if (Float.compare(x.power, y.power) != 0) return false;
            if (x.breakBlocks != y.breakBlocks) return false;
            if (x.causesFire != y.causesFire) return false;
        }
        return true;
    }

    // Null and empty lists count as equal
    private static boolean mountSeatsEq(List<UnitMountSeatDef> a, List<UnitMountSeatDef> b) {
        if (a == null || a.isEmpty()) a = null;
        if (b == null || b.isEmpty()) b = null;
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            UnitMountSeatDef x = a.get(i);
            UnitMountSeatDef y = b.get(i);
            if (x == null && y == null) continue;
            if (x == null || y == null) return false;
            if (Float.compare(x.x, y.x) != 0) return false;
            if (Float.compare(x.y, y.y) != 0) return false;
            if (Float.compare(x.z, y.z) != 0) return false;
            if (Float.compare(x.yaw, y.yaw) != 0) return false;
        }
        return true;
    }

    /**
     * Returns null when no limb has both a pivot and blocks, so a unit without limbs saves no limb
     * set.
     */
    private UnitLimbSet buildLimbSetForSave(UnitData d) {
        UnitLimbSet s = new UnitLimbSet();
        s.leftArm = buildLimbData(d, limbLeftArm);
        s.rightArm = buildLimbData(d, limbRightArm);
        s.leftLeg = buildLimbData(d, limbLeftLeg);
        s.rightLeg = buildLimbData(d, limbRightLeg);
        s.wings = buildLimbData(d, limbWings);
        s.tail = buildLimbData(d, limbTail);
        s.breath = buildLimbData(d, limbBreath);

        if (s.leftArm == null && s.rightArm == null && s.leftLeg == null && s.rightLeg == null
                && s.wings == null && s.tail == null && s.breath == null) return null;
        return s;
    }

    /**
     * Each call builds new limb objects, so forcing animation here never touches the editor state
     * or the saved limbs.
     */
    private UnitLimbSet buildLimbSetForPreview(UnitData d, boolean forceAlwaysAnimate) {
        UnitLimbSet s = buildLimbSetForSave(d);
        if (s == null) return null;
        if (forceAlwaysAnimate) {
            try {
                if (s.leftArm != null) s.leftArm.alwaysAnimate = true;
                if (s.rightArm != null) s.rightArm.alwaysAnimate = true;
                if (s.leftLeg != null) s.leftLeg.alwaysAnimate = true;
                if (s.rightLeg != null) s.rightLeg.alwaysAnimate = true;
                if (s.wings != null) s.wings.alwaysAnimate = true;
                if (s.tail != null) s.tail.alwaysAnimate = true;
                if (s.breath != null) s.breath.alwaysAnimate = true;
            } catch (Throwable ignored) {
            }
        }
        return s;
    }

    /**
     * Only the listed fields are copied; blocks is the same list as in src, and limbs and the
     * other fields keep what new UnitData() gives them.
     */
    private static UnitData shallowCopyForPreviewRender(UnitData src) {
        if (src == null) return null;
        UnitData d = new UnitData();
        d.id = src.id;
        d.displayName = src.displayName;
        d.originX = src.originX;
        d.originY = src.originY;
        d.originZ = src.originZ;
        d.blocks = src.blocks;
        d.scale = src.scale;
        d.maxHealth = src.maxHealth;
        d.movementType = src.movementType;
        d.frontYaw = src.frontYaw;
        d.emitsLight = src.emitsLight;
        d.renderLightweight = src.renderLightweight;
        d.pivotDx = src.pivotDx;
        d.pivotDy = src.pivotDy;
        d.pivotDz = src.pivotDz;
        d.sizeX = src.sizeX;
        d.sizeY = src.sizeY;
        d.sizeZ = src.sizeZ;
        return d;
    }

    private UnitLimbData buildLimbData(UnitData d, LimbPartState st) {
        // A limb without a pivot or without blocks produces no data.
        if (st == null || !st.hasPivot || st.blocks.isEmpty()) return null;
        // The stored pivot is offset by the unit's pivot delta, e.g. pivotX 2 with pivotDx -1
        // gives 1.
        UnitLimbData l = new UnitLimbData(
                st.pivotX + d.pivotDx,
                st.pivotY + d.pivotDy,
                st.pivotZ + d.pivotDz
        );
        // A null axis falls back to "X".
        l.axis = st.axis == null ? "X" : st.axis;
        l.walkSwingDeg = st.walkSwingDeg;
        l.idleSwingDeg = st.idleSwingDeg;
        l.alwaysAnimate = st.alwaysAnimate;
        l.idleSpeed = st.idleSpeed;
        l.walkSpeed = st.walkSpeed;

        // Sort by x, then y, then z so the saved block order is stable
        ArrayList<RelPosKey> ordered = new ArrayList<>(st.blocks);
        ordered.sort((a, b) -> {
            if (a == b) return 0;
            if (a == null) return -1;
            if (b == null) return 1;
            int cx = Integer.compare(a.x, b.x);
            if (cx != 0) return cx;
            int cy = Integer.compare(a.y, b.y);
            if (cy != 0) return cy;
            return Integer.compare(a.z, b.z);
        });

        for (RelPosKey p : ordered) {
            // Skips null entries, which the sort places first.
            if (p == null) continue;
            l.blocks.add(new UnitRelPos(p.x, p.y, p.z));
        }
        return l;
    }

    private void clearAllLimbStates() {
        limbLeftArm.clear();
        limbRightArm.clear();
        limbLeftLeg.clear();
        limbRightLeg.clear();
        limbWings.clear();
        limbTail.clear();
        limbBreath.clear();
    }

    /**
     * Loads limb editing state from the unit without overwriting edits already made for the same
     * unit.
     */
    private void loadLimbStateFromUnit(UnitData d) {

        String dId = (d != null) ? d.id : null;
        LOGGER.info("[MC_SCALDBG] loadLimbState enter dId={} limbs={} stateId={} everLoaded={} forceReload={}",
                dId, d != null && d.limbs != null, limbStateUnitId, limbsEverLoadedForUnit, limbStateForceReload);
        // With no limb data, the state is cleared only when the unit changes, so edits on the
        // current unit survive.
        if (d == null || d.limbs == null) {
            if (!Objects.equals(dId, limbStateUnitId)) {
                LOGGER.info("[MC_SCALDBG] loadLimbState CLEAR (diff unit, limbs=null) newId={}", dId);
                clearAllLimbStates();
                limbStateUnitId = dId;

                // Clearing this flag lets limb data that arrives later for this unit be loaded.
                limbsEverLoadedForUnit = false;
            }
            return;
        }

        boolean sameUnit = Objects.equals(dId, limbStateUnitId);
        LOGGER.info("[MC_SCALDBG] loadLimbState check sameUnit={} forceReload={} everLoaded={} pristine={}",
                sameUnit, limbStateForceReload, limbsEverLoadedForUnit, isAllLimbUiPristine());
        // For the same unit without a forced reload, the state is loaded once, and only while the
        // UI is still untouched.
        if (sameUnit && !limbStateForceReload) {

            if (limbsEverLoadedForUnit) {
                LOGGER.info("[MC_SCALDBG] loadLimbState SKIP (everLoaded=true)");
                return;
            }

            if (!isAllLimbUiPristine()) {
                LOGGER.info("[MC_SCALDBG] loadLimbState SKIP (UI not pristine)");
                return;
            }
        }
        LOGGER.info("[MC_SCALDBG] loadLimbState LOAD dId={}", dId);
        // The forced reload is used up by this load and must be set again for the next one.
        limbStateForceReload = false;
        clearAllLimbStates();
        limbStateUnitId = dId;
        limbsEverLoadedForUnit = true;

        loadOneLimb(d, limbLeftArm, d.limbs.leftArm);
        loadOneLimb(d, limbRightArm, d.limbs.rightArm);
        loadOneLimb(d, limbLeftLeg, d.limbs.leftLeg);
        loadOneLimb(d, limbRightLeg, d.limbs.rightLeg);
        loadOneLimb(d, limbWings, d.limbs.wings);
        loadOneLimb(d, limbTail, d.limbs.tail);
        loadOneLimb(d, limbBreath, d.limbs.breath);

        // Wings, tail and breath get default behaviour when the unit has none for them; this runs
        // after loading so it fills gaps and does not replace loaded values.
        applyDefaultBehaviorForPartIfEmpty(LimbPart.WINGS, limbWings);
        applyDefaultBehaviorForPartIfEmpty(LimbPart.TAIL, limbTail);
        applyDefaultBehaviorForPartIfEmpty(LimbPart.BREATH, limbBreath);
    }

	private void loadOneLimb(UnitData d, LimbPartState dst, UnitLimbData src) {
		if (dst == null) {
			return;
		}
		// A missing or empty limb leaves dst untouched, including hasPivot.
		if (src == null || src.blocks == null || src.blocks.isEmpty()) {
			return;
		}
		dst.hasPivot = true;
		dst.axis = src.axis != null && !src.axis.isEmpty() ? src.axis : "X";
		dst.walkSwingDeg = src.walkSwingDeg;
		dst.idleSwingDeg = src.idleSwingDeg;
		dst.alwaysAnimate = src.alwaysAnimate;
		// Only speeds are clamped on load; swing angles are copied as saved and are clamped only
		// by the adjust buttons.
		dst.idleSpeed = clampOrDefault(src.idleSpeed, 0.4f, 0.05f, 5.0f);
		dst.walkSpeed = clampOrDefault(src.walkSpeed, 0.6f, 0.05f, 5.0f);
		// Convert saved pivot to editor-local coordinates (relative to the unit pivot)
		dst.pivotX = src.pivotDx - d.pivotDx;
		dst.pivotY = src.pivotDy - d.pivotDy;
		dst.pivotZ = src.pivotDz - d.pivotDz;
		for (UnitRelPos p : src.blocks) {
			if (p == null) {
				continue;
			}
			RelPosKey k = new RelPosKey(p.x, p.y, p.z);
			dst.blocks.add(k);
			dst.relBlockKeys.add(BlockPos.m_121882_(k.x, k.y, k.z));
		}
	}

	/**
	 * NaN and exactly 0 both fall back to def; other values are clamped, e.g. 10 becomes 5.0 and
	 * 0.01 becomes 0.05.
	 */
	private static float clampOrDefault(float v, float def, float min, float max) {
		if (Float.isNaN(v)) {
			return def;
		}
		if (v == 0.0f) {
			return def;
		}
		return Mth.m_14036_(v, min, max);
	}

	private void setLimbStatus(String msg) {
		this.limbStatusMessage = msg;
		// Sets the display counter to 120 ticks; a new message always restarts it.
		this.limbStatusTicks = 120;
	}

	/**
	 * Apply current limb selection tool at screen coords.
	 *
	 * @return number of blocks affected (0 if none)
	 */
	private int applyLimbSelectionAt(int mx, int my, boolean showStatus) {
		UnitData data = getSelectedUnit();
		if (data == null) {
			return 0;
		}

		PickEntry pick = findTopPick(mx, my);
		if (pick == null) {
			if (showStatus) {
				setLimbStatus(Component
						.m_237115_("gui.mob_crafter.uniteditor.preview.status.no_block").getString());
			}
			return 0;
		}

		LimbPartState state = getLimbState(limbPart);

		// Pivot mode: move pivot to clicked block
		if (limbMode == LimbMode.PIVOT) {
			if (!state.hasPivot) {
				state.hasPivot = true;
				state.pivotX = pick.blockX;
				state.pivotY = pick.blockY;
				state.pivotZ = pick.blockZ;
				if (showStatus) {
					setLimbStatus(Component
							.m_237115_("gui.mob_crafter.uniteditor.preview.status.pivot_set").getString());
				}
				return 1;
			}

			int oldX = state.pivotX;
			int oldY = state.pivotY;
			int oldZ = state.pivotZ;

			int newX = pick.blockX;
			int newY = pick.blockY;
			int newZ = pick.blockZ;

			// No-op if same
			if (oldX == newX && oldY == newY && oldZ == newZ) {
				if (showStatus) {
					setLimbStatus(Component
							.m_237115_("gui.mob_crafter.uniteditor.preview.status.pivot_unchanged").getString());
				}
				return 0;
			}

			// Shift existing limb blocks so they stay visually in place.
			// Relative block position r is relative to old pivot: abs = oldPivot + r
			// After pivot move: abs = newPivot + r2  => r2 = oldPivot + r - newPivot
			HashSet<RelPosKey> shifted = new HashSet<>(Math.max(16, state.blocks.size() * 2));
			HashSet<Long> shiftedKeys = new HashSet<>(Math.max(16, state.blocks.size() * 2));

			for (RelPosKey rel : state.blocks) {
				int absX = oldX + rel.x;
				int absY = oldY + rel.y;
				int absZ = oldZ + rel.z;
				RelPosKey newRel = new RelPosKey(absX - newX, absY - newY, absZ - newZ);
				shifted.add(newRel);
				shiftedKeys.add(BlockPos.m_121882_(newRel.x, newRel.y, newRel.z));
			}

			// Apply new pivot + shifted limb
			state.pivotX = newX;
			state.pivotY = newY;
			state.pivotZ = newZ;

			// blocks and relBlockKeys are swapped together so the two sets keep holding the same
			// positions.
			state.blocks.clear();
			state.relBlockKeys.clear();
			state.blocks.addAll(shifted);
			state.relBlockKeys.addAll(shiftedKeys);

			if (showStatus) {
				setLimbStatus(Component
						.m_237115_("gui.mob_crafter.uniteditor.preview.status.pivot_moved").getString());
			}
			return 1;
		}

		// First selection in ADD mode sets pivot automatically
		if (limbMode == LimbMode.ADD && !state.hasPivot) {
			state.hasPivot = true;
			state.pivotX = pick.blockX;
			state.pivotY = pick.blockY;
			state.pivotZ = pick.blockZ;
		}

		// REMOVE on a limb with no pivot has nothing to act on.
		if (!state.hasPivot) {
			if (showStatus) {
				setLimbStatus(Component
						.m_237115_("gui.mob_crafter.uniteditor.preview.status.no_pivot").getString());
			}
			return 0;
		}

		// Build target set (absolute positions)
		Set<RelPosKey> targets = new HashSet<>();

		switch (limbSelectMode) {
			case SINGLE:
				targets.add(new RelPosKey(pick.blockX, pick.blockY, pick.blockZ));
				break;
			case CONNECTED_SAME:
				// The user cap is held to 10..20000, e.g. 5 becomes 10.
				targets = collectConnectedBlocks(data, pick.blockX, pick.blockY, pick.blockZ,
						Mth.m_14045_(limbConnectedCap, LIMB_CONNECTED_CAP_MIN, LIMB_MAX_BLOCKS_PER_OP), true);
				break;
			case CONNECTED_ANY:
				targets = collectConnectedBlocks(data, pick.blockX, pick.blockY, pick.blockZ,
						Mth.m_14045_(limbConnectedCap, LIMB_CONNECTED_CAP_MIN, LIMB_MAX_BLOCKS_PER_OP), false);
				break;
			case LINE_X:
				targets = collectLineBlocks(data, pick.blockX, pick.blockY, pick.blockZ,
						LimbSelectMode.LINE_X, LIMB_MAX_BLOCKS_PER_OP);
				break;
			default:
				targets.add(new RelPosKey(pick.blockX, pick.blockY, pick.blockZ));
				break;
		}

		int applied = 0;
		for (RelPosKey abs : targets) {
			// Store relative to pivot
			RelPosKey rel = new RelPosKey(abs.x - state.pivotX, abs.y - state.pivotY, abs.z - state.pivotZ);
			if (limbMode == LimbMode.ADD) {
				// add and remove return false for duplicates or absent positions, so applied
				// counts only real changes.
				if (state.blocks.add(rel)) {
					state.relBlockKeys.add(BlockPos.m_121882_(rel.x, rel.y, rel.z));
					applied++;
				}
			} else {
				if (state.blocks.remove(rel)) {
					state.relBlockKeys.remove(BlockPos.m_121882_(rel.x, rel.y, rel.z));
					applied++;
				}
			}
		}

		// If we removed the last block, clear entirely
		if (limbMode == LimbMode.REMOVE && state.blocks.isEmpty()) {
			state.clear();
		}

		if (showStatus) {
			if (limbMode == LimbMode.ADD) {
				setLimbStatus(Component
						.m_237110_("gui.mob_crafter.uniteditor.preview.status.blocks_added", applied).getString());
			} else {
				setLimbStatus(Component
						.m_237110_("gui.mob_crafter.uniteditor.preview.status.blocks_removed", applied).getString());
			}
		}

		return applied;
	}

	private int applyLimbSelectionAt(int mx, int my) {
		return applyLimbSelectionAt(mx, my, true);
	}

	private Set<RelPosKey> collectConnectedBlocks(UnitData data, int startX, int startY, int startZ, int max,
			boolean sameBlockOnly) {
		Set<RelPosKey> visited = new HashSet<>();
		ensureLimbBlockIndex(data);
		if (limbBlockIndexAll == null || limbBlockIndexIdByPos == null) {
			return visited;
		}
		LongOpenHashSet all = limbBlockIndexAll;
		Long2ObjectOpenHashMap<String> idByPos = limbBlockIndexIdByPos;

		long startKey = BlockPos.m_121882_(startX, startY, startZ);
		// An unindexed or id-less start block yields an empty set, and the caller then applies
		// nothing.
		if (!all.contains(startKey)) {
			return visited;
		}
		String startId = idByPos.get(startKey);
		if (startId == null) {
			return visited;
		}

		ArrayDeque<RelPosKey> q = new ArrayDeque<>();
		RelPosKey start = new RelPosKey(startX, startY, startZ);
		visited.add(start);
		q.add(start);

		while (!q.isEmpty()) {
			RelPosKey cur = q.removeFirst();

			// The cap is checked only when a position leaves the queue, so a single expansion can
			// still add up to 18 neighbours; the result may hold up to max + 17 positions.
			if (visited.size() >= max) {
				setLimbStatus(Component
						.m_237110_("gui.mob_crafter.uniteditor.preview.status.connected_capped", max).getString());
				break;
			}

			int x = cur.x, y = cur.y, z = cur.z;

			// Faces and edges give 18 neighbours; the 8 corner diagonals are never tried, so
			// blocks touching only at a corner are not connected.
			if (sameBlockOnly) {
				// -------------------------
				// 18-neighborhood (same ID)
				// -------------------------
				// faces
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y + 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y - 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y, z - 1);
				// edges
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y + 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y - 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y + 1, z);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y - 1, z);

				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x + 1, y, z - 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x - 1, y, z - 1);

				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y + 1, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y + 1, z - 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y - 1, z + 1);
				tryAddNeighborSameId(all, idByPos, startId, visited, q, x, y - 1, z - 1);
			} else {
				// -------------------------
				// 18-neighborhood (any block)
				// -------------------------
				// faces
				tryAddNeighborAny(all, visited, q, x + 1, y, z);
				tryAddNeighborAny(all, visited, q, x - 1, y, z);
				tryAddNeighborAny(all, visited, q, x, y + 1, z);
				tryAddNeighborAny(all, visited, q, x, y - 1, z);
				tryAddNeighborAny(all, visited, q, x, y, z + 1);
				tryAddNeighborAny(all, visited, q, x, y, z - 1);
				// edges
				tryAddNeighborAny(all, visited, q, x + 1, y + 1, z);
				tryAddNeighborAny(all, visited, q, x + 1, y - 1, z);
				tryAddNeighborAny(all, visited, q, x - 1, y + 1, z);
				tryAddNeighborAny(all, visited, q, x - 1, y - 1, z);

				tryAddNeighborAny(all, visited, q, x + 1, y, z + 1);
				tryAddNeighborAny(all, visited, q, x + 1, y, z - 1);
				tryAddNeighborAny(all, visited, q, x - 1, y, z + 1);
				tryAddNeighborAny(all, visited, q, x - 1, y, z - 1);

				tryAddNeighborAny(all, visited, q, x, y + 1, z + 1);
				tryAddNeighborAny(all, visited, q, x, y + 1, z - 1);
				tryAddNeighborAny(all, visited, q, x, y - 1, z + 1);
				tryAddNeighborAny(all, visited, q, x, y - 1, z - 1);
			}
		}

		return visited;
	}

	private Set<RelPosKey> collectLineBlocks(UnitData data, int startX, int startY, int startZ, LimbSelectMode mode,
			int max) {
		Set<RelPosKey> out = new HashSet<>();
		if (data == null || data.blocks == null || data.blocks.isEmpty()) {
			return out;
		}

		// Iterate the full unit blocks and select those that lie on the same line
		for (UnitBlockDef def : data.blocks) {
			if (def == null || def.blockId == null || def.blockId.isEmpty()) {
				continue;
			}
			// Coordinates are taken relative to the unit pivot, the same space as picked block
			// positions.
			int x = def.dx - data.pivotDx;
			int y = def.dy - data.pivotDy;
			int z = def.dz - data.pivotDz;

			boolean match = false;
			switch (mode) {
				case LINE_X:
					// Matches a horizontal cross through the clicked block: its whole row along X
					// and its whole row along Z, both on the same Y.
					match = y == startY && (z == startZ || x == startX);
					break;
				default:
					break;
			}
			if (!match) {
				continue;
			}

			RelPosKey k = new RelPosKey(x, y, z);
			out.add(k);
			if (out.size() >= max) {
				setLimbStatus(Component
						.m_237110_("gui.mob_crafter.uniteditor.preview.status.line_capped", max).getString());
				break;
			}
		}
		return out;
	}

	private static void tryAddNeighborSameId(LongOpenHashSet all, Long2ObjectOpenHashMap<String> idByPos, String startId,
			Set<RelPosKey> visited, ArrayDeque<RelPosKey> q, int x, int y, int z) {
		long key = BlockPos.m_121882_(x, y, z);
		if (!all.contains(key)) {
			return;
		}
		String id = idByPos.get(key);
		if (id == null || !id.equals(startId)) {
			return;
		}
		RelPosKey n = new RelPosKey(x, y, z);
		if (visited.add(n)) {
			q.add(n);
		}
	}

	private static void tryAddNeighborAny(LongOpenHashSet all, Set<RelPosKey> visited, ArrayDeque<RelPosKey> q, int x,
			int y, int z) {
		long key = BlockPos.m_121882_(x, y, z);
		if (!all.contains(key)) {
			return;
		}
		RelPosKey n = new RelPosKey(x, y, z);
		if (visited.add(n)) {
			q.add(n);
		}
	}

	private void toggleLimbConnected() {
		// Cycle order: SINGLE, CONNECTED_SAME, CONNECTED_ANY, LINE_X, then back to SINGLE.
		limbSelectMode = switch (limbSelectMode) {
			case SINGLE -> LimbSelectMode.CONNECTED_SAME;
			case CONNECTED_SAME -> LimbSelectMode.CONNECTED_ANY;
			case CONNECTED_ANY -> LimbSelectMode.LINE_X;
			case LINE_X -> LimbSelectMode.SINGLE;
		};
		updatePreviewButtonLabels();
	}

	private void cycleLimbAxis() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		// Lowercase or padded axis names are normalised first; anything other than X or Y cycles
		// back to X.
		String a = st.axis == null ? "X" : st.axis.trim().toUpperCase();
		st.axis = switch (a) {
			case "X" -> "Y";
			case "Y" -> "Z";
			default -> "X";
		};
		setLimbStatus(Component
				.m_237110_("gui.mob_crafter.uniteditor.preview.status.axis_set", st.axis).getString());
		updatePreviewButtonLabels();
	}

	private void adjustLimbWalkSwing() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		float step = m_96638_() ? -2f : 2f; // Shift = decrease
		// Holding Shift steps down; the result stays within 0..90 degrees.
		st.walkSwingDeg = Mth.m_14036_(st.walkSwingDeg + step, 0f, 90f);
		setLimbStatus(Component
				.m_237110_("gui.mob_crafter.uniteditor.preview.status.walk_swing", fmtFloat1(st.walkSwingDeg)).getString());
		updatePreviewButtonLabels();
	}

	private void adjustLimbIdleSwing() {
		LimbPartState st = getLimbState(limbPart);
		if (st == null) {
			return;
		}
		float step = m_96638_() ? -1f : 1f;
		// Holding Shift steps down; the result stays within 0..45 degrees.
		st.idleSwingDeg = Mth.m_14036_(st.idleSwingDeg + step, 0f, 45f);
		setLimbStatus(Component
				.m_237110_("gui.mob_crafter.uniteditor.preview.status.idle_swing", fmtFloat1(st.idleSwingDeg)).getString());
		updatePreviewButtonLabels();
	}

	private static String fmtFloat(float v) {
		return Float.toString(v);
	}

	private static String fmtInt(int v) {
		return Integer.toString(v);
	}

	private static String fmtFloat1(float v) {
		// Locale.ROOT keeps '.' as the decimal separator whatever the client locale.
		return String.format(Locale.ROOT, "%.1f", v);
	}

	/**
	 * A null, blank or unparsable string keeps cur; null is covered because the
	 * NullPointerException is caught.
	 */
	private static float parseFloatOr(float cur, String s) {
		try {
			String t = s.trim();
			if (t.isEmpty()) {
				return cur;
			}
			return Float.parseFloat(t);
		} catch (Exception ignored) {
			return cur;
		}
	}

	private static int parseIntOr(int cur, String s) {
		try {
			String t = s.trim();
			if (t.isEmpty()) {
				return cur;
			}
			return Integer.parseInt(t);
		} catch (Exception ignored) {
			return cur;
		}
	}

	/**
	 * Returns def for null, blank or unparsable input.
	 */
	private static double safeParseDouble(String s, double def) {
		try {
			if (s == null) {
				return def;
			}
			String t = s.trim();
			if (t.isEmpty()) {
				return def;
			}
			return Double.parseDouble(t);
		} catch (Exception ignored) {
			return def;
		}
	}

	/**
	 * Copies the selected UnitData into the editor widgets and flags. Fields that may not exist
	 * yet are null-checked.
	 */
	private void syncFromSelectedUnitImpl(boolean refreshLimbs) {
		UnitData d = getSelectedUnit();
		LOGGER.info("[MC_SCALDBG] syncFromSelected refreshLimbs={} selId={} limbs={} everLoaded={} stateId={}", refreshLimbs, (d != null ? d.id : "null"), (d != null && d.limbs != null), limbsEverLoadedForUnit, limbStateUnitId);
		// Without a selected unit only the message changes, and all widgets keep their previous
		// contents.
		if (d == null) {
			message = trOrEn("gui.mob_crafter.uniteditor.msg_no_unit", "No unit.").getString();
			return;
		}
		message = "";

		// lastSelectedUnitId is only updated and data only requested for a non-empty id. A unit
		// without blocks triggers a server request on every sync.
		boolean hasId = d.id != null && !d.id.isEmpty();
		if (hasId) {
			UnitEditorClient.lastSelectedUnitId = d.id;
			// Request the full unit data when its blocks are missing
			if (d.blocks == null || d.blocks.isEmpty()) {
				UnitEditorClient.requestUnitDataFromServer(d.id);
			}
		}

		// Null strings are shown as empty text.
		displayNameField.m_94144_(d.displayName == null ? "" : d.displayName);
		factionField.m_94144_(d.faction == null ? "" : d.faction);
		behaviorField.m_94144_(d.behavior == null ? "" : d.behavior);

		summonLimitField.m_94144_(fmtInt(d.summonLimit));
		cooldownTicksField.m_94144_(fmtInt(d.cooldownTicks));
		scaleField.m_94144_(fmtFloat(d.scale));
		// maxHealth is shown truncated to an int. A stored 20.5 shows as "20" and is saved back as
		// 20.0 unless the text is edited.
		maxHealthField.m_94144_(fmtInt((int) d.maxHealth));

		// A null or empty movementType is shown and later saved as "ground".
		movementType = (d.movementType == null || d.movementType.isEmpty()) ? "ground" : d.movementType;
		mainArm = normalizeMainArm(d.mainArm);
		movementSpeedField.m_94144_(fmtFloat(d.movementSpeed));
		knockbackStrengthField.m_94144_(fmtFloat(d.knockbackStrength));
		frontYawField.m_94144_(fmtFloat(d.frontYaw));
		knockbackOnHit = d.knockbackOnHit;

		mountEnabled = d.mountEnabled;
		mountAllowFloat = d.mountAllowFloat;
		mountCombatAllowed = d.mountCombatAllowed;
		// Custom seat positions override the plain count. The shown value is the seat list size or
		// mountSeatCount, clamped to 1..4, so 6 custom seats show "4" and a count of 0 shows "1".
		// The field is editable only without custom seats.
		if (mountSeatCountField != null) {
			boolean hasCustomSeats = d.mountSeats != null && !d.mountSeats.isEmpty();
			int seats = hasCustomSeats ? d.mountSeats.size() : d.mountSeatCount;
			seats = Mth.m_14045_(seats, 1, 4);
			mountSeatCountField.m_94144_(fmtInt(seats));
			mountSeatCountField.m_94186_(!hasCustomSeats);
		}

		meleeEnabled = d.meleeEnabled;
		meleeRangeField.m_94144_(fmtFloat(d.meleeRange));
		meleeDamageField.m_94144_(fmtFloat(d.meleeDamage));
		meleeCooldownField.m_94144_(fmtInt(d.meleeCooldownTicks));

		rangedEnabled = d.rangedEnabled;
		rangedRangeField.m_94144_(fmtFloat(d.rangedAttackRange));
		projectileDamageField.m_94144_(fmtFloat(d.projectileDamage));
		rangedCooldownField.m_94144_(fmtInt(d.rangedAttackCooldownTicks));

		projectileSpeedField.m_94144_(fmtFloat(d.projectileSpeed));

		projectileSizeField.m_94144_(fmtFloat(d.projectileSize));

		projectileSpinYawField.m_94144_(fmtFloat(d.projectileSpinYaw));
		projectileSpinPitchField.m_94144_(fmtFloat(d.projectileSpinPitch));
		projectileSpinRollField.m_94144_(fmtFloat(d.projectileSpinRoll));

		// Projectile selection
		setProjectileOptionById(d.projectileUnitId);
		projectileFireMode = normalizeFireMode(d.projectileFireMode);
		if (projectileSpreadCountField != null) {
			// A non-positive stored spread count is shown as 3, the same default used on save.
			int cnt = d.projectileSpreadCount;
			if (cnt <= 0) {
				cnt = 3;
			}
			projectileSpreadCountField.m_94144_(fmtInt(cnt));
		}

		if (projectileShootSoundField != null) {
			// 長いIDは表示用に圧縮
			projectileShootSoundField.m_94144_(compactIdForField(d.projectileShootSoundId));
		}
		if (projectileShootSoundVolumeField != null) {
			projectileShootSoundVolumeField.m_94144_(fmtFloat(d.projectileShootSoundVolume));
		}
		if (projectileShootSoundPitchField != null) {
			projectileShootSoundPitchField.m_94144_(fmtFloat(d.projectileShootSoundPitch));
		}
		if (impactEffectsExtraCostField != null) {
			// The extra cost is always shown as 0, matching the save path, which always stores 0.
			impactEffectsExtraCostField.m_94144_("0");
		}

		// Reset impact effect slots to defaults
		for (int i = 0; i < IMPACT_EFFECT_SLOTS; i++) {
			impactTypes[i] = "NONE";
			if (impactChanceFields[i] != null) {
				impactChanceFields[i].m_94144_("1.0");
			}
			if (impactRadiusFields[i] != null) {
				impactRadiusFields[i].m_94144_("0.0");
			}
			if (impactPotionIdFields[i] != null) {
				impactPotionIdFields[i].m_94144_("");
			}
			if (impactPotionDurationFields[i] != null) {
				impactPotionDurationFields[i].m_94144_("60");
			}
			if (impactPotionAmplifierFields[i] != null) {
				impactPotionAmplifierFields[i].m_94144_("0");
			}
			if (impactExplosionPowerFields[i] != null) {
				impactExplosionPowerFields[i].m_94144_("1.0");
			}
			impactExplosionBreakBlocks[i] = false;
			impactExplosionCausesFire[i] = false;
			if (impactExplosionBreakButtons[i] != null) {
				impactExplosionBreakButtons[i].m_93666_(impactBreakLabel(i));
			}
			if (impactExplosionFireButtons[i] != null) {
				impactExplosionFireButtons[i].m_93666_(impactFireLabel(i));
			}
		}
		// Load existing impact effects from UnitData
		if (d.projectileImpactEffects != null) {
			// At most the first 4 effects are loaded, and a null entry leaves its slot at NONE.
			int n = Math.min(4, d.projectileImpactEffects.size());
			for (int i = 0; i < n; i++) {
				ProjectileImpactEffectDef ef = d.projectileImpactEffects.get(i);
				if (ef == null)
					continue;
				String tt = normalizeImpactType(ef.type);
				impactTypes[i] = tt;
				if (impactChanceFields[i] != null) {
					impactChanceFields[i].m_94144_(fmtFloat(ef.chance));
				}
				if (impactRadiusFields[i] != null) {
					impactRadiusFields[i].m_94144_(fmtFloat(ef.radius));
				}
				// Potion fields are loaded only for POTION and explosion fields only for
				// EXPLOSION. The other type's widgets keep the defaults set above.
				if ("POTION".equals(tt)) {
					if (impactPotionIdFields[i] != null) {
						impactPotionIdFields[i].m_94144_(compactIdForField(ef.effectId));
					}
					if (impactPotionDurationFields[i] != null) {
						impactPotionDurationFields[i].m_94144_(fmtInt(ef.durationTicks));
					}
					if (impactPotionAmplifierFields[i] != null) {
						impactPotionAmplifierFields[i].m_94144_(fmtInt(ef.amplifier));
					}
				}
				if ("EXPLOSION".equals(tt)) {
					if (impactExplosionPowerFields[i] != null) {
						impactExplosionPowerFields[i].m_94144_(fmtFloat(ef.power));
					}
					impactExplosionBreakBlocks[i] = ef.breakBlocks;
					impactExplosionCausesFire[i] = ef.causesFire;
					if (impactExplosionBreakButtons[i] != null) {
						impactExplosionBreakButtons[i].m_93666_(impactBreakLabel(i));
					}
					if (impactExplosionFireButtons[i] != null) {
						impactExplosionFireButtons[i].m_93666_(impactFireLabel(i));
					}
				}
			}
		}
		// Type labels are refreshed after all slots are set, including slots that stayed NONE.
		for (int i = 0; i < IMPACT_EFFECT_SLOTS; i++) {
			if (impactTypeButtons[i] != null) {
				impactTypeButtons[i].m_93666_(impactTypeLabel(i));
			}
		}
		refreshImpactEffectsWidgetVisibility();
		applyAttackScroll(currentTab == Tab.ATTACK);

		emitsLight = d.emitsLight;
		renderLightweight = d.renderLightweight;

		shared = d.shared;
		publicEditable = d.publicEditable;
		updateToggleButtonLabels();
		if (previewLaunchXField != null)
			previewLaunchXField.m_94144_(fmtFloat(d.projectileLaunchOffsetX));
		if (previewLaunchYField != null)
			previewLaunchYField.m_94144_(fmtFloat(d.projectileLaunchOffsetY));
		if (previewLaunchZField != null)
			previewLaunchZField.m_94144_(fmtFloat(d.projectileLaunchOffsetZ));
		// A unit with a seat list always replaces the preview seats with fresh copies of its
		// non-null entries. Without a list, the preview seats are cleared only when the selected
		// unit id differs from the one they were built for, so re-syncing the same unit keeps
		// them.
		String dSeatId = (d != null) ? d.id : null;
		if (d != null && d.mountSeats != null) {
			previewEditSeats.clear();
			for (UnitMountSeatDef s : d.mountSeats) {
				if (s != null)
					previewEditSeats.add(new UnitMountSeatDef(s.x, s.y, s.z, s.yaw));
			}
			seatStateUnitId = dSeatId;
			previewSelectedSeatIndex = 0;
			refreshSeatFieldFromSelected();
		} else if (!Objects.equals(dSeatId, seatStateUnitId)) {
			previewEditSeats.clear();
			seatStateUnitId = dSeatId;
			previewSelectedSeatIndex = 0;
			refreshSeatFieldFromSelected();
		}
		// Limb state and preview labels are reloaded only when refreshLimbs is true.
		if (refreshLimbs) {
			loadLimbStateFromUnit(d);
			updatePreviewButtonLabels();
		}
	}

	private void syncFromSelectedUnit() {
		syncFromSelectedUnit(true);
	}

	private void syncFromSelectedUnit(boolean refreshLimbs) {
		syncFromSelectedUnitImpl(refreshLimbs);
	}

	/**
	 * Writes the widget values into the selected UnitData in place, sends the main edit packet,
	 * and then sends the shoot sound, sound params, lightweight and impact packets only for values
	 * that changed against the snapshot.
	 */
	private void saveCurrentUnit() {
		UnitData d = getSelectedUnit();
		if (d == null) {
			message = trOrEn("gui.mob_crafter.uniteditor.msg_no_unit", "No unit.").getString();
			return;
		}

		// Snapshot for sending auxiliary packets only on change
		String prevShootSoundId = d.projectileShootSoundId;
		float prevShootSoundVolume = d.projectileShootSoundVolume;
		float prevShootSoundPitch = d.projectileShootSoundPitch;
		boolean prevRenderLightweight = d.renderLightweight;
		int prevImpactExtraCost = d.projectileImpactEffectsExtraCostEmeralds;
		List<ProjectileImpactEffectDef> prevImpactEffects = d.projectileImpactEffects;

		startSaveProgress(d);

		d.displayName = displayNameField.m_94155_();

		d.faction = factionField.m_94155_();
		d.behavior = behaviorField.m_94155_();

		// Cost is not edited here; -1 is sent instead.
		d.costEmeralds = -1;
		d.summonLimit = parseIntOr(d.summonLimit, summonLimitField.m_94155_());
		d.cooldownTicks = parseIntOr(d.cooldownTicks, cooldownTicksField.m_94155_());
		d.scale = parseFloatOr(d.scale, scaleField.m_94155_());
		d.maxHealth = parseFloatOr(d.maxHealth, maxHealthField.m_94155_());
		d.movementType = movementType;
		d.mainArm = normalizeMainArm(mainArm);
		d.emitsLight = emitsLight;
		d.renderLightweight = renderLightweight;

		d.shared = shared;
		d.publicEditable = publicEditable;

		d.movementSpeed = parseFloatOr(d.movementSpeed, movementSpeedField.m_94155_());
		d.knockbackStrength = parseFloatOr(d.knockbackStrength, knockbackStrengthField.m_94155_());
		d.frontYaw = parseFloatOr(d.frontYaw, frontYawField.m_94155_());
		d.knockbackOnHit = knockbackOnHit;

		d.mountEnabled = mountEnabled;
		d.mountAllowFloat = mountAllowFloat;
		d.mountCombatAllowed = mountCombatAllowed;
		if (mountSeatCountField != null) {
			// Only direct-edit count when there are no custom seat positions.
			if (d.mountSeats == null || d.mountSeats.isEmpty()) {
				// Only applies without custom seats. A non-positive stored count starts at 1 and
				// the result is clamped to 1..4, so "7" saves 4.
				int cur = d.mountSeatCount <= 0 ? 1 : d.mountSeatCount;
				d.mountSeatCount = Mth.m_14045_(parseIntOr(cur, mountSeatCountField.m_94155_()), 1, 4);
			}
		}

		d.meleeEnabled = meleeEnabled;
		d.meleeRange = parseFloatOr(d.meleeRange, meleeRangeField.m_94155_());
		d.meleeDamage = parseFloatOr(d.meleeDamage, meleeDamageField.m_94155_());
		d.meleeCooldownTicks = parseIntOr(d.meleeCooldownTicks, meleeCooldownField.m_94155_());

		d.rangedEnabled = rangedEnabled;
		d.rangedAttackRange = parseFloatOr(d.rangedAttackRange, rangedRangeField.m_94155_());
		d.projectileDamage = parseFloatOr(d.projectileDamage, projectileDamageField.m_94155_());
		d.rangedAttackCooldownTicks = parseIntOr(d.rangedAttackCooldownTicks, rangedCooldownField.m_94155_());

		d.projectileSpeed = parseFloatOr(d.projectileSpeed, projectileSpeedField.m_94155_());
		d.projectileSize = parseFloatOr(d.projectileSize, projectileSizeField.m_94155_());

		d.projectileUnitId = getSelectedProjectileId();
		d.projectileFireMode = normalizeFireMode(projectileFireMode);
		if (projectileSpreadCountField != null) {
			// The spread count ends in 1..12, and a non-positive result becomes 3. For example,
			// "0" saves 3 and "20" saves 12.
			int cur = d.projectileSpreadCount <= 0 ? 3 : d.projectileSpreadCount;
			d.projectileSpreadCount = parseIntOr(cur, projectileSpreadCountField.m_94155_());
			if (d.projectileSpreadCount <= 0)
				d.projectileSpreadCount = 3;
			if (d.projectileSpreadCount > 12)
				d.projectileSpreadCount = 12;
		}

		d.projectileSpinYaw = parseFloatOr(d.projectileSpinYaw, projectileSpinYawField.m_94155_());
		d.projectileSpinPitch = parseFloatOr(d.projectileSpinPitch, projectileSpinPitchField.m_94155_());
		d.projectileSpinRoll = parseFloatOr(d.projectileSpinRoll, projectileSpinRollField.m_94155_());

		// 保存時にIDを正規化し、64文字までに切り詰める
		if (projectileShootSoundField != null) {
			String s = normalizeMinecraftDefaultId(projectileShootSoundField.m_94155_());
			if (s.length() > 64) {
				s = s.substring(0, 64);
			}
			d.projectileShootSoundId = s;
		} else {
			d.projectileShootSoundId = "";
		}

		if (projectileShootSoundVolumeField != null) {
			// A negative stored volume is treated as 1.0. A non-finite parse also becomes 1.0, and
			// the result is clamped to 0..2, so "3" saves 2.0.
			float cur = (d.projectileShootSoundVolume < 0.0f) ? 1.0f : d.projectileShootSoundVolume;
			float v = parseFloatOr(cur, projectileShootSoundVolumeField.m_94155_());
			if (!Float.isFinite(v))
				v = 1.0f;
			d.projectileShootSoundVolume = Mth.m_14036_(v, 0.0f, 2.0f);
		} else {
			d.projectileShootSoundVolume = 1.0f;
		}
		if (projectileShootSoundPitchField != null) {
			// The pitch follows the same rules as the volume but is clamped to 0.5..2, so "0.2"
			// saves 0.5.
			float cur = (d.projectileShootSoundPitch < 0.0f) ? 1.0f : d.projectileShootSoundPitch;
			float p = parseFloatOr(cur, projectileShootSoundPitchField.m_94155_());
			if (!Float.isFinite(p))
				p = 1.0f;
			d.projectileShootSoundPitch = Mth.m_14036_(p, 0.5f, 2.0f);
		} else {
			d.projectileShootSoundPitch = 1.0f;
		}

		// Projectile impact effects
		d.projectileImpactEffectsExtraCostEmeralds = 0;
		List<ProjectileImpactEffectDef> effects = new ArrayList<>();
		// NONE slots are skipped, so the saved list is compacted. An effect in slot 2 with slots 0
		// and 1 empty is saved at index 0 and reappears in slot 0 on the next sync.
		for (int i = 0; i < IMPACT_EFFECT_SLOTS; i++) {
			String type = normalizeImpactType(impactTypes[i]);
			if ("NONE".equals(type))
				continue;
			ProjectileImpactEffectDef ef = new ProjectileImpactEffectDef();
			ef.type = type;
			// Chance is clamped to 0..1, radius to 0..8 and explosion power to 0..4. Potion
			// duration and amplifier are not clamped.
			ef.chance = Mth.m_14036_(parseFloatOr(1.0f, impactChanceFields[i].m_94155_()), 0.0f, 1.0f);
			ef.radius = Mth.m_14036_(parseFloatOr(0.0f, impactRadiusFields[i].m_94155_()), 0.0f, 8.0f);
			if ("POTION".equals(type)) {
				ef.effectId = impactPotionIdFields[i] == null ? "" : normalizeMinecraftDefaultId(impactPotionIdFields[i].m_94155_());
				ef.durationTicks = parseIntOr(60, impactPotionDurationFields[i].m_94155_());
				ef.amplifier = parseIntOr(0, impactPotionAmplifierFields[i].m_94155_());
			} else if ("EXPLOSION".equals(type)) {
				ef.power = Mth.m_14036_(parseFloatOr(1.0f, impactExplosionPowerFields[i].m_94155_()), 0.0f, 4.0f);
				ef.breakBlocks = impactExplosionBreakBlocks[i];
				ef.causesFire = impactExplosionCausesFire[i];
			}
			effects.add(ef);
		}
		// An empty list is stored as null, which the sync path treats as no effects.
		d.projectileImpactEffects = effects.isEmpty() ? null : effects;

		// Null movementType, projectileUnitId and projectileFireMode are sent as "", "" and
		// "SINGLE".
		MobCrafterEditorNetwork.CHANNEL.sendToServer(new UnitEditPacket(
				d.id,
				d.displayName,
				d.faction,
				d.behavior,
				d.costEmeralds,
				d.summonLimit,
				d.cooldownTicks,
				d.scale,
				d.maxHealth,
				d.emitsLight,
				d.mainArm,
				d.movementType == null ? "" : d.movementType,
				d.movementSpeed, d.knockbackStrength, d.knockbackOnHit,
				d.frontYaw,
				d.mountEnabled,
				d.mountSeatCount,
				d.mountAllowFloat,
				d.mountCombatAllowed,
				d.mountExtraCostEmeralds,
				d.meleeEnabled, d.meleeRange, d.meleeCooldownTicks, d.meleeDamage,
				d.rangedEnabled, d.rangedAttackRange, d.rangedAttackCooldownTicks, d.projectileSpeed, d.projectileDamage, d.projectileSize,
				d.projectileUnitId == null ? "" : d.projectileUnitId,
				d.projectileFireMode == null ? "SINGLE" : d.projectileFireMode,
				d.projectileSpreadCount,
				d.projectileSpinYaw, d.projectileSpinPitch, d.projectileSpinRoll,
				d.shared, d.publicEditable, true));

		// Send the projectile shoot sound separately.
		// 変更時のみ送信
		boolean shootSoundChanged = !stringEq(prevShootSoundId, d.projectileShootSoundId);
		if (shootSoundChanged) {
			MobCrafterEditorNetwork.CHANNEL.sendToServer(
					new net.mcreator.mobcrafter.network.UnitProjectileShootSoundEditPacket(d.id, d.projectileShootSoundId));
		}
		// The volume and pitch compared here are already finite and clamped.
		boolean shootSoundParamsChanged = Float.compare(prevShootSoundVolume, d.projectileShootSoundVolume) != 0
				|| Float.compare(prevShootSoundPitch, d.projectileShootSoundPitch) != 0;
		if (shootSoundParamsChanged) {
			MobCrafterEditorNetwork.CHANNEL.sendToServer(
					new net.mcreator.mobcrafter.network.UnitProjectileShootSoundParamsEditPacket(d.id, d.projectileShootSoundVolume, d.projectileShootSoundPitch));
		}

		boolean lightweightChanged = prevRenderLightweight != d.renderLightweight;
		if (lightweightChanged) {
			MobCrafterEditorNetwork.CHANNEL.sendToServer(
					new net.mcreator.mobcrafter.network.UnitRenderLightweightEditPacket(d.id, d.renderLightweight));
		}

		// Send projectile impact effects separately.
		// 変更時のみ送信（差分チェック）
		boolean impactChanged = prevImpactExtraCost != d.projectileImpactEffectsExtraCostEmeralds
				|| !impactEffectsEq(prevImpactEffects, d.projectileImpactEffects);
		if (impactChanged) {
			MobCrafterEditorNetwork.CHANNEL.sendToServer(
					new net.mcreator.mobcrafter.network.UnitImpactEffectsEditPacket(d.id, d.projectileImpactEffectsExtraCostEmeralds, d.projectileImpactEffects));
		}
	}

    /**
     * Starts the time-based save progress display. A null unit is accepted: it gives a null id and
     * a block count of 0.
     */
    private void startSaveProgress(UnitData unit) {
        saveInProgress = true;
        saveInProgressUnitId = unit == null ? null : unit.id;
        saveProgressStartMs = System.currentTimeMillis();

        // トラッカーにも開始通知
        try {
            // A failure in the tracker is swallowed, so the screen's own progress state stays set
            // and the percent still shows.
            UnitSaveProgressTracker.start(unit);
        } catch (Throwable ignored) {}

        // 単純な目安: 基本待ち + ブロック数に応じて加算
        int blocks = (unit != null && unit.blocks != null) ? unit.blocks.size() : 0;
        int limbBlocks = countLimbBlocks(unit);
        float est = 2500f + ((float) (blocks + limbBlocks) * 3.0f);
        // Fallback used if the estimate is not a finite number.
        if (!Float.isFinite(est)) est = 5000f;
        // The expected save time grows by 3 ms per block on top of a 2500 ms base, and 2500 and
        // 20000 are passed as its bounds. For example, 1000 body blocks and 200 limb blocks give
        // 2500 + 1200 × 3 = 6100 ms.
        saveProgressExpectedMs = (long) Mth.m_14036_(est, 2500f, 20000f);

        updateSaveProgressMessage();
    }

    /**
     * Sums the block counts of the seven limb parts. A missing limbs object, part or block list
     * counts as 0.
     */
    private static int countLimbBlocks(UnitData unit) {
        if (unit == null || unit.limbs == null) return 0;
        int n = 0;
        n += (unit.limbs.leftArm != null && unit.limbs.leftArm.blocks != null) ? unit.limbs.leftArm.blocks.size() : 0;
        n += (unit.limbs.rightArm != null && unit.limbs.rightArm.blocks != null) ? unit.limbs.rightArm.blocks.size() : 0;
        n += (unit.limbs.leftLeg != null && unit.limbs.leftLeg.blocks != null) ? unit.limbs.leftLeg.blocks.size() : 0;
        n += (unit.limbs.rightLeg != null && unit.limbs.rightLeg.blocks != null) ? unit.limbs.rightLeg.blocks.size() : 0;
        n += (unit.limbs.wings != null && unit.limbs.wings.blocks != null) ? unit.limbs.wings.blocks.size() : 0;
        n += (unit.limbs.tail != null && unit.limbs.tail.blocks != null) ? unit.limbs.tail.blocks.size() : 0;
        n += (unit.limbs.breath != null && unit.limbs.breath.blocks != null) ? unit.limbs.breath.blocks.size() : 0;
        return n;
    }

    /**
     * Builds the "Saving... N%" text from elapsed versus expected time. It does nothing when no
     * save is running.
     */
    private void updateSaveProgressMessage() {
        if (!saveInProgress) return;
        long now = System.currentTimeMillis();
        // Negative elapsed time, such as after a system clock change, counts as 0. The divisor is
        // at least 1, so an expected time of 0 cannot divide by zero.
        long elapsed = Math.max(0L, now - saveProgressStartMs);
        long denom = Math.max(1L, saveProgressExpectedMs);
        // Integer percent of the expected time. For example, 2000 ms elapsed of 4000 ms expected
        // gives 50. The multiply is done in long, so long elapsed times do not overflow.
        int percent = (int) ((elapsed * 100L) / denom);
        percent = Mth.m_14045_(percent, 0, 99); // 保存中は99%で止める
        String base = trOrEn("gui.mob_crafter.uniteditor.msg_saving", "Saving...").getString();
        message = base + " " + percent + "%";
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.latestMouseX = mouseX;
        this.latestMouseY = mouseY;

        // Progress depends only on time, so it is recomputed every frame.
        if (this.saveInProgress) {
            this.updateSaveProgressMessage();
        }

        // 保存完了後、プレビューを裏で再ビルド中は保存完了表示を保留し、
        // 完了後に Saved を出す。
        if (!this.saveInProgress && this.postSavePreviewBuildingUnitId != null) {
            if (UnitRenderBlockCache.isBuilding(this.postSavePreviewBuildingUnitId)) {
                this.message = trOrEn("gui.mob_crafter.uniteditor.msg_saving_preview", "Saving... (updating preview)").getString();
            } else {
                // The rebuild has finished, so the gate is cleared and "Saved." replaces the
                // pending text.
                this.postSavePreviewBuildingUnitId = null;
                this.postSavePreviewBuildingSeenStart = false;
                this.message = trOrEn("gui.mob_crafter.uniteditor.msg_saved", "Saved.").getString();
            }
        }

        // Counts down once per render call, and the limb status text is cleared when the count
        // reaches 0.
        if (this.limbStatusTicks > 0) {
            this.limbStatusTicks--;
            if (this.limbStatusTicks == 0) this.limbStatusMessage = "";
        }


        // 背景
        this.m_280273_(guiGraphics);

        // The panel is 480×270 with a 1-pixel border on each side.
        int panelColor = 0xFFE0E0E0;
        guiGraphics.m_280509_(guiLeft, guiTop, guiLeft + 480, guiTop + 270, panelColor);
        int borderColor = 0xFF404040;
        guiGraphics.m_280509_(guiLeft, guiTop, guiLeft + 480, guiTop + 1, borderColor);
        guiGraphics.m_280509_(guiLeft, guiTop + 270 - 1, guiLeft + 480, guiTop + 270, borderColor);
        guiGraphics.m_280509_(guiLeft, guiTop, guiLeft + 1, guiTop + 270, borderColor);
        guiGraphics.m_280509_(guiLeft + 480 - 1, guiTop, guiLeft + 480, guiTop + 270, borderColor);

        if (currentTab == Tab.PREVIEW) {
            drawPreviewTab(guiGraphics, partialTicks);
        }

        boolean scissoredWidgets = false;
        if (currentTab == Tab.ATTACK) {
            // On the attack tab, widget rendering is limited to the scroll viewport. r holds x, y,
            // width and height. The matching call after super must run, or the clip would still
            // apply to everything drawn later.
            int[] r = getAttackScrollViewportRect();
            guiGraphics.m_280588_(r[0], r[1], r[0] + r[2], r[1] + r[3]);
            scissoredWidgets = true;
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        if (scissoredWidgets) guiGraphics.m_280618_();

        // The horizontal center of the 480-wide panel.
        int centerX = guiLeft + 240;
        String title = trOrEn("gui.mob_crafter.uniteditor.title", "Unit Editor").getString();
        int titleW = this.f_96547_.m_92895_(title);
        guiGraphics.m_280056_(
                this.f_96547_,
                title,
                centerX - (titleW / 2),
                guiTop + 10,
                0x404040,
                false
        );

        UnitData unit = getSelectedUnit();
        if (unit != null && !units.isEmpty()) {
            // The page number is shown 1-based, so index 0 appears as "1 / n".
            String page = (selectedIndex + 1) + " / " + units.size();
            guiGraphics.m_280056_(
                    this.f_96547_,
                    page,
                    centerX + (titleW / 2) + 10,
                    guiTop + 10,
                    0x404040,
                    false
            );

            String idText = trOrEn("gui.mob_crafter.uniteditor.label_id", "ID: ").getString() + unit.id;
            int idW = this.f_96547_.m_92895_(idText);
            guiGraphics.m_280056_(
                    this.f_96547_,
                    idText,
                    centerX - (idW / 2),
                    guiTop + 22,
                    0x404040,
                    false
            );

            int effectiveCost = UnitCostCalculator.getFinalSummonCostEmeralds(unit);
            String costText = trOrEn("gui.mob_crafter.uniteditor.label_cost", "Cost: ").getString() + effectiveCost + " " + trOrEn("gui.mob_crafter.uniteditor.label_cost_unit", "Emerald").getString();
            int costW = this.f_96547_.m_92895_(costText);
            // Right-aligned with a 10-pixel margin from the panel edge.
            int costX = guiLeft + 480 - 10 - costW; // 右寄せ
            guiGraphics.m_280056_(this.f_96547_, costText, costX, guiTop + 40, 0x404040, false);

            if (tabPreviewButton != null) {
                String unitName = (unit.displayName != null && !unit.displayName.isEmpty()) ? unit.displayName : unit.id;
                int nameX = tabPreviewButton.m_252754_() + tabPreviewButton.m_5711_() + 8;
                int nameY = tabPreviewButton.m_252907_() + 5;
                // 右端の余白までに収める
                int maxW = (guiLeft + 480 - 10) - nameX;
                if (maxW > 8) {
                    guiGraphics.m_280056_(this.f_96547_, shortenToWidth(unitName, maxW), nameX, nameY, 0x404040, false);
                }
            }
        } else {
            guiGraphics.m_280056_(
                    this.f_96547_,
                    trOrEn("gui.mob_crafter.uniteditor.msg_no_unit", "No unit.").getString(),
                    centerX - 40,
                    guiTop + 26,
                    0xFF4040,
                    false
            );
        }

        if (currentTab == Tab.ATTACK) {
            renderCommonButtons(guiGraphics, mouseX, mouseY, partialTicks);
        }

        if (currentTab == Tab.BASIC) {
            drawBasicTabLabels(guiGraphics);
            renderFactionDropdownOverlay(guiGraphics, mouseX, mouseY, partialTicks);
            renderBehaviorDropdownOverlay(guiGraphics, mouseX, mouseY, partialTicks);
        } else if (currentTab == Tab.AI_MOVE) {
            drawAIMoveTabLabels(guiGraphics, partialTicks);
        } else if (currentTab == Tab.ATTACK) {
            int[] r = getAttackScrollViewportRect();
            // A second clip over the same viewport covers the labels, the projectile preview, the
            // scrollbar and the dropdowns. It is ended after the dropdowns.
            guiGraphics.m_280588_(r[0], r[1], r[0] + r[2], r[1] + r[3]);
            drawAttackTabLabels(guiGraphics);
            renderAttackProjectilePreview(guiGraphics, mouseX, mouseY, partialTicks);
            drawAttackScrollBar(guiGraphics);

            // 攻撃: 発射物種別カテゴリ/案のドロップダウンはリスト本体の上に被せる
            if (projectileCategoryDropdownOpen && projectileCategoryListWidget != null && projectileCategoryListWidget.isDropdownVisible()) {
                projectileCategoryListWidget.renderOverlay(guiGraphics, mouseX, mouseY, partialTicks);
            }
            if (projectileOptionDropdownOpen && projectileOptionListWidget != null && projectileOptionListWidget.isDropdownVisible()) {
                projectileOptionListWidget.renderOverlay(guiGraphics, mouseX, mouseY, partialTicks);
            }

            guiGraphics.m_280618_();
        } else if (currentTab == Tab.PREVIEW) {
            drawPreviewTabOverlays(guiGraphics);
        }

        // The picker is drawn over a translucent black layer covering the whole 480×270 panel. It
        // is synced every frame before drawing.
        if (currentTab == Tab.ATTACK && projectilePickerOpen) {
            syncProjectilePickerOverlay();
            guiGraphics.m_280509_(guiLeft, guiTop, guiLeft + 480, guiTop + 270, 0x96000000);
            projectilePickerOverlay.render(
                    guiGraphics,
                    this.f_96547_,
                    mouseX,
                    mouseY,
                    trOrEn("gui.mob_crafter.unitref.selector.projectile_title", "Projectile selector"),
                    trOrEn("gui.mob_crafter.unitref.category_label", "Folder"),
                    trOrEn("gui.mob_crafter.unitref.selector.options", "Candidates"),
                    trOrEn("gui.mob_crafter.unitref.selector.uncategorized_hint", "Uncategorized = units folder root"),
                    trOrEn("gui.mob_crafter.unitref.selector.empty", "No candidates")
            );
        }


        // The message is drawn after the picker, so save progress stays visible over the dimmed
        // layer.
        if (!message.isEmpty()) {
            guiGraphics.m_280056_(
                    this.f_96547_,
                    message,
                    guiLeft + 10,
                    guiTop + 270 - 40,
                    0x40A040,
                    false
            );
        }

        boolean tooltipHandled = false;
        // The || chain short-circuits, so only the first tab handler that reports a tooltip draws
        // one. Generic widget tooltips appear only when no tab handler drew anything.
        tooltipHandled = renderBasicTabTooltips(guiGraphics, mouseX, mouseY);
        tooltipHandled = tooltipHandled || renderAIMoveTabTooltips(guiGraphics, mouseX, mouseY);
        tooltipHandled = tooltipHandled || renderAttackTabTooltips(guiGraphics, mouseX, mouseY);
        tooltipHandled = tooltipHandled || renderPreviewTabTooltips(guiGraphics, mouseX, mouseY);

        if (!tooltipHandled) {
            this.renderGenericWidgetTooltips(guiGraphics, mouseX, mouseY);
        }

    }

    /**
     * Handles hover tooltips for the BASIC tab only; on any other tab it returns false at once.
     * True means the hover was consumed, whether or not a tooltip was drawn, and false means no
     * widget matched. Each check needs a non-null widget and both the f_93624_ and m_5953_ tests
     * to pass. The first match in this order wins.
     */
    private boolean renderBasicTabTooltips(GuiGraphics g, int mouseX, int mouseY) {
        if (currentTab != Tab.BASIC) return false;
        // Returning true here without drawing anything is deliberate, so the hover counts as
        // handled and no other tooltip is shown for this field.
        if (displayNameField != null && displayNameField.f_93624_ && displayNameField.m_5953_(mouseX, mouseY)) {
            return true; // ★表示名は説明なし
        }
        // Dropdown toggles have no explanations (no tooltips).
        if (factionDropdownButton != null && factionDropdownButton.f_93624_ && factionDropdownButton.m_5953_(mouseX, mouseY)) return true;
        if (behaviorDropdownButton != null && behaviorDropdownButton.f_93624_ && behaviorDropdownButton.m_5953_(mouseX, mouseY)) return true;
        // Checked before the open dropdowns and the text fields, so this button's tooltip takes
        // priority whenever both report a hover.
        if (renderLightweightButton != null && renderLightweightButton.f_93624_ && renderLightweightButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_render_lightweight_1", "Simplified rendering mode for very large units.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_render_lightweight_2", "Skips interior blocks and draws the surface as a flat-color mesh to reduce lag.");
            Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_render_lightweight_3", "Visuals are simplified (affects preview and in-world rendering).");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
            return true;
        }
        // Preset buttons are tested before factionField and behaviorField. If an open preset list
        // and a field both report a hover, the preset tooltip wins. Preset buttons are only
        // considered while their dropdown flag is set, even if they still pass the f_93624_ test.
        if (factionDropdownOpen) {
            for (Button b : factionPresetButtons) {
                if (b != null && b.f_93624_ && b.m_5953_(mouseX, mouseY)) {
                    String id = b.m_6035_() != null ? b.m_6035_().getString() : "";
                    // The tooltip key comes from the button's position in factionPresetButtons, so
                    // the list must be filled in the same order as these cases: neutral, friendly,
                    // enemy, hostile, monster. A sixth or later button falls to the default, which
                    // reuses the faction field's first tooltip key. indexOf returns the first
                    // match, so a button added twice always maps to its first position.
                    int idx = factionPresetButtons.indexOf(b);
                    String key;
                    switch (idx) {
                        case 0 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_neutral";
                        case 1 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_friendly";
                        case 2 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_enemy";
                        case 3 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_hostile";
                        case 4 -> key = "gui.mob_crafter.uniteditor.tooltip_faction_preset_monster";
                        default -> key = "gui.mob_crafter.uniteditor.tooltip_faction_1";
                    }
                    // The button's own label is the fallback text, and "Faction preset" is used
                    // when the label is missing or empty.
                    Component line1 = trOrEn(key, id.isEmpty() ? "Faction preset" : id);
                    g.m_280245_(f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                    return true;
                }
            }
        }
        if (behaviorDropdownOpen) {
            for (Button b : behaviorPresetButtons) {
                if (b != null && b.f_93624_ && b.m_5953_(mouseX, mouseY)) {
                    // Same index rule as the faction presets. The list order must be passive,
                    // battle, aggressive, betray, and any button past index 3 reuses the behavior
                    // field's first tooltip key.
                    int idx = behaviorPresetButtons.indexOf(b);
                    String key;
                    switch (idx) {
                        case 0 -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_preset_passive";
                        case 1 -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_preset_battle";
                        case 2 -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_preset_aggressive";
                        case 3 -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_preset_betray";
                        default -> key = "gui.mob_crafter.uniteditor.tooltip_behavior_1";
                    }
                    // Unlike the faction presets, the fallback never uses the button label.
                    Component line1 = trOrEn(key, "Behavior preset");
                    g.m_280245_(f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                    return true;
                }
            }
        }
        if (factionField != null && factionField.f_93624_ && factionField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_faction_1", "Faction affects targeting rules.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_faction_2", "Use the \u00e2\u2013\u00bc presets: neutral/friendly/enemy/hostile/monster.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (behaviorField != null && behaviorField.f_93624_ && behaviorField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_behavior_1", "Behavior controls when the unit attacks.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_behavior_2", "Use the \u00e2\u2013\u00bc presets: passive/battle/aggressive/betray.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }

        // This check runs after every toggle and field above it. The same keys also appear in
        // renderGenericWidgetTooltips with different fallback text for lines 1 and 3.
        if (movementTypeButton != null && movementTypeButton.f_93624_ && movementTypeButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_1", "ground: moves along terrain");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_2", "float: glides in the air (can move vertically)");
            Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_3", "Changes movement/controls and some mount rules.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (sharedButton != null && sharedButton.f_93624_ && sharedButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_shared_1", "Shared = visible/summonable by other players.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_shared_2", "Private units can only be viewed/summoned by the owner.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (publicEditableButton != null && publicEditableButton.f_93624_ && publicEditableButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_public_edit_1", "When Shared, allows other players to edit/rename/delete.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_public_edit_2", "Owner can always edit regardless of this toggle.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (mainArmButton != null && mainArmButton.f_93624_ && mainArmButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_main_arm_1", "Main arm affects held-item/attack animation basis.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_main_arm_2", "right/left/both are supported.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (summonLimitField != null && summonLimitField.f_93624_ && summonLimitField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_summon_limit_1", "Max simultaneous summons of this unit.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_summon_limit_2", "Server checks your units within a radius (128 blocks).");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (cooldownTicksField != null && cooldownTicksField.f_93624_ && cooldownTicksField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_cooldown_ticks_1", "Summon cooldown in ticks (20 ticks = 1 second).");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_cooldown_ticks_2", "Cooldown is enforced on the server.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (scaleField != null && scaleField.f_93624_ && scaleField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_scale_1", "Visual/body scale multiplier.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_scale_2", "Auto cost uses effectiveHeight = sizeY \u00c3\u2014 scale.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (maxHealthField != null && maxHealthField.f_93624_ && maxHealthField.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_max_hp_1", "Max HP (default 40 if unset).");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_max_hp_2", "Auto cost adds max(0, (maxHP-40)/20), rounded up.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }
        if (emitsLightButton != null && emitsLightButton.f_93624_ && emitsLightButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_emits_light_1", "If ON, renders at full brightness (glows).");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_emits_light_2", "Visual only; does not change attack/cost.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return true;
        }

        // Nothing on the BASIC tab matched, including the AI/Move and Attack widgets that are not
        // checked here.
        return false;
    }

    /**
     * Draws at most one tooltip per call, chosen in this order: suppressed AI/Move fields,
     * prev/next/save buttons, tab buttons, the movement type button, Attack-tab widgets, and then
     * a generic fallback for any other widget. Every specific check returns right after drawing,
     * so only the first match is shown.
     */
    private void renderGenericWidgetTooltips(GuiGraphics g, int mouseX, int mouseY) {
        if (currentTab == Tab.AI_MOVE) {
            // Movement speed / mount seat / front yaw have no explanation text.
            if (frontYawField != null && frontYawField.f_93624_ && frontYawField.m_5953_(mouseX, mouseY)) return;
            if (mountSeatCountField != null && mountSeatCountField.f_93624_ && mountSeatCountField.m_5953_(mouseX, mouseY)) return;
            if (movementSpeedField != null && movementSpeedField.f_93624_ && movementSpeedField.m_5953_(mouseX, mouseY)) return;
        }
        // Top/bottom buttons and tabs
        if (prevButton != null && prevButton.f_93624_ && prevButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_prev_1", "Previous unit");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_prev_2", "Does not save automatically.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (nextButton != null && nextButton.f_93624_ && nextButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_next_1", "Next unit");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_next_2", "Does not save automatically.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (saveButton != null && saveButton.f_93624_ && saveButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_save_1", "Save changes to the server.");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_save_2", "If you close without saving, changes are lost.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }

        if (tabBasicButton != null && tabBasicButton.f_93624_ && tabBasicButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_basic_1", "Basic settings");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_basic_2", "Name, faction, behavior, costs, etc.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (tabAIMoveButton != null && tabAIMoveButton.f_93624_ && tabAIMoveButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_ai_1", "AI / Move settings");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_ai_2", "Movement speed, mounting, facing, etc.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (tabAttackButton != null && tabAttackButton.f_93624_ && tabAttackButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_attack_1", "Attack settings");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_attack_2", "Melee and ranged parameters.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }
        if (tabPreviewButton != null && tabPreviewButton.f_93624_ && tabPreviewButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_preview_1", "Preview");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_tab_preview_2", "3D view and limb editing tools.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
            return;
        }

        // Basic tab widgets
        if (currentTab == Tab.BASIC && movementTypeButton != null && movementTypeButton.f_93624_ && movementTypeButton.m_5953_(mouseX, mouseY)) {
            Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_1", "ground: walks on terrain");
            Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_2", "float: glides in the air (can move vertically)");
            Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_movement_type_3", "Pick based on the feel you want.");
            g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
            return;
        }

        // Attack tab widgets
        if (currentTab == Tab.ATTACK) {
            if (projectileFireModeButton != null && projectileFireModeButton.f_93624_ && projectileFireModeButton.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_fire_mode_1", "Changes how the unit fires.");
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_fire_mode_2", "SINGLE: 1 shot / BURST: 3 shots over time");
                Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_fire_mode_3", "SPREAD: shotgun (uses Spread shots) / ARC: lobbed");
                Component line4 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_fire_mode_4", "RAIN: 5 shots from above / CIRCLE: 12 shots around you");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_(), line4.m_7532_()), mouseX, mouseY);
                return;
            }
            if (projectileSpreadCountField != null && projectileSpreadCountField.f_93624_ && projectileSpreadCountField.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spread_count_1", "Only used in SPREAD fire mode.");
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spread_count_2", "Clamped to 1-12 (default 3). More shots = wider spread.");
                Component line3 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spread_count_3", "Each shot uses the same projectile damage setting.");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
                return;
            }
            if (projectileSpinYawField != null && projectileSpinYawField.f_93624_ && projectileSpinYawField.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_yaw_1", "Yaw spin: rotate around the vertical axis.");
                // All three spin fields share this second-line key, so changing its text changes
                // the tooltip for yaw, pitch and roll together.
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_common_2", "Unit: deg/tick (20 ticks = 1s). Visual only.");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                return;
            }
            if (projectileSpinPitchField != null && projectileSpinPitchField.f_93624_ && projectileSpinPitchField.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_pitch_1", "Pitch spin: rotate around the left-right axis (nod).");
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_common_2", "Unit: deg/tick (20 ticks = 1s). Visual only.");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                return;
            }
            if (projectileSpinRollField != null && projectileSpinRollField.f_93624_ && projectileSpinRollField.m_5953_(mouseX, mouseY)) {
                Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_roll_1", "Roll spin: rotate around the forward axis (barrel roll).");
                Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_spin_common_2", "Unit: deg/tick (20 ticks = 1s). Visual only.");
                g.m_280245_(f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                return;
            }
        }

        // Generic fallback for any other widget
        for (Renderable renderable : this.f_169369_) {
            if (renderable instanceof AbstractWidget w) {
                if (w.f_93624_ && w.m_5953_(mouseX, mouseY)) {
                    Component title = w.m_6035_();
                    // A null message is replaced so the first tooltip line always has a component
                    // to split.
                    if (title == null) title = Component.m_237119_();
                    // EditBox gets the typing hint and every other widget type gets the click
                    // hint, so a widget subclass that is neither gets the button text.
                    if (w instanceof EditBox) {
                        Component hint = trOrEn("gui.mob_crafter.tooltip.editbox_1", "Type a value here.");
                        g.m_280245_(f_96547_, List.of(title.m_7532_(), hint.m_7532_()), mouseX, mouseY);
                    } else {
                        Component hint = trOrEn("gui.mob_crafter.tooltip.button_1", "Click to apply.");
                        g.m_280245_(f_96547_, List.of(title.m_7532_(), hint.m_7532_()), mouseX, mouseY);
                    }
                    return;
                }
            }
        }
    }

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

        /**
         * Returns true when the pointer is over an Attack tab control or the projectile preview,
         * whether or not a tooltip was drawn. Returns false on any other tab or when nothing
         * matched. Checks run in a fixed order and the first match wins, so overlapping controls
         * resolve to the one tested earlier.
         */
        private boolean renderAttackTabTooltips(GuiGraphics g, int mouseX, int mouseY) {
                if (currentTab != Tab.ATTACK) return false;
                // While the picker is open, any point inside it is claimed before the controls are
                // tested. Controls that lie beneath the overlay therefore never show their own
                // tooltip through it.
                if (projectilePickerOpen && projectilePickerOverlay.contains(mouseX, mouseY)) {
                        return true;
                }

                // Enabled toggles
                if (meleeEnabledButton != null && meleeEnabledButton.f_93624_ && meleeEnabledButton.m_5953_(mouseX, mouseY)) {
                        return true;
                }
                if (rangedEnabledButton != null && rangedEnabledButton.f_93624_ && rangedEnabledButton.m_5953_(mouseX, mouseY)) {
                        return true;
                }

                // Every control test uses the same three-part guard: a non-null reference, then
                // f_93624_, then m_5953_ at the pointer. The null check lets controls that were
                // never created on this screen be skipped safely.
                if (projectileCategoryButton != null && projectileCategoryButton.f_93624_ && projectileCategoryButton.m_5953_(mouseX, mouseY)) {
                	net.minecraft.network.chat.Component line1 = trOrEn(
                			"gui.mob_crafter.unitref.tooltip_category_1",
                			"Filter projectile candidates by folder/category."
                	);
                	net.minecraft.network.chat.Component line2 = trOrEn(
                			"gui.mob_crafter.unitref.tooltip_category_2",
                			"Click to open the folder list."
                	);
                	// Each tooltip is drawn at the pointer from a list of lines, one per
                	// translated component, in the order they were built.
                	g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                	return true;
                }

                // The shoot sound step and cycle buttons claim the hover silently. Only the test
                // button below draws a tooltip.
                if (projectileShootSoundPrevButton != null && projectileShootSoundPrevButton.f_93624_ && projectileShootSoundPrevButton.m_5953_(mouseX, mouseY)) {
                        return true;
                }
                if (projectileShootSoundCycleButton != null && projectileShootSoundCycleButton.f_93624_ && projectileShootSoundCycleButton.m_5953_(mouseX, mouseY)) {
                        return true;
                }
                if (projectileShootSoundTestButton != null && projectileShootSoundTestButton.f_93624_ && projectileShootSoundTestButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn(
                                "gui.mob_crafter.uniteditor.tooltip_sound_test_1",
                                "Plays the current shoot sound locally."
                        );
                        net.minecraft.network.chat.Component line2 = trOrEn(
                                "gui.mob_crafter.uniteditor.tooltip_sound_test_2",
                                "Uses the Volume/Pitch fields."
                        );
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }

                // The bound of 4 matches the length of both impact potion arrays. If those arrays
                // are resized, this loop must change with them. Null slots are skipped.
                for (int i = 0; i < IMPACT_EFFECT_SLOTS; i++) {
                        if (impactPotionPickPrevButtons[i] != null && impactPotionPickPrevButtons[i].f_93624_ && impactPotionPickPrevButtons[i].m_5953_(mouseX, mouseY)) {
                                return true;
                        }
                        if (impactPotionPickButtons[i] != null && impactPotionPickButtons[i].f_93624_ && impactPotionPickButtons[i].m_5953_(mouseX, mouseY)) {
                                return true;
                        }
                }

                // Fields
                if (meleeRangeField != null && meleeRangeField.f_93624_ && meleeRangeField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_range_1", "Melee attack range (blocks).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_range_2", "If enabled and target is within range, the unit can hit.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (meleeDamageField != null && meleeDamageField.f_93624_ && meleeDamageField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_damage_1", "Melee damage (4.0 \u00e2\u2030\u02c6 vanilla zombie).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_damage_2", "Auto cost adds max(0, (meleeDamage-4)\u00c3\u20141), rounded up.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (meleeCooldownField != null && meleeCooldownField.f_93624_ && meleeCooldownField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_cooldown_1", "Melee cooldown in ticks (20 ticks = 1 second).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_melee_cooldown_2", "Smaller = attacks more often.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }

                if (rangedRangeField != null && rangedRangeField.f_93624_ && rangedRangeField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_ranged_range_1", "Ranged attack range (blocks).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_ranged_range_2", "Auto cost adds range\u00c3\u20140.05 (when ranged is enabled).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (projectileDamageField != null && projectileDamageField.f_93624_ && projectileDamageField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_damage_1", "Projectile damage.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_damage_2", "Auto cost adds dmg\u00c3\u20141.0 (when ranged is enabled).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (rangedCooldownField != null && rangedCooldownField.f_93624_ && rangedCooldownField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_ranged_cooldown_1", "Ranged cooldown in ticks (20 ticks = 1 second).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_ranged_cooldown_2", "Smaller = shoots more often.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (projectileSpeedField != null && projectileSpeedField.f_93624_ && projectileSpeedField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_speed_1", "Projectile speed.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_speed_2", "Auto cost adds 0.5/speed (speed>0). Slower = higher cost.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (projectileSizeField != null && projectileSizeField.f_93624_ && projectileSizeField.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_size_1", "Projectile visual size (render scale).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_projectile_size_2", "Visual only (does not change damage or hit logic).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }

                // The select button is checked after the fields, so a field overlapping it keeps
                // the hover.
                if (projectileSelectButton != null && projectileSelectButton.f_93624_ && projectileSelectButton.m_5953_(mouseX, mouseY)) {
                	net.minecraft.network.chat.Component line1 = trOrEn(
                			"gui.mob_crafter.uniteditor.tooltip_projectile_select_1",
                			"Select the unit used as the projectile."
                	);
                	net.minecraft.network.chat.Component line2 = trOrEn(
                			"gui.mob_crafter.uniteditor.tooltip_projectile_select_2",
                			"(self) / empty means it fires its own unit as the projectile."
                	);
                	// This third line shares its key prefix with the category tooltip, because
                	// both describe the folder-filtered candidate list.
                	net.minecraft.network.chat.Component line3 = trOrEn(
                			"gui.mob_crafter.unitref.tooltip_projectile_dropdown",
                			"Candidates are filtered by the selected folder."
                	);
                	g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_(), line3.m_7532_()), mouseX, mouseY);
                	return true;
                }

                // Reached only when no control matched, so a control lying over the preview area
                // takes precedence over the preview tooltip.
                int[] preview = getAttackProjectilePreviewRect();
                // The preview rect is read as {x, y, width, height} with half-open bounds. For
                // example, {10, 20, 50, 40} matches x 10..59 and y 20..59, so a point at x = 60
                // falls outside.
                if (mouseX >= preview[0] && mouseX < preview[0] + preview[2]
                                && mouseY >= preview[1] && mouseY < preview[1] + preview[3]) {
                        List<FormattedCharSequence> lines = new ArrayList<>();
                        // Built as a mutable list because an optional third line may be appended
                        // below.
                        lines.add(trOrEn(
                                        "gui.mob_crafter.unitref.tooltip_projectile_preview_1",
                                        "Preview uses projectile travel yaw/pitch plus frontYaw correction."
                        ).m_7532_());
                        lines.add(trOrEn(
                                        "gui.mob_crafter.unitref.tooltip_projectile_preview_2",
                                        "Spin yaw/pitch/roll are applied with the same order as the in-game renderer."
                        ).m_7532_());
                        UnitReferenceOptions.Option option = getSelectedProjectileOption();
                        // The extra line is added only when an option is selected and it is
                        // flagged missing. It shows the stored id followed by the fallback label,
                        // so an unresolved projectile id stays visible in the tooltip.
                        if (option != null && option.missing) {
                                lines.add(Component.m_237113_(option.id + " -> " + trOrEn(
                                                "gui.mob_crafter.unitref.projectile_missing_fallback",
                                                "Flame"
                                ).getString()).m_7532_());
                        }
                        // The tooltip has two lines, or three when the selected projectile is
                        // missing.
                        g.m_280245_(this.f_96547_, lines, mouseX, mouseY);
                        return true;
                }
                // Nothing on the Attack tab is under the pointer.
                return false;
        }

        /**
         * Returns true when a Preview tab control under the pointer matched and its tooltip was
         * drawn. Returns false on any other tab or when nothing matched. As in the Attack tab, the
         * first match in this order wins.
         */
        private boolean renderPreviewTabTooltips(GuiGraphics g, int mouseX, int mouseY) {
                if (currentTab != Tab.PREVIEW) return false;
                // The order of the checks below sets precedence if controls overlap. It does not
                // follow the field declaration order.
                if (this.previewResetViewButton != null && this.previewResetViewButton.f_93624_ && this.previewResetViewButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_preview_reset_view_1", "Reset the 3D camera (yaw/pitch/zoom/pan).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbEditToggleButton != null && this.limbEditToggleButton.f_93624_ && this.limbEditToggleButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_edit_toggle_1", "Toggle limb edit mode (paint blocks onto the selected limb).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_edit_toggle_2", "Edit OFF = camera controls only.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbAxisButton != null && this.limbAxisButton.f_93624_ && this.limbAxisButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_axis_1", "Select the rotation axis used for swing animations.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbWalkSwingButton != null && this.limbWalkSwingButton.f_93624_ && this.limbWalkSwingButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_walk_swing_1", "Walk swing angle (degrees).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_walk_swing_2", "Bigger = wider motion while walking.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbIdleSwingButton != null && this.limbIdleSwingButton.f_93624_ && this.limbIdleSwingButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_idle_swing_1", "Idle swing angle (degrees).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_idle_swing_2", "Bigger = more motion while standing.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbIdleSpeedButton != null && this.limbIdleSpeedButton.f_93624_ && this.limbIdleSpeedButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_idle_speed_1", "Idle animation speed multiplier.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbWalkSpeedButton != null && this.limbWalkSpeedButton.f_93624_ && this.limbWalkSpeedButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_walk_speed_1", "Walk animation speed multiplier.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbMirrorButton != null && this.limbMirrorButton.f_93624_ && this.limbMirrorButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_mirror_1", "Mirror the selected left limb to the right side.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                // The mode button is tested after mirror, so mirror wins wherever the two overlap.
                if (this.limbModeButton != null && this.limbModeButton.f_93624_ && this.limbModeButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_mode_1", "Edit mode: ADD / REMOVE / PIVOT.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_mode_2", "PIVOT moves the limb rotation origin.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }

                if (this.limbClearButton != null && this.limbClearButton.f_93624_ && this.limbClearButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_clear_1", "Clear blocks and pivot data of the selected limb.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_clear_2", "This affects appearance only.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.previewReloadDataButton != null && this.previewReloadDataButton.f_93624_ && this.previewReloadDataButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_preview_reload_1", "Reload the unit data from disk (discard unsaved limb changes).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbSaveButton != null && this.limbSaveButton.f_93624_ && this.limbSaveButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_save_1", "Save limb edits to the server unit definition (JSON).");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_save_2", "Requires permission (owner or public-edit shared unit).");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbConnCapButton != null && this.limbConnCapButton.f_93624_ && this.limbConnCapButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_conn_cap_1", "Selection cap for Connected/Line modes.");
                        net.minecraft.network.chat.Component line2 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_conn_cap_2", "Shift-click to decrease.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_(), line2.m_7532_()), mouseX, mouseY);
                        return true;
                }
                if (this.limbConnButton != null && this.limbConnButton.f_93624_ && this.limbConnButton.m_5953_(mouseX, mouseY)) {
                        net.minecraft.network.chat.Component line1 = trOrEn("gui.mob_crafter.uniteditor.tooltip_limb_conn_1", "Change selection mode: Single / Connected / Line.");
                        g.m_280245_(this.f_96547_, List.of(line1.m_7532_()), mouseX, mouseY);
                        return true;
                }
                // Nothing on the Preview tab is under the pointer.
                return false;
        }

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

	/**
	 * Draws the 3D preview and rebuilds all picking state for this frame. Pick data is cleared
	 * first so a frame that returns early (no unit, no blocks, empty bounds) never leaves hover or
	 * selection tied to an older frame. The Integer.MIN_VALUE mouse sentinels make the first
	 * lookup after this miss any cached hit.
	 */
	private void renderPreview3D(GuiGraphics guiGraphics, float partialTicks) {
		pickEntries.clear();
		previewRayPickActive = false;
		previewPickBase = null;
		previewPickInv = null;
		previewPickLast = null;
		previewPickLastMx = Integer.MIN_VALUE;
		previewPickLastMy = Integer.MIN_VALUE;

		// Prefer the real synced data (which may be lightweight for massive units).
		UnitData data = getSelectedUnit();
		if (data == null)
			return;

		// Some sync paths send a lightweight DTO (blocks omitted). If we have no blocks,
		// pull them from the cached server unit.
		if ((data.blocks == null || data.blocks.isEmpty()) && data.id != null) {
			UnitData cached = UnitEditorClient.getServerUnitById(data.id);
			if (cached != null && cached.blocks != null && !cached.blocks.isEmpty()) {
				boolean keepRenderLightweight = data.renderLightweight;
				// This assigns the cached list object itself, so both units share one block list
				// from here on.
				data.blocks = cached.blocks;
				data.originX = cached.originX;
				data.originY = cached.originY;
				data.originZ = cached.originZ;
				data.pivotDx = cached.pivotDx;
				data.pivotDy = cached.pivotDy;
				data.pivotDz = cached.pivotDz;
				data.sizeX = cached.sizeX;
				data.sizeY = cached.sizeY;
				data.sizeZ = cached.sizeZ;
				data.scale = cached.scale;
				// Keep the render strategy sticky once we know this unit is "huge".
				data.renderLightweight = keepRenderLightweight;
			}
		}

		// Keep limb overlay data synced even for lightweight sync payloads.
		if (data.id != null) {
			UnitData cached = UnitEditorClient.getServerUnitById(data.id);
			// Limbs are filled only while still null, so later cache updates never replace them.
			if (cached != null && cached.limbs != null && data.limbs == null) {
				data.limbs = cached.limbs;

				// Only auto-load limbs from server if the UI is still pristine.
				// This prevents later sync updates from undoing local edits.
				if (isAllLimbUiPristine() && !limbsEverLoadedForUnit) {
					loadLimbStateFromUnit(data);
					updatePreviewButtonLabels();
				}
			}
		}

		if (data.blocks == null || data.blocks.isEmpty()) {
			// Request data from server so lists populate when the server later sends it.
			maybeRequestSelectedUnitData(true, true);
			// Show a tiny status hint so the box doesn't look empty.
			guiGraphics.m_280056_(this.f_96547_, "(loading...)", previewBoxX + 8, previewBoxY + 52, 0xFFB0B0B0, false);
			long now = System.currentTimeMillis();
			if (previewLastDataRequestMs > 0) {
				// Clamped at zero so a backwards clock never shows a negative age. For example,
				// 1500 ms shows as "1.5s ago".
				long age = Math.max(0L, now - previewLastDataRequestMs);
				guiGraphics.m_280056_(this.f_96547_, "req: " + (age / 1000f) + "s ago", previewBoxX + 8, previewBoxY + 64, 0xFF909090, false);
			}
			if (previewLastDataReceiveMs > 0) {
				long age = Math.max(0L, now - previewLastDataReceiveMs);
				guiGraphics.m_280056_(this.f_96547_, "recv: " + (age / 1000f) + "s ago", previewBoxX + 8, previewBoxY + 76, 0xFF909090, false);
			}
			return;
		}

		boolean lightweightRendered = false;



		// Massive units: use the chunked lightweight renderer instead of per-block submissions.
		if (data.renderLightweight) {
			// On the preview tab, render a copy carrying the preview limb set so limbs can animate.
			UnitData renderData = data;
			if (currentTab == Tab.PREVIEW) {
				UnitData copy = shallowCopyForPreviewRender(data);
				if (copy != null) {
					copy.limbs = buildLimbSetForPreview(data, true);
					renderData = copy;
				}
			}

			// Clip to the preview box so massive units never draw outside.
			guiGraphics.m_280588_(previewBoxX, previewBoxY, previewBoxX + previewBoxW, previewBoxY + previewBoxH);
			try {

				// Render the lightweight (chunked) body.
				UnitEditorClient.renderUnitPreview3DLightweightInBox(
						guiGraphics,
						previewBoxX,
						previewBoxY,
						previewBoxW,
						previewBoxH,
						renderData,
						previewYawDeg,
						previewPitchDeg,
						previewZoom,
						previewPanX,
						previewPanY,
						true,
						true,
						!limbEditEnabled,
						partialTicks);
			} finally {
				guiGraphics.m_280618_();
			}
			lightweightRendered = true;
			// Limb editing continues below to build pick data and highlights.
			if (!limbEditEnabled)
				return;

		}

		// Compute bounds (relative coords, with pivot/center alignment) for positioning.
		float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;

		// Track min/max ABS block coordinates for ray-pick bounds (dx,dy,dz).
		int minAbsX = Integer.MAX_VALUE, minAbsY = Integer.MAX_VALUE, minAbsZ = Integer.MAX_VALUE;
		int maxAbsX = Integer.MIN_VALUE, maxAbsY = Integer.MIN_VALUE, maxAbsZ = Integer.MIN_VALUE;

		for (UnitBlockDef def : data.blocks) {
			if (def == null)
				continue;
			if (def.blockId == null || def.blockId.isEmpty())
				continue;

			final int absX = def.dx;
			final int absY = def.dy;
			final int absZ = def.dz;
			if (absX < minAbsX)
				minAbsX = absX;
			if (absY < minAbsY)
				minAbsY = absY;
			if (absZ < minAbsZ)
				minAbsZ = absZ;
			if (absX > maxAbsX)
				maxAbsX = absX;
			if (absY > maxAbsY)
				maxAbsY = absY;
			if (absZ > maxAbsZ)
				maxAbsZ = absZ;

			// Relative to pivot, offset by +0.5 on X/Z to the block center.
			float cx = (absX - data.pivotDx) + 0.5f;
			float cy = (absY - data.pivotDy);
			float cz = (absZ - data.pivotDz) + 0.5f;

			float minxB = cx - 0.5f;
			float maxxB = cx + 0.5f;
			float minyB = cy;
			float maxyB = cy + 1f;
			float minzB = cz - 0.5f;
			float maxzB = cz + 0.5f;

			if (minxB < minX)
				minX = minxB;
			if (minyB < minY)
				minY = minyB;
			if (minzB < minZ)
				minZ = minzB;
			if (maxxB > maxX)
				maxX = maxxB;
			if (maxyB > maxY)
				maxY = maxyB;
			if (maxzB > maxZ)
				maxZ = maxzB;
		}

		// If every block was skipped (null or empty id), bounds stay infinite and nothing is
		// drawn.
		if (!Float.isFinite(minX) || !Float.isFinite(maxX))
			return;

		float centerX = (minX + maxX) * 0.5f;
		float centerY = (minY + maxY) * 0.5f;
		float centerZ = (minZ + maxZ) * 0.5f;

		// Fit scale to the preview box.
		float scale;
		if (lightweightRendered) {
			float sx; // Use unit metadata when available, fall back to computed bounds.
			float sy;
			float sz;
			// Stored size is used when positive; otherwise the computed extent is used, at least
			// 1.
			if (data.sizeX > 0)
				sx = (float) data.sizeX;
			else
				sx = Math.max(1f, maxX - minX);
			if (data.sizeY > 0)
				sy = (float) data.sizeY;
			else
				sy = Math.max(1f, maxY - minY);
			if (data.sizeZ > 0)
				sz = (float) data.sizeZ;
			else
				sz = Math.max(1f, maxZ - minZ);
			// XZ diagonal: Pythagorean of horizontal extents.
			float diagXZ = (float) Math.sqrt(sx * sx + sz * sz);
			if (!Float.isFinite(diagXZ) || diagXZ <= 0.001f)
				diagXZ = Math.max(sx, sz);
			// Conservative projection estimate for pitched overlay: pitch blends between XZ and Y.
			float pitchRad = (float) Math.toRadians(previewPitchDeg);
			float c = (float) Math.cos(pitchRad);
			float s = (float) Math.sin(pitchRad);
			// Width is dominated by XZ projection in most views.
			float projW = Math.max(0.001f, diagXZ);
			// Height blends between Y when flat and the XZ diagonal when pitched.
			float projH = Math.max(0.001f, sy * Math.abs(c) + diagXZ * Math.abs(s));
			float margin = 0.92f;
			float fitScaleX = (previewBoxW * margin) / projW;
			float fitScaleY = (previewBoxH * margin) / projH;
			float base = Math.min(fitScaleX, fitScaleY);
			// Zoom is floored at 0.05 here, then scale is clamped to 0.15..120. The
			// non-lightweight branch clamps to 0.25..90 instead.
			scale = base * Math.max(0.05f, previewZoom);
			if (!Float.isFinite(scale) || scale <= 0f)
				scale = 1f;
			scale = Mth.m_14036_(scale, 0.15f, 120f);
		} else {
			// Rotation-aware screen extents of the bounds around the local center.
			float[] rotExt = computeRotatedExtents(minX, minY, minZ, maxX, maxY, maxZ, centerX, centerY, centerZ, previewYawDeg, previewPitchDeg);
			float rotW = Math.max(0.001f, rotExt[0]);
			float rotH = Math.max(0.001f, rotExt[1]);
			float margin = 0.88f;
			float fitScaleX = (previewBoxW * margin) / rotW;
			float fitScaleY = (previewBoxH * margin) / rotH;
			float baseScale = Math.min(fitScaleX, fitScaleY);
			scale = baseScale * previewZoom;
			scale = Mth.m_14036_(scale, 0.25f, 90f);
		}

		PoseStack poseStack = guiGraphics.m_280168_();
		poseStack.m_85836_();

		float screenCenterX = previewBoxX + (previewBoxW / 2.0f) + previewPanX;
		float screenCenterY = previewBoxY + (previewBoxH / 2.0f) + previewPanY;
		// Push into a higher UI layer; use higher z in lightweight mode.
		poseStack.m_252880_(screenCenterX, screenCenterY, lightweightRendered ? 220.0f : 200.0f);
		// The negative Y scale flips model Y up, because GUI Y grows downward.
		poseStack.m_85841_(scale, -scale, scale);

		// Apply the unit's front-facing yaw offset so yaw 0 shows the front.
		float yawDeg = previewYawDeg - data.frontYaw;
		poseStack.m_252781_(Axis.f_252436_.m_252977_(yawDeg)); // Yaw (Y axis)
		poseStack.m_252781_(Axis.f_252529_.m_252977_(previewPitchDeg)); // Pitch (X axis)
		// Centering last means the rotations above turn the model about its bounds center.
		poseStack.m_252880_(-centerX, -centerY, -centerZ);

		Minecraft mc = Minecraft.m_91087_();
		BlockRenderDispatcher blockRenderer = mc.m_91289_();
		// Avoid creating an unused BufferSource in lightweight mode.
		MultiBufferSource.BufferSource buffer = lightweightRendered ? null : mc.m_91269_().m_110104_();
		int light = data.emitsLight ? 15728880 : 13631696;

		UnitRenderBlockCache.CacheEntry cache = UnitRenderBlockCache.get(data);
		List<UnitRenderBlockCache.RenderBlock> renderBlocks = cache != null ? cache.getRenderBlocks() : null;

		// If the lightweight renderer saved the exact pose matrix it used to draw, prefer that for ray picking.
		if (lightweightRendered && data.id != null && cache != null) {
			try {
				Matrix4f m = UnitEditorClient.getLastGuiLightPreviewPickBase(cache.getFingerprint());
				if (m != null) {
					previewPickBase = m;
					previewPickInv = new Matrix4f(m).invert();
					previewPickSpaceAbsolute = true;
				}
			} catch (Throwable ignored) {
			}
		}

		try {
			// Ray picking is used for extremely large units. For normal sized units,
			// the per-block pass populates `pickEntries` for exact hit highlighting.
			final int RAY_PICK_THRESHOLD_BLOCKS = 12_000;

			if (lightweightRendered && limbEditEnabled && renderBlocks != null && renderBlocks.size() >= RAY_PICK_THRESHOLD_BLOCKS) {
				previewRayPickActive = true;

				// If we couldn't get the exact matrix from the lightweight renderer, build a best-effort
				// relative pick-space from the current pose.
				if (previewPickBase == null || previewPickInv == null) {
					// The fallback matrix is a copy of the pose after scale, rotation and
					// centering. It maps pivot-relative block coords, hence the relative flag.
					previewPickBase = new Matrix4f(poseStack.m_85850_().m_252922_());
					previewPickInv = new Matrix4f(previewPickBase).invert();
					previewPickSpaceAbsolute = false;
				}

				// Pick bounds:
				//  - absolute pick-space: ABS block coords (dx,dy,dz)
				//  - relative pick-space: block coords relative to pivot
				if (previewPickSpaceAbsolute) {
					previewPickMinBX = minAbsX;
					previewPickMinBY = minAbsY;
					previewPickMinBZ = minAbsZ;
					previewPickMaxBX = maxAbsX;
					previewPickMaxBY = maxAbsY;
					previewPickMaxBZ = maxAbsZ;
				} else {
					// Relative bounds include the +1 block extent, so floor(min) and ceil(max)-1
					// give inclusive block indices. For example, X bounds -2.0..3.0 become blocks
					// -2..2.
					previewPickMinBX = Mth.m_14143_(minX);
					previewPickMinBY = Mth.m_14143_(minY);
					previewPickMinBZ = Mth.m_14143_(minZ);
					previewPickMaxBX = Mth.m_14167_(maxX) - 1;
					previewPickMaxBY = Mth.m_14167_(maxY) - 1;
					previewPickMaxBZ = Mth.m_14167_(maxZ) - 1;
				}

				ensurePreviewPickBlocks(cache, data, previewPickSpaceAbsolute);
			}
		} catch (Throwable ignored) {
			previewRayPickActive = false;
			previewPickBase = null;
			previewPickInv = null;
			previewPickSpaceAbsolute = false;
		}

		// Animate only when we're NOT currently editing limbs.
		// This keeps clicks/drags accurate.
		boolean animateLimbs = !limbEditEnabled;
		float t = 0f;
		if (animateLimbs) {
			t = getPreviewAnimTime(partialTicks);
		}

		// Wings "book" animation: chosen once so we can reliably detect whether a wing block is left or right.
		char previewWingsSideAxis = chooseSideAxisForBookFlap(limbWings);

		// Overlay data for limb bounds - use relative preview coordinates
		final Set<Long> limbBoundaryBlocks = animateLimbs ? buildLimbBoundaryPreview(
				buildAbsLimbBlockSetPreview(limbLeftArm),
				buildAbsLimbBlockSetPreview(limbRightArm),
				buildAbsLimbBlockSetPreview(limbLeftLeg),
				buildAbsLimbBlockSetPreview(limbRightLeg),
				buildAbsLimbBlockSetPreview(limbWings),
				buildAbsLimbBlockSetPreview(limbTail),
				buildAbsLimbBlockSetPreview(limbBreath)) : null;

		// The per-block pass runs only with cached render blocks and no ray picking; in every
		// other case the loop below parses data.blocks again.
		if (renderBlocks != null && !previewRayPickActive) {
			for (UnitRenderBlockCache.RenderBlock rb : renderBlocks) {
				BlockState state = rb.state;
				if (state == null || state.m_60795_())
					continue;

				int bx = rb.dx - data.pivotDx;
				int by = rb.dy - data.pivotDy;
				int bz = rb.dz - data.pivotDz;

				poseStack.m_85836_();

				// Limb animation preview: apply per-part rotation around pivot.
				if (animateLimbs) {
					// Breath is a separate check, not part of the else-if chain below, so a block
					// can both bob vertically and also swing with one other limb.
					if (isBlockInLimb(limbBreath, bx, by, bz)) {
						LimbPartState st = limbBreath;

						// Zero or negative speeds fall back to 0.6, so a bad value slows nothing
						// to a standstill.
						float idleSpeed = st.idleSpeed <= 0 ? 0.6f : st.idleSpeed;
						float walkSpeed = st.walkSpeed <= 0 ? 0.6f : st.walkSpeed;
						// Swing degrees become a vertical amplitude in blocks: the default 8° idle
						// gives 8/45*0.25 ≈ 0.044, and the default 28° walk gives 28/90*0.4 ≈
						// 0.124.
						float idleAmpBlocks = (st.idleSwingDeg / 45.0f) * 0.25f;
						float walkAmpBlocks = (st.walkSwingDeg / 90.0f) * 0.4f;
						if (Float.isNaN(idleAmpBlocks))
							idleAmpBlocks = 0;
						if (Float.isNaN(walkAmpBlocks))
							walkAmpBlocks = 0;
						// Without alwaysAnimate the walk term is damped to 60%.
						float sf = st.alwaysAnimate ? 1.0f : 0.6f;
						float y = Mth.m_14031_(t * 0.1f * idleSpeed + 0.0f) * idleAmpBlocks + Mth.m_14031_(t * 0.15f * walkSpeed + 0.0f)
								* walkAmpBlocks * sf;
						poseStack.m_252880_(0, y, 0);
					}
					LimbPartState st = null;
					float ang = 0f;
					float phase = 0f;

					// The first matching limb wins, so a block listed in two limbs uses the
					// earlier one. Right arm and left leg get a phase of π, so they swing against
					// left arm and right leg.
					if (isBlockInLimb(limbLeftArm, bx, by, bz)) {
						st = limbLeftArm;
						phase = 0f;
					} else if (isBlockInLimb(limbRightArm, bx, by, bz)) {
						st = limbRightArm;
						phase = (float) Math.PI;
					} else if (isBlockInLimb(limbLeftLeg, bx, by, bz)) {
						st = limbLeftLeg;
						phase = (float) Math.PI;
					} else if (isBlockInLimb(limbRightLeg, bx, by, bz)) {
						st = limbRightLeg;
						phase = 0f;
					} else if (isBlockInLimb(limbWings, bx, by, bz)) {
						st = limbWings;
						phase = 0f;
					} else if (isBlockInLimb(limbTail, bx, by, bz)) {
						// Tail animates as a whip: same base axis as other parts, but add a phase
						// offset based on distance from pivot so it ripples.
						st = limbTail;
						phase = 0f;
					}

					// A limb without a pivot does not rotate, even if it has blocks.
					if (st != null && st.hasPivot) {
						float extraPhase = 0f;
						if (st == limbTail) {
							int relX = bx - st.pivotX;
							int relY = by - st.pivotY;
							int relZ = bz - st.pivotZ;
							// The tail ripple uses Manhattan distance from the pivot. For a block
							// at (2,-1,0) relative to it, seg = 3 and the extra phase is 1.35 rad.
							int seg = Math.abs(relX) + Math.abs(relY) + Math.abs(relZ);
							extraPhase = seg * 0.45f;
						}
						ang = computePreviewLimbAngleDeg(st, t, phase + extraPhase);

						// Wings: show a "book" flap instead of a uniform swing.
						if (st == limbWings) {
							// Use the configured swing amplitude so UI sliders still matter.
							float dir = st.walkSwingDeg != 0f ? st.walkSwingDeg : st.idleSwingDeg;
							if (dir == 0f)
								dir = 1f;
							ang = Math.copySign(Math.abs(ang), dir);

							int sideCoord = (previewWingsSideAxis == 'Y') ? (by - st.pivotY)
									: (previewWingsSideAxis == 'Z' ? (bz - st.pivotZ) : (bx - st.pivotX));
							// A block level with the pivot on the side axis counts as the positive
							// side.
							float sideSign = sideCoord >= 0 ? 1.0f : -1.0f;

							// Mirror rotation for left side so both wings open symmetrically.
							ang *= sideSign;
						}

						// The pivot sits at the block's X/Z center and bottom Y, which matches the
						// per-block translate below. The translate, rotate, translate-back order
						// makes the rotation happen about that point.
						float px = st.pivotX + 0.5f;
						float py = (float) st.pivotY;
						float pz = st.pivotZ + 0.5f;
						poseStack.m_252880_(px, py, pz);
						mulPoseAxisDegrees(poseStack, st.axis, ang);
						poseStack.m_252880_(-px, -py, -pz);
					}
				}

				poseStack.m_85837_(bx + 0.5, by, bz + 0.5);

				// Track screen bounds for picking.
				addPickEntryForCurrentPose(poseStack, bx, by, bz);

				// Skip face culling if this block has limb boundary overlay
				long key = BlockPos.m_121882_(bx, by, bz);
				byte hiddenMask = rb.hiddenFacesMask;
				if (limbBoundaryBlocks != null && limbBoundaryBlocks.contains(key)) {
					// A mask of 0 draws every face of boundary blocks, even ones a neighbour would
					// normally hide.
					hiddenMask = 0; // Don't hide any faces for limb boundary blocks
				}

				if (!lightweightRendered) {
					UnitBlockRenderUtil.renderSingleBlockWithFaceCulling(
							blockRenderer, state, hiddenMask, false,
							poseStack, buffer, light, OverlayTexture.f_118083_);
				}

				// Every push in this loop needs this pop, or the pose leaks into the next block.
				poseStack.m_85849_();
			}
		} else {
			// fallback to the slower per-frame parsing path
			for (UnitBlockDef def : data.blocks) {
				if (def == null)
					continue;
				if (def.blockId == null || def.blockId.isEmpty())
					continue;

				BlockState state = MobCrafterAPI.buildBlockState(def);
				if (state == null || state.m_60795_())
					continue;

				int bx = def.dx - data.pivotDx;
				int by = def.dy - data.pivotDy;
				int bz = def.dz - data.pivotDz;

				poseStack.m_85836_();

				if (animateLimbs) {
					if (isBlockInLimb(limbBreath, bx, by, bz)) {
						LimbPartState st = limbBreath;

						float idleSpeed = st.idleSpeed <= 0 ? 0.6f : st.idleSpeed;
						float walkSpeed = st.walkSpeed <= 0 ? 0.6f : st.walkSpeed;
						float idleAmpBlocks = (st.idleSwingDeg / 45.0f) * 0.25f;
						float walkAmpBlocks = (st.walkSwingDeg / 90.0f) * 0.4f;
						if (Float.isNaN(idleAmpBlocks))
							idleAmpBlocks = 0;
						if (Float.isNaN(walkAmpBlocks))
							walkAmpBlocks = 0;
						float sf = st.alwaysAnimate ? 1.0f : 0.6f;
						float y = Mth.m_14031_(t * 0.1f * idleSpeed + 0.0f) * idleAmpBlocks + Mth.m_14031_(t * 0.15f * walkSpeed + 0.0f)
								* walkAmpBlocks * sf;
						poseStack.m_252880_(0, y, 0);
					}
					LimbPartState st = null;
					float ang = 0f;
					float phase = 0f;

					if (isBlockInLimb(limbLeftArm, bx, by, bz)) {
						st = limbLeftArm;
						phase = 0f;
					} else if (isBlockInLimb(limbRightArm, bx, by, bz)) {
						st = limbRightArm;
						phase = (float) Math.PI;
					} else if (isBlockInLimb(limbLeftLeg, bx, by, bz)) {
						st = limbLeftLeg;
						phase = (float) Math.PI;
					} else if (isBlockInLimb(limbRightLeg, bx, by, bz)) {
						st = limbRightLeg;
						phase = 0f;
					} else if (isBlockInLimb(limbWings, bx, by, bz)) {
						st = limbWings;
						phase = 0f;
					} else if (isBlockInLimb(limbTail, bx, by, bz)) {
						st = limbTail;
						phase = 0f;
					}

					if (st != null && st.hasPivot) {
						float extraPhase = 0f;
						if (st == limbTail) {
							int relX = bx - st.pivotX;
							int relY = by - st.pivotY;
							int relZ = bz - st.pivotZ;
							int seg = Math.abs(relX) + Math.abs(relY) + Math.abs(relZ);
							extraPhase = seg * 0.45f;
						}
						ang = computePreviewLimbAngleDeg(st, t, phase + extraPhase);

						if (st == limbWings) {
							// Use the configured swing amplitude so UI sliders still matter.
							float dir = st.walkSwingDeg != 0f ? st.walkSwingDeg : st.idleSwingDeg;
							if (dir == 0f)
								dir = 1f;
							ang = Math.copySign(Math.abs(ang), dir);

							// Mirror rotation for left side so both wings open symmetrically.
							int sideCoord = (previewWingsSideAxis == 'Y') ? (by - st.pivotY)
									: (previewWingsSideAxis == 'Z' ? (bz - st.pivotZ) : (bx - st.pivotX));
							float sideSign = sideCoord >= 0 ? 1.0f : -1.0f;
							ang *= sideSign;
						}

						float px = st.pivotX + 0.5f;
						float py = (float) st.pivotY;
						float pz = st.pivotZ + 0.5f;
						poseStack.m_252880_(px, py, pz);
						mulPoseAxisDegrees(poseStack, st.axis, ang);
						poseStack.m_252880_(-px, -py, -pz);
					}
				}

				poseStack.m_85837_(bx + 0.5, by, bz + 0.5);
				addPickEntryForCurrentPose(poseStack, bx, by, bz);
				if (!lightweightRendered) {
					blockRenderer.m_110912_(state, poseStack, buffer, light, OverlayTexture.f_118083_);
				}
				poseStack.m_85849_();
			}
		}

		if (!lightweightRendered && buffer != null) {
			buffer.m_109911_();
		}

		if (previewPickBase == null) {
			previewPickBase = new Matrix4f(poseStack.m_85850_().m_252922_()).translate(-data.pivotDx, -data.pivotDy, -data.pivotDz);
		}

		poseStack.m_85849_();

		// Draw selection overlays based on what we actually rendered.
		PickEntry hovered = findTopPick(latestMouseX, latestMouseY);
		LimbPartState cur = getSelectedLimbState();
		if (limbEditEnabled) {
			PickEntry pivotPick = null;
			if (previewRayPickActive) {
				if (cur != null && cur.hasPivot && previewPickBase != null) {
					try {
						// Draw the selected limb by projecting its rel-blocks (sampled when very large).
						if (cur.relBlockKeys != null && !cur.relBlockKeys.isEmpty()) {
							// In ray mode we don't store screen-space pickEntries, but we can still render the
							// selected limb as a tinted overlay so it's obvious what you're editing.
							final int MAX_RECTS = 4500;
							int sz = cur.relBlockKeys.size();
							// Large limbs are sampled by taking every step-th key, with step =
							// ceil(size / MAX_RECTS). 10,000 keys give step 3, which draws about
							// 3,334 rectangles.
							int step = sz > MAX_RECTS ? (sz + MAX_RECTS - 1) / MAX_RECTS : 1;
							int i = 0;
							for (long rk : cur.relBlockKeys) {
								if (step > 1 && (i++ % step) != 0)
									continue;
								int rx = BlockPos.m_121983_(rk);
								int ry = BlockPos.m_122008_(rk);
								int rz = BlockPos.m_122015_(rk);
								// Limb keys are relative to the limb pivot. Adding the pivot gives
								// unit-pivot-relative coords, and adding the unit pivot on top
								// gives absolute coords.
								int bx = cur.pivotX + rx;
								int by = cur.pivotY + ry;
								int bz = cur.pivotZ + rz;
								PickEntry pe;
								if (previewPickSpaceAbsolute) {
									int ax = data.pivotDx + bx;
									int ay = data.pivotDy + by;
									int az = data.pivotDz + bz;
									pe = projectBlockPickEntry(previewPickBase, ax, ay, az, bx, by, bz);
								} else {
									pe = projectBlockPickEntry(previewPickBase, bx, by, bz);
								}
								if (pe != null) {
									// Pick rectangles are inclusive, and the fill's far edge is
									// exclusive, hence the +1.
									guiGraphics.m_280509_(pe.minX, pe.minY, pe.maxX + 1, pe.maxY + 1, 0x8000FF00);
								}
							}
						}
					} catch (Throwable ignored) {
					}
					// Pivot
					if (previewPickSpaceAbsolute) {
						int ax = data.pivotDx + cur.pivotX;
						int ay = data.pivotDy + cur.pivotY;
						int az = data.pivotDz + cur.pivotZ;
						pivotPick = projectBlockPickEntry(previewPickBase, ax, ay, az, cur.pivotX, cur.pivotY, cur.pivotZ);
					} else {
						pivotPick = projectBlockPickEntry(previewPickBase, cur.pivotX, cur.pivotY, cur.pivotZ);
					}
					if (pivotPick != null) {
						guiGraphics.m_280509_(pivotPick.minX, pivotPick.minY, pivotPick.maxX + 1, pivotPick.maxY + 1, 0x80FF00FF);
					}
				}
			} else {
				for (PickEntry e : pickEntries) {
					// Selected limb blocks
					if (isBlockInSelectedLimb(e.blockX, e.blockY, e.blockZ)) {
						guiGraphics.m_280509_(e.minX, e.minY, e.maxX + 1, e.maxY + 1, 0x8000FF00);
					}
					// Pivot
					if (cur != null && cur.hasPivot && e.blockX == cur.pivotX && e.blockY == cur.pivotY && e.blockZ == cur.pivotZ) {
						guiGraphics.m_280509_(e.minX, e.minY, e.maxX + 1, e.maxY + 1, 0x80FF00FF);
						pivotPick = e;
					}
				}
			}

			// Show a visible 2D pivot marker when we have a pivot,
			// with a cross through it to make it easier to understand what we'll rotate around.
			if (pivotPick != null) {
				// The pivot marker sits at the integer center of its pick rectangle, and the cross
				// spans the whole preview box.
				int cx = (pivotPick.minX + pivotPick.maxX) / 2;
				int cy = (pivotPick.minY + pivotPick.maxY) / 2;
				int col = 0xA0FF0000; // alpha + red
				// 2D cross through the pivot inside the preview box.
				guiGraphics.m_280509_(previewBoxX, cy, previewBoxX + previewBoxW, cy + 1, col);
				guiGraphics.m_280509_(cx, previewBoxY, cx + 1, previewBoxY + previewBoxH, col);
				// Strong marker.
				guiGraphics.m_280509_(cx - 2, cy, cx + 3, cy + 1, 0xFFFF0000);
				guiGraphics.m_280509_(cx, cy - 2, cx + 1, cy + 3, 0xFFFF0000);
			}
		}
		// Hover highlight on top
		if (hovered != null) {
			guiGraphics.m_280509_(hovered.minX, hovered.minY, hovered.maxX + 1, hovered.maxY + 1, 0x80FFFF00);
		}

		// Preview overlays (rendered last so they can't be hidden by block rendering)
		if (previewOverlay == PreviewOverlay.PROJECTILE_ORIGIN && previewPickBase != null) {
			// Text in the launch field takes precedence, with the stored offset as the fallback
			// value.
			float loX = previewLaunchXField != null ? parseFloatOr(data.projectileLaunchOffsetX, previewLaunchXField.m_94155_())
					: data.projectileLaunchOffsetX;
			float loY = previewLaunchYField != null ? parseFloatOr(data.projectileLaunchOffsetY, previewLaunchYField.m_94155_())
					: data.projectileLaunchOffsetY;
			float loZ = previewLaunchZField != null ? parseFloatOr(data.projectileLaunchOffsetZ, previewLaunchZField.m_94155_())
					: data.projectileLaunchOffsetZ;
			// Launch point = pivot + offset.
			float gx = (data.pivotDx + loX);
			float gy = (data.pivotDy + loY);
			float gz = (data.pivotDz + loZ);
			if (previewPickSpaceAbsolute) {
			}
			int[] sc = projectFloatPointToScreen(previewPickBase, gx, gy, gz);
			if (sc != null) {
				drawOverlayMarkerCross(guiGraphics, sc[0], sc[1], 0xFFFF6600, 0xFFFF8800);
			}
		}

		if (previewOverlay == PreviewOverlay.SEAT_EDITOR && previewPickBase != null && !previewEditSeats.isEmpty()) {
			// Colors repeat every four seats.
			int[] seatColors = {0xFF00AAFF, 0xFF00FF88, 0xFFFFDD00, 0xFFFF44AA};
			for (int si = 0; si < previewEditSeats.size(); si++) {
				UnitMountSeatDef seat = previewEditSeats.get(si);
				float gx = (data.pivotDx + seat.x);
				float gy = (data.pivotDy + seat.y);
				float gz = (data.pivotDz + seat.z);
				int[] sc = projectFloatPointToScreen(previewPickBase, gx, gy, gz);
				if (sc != null) {
					// The selected seat gets a larger diamond with a white second color.
					boolean selected = (si == previewSelectedSeatIndex);
					int col = seatColors[si % seatColors.length];
					if (selected) {
						drawOverlayMarkerDiamond(guiGraphics, sc[0], sc[1], 5, col, 0xFFFFFFFF);
					} else {
						drawOverlayMarkerDiamond(guiGraphics, sc[0], sc[1], 3, col, col);
					}
				}
			}
		}
	}

	/**
	 * Each LimbPart constant maps to its own state field; a new constant needs its own case here.
	 */
	private LimbPartState getSelectedLimbState() {
		LimbPartState state;
		switch (this.limbPart) {
			case LEFT_ARM -> state = this.limbLeftArm;
			case RIGHT_ARM -> state = this.limbRightArm;
			case LEFT_LEG -> state = this.limbLeftLeg;
			case RIGHT_LEG -> state = this.limbRightLeg;
			case WINGS -> state = this.limbWings;
			case TAIL -> state = this.limbTail;
			case BREATH -> state = this.limbBreath;
			default -> throw new IncompatibleClassChangeError();
		}

		return state;
	}

	// Width and height of the box after rotating it by yaw, then pitch, around (cx, cy, cz).
	private static float[] computeRotatedExtents(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float cx, float cy, float cz, float yawDeg, float pitchDeg) {
		float yaw = (float)Math.toRadians((double)yawDeg);
		float pitch = (float)Math.toRadians((double)pitchDeg);
		float cosY = (float)Math.cos((double)yaw);
		float sinY = (float)Math.sin((double)yaw);
		float cosP = (float)Math.cos((double)pitch);
		float sinP = (float)Math.sin((double)pitch);
		float rMinX = Float.POSITIVE_INFINITY;
		float rMinY = Float.POSITIVE_INFINITY;
		float rMaxX = Float.NEGATIVE_INFINITY;
		float rMaxY = Float.NEGATIVE_INFINITY;

		// A 2 x 3 x 4 box at yaw 0 and pitch 0 gives {2, 3}; at yaw 90 the width becomes the z
		// depth, about {4, 3}. Pitch uses z after yaw, so it tilts the already turned box.
		for(int xi = 0; xi < 2; ++xi) {
			float x = (xi == 0 ? minX : maxX) - cx;

			for(int yi = 0; yi < 2; ++yi) {
				float y = (yi == 0 ? minY : maxY) - cy;

				for(int zi = 0; zi < 2; ++zi) {
					float z = (zi == 0 ? minZ : maxZ) - cz;
					float x1 = x * cosY + z * sinY;
					float z1 = -x * sinY + z * cosY;
					float y1 = y;
					float y2 = y1 * cosP - z1 * sinP;
					rMinX = Math.min(rMinX, x1);
					rMaxX = Math.max(rMaxX, x1);
					rMinY = Math.min(rMinY, y2);
					rMaxY = Math.max(rMaxY, y2);
				}
			}
		}

		return new float[]{rMaxX - rMinX, rMaxY - rMinY};
	}

	/**
	 * Adds the pivot back to the limb's relative offsets. Returns null, not an empty set, when the
	 * limb is null, has no pivot or has no blocks; null offsets are skipped.
	 */
	private static HashSet<Long> buildAbsLimbBlockSetPreview(LimbPartState limb) {
		if (limb != null && limb.hasPivot && limb.blocks != null && !limb.blocks.isEmpty()) {
			HashSet<Long> s = new HashSet<>(Math.max(16, limb.blocks.size() * 2));

			for(RelPosKey p : limb.blocks) {
				if (p != null) {
					int x = limb.pivotX + p.x;
					int y = limb.pivotY + p.y;
					int z = limb.pivotZ + p.z;
					s.add(BlockPos.m_121882_(x, y, z));
				}
			}

			return s;
		} else {
			return null;
		}
	}

	// Limb blocks plus their six face neighbours.
	private static Set<Long> buildLimbBoundaryPreview(Set<Long>... limbSets) {
		int approx = 0;
		boolean any = false;
		if (limbSets != null) {
			for(Set<Long> s : limbSets) {
				if (s != null && !s.isEmpty()) {
					approx += s.size();
					any = true;
				}
			}
		}

		// Null when every set is null or empty, so callers get null rather than an empty set.
		if (!any) {
			return null;
		} else {
			// Each block contributes itself and six neighbours, seven keys; one block yields 7
			// keys, two face-adjacent blocks yield 12.
			HashSet<Long> out = new HashSet<>(Math.max(64, approx * 8));
			if (limbSets != null) {
				for(Set<Long> s : limbSets) {
					if (s != null) {
						for(Long l : s) {
							long k = l;
							out.add(k);
							int x = BlockPos.m_121983_(k);
							int y = BlockPos.m_122008_(k);
							int z = BlockPos.m_122015_(k);
							out.add(BlockPos.m_121882_(x + 1, y, z));
							out.add(BlockPos.m_121882_(x - 1, y, z));
							out.add(BlockPos.m_121882_(x, y + 1, z));
							out.add(BlockPos.m_121882_(x, y - 1, z));
							out.add(BlockPos.m_121882_(x, y, z + 1));
							out.add(BlockPos.m_121882_(x, y, z - 1));
						}
					}
				}
			}

			return out;
		}
	}

	/**
	 * Records the screen rectangle of the block drawn at the pose stack's current transform; the
	 * matrix is copied, so the stack is left unchanged.
	 */
	private void addPickEntryForCurrentPose(PoseStack poseStack, int bx, int by, int bz) {
		float minSX = Float.POSITIVE_INFINITY;
		float minSY = Float.POSITIVE_INFINITY;
		float maxSX = Float.NEGATIVE_INFINITY;
		float maxSY = Float.NEGATIVE_INFINITY;
		// The largest transformed z of the eight corners is kept; findTopPick treats a larger
		// value as nearer.
		float maxDepth = Float.NEGATIVE_INFINITY;
		Matrix4f m = new Matrix4f(poseStack.m_85850_().m_252922_());

		// Project the eight corners of the unit block to get its screen rectangle.
		for(int xi = 0; xi < 2; ++xi) {
			// Corners span -0.5..0.5 on x and z and 0..1 on y: a unit cell centred horizontally on
			// the origin and resting on it.
			float x = xi == 0 ? -0.5F : 0.5F;

			for(int yi = 0; yi < 2; ++yi) {
				float y = yi == 0 ? 0.0F : 1.0F;

				for(int zi = 0; zi < 2; ++zi) {
					float z = zi == 0 ? -0.5F : 0.5F;
					Vector3f v = new Vector3f(x, y, z);
					m.transformPosition(v);
					minSX = Math.min(minSX, v.x);
					minSY = Math.min(minSY, v.y);
					maxSX = Math.max(maxSX, v.x);
					maxSY = Math.max(maxSY, v.y);
					maxDepth = Math.max(maxDepth, v.z);
				}
			}
		}

		// Only the x values are checked; a non-finite projection adds no entry.
		if (Float.isFinite(minSX) && Float.isFinite(maxSX)) {
			int iMinX = Mth.m_14143_(minSX);
			int iMinY = Mth.m_14143_(minSY);
			int iMaxX = Mth.m_14167_(maxSX);
			int iMaxY = Mth.m_14167_(maxSY);
			// Each edge goes through Mth.m_14045_ with the preview box's first and last pixel; a
			// box at x 10 with width 100 gives 10 and 109.
			iMinX = Mth.m_14045_(iMinX, this.previewBoxX, this.previewBoxX + this.previewBoxW - 1);
			iMaxX = Mth.m_14045_(iMaxX, this.previewBoxX, this.previewBoxX + this.previewBoxW - 1);
			iMinY = Mth.m_14045_(iMinY, this.previewBoxY, this.previewBoxY + this.previewBoxH - 1);
			iMaxY = Mth.m_14045_(iMaxY, this.previewBoxY, this.previewBoxY + this.previewBoxH - 1);
			this.pickEntries.add(new PickEntry(bx, by, bz, iMinX, iMinY, iMaxX, iMaxY, maxDepth));
		}
	}

	private PickEntry findTopPick(int mx, int my) {
		if (!this.pickEntries.isEmpty()) {
			PickEntry best = null;
			float bestDepth = Float.NEGATIVE_INFINITY;

			for(PickEntry e : this.pickEntries) {
				// Strict greater-than keeps the earliest of several entries at equal depth.
				if (e.contains(mx, my) && e.depth > bestDepth) {
					bestDepth = e.depth;
					best = e;
				}
			}

			return best;
		} else if (this.previewRayPickActive && this.previewPickInv != null && this.previewPickBase != null && this.previewPickBlocks != null) {
			// Reuses the last hit for an unchanged mouse position; a miss is stored as null, is
			// never reused and is recomputed on every call.
			if (mx == this.previewPickLastMx && my == this.previewPickLastMy && this.previewPickLast != null) {
				return this.previewPickLast;
			} else {
				PickEntry p = this.rayPickBlock(mx, my);
				this.previewPickLastMx = mx;
				this.previewPickLastMy = my;
				this.previewPickLast = p;
				return p;
			}
		} else {
			return null;
		}
	}

	/**
	 * Rebuilds the ray-pick block set only when the cache fingerprint or the coordinate space
	 * changes.
	 */
	private void ensurePreviewPickBlocks(UnitRenderBlockCache.CacheEntry cache, UnitData data, boolean absSpace) {
		if (cache != null && data != null) {
			int fp = cache.getFingerprint();
			if (this.previewPickBlocks != null && this.previewPickBlocksFingerprint == fp && this.previewPickBlocksAbsSpace == absSpace) {
				return;
			}

			List<UnitRenderBlockCache.RenderBlock> rbs = cache.getRenderBlocks();
			if (rbs != null && !rbs.isEmpty()) {
				LongOpenHashSet s = new LongOpenHashSet(Math.max(16, rbs.size() * 2));
				int px = data.pivotDx;
				int py = data.pivotDy;
				int pz = data.pivotDz;

				for(UnitRenderBlockCache.RenderBlock rb : rbs) {
					// Null entries, null states and states for which m_60795_ holds are left out
					// and so can never be hit.
					if (rb != null && rb.state != null && !rb.state.m_60795_()) {
						// Absolute space keeps the cache's dx, dy and dz as they are; otherwise
						// keys are made relative to the unit's pivot offset.
						if (absSpace) {
							s.add(BlockPos.m_121882_(rb.dx, rb.dy, rb.dz));
						} else {
							int bx = rb.dx - px;
							int by = rb.dy - py;
							int bz = rb.dz - pz;
							s.add(BlockPos.m_121882_(bx, by, bz));
						}
					}
				}

				this.previewPickBlocks = s;
				this.previewPickBlocksFingerprint = fp;
				this.previewPickBlocksAbsSpace = absSpace;
				// The old hit belongs to the previous block set, so the per-mouse cache is reset
				// with it.
				this.previewPickLast = null;
				this.previewPickLastMx = Integer.MIN_VALUE;
				this.previewPickLastMy = Integer.MIN_VALUE;
			} else {
				// With no render blocks the set is null; the early return needs a non-null set, so
				// the next call rebuilds again.
				this.previewPickBlocks = null;
				this.previewPickBlocksFingerprint = fp;
			}
		}
	}

	// Unprojects the mouse position into a ray, clips it to the pick bounds and walks the voxel grid.
	@Nullable
	private PickEntry rayPickBlock(int mx, int my) {
		if (this.previewPickInv != null && this.previewPickBase != null && this.previewPickBlocks != null && !this.previewPickBlocks.isEmpty()) {
			UnitData data = this.getSelectedUnit();
			if (data == null) {
				return null;
			} else {
				// Screen z 0 and 1000 are unprojected; t runs 0..1 along that segment, which is
				// why tEnter and tExit start at 0 and 1.
				Vector3f p0 = new Vector3f((float)mx, (float)my, 0.0F);
				Vector3f p1 = new Vector3f((float)mx, (float)my, 1000.0F);

				// Any failure in the inverse transform counts as no hit.
				try {
					this.previewPickInv.transformPosition(p0);
					this.previewPickInv.transformPosition(p1);
				} catch (Throwable ignored) {
					return null;
				}

				float dirX = p1.x - p0.x;
				float dirY = p1.y - p0.y;
				float dirZ = p1.z - p0.z;
				float dirLen2 = dirX * dirX + dirY * dirY + dirZ * dirZ;
				// A near-zero direction, such as both points mapping to the same spot, gives no
				// ray to walk.
				if (!(dirLen2 > 1.0E-8F)) {
					return null;
				} else {
					float minX = (float)this.previewPickMinBX;
					float minY = (float)this.previewPickMinBY;
					float minZ = (float)this.previewPickMinBZ;
					// Bounds are block indices, so the far face is max + 1: cells min..max cover
					// [min, max + 1).
					float maxX = (float)(this.previewPickMaxBX + 1);
					float maxY = (float)(this.previewPickMaxBY + 1);
					float maxZ = (float)(this.previewPickMaxBZ + 1);
					float tEnter = 0.0F;
					float tExit = 1.0F;
					BiFunction<Float, Float, float[]> slab = (p, d) -> {
						if (d == 0.0F) {
							return new float[]{Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY};
						} else {
							float inv1 = 1.0F / d;
							return new float[]{inv1, p};
						}
					};
					float inv;
					float t0;
					float t1;
					// A ray parallel to this slab can only hit if its origin already lies between
					// the faces.
					if (dirX == 0.0F) {
						if (p0.x < minX || p0.x > maxX) {
							return null;
						}
					} else {
						inv = 1.0F / dirX;
						t0 = (minX - p0.x) * inv;
						t1 = (maxX - p0.x) * inv;
						// Swap so t0 is the near face when the direction is negative.
						if (t0 > t1) {
							float tmp = t0;
							t0 = t1;
							t1 = tmp;
						}

						tEnter = Math.max(tEnter, t0);
						tExit = Math.min(tExit, t1);
						if (tEnter > tExit) {
							return null;
						}
					}

					if (dirY == 0.0F) {
						if (p0.y < minY || p0.y > maxY) {
							return null;
						}
					} else {
						inv = 1.0F / dirY;
						t0 = (minY - p0.y) * inv;
						t1 = (maxY - p0.y) * inv;
						if (t0 > t1) {
							float tmp = t0;
							t0 = t1;
							t1 = tmp;
						}

						tEnter = Math.max(tEnter, t0);
						tExit = Math.min(tExit, t1);
						if (tEnter > tExit) {
							return null;
						}
					}

					if (dirZ == 0.0F) {
						if (p0.z < minZ || p0.z > maxZ) {
							return null;
						}
					} else {
						inv = 1.0F / dirZ;
						t0 = (minZ - p0.z) * inv;
						t1 = (maxZ - p0.z) * inv;
						if (t0 > t1) {
							float tmp = t0;
							t0 = t1;
							t1 = tmp;
						}

						tEnter = Math.max(tEnter, t0);
						tExit = Math.min(tExit, t1);
						if (tEnter > tExit) {
							return null;
						}
					}

					float sx = p0.x + dirX * tEnter;
					float sy = p0.y + dirY * tEnter;
					float sz = p0.z + dirZ * tEnter;
					int x = Mth.m_14143_(sx);
					int y = Mth.m_14143_(sy);
					int z = Mth.m_14143_(sz);
					int stepX = dirX > 0.0F ? 1 : (dirX < 0.0F ? -1 : 0);
					int stepY = dirY > 0.0F ? 1 : (dirY < 0.0F ? -1 : 0);
					int stepZ = dirZ > 0.0F ? 1 : (dirZ < 0.0F ? -1 : 0);
					// The t needed to cross one whole cell on each axis; with dirX 0.25 one cell
					// takes t 4.
					float tDeltaX = stepX == 0 ? Float.POSITIVE_INFINITY : Math.abs(1.0F / dirX);
					float tDeltaY = stepY == 0 ? Float.POSITIVE_INFINITY : Math.abs(1.0F / dirY);
					float tDeltaZ = stepZ == 0 ? Float.POSITIVE_INFINITY : Math.abs(1.0F / dirZ);
					// The next boundary is x + 1 when stepping up and x itself when stepping down.
					float nextBx = stepX > 0 ? (float)(x + 1) : (float)x;
					float nextBy = stepY > 0 ? (float)(y + 1) : (float)y;
					float nextBz = stepZ > 0 ? (float)(z + 1) : (float)z;
					float tMaxX = stepX == 0 ? Float.POSITIVE_INFINITY : (nextBx - sx) / dirX;
					float tMaxY = stepY == 0 ? Float.POSITIVE_INFINITY : (nextBy - sy) / dirY;
					float tMaxZ = stepZ == 0 ? Float.POSITIVE_INFINITY : (nextBz - sz) / dirZ;
					// Caps the walk length; running out of steps counts as no hit.
					int maxSteps = 8192;
					float t = tEnter;

					while(maxSteps-- > 0) {
						if (x < this.previewPickMinBX || x > this.previewPickMaxBX || y < this.previewPickMinBY || y > this.previewPickMaxBY || z < this.previewPickMinBZ || z > this.previewPickMaxBZ) {
							return null;
						}

						long key = BlockPos.m_121882_(x, y, z);
						if (this.previewPickBlocks.contains(key)) {
							// In absolute space the grid cell drives the projection, but the
							// returned coordinates are made relative to the pivot, so callers get
							// the same space as in relative mode.
							if (this.previewPickSpaceAbsolute) {
								int bx = x - data.pivotDx;
								int by = y - data.pivotDy;
								int bz = z - data.pivotDz;
								return this.projectBlockPickEntry(this.previewPickBase, x, y, z, bx, by, bz);
							}

							return this.projectBlockPickEntry(this.previewPickBase, x, y, z);
						}

						// On a tie the y or z branch wins, and on an x and z tie z is stepped.
						if (tMaxX < tMaxY) {
							if (tMaxX < tMaxZ) {
								x += stepX;
								t = tMaxX;
								tMaxX += tDeltaX;
							} else {
								z += stepZ;
								t = tMaxZ;
								tMaxZ += tDeltaZ;
							}
						} else if (tMaxY < tMaxZ) {
							y += stepY;
							t = tMaxY;
							tMaxY += tDeltaY;
						} else {
							z += stepZ;
							t = tMaxZ;
							tMaxZ += tDeltaZ;
						}

						// Past tExit the ray has left the clipped segment.
						if (t > tExit) {
							return null;
						}
					}

					return null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Projects grid cell (gridX, gridY, gridZ) but labels the entry with outBX, outBY and outBZ,
	 * so the drawn cell and the reported block can differ by the pivot offset.
	 */
	@Nullable
	private PickEntry projectBlockPickEntry(Matrix4f base, int gridX, int gridY, int gridZ, int outBX, int outBY, int outBZ) {
		if (base == null) {
			return null;
		} else {
			float minSX = Float.POSITIVE_INFINITY;
			float minSY = Float.POSITIVE_INFINITY;
			float maxSX = Float.NEGATIVE_INFINITY;
			float maxSY = Float.NEGATIVE_INFINITY;
			float maxDepth = Float.NEGATIVE_INFINITY;
			Matrix4f m = new Matrix4f(base);
			// The +0.5 on x and z moves the centred corner pattern onto cell [grid, grid + 1); y
			// needs no shift since corners already run 0..1.
			m.translate((float)gridX + 0.5F, (float)gridY, (float)gridZ + 0.5F);

			for(int xi = 0; xi < 2; ++xi) {
				float x = xi == 0 ? -0.5F : 0.5F;

				for(int yi = 0; yi < 2; ++yi) {
					float y = yi == 0 ? 0.0F : 1.0F;

					for(int zi = 0; zi < 2; ++zi) {
						float z = zi == 0 ? -0.5F : 0.5F;
						Vector3f v = new Vector3f(x, y, z);
						m.transformPosition(v);
						minSX = Math.min(minSX, v.x);
						minSY = Math.min(minSY, v.y);
						maxSX = Math.max(maxSX, v.x);
						maxSY = Math.max(maxSY, v.y);
						maxDepth = Math.max(maxDepth, v.z);
					}
				}
			}

			if (Float.isFinite(minSX) && Float.isFinite(maxSX)) {
				int iMinX = Mth.m_14143_(minSX);
				int iMinY = Mth.m_14143_(minSY);
				int iMaxX = Mth.m_14167_(maxSX);
				int iMaxY = Mth.m_14167_(maxSY);
				iMinX = Mth.m_14045_(iMinX, this.previewBoxX, this.previewBoxX + this.previewBoxW - 1);
				iMaxX = Mth.m_14045_(iMaxX, this.previewBoxX, this.previewBoxX + this.previewBoxW - 1);
				iMinY = Mth.m_14045_(iMinY, this.previewBoxY, this.previewBoxY + this.previewBoxH - 1);
				iMaxY = Mth.m_14045_(iMaxY, this.previewBoxY, this.previewBoxY + this.previewBoxH - 1);
				// Null when a minimum passes its maximum after the bounds step.
				return iMinX <= iMaxX && iMinY <= iMaxY ? new PickEntry(outBX, outBY, outBZ, iMinX, iMinY, iMaxX, iMaxY, maxDepth) : null;
			} else {
				return null;
			}
		}
	}

	@Nullable
	private PickEntry projectBlockPickEntry(Matrix4f base, int bx, int by, int bz) {
		return this.projectBlockPickEntry(base, bx, by, bz, bx, by, bz);
	}

	private boolean isBlockInSelectedLimb(int bx, int by, int bz) {
		return isBlockInLimb(this.getLimbState(this.limbPart), bx, by, bz);
	}

	/**
	 * Screen position of the centre of the cell whose minimum corner is (fx, fy, fz), rounded to
	 * whole pixels; null if the projection is not finite.
	 */
	@Nullable
	private int[] projectFloatPointToScreen(Matrix4f base, float fx, float fy, float fz) {
		if (base == null) {
			return null;
		} else {
			Matrix4f m = new Matrix4f(base);
			m.translate(fx + 0.5F, fy + 0.5F, fz + 0.5F);
			Vector3f v = new Vector3f(0.0F, 0.0F, 0.0F);
			m.transformPosition(v);
			if (Float.isFinite(v.x) && Float.isFinite(v.y)) {
				int sx = Math.round(v.x);
				int sy = Math.round(v.y);
				return new int[]{sx, sy};
			} else {
				return null;
			}
		}
	}

	// ── 오버레이 마커 (십자·다이아몬드) ──
	private void drawOverlayMarkerCross(GuiGraphics g, int sx, int sy, int colInner, int colOuter) {
		int r = 5;
		// Outer bars first, then inner bars, then a white 3x3 centre, each painted over the one
		// before.
		g.m_280509_(sx-r, sy-1, sx+r+1, sy+2, colOuter);
		g.m_280509_(sx-1, sy-r, sx+2, sy+r+1, colOuter);
		g.m_280509_(sx-r+1, sy, sx+r, sy+1, colInner);
		g.m_280509_(sx, sy-r+1, sx+1, sy+r, colInner);
		g.m_280509_(sx-1, sy-1, sx+2, sy+2, 0xFFFFFFFF);
	}

	private void drawOverlayMarkerDiamond(GuiGraphics g, int sx, int sy, int r, int fill, int border) {
		for (int dy = -r; dy <= r; dy++) {
			// Row half-width; r=3 gives row widths 1,3,5,7,5,3,1.
			int hw = r - Math.abs(dy);
			g.m_280509_(sx-hw, sy+dy, sx+hw+1, sy+dy+1, fill);
		}
		for (int dy = -r; dy <= r; dy++) {
			int hw = r - Math.abs(dy);
			// Marks only each row's two end pixels; at the tips hw is 0 and both land on one
			// pixel.
			g.m_280509_(sx-hw, sy+dy, sx-hw+1, sy+dy+1, border);
			g.m_280509_(sx+hw, sy+dy, sx+hw+1, sy+dy+1, border);
		}
	}

	private boolean isBlockInAnyLimb(int bx, int by, int bz) {
		return isBlockInLimb(limbLeftArm,  bx, by, bz) || isBlockInLimb(limbRightArm, bx, by, bz)
			|| isBlockInLimb(limbLeftLeg,  bx, by, bz) || isBlockInLimb(limbRightLeg, bx, by, bz)
			|| isBlockInLimb(limbWings,    bx, by, bz) || isBlockInLimb(limbTail,     bx, by, bz)
			|| isBlockInLimb(limbBreath,   bx, by, bz);
	}

	// 피벗 기준 상대 좌표의 키로 조회
	private boolean isBlockInLimb(LimbPartState state, int bx, int by, int bz) {
		// Without a pivot no block counts, even if keys remain.
		if (state == null || !state.hasPivot) return false;
		int rx = bx - state.pivotX, ry = by - state.pivotY, rz = bz - state.pivotZ;
		return state.relBlockKeys.contains(BlockPos.m_121882_(rx, ry, rz));
	}

    /**
     * Draws the whole preview tab each frame: the panels, the 3D preview, the scrolling limb list,
     * the selected part's properties and the bottom bar. It also stores the preview box rect and
     * the dock flag in fields, so it must run before anything that reads them.
     */
    private void drawPreviewTab(GuiGraphics g, float partialTicks) {
        int[] preview = getPreviewBoxRect();
        int[] left = getPreviewLeftPanelRect();
        int[] right = getPreviewRightPanelRect();
        int[] bottom = getPreviewBottomBarRect();
        // cache the preview box rect
        previewBoxX = preview[0];
        previewBoxY = preview[1];
        previewBoxW = preview[2];
        previewBoxH = preview[3];
        int border = 0xFFAAAAAA;
        int panelBg = 0xFF1A1A1A;
        int panelBg2 = 0xFF202020;
        int titleBg = 0xFF2A2A2A;
        int text = 0xFFE0E0E0;
        int muted = 0xFFB0B0B0;

        int[] dock = getPreviewSideDockRect();
        // A null dock rect means no side dock. The result is kept in previewUseSideDock for code
        // outside this method.
        boolean useDock = dock != null;
        previewUseSideDock = useDock;

        if (useDock) {
            int border2 = 0xFFAAAAAA;
            int bg = 0xFF151515;
            int title = 0xFF2A2A2A;

            g.m_280509_(dock[0] - 1, dock[1] - 1, dock[0] + dock[2] + 1, dock[1] + dock[3] + 1, border2);
            g.m_280509_(dock[0], dock[1], dock[0] + dock[2], dock[1] + dock[3], bg);

            g.m_280509_(dock[0], dock[1], dock[0] + dock[2], dock[1] + 16, title);
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.panel.edit"), dock[0] + 6, dock[1] + 4, text, false);
        }

        g.m_280509_(left[0] - 1, left[1] - 1, left[0] + left[2] + 1, left[1] + left[3] + 1, border);
        g.m_280509_(left[0], left[1], left[0] + left[2], left[1] + left[3], panelBg);
        g.m_280509_(left[0], left[1], left[0] + left[2], left[1] + 16, titleBg);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.panel.limbs"), left[0] + 6, left[1] + 4, text, false);

        int legendX = left[0] + left[2] - 6;
        legendX -= 8;
        // Legend entries are laid out from the right edge leftwards, each one 20 px further left
        // than the last.
        drawSolidSquare(g, legendX - 6, left[1] + 5, 6, 0xFF60C0FF);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.legend.always_short"), legendX + 2, left[1] + 4, 0xFF909090, false);

        legendX -= 20;
        drawSolidSquare(g, legendX - 6, left[1] + 5, 6, 0xFFB060FF);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.legend.pivot_short"), legendX + 2, left[1] + 4, 0xFF909090, false);

        g.m_280509_(right[0] - 1, right[1] - 1, right[0] + right[2] + 1, right[1] + right[3] + 1, border);
        g.m_280509_(right[0], right[1], right[0] + right[2], right[1] + right[3], panelBg);
        g.m_280509_(right[0], right[1], right[0] + right[2], right[1] + 16, titleBg);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.panel.properties"), right[0] + 6, right[1] + 4, text, false);

        g.m_280509_(bottom[0] - 1, bottom[1] - 1, bottom[0] + bottom[2] + 1, bottom[1] + bottom[3] + 1, border);
        g.m_280509_(bottom[0], bottom[1], bottom[0] + bottom[2], bottom[1] + bottom[3], panelBg2);

        g.m_280509_(previewBoxX - 2, previewBoxY - 2, previewBoxX + previewBoxW + 2, previewBoxY + previewBoxH + 2, border);
        g.m_280509_(previewBoxX, previewBoxY, previewBoxX + previewBoxW, previewBoxY + previewBoxH, 0xFF000000);

        this.renderPreview3D(g, partialTicks);

        int listX = left[0] + 6;
        int listY = left[1] + 20;
        // The list stops 26 px above the panel bottom. When the connection button exists, it stops
        // 6 px above that button instead, whichever is higher.
        int listEndY = left[1] + left[3] - 26;
        if (limbConnButton != null) {
            listEndY = Math.min(listEndY, limbConnButton.m_252907_() - 6);
        }

        int lineH = this.f_96547_.f_92710_ + 2;
        // Three category headers, seven items, and the two 2 px gaps between categories. This must
        // match the headers, items and gaps drawn below, or the last rows become unreachable by
        // scrolling. With lineH = 11 the total is 33 + 77 + 4 = 114.
        int listContentH = lineH * 3 + lineH * 7 + 4;
        int listViewH = Math.max(0, listEndY - listY);
        int listScrollMax = Math.max(0, listContentH - listViewH);
        // The scroll is clamped on every frame, so a resize or a shorter list view can never leave
        // it out of range. When the content fits, the maximum is 0 and the scroll snaps back to 0.
        previewLimbListScroll = Mth.m_14045_(previewLimbListScroll, 0, listScrollMax);

        // Rows are shifted up by the scroll amount. The region opened below on the panel's inner
        // bounds, under the 16 px title strip, hides rows that move outside it.
        int yCursor = listY - previewLimbListScroll;
        int headerColor = 0xFF80C0FF;
        int itemIndent = 8;
        g.m_280588_(left[0] + 1, left[1] + 17, left[0] + left[2] - 1, left[1] + left[3] - 1);
        int guideX = listX + itemIndent - 4;
        // The guide line uses unscrolled coordinates, so it always spans the visible list area.
        g.m_280509_(guideX, listY - 2, guideX + 1, listEndY, 0xFF333333);

        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.category.arms"), listX, yCursor, headerColor, false);
        yCursor += lineH;
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.LEFT_ARM, muted);
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.RIGHT_ARM, muted);

        yCursor += 2;
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.category.legs"), listX, yCursor, headerColor, false);
        yCursor += lineH;
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.LEFT_LEG, muted);
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.RIGHT_LEG, muted);

        yCursor += 2;
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.category.extras"), listX, yCursor, headerColor, false);
        yCursor += lineH;
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.WINGS, muted);
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.TAIL, muted);
        yCursor = drawLimbListItem(g, left, listX + itemIndent, yCursor, lineH, LimbPart.BREATH, muted);

        // The scrollbar is drawn only when content overflows. That also guarantees listScrollMax >
        // 0 for the division in thumbY.
        if (listScrollMax > 0) {
            int sbX = left[0] + left[2] - 6;
            int sbTop = listY;
            int sbBot = listEndY;
            int sbH = Math.max(0, sbBot - sbTop);
            // The thumb is at least 8 px, so a track of 8 px or less has no room to move it.
            if (sbH > 8) {
                // Thumb size is proportional to the visible fraction, clamped to [8, sbH]. For
                // example, sbH = 60 with view 60 and content 114 gives 60 × 0.526 ≈ 31 px.
                int thumbH = Mth.m_14045_((int) (sbH * ((float) listViewH / (float) listContentH)), 8, sbH);
                int thumbY = sbTop + (int) ((sbH - thumbH) * ((float) previewLimbListScroll / (float) listScrollMax));
                g.m_280509_(sbX, sbTop, sbX + 3, sbBot, 0xFF2A2A2A);
                g.m_280509_(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xFF606060);
            }
        }
        // Closes the left-panel region opened before the list. The right panel opens its own
        // region next.
        g.m_280618_();

        g.m_280588_(right[0] + 1, right[1] + 17, right[0] + right[2] - 1, right[1] + right[3] - 1);

        // cur may be null. Every use below falls back to "-", 0 or false in that case.
        LimbPartState cur = getSelectedLimbState();
        // The switch expression has no default, so a new LimbPart constant will not compile until
        // it gets a key here. It also needs a list row and an update to listContentH.
        Component partName = Component.m_237115_(switch (limbPart) {
            case LEFT_ARM -> "gui.mob_crafter.uniteditor.preview.part.left_arm";
            case RIGHT_ARM -> "gui.mob_crafter.uniteditor.preview.part.right_arm";
            case LEFT_LEG -> "gui.mob_crafter.uniteditor.preview.part.left_leg";
            case RIGHT_LEG -> "gui.mob_crafter.uniteditor.preview.part.right_leg";
            case WINGS -> "gui.mob_crafter.uniteditor.preview.part.wings";
            case TAIL -> "gui.mob_crafter.uniteditor.preview.part.tail";
            case BREATH -> "gui.mob_crafter.uniteditor.preview.part.breath";
        });

        int infoX = right[0] + 6;
        int infoY = right[1] + 20;
        g.m_280614_(this.f_96547_, Component.m_237110_("gui.mob_crafter.uniteditor.preview.selected", partName), infoX, infoY, text, false);
        if (cur != null) {
            String pivotText = cur.hasPivot
                    ? (cur.pivotX + "," + cur.pivotY + "," + cur.pivotZ)
                    : "-";
            Component info2 = Component.m_237110_("gui.mob_crafter.uniteditor.preview.info.blocks_pivot", cur.relBlockKeys.size(), pivotText);
            Component info3 = Component.m_237110_(
                    "gui.mob_crafter.uniteditor.preview.info.always_speeds",
                    String.valueOf(cur.alwaysAnimate),
                    formatFloat1(cur.idleSpeed),
                    formatFloat1(cur.walkSpeed)
            );
            // The info lines sit at lineH steps of (font height + 2): offsets 0, h + 2 and 2h + 4.
            g.m_280614_(this.f_96547_, info2, infoX, infoY + (this.f_96547_.f_92710_ + 2), muted, false);
            g.m_280614_(this.f_96547_, info3, infoX, infoY + (this.f_96547_.f_92710_ * 2 + 4), muted, false);
        }

        if (useDock) {
            // The help block starts below the three info lines, with 6 px of extra space.
            int helpY = infoY + (this.f_96547_.f_92710_ * 3 + 10);
            int helpTitle = 0xFF80C0FF;
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.controls.title"), infoX, helpY, helpTitle, false);
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.controls.line1"), infoX, helpY + (this.f_96547_.f_92710_ + 2), muted, false);
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.uniteditor.preview.controls.line2"), infoX, helpY + (this.f_96547_.f_92710_ * 2 + 4), muted, false);
        }

        int bandX = right[0] + 4;
        int bandW = right[2] - 8;
        int bandBg = 0xFF262626;
        int bandBorder = 0xFF3A3A3A;
        int bandText = 0xFF80C0FF;

        // Section bands appear only with the in-panel layout. Each band sits 16 px above the first
        // control of its section, and only when that button exists and has its f_93624_ flag set.
        if (!useDock) {
            if (limbEditToggleButton != null && limbEditToggleButton.f_93624_) {
                int tTop = limbEditToggleButton.m_252907_() - 16;
                drawPreviewSectionBand(g, bandX, tTop, bandW, Component.m_237115_("gui.mob_crafter.uniteditor.preview.section.transform").getString(), bandBg, bandBorder, bandText);
            }
            if (limbWalkSwingButton != null && limbWalkSwingButton.f_93624_) {
                int mTop = limbWalkSwingButton.m_252907_() - 16;
                drawPreviewSectionBand(g, bandX, mTop, bandW, Component.m_237115_("gui.mob_crafter.uniteditor.preview.section.motion").getString(), bandBg, bandBorder, bandText);
            }
            if (limbMirrorButton != null && limbMirrorButton.f_93624_) {
                int mmTop = limbMirrorButton.m_252907_() - 16;
                drawPreviewSectionBand(g, bandX, mmTop, bandW, Component.m_237115_("gui.mob_crafter.uniteditor.preview.section.mirror").getString(), bandBg, bandBorder, bandText);
            }
            if (limbModeButton != null && limbModeButton.f_93624_) {
                int mgTop = limbModeButton.m_252907_() - 16;
                drawPreviewSectionBand(g, bandX, mgTop, bandW, Component.m_237115_("gui.mob_crafter.uniteditor.preview.section.management").getString(), bandBg, bandBorder, bandText);
            }
        }
        // Closes the right-panel region. Captions are drawn after it, so they are not limited to
        // the panel's inner bounds.
        g.m_280618_();

        // Captions for preview panel controls (only when rendered in-panel, not in side dock).
        if (!useDock) {
            int cap = 0xFF909090;
            drawWidgetCaption(g, limbEditToggleButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.edit").getString(), cap);
            drawWidgetCaption(g, limbAxisButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.axis").getString(), cap);
            drawWidgetCaption(g, limbWalkSwingButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.walk_swing").getString(), cap);
            drawWidgetCaption(g, limbIdleSwingButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.idle_swing").getString(), cap);
            drawWidgetCaption(g, limbIdleSpeedButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.idle_speed").getString(), cap);
            drawWidgetCaption(g, limbWalkSpeedButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.walk_speed").getString(), cap);
            drawWidgetCaption(g, limbMirrorButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.mirror").getString(), cap);
            drawWidgetCaption(g, limbModeButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.mode").getString(), cap);
            drawWidgetCaption(g, limbConnButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.select").getString(), cap);
            drawWidgetCaption(g, previewReloadDataButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.reload").getString(), cap);
            drawWidgetCaption(g, limbSaveButton, Component.m_237115_("gui.mob_crafter.uniteditor.preview.caption.save").getString(), cap);
        }

        String hint = getPreviewHoverHelp(latestMouseX, latestMouseY);
        // Hover help wins over the edit on/off hint. Either one is shown only when no overlay is
        // active.
        if (hint == null) {
            hint = Component.m_237115_(limbEditEnabled ? "gui.mob_crafter.uniteditor.preview.hint.edit_on" : "gui.mob_crafter.uniteditor.preview.hint.edit_off").getString();
        }

        int bottomTextX = bottom[0] + 6;
        int bottomTextY = bottom[1] + 6;

        if (previewOverlay == PreviewOverlay.PROJECTILE_ORIGIN) {
            // Solid background for overlay mode
            g.m_280509_(bottom[0], bottom[1], bottom[0] + bottom[2], bottom[1] + bottom[3], 0xFF1A1000);

            String launchLabel = Component.m_237115_("gui.mob_crafter.uniteditor.preview.launch.label").getString();
            g.m_280056_(this.f_96547_, launchLabel + "  [LMB: click block]", bottomTextX, bottom[1] + 4, 0xFFFF9944, false);

            // Draw X/Y/Z labels left of fields
            if (previewLaunchXField != null && previewLaunchXField.f_93624_) {
                // Only the X field is checked. The Y and Z fields are assumed to exist whenever X
                // does.
                g.m_280056_(this.f_96547_, "X:", previewLaunchXField.m_252754_() - 12, previewLaunchXField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Y:", previewLaunchYField.m_252754_() - 12, previewLaunchYField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Z:", previewLaunchZField.m_252754_() - 12, previewLaunchZField.m_252907_() + 5, 0xFFE0E0E0, false);
            }
        } else if (previewOverlay == PreviewOverlay.SEAT_EDITOR) {
            // Solid background for overlay mode
            g.m_280509_(bottom[0], bottom[1], bottom[0] + bottom[2], bottom[1] + bottom[3], 0xFF000A1A);

            String seatIdxTxt = Component.m_237110_("gui.mob_crafter.uniteditor.preview.seat.label", seatIndexLabel()).getString();
            g.m_280056_(this.f_96547_, seatIdxTxt + "  [LMB: click block]", bottomTextX, bottom[1] + 4, 0xFF44AAFF, false);
            // As with the launch fields, the Y, Z and Yaw fields are assumed to exist whenever the
            // X field does. Yaw's label sits 24 px left to fit the longer text.
            if (previewSeatXField != null && previewSeatXField.f_93624_) {
                g.m_280056_(this.f_96547_, "X:", previewSeatXField.m_252754_() - 12, previewSeatXField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Y:", previewSeatYField.m_252754_() - 12, previewSeatYField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Z:", previewSeatZField.m_252754_() - 12, previewSeatZField.m_252907_() + 5, 0xFFE0E0E0, false);
                g.m_280056_(this.f_96547_, "Yaw:", previewSeatYawField.m_252754_() - 24, previewSeatYawField.m_252907_() + 5, 0xFFE0E0E0, false);
            }
        } else {
            g.m_280614_(this.f_96547_, Component.m_237113_(hint), bottomTextX, bottomTextY, muted, false);
        }

        Minecraft mc = Minecraft.m_91087_();
        // With a level loaded, the meter follows game time plus partialTicks. Without one, t is
        // just partialTicks and the dot barely moves.
        float t = (mc.f_91073_ != null) ? (mc.f_91073_.m_46467_() + partialTicks) : partialTicks;
        int meterW = 120;
        int meterH = 6;
        // Keep the animated meter clear of the Save button area.
        int meterX = bottom[0] + bottom[2] - 132 - meterW - 10;
        int meterY = bottom[1] + bottom[3] - 12;
        g.m_280509_(meterX - 1, meterY - 1, meterX + meterW + 1, meterY + meterH + 1, 0xFF3A3A3A);
        g.m_280509_(meterX, meterY, meterX + meterW, meterY + meterH, 0xFF101010);
        // osc stays in [0, 1]. At 0.18 rad per tick, one full sweep takes about 35 ticks. The dot
        // then ranges from meterX + 2 to meterX + 118.
        float osc = (float) (0.5 + 0.5 * Math.sin(t * 0.18));
        int dotX = meterX + 2 + (int) ((meterW - 4) * osc);
        g.m_280509_(dotX - 2, meterY + 1, dotX + 2, meterY + meterH - 1, 0xFF80C0FF);

        // The summary uses the same fallbacks as the info lines when no part state is selected.
        String sumAxis = (cur != null) ? cur.axis : "-";
        String sumBlocks = String.valueOf((cur != null) ? cur.relBlockKeys.size() : 0);
        String sumPivot = (cur != null && cur.hasPivot) ? (cur.pivotX + "," + cur.pivotY + "," + cur.pivotZ) : "-";
        String sumAlways = String.valueOf((cur != null) && cur.alwaysAnimate);
        Component summary = Component.m_237110_("gui.mob_crafter.uniteditor.preview.summary", partName, limbMode.name(), sumAxis, sumBlocks, sumPivot, sumAlways);

        if (previewOverlay == PreviewOverlay.NONE) {
            // The 132 px gap reserves the bottom bar's right edge, the same 132 the meter offset
            // uses. Change both together, or text and the meter will run into that area.
            int saveGap = 132;
            int maxRight = bottom[0] + bottom[2] - saveGap;
            g.m_280588_(bottom[0], bottom[1], maxRight, bottom[1] + bottom[3]);
            g.m_280614_(this.f_96547_, summary, bottomTextX, bottomTextY + (this.f_96547_.f_92710_ + 4), text, false);
            // The status message goes on the third line, in red, and only when it is non-empty. An
            // empty string means no message.
            if (!limbStatusMessage.isEmpty()) {
                g.m_280056_(this.f_96547_, limbStatusMessage, bottomTextX, bottomTextY + (this.f_96547_.f_92710_ * 2 + 6), 0xFFFF6060, false);
            }
            g.m_280618_();
        } else {
            // In overlay mode the summary is hidden, but a pending status message is still shown
            // in the same spot with the same right-edge limit.
            if (!limbStatusMessage.isEmpty()) {
                int saveGap = 132;
                int maxRight = bottom[0] + bottom[2] - saveGap;
                g.m_280588_(bottom[0], bottom[1], maxRight, bottom[1] + bottom[3]);
                g.m_280056_(this.f_96547_, limbStatusMessage, bottomTextX, bottomTextY + (this.f_96547_.f_92710_ * 2 + 6), 0xFFFF6060, false);
                g.m_280618_();
            }
        }
    }

		/**
		 * Draws a 14 px band with 1 px border lines at the top and bottom. The label is inset by 4
		 * px horizontally and 3 px vertically. Nothing is drawn when w <= 0.
		 */
		private void drawPreviewSectionBand(GuiGraphics g, int x, int y, int w, String label, int bg, int border, int text) {
			int h = 14;
			int y0 = y;
			int y1 = y + h;
			if (w <= 0) return;
			g.m_280509_(x, y0, x + w, y1, bg);
			g.m_280509_(x, y0, x + w, y0 + 1, border);
			g.m_280509_(x, y1 - 1, x + w, y1, border);
			g.m_280056_(this.f_96547_, label, x + 4, y0 + 3, text, false);
		}

		private int drawLimbListItem(GuiGraphics g, int[] panel, int x, int y, int lineH, LimbPart p, int muted) {
			// A row that would cross into the bottom 26 px of the panel is not drawn. y is
			// returned unchanged, so every later row is skipped too.
			if (y + lineH > panel[1] + panel[3] - 26) return y;
			LimbPartState st = getLimbState(p);

			boolean selected = (p == this.limbPart);

			// Selection highlight
			if (selected) {
				// The highlight starts 1 px above the row and is inset 2 px from each panel edge.
				g.m_280509_(panel[0] + 2, y - 1, panel[0] + panel[2] - 2, y + lineH - 1, 0xFF3A3A3A);
			}

			int count = (st == null) ? 0 : st.relBlockKeys.size();
			boolean hasPivot = (st != null) && st.hasPivot;
			boolean always = (st != null) && st.alwaysAnimate;

			Component name = limbPartName(p);
			int color = selected ? 0xFFFFFFFF : muted;

			// Arrow for current selection
			if (selected) {
				drawTriangleRight(g, x - 8, y, 0xFF80C0FF);
			}

			// Status badges
			// - Pivot: colored when assigned, grey otherwise
			// - Always animate: colored when on, grey otherwise
			int badgeY = y + 2;
			int badgeX = x;

			drawSolidSquare(g, badgeX, badgeY, 6, hasPivot ? 0xFFB060FF : 0xFF404040);
			drawSolidSquare(g, badgeX + 8, badgeY, 6, always ? 0xFF60C0FF : 0xFF404040);

			int nameX = badgeX + 18;
			g.m_280614_(this.f_96547_, name, nameX, y, color, false);

			// Right aligned count number
			String cText = Integer.toString(count);
			int cW = this.f_96547_.m_92895_(cText);
			// Right-aligns the count 8 px inside the panel edge. For a panel at x 10, width 120,
			// and text 12 px wide, cX = 110.
			int cX = (panel[0] + panel[2] - 8) - cW;
			g.m_280056_(this.f_96547_, cText, cX, y, 0xFFB0B0B0, false);

			return y + lineH;
		}

private static String formatFloat1(float v) {
			// Locale.ROOT keeps the dot separator, so 28.0f is always "28.0" and never "28,0".
			return String.format(java.util.Locale.ROOT, "%.1f", v);
		}

		
		
			public void onServerUnitListUpdated(java.util.List<UnitData> newList) {
			// A null list is treated as empty.
			if (newList == null) newList = new ArrayList<>();
			UnitData _d = getSelectedUnit();
			LOGGER.info("[MC_SCALDBG] UnitListUpdated selId={} everLoaded={} stateId={} forceReload={}", _d != null ? _d.id : "null", limbsEverLoadedForUnit, limbStateUnitId, limbStateForceReload);

			// remember currently selected id
			String keepId = null;
			UnitData cur = getSelectedUnit();
			if (cur != null) keepId = cur.id;

			// Copies the list, so the later set() on the selected entry never writes into the
			// caller's list.
			this.units = new ArrayList<>(newList);

			// no units
			if (this.units.isEmpty()) {
				// With no units the selection is cleared, and the method returns before any editor
				// sync.
				this.selectedIndex = -1;
				rebuildProjectileOptions();

				updateTabVisibility();
				updateToggleButtonLabels();
				return;
			}

			// try to keep selection, otherwise fall back
			if (keepId != null) {
				// The first entry whose id matches keeps the selection; otherwise it falls back.
				int found = -1;
				for (int i = 0; i < this.units.size(); i++) {
					if (this.units.get(i) != null && keepId.equals(this.units.get(i).id)) {
						found = i;
						break;
					}
				}
				this.selectedIndex = found >= 0 ? found : findInitialIndex();
			} else {
				this.selectedIndex = findInitialIndex();
			}

			rebuildProjectileOptions();

			// Sync the editor from the refreshed list without refreshing limbs
			syncFromSelectedUnit(false);

			updateTabVisibility();
			updateToggleButtonLabels();
		}

		public void onServerUnitDataUpdated(UnitData unit) {
			// Only updates for the currently selected unit are applied; others are dropped.
			if (unit == null || unit.id == null) return;
			UnitData cur = getSelectedUnit();
			if (cur == null || !unit.id.equals(cur.id)) {
				if (saveInProgress && unit.id.equals(saveInProgressUnitId)) {
					saveInProgress = false;
					saveInProgressUnitId = null;
					saveProgressStartMs = 0L;
					saveProgressExpectedMs = 0L;
					message = trOrEn("gui.mob_crafter.uniteditor.msg_saved", "Saved.").getString();
				}
				return;
			}
			// Records when preview data last arrived and allows one automatic reload again.
			previewLastDataReceiveMs = System.currentTimeMillis();
			previewAutoReloadedOnce = false;
			LOGGER.info("[MC_SCALDBG] UnitDataUpdated unitId={} limbs={} everLoaded={} stateId={} forceReload={}", unit.id, unit.limbs != null, limbsEverLoadedForUnit, limbStateUnitId, limbStateForceReload);

			// Incoming UnitData may have limbs=null; keep the current client limbs in that case.
			if (unit.limbs == null && cur != null && cur.limbs != null) {
				unit.limbs = cur.limbs;
				LOGGER.info("[MC_SCALDBG][Fix6b] UnitDataUpdated: preserved client limbs for unit={}", unit.id);
			}

			// Update list entry in-place
			this.units.set(this.selectedIndex, unit);

			// Refresh editor UI from selected unit
			rebuildProjectileOptions();
			syncFromSelectedUnit();

			// Reseed limbs from the newly received unit
			loadLimbStateFromUnit(unit);

			// Keep button labels in sync when returning to PREVIEW
			updatePreviewButtonLabels();

			// A pending save for this unit is finished once its update arrives;
			// report whether the preview is still being rebuilt.
			if (saveInProgress && saveInProgressUnitId != null && saveInProgressUnitId.equals(unit.id)) {
				saveInProgress = false;
				saveInProgressUnitId = null;
				saveProgressStartMs = 0L;
				saveProgressExpectedMs = 0L;

				// A failing cache lookup must not stop the save from being marked finished.
				try {
					UnitRenderBlockCache.get(unit); // may start a rebuild
				} catch (Throwable ignored) {}

				// Checked after the lookup, so a rebuild it just started is reported as still
				// updating.
				if (UnitRenderBlockCache.isBuilding(unit.id)) {
					postSavePreviewBuildingUnitId = unit.id;
					postSavePreviewBuildingSeenStart = true;
					message = trOrEn("gui.mob_crafter.uniteditor.msg_saving_preview", "Saving... (updating preview)").getString();
				} else {
					postSavePreviewBuildingUnitId = null;
					postSavePreviewBuildingSeenStart = false;
					message = trOrEn("gui.mob_crafter.uniteditor.msg_saved", "Saved.").getString();
				}
			}
		}

		/**
		 * Priority order: the open projectile picker, then child widgets, then attack tab
		 * scrolling, then the preview list and zoom.
		 */
		@Override
		public boolean m_6050_(double mouseX, double mouseY, double delta) {
			// Scroll projectile picker first when open
			if (currentTab == Tab.ATTACK && projectilePickerOpen) {
				if (projectilePickerOverlay.mouseScrolled(mouseX, mouseY, delta)) return true;
			}

			if (super.m_6050_(mouseX, mouseY, delta)) return true;

			// Attack tab scroll
			if (currentTab == Tab.ATTACK) {
				int[] r = getAttackScrollViewportRect();
				if (isInRect(mouseX, mouseY, r)) {
					if (attackScrollMax > 0) {
						int step = 14;
						// Positive delta scrolls up by 14 px per unit. The offset stays within
						// 0..attackScrollMax, and widgets are repositioned afterwards.
						attackScrollY = net.minecraft.util.Mth.m_14045_(attackScrollY - (int) (delta * step), 0, attackScrollMax);
						updateTabVisibility();
						return true;
					}
				}
			}

			// Preview tab scroll (left panel list + zoom)
			if (currentTab == Tab.PREVIEW) {
				int[] left = getPreviewLeftPanelRect();
				if (isInRect(mouseX, mouseY, left)) {
					// --- limb list scroll ---
					// List region is constrained by ConfigConnectors button + bottom buttons
					int listY = left[1] + 20;
					// The list top sits 6 px below the limb part button and the bottom 6 px above
					// the connector button. The last 26 px of the panel are kept for the bottom
					// buttons.
					if (limbPartButton != null) listY = Math.max(listY, limbPartButton.m_252907_() + limbPartButton.m_93694_() + 6);

					int listEndY = (left[1] + left[3]) - 26;
					if (limbConnButton != null) listEndY = Math.min(listEndY, limbConnButton.m_252907_() - 6);

					int lineH = this.f_96547_.f_92710_ + 2;
					// Content height is 3 section headers plus 7 limb rows plus two 2 px gaps.
					// With a line height of 9, lineH is 11 and this gives 33 + 77 + 4 = 114. It
					// must match the hit layout in m_6375_ and the drawn list.
					int listContentH = (lineH * 3) + (lineH * 7) + 4;
					int listViewH = Math.max(0, listEndY - listY);
					int listScrollMax = Math.max(0, listContentH - listViewH);
					if (listScrollMax > 0) {
						int step = Math.max(6, lineH);
						// Step is at least 6 px, so a small font still scrolls visibly.
						previewLimbListScroll = net.minecraft.util.Mth.m_14045_(previewLimbListScroll - (int) (delta * step), 0, listScrollMax);
						return true;
					}
				}

				// --- zoom (only when hovering over preview box) ---
				if (isInPreviewBox(mouseX, mouseY)) {
					// A large negative delta could make the factor zero or negative and flip the
					// zoom. For example, delta -10 gives -0.2, which is raised to 0.2. The result
					// is then kept within 0.25 to 6.
					float factor = (float) (1.0 + (delta * 0.12));
					if (factor < 0.2f) factor = 0.2f;
					previewZoom = net.minecraft.util.Mth.m_14036_(previewZoom * factor, 0.25f, 6.0f);
					return true;
				}
			}

			return false;
		}

		/**
		 * Priority order: the projectile picker, then open dropdowns, then child widgets, then
		 * outside-click closing, then preview interactions.
		 */
		@Override
		public boolean m_6375_(double mouseX, double mouseY, int button) {
			// ===== PROJECTILE PICKER OVERLAY (ATTACK TAB) =====
			if (currentTab == Tab.ATTACK && projectilePickerOpen) {
				syncProjectilePickerOverlay();
				boolean handled = projectilePickerOverlay.mouseClicked(mouseX, mouseY, button, new UnitReferencePickerOverlay.Listener() {
					@Override public void onOptionSelected(UnitReferenceOptions.Option option) {
						selectProjectileOption(option);
					}
					@Override public void onCategorySelected(String categoryKey) {
						setProjectileCategory(categoryKey);
					}
				});
				if (handled) return true;

				// Consume clicks inside the open picker so other widgets don't steal them
				if (projectilePickerOverlay.contains(mouseX, mouseY)) return true;

				// Clicking either of the two picker buttons is NOT an "outside click"
				boolean onPickerButton =
					(projectileCategoryButton != null && projectileCategoryButton.m_5953_(mouseX, mouseY)) ||
					(projectileSelectButton != null && projectileSelectButton.m_5953_(mouseX, mouseY));

				// A click outside the picker closes it and is consumed, so it does not also reach
				// a widget underneath.
				if (!onPickerButton) {
					setProjectilePickerOpen(false);
					return true;
				}
			}


			// Let open dropdowns receive clicks first (even across preset region)

			if (currentTab == Tab.BASIC) {

				if (factionDropdownOpen) {

					for (net.minecraft.client.gui.components.Button b : this.factionPresetButtons) {

						// Buttons whose f_93624_ flag is false are skipped.
						if (b == null || !b.f_93624_) continue;

						if (b.m_5953_(mouseX, mouseY) && b.m_6375_(mouseX, mouseY, button)) return true;

					}

					// Clicks on the dropdown area that miss every preset are still consumed.
					if (isMouseOverFactionDropdown(mouseX, mouseY)) return true;

				}

				if (behaviorDropdownOpen) {

					for (net.minecraft.client.gui.components.Button b : this.behaviorPresetButtons) {

						if (b == null || !b.f_93624_) continue;

						if (b.m_5953_(mouseX, mouseY) && b.m_6375_(mouseX, mouseY, button)) return true;

					}

					if (isMouseOverBehaviorDropdown(mouseX, mouseY)) return true;

				}

			}

			if (currentTab == Tab.ATTACK) {
				if (projectileCategoryDropdownOpen && projectileCategoryListWidget != null && projectileCategoryListWidget.isDropdownVisible()) {
					if (projectileCategoryListWidget.m_6375_(mouseX, mouseY, button)) return true;
					if (isMouseOverProjectileCategoryDropdown(mouseX, mouseY)) return true;
				}

				if (projectileOptionDropdownOpen && projectileOptionListWidget != null && projectileOptionListWidget.isDropdownVisible()) {
					if (projectileOptionListWidget.m_6375_(mouseX, mouseY, button)) return true;
					if (isMouseOverProjectileOptionDropdown(mouseX, mouseY)) return true;
				}
			}
			// Runs after the dropdowns so an open list gets the click before widgets drawn under
			// it.
			if (super.m_6375_(mouseX, mouseY, button)) return true;

			// ===== Dropdown close logic (outside click) =====
			// Close BASIC/ATTACK dropdown surfaces when user clicks elsewhere.
			if (currentTab == Tab.BASIC && factionDropdownOpen) {
				boolean inside = isMouseOverFactionDropdown(mouseX, mouseY);
				boolean onFactionWidgets = ((factionField != null && factionField.m_5953_(mouseX, mouseY)) ||
						(factionDropdownButton != null && factionDropdownButton.m_5953_(mouseX, mouseY)));
				// Clicks on the field or its toggle button do not count as outside, so those
				// widgets handle their own toggling.
				if (!inside && !onFactionWidgets) {
					setFactionDropdownOpen(false);
					return true;
				}
			}

			if (currentTab == Tab.BASIC && behaviorDropdownOpen) {
				boolean inside = isMouseOverBehaviorDropdown(mouseX, mouseY);
				boolean onBehaviorWidgets = ((behaviorField != null && behaviorField.m_5953_(mouseX, mouseY)) ||
						(behaviorDropdownButton != null && behaviorDropdownButton.m_5953_(mouseX, mouseY)));
				if (!inside && !onBehaviorWidgets) {
					setBehaviorDropdownOpen(false);
					return true;
				}
			}

			// The category button is excluded so its own handler can toggle the list instead of it
			// being closed here.
			if (currentTab == Tab.ATTACK && projectileCategoryDropdownOpen && !isMouseOverProjectileCategoryDropdown(mouseX, mouseY) && (projectileCategoryButton == null || !projectileCategoryButton.m_5953_(mouseX, mouseY))) {
				setProjectileCategoryDropdownOpen(false);
				return true;
			}

			if (currentTab == Tab.ATTACK && projectileOptionDropdownOpen && !isMouseOverProjectileOptionDropdown(mouseX, mouseY) && (projectileSelectButton == null || !projectileSelectButton.m_5953_(mouseX, mouseY))) {
				setProjectileOptionDropdownOpen(false);
				return true;
			}

			if (currentTab == Tab.ATTACK && projectilePickerOpen && !projectilePickerOverlay.contains(mouseX, mouseY) && (projectileCategoryButton == null || !projectileCategoryButton.m_5953_(mouseX, mouseY)) && (projectileSelectButton == null || !projectileSelectButton.m_5953_(mouseX, mouseY))) {
				setProjectilePickerOpen(false);
				return true;
			}

			// Preview tab: select limb part from list, pick blocks for overlays, paint limbs, rotate/pan

			if (currentTab == Tab.PREVIEW) {
				// Clicking a limb in the sidebar list selects it.
				if (button == 0) {
					int[] left = getPreviewLeftPanelRect();
					if (isInRect(mouseX, mouseY, left)) {
						// List region is constrained by ConfigConnectors button + bottom buttons
						int listY = left[1] + 20;
						if (limbPartButton != null) listY = Math.max(listY, limbPartButton.m_252907_() + limbPartButton.m_93694_() + 6);
						int listEndY = (left[1] + left[3]) - 26;
						if (limbConnButton != null) listEndY = Math.min(listEndY, limbConnButton.m_252907_() - 6);

						if (mouseY >= listY && mouseY < listEndY) {
							int lineH = this.f_96547_.f_92710_ + 2;
							// Starts above listY by the scroll offset, so rows scrolled out of
							// view can only be hit inside listY..listEndY.
							int yCursor = listY - previewLimbListScroll;
							LimbPart hit = null;

							// ARMSET
							yCursor += lineH; // section header
							if (mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.LEFT_ARM; yCursor += lineH;
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.RIGHT_ARM; yCursor += lineH + 2;

							// LEGSET
							yCursor += lineH; // section header
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.LEFT_LEG; yCursor += lineH;
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.RIGHT_LEG; yCursor += lineH + 2;

							// OPTIONAL
							yCursor += lineH; // section header
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.WINGS; yCursor += lineH;
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.TAIL; yCursor += lineH;
							if (hit == null && mouseY >= yCursor && mouseY < yCursor + lineH) hit = LimbPart.BREATH;

							if (hit != null) {
								limbPart = hit;
								updatePreviewButtonLabels();
								return true;
							}
						}
					}
				}

				// Every click inside the preview box is consumed, even when no branch below acts
				// on it.
				if (isInPreviewBox(mouseX, mouseY)) {
					lastMouseX = (int) mouseX;
					lastMouseY = (int) mouseY;

					// LEFT CLICK
					// - If Projectile Origin or Seat Editor overlay is open: click picks the top block and writes it to fields.
					// - Otherwise: left click rotates (unless limb editing is enabled).
					if (button == 0 && previewOverlay != PreviewOverlay.NONE) {
						// Uses the topmost block under the cursor. Only the seat fields are
						// written back to the selected unit here; the launch fields are only set.
						PickEntry pick = findTopPick((int) mouseX, (int) mouseY);
						if (pick != null) {
							UnitData data = getSelectedUnit();
							if (data != null) {
								float ox = (float) pick.blockX;
								float oy = (float) pick.blockY;
								float oz = (float) pick.blockZ;

								if (previewOverlay == PreviewOverlay.PROJECTILE_ORIGIN) {
									if (previewLaunchXField != null) previewLaunchXField.m_94144_(fmtFloat(ox));
									if (previewLaunchYField != null) previewLaunchYField.m_94144_(fmtFloat(oy));
									if (previewLaunchZField != null) previewLaunchZField.m_94144_(fmtFloat(oz));

									
								} else if (previewOverlay == PreviewOverlay.SEAT_EDITOR) {
									if (previewSeatXField != null) previewSeatXField.m_94144_(fmtFloat(ox));
									if (previewSeatYField != null) previewSeatYField.m_94144_(fmtFloat(oy));
									if (previewSeatZField != null) previewSeatZField.m_94144_(fmtFloat(oz));
									flushSeatFieldToSelected();
								}
							}
						}
						// Returns even without a pick, so a click with an overlay open never
						// starts rotating.
						return true;
					}

					// LEFT CLICK PAINT/ERASE (when Config Connectors enabled AND no overlay open)
					if (limbEditEnabled && button == 0) {
						// Each new stroke resets the applied count and the last key, so the first
						// block is never treated as a repeat.
						limbPainting = true;
						limbPaintApplied = 0;
						limbPaintLastKey = Long.MIN_VALUE;
						limbPaintApplied += applyLimbSelectionAt((int) mouseX, (int) mouseY, false);
						return true;
					}

					// RIGHT CLICK = rotate (hold), Shift+RMB = pan
					if (button == 1) {
						if (m_96638_()) {
							draggingPan = true;
						} else {
							draggingRotate = true;
						}
						return true;
					}

					// Left-drag rotates only while limb editing is off; otherwise left click
					// paints.
					if (!limbEditEnabled && button == 0) {
						draggingRotate = true;
						return true;
					}

					return true;
				}
			}

			return false;
		}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// The projectile picker gets the event first, but only on the ATTACK tab while it is open.
		if (currentTab == Tab.ATTACK && projectilePickerOpen
				&& this.projectilePickerOverlay.mouseDragged(mouseX, mouseY, button)) {
			return true;
		}
		if (super.m_7979_(mouseX, mouseY, button, dragX, dragY))
			return true;
		
		if (currentTab == Tab.PREVIEW) {
			if (limbEditEnabled && limbPainting && button == 0 && isInPreviewBox(mouseX, mouseY)) {
				PickEntry pick = findTopPick((int) mouseX, (int) mouseY);
				if (pick != null) {
					// Apply only once per block while the mouse stays over it
					long key = BlockPos.m_121882_(pick.blockX, pick.blockY, pick.blockZ);
					// Only the last block is remembered, so leaving a block and coming back to it
					// applies the selection again.
					if (key != limbPaintLastKey) {
						limbPaintLastKey = key;
						limbPaintApplied += applyLimbSelectionAt((int) mouseX, (int) mouseY, false);
					}
				}
				// The drag is consumed even when no block is under the cursor, so painting never
				// turns into rotating or panning.
				return true;
			}
			
			if (this.draggingRotate || this.draggingPan) {
				int mx = (int) mouseX;
				int my = (int) mouseY;
				int dx = mx - this.lastMouseX;
				int dy = my - this.lastMouseY;
				this.lastMouseX = mx;
				this.lastMouseY = my;
				
				if (this.draggingRotate) {
					this.previewYawDeg += dx * 0.60f;
					// Each pixel of drag turns the view by 0.6 degrees, so a 10 px move adds 6
					// degrees. Pitch stays within -89..89 so the view never flips past vertical.
					this.previewPitchDeg = Mth.m_14036_(this.previewPitchDeg + dy * 0.60f, -89f, 89f);
				} else if (this.draggingPan) {
					this.previewPanX += dx;
					this.previewPanY += dy;
				}
				return true;
			}
			
		}
		return false;
	}
	
	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (currentTab == Tab.ATTACK && projectilePickerOpen
				&& this.projectilePickerOverlay.mouseReleased(mouseX, mouseY, button)) {
			return true;
		}
		if (this.currentTab == Tab.PREVIEW) {
			// Releasing either button ends both rotate and pan, whichever one started the drag.
			if (button == 0 || button == 1) {
				this.draggingRotate = false;
				this.draggingPan = false;
			}
			if (button == 0 && this.limbPainting) {
				this.limbPainting = false;
				this.limbPaintLastKey = Long.MIN_VALUE;
				if (this.limbPaintApplied > 0)
					setLimbStatus((this.limbMode == LimbMode.ADD ? "Added " : "Removed ") + this.limbPaintApplied
							+ " blocks (drag)");
				else
					setLimbStatus((this.limbMode == LimbMode.ADD ? "Added " : "Removed ") + "0 blocks");
				this.limbPaintApplied = 0;
			}
		}
		return super.m_6348_(mouseX, mouseY, button);
	}
	
	@Override
	public boolean m_7043_() {
		return false;
	}

}
