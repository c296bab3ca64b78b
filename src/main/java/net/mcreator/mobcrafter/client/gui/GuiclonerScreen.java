/*
 * Client screen for a cloner menu that reloads the unit list from UnitConfigLoader each time
 * m_7856_ runs and lets the player step through it with the select button. The clone button sends
 * a CloneUnitPacket carrying the chosen unit's id to the server. selectedIndex is the shared
 * state: the select handler, the clone handler and the label in m_280003_ all read it. Tooltips
 * for the three buttons are drawn after the superclass render pass in m_88315_.
 */
package net.mcreator.mobcrafter.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.network.CloneUnitPacket;
import net.mcreator.mobcrafter.unit.UnitConfigLoader;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.world.inventory.GuiclonerMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class GuiclonerScreen extends AbstractContainerScreen<GuiclonerMenu> {

	private final Level world;
	private final int x, y, z;
	private final Player player;

	private Button buttonClone;
	private Button buttonCancel;
	private Button buttonSelect;

	private final List<UnitData> units = new ArrayList<>();
	/**
	 * -1 means nothing is selected; m_7856_ sets it to 0 only when the reloaded list is non-empty,
	 * so an empty reload leaves the previous value, which every reader bounds-checks.
	 */
	private int selectedIndex = -1;

	private static final ResourceLocation texture =
			new ResourceLocation("mob_crafter:textures/screens/guicloner.png");

	public GuiclonerScreen(GuiclonerMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);

		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.player = container.entity;

		// These are the width and height that m_7286_ uses to blit the background texture.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	@Override
	public void m_7856_() {
		super.m_7856_();

		// Clearing before addAll stops the list from collecting duplicates when m_7856_ runs again
		// on the same screen.
		units.clear();
		units.addAll(UnitConfigLoader.loadAllUnits());
		if (!units.isEmpty()) selectedIndex = 0;

		int left = this.f_97735_;
		int top = this.f_97736_;

		buttonSelect = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guisummoncore.button_select"), button -> {
			if (units.isEmpty()) return;
			// The index wraps around: with 3 units, index 2 becomes (2 + 1) % 3 = 0. The isEmpty
			// guard above matters because int % 0 would throw ArithmeticException.
			selectedIndex = (selectedIndex + 1) % units.size();
		}).m_252987_(left + 108, top + 6, 56, 20).m_253136_();
		this.m_142416_(buttonSelect);

		buttonClone = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guicloner.button_clone"), button -> {
			// This check rejects both -1 and an index left stale after a reload shrank the list;
			// in either case the player gets a chat message instead of a packet.
			if (selectedIndex >= 0 && selectedIndex < units.size()) {
				String unitId = units.get(selectedIndex).id;
				MobCrafterMod.PACKET_HANDLER.sendToServer(new CloneUnitPacket(unitId));
			} else {
				player.m_5661_(Component.m_237115_("message.mob_crafter.guicloner.no_selection"), false);
			}
		}).m_252987_(left + 27, top + 130, 51, 20).m_253136_();
		this.m_142416_(buttonClone);

		buttonCancel = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guicloner.button_cancel"), button -> {
			player.m_6915_();
		}).m_252987_(left + 97, top + 131, 56, 20).m_253136_();
		this.m_142416_(buttonCancel);
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// Order matters: background first, then the superclass pass, then button tooltips, then
		// m_280072_, so later layers draw over earlier ones.
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		renderClonerTooltips(guiGraphics, mouseX, mouseY);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	private void renderTooltipIfHovered(GuiGraphics guiGraphics, int mouseX, int mouseY, AbstractWidget widget, Component... lines) {
		// Returns quietly for a null widget (for example before m_7856_ has run), for no lines,
		// when the widget's f_93624_ flag is false, or when m_5953_ says the mouse is outside it.
		if (widget == null || lines == null || lines.length == 0) return;
		if (!widget.f_93624_) return;
		if (!widget.m_5953_(mouseX, mouseY)) return;

		// Each Component becomes exactly one FormattedCharSequence, so each argument is one
		// tooltip line with no wrapping.
		List<FormattedCharSequence> seq = Arrays.stream(lines)
				.map(Component::m_7532_)
				.toList();

		guiGraphics.m_280245_(this.f_96547_, seq, mouseX, mouseY);
	}

	private void renderClonerTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, buttonSelect,
				Component.m_237115_("gui.mob_crafter.guicloner.tooltip_select_1"),
				Component.m_237115_("gui.mob_crafter.guicloner.tooltip_select_2")
		);

		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, buttonClone,
				Component.m_237115_("gui.mob_crafter.guicloner.tooltip_clone_1"),
				Component.m_237115_("gui.mob_crafter.guicloner.tooltip_clone_2")
		);

		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, buttonCancel,
				Component.m_237115_("gui.mob_crafter.tooltip.close_1")
		);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		// The shader colour is reset to opaque white and blending is switched on only around the
		// blit, then off again so later draws are unaffected.
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		guiGraphics.m_280218_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Fallback order: a non-empty displayName, else a non-empty id, else "-". For example,
		// displayName "" with id "zombie_a" shows "zombie_a".
		String unitName = "-";
		if (selectedIndex >= 0 && selectedIndex < units.size()) {
			UnitData data = units.get(selectedIndex);
			if (data != null) {
				if (data.displayName != null && !data.displayName.isEmpty()) {
					unitName = data.displayName;
				} else if (data.id != null && !data.id.isEmpty()) {
					unitName = data.id;
				}
			}
		}

		guiGraphics.m_280614_(
				this.f_96547_,
				Component.m_237113_(unitName),
				10,
				22,
				0x404040,
				false
		);
	}

	@Override
	public boolean m_7933_(int key, int scanCode, int modifiers) {
		// Key code 256 is handled here by calling player.m_6915_ and returning true, so the
		// superclass never sees it; every other key is passed through.
		if (key == 256) {
			player.m_6915_();
			return true;
		}
		return super.m_7933_(key, scanCode, modifiers);
	}
}
