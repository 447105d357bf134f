// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.*;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	private boolean cancel;
	@Override public boolean isCancelled() { return cancel; }
	@Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
	/**
	 * This stub has no getCause, getDamage or setDamage, unlike Bukkit, so listeners can't read or
	 * change these.
	 */
	private final DamageCause cause;
	private double damage;

	public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
		super(damagee);
		this.cause = cause;
		this.damage = damage;
	}

	public enum DamageCause { CONTACT, ENTITY_ATTACK, PROJECTILE, FIRE, LAVA, BLOCK_EXPLOSION, ENTITY_EXPLOSION, FALL, VOID, CUSTOM }
}
