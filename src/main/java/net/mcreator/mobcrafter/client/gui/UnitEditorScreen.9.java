package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.UnitMountSeatsEditPacket;
import net.mcreator.mobcrafter.network.UnitProjectileLaunchOffsetEditPacket;
import net.mcreator.mobcrafter.unit.ProjectileImpactEffectDef;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitLimbData;
import net.mcreator.mobcrafter.unit.UnitLimbSet;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.mcreator.mobcrafter.unit.UnitRelPos;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

    private static final Logger LOGGER = LogManager.getLogger("MobCrafter.ScaleDbg");

    private enum PreviewOverlay { NONE, PROJECTILE_ORIGIN, SEAT_EDITOR }
    private PreviewOverlay previewOverlay = PreviewOverlay.NONE;
    private EditBox previewLaunchXField;
    private EditBox previewLaunchYField;
    private EditBox previewLaunchZField;
    private Button previewLaunchSaveButton;
    private Button previewLaunchResetButton;

    private Button previewSeatPrevButton;
    private Button previewSeatNextButton;
    private EditBox previewSeatXField;
    private EditBox previewSeatYField;
    private EditBox previewSeatZField;
    private EditBox previewSeatYawField;
    private Button previewSeatAddButton;
    private Button previewSeatRemoveButton;
    private Button previewSeatsSaveButton;
    private Button previewSeatsResetButton;
    private int previewSelectedSeatIndex = 0;
    private List<UnitMountSeatDef> previewEditSeats = new ArrayList<>();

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
        // Holds a separate list, so later add and remove calls on previewEditSeats do not change
        // d.mountSeats.
        List<UnitMountSeatDef> copy = new ArrayList<>(previewEditSeats);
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

    private enum LimbPart { LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, WINGS, TAIL, BREATH }

    /**
     * Integer block key with value equality, so a HashSet keeps one entry per position.
     */
    private static final class RelPosKey {
        final int x;
        final int y;
        final int z;

        RelPosKey(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RelPosKey other)) return false;
            return this.x == other.x && this.y == other.y && this.z == other.z;
        }

        @Override
        public int hashCode() {
            int h = Integer.hashCode(x);
            h = 31 * h + Integer.hashCode(y);
            h = 31 * h + Integer.hashCode(z);
            return h;
        }
    }

    /**
     * Editable state for one limb; a limb is saved only when it has a pivot and at least one
     * block.
     */
    private static final class LimbPartState {
        boolean hasPivot = false;
        int pivotX, pivotY, pivotZ;
        String axis = "X";

        float walkSwingDeg = 28f;
        float idleSwingDeg = 8f;
        boolean alwaysAnimate = false;
        float idleSpeed = 0.4f;
        float walkSpeed = 0.6f;

        final Set<RelPosKey> blocks = new HashSet<>();

        final Set<Long> relBlockKeys = new HashSet<>();

        /**
         * The defaults here must match the field initialisers, or a cleared limb would differ from
         * a new one.
         */
        void clear() {
            hasPivot = false;
            pivotX = 0;
            pivotY = 0;
            pivotZ = 0;
            axis = "X";
            walkSwingDeg = 28f;
            idleSwingDeg = 8f;
            alwaysAnimate = false;
            idleSpeed = 0.4f;
            walkSpeed = 0.6f;
            blocks.clear();
            relBlockKeys.clear();
        }
    }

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
}
