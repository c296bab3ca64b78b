// Stand-in for Minecraft (host, not rebuilt): a projectile with an owner; a hit goes to
// onHitEntity or onHitBlock.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
	private UUID ownerUUID;
	private Entity cachedOwner;

	protected Projectile(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
	}

	@Override
	protected void m_8097_() {
	}

	/** setOwner */
	public void m_5602_(Entity owner) {
		cachedOwner = owner;
		ownerUUID = owner == null ? null : owner.m_20148_();
	}

	/** getOwner */
	public Entity m_19749_() {
		if (cachedOwner == null && ownerUUID != null && m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)
			cachedOwner = sl.m_8791_(ownerUUID);
		return cachedOwner;
	}

	/** shoot: motion along the direction at the velocity */
	public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
		// The inaccuracy argument is ignored here; Minecraft adds a random spread scaled by it.
		Vec3 v = new Vec3(x, y, z).m_82541_().m_82490_(velocity);
		m_20256_(v);
		m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * 180.0 / Math.PI));
	}

	/** canHitEntity */
	protected boolean m_5603_(Entity target) {
		Entity owner = m_19749_();
		return target.m_6084_() && target.m_6087_() && (owner == null || !owner.m_20365_(target));
	}

	/** onHit */
	protected void m_6532_(HitResult result) {
		if (result.m_6662_() == HitResult.Type.ENTITY)
			m_5790_((EntityHitResult) result);
		else if (result.m_6662_() == HitResult.Type.BLOCK)
			m_8060_((BlockHitResult) result);
	}

	/** onHitEntity */
	protected void m_5790_(EntityHitResult result) {
	}

	/** onHitBlock */
	protected void m_8060_(BlockHitResult result) {
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		if (ownerUUID != null)
			tag.m_128362_("Owner", ownerUUID);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Only the owner is kept here; Minecraft also saves and reads LeftOwner and HasBeenShot.
		if (tag.m_128403_("Owner"))
			ownerUUID = tag.m_128342_("Owner");
	}
}
