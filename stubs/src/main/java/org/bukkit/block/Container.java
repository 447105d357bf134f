// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.block;

import org.bukkit.inventory.*;

/**
 * Container (with Nameable): the inventory is the block's live one; as on a server, update() writes the custom name
 * and the block's own contents as they were when this state was taken.
 */
public class Container extends BlockState implements InventoryHolder {
	private String customName;
	private final ItemStack[] snapshot;

	public Container(Block block) {
		super(block);
		customName = block.getWorld().cell(block.getX(), block.getY(), block.getZ()).customName;
		snapshot = getBlockInventory().getContents();
		for (int i = 0; i < snapshot.length; i++) if (snapshot[i] != null) snapshot[i] = snapshot[i].clone();
	}

	@Override public Inventory getInventory() { return getBlockInventory(); }
	public Inventory getBlockInventory() { return block.getWorld().cell(getX(), getY(), getZ()).inventory; }
	public String getCustomName() { return customName; }
	public void setCustomName(String name) { customName = name; }

	@Override
	public boolean update(boolean force, boolean applyPhysics) {
		if (!super.update(force, applyPhysics)) return false;
		block.getWorld().cell(getX(), getY(), getZ()).customName = customName;
		for (int i = 0; i < snapshot.length; i++) getBlockInventory().setItem(i, snapshot[i]);
		return true;
	}
}
