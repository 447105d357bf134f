// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
	public static final String MINECRAFT = "minecraft";
	private final String namespace, key;

	public NamespacedKey(String namespace, String key) {
		if (!namespace.matches("[a-z0-9._-]+")) throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
		if (!key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
		this.namespace = namespace;
		this.key = key;
	}

	public NamespacedKey(Plugin plugin, String key) {
		this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
	}

	public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

	public static NamespacedKey fromString(String s) {
		// Null or empty input gives null here, where Bukkit throws IllegalArgumentException.
		if (s == null || s.isEmpty()) return null;
		String[] p = s.split(":", -1);
		try {
			return p.length == 1 ? minecraft(p[0]) : p.length == 2 ? new NamespacedKey(p[0].isEmpty() ? MINECRAFT : p[0], p[1]) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String getKey() { return key; }

	@Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
	@Override public int hashCode() { return namespace.hashCode() * 47 + key.hashCode(); }
	@Override public String toString() { return namespace + ":" + key; }
}
