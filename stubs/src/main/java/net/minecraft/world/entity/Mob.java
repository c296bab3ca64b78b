// Stand-in for Minecraft (host, not rebuilt): a living entity with AI: goals and target goals,
// a target, navigation, and move, jump and look controls, all run in its server AI step.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
	/** goalSelector, targetSelector */
	public final GoalSelector f_21345_ = new GoalSelector(), f_21346_ = new GoalSelector();
	/** moveControl, jumpControl, lookControl */
	protected MoveControl f_21342_;
	protected JumpControl f_21343_;
	protected LookControl f_21365_;
	/** navigation */
	protected PathNavigation f_21344_;
	private LivingEntity target;
	private boolean persistenceRequired;

	protected Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
		f_21342_ = new MoveControl(this);
		f_21343_ = new JumpControl(this);
		f_21365_ = new LookControl(this);
		f_21344_ = new PathNavigation(this, level);
		m_8099_();
	}

	/** registerGoals */
	protected void m_8099_() {
	}

	public PathNavigation m_21573_() {
		return f_21344_;
	}

	public MoveControl m_21566_() {
		return f_21342_;
	}

	public JumpControl m_21569_() {
		return f_21343_;
	}

	public LookControl m_21563_() {
		return f_21365_;
	}

	public LivingEntity m_5448_() {
		return target;
	}

	public void m_6710_(LivingEntity target) {
		this.target = target;
	}

	public void m_21530_() {
		persistenceRequired = true;
	}

	/** removeWhenFarAway */
	public boolean m_6785_(double distanceToClosestPlayer) {
		// Ignores the distance and returns the inverse of the persistence flag; Minecraft's Mob
		// returns true.
		return !persistenceRequired;
	}

	@Override
	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		return m_6071_(player, hand);
	}

	/** mobInteract */
	protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	/** doHurtTarget */
	public boolean m_7327_(Entity target) {
		// Deals only the attack damage attribute, without Minecraft's enchantment bonus, knockback
		// or fire.
		return target.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_));
	}

	@Override
	protected void m_6140_() {
		if (target != null && !target.m_6084_())
			target = null;
		f_21346_.m_25373_();
		f_21345_.m_25373_();
		f_21344_.m_7638_();
		f_21342_.m_8126_();
		f_21365_.m_8128_();
		f_21343_.m_8124_();
	}

	private final java.util.EnumMap<EquipmentSlot, ItemStack> items = new java.util.EnumMap<>(EquipmentSlot.class);

	@Override
	public HumanoidArm m_5737_() {
		// Always the right arm; Minecraft's mobs may be left-handed.
		return HumanoidArm.RIGHT;
	}

	@Override
	public Iterable<ItemStack> m_6168_() {
		// Always empty, so armor set through the slots is never listed, unlike Minecraft.
		return java.util.List.of();
	}

	@Override
	public ItemStack m_6844_(EquipmentSlot slot) {
		return items.getOrDefault(slot, ItemStack.f_41583_);
	}

	@Override
	public void m_8061_(EquipmentSlot slot, ItemStack stack) {
		items.put(slot, stack);
	}
}
