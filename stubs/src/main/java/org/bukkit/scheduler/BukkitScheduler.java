// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays and periods are in ticks; sync tasks run in Server.tick() on the main thread, async ones on pool threads. */
public interface BukkitScheduler {
	/** Not Bukkit: the one entry point the others use (period -1: once). */
	BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean sync);

	void cancelTask(int taskId);
	void cancelTasks(Plugin plugin);

	default BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, r, 0, -1, true); }
	default BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, r, delay, -1, true); }
	default BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, delay, Math.max(1, period), true); }
	default BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return schedule(p, r, 0, -1, false); }
	default int scheduleSyncDelayedTask(Plugin p, Runnable r, long delay) { return runTaskLater(p, r, delay).getTaskId(); }
	default int scheduleSyncDelayedTask(Plugin p, Runnable r) { return runTask(p, r).getTaskId(); }
}
