// Stand-in for Minecraft (host, not rebuilt): a namespaced id, "minecraft" when none is given.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
	private final String namespace;
	private final String path;

	public ResourceLocation(String namespace, String path) {
		if (!valid(namespace, "[a-z0-9_.-]+") || !valid(path, "[a-z0-9_./-]+"))
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
		this.namespace = namespace;
		this.path = path;
	}

	public ResourceLocation(String id) {
		// An id that starts with a colon keeps an empty namespace here and throws, where Minecraft
		// reads it as the minecraft namespace.
		this(id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft", id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
	}

	private static boolean valid(String s, String pattern) {
		return s != null && (s.isEmpty() ? pattern.contains("/") : s.matches(pattern));
	}

	/** tryParse: null when the id is malformed. */
	public static ResourceLocation m_135820_(String id) {
		try {
			return new ResourceLocation(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public String m_135827_() {
		return namespace;
	}

	public String m_135815_() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(ResourceLocation o) {
		int c = path.compareTo(o.path);
		return c != 0 ? c : namespace.compareTo(o.namespace);
	}
}
