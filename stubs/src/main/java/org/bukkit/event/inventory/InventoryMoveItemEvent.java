// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.inventory;

import org.bukkit.event.*;
import org.bukkit.inventory.*;

public class InventoryMoveItemEvent extends Event implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	private boolean cancel;
	@Override public boolean isCancelled() { return cancel; }
	@Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
	private final Inventory sourceInventory, destinationInventory;
	private ItemStack itemStack;
	/**
	 * Never read here; Bukkit uses it in getInitiator to return the source or destination.
	 */
	private final boolean didSourceInitiate;

	public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory, boolean didSourceInitiate) {
		this.sourceInventory = sourceInventory; this.itemStack = itemStack;
		this.destinationInventory = destinationInventory; this.didSourceInitiate = didSourceInitiate;
	}

	public Inventory getSource() { return sourceInventory; }
	public ItemStack getItem() { return itemStack.clone(); }
	public void setItem(ItemStack itemStack) { this.itemStack = itemStack.clone(); }
	public Inventory getDestination() { return destinationInventory; }
}
