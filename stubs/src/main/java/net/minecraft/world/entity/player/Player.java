// Stand-in for Minecraft (host, not rebuilt): a player, on either side: a profile, an inventory
// whose selected slot is the main hand, and the menu it has open.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
	private final GameProfile gameProfile;
	private final Inventory inventory = new Inventory(this);
	private ItemStack offhand = ItemStack.f_41583_;
	/** inventoryMenu, containerMenu */
	public final AbstractContainerMenu f_36095_ = new AbstractContainerMenu(null, 0) {
	};
	public AbstractContainerMenu f_36096_ = f_36095_;
	private final Abilities abilities = new Abilities();

	protected Player(Level level, GameProfile gameProfile) {
		super(EntityType.f_20532_, level);
		this.gameProfile = gameProfile;
		this.f_19820_ = gameProfile.getId();
	}

	public GameProfile m_36316_() {
		return gameProfile;
	}

	public Inventory m_150109_() {
		return inventory;
	}

	@Override
	public Component m_7755_() {
		return Component.m_237113_(gameProfile.getName());
	}

	public Abilities m_150110_() {
		return abilities;
	}

	/** isCreative: a creative player's abilities let it build instantly (instabuild) */
	public boolean m_7500_() {
		return abilities.f_35937_;
	}

	/** displayClientMessage: to the chat, or to the action bar */
	public void m_5661_(Component message, boolean actionBar) {
	}

	/** drop: a stack that does not fit is lost */
	public boolean m_36176_(ItemStack stack, boolean throwRandomly) {
		return true;
	}

	/** interactOn: the entity's own handling of a right-click, else the held item's on a living entity */
	public InteractionResult m_36157_(Entity target, InteractionHand hand) {
		InteractionResult result = target.m_6096_(this, hand);
		if (result.m_19077_())
			return result;
		ItemStack stack = m_21120_(hand);
		return !stack.m_41619_() && target instanceof net.minecraft.world.entity.LivingEntity living ? stack.m_41720_().m_6880_(stack, this, living, hand)
				: InteractionResult.PASS;
	}

	/** attack: Forge's event may stop it; the hit uses the attack damage attribute */
	public void m_5706_(Entity target) {
		if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target)))
			return;
		target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(Attributes.f_22281_));
	}

	/** closeContainer */
	public void m_6915_() {
		f_36096_.m_6877_(this);
		f_36096_ = f_36095_;
	}

	@Override
	public HumanoidArm m_5737_() {
		return HumanoidArm.RIGHT;
	}

	@Override
	public Iterable<ItemStack> m_6168_() {
		return java.util.List.of();
	}

	@Override
	public ItemStack m_6844_(EquipmentSlot slot) {
		return slot == EquipmentSlot.MAINHAND ? inventory.m_36056_() : slot == EquipmentSlot.OFFHAND ? offhand : ItemStack.f_41583_;
	}

	@Override
	public void m_8061_(EquipmentSlot slot, ItemStack stack) {
		if (slot == EquipmentSlot.MAINHAND)
			inventory.m_6836_(inventory.f_35977_, stack);
		else if (slot == EquipmentSlot.OFFHAND)
			offhand = stack;
	}

	/** tick, with Forge's player tick events around it; on the server a sneaking rider gets off */
	@Override
	public void m_8119_() {
		MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
		if (!m_9236_().f_46443_ && m_6144_() && m_20159_())
			m_8127_();
		super.m_8119_();
		MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
	}

	/** A player moves only by its input lines; it does not walk by itself, but falls to the ground. */
	@Override
	public void m_8107_() {
		m_7023_(net.minecraft.world.phys.Vec3.f_82478_);
	}
}
