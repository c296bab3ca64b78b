/*
 * Shows a panel that lists the other online players as toggle rows and sends a toggle request to
 * the server when a row is clicked. m_7856_ asks the server for the current state, places a close
 * button and ten row buttons below a wrapped hint, and then fills the rows through refreshList.
 * refreshList reads the client's player list through getOnlineProfile, sorted by name, and reads
 * WarDeclarationClientState to label each row [ON] or [OFF]. m_181908_ watches
 * WarDeclarationClientState.version and refills the rows whenever it changes. Each row's UUID is
 * kept in rowIds, so a click toggles the player that row currently shows.
 */
package net.mcreator.mobcrafter.client.gui;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.client.WarDeclarationClientState;
import net.mcreator.mobcrafter.network.WarDeclarationRequestPacket;
import net.mcreator.mobcrafter.network.WarDeclarationTogglePacket;
import net.mcreator.mobcrafter.world.inventory.GuiwardeclarationMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GuiwardeclarationScreen extends AbstractContainerScreen<GuiwardeclarationMenu> {

    /**
     * Only the first ten players in sorted order get a row; any further players are not listed.
     */
    private static final int MAX_ROWS = 10;

    /**
     * Starts at -1, so the first m_181908_ call refreshes the rows unless the shared version is
     * also -1.
     */
    private int lastVersion = -1;

    private final List<Button> playerButtons = new ArrayList<>();
    /**
     * Indexed the same as playerButtons; a null entry marks an empty row, and clicking that row
     * sends nothing.
     */
    private final UUID[] rowIds = new UUID[MAX_ROWS];
    private Button closeButton;

    /**
     * This default is replaced in m_7856_ before the row buttons are placed, because their y
     * positions depend on it.
     */
    private int headerHeight = 44;

    /**
     * Adds the top margin, the title, a gap, the wrapped hint and a bottom margin; with a hint
     * that wraps to 2 lines and f_92710_ of 9, the result is 12+9+4+18+8 = 51.
     */
    private int computeHeaderHeight() {
        int base = 12;
        int titleH = 9;
        int gap = 4;
        int hintWidth = this.f_97726_ - 20;
        // Math.max keeps room for one line even if the hint wraps to no lines.
        int hintLines = Math.max(1, this.f_96547_.m_92923_(Component.m_237115_("gui.mob_crafter.war_declaration.hint"), hintWidth).size());
        int hintH = hintLines * this.f_96547_.f_92710_;
        return base + titleH + gap + hintH + 8;
    }

    public GuiwardeclarationScreen(GuiwardeclarationMenu container, Inventory inventory, Component text) {
        super(container, inventory, text);
        this.f_97726_ = 260;
        this.f_97727_ = 220;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // A request goes out each time m_7856_ runs; the rows update when the shared version later
        // changes.
        MobCrafterMod.PACKET_HANDLER.sendToServer(new WarDeclarationRequestPacket());

        int left = this.f_97735_;
        int top = this.f_97736_;

        headerHeight = computeHeaderHeight();

        // Anchored 10 px inside the bottom-right corner: x = left+260-70 and y = top+220-28.
        closeButton = Button.m_253074_(
                Component.m_237115_("gui.mob_crafter.war_declaration.button_close"),
                b -> this.m_7379_()
        ).m_252987_(left + this.f_97726_ - 10 - 60, top + this.f_97727_ - 10 - 18, 60, 18).m_253136_();
        this.m_142416_(closeButton);

        // Cleared first so that a repeated m_7856_ does not leave older buttons in the list that
        // refreshList walks.
        playerButtons.clear();
        for (int i = 0; i < MAX_ROWS; i++) {
            // The click uses the id stored when the label was set, so it targets the player
            // shown on this row.
            int idx = i;
            Button btn = Button.m_253074_(Component.m_237113_("-"), b -> {
                UUID id = rowIds[idx];
                if (id == null) return;
                MobCrafterMod.PACKET_HANDLER.sendToServer(new WarDeclarationTogglePacket(id));
            }).m_252987_(left + 10, top + headerHeight + i * 18, this.f_97726_ - 20, 16).m_253136_();
            // Every row starts with f_93624_ false; refreshList sets it true only for rows that
            // have a player, and the tooltip code skips rows where it is false.
            btn.f_93624_ = false;
            this.m_142416_(btn);
            playerButtons.add(btn);
        }

        // Fills the rows at once instead of waiting for the next version change.
        refreshList();
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        // Refreshes only when the shared version differs from the last one applied, not on every
        // tick.
        if (lastVersion != WarDeclarationClientState.version) {
            lastVersion = WarDeclarationClientState.version;
            refreshList();
        }
    }

    /**
     * Row i gets the i-th profile of the sorted list, and getOnlineProfile rebuilds that list on
     * each call.
     */
    private void refreshList() {
        for (int i = 0; i < playerButtons.size(); i++) {
            Button b = playerButtons.get(i);
            GameProfile gp = getOnlineProfile(i);
            // Clearing the id stops a stale row from toggling a player who has left or moved to
            // another index.
            if (gp == null) {
                rowIds[i] = null;
                b.f_93624_ = false;
                continue;
            }
            rowIds[i] = gp.getId();
            boolean declared = WarDeclarationClientState.isDeclared(gp.getId());
            Component label = (declared ? Component.m_237113_("[ON] ") : Component.m_237113_("[OFF] "))
                    .m_7220_(Component.m_237113_(gp.getName()));
            b.m_93666_(label);
            b.f_93624_ = true;
            b.f_93623_ = true;
        }
    }

    /**
     * Returns null when there is no connection or the index is out of range; entries with no
     * profile or id are skipped, and so is the local player, matched by comparing ids.
     */
    private GameProfile getOnlineProfile(int index) {
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener conn = mc.m_91403_();
        if (conn == null) return null;

        List<GameProfile> list = new ArrayList<>();
        for (PlayerInfo info : conn.m_105142_()) {
            if (info == null) continue;
            GameProfile gp = info.m_105312_();
            if (gp == null || gp.getId() == null) continue;
            if (mc.f_91074_ != null && gp.getId().equals(mc.f_91074_.m_20148_())) continue;
            list.add(gp);
        }
        // Sorting case-insensitively by name gives each player a stable row index between
        // refreshes.
        list.sort(Comparator.comparing(GameProfile::getName, String.CASE_INSENSITIVE_ORDER));
        if (index < 0 || index >= list.size()) return null;
        return list.get(index);
    }

    @Override
    protected void m_7286_(GuiGraphics gg, float partialTicks, int mouseX, int mouseY) {
        int left = this.f_97735_;
        int top = this.f_97736_;

        // Two filled rectangles in ARGB with alpha 0xCC: an outer frame and an inner panel inset 6
        // px.
        gg.m_280509_(left, top, left + this.f_97726_, top + this.f_97727_, 0xCC111111);
        gg.m_280509_(left + 6, top + 6, left + this.f_97726_ - 6, top + this.f_97727_ - 6, 0xCC1B1B1B);

        gg.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.war_declaration.title"), left + 10, top + 12, 0xFFFFFF, false);

        int hintX = left + 10;
        // The y position follows the header layout: top margin 12, one line for the title, then a
        // 4 px gap.
        int hintY = top + 12 + this.f_96547_.f_92710_ + 4;
        int hintW = this.f_97726_ - 20;
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237115_("gui.mob_crafter.war_declaration.hint"), hintW);
        for (int i = 0; i < lines.size(); i++) {
            gg.m_280649_(this.f_96547_, lines.get(i), hintX, hintY + i * this.f_96547_.f_92710_, 0xB0B0B0, false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        // Drawing the tooltips after super puts them on top of the widgets.
        this.m_280273_(gg);
        super.m_88315_(gg, mouseX, mouseY, partialTicks);
        this.renderWarDeclarationTooltips(gg, mouseX, mouseY);
        this.m_280072_(gg, mouseX, mouseY);
    }

    private void renderTooltipIfHovered(GuiGraphics gg, int mouseX, int mouseY, AbstractWidget widget, Component... lines) {
        // Does nothing unless the widget exists, is visible through f_93624_, is under the mouse,
        // and has at least one line.
        if (widget == null || lines == null || lines.length == 0) return;
        if (!widget.f_93624_) return;
        if (!widget.m_5953_(mouseX, mouseY)) return;
        List<FormattedCharSequence> seq = Arrays.stream(lines).map(Component::m_7532_).toList();
        gg.m_280245_(this.f_96547_, seq, mouseX, mouseY);
    }

    private void renderWarDeclarationTooltips(GuiGraphics gg, int mouseX, int mouseY) {
        this.renderTooltipIfHovered(gg, mouseX, mouseY, this.closeButton,
                Component.m_237115_("gui.mob_crafter.tooltip.close_1"));

        // Only the first hovered visible row shows a tooltip; the return stops the loop there.
        for (Button b : playerButtons) {
            if (b == null || !b.f_93624_) continue;
            if (b.m_5953_(mouseX, mouseY)) {
                List<FormattedCharSequence> seq = List.of(
                        Component.m_237115_("gui.mob_crafter.war_declaration.tooltip_toggle_1").m_7532_(),
                        Component.m_237115_("gui.mob_crafter.war_declaration.tooltip_toggle_2").m_7532_()
                );
                gg.m_280245_(this.f_96547_, seq, mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * The body is empty, so this draws nothing; the title and hint come from m_7286_.
     */
    @Override
    protected void m_280003_(GuiGraphics gg, int mouseX, int mouseY) {
    }
}
