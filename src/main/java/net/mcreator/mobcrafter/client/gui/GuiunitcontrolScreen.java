/*
 * Client-side screen for a unit-control container that turns button clicks into network packets
 * for the server and shows a count of nearby StructureEntity units. Seven command buttons each
 * send a CommandUnitPacket carrying a fixed string, and an eighth button closes the screen. When
 * the menu's strategyMode flag is set, the screen also asks the server for squad-leader training
 * data. It adds buttons that spend points and register or resummon a leader. Those buttons and the
 * status line read the static fields of LeaderTrainingClientState, which this screen never writes
 * and expects to be filled after its request.
 */
package net.mcreator.mobcrafter.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.List;

import net.mcreator.mobcrafter.MobCrafterMod;
import net.mcreator.mobcrafter.client.LeaderTrainingClientState;
import net.mcreator.mobcrafter.entity.StructureEntity;
import net.mcreator.mobcrafter.network.CommandUnitPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingRegisterPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingRequestPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingResummonPacket;
import net.mcreator.mobcrafter.network.LeaderTrainingSpendPointPacket;
import net.mcreator.mobcrafter.world.inventory.GuiunitcontrolMenu;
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

public class GuiunitcontrolScreen extends AbstractContainerScreen<GuiunitcontrolMenu> {
	/**
	 * Drawn 1:1 in m_7286_, because the source rectangle and the texture size passed there are
	 * both 176 by 166.
	 */
	private final static ResourceLocation texture = new ResourceLocation("mob_crafter:textures/screens/guiunitcontrol.png");
	private final Level world;
	private final int x, y, z;
	private final Player player;

	/**
	 * The eight command and close buttons are created on every build. The strategy buttons below
	 * stay null unless strategyMode is set, which is why the code that reads them checks for null
	 * first.
	 */
	private Button buttonFollow;
	private Button buttonFollowAgg;
	private Button buttonStay;
	private Button buttonGuard;
	private Button buttonPatrol;
	private Button buttonHold;
	private Button buttonRetreat;
	private Button buttonClose;

	// Strategy mode buttons (allocate + register/resummon)
	private Button buttonTrainHp;
	private Button buttonTrainMelee;
	private Button buttonTrainRanged;
	private Button buttonTrainSpeed;
	private Button buttonTrainRegister;
	private Button buttonTrainResummon;

	public GuiunitcontrolScreen(GuiunitcontrolMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.player = container.entity;
		// These two inherited fields are used in m_7286_ as both the drawn size and the texture
		// size, so they must match the image's pixel size.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		int left = this.f_97735_;
		int top = this.f_97736_;

		// The request goes out before any button exists, so until the server answers, the training
		// buttons depend on whatever LeaderTrainingClientState already holds.
		if (this.f_97732_.strategyMode) {
			MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingRequestPacket());
		}

