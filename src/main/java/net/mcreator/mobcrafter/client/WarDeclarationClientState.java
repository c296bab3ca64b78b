package net.mcreator.mobcrafter.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Client-side cache of the enemies currently declared war on.
 *
 * The version counter increments on every update.
 */
public final class WarDeclarationClientState {
	private WarDeclarationClientState() {
	}

	/**
	 * Increments on every setDeclared call, even when the contents are unchanged. Readers compare
	 * it to notice a refresh.
	 */
	public static int version = 0;
	private static final Set<UUID> declared = new HashSet<>();

	/**
	 * Read-only view of the live set. It reflects later updates.
	 */
	public static Set<UUID> getDeclared() {
		return Collections.unmodifiableSet(declared);
	}

	public static boolean isDeclared(UUID enemy) {
		return enemy != null && declared.contains(enemy);
	}

	/**
	 * Replaces the whole set. Null leaves it empty.
	 */
	public static void setDeclared(Set<UUID> enemies) {
		declared.clear();
		if (enemies != null)
			declared.addAll(enemies);
		version++;
	}
}
