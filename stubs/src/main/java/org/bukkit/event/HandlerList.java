// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.*;

public class HandlerList {
	private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
	private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

	public HandlerList() { ALL.add(this); }

	/**
	 * Accepts duplicates; Bukkit throws IllegalStateException when this listener is already
	 * registered.
	 */
	public void register(RegisteredListener l) { handlers.add(l); }
	public void unregister(Plugin p) { handlers.removeIf(l -> l.getPlugin() == p); }

	public RegisteredListener[] getRegisteredListeners() {
		return handlers.stream().sorted(Comparator.comparing(RegisteredListener::getPriority)).toArray(RegisteredListener[]::new);
	}

	public static void unregisterAll(Plugin p) { for (HandlerList h : ALL) h.unregister(p); }
}
