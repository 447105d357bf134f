// Stand-in for this NBT-API type (data on the Bukkit stand-in items and blocks).
package me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi;

import org.bukkit.inventory.ItemStack;

/** new NBTItem(item) works on a copy (changes reach a stack only through getItem()); with directApply the given stack changes. */
public class NBTItem extends NBTCompound {
	private final ItemStack item;

	public NBTItem(ItemStack item) { this(item, false); }

	public NBTItem(ItemStack item, boolean directApply) {
		super(null);
		if (item == null || item.getType().isAir()) throw new NullPointerException("ItemStack can't be null/air!");
		this.item = directApply ? item : item.clone();
		data = this.item.liveMeta().nbt();
	}

	public ItemStack getItem() { return item.clone(); }
}
