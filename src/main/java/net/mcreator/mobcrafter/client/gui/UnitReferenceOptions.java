/*
 * Builds the option lists for the unit-reference pickers (projectile, summon and ranged
 * reference), groups them by category key, and filters or locates options in them. Each builder
 * adds its fixed default entries first, then the valid units sorted by display name with duplicate
 * ids dropped. Last, it adds a "missing" entry when the selected id matches no row, so the current
 * selection always has a row. collectCategoryKeys turns a built list into an ordered category
 * list, and categoryLabel gives each key its display text. filterByCategory and matchesCategory
 * pick the options under a chosen category, where a regular category also covers its
 * slash-separated subpaths.
 */
package net.mcreator.mobcrafter.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.mobcrafter.unit.ProjectileReferenceUtil;
import net.mcreator.mobcrafter.unit.UnitData;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UnitReferenceOptions {
	/**
	 * Sentinel category keys for the fixed entries; isSpecialCategory recognizes exactly these
	 * five, and they are compared by exact equality, never treated as paths.
	 */
	public static final String CATEGORY_SELF = "__self__";
	public static final String CATEGORY_VANILLA = "__vanilla__";
	public static final String CATEGORY_NONE = "__none__";
	public static final String CATEGORY_PRIMARY = "__primary__";
	public static final String CATEGORY_MISSING = "__missing__";

	private UnitReferenceOptions() {
	}

	/**
	 * One selectable row; the constructor maps null id, label and category to "" so later equals
	 * calls never see null, an empty id is the default entry (self, none or primary), and missing
	 * marks a row added for an unmatched selection.
	 */
	public static final class Option {
		public final String id;
		public final String label;
		public final String categoryKey;
		public final boolean missing;

		public Option(String id, String label, String categoryKey, boolean missing) {
			this.id = id == null ? "" : id;
			this.label = label == null ? "" : label;
			this.categoryKey = categoryKey == null ? "" : categoryKey;
			this.missing = missing;
		}
	}

	public static List<Option> buildProjectileOptions(List<UnitData> units, String selectedId) {
		List<Option> out = new ArrayList<>();
		// Because the self entry has the empty id, findOptionIndex with a null or blank selection
		// lands on index 0.
		out.add(new Option("", trOrEn("gui.mob_crafter.uniteditor.projectile_select.self", "(Self unit)"), CATEGORY_SELF, false));
		out.add(new Option("vanilla:arrow", trOrEn("gui.mob_crafter.unitref.projectile.vanilla_arrow", "Vanilla: Arrow"), CATEGORY_VANILLA, false));
		out.add(new Option("vanilla:small_fireball", trOrEn("gui.mob_crafter.unitref.projectile.vanilla_small_fireball", "Vanilla: Flame (Small)"), CATEGORY_VANILLA, false));
		out.add(new Option("vanilla:fireball", trOrEn("gui.mob_crafter.unitref.projectile.vanilla_fireball", "Vanilla: Flame (Large)"), CATEGORY_VANILLA, false));
		appendUnitOptions(out, units);
		// Runs after the vanilla entries and units are in place, so selecting "vanilla:arrow"
		// finds the built-in row and nothing is added.
		appendMissingOptionIfNeeded(out, selectedId, trOrEn("gui.mob_crafter.unitref.projectile_missing", "Missing projectile"));
		return out;
	}

	public static List<Option> buildSummonOptions(List<UnitData> units, String selectedId) {
		List<Option> out = new ArrayList<>();
		out.add(new Option("", trOrEn("gui.mob_crafter.guistrategydocument.ability.summon.none", "(none)"), CATEGORY_NONE, false));
		appendUnitOptions(out, units);
		appendMissingOptionIfNeeded(out, selectedId, trOrEn("gui.mob_crafter.unitref.summon_missing", "Missing unit"));
		return out;
	}

	public static List<Option> buildRangedReferenceOptions(List<UnitData> units, String selectedId) {
		List<Option> out = new ArrayList<>();
		// This label has no English fallback, so an untranslated key shows as the raw key text.
		out.add(new Option("", Component.m_237115_("gui.mob_crafter.guistrategydocument.ranged.reference_primary").getString(), CATEGORY_PRIMARY, false));
		appendUnitOptions(out, units);
		appendMissingOptionIfNeeded(out, selectedId, trOrEn("gui.mob_crafter.unitref.reference_missing", "Missing reference"));
		return out;
	}

	/**
	 * Order is self, primary, none, vanilla (each only if used), then regular paths with all their
	 * parents sorted case-insensitively, then "" for uncategorized, then missing; categories
	 * "Undead/Boss" and "animals" yield "animals", "Undead", "Undead/Boss".
	 */
	public static List<String> collectCategoryKeys(List<Option> options) {
		List<String> out = new ArrayList<>();
		appendCategoryIfPresent(out, options, CATEGORY_SELF);
		appendCategoryIfPresent(out, options, CATEGORY_PRIMARY);
		appendCategoryIfPresent(out, options, CATEGORY_NONE);
		appendCategoryIfPresent(out, options, CATEGORY_VANILLA);
		// A set, because several options can share a parent path such as "Undead".
		Set<String> regular = new LinkedHashSet<>();
		boolean hasUncategorized = false;
		for (Option option : options) {
			if (option == null) {
				continue;
			}
			String categoryKey = option.categoryKey == null ? "" : option.categoryKey;
			if (isSpecialCategory(categoryKey)) {
				continue;
			}
			if (categoryKey.isEmpty()) {
				hasUncategorized = true;
				continue;
			}
			addCategoryPathAndParents(regular, categoryKey);
		}
		List<String> regularList = new ArrayList<>(regular);
		// A parent is a prefix of its children, so "Undead" sorts directly before "Undead/Boss".
		regularList.sort(String::compareToIgnoreCase);
		out.addAll(regularList);
		if (hasUncategorized) {
			// The empty key stands for uncategorized units; categoryLabel shows it as
			// "Uncategorized".
			out.add("");
		}
		appendCategoryIfPresent(out, options, CATEGORY_MISSING);
		return out;
	}

	public static String categoryLabel(String categoryKey) {
		if (CATEGORY_SELF.equals(categoryKey)) {
			return trOrEn("gui.mob_crafter.unitref.category_self", "Self");
		}
		if (CATEGORY_PRIMARY.equals(categoryKey)) {
			return trOrEn("gui.mob_crafter.unitref.category_primary", "Primary");
		}
		if (CATEGORY_NONE.equals(categoryKey)) {
			return trOrEn("gui.mob_crafter.unitref.category_none", "None");
		}
		if (CATEGORY_VANILLA.equals(categoryKey)) {
			return trOrEn("gui.mob_crafter.unitref.category_vanilla", "Vanilla");
		}
		if (CATEGORY_MISSING.equals(categoryKey)) {
			return trOrEn("gui.mob_crafter.unitref.category_missing", "Missing");
		}
		if (categoryKey == null || categoryKey.isEmpty()) {
			return trOrEn("gui.mob_crafter.guisummoncore.category_uncategorized", "Uncategorized");
		}
		// Regular keys are shown verbatim, slashes included.
		return categoryKey;
	}

	public static List<Option> filterByCategory(List<Option> options, String categoryKey) {
		String key = categoryKey == null ? "" : categoryKey;
		List<Option> out = new ArrayList<>();
		for (Option option : options) {
			if (option == null) {
				continue;
			}
			String optionCategory = option.categoryKey == null ? "" : option.categoryKey;
			if (matchesCategory(optionCategory, key)) {
				out.add(option);
			}
		}
		return out;
	}

	/**
	 * An empty or special selection needs exact equality, so "" matches only uncategorized
	 * options, not all of them; a regular selection also matches descendants, so "Undead" matches
	 * "Undead/Boss" but not "Undeadly" because "/" is appended before startsWith.
	 */
	public static boolean matchesCategory(String optionCategoryKey, String categoryKey) {
		String optionKey = optionCategoryKey == null ? "" : optionCategoryKey.trim();
		String selectedKey = categoryKey == null ? "" : categoryKey.trim();
		if (selectedKey.isEmpty() || isSpecialCategory(selectedKey)) {
			return optionKey.equals(selectedKey);
		}
		String optionPath = normalizeCategoryPath(optionKey);
		String selectedPath = normalizeCategoryPath(selectedKey);
		return optionPath.equals(selectedPath) || optionPath.startsWith(selectedPath + "/");
	}

	/**
	 * Trims each segment and drops empty ones, so " Undead / /Boss " becomes "Undead/Boss".
	 */
	private static String normalizeCategoryPath(String categoryKey) {
		StringBuilder current = new StringBuilder();
		for (String part : categoryKey.split("/")) {
			String trimmed = part.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			if (current.length() > 0) {
				current.append('/');
			}
			current.append(trimmed);
		}
		return current.toString();
	}

	/**
	 * The target is trimmed and compared case-sensitively to each id; the first match wins, and -1
	 * means no match.
	 */
	public static int findOptionIndex(List<Option> options, String targetId) {
		String id = targetId == null ? "" : targetId.trim();
		for (int i = 0; i < options.size(); i++) {
			Option option = options.get(i);
			if (option != null && option.id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Entry point for lists built elsewhere; a null list is ignored and a null label becomes
	 * "Missing".
	 */
	public static void ensureMissingOption(List<Option> options, String selectedId, String missingLabel) {
		if (options == null) {
			return;
		}
		appendMissingOptionIfNeeded(options, selectedId, missingLabel == null ? "Missing" : missingLabel);
	}

	private static void appendUnitOptions(List<Option> out, List<UnitData> units) {
		List<UnitData> sorted = new ArrayList<>();
		if (units != null) {
			for (UnitData unit : units) {
				// Units with a null or blank id cannot be referenced and are skipped.
				if (unit != null && unit.id != null && !unit.id.isBlank()) {
					sorted.add(unit);
				}
			}
		}
		// Sorts by display name, falling back to id, ignoring case.
		sorted.sort((a, b) -> unitDisplaySortKey(a).compareToIgnoreCase(unitDisplaySortKey(b)));
		Set<String> seenIds = new LinkedHashSet<>();
		for (UnitData unit : sorted) {
			// Keeps only the first unit per id after sorting, so which duplicate survives depends
			// on display-name order.
			if (!seenIds.add(unit.id)) {
				continue;
			}
			out.add(new Option(unit.id, unitLabel(unit), unitCategory(unit), false));
		}
	}

	/**
	 * Adds nothing for a blank selection or an id already listed; otherwise the label is prefix
	 * plus id, such as "Missing unit: goblin".
	 */
	private static void appendMissingOptionIfNeeded(List<Option> out, String selectedId, String prefix) {
		String id = selectedId == null ? "" : selectedId.trim();
		if (id.isEmpty()) {
			return;
		}
		if (findOptionIndex(out, id) >= 0) {
			return;
		}
		String label = prefix + ": " + id;
		// For ids recognized as vanilla projectiles, compactVanillaId supplies the readable name
		// in the label.
		if (ProjectileReferenceUtil.isVanillaProjectileId(id)) {
			label = prefix + ": " + compactVanillaId(id);
		}
		out.add(new Option(id, label, CATEGORY_MISSING, true));
	}

	/**
	 * Adds the key at most once, and only if some option uses it exactly.
	 */
	private static void appendCategoryIfPresent(List<String> out, List<Option> options, String categoryKey) {
		for (Option option : options) {
			if (option != null && categoryKey.equals(option.categoryKey)) {
				out.add(categoryKey);
				return;
			}
		}
	}

	public static boolean isSpecialCategory(String categoryKey) {
		return CATEGORY_SELF.equals(categoryKey)
			|| CATEGORY_PRIMARY.equals(categoryKey)
			|| CATEGORY_NONE.equals(categoryKey)
			|| CATEGORY_VANILLA.equals(categoryKey)
			|| CATEGORY_MISSING.equals(categoryKey);
	}

	/**
	 * Adds every prefix of the path: "a/b/c" adds "a", "a/b" and "a/b/c", and blank segments are
	 * skipped, so "a//b" gives "a" and "a/b".
	 */
	private static void addCategoryPathAndParents(Set<String> out, String categoryKey) {
		if (categoryKey == null || categoryKey.isBlank()) {
			return;
		}
		String[] parts = categoryKey.split("/");
		StringBuilder current = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isBlank()) {
				continue;
			}
			if (current.length() > 0) {
				current.append('/');
			}
			current.append(part);
			out.add(current.toString());
		}
	}

	/**
	 * Uncategorized units show their id, for example "Goblin (goblin_1)"; categorized ones show
	 * the category, for example "Goblin [Undead/Boss]".
	 */
	private static String unitLabel(UnitData unit) {
		String display = unitDisplaySortKey(unit);
		String category = unitCategory(unit);
		if (category.isEmpty()) {
			return display + " (" + unit.id + ")";
		}
		return display + " [" + category + "]";
	}

	private static String unitDisplaySortKey(UnitData unit) {
		if (unit == null) {
			return "";
		}
		return unit.displayName != null && !unit.displayName.isBlank() ? unit.displayName : unit.id;
	}

	private static String unitCategory(UnitData unit) {
		return unit != null && unit.category != null ? unit.category.trim() : "";
	}

	private static String compactVanillaId(String id) {
		String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
		return switch (normalized) {
			case "vanilla:arrow" -> trOrEn("gui.mob_crafter.unitref.projectile.vanilla_arrow", "Vanilla: Arrow");
			case "vanilla:small_fireball" -> trOrEn("gui.mob_crafter.unitref.projectile.vanilla_small_fireball", "Vanilla: Flame (Small)");
			case "vanilla:fireball" -> trOrEn("gui.mob_crafter.unitref.projectile.vanilla_fireball", "Vanilla: Flame (Large)");
			// Other ids are returned trimmed and lower-cased.
			default -> normalized;
		};
	}

	/**
	 * A resolved string equal to the key is taken as having no translation, and the fallback is
	 * returned.
	 */
	private static String trOrEn(String key, String fallback) {
		Component translated = Component.m_237115_(key);
		String resolved = translated.getString();
		return resolved != null && !resolved.equals(key) ? resolved : fallback;
	}
}
