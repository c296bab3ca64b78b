// Stand-in for Minecraft (host, not rebuilt): the key of one synced value of an entity class.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int f_135010_, EntityDataSerializer<T> f_135011_) {
}
