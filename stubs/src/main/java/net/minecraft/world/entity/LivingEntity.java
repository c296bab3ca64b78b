// Stand-in for Minecraft (host, not rebuilt): an entity with health, attributes, effects, held
// items and a body that walks: each tick it runs its AI (server side) and travels by its input,
// with gravity and ground friction. Damage lowers health; at zero it dies and leaves the level.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
	private final AttributeMap attributes;
	private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
	private float health;
	private float speed;
	private boolean jumping;
	private boolean dead;
	private LivingEntity lastHurtByMob;
	/** swinging */
	public boolean f_20911_;
	/** yBodyRot, yHeadRot */
	public float f_20883_, f_20885_;
	/** xxa (strafe), yya, zza (forward) */
	public float f_20900_, f_20901_, f_20902_;
	/** walkAnimation */
	public final WalkAnimationState f_267362_ = new WalkAnimationState();
	/** hurtTime, deathTime */
	public int f_20916_, f_20919_;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
		attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_());
		health = m_21233_();
	}

	/** createLivingAttributes */
	public static AttributeSupplier.Builder m_21183_() {
		return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
				.m_22266_(Attributes.f_22284_);
	}

	/** getMainArm */
	public abstract HumanoidArm m_5737_();

	/** getArmorSlots */
	public abstract Iterable<ItemStack> m_6168_();

	/** getItemBySlot */
	public abstract ItemStack m_6844_(EquipmentSlot slot);

	/** setItemSlot */
	public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);

	@Override
	protected void m_8097_() {
	}

	public ItemStack m_21120_(InteractionHand hand) {
		return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
	}

	public ItemStack m_21205_() {
		return m_6844_(EquipmentSlot.MAINHAND);
	}

	public ItemStack m_21206_() {
		return m_6844_(EquipmentSlot.OFFHAND);
	}

	public void m_21008_(InteractionHand hand, ItemStack stack) {
		m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
	}

	/** swing */
	public void m_21011_(InteractionHand hand, boolean updateSelf) {
		// Only raises the flag and ignores hand and updateSelf; Minecraft also records the
		// swinging arm and swing time.
		f_20911_ = true;
	}

	// ---- health and attributes

	public AttributeInstance m_21051_(Attribute attribute) {
		return attributes.m_22146_(attribute);
	}

	public double m_21133_(Attribute attribute) {
		AttributeInstance a = m_21051_(attribute);
		return a == null ? 0.0 : a.m_22135_();
	}

	public float m_21223_() {
		return health;
	}

	public void m_21153_(float health) {
		this.health = Math.max(0.0F, Math.min(health, m_21233_()));
	}

	public float m_21233_() {
		return (float) m_21133_(Attributes.f_22276_);
	}

	/** heal */
	public void m_5634_(float amount) {
		if (health > 0)
			m_21153_(health + amount);
	}

	@Override
	public boolean m_6084_() {
		return super.m_6084_() && !dead && health > 0;
	}

	@Override
	public boolean m_6087_() {
		return m_6084_();
	}

	public boolean m_21224_() {
		return dead || health <= 0;
	}

	public LivingEntity m_21188_() {
		return lastHurtByMob;
	}

	/** hurt: Forge's damage event may change the amount or cancel it */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (m_9236_().f_46443_ || m_6673_(source) || m_21224_())
			return false;
		// Only Forge's damage event is posted; Minecraft also posts attack and hurt events,
		// reduces by armor and grants invulnerability ticks.
		LivingDamageEvent event = new LivingDamageEvent(this, source, amount);
		if (MinecraftForge.EVENT_BUS.post(event))
			return false;
		if (source.m_7639_() instanceof LivingEntity attacker)
			lastHurtByMob = attacker;
		f_20916_ = 10;
		m_21153_(health - event.getAmount());
		if (health <= 0)
			m_6667_(source);
		return true;
	}

	/** die: Forge's death event, then the body leaves the level */
	public void m_6667_(DamageSource source) {
		if (dead)
			return;
		if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
			// When the death event is cancelled, this stub lifts health to 1; Forge's hook leaves
			// health as it is.
			if (health <= 0)
				health = 1;
			return;
		}
		dead = true;
		// The body leaves at once; Minecraft keeps it for about twenty ticks of death animation
		// first.
		m_146870_();
	}

	/** causeFallDamage: nothing on flat ground */
	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		// Always false, with no damage; Minecraft hurts for long falls.
		return false;
	}

	/** canBreatheUnderwater */
	public boolean m_6040_() {
		return false;
	}

	/** hasLineOfSight: no solid block on the line between the eyes */
	public boolean m_142582_(Entity other) {
		Vec3 from = m_146892_(), to = other.m_146892_();
		double len = from.m_82554_(to);
		// Samples points every half block rather than tracing the ray as Minecraft does.
		for (double d = 0.5; d < len; d += 0.5)
			if (m_9236_().isSolid(net.minecraft.core.BlockPos.m_274561_(from.f_82479_ + (to.f_82479_ - from.f_82479_) * d / len,
					from.f_82480_ + (to.f_82480_ - from.f_82480_) * d / len, from.f_82481_ + (to.f_82481_ - from.f_82481_) * d / len)))
				return false;
		return true;
	}

	// ---- effects

	public boolean m_7292_(MobEffectInstance effect) {
		// Replaces any existing effect and always returns true; Minecraft merges effects and
		// checks immunity.
		effects.put(effect.m_19544_(), effect);
		return true;
	}

	public boolean m_21023_(MobEffect effect) {
		return effects.containsKey(effect);
	}

	// ---- moving

	public float m_6113_() {
		return speed;
	}

	public void m_7910_(float speed) {
		this.speed = speed;
	}

	public void m_6862_(boolean jumping) {
		this.jumping = jumping;
	}

	/** jumpFromGround */
	protected void m_6135_() {
		Vec3 dm = m_20184_();
		m_20334_(dm.f_82479_, 0.42, dm.f_82481_);
		f_19812_ = true;
	}

	@Override
	public void m_5616_(float yHeadRot) {
		f_20885_ = yHeadRot;
	}

	/** serverAiStep: mobs think here */
	protected void m_6140_() {
	}

	/** aiStep: think, jump, then travel by the input */
	public void m_8107_() {
		if (!m_9236_().f_46443_)
			m_6140_();
		if (jumping && m_20096_())
			m_6135_();
		f_20900_ *= 0.98F;
		f_20902_ *= 0.98F;
		m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
	}

	/** travel: gravity in the air, the input turned by the yaw, then ground or air friction */
	public void m_7023_(Vec3 input) {
		Vec3 dm = m_20184_();
		if (!m_20068_() && !m_20096_())
			m_20334_(dm.f_82479_, dm.f_82480_ - 0.08, dm.f_82481_);
		m_19920_(m_20096_() ? m_6113_() : 0.02F, input);
		m_6478_(MoverType.SELF, m_20184_());
		dm = m_20184_();
		float friction = m_20096_() ? 0.546F : 0.91F;
		m_20334_(dm.f_82479_ * friction, m_20096_() ? 0.0 : dm.f_82480_ * 0.98, dm.f_82481_ * friction);
	}

	/** getAttackAnim: how far the arm has swung */
	public float m_21324_(float partialTick) {
		// A fixed half swing while flagged; Minecraft interpolates the swing progress over its
		// swing time.
		return f_20911_ ? 0.5F : 0.0F;
	}

	@Override
	public void m_8119_() {
		double x = m_20185_(), z = m_20189_();
		super.m_8119_();
		if (f_20916_ > 0)
			f_20916_--;
		for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext();)
			if (!it.next().tick())
				it.remove();
		if (m_6084_() && m_20202_() == null)
			m_8107_();
		float moved = (float) Math.hypot(m_20185_() - x, m_20189_() - z);
		f_267362_.m_267566_(Math.min(moved * 4.0F, 1.0F), 0.4F);
		f_20911_ = false;
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		tag.m_128350_("Health", health);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		if (tag.m_128441_("Health"))
			health = tag.m_128457_("Health");
	}
}
