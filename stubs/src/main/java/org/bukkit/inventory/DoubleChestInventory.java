// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.block.DoubleChest;
import org.bukkit.event.inventory.InventoryType;

public class DoubleChestInventory extends Inventory {
	private final Inventory left, right;

	public DoubleChestInventory(Inventory left, Inventory right) {
		super(null, InventoryType.CHEST, 0, null, null);
		this.left = left; this.right = right;
	}

	public Inventory getLeftSide() { return left; }
	public Inventory getRightSide() { return right; }
	@Override public int getSize() { return 54; }
	@Override protected ItemStack get0(int i) { return i < 27 ? left.get0(i) : right.get0(i - 27); }
	@Override protected void set0(int i, ItemStack s) { if (i < 27) left.set0(i, s); else right.set0(i - 27, s); }
	@Override public DoubleChest getHolder() { return new DoubleChest(this); }
	@Override public Location getLocation() { return left.getLocation().add(right.getLocation()).multiply(0.5); }

	@Override
	public String title() {
		String l = left.title(), r = right.title(), def = InventoryType.CHEST.getDefaultTitle();
		return !l.equals(def) ? l : !r.equals(def) ? r : "Large Chest";
	}
}
