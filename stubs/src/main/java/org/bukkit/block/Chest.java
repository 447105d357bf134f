// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends Container {
	public Chest(Block block) { super(block); }

	/** The 54-slot inventory when this chest and a neighbour form a double chest, else its own. */
	@Override
	public Inventory getInventory() {
		Inventory d = block.getWorld().doubleChestInventory(block);
		return d != null ? d : getBlockInventory();
	}
}
