package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.mcreator.mobcrafter.unit.ProjectileReferenceUtil;
import net.mcreator.mobcrafter.unit.UnitData;
import net.mcreator.mobcrafter.unit.UnitSyncCache;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnitEditorScreen extends Screen {
	private final String initialUnitId;

	private List<UnitData> units = new ArrayList<>();
	private Button projectileCategoryButton;
	private Button projectileSelectButton;
	private ProjectileCategoryListWidget projectileCategoryListWidget;
	private ProjectileOptionListWidget projectileOptionListWidget;
	private final UnitReferencePickerOverlay projectilePickerOverlay = new UnitReferencePickerOverlay();
	private boolean projectilePickerOpen = false;
	private boolean projectileCategoryDropdownOpen = false;
	private boolean projectileOptionDropdownOpen = false;
	private final List<String> projectileCategories = new ArrayList<>();
	private String projectileSelectedCategory = "__self__";

	private String projectilePreviewUnitId = "";
	private UnitData projectilePreviewUnit = null;
	private long projectilePreviewLookupMs = 0L;
	private long projectilePreviewRequestMs = 0L;

	private List<UnitReferenceOptions.Option> projectileOptions = new ArrayList<>();
	private int projectileOptionIndex = 0;

	/**
	 * Returns -1 only for an empty list. It tries initialUnitId first, then
	 * UnitEditorClient.lastSelectedUnitId. An id that is blank or not found gives 0.
	 */
	private int findInitialIndex() {
		if (units == null || units.isEmpty())
			return -1;
		String id = initialUnitId;
		if (id == null || id.isEmpty())
			id = UnitEditorClient.lastSelectedUnitId;
		if (id != null && !id.isEmpty()) {
			for (int i = 0; i < units.size(); i++) {
				UnitData d = units.get(i);
				if (d != null && id.equals(d.id))
					return i;
			}
		}
		return 0;
	}

	/**
	 * Reads the selected id before replacing the list, because the old index points into the old
	 * list. After the rebuild the selection is found again by id.
	 */
	private void rebuildProjectileOptions() {
		String selectedId = getSelectedProjectileId();
		projectileOptions = new ArrayList<>(UnitReferenceOptions.buildProjectileOptions(units, selectedId));
		rebuildProjectileCategories();
		if (projectileOptionIndex < 0 || projectileOptionIndex >= projectileOptions.size()) {
			projectileOptionIndex = 0;
		}
		setProjectileOptionById(selectedId);
	}

	/**
	 * An unknown or blank id falls back to option 0. The category, both labels and the lists are
	 * then re-derived from that option. The preview cache is cleared so the next lookup starts
	 * fresh.
	 */
	private void setProjectileOptionById(String id) {
		String key = id == null ? "" : id.trim();
		int found = UnitReferenceOptions.findOptionIndex(projectileOptions, key);
		if (found < 0)
			found = 0;
		projectileOptionIndex = found;
		syncProjectileCategoryFromSelection();
		updateProjectileCategoryLabel();
		updateProjectileSelectLabel();
		rebuildProjectileDropdownLists();
		resetProjectilePreviewCache();
	}

	/**
	 * Returns "" rather than null for an empty list or out-of-range index, so callers can compare
	 * without null checks.
	 */
	private String getSelectedProjectileId() {
		if (projectileOptions == null || projectileOptions.isEmpty())
			return "";
		if (projectileOptionIndex < 0 || projectileOptionIndex >= projectileOptions.size())
			return "";
		return projectileOptions.get(projectileOptionIndex).id;
	}

	/**
	 * The current category is kept if it still exists. Otherwise it takes the selected option's
	 * category, then the first one. With no categories it is "__self__".
	 */
	private void rebuildProjectileCategories() {
		projectileCategories.clear();
		projectileCategories.addAll(UnitReferenceOptions.collectCategoryKeys(projectileOptions));
		if (projectileCategories.isEmpty()) {
			projectileSelectedCategory = "__self__";
		} else if (!projectileCategories.contains(projectileSelectedCategory)) {
			UnitReferenceOptions.Option selected = getSelectedProjectileOption();
			if (selected != null && projectileCategories.contains(selected.categoryKey)) {
				projectileSelectedCategory = selected.categoryKey;
			} else {
				projectileSelectedCategory = projectileCategories.get(0);
			}
		}
		rebuildProjectileDropdownLists();
	}

	private UnitReferenceOptions.Option getSelectedProjectileOption() {
		if (projectileOptions == null || projectileOptions.isEmpty())
			return null;
		if (projectileOptionIndex < 0 || projectileOptionIndex >= projectileOptions.size())
			return null;
		return projectileOptions.get(projectileOptionIndex);
	}

	private void syncProjectileCategoryFromSelection() {
		UnitReferenceOptions.Option selected = getSelectedProjectileOption();
		if (selected == null) {
			if (!projectileCategories.isEmpty()) {
				projectileSelectedCategory = projectileCategories.get(0);
			}
			return;
		}
		projectileSelectedCategory = selected.categoryKey;
	}

	private void setProjectileCategory(String categoryKey) {
		projectileSelectedCategory = categoryKey == null ? "__self__" : categoryKey;
		updateProjectileCategoryLabel();
		rebuildProjectileDropdownLists();
	}

	private void rebuildProjectileDropdownLists() {
		if (projectileCategoryListWidget != null) {
			projectileCategoryListWidget.setCategories(projectileCategories, projectileSelectedCategory);
		}
		if (projectileOptionListWidget != null) {
			projectileOptionListWidget.setOptions(
					UnitReferenceOptions.filterByCategory(projectileOptions, projectileSelectedCategory),
					getSelectedProjectileId());
		}
		// A picker that is already open is refilled so it shows the new category and selection.
		if (projectilePickerOpen) {
			syncProjectilePickerOverlay();
		}
	}

	/**
	 * All four toggles and setters below go through the single overlay picker.
	 */
	private void toggleProjectileCategoryDropdown() {
		setProjectilePickerOpen(!projectilePickerOpen);
	}

	private void toggleProjectileOptionDropdown() {
		setProjectilePickerOpen(!projectilePickerOpen);
	}

	private void setProjectileCategoryDropdownOpen(boolean open) {
		setProjectilePickerOpen(open);
	}

	private void setProjectileOptionDropdownOpen(boolean open) {
		setProjectilePickerOpen(open);
	}

	/**
	 * Both inline dropdown flags are always cleared here, so the hover checks at the bottom report
	 * false while the overlay picker handles selection. The overlay is resized and refilled before
	 * tab visibility is recomputed.
	 */
	private void setProjectilePickerOpen(boolean open) {
		projectilePickerOpen = open;
		projectileCategoryDropdownOpen = false;
		projectileOptionDropdownOpen = false;
		if (open) {
			syncProjectilePickerOverlay();
		}
		updateTabVisibility();
	}

	private void syncProjectilePickerOverlay() {
		int[] rect = getProjectilePickerDockRect();
		projectilePickerOverlay.setBounds(rect[0], rect[1], rect[2], rect[3]);
		projectilePickerOverlay.setOptions(projectileOptions, projectileSelectedCategory, getSelectedProjectileId());
	}

	/**
	 * Ignores null. The picker closes only after the id and category are applied.
	 */
	private void selectProjectileOption(UnitReferenceOptions.Option option) {
		if (option == null)
			return;
		setProjectileOptionById(option.id);
		setProjectileCategory(option.categoryKey);
		setProjectilePickerOpen(false);
	}

	private void resetProjectilePreviewCache() {
		projectilePreviewUnitId = "";
		projectilePreviewUnit = null;
		projectilePreviewLookupMs = 0L;
		projectilePreviewRequestMs = 0L;
	}

	/**
	 * Resolves which unit to draw as the projectile preview and caches it by id. It returns null
	 * for no selection, blank ids, vanilla projectile ids and units not loaded yet. A unit only
	 * counts once its blocks list is non-empty.
	 */
	private UnitData getCurrentProjectilePreviewUnit() {
		UnitReferenceOptions.Option option = getSelectedProjectileOption();
		if (option == null) {
			projectilePreviewUnitId = "";
			projectilePreviewUnit = null;
			return null;
		}

		String effectiveId = option.id;
		if (option.missing) {
			// A missing reference becomes a vanilla id, so it always takes the vanilla branch
			// below and yields null.
			effectiveId = "vanilla:small_fireball";
		}

		// A blank id previews the unit being edited, if it has blocks. This result is not cached.
		// With no selected unit the id stays "" and returns null below.
		if (effectiveId == null || effectiveId.isBlank()) {
			UnitData selected = getSelectedUnit();
			if (selected != null && selected.blocks != null && !selected.blocks.isEmpty())
				return selected;
			effectiveId = selected == null ? "" : selected.id;
		}

		if (effectiveId.isBlank() || ProjectileReferenceUtil.isVanillaProjectileId(effectiveId)) {
			projectilePreviewUnitId = effectiveId;
			projectilePreviewUnit = null;
			return null;
		}

		// A new id drops the cached unit and zeroes both timestamps, so the first warm-up and
		// server request fire at once.
		if (!effectiveId.equals(projectilePreviewUnitId)) {
			projectilePreviewUnitId = effectiveId;
			projectilePreviewUnit = null;
			projectilePreviewLookupMs = 0L;
			projectilePreviewRequestMs = 0L;
		}

		if (projectilePreviewUnit != null && projectilePreviewUnit.blocks != null && !projectilePreviewUnit.blocks.isEmpty())
			return projectilePreviewUnit;

		for (UnitData unit : units) {
			if (unit != null && effectiveId.equals(unit.id) && unit.blocks != null && !unit.blocks.isEmpty()) {
				projectilePreviewUnit = unit;
				return unit;
			}
		}

		// Throwables are swallowed so a failing lookup yields no preview instead of breaking the
		// screen.
		try {
			UnitData cached = UnitSyncCache.getClientUnit(effectiveId);
			if (cached != null && cached.blocks != null && !cached.blocks.isEmpty()) {
				projectilePreviewUnit = cached;
				return cached;
			}
		} catch (Throwable ignored) {
		}

		// Throttle the async warm-up and the server request while the unit is not available yet
		long now = Util.m_137550_();
		// The two throttles are independent. With the last lookup at 4500 and now at 5100, 600 <
		// 800, so no warm-up runs. The request sent at 4000 is 1100 >= 1000, so it is sent again.
		if (now - projectilePreviewLookupMs >= 800L) {
			projectilePreviewLookupMs = now;
			try {
				UnitEditorClient.warmClientUnitDataAsync(effectiveId);
			} catch (Throwable ignored) {
			}
		}
		if (now - projectilePreviewRequestMs >= 1000L) {
			projectilePreviewRequestMs = now;
			UnitEditorClient.requestUnitDataFromServer(effectiveId);
		}

		return null;
	}

	private void updateProjectileSelectLabel() {
		if (projectileSelectButton == null)
			return;
		if (projectileOptions == null || projectileOptions.isEmpty()) {
			projectileSelectButton.m_93666_(Component.m_237113_("-"));
			return;
		}
		// The fallback text is appended to missing references so the label shows what will be used
		// instead.
		UnitReferenceOptions.Option option = projectileOptions.get(projectileOptionIndex);
		String label = option.label;
		if (option.missing) {
			label += " -> " + trOrEn("gui.mob_crafter.unitref.projectile_missing_fallback", "Flame").getString();
		}
		// Six pixels of the button width are kept free around the label.
		projectileSelectButton.m_93666_(Component.m_237113_(ellipsize(label, projectileSelectButton.m_5711_() - 6)));
	}

	private void updateProjectileCategoryLabel() {
		if (projectileCategoryButton == null)
			return;
		String label = UnitReferenceOptions.categoryLabel(projectileSelectedCategory);
		projectileCategoryButton.m_93666_(Component.m_237113_(ellipsize(label, projectileCategoryButton.m_5711_() - 6)));
	}

	/**
	 * Returns text unchanged when it fits. Otherwise it clips to width minus the width of "..."
	 * (at least 0) and appends "...". Null gives "".
	 */
	private String ellipsize(String text, int width) {
		if (text == null)
			return "";
		if (this.f_96547_.m_92895_(text) <= width)
			return text;
		String clipped = this.f_96547_.m_92834_(text, Math.max(0, width - this.f_96547_.m_92895_("...")));
		return clipped + "...";
	}

	/**
	 * Dropdown list that draws and takes input only while dropdownVisible is set. The regular
	 * m_88315_ pass is empty. Only renderOverlay calls the superclass version, so the list can be
	 * drawn above other widgets.
	 */
	@OnlyIn(Dist.CLIENT)
	private class ProjectileCategoryListWidget extends ObjectSelectionList<ProjectileCategoryListWidget.Entry> {
		private boolean dropdownVisible = false;

		ProjectileCategoryListWidget(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
			super(mc, width, height, top, bottom, itemHeight);
		}

		void setDropdownVisible(boolean visible) {
			this.dropdownVisible = visible;
		}

		boolean isDropdownVisible() {
			return dropdownVisible;
		}

		void renderOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
			if (dropdownVisible) {
				super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
			}
		}

		@Override
		public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		}

		@Override
		public boolean m_5953_(double mouseX, double mouseY) {
			// Each input override returns false while hidden, before the superclass sees the
			// event, so a hidden list cannot take clicks or scrolling.
			return dropdownVisible && super.m_5953_(mouseX, mouseY);
		}

		@Override
		public boolean m_6375_(double mouseX, double mouseY, int button) {
			return dropdownVisible && super.m_6375_(mouseX, mouseY, button);
		}

		@Override
		public boolean m_6348_(double mouseX, double mouseY, int button) {
			return dropdownVisible && super.m_6348_(mouseX, mouseY, button);
		}

		@Override
		public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
			return dropdownVisible && super.m_7979_(mouseX, mouseY, button, dragX, dragY);
		}

		@Override
		public boolean m_6050_(double mouseX, double mouseY, double delta) {
			return dropdownVisible && super.m_6050_(mouseX, mouseY, delta);
		}

		/**
		 * Existing entries are always cleared first, so null leaves the list empty. Only the first
		 * entry with the matching key is selected.
		 */
		void setCategories(List<String> categories, String selectedCategory) {
			this.m_93516_();
			if (categories == null)
				return;
			for (String category : categories) {
				this.m_7085_(new Entry(category));
			}
			for (int i = 0; i < this.m_5773_(); i++) {
				Entry e = this.m_93500_(i);
				if (e != null && Objects.equals(e.categoryKey, selectedCategory)) {
					this.m_6987_(e);
					break;
				}
			}
		}

		@Override
		protected int m_5756_() {
			return this.f_93392_ - 6;
		}

		@Override
		public int m_5759_() {
			return this.f_93388_ - 8;
		}

		@OnlyIn(Dist.CLIENT)
		class Entry extends ObjectSelectionList.Entry<Entry> {
			private final String categoryKey;

			Entry(String categoryKey) {
				// A null key is stored as "", so it never equals a "__self__" selection.
				this.categoryKey = categoryKey == null ? "" : categoryKey;
			}

			@Override
			public void m_6311_(GuiGraphics g, int idx, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered,
								float partialTick) {
				// The highlight follows the screen's selected category, not this list's own
				// selection.
				boolean selected = Objects.equals(projectileSelectedCategory, categoryKey);
				if (selected) {
					g.m_280509_(left, top, left + width, top + height, 0xFF4C7EBF);
				} else if (hovered) {
					g.m_280509_(left, top, left + width, top + height, 0x33FFFFFF);
				}
				String label = UnitReferenceOptions.categoryLabel(categoryKey);
				g.m_280056_(f_96547_, f_96547_.m_92834_(label, Math.max(8, width - 6)), left + 3, top + 3, selected ? 0xFFFFFFFF : 0xFFD0D0D0, false);
			}

			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				// Closing and then opening runs through setProjectilePickerOpen twice. The picker
				// ends up open and synced to the new category.
				ProjectileCategoryListWidget.this.m_6987_(this);
				setProjectileCategory(categoryKey);
				setProjectileCategoryDropdownOpen(false);
				setProjectileOptionDropdownOpen(true);
				return true;
			}

			@Override
			public Component m_142172_() {
				return Component.m_237113_(UnitReferenceOptions.categoryLabel(categoryKey));
			}
		}
	}

	@OnlyIn(Dist.CLIENT)
	private class ProjectileOptionListWidget extends ObjectSelectionList<ProjectileOptionListWidget.Entry> {
		private boolean dropdownVisible = false;

		ProjectileOptionListWidget(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
			super(mc, width, height, top, bottom, itemHeight);
		}

		void setDropdownVisible(boolean visible) {
			this.dropdownVisible = visible;
		}

		boolean isDropdownVisible() {
			return dropdownVisible;
		}

		void renderOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
			if (dropdownVisible) {
				super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
			}
		}

		@Override
		public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		}

		@Override
		public boolean m_5953_(double mouseX, double mouseY) {
			return dropdownVisible && super.m_5953_(mouseX, mouseY);
		}

		@Override
		public boolean m_6375_(double mouseX, double mouseY, int button) {
			return dropdownVisible && super.m_6375_(mouseX, mouseY, button);
		}

		@Override
		public boolean m_6348_(double mouseX, double mouseY, int button) {
			return dropdownVisible && super.m_6348_(mouseX, mouseY, button);
		}

		@Override
		public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
			return dropdownVisible && super.m_7979_(mouseX, mouseY, button, dragX, dragY);
		}

		@Override
		public boolean m_6050_(double mouseX, double mouseY, double delta) {
			return dropdownVisible && super.m_6050_(mouseX, mouseY, delta);
		}

		/**
		 * Null options are skipped, so row indices may differ from the options list.
		 */
		void setOptions(List<UnitReferenceOptions.Option> options, String selectedId) {
			this.m_93516_();
			if (options == null)
				return;
			for (UnitReferenceOptions.Option option : options) {
				if (option == null)
					continue;
				this.m_7085_(new Entry(option));
			}
			for (int i = 0; i < this.m_5773_(); i++) {
				Entry e = this.m_93500_(i);
				if (e != null && Objects.equals(e.option.id, selectedId)) {
					this.m_6987_(e);
					break;
				}
			}
		}

		@Override
		protected int m_5756_() {
			return this.f_93392_ - 6;
		}

		@Override
		public int m_5759_() {
			return this.f_93388_ - 8;
		}

		@OnlyIn(Dist.CLIENT)
		class Entry extends ObjectSelectionList.Entry<Entry> {
			private final UnitReferenceOptions.Option option;

			Entry(UnitReferenceOptions.Option option) {
				this.option = option;
			}

			@Override
			public void m_6311_(GuiGraphics g, int idx, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered,
								float partialTick) {
				// The highlight compares with the screen's selected id, so it stays right after a
				// rebuild.
				boolean selected = Objects.equals(getSelectedProjectileId(), option.id);
				if (selected) {
					g.m_280509_(left, top, left + width, top + height, 0xFF4C7EBF);
				} else if (hovered) {
					g.m_280509_(left, top, left + width, top + height, 0x33FFFFFF);
				}
				String label = option.missing ? option.label + " -> " + trOrEn("gui.mob_crafter.unitref.projectile_missing_fallback", "Flame").getString() : option.label;
				// Missing references are drawn in amber unless selected.
				g.m_280056_(f_96547_, f_96547_.m_92834_(label, Math.max(8, width - 6)), left + 3, top + 3,
						selected ? 0xFFFFFFFF : option.missing ? 0xFFFFD27F : 0xFFD0D0D0, false);
			}

			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				ProjectileOptionListWidget.this.m_6987_(this);
				selectProjectileOption(option);
				return true;
			}

			@Override
			public Component m_142172_() {
				return Component.m_237113_(option.label);
			}
		}
	}

	private boolean isMouseOverProjectileCategoryDropdown(double mouseX, double mouseY) {
		return projectileCategoryDropdownOpen && projectileCategoryListWidget != null
				&& projectileCategoryListWidget.isDropdownVisible()
				&& projectileCategoryListWidget.m_5953_(mouseX, mouseY);
	}

	private boolean isMouseOverProjectileOptionDropdown(double mouseX, double mouseY) {
		return projectileOptionDropdownOpen && projectileOptionListWidget != null
				&& projectileOptionListWidget.isDropdownVisible() && projectileOptionListWidget.m_5953_(mouseX, mouseY);
	}

}
