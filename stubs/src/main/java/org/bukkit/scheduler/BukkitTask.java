// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.scheduler;

public interface BukkitTask {
	int getTaskId();
	boolean isCancelled();
	void cancel();
}
