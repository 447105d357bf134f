// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.hanging;

import org.bukkit.entity.*;

public class HangingBreakByEntityEvent extends HangingBreakEvent {
	private final Entity remover;

	public HangingBreakByEntityEvent(Hanging hanging, Entity remover) { this(hanging, remover, RemoveCause.ENTITY); }

	public HangingBreakByEntityEvent(Hanging hanging, Entity remover, RemoveCause cause) {
		super(hanging, cause);
		this.remover = remover;
	}

	public Entity getRemover() { return remover; }
}
