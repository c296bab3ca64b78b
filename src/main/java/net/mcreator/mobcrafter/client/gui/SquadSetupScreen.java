/*
 * Lets the player edit the squad name and the commander name for one entity, then sends them to
 * the server. The constructor stores the starting text and the squad id; m_7856_ places two edit
 * boxes and the Done and Cancel buttons around the screen centre. Done sends a SquadSetupPacket
 * with the trimmed text and closes the screen, while Cancel only closes it. When the squad id is
 * non-zero, m_7856_ asks the server for the squad's order, and every frame m_88315_ draws that
 * order from the SquadOrderClientState snapshot stored under that id. All fixed text goes through
 * trOrEn, so English still appears when a translation key is missing.
 */
package net.mcreator.mobcrafter.client.gui;

import java.util.Arrays;
import java.util.List;

import net.mcreator.mobcrafter.client.SquadOrderClientState;
import net.mcreator.mobcrafter.network.MobCrafterEditorNetwork;
import net.mcreator.mobcrafter.network.SquadOrderRequestPacket;
import net.mcreator.mobcrafter.network.SquadSetupPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Edits the squad and commander names for the entity with entityId. Shows its current order when
 * the server gave a non-zero squad id.
 */
@OnlyIn(Dist.CLIENT)
public class SquadSetupScreen extends Screen {

    /**
     * The same entity id is sent in both the order request and the setup packet.
     */
    private final int entityId;
    private final String initialSquadName;
    private final String initialCommanderName;

    private EditBox squadNameField;
    private EditBox commanderNameField;
    private Button doneButton;
    private Button cancelButton;

    /**
     * Zero means no order request is sent and no order line is drawn.
     */
    private final long squadId;

    public SquadSetupScreen(int entityId, String defaultSquadName, String defaultCommanderName, long squadId) {
        super(trOrEn("gui.mob_crafter.squad_setup.title", "Squad Setup"));
        this.entityId = entityId;
        this.squadId = squadId;
        // Null defaults become empty strings, so the edit boxes always receive a non-null starting
        // value.
        this.initialSquadName = defaultSquadName != null ? defaultSquadName : "";
        this.initialCommanderName = defaultCommanderName != null ? defaultCommanderName : "";
    }

    // Uses the English fallback when the key has no translation
    private static Component trOrEn(String key, String fallbackEn) {
        Component tr = Component.m_237115_(key);
        // A translatable component whose key has no translation renders as the key itself, which
        // is how a missing key is detected; a translation identical to its key would also fall
        // back.
        if (tr.getString().equals(key)) {
            return Component.m_237113_(fallbackEn);
        }
        return tr;
    }

    private static Component orderTypeToComponent(String typeName) {
        // Null or blank becomes "NONE", and other values are trimmed; for example " MOVE_TO "
        // gives the key suffix MOVE_TO with fallback "Move", while an unlisted type such as
        // "FOLLOW" falls back to its raw name.
        String safe = (typeName != null && !typeName.isBlank()) ? typeName.trim() : "NONE";
        String key = "gui.mob_crafter.squad_order.type." + safe;
        String fallbackEn = switch (safe) {
            case "MOVE_TO" -> "Move";
            case "ATTACK_MOVE_TO" -> "Attack Move";
            case "GUARD_POSITION" -> "Guard";
            case "PATROL_AROUND" -> "Patrol";
            case "HOLD_POSITION" -> "Hold";
            case "ATTACK_ENTITY" -> "Attack";
            case "NONE" -> "None";
            default -> safe;
        };
        return trOrEn(key, fallbackEn);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The send is wrapped so that any Throwable is swallowed and the screen still builds; the
        // order line then shows whatever snapshot, if any, is stored.
        if (squadId != 0L) {
            try {
                MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadOrderRequestPacket(entityId));
            } catch (Throwable ignored) {
            }
        }

        // Layout example: the squad field's y is centerY-(20+8)*3 = centerY-84, the commander
        // field's y is centerY-28, and the buttons sit at centerY+8, spanning centerX-90 to -10
        // and centerX+10 to +90.
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        int boxWidth = 180;
        int boxHeight = 20;
        int gap = 8;

        // Текстовые поля
        this.squadNameField = new EditBox(
                this.f_96547_,
                centerX - boxWidth / 2,
                centerY - (boxHeight + gap) * 3,
                boxWidth,
                boxHeight,
                trOrEn("gui.mob_crafter.squad_setup.placeholder.squad_name", "Squad Name")
        );
        // The 64-character limit is set before the starting text is assigned.
        this.squadNameField.m_94199_(64);
        this.squadNameField.m_94144_(this.initialSquadName);

        this.commanderNameField = new EditBox(
                this.f_96547_,
                centerX - boxWidth / 2,
                centerY - boxHeight - gap,
                boxWidth,
                boxHeight,
                trOrEn("gui.mob_crafter.squad_setup.placeholder.commander_name", "Commander Name")
        );
        this.commanderNameField.m_94199_(64);
        this.commanderNameField.m_94144_(this.initialCommanderName);

        this.m_142416_(this.squadNameField);
        this.m_142416_(this.commanderNameField);

        // Кнопки
        this.doneButton = Button.m_253074_(trOrEn("gui.mob_crafter.squad_setup.button.done", "Done"), btn -> onDone())
                .m_252987_(centerX - 90, centerY + gap, 80, 20)
                .m_253136_();
        this.cancelButton = Button.m_253074_(trOrEn("gui.mob_crafter.squad_setup.button.cancel", "Cancel"), btn -> m_7379_())
                .m_252987_(centerX + 10, centerY + gap, 80, 20)
                .m_253136_();

