// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.*;

public class HangingBreakEvent extends HangingEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	private boolean cancel;
	@Override public boolean isCancelled() { return cancel; }
	@Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
	/**
	 * Never read here; Bukkit exposes it through getCause.
	 */
	private final RemoveCause cause;

	public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
		super(hanging);
		this.cause = cause;
	}

	public enum RemoveCause { ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT }
}
