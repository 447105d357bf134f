// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Hanging {
	private ItemStack item;
	private Rotation rotation = Rotation.NONE;
	private boolean visible = true, fixed;
	private float dropChance = 1f;

	public ItemFrame(Location location) { super(location); }

	@Override public EntityType getType() { return EntityType.ITEM_FRAME; }
	public ItemStack getItem() { return item == null ? new ItemStack(Material.AIR) : item.clone(); }
	public void setItem(ItemStack item) { setItem(item, true); }
	public void setItem(ItemStack item, boolean playSound) { this.item = item == null || item.isEmpty() ? null : item.clone(); }
	public Rotation getRotation() { return rotation; }
	public void setRotation(Rotation rotation) { this.rotation = rotation; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isVisible() { return visible; }
	public boolean isFixed() { return fixed; }
	public void setFixed(boolean fixed) { this.fixed = fixed; }
	public float getItemDropChance() { return dropChance; }
	/**
	 * Stores any float; Bukkit rejects a chance outside 0 to 1.
	 */
	public void setItemDropChance(float chance) { dropChance = chance; }
}