        this.m_142416_(this.doneButton);
        this.m_142416_(this.cancelButton);

        // Фокус на первое поле
        this.m_264313_(this.squadNameField);
    }

    private void onDone() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        // Blank names are not rejected; trimmed empty strings are sent as they are.
        String squadName = this.squadNameField.m_94155_().trim();
        String commanderName = this.commanderNameField.m_94155_().trim();
        MobCrafterEditorNetwork.CHANNEL.sendToServer(new SquadSetupPacket(this.entityId, squadName, commanderName));
        // The packet is sent before the screen is cleared, and nothing is sent if there is no
        // client or player.
        this.f_96541_.m_91152_(null);
    }

    @Override
    public void m_7379_() {
        // Calls super first, then clears the screen when a client instance exists.
        super.m_7379_();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(guiGraphics);

        int panelWidth = 220;
        int panelHeight = 200;
        // Centres a 220x200 panel; for example, a width of 480 gives x = (480-220)/2 = 130.
        int x = (this.f_96543_ - panelWidth) / 2;
        int y = (this.f_96544_ - panelHeight) / 2;

        guiGraphics.m_280509_(x, y, x + panelWidth, y + panelHeight, 0xCC000000);

        int borderColor = 0xFFFFCC00;
        // Four 1 px strips draw the border along the top, bottom, left and right edges.
        guiGraphics.m_280509_(x, y, x + panelWidth, y + 1, borderColor);
        guiGraphics.m_280509_(x, y + panelHeight - 1, x + panelWidth, y + panelHeight, borderColor);
        guiGraphics.m_280509_(x, y, x + 1, y + panelHeight, borderColor);
        guiGraphics.m_280509_(x + panelWidth - 1, y, x + panelWidth, y + panelHeight, borderColor);

        int labelColor = 0xFFE6C200;

        if (squadId != 0L) {
            // Read every frame, so the line updates as soon as the snapshot changes; a missing
            // snapshot shows the "None" type with no position.
            SquadOrderClientState.Snapshot snap = SquadOrderClientState.get(squadId);
            String typeName = (snap != null) ? snap.typeName : null;
            Component typeComp = orderTypeToComponent(typeName);
            Component line;
            if (snap != null && snap.targetPos != null) {
                // The with_pos key takes the type component followed by the three integer
                // coordinates as format arguments.
                line = Component.m_237110_(
                        "gui.mob_crafter.squad_setup.current_order.with_pos",
                        typeComp,
                        snap.targetPos.m_123341_(), snap.targetPos.m_123342_(), snap.targetPos.m_123343_()
                );
            } else {
                line = Component.m_237110_(
                        "gui.mob_crafter.squad_setup.current_order.no_pos",
                        typeComp
                );
            }
            guiGraphics.m_280614_(this.f_96547_, line, x + 12, y + 12, labelColor, false);
        }

        // Each label sits 10 px above its field, using the field's own x and y so it moves with
        // the layout.
        guiGraphics.m_280614_(this.f_96547_,
                trOrEn("gui.mob_crafter.squad_setup.label.squad_name", "Squad Name"),
                this.squadNameField.m_252754_(), this.squadNameField.m_252907_() - 10, labelColor, false);

        guiGraphics.m_280614_(this.f_96547_,
                trOrEn("gui.mob_crafter.squad_setup.label.commander_name", "Commander Name"),
                this.commanderNameField.m_252754_(), this.commanderNameField.m_252907_() - 10, labelColor, false);

        // Drawing super after the panel puts the widgets over it, and the tooltips are drawn last
        // so they cover both.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        this.renderSquadSetupTooltips(guiGraphics, mouseX, mouseY);
    }

    private void renderTooltipIfHovered(GuiGraphics gg, int mouseX, int mouseY, AbstractWidget widget, Component... lines) {
        // Skips widgets that are null, not visible through f_93624_ or not hovered, and skips
        // calls with no lines.
        if (widget == null || lines == null || lines.length == 0) return;
        if (!widget.f_93624_) return;
        if (!widget.m_5953_(mouseX, mouseY)) return;
        List<FormattedCharSequence> seq = Arrays.stream(lines).map(Component::m_7532_).toList();
        gg.m_280245_(this.f_96547_, seq, mouseX, mouseY);
    }

    private void renderSquadSetupTooltips(GuiGraphics gg, int mouseX, int mouseY) {
        this.renderTooltipIfHovered(gg, mouseX, mouseY, this.squadNameField,
                Component.m_237115_("gui.mob_crafter.squad_setup.tooltip_squad_name_1"),
                Component.m_237115_("gui.mob_crafter.squad_setup.tooltip_squad_name_2"));

        this.renderTooltipIfHovered(gg, mouseX, mouseY, this.commanderNameField,
                Component.m_237115_("gui.mob_crafter.squad_setup.tooltip_commander_name_1"),
                Component.m_237115_("gui.mob_crafter.squad_setup.tooltip_commander_name_2"));

        this.renderTooltipIfHovered(gg, mouseX, mouseY, this.doneButton,
                Component.m_237115_("gui.mob_crafter.squad_setup.tooltip_done_1"),
                Component.m_237115_("gui.mob_crafter.squad_setup.tooltip_done_2"));

        // Cancel uses a single tooltip line from the shared tooltip keys instead of a
        // screen-specific pair.
        this.renderTooltipIfHovered(gg, mouseX, mouseY, this.cancelButton,
                Component.m_237115_("gui.mob_crafter.tooltip.cancel_1"));
    }
}
