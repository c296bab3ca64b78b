// Stand-in for Minecraft (host, not rebuilt): how fast a living entity's legs swing and how far
// they have swung.
package net.minecraft.world.entity;

public class WalkAnimationState {
	private float speedOld, speed, position;

	/** update: eases toward the target speed, and the position moves by the speed */
	public void m_267566_(float target, float factor) {
		speedOld = speed;
		speed += (target - speed) * factor;
		position += speed;
	}

	/** speed */
	public float m_267711_(float partialTick) {
		return speedOld + (speed - speedOld) * partialTick;
	}

	/** position */
	public float m_267590_(float partialTick) {
		return position - speed * (1.0F - partialTick);
	}
}
