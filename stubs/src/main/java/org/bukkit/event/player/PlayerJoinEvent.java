// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	/**
	 * Read-only here; Bukkit also has setJoinMessage.
	 */
	private String message;

	public PlayerJoinEvent(Player who, String message) {
		super(who);
		this.message = message;
	}

	public String getJoinMessage() { return message; }
}
