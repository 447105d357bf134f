// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event;

public interface Cancellable {
	boolean isCancelled();
	void setCancelled(boolean cancel);
}
