// Stand-in for Minecraft (host, not rebuilt): what blocks have in common, and their settings.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
	protected final Properties f_60439_;

	protected BlockBehaviour(Properties properties) {
		f_60439_ = properties;
	}

	public static class Properties {
		boolean air;

		/** of */
		public static Properties m_284310_() {
			return new Properties();
		}

		public Properties air() {
			air = true;
			return this;
		}

		public boolean isAir() {
			return air;
		}
	}
}
