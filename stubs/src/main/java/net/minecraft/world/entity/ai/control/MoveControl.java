// Stand-in for Minecraft (host, not rebuilt): turns a mob toward its wanted position and sets its
// forward speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
	protected final Mob f_24974_;
	protected double f_24975_, f_24976_, f_24977_;
	protected double f_24978_;
	private boolean wanted;

	public MoveControl(Mob mob) {
		f_24974_ = mob;
	}

	/** setWantedPosition */
	public void m_6849_(double x, double y, double z, double speedModifier) {
		f_24975_ = x;
		f_24976_ = y;
		f_24977_ = z;
		f_24978_ = speedModifier;
		wanted = true;
	}

	public void stop() {
		wanted = false;
		f_24974_.m_7910_(0);
		f_24974_.f_20902_ = 0;
	}

	/** tick */
	public void m_8126_() {
		if (!wanted) {
			f_24974_.f_20902_ = 0;
			return;
		}
		wanted = false;
		double dx = f_24975_ - f_24974_.m_20185_(), dz = f_24977_ - f_24974_.m_20189_(), dy = f_24976_ - f_24974_.m_20186_();
		if (dx * dx + dz * dz < 2.5E-7) {
			f_24974_.f_20902_ = 0;
			return;
		}
		float yaw = (float) (Mth.m_14136_(dz, dx) * 180.0 / Math.PI) - 90.0F;
		// The mob turns straight to the new yaw in one tick here, where Minecraft turns it at most
		// 90 degrees per tick.
		f_24974_.m_146922_(yaw);
		f_24974_.f_20883_ = yaw;
		float speed = (float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_));
		f_24974_.m_7910_(speed);
		f_24974_.f_20902_ = speed;
		if (dy > 0.6 && dx * dx + dz * dz < 1.0)
			f_24974_.m_21569_().m_24901_();
	}
}
