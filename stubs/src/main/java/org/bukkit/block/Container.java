// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.block;

import org.bukkit.inventory.*;

/** Container (with Nameable): the inventory is the block's live one; the custom name is written by update(). */
public class Container extends BlockState implements InventoryHolder {
	private String customName;

	public Container(Block block) {
		super(block);
		customName = block.getWorld().cell(block.getX(), block.getY(), block.getZ()).customName;
	}

	@Override public Inventory getInventory() { return getBlockInventory(); }
	public Inventory getBlockInventory() { return block.getWorld().cell(getX(), getY(), getZ()).inventory; }
	public String getCustomName() { return customName; }
	public void setCustomName(String name) { customName = name; }

	@Override
	public boolean update(boolean force, boolean applyPhysics) {
		if (!super.update(force, applyPhysics)) return false;
		block.getWorld().cell(getX(), getY(), getZ()).customName = customName;
		return true;
	}
}
