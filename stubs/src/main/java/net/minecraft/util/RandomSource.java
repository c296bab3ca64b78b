// Stand-in for Minecraft (host, not rebuilt): a random number source.
package net.minecraft.util;

import java.util.Random;

/**
 * create here wraps a java.util.Random, and the interface has only a few of Minecraft's methods,
 * with no nextLong or fork.
 */
public interface RandomSource {
	/** create */
	static RandomSource m_216327_() {
		Random random = new Random();
		return new RandomSource() {
			@Override
			public void m_188584_(long seed) {
				random.setSeed(seed);
			}

			@Override
			public int m_188503_(int bound) {
				return random.nextInt(bound);
			}

			@Override
			public double m_188500_() {
				return random.nextDouble();
			}

			@Override
			public float m_188501_() {
				return random.nextFloat();
			}

			@Override
			public boolean m_188499_() {
				return random.nextBoolean();
			}

			@Override
			public double m_188583_() {
				return random.nextGaussian();
			}
		};
	}

	/** setSeed */
	void m_188584_(long seed);

	/** nextInt */
	int m_188503_(int bound);

	/** nextDouble */
	double m_188500_();

	/** nextFloat */
	float m_188501_();

	/** nextBoolean */
	boolean m_188499_();

	/** nextGaussian */
	double m_188583_();
}
