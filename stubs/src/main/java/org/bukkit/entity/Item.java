// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
	private final ItemStack stack;

	public Item(Location location, ItemStack stack) {
		super(location);
		this.stack = stack.clone();
	}

	@Override public EntityType getType() { return EntityType.ITEM; }
	public ItemStack getItemStack() { return stack; }
}
