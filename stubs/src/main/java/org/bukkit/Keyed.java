// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

public interface Keyed {
	NamespacedKey getKey();
}
