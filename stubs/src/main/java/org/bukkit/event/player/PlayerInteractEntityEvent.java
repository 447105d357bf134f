// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.player;

import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	private boolean cancel;
	@Override public boolean isCancelled() { return cancel; }
	@Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
	protected Entity clickedEntity;
	private final EquipmentSlot hand;

	public PlayerInteractEntityEvent(Player who, Entity clickedEntity) { this(who, clickedEntity, EquipmentSlot.HAND); }

	public PlayerInteractEntityEvent(Player who, Entity clickedEntity, EquipmentSlot hand) {
		super(who);
		this.clickedEntity = clickedEntity;
		this.hand = hand;
	}

	public Entity getRightClicked() { return clickedEntity; }
	public EquipmentSlot getHand() { return hand; }
}
