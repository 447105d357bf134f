// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
	private final boolean async;

	public Event() { this(false); }
	public Event(boolean isAsync) { this.async = isAsync; }

	public String getEventName() { return getClass().getSimpleName(); }
	public final boolean isAsynchronous() { return async; }
	public abstract HandlerList getHandlers();

	/** Fires this event; true when it was not cancelled. */
	public boolean callEvent() {
		Bukkit.getPluginManager().callEvent(this);
		return !(this instanceof Cancellable c) || !c.isCancelled();
	}

	public enum Result { DENY, DEFAULT, ALLOW }
}
