/*
 * A client-side two-column picker panel that lists categories as a collapsible tree on the left
 * and the options of the selected category on the right. setOptions and setSelectedId load data
 * and selection, the mouse handlers change selection, collapse state and scroll, and render draws
 * the current state. Both lists are derived: visibleCategories comes from categories plus
 * collapsedCategories, and filteredOptions from allOptions plus selectedCategory, so every change
 * to those inputs is followed by the rebuild methods. Scrollbar dragging spans three calls:
 * mouseClicked on a thumb sets dragTarget, mouseDragged reads it, and mouseReleased clears it.
 */
package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UnitReferencePickerOverlay {
	private static final int PANEL_PADDING = 6;
	private static final int TITLE_Y = 6;
	private static final int SECTION_LABEL_Y = 20;
	private static final int LIST_TOP_Y = 32;
	private static final int ROW_HEIGHT = 14;
	private static final int SECTION_GAP = 6;
	private static final int CATEGORY_WIDTH = 84;
	private static final int FOOTER_HEIGHT = 18;
	private static final int SCROLLBAR_W = 6;

	/**
	 * Which column's scrollbar thumb is being dragged; NONE means mouseDragged ignores movement.
	 */
	private enum DragTarget {
		NONE, CATEGORY, OPTION
	}

	/**
	 * Tree node built during rebuildVisibleCategories; categoryKey is the joined path up to this
	 * segment, label is only the last segment, and depth is the segment's index in the split path.
	 */
	private static final class CategoryNode {
		final String categoryKey;
		final String label;
		final int depth;
		final List<CategoryNode> children = new ArrayList<>();

		CategoryNode(String categoryKey, String label, int depth) {
			this.categoryKey = categoryKey;
			this.label = label;
			this.depth = depth;
		}
	}

	/**
	 * One flattened, displayable row of the category tree; expandable is true only for nodes with
	 * children, and collapsed mirrors collapsedCategories when the row was built.
	 */
	private static final class CategoryRow {
		final String categoryKey;
		final String label;
		final int depth;
		final boolean expandable;
		final boolean collapsed;

		CategoryRow(String categoryKey, String label, int depth, boolean expandable, boolean collapsed) {
			this.categoryKey = categoryKey;
			this.label = label;
			this.depth = depth;
			this.expandable = expandable;
			this.collapsed = collapsed;
		}
	}

	/**
	 * Callback passed into mouseClicked; an option click always reports through onOptionSelected,
	 * while category reporting is optional.
	 */
	public interface Listener {
		void onOptionSelected(UnitReferenceOptions.Option option);

		/**
		 * Left empty so listeners that only care about options need not implement it.
		 */
		default void onCategorySelected(String categoryKey) {
		}
	}

	private final List<UnitReferenceOptions.Option> allOptions = new ArrayList<>();
	private final List<String> categories = new ArrayList<>();
	/**
	 * Rows actually shown in the category column, in display order; click and scroll indices refer
	 * to this list, not to categories.
	 */
	private final List<CategoryRow> visibleCategories = new ArrayList<>();
	private final List<UnitReferenceOptions.Option> filteredOptions = new ArrayList<>();
	/**
	 * Collapse state keyed by category path; it survives setOptions, so a tree keeps its shape
	 * across reloads of the same data.
	 */
	private final Set<String> collapsedCategories = new HashSet<>();
	private int x;
	private int y;
	private int width;
	private int height;
	private String selectedCategory = "";
	private String selectedId = "";
	private int categoryScroll = 0;
	private int optionScroll = 0;
	private DragTarget dragTarget = DragTarget.NONE;
	/**
	 * Distance from the thumb's top edge to the pointer at grab time, so the thumb does not jump
	 * under the cursor when dragging starts.
	 */
	private double dragOffsetY = 0.0D;

	/**
	 * Sizes below 120 are raised to 120, e.g. setBounds(0, 0, 100, 300) keeps width 120. Every
	 * layout helper derives from these four values, so this should be called before hit testing or
	 * rendering.
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = Math.max(120, width);
		this.height = Math.max(120, height);
	}

	/**
	 * Replaces the option set while trying to keep the user's view: state is snapshotted first
	 * because the rebuild calls below reset or rebound both scroll positions.
	 */
	public void setOptions(List<UnitReferenceOptions.Option> allOptions, String preferredCategory, String selectedId) {
		List<String> previousCategories = snapshotVisibleCategoryKeys();
		List<String> previousFilteredIds = snapshotOptionIds(this.filteredOptions);
		String previousSelectedCategory = this.selectedCategory;
		String previousSelectedId = this.selectedId;
		int previousCategoryScroll = this.categoryScroll;
		int previousOptionScroll = this.optionScroll;
		// Null entries are dropped here, so the rest of the class can read option fields without
		// null checks on the option itself.
		this.allOptions.clear();
		if (allOptions != null)
			for (UnitReferenceOptions.Option option : allOptions) {
				if (option != null)
					this.allOptions.add(option);
			}
		this.categories.clear();
		this.categories.addAll(UnitReferenceOptions.collectCategoryKeys(this.allOptions));
		// Selection is stored trimmed and never null; an empty string means nothing selected.
		this.selectedId = selectedId == null ? "" : selectedId.trim();
		resolveSelectedCategory(preferredCategory);
		ensureSelectedCategoryVisible();
		rebuildVisibleCategories();
		rebuildFilteredOptions();
		// The old category scroll is restored only when the visible rows match by key, depth and
		// collapsed state; otherwise the value left by rebuildVisibleCategories stays.
		if (sameStringList(previousCategories, snapshotVisibleCategoryKeys()))
			this.categoryScroll = Mth.m_14045_(previousCategoryScroll, 0, getMaxCategoryScroll(getVisibleRows()));
		// The option scroll is restored only if category, selected id and the filtered id list are
		// all unchanged; otherwise the position computed by rebuildFilteredOptions, which scrolls
		// to the selected option, is kept.
		if (previousSelectedCategory.equals(this.selectedCategory) && previousSelectedId.equals(this.selectedId)
				&& sameStringList(previousFilteredIds, snapshotOptionIds(this.filteredOptions)))
			this.optionScroll = Mth.m_14045_(previousOptionScroll, 0, getMaxOptionScroll(getVisibleRows()));
	}

	/**
	 * Unlike setOptions, the category follows the selected option if that id exists in allOptions;
	 * an unknown id leaves the current category as it is.
	 */
	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId == null ? "" : selectedId.trim();
		ensureSelectedCategoryPresent();
		ensureSelectedCategoryVisible();
		rebuildVisibleCategories();
		rebuildFilteredOptions();
	}

	public String getSelectedCategory() {
		return this.selectedCategory;
	}

	/**
	 * Half-open bounds: the right and bottom edge pixels belong to whatever lies beyond the panel.
	 */
	public boolean contains(double mouseX, double mouseY) {
		return mouseX >= (double) this.x && mouseX < (double) (this.x + this.width) && mouseY >= (double) this.y
				&& mouseY < (double) (this.y + this.height);
	}

	/**
	 * Any wheel event inside the panel is consumed, even over the title or hint, so the screen
	 * behind never scrolls while the pointer is on the panel.
	 */
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
		if (!contains(mouseX, mouseY))
			return false;
		int visibleRows = getVisibleRows();
		if (visibleRows <= 0)
			return true;
		if (isInCategoryList(mouseX, mouseY)) {
			// Only the sign of scrollY is used, so each event moves exactly one row regardless of
			// wheel speed; a positive value moves toward the top.
			this.categoryScroll = Mth.m_14045_(this.categoryScroll - (int) Math.signum(scrollY), 0,
					getMaxCategoryScroll(visibleRows));
			return true;
		}
		if (isInOptionList(mouseX, mouseY)) {
			this.optionScroll = Mth.m_14045_(this.optionScroll - (int) Math.signum(scrollY), 0,
					getMaxOptionScroll(visibleRows));
			return true;
		}
		return true;
	}

	/**
	 * Only the primary button (0) is handled; the return value tells the caller whether the panel
	 * consumed the click.
	 */
	public boolean mouseClicked(double mouseX, double mouseY, int button, Listener listener) {
		if (button != 0 || !contains(mouseX, mouseY))
			return false;
		int visibleRows = getVisibleRows();
		if (visibleRows <= 0)
			return true;
		// Scrollbars are tested first because each bar sits inside the right edge of its list, so
		// a bar click would otherwise also select the row beneath it.
		if (handleScrollbarClick(mouseX, mouseY, visibleRows))
			return true;
		if (isInCategoryList(mouseX, mouseY)) {
			int index = getCategoryIndexAt(mouseY, visibleRows);
			if (index >= 0 && index < this.visibleCategories.size()) {
				CategoryRow row = this.visibleCategories.get(index);
				// A click on the arrow area of an expandable row toggles it; anywhere else on the
				// row selects the category.
				if (isToggleClick(mouseX, row)) {
					toggleCategory(row, listener);
				} else {
					setSelectedCategory(row.categoryKey, listener);
				}
			}
			return true;
		}
		if (isInOptionList(mouseX, mouseY)) {
			int index = getOptionIndexAt(mouseY, visibleRows);
			if (index >= 0 && index < this.filteredOptions.size()) {
				UnitReferenceOptions.Option option = this.filteredOptions.get(index);
				// The selected id is updated before notifying, so a listener that reads back the
				// panel state sees the new selection.
				this.selectedId = option.id;
				if (listener != null)
					listener.onOptionSelected(option);
			}
			return true;
		}
		return true;
	}

	/**
	 * Dragging keeps working outside the panel bounds; only the vertical position matters once a
	 * thumb is grabbed.
	 */
	public boolean mouseDragged(double mouseX, double mouseY, int button) {
		if (button != 0 || this.dragTarget == DragTarget.NONE)
			return false;
		int visibleRows = getVisibleRows();
		if (visibleRows <= 0)
			return false;
		if (this.dragTarget == DragTarget.CATEGORY) {
			// The track passed here matches the one drawScrollbar uses (list top + 1, list height
			// - 2), so the thumb follows the pointer exactly.
			this.categoryScroll = scrollFromThumb(mouseY, this.dragOffsetY, getListTop() + 1, getListHeight() - 2,
					visibleRows, this.visibleCategories.size());
			return true;
		}
		if (this.dragTarget == DragTarget.OPTION) {
			this.optionScroll = scrollFromThumb(mouseY, this.dragOffsetY, getListTop() + 1, getListHeight() - 2,
					visibleRows, this.filteredOptions.size());
			return true;
		}
		return false;
	}

	/**
	 * Ends any drag; returns true only when a drag was actually in progress, so other widgets
	 * still get normal releases.
	 */
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (button == 0 && this.dragTarget != DragTarget.NONE) {
			this.dragTarget = DragTarget.NONE;
			this.dragOffsetY = 0.0D;
			return true;
		}
		return false;
	}

	/**
	 * Labels are supplied by the caller on each frame; null title, column or hint labels are
	 * simply not drawn, and a null emptyLabel falls back to "-".
	 */
	public void render(GuiGraphics guiGraphics, Font font, int mouseX, int mouseY, Component title,
			Component categoryLabel, Component optionLabel, Component hintLabel, Component emptyLabel) {
		int optionTextColor;
		guiGraphics.m_280509_(this.x, this.y, this.x + this.width, this.y + this.height, -15856114);
		guiGraphics.m_280509_(this.x, this.y, this.x + this.width, this.y + 1, -7303024);
		guiGraphics.m_280509_(this.x, this.y + this.height - 1, this.x + this.width, this.y + this.height, -7303024);
		guiGraphics.m_280509_(this.x, this.y, this.x + 1, this.y + this.height, -7303024);
		guiGraphics.m_280509_(this.x + this.width - 1, this.y, this.x + this.width, this.y + this.height, -7303024);
		if (title != null)
			guiGraphics.m_280056_(font, font.m_92834_(title.getString(), this.width - 12), this.x + 6, this.y + 6, -1,
					false);
		int categoryX = this.x + 6;
		// Category column width is a third of the panel within 56..84 pixels, e.g. width 150 gives
		// 56 and width 300 gives 84; getCategoryWidth uses the same formula so hit tests match.
		int categoryWidth = Math.min(84, Math.max(56, this.width / 3));
		int optionX = categoryX + categoryWidth + 6;
		int optionWidth = Math.max(48, this.x + this.width - 6 - optionX);
		int listTop = getListTop();
		int listHeight = getListHeight();
		if (categoryLabel != null) {
			guiGraphics.m_280056_(font, font.m_92834_(categoryLabel.getString(), categoryWidth), categoryX,
					this.y + 20, -2039584, false);
		}
		if (optionLabel != null) {
			guiGraphics.m_280056_(font, font.m_92834_(optionLabel.getString(), optionWidth), optionX, this.y + 20,
					-2039584, false);
		}
		guiGraphics.m_280509_(categoryX, listTop, categoryX + categoryWidth, listTop + listHeight, -15592942);
		guiGraphics.m_280509_(optionX, listTop, optionX + optionWidth, listTop + listHeight, -15592942);
		guiGraphics.m_280509_(categoryX, listTop, categoryX + categoryWidth, listTop + 1, -11513776);
		guiGraphics.m_280509_(optionX, listTop, optionX + optionWidth, listTop + 1, -11513776);
		// Same row count as getVisibleRows, recomputed from the local list height.
		int rowsVisible = Math.max(1, listHeight / 14);
		this.categoryScroll = Mth.m_14045_(this.categoryScroll, 0, getMaxCategoryScroll(rowsVisible));
		this.optionScroll = Mth.m_14045_(this.optionScroll, 0, getMaxOptionScroll(rowsVisible));
		for (int row = 0; row < rowsVisible; row++) {
			int index = this.categoryScroll + row;
			if (index >= this.visibleCategories.size())
				break;
			int rowY = listTop + row * 14;
			CategoryRow category = this.visibleCategories.get(index);
			boolean hovered = mouseX >= categoryX && mouseX < categoryX + categoryWidth && mouseY >= rowY
					&& mouseY < rowY + 14;
			boolean selected = category.categoryKey.equals(this.selectedCategory);
			// Expandable rows show an open or closed arrow; leaf rows below the top level get two
			// spaces instead, so their text lines up with siblings that have an arrow.
			String prefix = category.expandable ? (category.collapsed ? "▸ " : "▾ ")
					: (category.depth > 0 ? "  " : "");
			drawRow(guiGraphics, font, categoryX, rowY, categoryWidth, 14, prefix + category.label, selected, hovered,
					-2565928, category.depth * 6);
		}
		if (!this.filteredOptions.isEmpty()) {
			for (int row = 0; row < rowsVisible; row++) {
				int index = this.optionScroll + row;
				if (index >= this.filteredOptions.size())
					break;
				int rowY = listTop + row * 14;
				UnitReferenceOptions.Option option = this.filteredOptions.get(index);
				boolean hovered = mouseX >= optionX && mouseX < optionX + optionWidth && mouseY >= rowY
						&& mouseY < rowY + 14;
				boolean selected = option.id.equals(this.selectedId);
				// Options flagged as missing use a separate text color; selection still overrides
				// it with the selected text color inside drawRow.
				if (option.missing) {
					optionTextColor = -11649;
				} else {
					optionTextColor = -2565928;
				}
				drawRow(guiGraphics, font, optionX, rowY, optionWidth, 14, option.label, selected, hovered,
						optionTextColor, 0);
				// Selected options also get a thin line two pixels above the row's bottom edge, on
				// top of the selected background from drawRow.
				if (selected)
					guiGraphics.m_280509_(optionX + 1, rowY + 14 - 2, optionX + optionWidth - 1, rowY + 14 - 1,
							-1518198);
			}
		} else {
			String empty = emptyLabel == null ? "-" : emptyLabel.getString();
			guiGraphics.m_280056_(font, font.m_92834_(empty, optionWidth - 8), optionX + 4, listTop + 4, -5197648,
					false);
		}
		drawScrollbar(guiGraphics, categoryX, categoryWidth, listTop, listHeight, rowsVisible,
				this.visibleCategories.size(), this.categoryScroll, this.dragTarget == DragTarget.CATEGORY);
		drawScrollbar(guiGraphics, optionX, optionWidth, listTop, listHeight, rowsVisible, this.filteredOptions.size(),
				this.optionScroll, this.dragTarget == DragTarget.OPTION);
		if (hintLabel != null) {
			String hint = font.m_92834_(hintLabel.getString(), this.width - 12);
			int hintX = this.x + 6;
			int hintBottom = this.y + this.height - 6;
			// 9 is the font line height
			guiGraphics.m_280056_(font, hint, hintX, (hintBottom - 9), -3618616, false);
		}
	}

	/**
	 * Selection background takes precedence over hover, so a hovered selected row looks the same
	 * as an unhovered one; text width shrinks with indentation but never goes below 8 pixels.
	 */
	private void drawRow(GuiGraphics guiGraphics, Font font, int rowX, int rowY, int rowWidth, int rowHeight,
			String label, boolean selected, boolean hovered, int baseColor, int indentPx) {
		if (selected) {
			guiGraphics.m_280509_(rowX, rowY, rowX + rowWidth, rowY + rowHeight, -9145228);
		} else if (hovered) {
			guiGraphics.m_280509_(rowX, rowY, rowX + rowWidth, rowY + rowHeight, 1716013128);
		}
		guiGraphics.m_280056_(font, font.m_92834_(label, Math.max(8, rowWidth - 6 - indentPx)), rowX + 3 + indentPx,
				rowY + 3, selected ? -1 : baseColor, false);
	}

	/**
	 * Draws nothing when all rows fit, which matches handleSingleScrollbarClick ignoring clicks in
	 * that case. The bar is 6 pixels wide, set 1 pixel inside the list's right edge.
	 */
	private void drawScrollbar(GuiGraphics guiGraphics, int listX, int listWidth, int listTop, int listHeight,
			int visibleRows, int totalRows, int scrollPx, boolean dragging) {
		int maxScroll = Math.max(0, totalRows - visibleRows);
		if (maxScroll <= 0)
			return;
		int barX = listX + listWidth - 6 - 1;
		int barY = listTop + 1;
		int barH = listHeight - 2;
		guiGraphics.m_280509_(barX, barY, barX + 6, barY + barH, -1440735200);
		int thumbH = computeThumbHeight(barH, visibleRows, totalRows);
		int thumbY = computeThumbY(barY, barH, thumbH, scrollPx, maxScroll);
		int thumbColor = dragging ? -2039584 : -5197648;
		guiGraphics.m_280509_(barX, thumbY, barX + 6, thumbY + thumbH, thumbColor);
	}

	/**
	 * The category bar is tried before the option bar; at most one can contain the point since the
	 * columns do not overlap.
	 */
	private boolean handleScrollbarClick(double mouseX, double mouseY, int visibleRows) {
		if (handleSingleScrollbarClick(mouseX, mouseY, visibleRows, true))
			return true;
		return handleSingleScrollbarClick(mouseX, mouseY, visibleRows, false);
	}

	/**
	 * Hit-tests one column's scrollbar using the same geometry drawScrollbar renders. A click on
	 * the thumb starts a drag; a click elsewhere on the track jumps the scroll at once.
	 */
	private boolean handleSingleScrollbarClick(double mouseX, double mouseY, int visibleRows, boolean categoryColumn) {
		int listX = categoryColumn ? this.x + 6 : getOptionX();
		int listWidth = categoryColumn ? getCategoryWidth() : getOptionWidth();
		int totalRows = categoryColumn ? this.categories.size() : this.filteredOptions.size();
		if (categoryColumn)
			totalRows = this.visibleCategories.size();
		int maxScroll = Math.max(0, totalRows - visibleRows);
		if (maxScroll <= 0)
			return false;
		int barX = listX + listWidth - 6 - 1;
		int barY = getListTop() + 1;
		int barH = getListHeight() - 2;
		if (mouseX < barX || mouseX >= barX + 6 || mouseY < barY || mouseY >= barY + barH)
			return false;
		int thumbH = computeThumbHeight(barH, visibleRows, totalRows);
		int scrollPx = categoryColumn ? this.categoryScroll : this.optionScroll;
		int thumbY = computeThumbY(barY, barH, thumbH, scrollPx, maxScroll);
		// The offset is kept so later mouseDragged calls position the thumb's top at mouseY minus
		// this offset.
		if (mouseY >= thumbY && mouseY < thumbY + thumbH) {
			this.dragTarget = categoryColumn ? DragTarget.CATEGORY : DragTarget.OPTION;
			this.dragOffsetY = mouseY - thumbY;
		} else {
			// Clicking the track centers the thumb on the cursor
			int newScroll = scrollFromThumb(mouseY, thumbH / 2.0D, barY, barH, visibleRows, totalRows);
			if (categoryColumn) {
				this.categoryScroll = newScroll;
			} else {
				this.optionScroll = newScroll;
			}
		}
		return true;
	}

	/**
	 * Chooses the category in priority order: the preferred one if present, then the category of
	 * the selected option, then the current one if it still exists, and finally the first
	 * category. With no categories at all, the trimmed preference is kept unchecked.
	 */
	private void resolveSelectedCategory(String preferredCategory) {
		String normalizedPreferred = preferredCategory == null ? "" : preferredCategory.trim();
		if (this.categories.isEmpty()) {
			this.selectedCategory = normalizedPreferred;
			return;
		}
		if (this.categories.contains(normalizedPreferred)) {
			this.selectedCategory = normalizedPreferred;
			return;
		}
		ensureSelectedCategoryPresent();
		if (!this.categories.contains(this.selectedCategory)) {
			this.selectedCategory = this.categories.get(0);
		}
	}

	/**
	 * Takes the category of the first option whose id matches selectedId; with no match,
	 * selectedCategory is left unchanged.
	 */
	private void ensureSelectedCategoryPresent() {
		for (UnitReferenceOptions.Option option : this.allOptions) {
			if (option.id.equals(this.selectedId)) {
				this.selectedCategory = option.categoryKey;
				return;
			}
		}
	}

	/**
	 * Expands every ancestor of the selected category so its row can appear, e.g. "a/b/c" removes
	 * "a/b" and then "a" from collapsedCategories. The category's own collapse state is left as
	 * is.
	 */
	private void ensureSelectedCategoryVisible() {
		if (this.selectedCategory == null || this.selectedCategory.isBlank()
				|| UnitReferenceOptions.isSpecialCategory(this.selectedCategory))
			return;
		String key = this.selectedCategory;
		while (true) {
			int slash = key.lastIndexOf('/');
			if (slash < 0)
				break;
			key = key.substring(0, slash);
			this.collapsedCategories.remove(key);
		}
	}

	/**
	 * Row order is fixed: four specific keys first (if present), then the sorted path tree, then
	 * the empty-key category, then "__missing__" last.
	 */
	private void rebuildVisibleCategories() {
		this.visibleCategories.clear();
		addSpecialCategoryIfPresent("__self__");
		addSpecialCategoryIfPresent("__primary__");
		addSpecialCategoryIfPresent("__none__");
		addSpecialCategoryIfPresent("__vanilla__");
		LinkedHashMap<String, CategoryNode> nodes = new LinkedHashMap<>();
		for (String category : this.categories) {
			if (category == null || category.isEmpty() || UnitReferenceOptions.isSpecialCategory(category))
				continue;
			// Paths are split on "/" and each prefix becomes a node, e.g. "a/b/c" and "a/d" yield
			// a, a/b, a/b/c and a/d. Blank segments are skipped for the key but still advance the
			// index, so "a//b" gives node "a/b" with depth 2.
			String[] parts = category.split("/");
			StringBuilder path = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				if (part != null && !part.isBlank()) {
					if (path.length() > 0)
						path.append('/');
					path.append(part);
					String key = path.toString();
					CategoryNode node = nodes.get(key);
					if (node == null) {
						// Only the first occurrence of a prefix creates a node, so shared parents
						// such as "a" appear once however many categories use them.
						node = new CategoryNode(key, part, i);
						nodes.put(key, node);
					}
				}
			}
		}
		// Parents are linked by cutting the key at its last slash; a node whose parent key has no
		// node stays out of both the roots and every child list.
		List<CategoryNode> roots = new ArrayList<>();
		for (CategoryNode node : nodes.values()) {
			if (node.depth == 0) {
				roots.add(node);
				continue;
			}
			int slash = node.categoryKey.lastIndexOf('/');
			if (slash < 0) {
				roots.add(node);
				continue;
			}
			CategoryNode parent = nodes.get(node.categoryKey.substring(0, slash));
			if (parent != null)
				parent.children.add(node);
		}
		sortCategoryChildren(roots);
		for (CategoryNode root : roots) {
			flattenCategory(root);
		}
		// The empty-key category cannot enter the tree because empty strings are skipped above, so
		// it is added as its own flat row.
		if (this.categories.contains(""))
			this.visibleCategories.add(new CategoryRow("", UnitReferenceOptions.categoryLabel(""), 0, false, false));
		addSpecialCategoryIfPresent("__missing__");
		// The row count may have shrunk after collapsing or reloading, so the category scroll is
		// bounded again against the new size.
		this.categoryScroll = Mth.m_14045_(this.categoryScroll, 0, getMaxCategoryScroll(getVisibleRows()));
	}

	private void addSpecialCategoryIfPresent(String key) {
		if (this.categories.contains(key))
			this.visibleCategories.add(new CategoryRow(key, UnitReferenceOptions.categoryLabel(key), 0, false, false));
	}

	/**
	 * Sorts depth-first, children before their siblings, using case-insensitive label order; equal
	 * labels keep their insertion order because List.sort is stable.
	 */
	private void sortCategoryChildren(List<CategoryNode> nodes) {
		for (CategoryNode node : nodes) {
			node.children.sort((left, right) -> left.label.compareToIgnoreCase(right.label));
			sortCategoryChildren(node.children);
		}
		nodes.sort((left, right) -> left.label.compareToIgnoreCase(right.label));
	}

	/**
	 * Pre-order walk: a collapsed node still gets its own row, but none of its descendants are
	 * added.
	 */
	private void flattenCategory(CategoryNode node) {
		boolean collapsed = this.collapsedCategories.contains(node.categoryKey);
		this.visibleCategories
				.add(new CategoryRow(node.categoryKey, node.label, node.depth, !node.children.isEmpty(), collapsed));
		if (collapsed)
			return;
		for (CategoryNode child : node.children)
			flattenCategory(child);
	}

	/**
	 * Encodes key, depth and collapsed flag, e.g. "a/b|1|false", so setOptions can tell whether
	 * the tree's visible shape changed.
	 */
	private List<String> snapshotVisibleCategoryKeys() {
		List<String> keys = new ArrayList<>();
		for (CategoryRow row : this.visibleCategories)
			keys.add(row.categoryKey + "|" + row.depth + "|" + row.collapsed);
		return keys;
	}

	/**
	 * Rebuilds both lists so the option column shows the new category's entries, and the option
	 * scroll restarts at 0 or jumps to the selected option.
	 */
	private void setSelectedCategory(String categoryKey, Listener listener) {
		this.selectedCategory = categoryKey == null ? "" : categoryKey;
		ensureSelectedCategoryVisible();
		rebuildVisibleCategories();
		rebuildFilteredOptions();
		if (listener != null)
			listener.onCategorySelected(this.selectedCategory);
	}

	/**
	 * Toggling flips membership in collapsedCategories; the listener is notified only when the
	 * toggled row ends up as the selected category.
	 */
	private void toggleCategory(CategoryRow row, Listener listener) {
		if (row == null || !row.expandable)
			return;
		boolean collapse = !this.collapsedCategories.contains(row.categoryKey);
		if (collapse) {
			this.collapsedCategories.add(row.categoryKey);
			// Collapsing a parent of the selected category moves the selection up to that parent,
			// e.g. selected "a/b" with "a" collapsed becomes "a", so the selection never hides
			// inside a collapsed branch.
			if (this.selectedCategory != null && !this.selectedCategory.equals(row.categoryKey)
					&& this.selectedCategory.startsWith(row.categoryKey + "/"))
				this.selectedCategory = row.categoryKey;
		} else {
			this.collapsedCategories.remove(row.categoryKey);
		}
		ensureSelectedCategoryVisible();
		rebuildVisibleCategories();
		rebuildFilteredOptions();
		if (listener != null && this.selectedCategory.equals(row.categoryKey))
			listener.onCategorySelected(this.selectedCategory);
	}

	/**
	 * The toggle zone is a 10-pixel strip starting where drawRow places the row's text (list x + 3
	 * + depth * 6), which is where the arrow prefix is drawn.
	 */
	private boolean isToggleClick(double mouseX, CategoryRow row) {
		if (row == null || !row.expandable)
			return false;
		int toggleX = this.x + 6 + 3 + row.depth * 6;
		int toggleWidth = 10;
		return mouseX >= toggleX && mouseX < toggleX + toggleWidth;
	}

	/**
	 * The option scroll is reset to 0, then adjusted only when the selected option would fall
	 * below the first page.
	 */
	private void rebuildFilteredOptions() {
		this.filteredOptions.clear();
		this.filteredOptions.addAll(UnitReferenceOptions.filterByCategory(this.allOptions, this.selectedCategory));
		this.optionScroll = 0;
		int selectedIndex = -1;
		for (int i = 0; i < this.filteredOptions.size(); i++) {
			if (this.filteredOptions.get(i).id.equals(this.selectedId)) {
				selectedIndex = i;
				break;
			}
		}
		int visibleRows = getVisibleRows();
		// Places the selected option on the last visible row, e.g. selected index 12 with 10
		// visible rows gives scroll 3, showing options 3 through 12.
		if (selectedIndex >= visibleRows && visibleRows > 0)
			this.optionScroll = Mth.m_14045_(selectedIndex - visibleRows + 1, 0, getMaxOptionScroll(visibleRows));
	}

	private List<String> snapshotOptionIds(List<UnitReferenceOptions.Option> options) {
		List<String> ids = new ArrayList<>();
		if (options == null)
			return ids;
		for (UnitReferenceOptions.Option option : options) {
			if (option != null)
				ids.add(option.id == null ? "" : option.id);
		}
		return ids;
	}

	/**
	 * Order-sensitive, element-wise comparison; the snapshot helpers never put null elements in
	 * these lists.
	 */
	private boolean sameStringList(List<String> left, List<String> right) {
		if (left == right)
			return true;
		if (left == null || right == null || left.size() != right.size())
			return false;
		for (int i = 0; i < left.size(); i++) {
			if (!left.get(i).equals(right.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * The vertical range runs from the list top to the bottom inset minus the 18-pixel footer,
	 * which can differ from getListHeight when the panel is very short, since that value is at
	 * least 14.
	 */
	private boolean isInCategoryList(double mouseX, double mouseY) {
		int categoryWidth = getCategoryWidth();
		return mouseX >= (this.x + 6) && mouseX < (this.x + 6 + categoryWidth) && mouseY >= (this.y + 32)
				&& mouseY < (this.y + this.height - 6 - 18);
	}

	private boolean isInOptionList(double mouseX, double mouseY) {
		int optionX = getOptionX();
		return mouseX >= optionX && mouseX < (this.x + this.width - 6) && mouseY >= (this.y + 32)
				&& mouseY < (this.y + this.height - 6 - 18);
	}

	/**
	 * At least one row is reported even for a tiny panel, e.g. height 200 gives list height 144
	 * and 10 rows.
	 */
	private int getVisibleRows() {
		return Math.max(1, getListHeight() / 14);
	}

	private int getCategoryWidth() {
		return Math.min(84, Math.max(56, this.width / 3));
	}

	private int getOptionX() {
		return this.x + 6 + getCategoryWidth() + 6;
	}

	private int getOptionWidth() {
		return Math.max(48, this.x + this.width - 6 - getOptionX());
	}

	private int getListTop() {
		return this.y + 32;
	}

	private int getListHeight() {
		// Subtracts the 32-pixel header, the 6-pixel bottom inset and the 18-pixel footer, with a
		// floor of one 14-pixel row.
		return Math.max(14, this.height - 32 - 6 - 18);
	}

	/**
	 * Converts a y position into a list index by row height and scroll, e.g. 30 pixels below the
	 * list top with scroll 5 gives row 2 and index 7; rows past the visible page give -1.
	 */
	private int getCategoryIndexAt(double mouseY, int visibleRows) {
		int row = (int) ((mouseY - (this.y + 32)) / 14.0D);
		if (row < 0 || row >= visibleRows)
			return -1;
		return this.categoryScroll + row;
	}

	private int getOptionIndexAt(double mouseY, int visibleRows) {
		int row = (int) ((mouseY - (this.y + 32)) / 14.0D);
		if (row < 0 || row >= visibleRows)
			return -1;
		return this.optionScroll + row;
	}

	private int getMaxCategoryScroll(int visibleRows) {
		return Math.max(0, this.visibleCategories.size() - visibleRows);
	}

	private int getMaxOptionScroll(int visibleRows) {
		return Math.max(0, this.filteredOptions.size() - visibleRows);
	}

	/**
	 * Thumb size is proportional to the visible share of rows, e.g. track 142, 10 of 40 rows gives
	 * round(35.5) = 36, with a 12-pixel floor so long lists keep a grabbable thumb.
	 */
	private int computeThumbHeight(int trackHeight, int visibleRows, int totalRows) {
		if (totalRows <= 0)
			return trackHeight;
		return Math.max(12, (int) Math.round(trackHeight * (double) visibleRows / (double) totalRows));
	}

	/**
	 * Maps scroll linearly onto the free track below the thumb, e.g. free height 106, scroll 15 of
	 * 30 puts the thumb 53 pixels below the bar's top.
	 */
	private int computeThumbY(int barY, int barH, int thumbH, int scrollPx, int maxScroll) {
		if (maxScroll <= 0)
			return barY;
		int availHeight = Math.max(0, barH - thumbH);
		return barY + (int) Math.round(availHeight * (double) scrollPx / maxScroll);
	}

	/**
	 * Inverse of computeThumbY: the thumb's top (pointer minus grab offset) is limited to the free
	 * track and turned into a fraction of maxScroll, e.g. 53 of 106 free pixels with maxScroll 30
	 * gives scroll 15.
	 */
	private int scrollFromThumb(double mouseY, double dragOffsetY, int barY, int barH, int visibleRows, int totalRows) {
		int maxScroll = Math.max(0, totalRows - visibleRows);
		if (maxScroll <= 0)
			return 0;
		int thumbH = computeThumbHeight(barH, visibleRows, totalRows);
		// A floor of 1 keeps the division below from dividing by zero when the thumb fills the
		// whole track.
		int availHeight = Math.max(1, barH - thumbH);
		double thumbTop = mouseY - dragOffsetY;
		double clamped = Mth.m_14008_(thumbTop, barY, barY + availHeight);
		double ratio = (clamped - barY) / availHeight;
		return Mth.m_14045_((int) Math.round(ratio * maxScroll), 0, maxScroll);
	}
}
