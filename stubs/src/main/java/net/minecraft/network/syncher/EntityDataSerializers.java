// Stand-in for Minecraft (host, not rebuilt): the kinds of synced values.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
	/** FLOAT */
	public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() {
	};
	/** STRING */
	public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() {
	};
	/** LONG */
	public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>() {
	};
}
