// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.inventory;

import java.util.*;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.*;

public class InventoryDragEvent extends InventoryInteractEvent {
	private static final HandlerList handlers = new HandlerList();
	@Override public HandlerList getHandlers() { return handlers; }
	public static HandlerList getHandlerList() { return handlers; }
	private final boolean rightClick;
	private final Map<Integer, ItemStack> addedItems;
	private final ItemStack newCursor;

	public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
		super(what);
		// The oldCursor argument is dropped here; Bukkit keeps it for getOldCursor.
		this.newCursor = newCursor; this.rightClick = right; this.addedItems = slots;
	}

	public Set<Integer> getRawSlots() { return addedItems.keySet(); }
	public ItemStack getCursor() { return newCursor; }
	public boolean isRightClick() { return rightClick; }
}