		// Buttons sit on a grid of three columns at left+10, +65 and +125, with rows 25 pixels
		// apart starting at top+38. With 20-pixel-tall buttons this leaves a 5-pixel gap. The
		// widest right-column button ends at 125+45 = 170, inside the 176-pixel panel.
		this.buttonFollow = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guiunitcontrol.button_follow"),
				button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new CommandUnitPacket("follow")))
				.m_252987_(left + 10, top + 38, 50, 20).m_253136_();
		this.m_142416_(this.buttonFollow);
		this.buttonFollowAgg = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guiunitcontrol.button_follow_aggressive"),
				button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new CommandUnitPacket("follow_aggressive")))
				.m_252987_(left + 65, top + 38, 55, 20).m_253136_();
		this.m_142416_(this.buttonFollowAgg);
		this.buttonStay = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guiunitcontrol.button_stay"),
				button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new CommandUnitPacket("stay")))
				.m_252987_(left + 125, top + 38, 45, 20).m_253136_();
		this.m_142416_(this.buttonStay);
		this.buttonGuard = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guiunitcontrol.button_guard"),
				button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new CommandUnitPacket("guard")))
				.m_252987_(left + 10, top + 63, 50, 20).m_253136_();
		this.m_142416_(this.buttonGuard);
		this.buttonPatrol = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guiunitcontrol.button_patrol"),
				button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new CommandUnitPacket("patrol")))
				.m_252987_(left + 65, top + 63, 55, 20).m_253136_();
		this.m_142416_(this.buttonPatrol);
		this.buttonHold = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guiunitcontrol.button_hold"),
				button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new CommandUnitPacket("hold")))
				.m_252987_(left + 125, top + 63, 45, 20).m_253136_();
		this.m_142416_(this.buttonHold);
		this.buttonRetreat = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guiunitcontrol.button_retreat"),
				button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new CommandUnitPacket("retreat")))
				.m_252987_(left + 10, top + 88, 60, 20).m_253136_();
		this.m_142416_(this.buttonRetreat);
		// Closing goes through the same player.m_6915_() call that m_7933_ uses for key code 256.
		this.buttonClose = Button.m_253074_(Component.m_237115_("gui.mob_crafter.guiunitcontrol.button_close"), button -> {
			this.player.m_6915_();
		}).m_252987_(left + 125, top + 88, 45, 20).m_253136_();
		this.m_142416_(this.buttonClose);

		// Each spend lambda reads LeaderTrainingClientState.squadId when clicked, not when built,
		// so a squad id that arrives after the screen opens is still used. The point type travels
		// as one of the strings HP, MELEE, RANGED or SPEED.
		if (this.f_97732_.strategyMode) {
			// 強化ポイント振り分けボタンと登録/再召喚ボタン
			this.buttonTrainHp = Button.m_253074_(Component.m_237113_("+HP"),
					button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingSpendPointPacket(LeaderTrainingClientState.squadId, "HP")))
					.m_252987_(left + 10, top + 113, 50, 20).m_253136_();
			this.m_142416_(this.buttonTrainHp);

			this.buttonTrainMelee = Button.m_253074_(Component.m_237113_("+近接"),
					button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingSpendPointPacket(LeaderTrainingClientState.squadId, "MELEE")))
					.m_252987_(left + 65, top + 113, 55, 20).m_253136_();
			this.m_142416_(this.buttonTrainMelee);

			this.buttonTrainRanged = Button.m_253074_(Component.m_237113_("+遠隔"),
					button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingSpendPointPacket(LeaderTrainingClientState.squadId, "RANGED")))
					.m_252987_(left + 125, top + 113, 45, 20).m_253136_();
			this.m_142416_(this.buttonTrainRanged);

			this.buttonTrainSpeed = Button.m_253074_(Component.m_237113_("+速度"),
					button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingSpendPointPacket(LeaderTrainingClientState.squadId, "SPEED")))
					.m_252987_(left + 10, top + 138, 60, 20).m_253136_();
			this.m_142416_(this.buttonTrainSpeed);

			// Register and resummon send packets with no squad id or other payload.
			this.buttonTrainRegister = Button.m_253074_(Component.m_237113_("登録"),
					button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingRegisterPacket())).m_252987_(left + 75, top + 138, 45, 20).m_253136_();
			this.m_142416_(this.buttonTrainRegister);

			this.buttonTrainResummon = Button.m_253074_(Component.m_237113_("再召喚"),
					button -> MobCrafterMod.PACKET_HANDLER.sendToServer(new LeaderTrainingResummonPacket())).m_252987_(left + 125, top + 138, 45, 20).m_253136_();
			this.m_142416_(this.buttonTrainResummon);
		}
	}

	@Override
	protected void m_181908_() {
		super.m_181908_();
		// Outside strategy mode the training buttons were never created, so there is nothing to
		// update.
		if (!this.f_97732_.strategyMode) {
			return;
		}
		// The four values are read once into locals, so every button in this call is judged
		// against the same snapshot of the shared client state.
		boolean has = LeaderTrainingClientState.hasData;
		boolean alive = LeaderTrainingClientState.leaderAlive;
		boolean registered = LeaderTrainingClientState.registered;
		int unspent = LeaderTrainingClientState.unspent;
		// The four spend buttons share one rule: data is present and at least one point is
		// unspent. With unspent = 0, all four get false even when hasData is true.
		if (this.buttonTrainHp != null)
			this.buttonTrainHp.f_93623_ = has && unspent > 0;
		if (this.buttonTrainMelee != null)
			this.buttonTrainMelee.f_93623_ = has && unspent > 0;
		if (this.buttonTrainRanged != null)
			this.buttonTrainRanged.f_93623_ = has && unspent > 0;
		if (this.buttonTrainSpeed != null)
			this.buttonTrainSpeed.f_93623_ = has && unspent > 0;
		// Register is allowed only for a living leader not yet registered. Resummon is allowed
		// only for a registered leader that is not alive. No state gives both true at once.
		if (this.buttonTrainRegister != null)
			this.buttonTrainRegister.f_93623_ = has && alive && !registered;
		if (this.buttonTrainResummon != null)
			this.buttonTrainResummon.f_93623_ = has && registered && !alive;
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// Tooltips are drawn after the super call and before m_280072_, so they are painted over
		// the panel and buttons that the earlier calls draw.
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		renderUnitControlTooltips(guiGraphics, mouseX, mouseY);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	// 表示中でホバーされているウィジェットに複数行の説明を描画する。
	private void renderTooltipIfHovered(GuiGraphics guiGraphics, int mouseX, int mouseY, AbstractWidget widget, Component... lines) {
		// Returns without drawing on a null widget, which covers training buttons that were never
		// created. It does the same when there are no lines, when f_93624_ is false, or when
		// m_5953_ rejects the mouse position.
		if (widget == null || lines == null || lines.length == 0)
			return;
		if (!widget.f_93624_)
			return;
		if (!widget.m_5953_(mouseX, mouseY))
			return;
		// Each Component is turned into one FormattedCharSequence through m_7532_. The resulting
		// list is passed as one multi-line tooltip at the mouse position.
		List<FormattedCharSequence> seq = Arrays.stream(lines).map(Component::m_7532_).toList();
		guiGraphics.m_280245_(this.f_96547_, seq, mouseX, mouseY);
	}

	private void renderUnitControlTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonFollow,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_follow_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_follow_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonFollowAgg,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_follow_aggressive_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_follow_aggressive_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonStay,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_stay_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_stay_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonGuard,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_guard_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_guard_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonPatrol,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_patrol_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_patrol_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonHold,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_hold_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_hold_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonRetreat,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_retreat_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_retreat_2"));
		// The close button takes its single tooltip line from a shared key outside the
		// guiunitcontrol namespace.
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonClose,
				Component.m_237115_("gui.mob_crafter.tooltip.close_1"));

		// Only the command and close tooltips are drawn outside strategy mode.
		if (!this.f_97732_.strategyMode)
			return;

		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonTrainHp,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_hp_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_hp_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonTrainMelee,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_melee_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_melee_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonTrainRanged,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_ranged_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_ranged_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonTrainSpeed,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_speed_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_speed_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonTrainRegister,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_register_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_register_2"));
		renderTooltipIfHovered(guiGraphics, mouseX, mouseY, this.buttonTrainResummon,
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_resummon_1"),
				Component.m_237115_("gui.mob_crafter.guiunitcontrol.tooltip_train_resummon_2"));
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		// The shader color is reset to opaque white so that a tint left by earlier drawing does
		// not color the background. Blending is turned on only around the texture draw.
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Labels are placed relative to the panel: the title at y 6, the unit count at y 18 and
		// the leader line at y 28.
		guiGraphics.m_280614_(this.f_96547_, this.f_96539_, 8, 6, 4210752, false);
		// The count is recomputed with a radius of 16.0 on every label draw, so it changes as
		// units move without any packet.
		int count = countNearbyControlledUnits(16.0D);
		guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.mob_crafter.guiunitcontrol.units_in_range", count), 8, 18, 4210752, false);

		if (this.f_97732_.strategyMode) {
			// Without data, a fixed message that the squad leader is not nearby takes the place of
			// the status line.
			if (!LeaderTrainingClientState.hasData) {
				guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("分隊長: 近くにいません"), 8, 28, 4210752, false);
			} else {
				// The experience is carried as an integer in hundredths. For example, exp100 =
				// 1234 prints as 12.34, and exp100 = 5 prints as 0.05.
				String expStr = String.format("%.2f", LeaderTrainingClientState.exp100 / 100.0D);
				String reg = LeaderTrainingClientState.registered ? "登録済" : "未登録";
				String alive = LeaderTrainingClientState.leaderAlive ? "生存" : "不在";
				guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("分隊長 Lv" + LeaderTrainingClientState.level + "  EXP " + expStr + "  P:" + LeaderTrainingClientState.unspent + "  [" + reg + "/" + alive + "]"), 8, 28, 4210752, false);
			}
		}
	}

	/**
	 * Returns 0 when either the player or the world is null, so the label still draws a count.
	 */
	private int countNearbyControlledUnits(double radius) {
		if (this.player == null || this.world == null)
			return 0;
		// The search box comes from the player's m_20191_ grown by the radius through m_82400_. An
		// entity counts when m_6084_ is true and it either has no owner UUID or its owner matches
		// the player's m_20148_. Unowned units are therefore counted as well.
		List<StructureEntity> list = this.world.m_6443_(StructureEntity.class, this.player.m_20191_().m_82400_(radius),
				e -> e.m_6084_() && (e.getOwnerUUID() == null || e.getOwnerUUID().equals(this.player.m_20148_())));
		return list.size();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// Key code 256 is handled here and returns true, so the super handler never sees it. Every
		// other key falls through unchanged.
		if (key == 256) {
			this.player.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}
}
