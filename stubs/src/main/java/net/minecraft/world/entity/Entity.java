// Stand-in for Minecraft (host, not rebuilt): something in a level, with an id, a UUID, a
// position, a motion, a box, synced data, riding, and NBT save and load. Movement is plain: a
// solid block stops it, and it stands on the top of solid ground.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
	/** Client twins take the server's id; until then they hold a negative one. */
	private static final AtomicInteger CLIENT_COUNTER = new AtomicInteger();
	private final EntityType<?> type;
	private int id;
	protected UUID f_19820_ = UUID.randomUUID();
	private Level level;
	private double x, y, z;
	private float yRot, xRot;
	/** yRotO, xRotO */
	public float f_19859_, f_19860_;
	private Vec3 deltaMovement = Vec3.f_82478_;
	private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
	private EntityDimensions dimensions;
	private boolean onGround;
	private boolean noGravity;
	private boolean shiftKeyDown;
	private boolean removed;
	private Component customName;
	private boolean customNameVisible;
	private final CompoundTag persistentData = new CompoundTag();
	private Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();
	/** tickCount */
	public int f_19797_;
	/** fallDistance */
	public float f_19789_;
	/** noPhysics */
	public boolean f_19794_;
	/** hasImpulse */
	public boolean f_19812_;
	/** horizontalCollision, verticalCollision */
	public boolean f_19862_, f_19863_;
	/** random */
	protected final RandomSource f_19796_ = RandomSource.m_216327_();
	/** entityData */
	protected final SynchedEntityData f_19804_;

	protected Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		this.id = level != null && level.f_46443_ ? CLIENT_COUNTER.decrementAndGet() : ENTITY_COUNTER.incrementAndGet();
		this.dimensions = type.m_20680_();
		this.f_19804_ = new SynchedEntityData(this);
		m_8097_();
		m_6034_(0, 0, 0);
	}

	/** defineSynchedData */
	protected abstract void m_8097_();

	/** readAdditionalSaveData */
	protected abstract void m_7378_(CompoundTag tag);

	/** addAdditionalSaveData */
	protected abstract void m_7380_(CompoundTag tag);

	public EntityType<?> m_6095_() {
		return type;
	}

	public int m_19879_() {
		return id;
	}

	public void m_20234_(int id) {
		this.id = id;
	}

	public UUID m_20148_() {
		return f_19820_;
	}

	public void m_20084_(UUID id) {
		f_19820_ = id;
	}

	/** level */
	public Level m_9236_() {
		return level;
	}

	public SynchedEntityData m_20088_() {
		return f_19804_;
	}

	public RandomSource m_217043_() {
		return f_19796_;
	}

	public DamageSources m_269291_() {
		return level.m_269111_();
	}

	public CompoundTag getPersistentData() {
		return persistentData;
	}

	// ---- position, rotation, motion

	public Vec3 m_20182_() {
		return new Vec3(x, y, z);
	}

	public double m_20185_() {
		return x;
	}

	public double m_20186_() {
		return y;
	}

	public double m_20189_() {
		return z;
	}

	/** blockPosition */
	public BlockPos m_20183_() {
		return BlockPos.m_274561_(x, y, z);
	}

	/** chunkPosition */
	public ChunkPos m_146902_() {
		return new ChunkPos(m_20183_());
	}

	/** getEyeY */
	public double m_20188_() {
		return y + dimensions.f_20378_ * 0.85;
	}

	/** getEyePosition */
	public Vec3 m_146892_() {
		return new Vec3(x, m_20188_(), z);
	}

	/** setPos: moves the box along */
	public void m_6034_(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		bb = dimensions.m_20393_(x, y, z);
	}

	/** teleportTo */
	public void m_6021_(double x, double y, double z) {
		m_6034_(x, y, z);
	}

	public float m_146908_() {
		return yRot;
	}

	public float m_146909_() {
		return xRot;
	}

	public void m_146922_(float yRot) {
		this.yRot = yRot;
	}

	public void m_146926_(float xRot) {
		this.xRot = xRot;
	}

	/** setYHeadRot: only living entities have a head */
	public void m_5616_(float yHeadRot) {
	}

	/** moveTo */
	public void m_7678_(double x, double y, double z, float yRot, float xRot) {
		m_6034_(x, y, z);
		m_146922_(yRot);
		m_146926_(xRot);
		f_19859_ = yRot;
		f_19860_ = xRot;
	}

	/** getLookAngle */
	public Vec3 m_20154_() {
		float pitch = xRot * Mth.f_144830_, yaw = -yRot * Mth.f_144830_;
		float cosPitch = (float) Math.cos(pitch);
		return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
	}

	/** getViewVector */
	public Vec3 m_20252_(float partialTick) {
		// The partial tick is ignored and the current rotation is used, where Minecraft blends the
		// previous and current rotation by it.
		return m_20154_();
	}

	/** getEyePosition */
	public Vec3 m_20299_(float partialTick) {
		// The partial tick is ignored here, where Minecraft blends the previous and current
		// position by it.
		return m_146892_();
	}

	/** getDirection */
	public Direction m_6350_() {
		return Direction.m_122364_(yRot);
	}

	public Vec3 m_20184_() {
		return deltaMovement;
	}

	public void m_20256_(Vec3 motion) {
		deltaMovement = motion;
	}

	public void m_20334_(double x, double y, double z) {
		deltaMovement = new Vec3(x, y, z);
	}

	/** moveRelative: input turned by the yaw, scaled to the speed, added to the motion */
	public void m_19920_(float speed, Vec3 input) {
		double len = input.m_82556_();
		if (len < 1.0E-7)
			return;
		Vec3 v = (len > 1.0 ? input.m_82541_() : input).m_82490_(speed);
		double sin = Math.sin(yRot * Mth.f_144830_), cos = Math.cos(yRot * Mth.f_144830_);
		deltaMovement = deltaMovement.m_82520_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82481_ * cos + v.f_82479_ * sin);
	}

	/** move: solid blocks stop the horizontal part; the ground stops the fall */
	public void m_6478_(MoverType type, Vec3 delta) {
		if (f_19794_) {
			m_6034_(x + delta.f_82479_, y + delta.f_82480_, z + delta.f_82481_);
			return;
		}
		double nx = x + delta.f_82479_, nz = z + delta.f_82481_, ny = y + delta.f_82480_;
		f_19862_ = level.isSolid(BlockPos.m_274561_(nx, y + 0.01, nz));
		if (f_19862_) {
			nx = x;
			nz = z;
		}
		double ground = level.groundBelow(nx, y + 0.01, nz);
		f_19863_ = ny <= ground;
		if (f_19863_)
			ny = ground;
		onGround = f_19863_ && delta.f_82480_ <= 0;
		if (onGround)
			f_19789_ = 0;
		else if (delta.f_82480_ < 0)
			f_19789_ -= (float) delta.f_82480_;
		m_6034_(nx, ny, nz);
	}

	public boolean m_20096_() {
		return onGround;
	}

	public boolean m_20068_() {
		return noGravity;
	}

	public void m_20242_(boolean noGravity) {
		this.noGravity = noGravity;
	}

	// ---- size

	public AABB m_20191_() {
		return bb;
	}

	public void m_20011_(AABB bb) {
		this.bb = bb;
	}

	public float m_20205_() {
		return dimensions.f_20377_;
	}

	public float m_20206_() {
		return dimensions.f_20378_;
	}

	/** getDimensions */
	public EntityDimensions m_6972_(Pose pose) {
		return type.m_20680_();
	}

	/** refreshDimensions */
	public void m_6210_() {
		dimensions = m_6972_(Pose.STANDING);
		bb = dimensions.m_20393_(x, y, z);
	}

	// ---- distance

	public float m_20270_(Entity other) {
		return (float) Math.sqrt(m_20280_(other));
	}

	public double m_20280_(Entity other) {
		return m_20182_().m_82557_(other.m_20182_());
	}

	public double m_20238_(Vec3 pos) {
		return m_20182_().m_82557_(pos);
	}

	public double m_20275_(double x, double y, double z) {
		return m_20238_(new Vec3(x, y, z));
	}

	// ---- life

	public boolean m_6084_() {
		return !removed;
	}

	/** discard: leaves its level */
	public void m_146870_() {
		if (removed)
			return;
		removed = true;
		m_8127_();
		new ArrayList<>(passengers).forEach(Entity::m_8127_);
		level.removeEntity(this);
	}

	/** hurt: plain entities take no damage */
	public boolean m_6469_(DamageSource source, float amount) {
		return false;
	}

	/** isInvulnerableTo */
	public boolean m_6673_(DamageSource source) {
		// Only a removed entity counts as invulnerable here, where Minecraft also checks the
		// invulnerable flag and fire immunity.
		return removed;
	}

	public boolean m_6087_() {
		return false;
	}

	public boolean m_6094_() {
		return false;
	}

	/** push: each moves away from the other */
	public void m_7334_(Entity other) {
		double dx = other.x - x, dz = other.z - z;
		// The push is 0.05 along the larger axis whatever the distance: another entity 2 east and
		// 1 south gives 0.05 and 0.025. Minecraft's push weakens with distance.
		double d = Math.max(Math.abs(dx), Math.abs(dz));
		if (d < 0.01)
			return;
		dx = dx / d * 0.05;
		dz = dz / d * 0.05;
		if (m_6094_())
			m_20334_(deltaMovement.f_82479_ - dx, deltaMovement.f_82480_, deltaMovement.f_82481_ - dz);
		if (other.m_6094_())
			other.m_20334_(other.deltaMovement.f_82479_ + dx, other.deltaMovement.f_82480_, other.deltaMovement.f_82481_ + dz);
	}

	/** interactAt: a right-click at a point on this entity */
	public InteractionResult m_7111_(Player player, Vec3 at, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	/** interact: a right-click on this entity */
	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	/** handleEntityEvent */
	public void m_7822_(byte id) {
	}

	/** tick */
	public void m_8119_() {
		// Only the tick count and the previous rotation change here, where Minecraft's base tick
		// also handles fire, water and portals.
		f_19797_++;
		f_19859_ = yRot;
		f_19860_ = xRot;
	}

	// ---- names, messages, permissions

	public Component m_7755_() {
		// Without a custom name this gives a literal of the type's toString, where Minecraft gives
		// the type's translated name.
		return customName != null ? customName : Component.m_237113_(type.toString());
	}

	public Component m_8077_() {
		return customName;
	}

	public void m_6593_(Component name) {
		customName = name;
	}

	public void m_20340_(boolean visible) {
		customNameVisible = visible;
	}

	/** sendSystemMessage: entities other than players ignore it */
	public void m_213846_(Component message) {
	}

	/** getPermissionLevel */
	protected int m_8088_() {
		return 0;
	}

	/** hasPermissions */
	public boolean m_20310_(int level) {
		return m_8088_() >= level;
	}

	public void m_20260_(boolean down) {
		shiftKeyDown = down;
	}

	public boolean m_6144_() {
		return shiftKeyDown;
	}

	// ---- riding

	public List<Entity> m_20197_() {
		return passengers;
	}

	public Entity m_20202_() {
		return vehicle;
	}

	public boolean m_20159_() {
		return vehicle != null;
	}

	/** getControllingPassenger */
	public LivingEntity m_6688_() {
		return null;
	}

	/** canAddPassenger */
	protected boolean m_7310_(Entity passenger) {
		return passengers.isEmpty();
	}

	/** startRiding */
	public boolean m_20329_(Entity vehicle) {
		return m_7998_(vehicle, false);
	}

	/** startRiding; forced, the vehicle is not asked whether it takes the passenger */
	public boolean m_7998_(Entity vehicle, boolean force) {
		// Only riding itself is refused here, where Minecraft also refuses a vehicle that rides
		// this entity, directly or through other vehicles.
		if (vehicle == this || this.vehicle == vehicle || !force && !vehicle.m_7310_(this))
			return false;
		m_8127_();
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		vehicle.m_19956_(this, Entity::m_6034_);
		return true;
	}

	/** stopRiding */
	public void m_8127_() {
		if (vehicle == null)
			return;
		Entity v = vehicle;
		vehicle = null;
		v.passengers.remove(this);
		// Every entity is moved to the vehicle's dismount point here, where Minecraft's base
		// entity just leaves and only living entities are moved.
		Vec3 at = v.m_7688_(this instanceof LivingEntity l ? l : null);
		m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
	}

	/** getRootVehicle */
	public Entity m_20201_() {
		return vehicle == null ? this : vehicle.m_20201_();
	}

	/** isPassengerOfSameVehicle: the same root vehicle, as an entity and itself have */
	public boolean m_20365_(Entity other) {
		return m_20201_() == other.m_20201_();
	}

	/** getPassengersRidingOffset */
	public double m_6048_() {
		return dimensions.f_20378_ * 0.75;
	}

	/** getMyRidingOffset */
	public double m_6049_() {
		return 0.0;
	}

	/** positionRider */
	protected void m_19956_(Entity passenger, MoveFunction move) {
		move.m_20372_(passenger, x, y + m_6048_() + passenger.m_6049_(), z);
	}

	/** getDismountLocationForPassenger */
	public Vec3 m_7688_(LivingEntity passenger) {
		return new Vec3(x, bb.f_82292_, z);
	}

	/** Keeps passengers in their seats; the level calls it each tick. */
	public void positionPassengers() {
		for (Entity p : passengers)
			m_19956_(p, Entity::m_6034_);
	}

	@FunctionalInterface
	public interface MoveFunction {
		void m_20372_(Entity entity, double x, double y, double z);
	}

	// ---- saving

	/** saveWithoutId */
	public CompoundTag m_20240_(CompoundTag tag) {
		tag.m_128362_("UUID", f_19820_);
		// Position and rotation go under X, Y, Z, Yaw and Pitch, and motion is not saved, where
		// Minecraft writes Pos, Motion and Rotation lists.
		tag.m_128347_("X", x);
		tag.m_128347_("Y", y);
		tag.m_128347_("Z", z);
		tag.m_128350_("Yaw", yRot);
		tag.m_128350_("Pitch", xRot);
		// The name is saved as plain text, so its style is lost on load, where Minecraft saves it
		// as JSON text.
		if (customName != null)
			tag.m_128359_("CustomName", customName.getString());
		m_7380_(tag);
		return tag;
	}

	/** load */
	public void m_20258_(CompoundTag tag) {
		if (tag.m_128403_("UUID"))
			f_19820_ = tag.m_128342_("UUID");
		m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
		if (tag.m_128441_("CustomName"))
			customName = Component.m_237113_(tag.m_128461_("CustomName"));
		m_7378_(tag);
	}
}
