package net.mcreator.mobcrafter.client.gui;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.UnitLimbChunkEditPacket;
import net.mcreator.mobcrafter.network.UnitLimbEditPacket;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitLimbSet;
import net.mcreator.mobcrafter.unit.UnitMountSeatDef;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clientseitiges Editor-Menue fuer benutzerdefinierte Einheiten.
 */
@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {

    // ==================== Logger ====================
    private static final Logger LOGGER = LogManager.getLogger("MobCrafter.ScaleDbg");

    // ==================== Preview-Overlays ====================
    private enum PreviewOverlay {
        NONE,
        PROJECTILE_ORIGIN,
        SEAT_EDITOR
    }
    private PreviewOverlay previewOverlay = PreviewOverlay.NONE;
    private List<UnitMountSeatDef> previewEditSeats = new ArrayList<>();

    // ==================== Zusatzknoepfe ====================
    // Toggle-Buttons mit Zustandslabels.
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
    private Button emitsLightButton;

    private Button renderLightweightButton;
    private Button projectileFireModeButton;

    private String projectileFireMode = "SINGLE";

    private EditBox projectileShootSoundField;
    private EditBox projectileShootSoundVolumeField;
    private EditBox projectileShootSoundPitchField;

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

    // ==================== Preview-Kamera ====================
    private float previewYawDeg = 25f;
    private float previewPitchDeg = 18f;
    private float previewZoom = 1.0f;

    private float previewPanX = 0;
    private float previewPanY = 0;

    // ==================== Gliedmaßeneditor ====================
    private enum LimbPart {
        LEFT_ARM,
        RIGHT_ARM,
        LEFT_LEG,
        RIGHT_LEG,
        WINGS,
        TAIL,
        BREATH
    }

    private enum LimbMode {
        ADD,
        REMOVE,
        PIVOT
    }

    private boolean limbEditEnabled = false;
    private LimbPart limbPart = LimbPart.LEFT_ARM;
    private LimbMode limbMode = LimbMode.ADD;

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
    /**
     * Animation and pivot state of one limb part. The field defaults match what clear() restores.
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
        // Gepackte BlockPos-Schluessel, synchron zu blocks gehalten.
        final Set<Long> relBlockKeys = new HashSet<>();
        /**
         * Resets every field to the declared defaults and empties both block sets together.
         */
        void clear() {
            hasPivot = false;
            pivotX = pivotY = pivotZ = 0;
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
    private boolean limbsEverLoadedForUnit = false;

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

}
