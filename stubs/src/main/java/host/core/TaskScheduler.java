// Stand-in for the Bukkit server's scheduler (behind org.bukkit.scheduler.BukkitScheduler): in-memory, for the host in stubs/.
package host.core;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

/** Sync tasks wait for heartbeat(), which the server's tick() calls; a task scheduled during a tick runs on a later tick. */
public class TaskScheduler implements BukkitScheduler {
	private final AtomicInteger ids = new AtomicInteger(1), asyncRunning = new AtomicInteger();
	private final List<Task> pending = new ArrayList<>();
	private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id));
	private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Scheduler async worker");
		t.setDaemon(true);
		return t;
	});
	private volatile long currentTick;

	private final class Task implements BukkitTask, Runnable {
		final int id = ids.getAndIncrement();
		final Plugin plugin;
		final Runnable body;
		final boolean sync;
		final long period;
		long nextRun;
		volatile boolean cancelled;

		Task(Plugin plugin, Runnable body, boolean sync, long period) { this.plugin = plugin; this.body = body; this.sync = sync; this.period = period; }

		public int getTaskId() { return id; }
		public boolean isCancelled() { return cancelled; }
		public void cancel() { cancelled = true; tasks.remove(id); }

		public void run() {
			try {
				body.run();
			} catch (Throwable t) {
				plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", t);
			} finally {
				if (!sync) asyncRunning.decrementAndGet();
			}
		}
	}

	@Override
	public BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
		if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
		if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
		Task t = new Task(plugin, body, sync, period);
		tasks.put(t.id, t);
		// An async task with no delay and no repeat goes straight to a pool thread here, while the
		// CraftBukkit scheduler queues it like any other task until the next tick.
		if (!sync && delay <= 0 && period < 0) {
			start(t);
			return t;
		}
		t.nextRun = currentTick + Math.max(0, delay);
		synchronized (pending) { pending.add(t); }
		return t;
	}

	private void start(Task t) {
		if (t.sync) {
			t.run();
		} else {
			asyncRunning.incrementAndGet();
			pool.execute(t);
		}
	}

	/** Not Bukkit: one tick on the calling (main) thread. */
	public void heartbeat() {
		currentTick++;
		synchronized (pending) {
			queue.addAll(pending);
			pending.clear();
		}
		List<Task> again = new ArrayList<>();
		while (!queue.isEmpty() && queue.peek().nextRun <= currentTick) {
			Task t = queue.poll();
			if (t.cancelled) continue;
			start(t);
			// A period of 0 runs the task once here, while the CraftBukkit scheduler treats a
			// period of 0 as 1 and repeats the task every tick.
			if (t.period > 0 && !t.cancelled) {
				t.nextRun = currentTick + t.period;
				again.add(t);
			} else {
				tasks.remove(t.id);
			}
		}
		queue.addAll(again);
	}

	public long getCurrentTick() { return currentTick; }

	/** Not Bukkit: waits until no async task runs; false on timeout. */
	public boolean awaitAsync(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (asyncRunning.get() > 0) {
			if (System.currentTimeMillis() > end) return false;
			try { Thread.sleep(2); } catch (InterruptedException e) { return false; }
		}
		return true;
	}

	@Override public void cancelTask(int taskId) { Task t = tasks.get(taskId); if (t != null) t.cancel(); }
	@Override public void cancelTasks(Plugin plugin) { tasks.values().stream().filter(t -> t.plugin == plugin).toList().forEach(Task::cancel); }

	public void shutdown() { pool.shutdownNow(); }
}
