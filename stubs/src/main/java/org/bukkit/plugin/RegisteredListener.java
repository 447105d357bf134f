// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.plugin;

import java.lang.reflect.*;
import org.bukkit.event.*;

public class RegisteredListener {
	private final Listener listener;
	private final EventPriority priority;
	private final Plugin plugin;
	private final boolean ignoreCancelled;
	private final Method method;
	private final Class<?> eventClass;

	/** Not Bukkit's form: a handler method (any visibility) for events of eventClass and its subclasses. */
	public RegisteredListener(Listener listener, Method method, Class<?> eventClass, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
		this.listener = listener; this.method = method; this.eventClass = eventClass;
		this.priority = priority; this.plugin = plugin; this.ignoreCancelled = ignoreCancelled;
		method.setAccessible(true);
	}

	public Plugin getPlugin() { return plugin; }
	public EventPriority getPriority() { return priority; }

	public void callEvent(Event event) throws InvocationTargetException, IllegalAccessException {
		if (!eventClass.isInstance(event) || ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
		method.invoke(listener, event);
	}
}
