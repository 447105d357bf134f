// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit's class, this stub lacks getTaskId and the delayed and repeating asynchronous run
 * methods.
 */
public abstract class BukkitRunnable implements Runnable {
	private BukkitTask task;

	public synchronized boolean isCancelled() { check(true); return task.isCancelled(); }
	public synchronized void cancel() { check(true); task.cancel(); }

	private void check(boolean scheduled) {
		if (scheduled && task == null) throw new IllegalStateException("Not scheduled yet");
		if (!scheduled && task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
	}

	private synchronized BukkitTask setup(Plugin p, long delay, long period, boolean sync) {
		check(false);
		return task = Bukkit.getScheduler().schedule(p, this, delay, period, sync);
	}

	public BukkitTask runTask(Plugin p) { return setup(p, 0, -1, true); }
	public BukkitTask runTaskLater(Plugin p, long delay) { return setup(p, delay, -1, true); }
	public BukkitTask runTaskTimer(Plugin p, long delay, long period) { return setup(p, delay, Math.max(1, period), true); }
	public BukkitTask runTaskAsynchronously(Plugin p) { return setup(p, 0, -1, false); }
}
