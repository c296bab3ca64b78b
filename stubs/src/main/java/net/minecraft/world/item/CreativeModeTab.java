// Stand-in for Minecraft (host, not rebuilt): a creative inventory tab. Its contents are built
// when first shown: its own generator, then Forge's BuildCreativeModeTabContentsEvent.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class CreativeModeTab {
	private final Component displayName;
	private final Supplier<ItemStack> iconGenerator;
	private final DisplayItemsGenerator generator;
	private List<ItemStack> displayItems;

	private CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
		this.displayName = displayName;
		this.iconGenerator = icon;
		this.generator = generator;
	}

	/** Forge's builder */
	public static Builder builder() {
		return new Builder();
	}

	/** getDisplayItems */
	public List<ItemStack> m_261053_() {
		if (displayItems == null) {
			List<ItemStack> items = new ArrayList<>();
			// Duplicates are kept here; Minecraft throws when the same stack is added to a tab
			// twice.
			Output out = item -> items.add(new ItemStack(item));
			// The parameters are null here, where Minecraft passes the enabled features and the
			// operator-tab setting.
			generator.m_257865_(null, out);
			ResourceKey<CreativeModeTab> key = ResourceKey.m_135785_(Registries.f_279569_, BuiltInRegistries.f_279662_.m_7981_(this));
			FMLJavaModLoadingContext.get().getModEventBus().post(new BuildCreativeModeTabContentsEvent(this, key, out));
			displayItems = items;
		}
		return displayItems;
	}

	@FunctionalInterface
	public interface Output {
		/** accept */
		void m_246326_(ItemLike item);
	}

	@FunctionalInterface
	public interface DisplayItemsGenerator {
		void m_257865_(Object parameters, Output output);
	}

	public static class Builder {
		private Component displayName = Component.m_237119_();
		private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
		private DisplayItemsGenerator generator = (p, o) -> {
		};

		/** title */
		public Builder m_257941_(Component title) {
			displayName = title;
			return this;
		}

		/** icon */
		public Builder m_257737_(Supplier<ItemStack> icon) {
			this.icon = icon;
			return this;
		}

		/** displayItems */
		public Builder m_257501_(DisplayItemsGenerator generator) {
			this.generator = generator;
			return this;
		}

		/**
		 * This does nothing here; Forge's builder turns on a search bar for the tab.
		 */
		public Builder withSearchBar() {
			return this;
		}

		/** build */
		public CreativeModeTab m_257652_() {
			return new CreativeModeTab(displayName, icon, generator);
		}
	}
}
