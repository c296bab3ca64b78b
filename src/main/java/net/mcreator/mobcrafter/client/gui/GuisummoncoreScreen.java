/*
 * Keeps a local copy of the server's unit list and an index into it. The copy is loaded from
 * UnitEditorClient's snapshot when the screen is built, and reloaded by onServerUnitListSynced
 * when a newer list arrives. The select button moves the index forward, and the name box and
 * labels follow whatever unit the index points at. Summon, rename and delete send only the
 * selected unit's id, plus the box text for rename, so the server decides the outcome.
 */
package net.mcreator.mobcrafter.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.network.DeleteUnitPacket;
import net.mcreator.mobcrafter.network.RenameUnitPacket;
import net.mcreator.mobcrafter.network.SummonUnitPacket;
import net.mcreator.mobcrafter.unit.UnitCostCalculator;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.world.inventory.GuisummoncoreMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Client screen for the summon core menu. It shows the server's unit list (UnitEditorClient),
 * lets the player cycle through it, and sends the chosen unit's id to the server to summon,
 * rename or delete it.
 */
public class GuisummoncoreScreen extends AbstractContainerScreen<GuisummoncoreMenu> {

	private final Level world;
	private final int x, y, z;
	private final Player player;

	private Button buttonSelect;
	private Button buttonSummon;
	private Button buttonRename;
	private Button buttonDelete;
	private Button buttonCancel;
	private EditBox nameBox;

	private final List<UnitData> units = new ArrayList<>();
	/**
	 * -1 means no selection. reloadUnits forces the index into 0..size-1 whenever the list is
	 * non-empty.
	 */
	private int selectedIndex = -1;

	private static final ResourceLocation texture =
			new ResourceLocation("mob_crafter:textures/screens/guisummoncore.png");

	public GuisummoncoreScreen(GuisummoncoreMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);

		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.player = container.entity;

		// These values are the panel size used by the background draw in m_7286_, 176 by 166
		// pixels of the texture.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	@Override
	public void m_7856_() {
		super.m_7856_();

		// The list shown is the server's; a new copy is asked for on every open and arrives
		// through onServerUnitListSynced.
		UnitEditorClient.requestUnitListFromServer();
		// This loads the snapshot kept from an earlier reply, so a reopened screen shows the old
		// list until the new one arrives. If no list has ever arrived, the snapshot is null and
		// the list starts empty.
		reloadUnits();

		int left = this.f_97735_;
		int top = this.f_97736_;

		buttonSelect = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guisummoncore.button_select"), button -> {
			if (units.isEmpty()) return;
			// The index wraps around the list. With 3 units it goes 0, 1, 2, 0, and from -1 the
			// first press lands on 0.
			selectedIndex = (selectedIndex + 1) % units.size();
			nameBox.m_94144_(selectedName());
		}).m_252987_(left + 108, top + 6, 56, 20).m_253136_();
		this.m_142416_(buttonSelect);

		nameBox = new EditBox(this.f_96547_, left + 10, top + 76, 100, 18, Component.m_237115_("gui.mob_crafter.guisummoncore.name"));
		nameBox.m_94199_(64);
		nameBox.m_94144_(selectedName());
		this.m_142416_(nameBox);

		buttonRename = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guisummoncore.button_rename"), button -> {
			UnitData selected = selected();
			if (selected != null)
				MobCrafterMod.PACKET_HANDLER.sendToServer(new RenameUnitPacket(selected.id, nameBox.m_94155_()));
		}).m_252987_(left + 114, top + 75, 52, 20).m_253136_();
		this.m_142416_(buttonRename);

		buttonSummon = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guisummoncore.button_summon"), button -> {
			UnitData selected = selected();
			if (selected != null) {
				MobCrafterMod.PACKET_HANDLER.sendToServer(new SummonUnitPacket(selected.id));
			} else {
				// With nothing selected no packet is sent. Only this local chat message appears.
				player.m_5661_(Component.m_237115_("message.mob_crafter.guicloner.no_selection"), false);
			}
		}).m_252987_(left + 10, top + 130, 51, 20).m_253136_();
		this.m_142416_(buttonSummon);

		buttonDelete = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guisummoncore.button_delete"), button -> {
			UnitData selected = selected();
			if (selected != null)
				MobCrafterMod.PACKET_HANDLER.sendToServer(new DeleteUnitPacket(selected.id));
		}).m_252987_(left + 63, top + 130, 51, 20).m_253136_();
		this.m_142416_(buttonDelete);

		buttonCancel = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guicloner.button_cancel"), button -> {
			player.m_6915_();
		}).m_252987_(left + 116, top + 130, 51, 20).m_253136_();
		this.m_142416_(buttonCancel);
	}

	/**
	 * Called when a new unit list arrived from the server. The selection stays on the same unit
	 * when it is still in the list.
	 */
	public void onServerUnitListSynced() {
		UnitData before = selected();
		reloadUnits();
		if (before != null) {
			// The index only changes on a match by id. If the previous unit is gone, the index
			// clamped by reloadUnits stands. For example, index 4 in a list that shrinks to 3
			// units becomes 2.
			for (int i = 0; i < units.size(); i++)
				if (before.id != null && before.id.equals(units.get(i).id))
					selectedIndex = i;
		}
		// The list can arrive before m_7856_ has built the box. Once the box exists, every refresh
		// replaces whatever the player had typed.
		if (nameBox != null)
			nameBox.m_94144_(selectedName());
	}

	private void reloadUnits() {
		units.clear();
		List<UnitData> list = UnitEditorClient.getServerUnitListSnapshot();
		if (list != null)
			units.addAll(list);
		// Clamp examples: with 4 units, -1 becomes 0 and 6 becomes 3. An empty list always gives
		// -1.
		selectedIndex = units.isEmpty() ? -1 : Math.min(Math.max(selectedIndex, 0), units.size() - 1);
	}

	private UnitData selected() {
		return selectedIndex >= 0 && selectedIndex < units.size() ? units.get(selectedIndex) : null;
	}

	private String selectedName() {
		UnitData data = selected();
		if (data == null)
			return "";
		// When the display name is missing or empty, the unit's id is shown and pre-filled
		// instead.
		return data.displayName != null && !data.displayName.isEmpty() ? data.displayName : data.id;
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		guiGraphics.m_280218_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		UnitData data = selected();
		if (data == null) {
			guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.mob_crafter.guisummoncore.no_units"), 10, 30, 0x404040, false);
			return;
		}
		guiGraphics.m_280056_(this.f_96547_, selectedName(), 10, 30, 0x404040, false);
		// The cost is recomputed from the selected unit on every frame the labels are drawn.
		guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.mob_crafter.guisummoncore.cost",
				UnitCostCalculator.getFinalSummonCostEmeralds(data)), 10, 44, 0x404040, false);
	}

	@Override
	public boolean m_7933_(int key, int scanCode, int modifiers) {
		// 256 is GLFW's Escape key.
		if (key == 256) {
			player.m_6915_();
			return true;
		}
		// While the name box is focused, every key except Escape goes to it and is consumed. This
		// stops the parent from acting on keys meant as typing.
		if (nameBox.m_93696_()) {
			nameBox.m_7933_(key, scanCode, modifiers);
			return true;
		}
		return super.m_7933_(key, scanCode, modifiers);
	}
}
