// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
	int getTaskId();
	Plugin getOwner();
	boolean isSync();
	boolean isCancelled();
	void cancel();
}
