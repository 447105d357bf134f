// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.inventory.*;

public class DoubleChest implements InventoryHolder {
	private final DoubleChestInventory inventory;

	public DoubleChest(DoubleChestInventory inventory) { this.inventory = inventory; }

	@Override public Inventory getInventory() { return inventory; }
	public InventoryHolder getLeftSide() { return inventory.getLeftSide().getHolder(); }
	public InventoryHolder getRightSide() { return inventory.getRightSide().getHolder(); }
	public Location getLocation() { return inventory.getLocation(); }
	public World getWorld() { return getLocation().getWorld(); }
	public double getX() { return getLocation().getX(); }
	public double getY() { return getLocation().getY(); }
	public double getZ() { return getLocation().getZ(); }
}
