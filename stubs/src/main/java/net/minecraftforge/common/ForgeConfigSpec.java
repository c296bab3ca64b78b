// Stand-in for Forge (host, not rebuilt): a config spec built from dotted paths, with range
// checks. Values are held in memory; the host loads them (with their defaults) when the server
// starts, and reading one before that fails as in Forge.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ForgeConfigSpec {
	private final Map<String, ConfigValue<?>> values;
	private boolean loaded;

	private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
		this.values = values;
		for (ConfigValue<?> v : values.values())
			v.spec = this;
	}

	/** Loads every value with its default. */
	public void load() {
		for (ConfigValue<?> v : values.values())
			v.reset();
		loaded = true;
	}

	public static class Builder {
		private final List<String> path = new ArrayList<>();
		private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

		public Builder push(String name) {
			path.addAll(Arrays.asList(name.split("\\.")));
			return this;
		}

		public Builder pop() {
			if (path.isEmpty())
				throw new IllegalArgumentException("Attempted to pop off more elements than have been pushed!");
			path.remove(path.size() - 1);
			return this;
		}

		public Builder comment(String... comment) {
			return this;
		}

		public IntValue defineInRange(String name, int defaultValue, int min, int max) {
			return add(name, new IntValue(defaultValue, v -> v >= min && v <= max));
		}

		public BooleanValue define(String name, boolean defaultValue) {
			return add(name, new BooleanValue(defaultValue));
		}

		private <V extends ConfigValue<?>> V add(String name, V value) {
			List<String> full = new ArrayList<>(path);
			full.addAll(Arrays.asList(name.split("\\.")));
			ConfigValue<?> v = value;
			v.path = String.join(".", full);
			values.put(v.path, v);
			return value;
		}

		public ForgeConfigSpec build() {
			if (!path.isEmpty())
				throw new IllegalStateException("Missing pop() for " + path);
			return new ForgeConfigSpec(new LinkedHashMap<>(values));
		}
	}

	public static class ConfigValue<T> {
		private final T defaultValue;
		private final Predicate<T> validator;
		private ForgeConfigSpec spec;
		private String path;
		private T value;

		ConfigValue(T defaultValue, Predicate<T> validator) {
			this.defaultValue = defaultValue;
			this.validator = validator;
		}

		public T get() {
			if (spec == null || !spec.loaded)
				throw new IllegalStateException("Cannot get config value before config is loaded.");
			return value;
		}

		/** A value the spec does not accept falls back to the default, as Forge corrects it. */
		public void set(T newValue) {
			value = newValue != null && validator.test(newValue) ? newValue : defaultValue;
		}

		public T getDefault() {
			return defaultValue;
		}

		void reset() {
			value = defaultValue;
		}
	}

	public static class IntValue extends ConfigValue<Integer> {
		IntValue(int defaultValue, Predicate<Integer> validator) {
			super(defaultValue, validator);
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean> {
		BooleanValue(boolean defaultValue) {
			super(defaultValue, v -> true);
		}
	}
}
