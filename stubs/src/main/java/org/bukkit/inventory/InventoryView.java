// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** A player's open view: raw slots are the top inventory's, then storage 9-35, then the hotbar 0-8 (the crafting view adds armor at 5-8 and the off hand at 45). */
public class InventoryView {
	public static final int OUTSIDE = -999;
	private final Inventory top, bottom;
	private final HumanEntity player;
	private String title;

	public InventoryView(Inventory top, HumanEntity player) {
		this.top = top; this.bottom = player.getInventory(); this.player = player; this.title = top.title();
	}

	public Inventory getTopInventory() { return top; }
	public HumanEntity getPlayer() { return player; }
	public InventoryType getType() { return top.getType(); }
	public String getTitle() { return title; }
	public ItemStack getCursor() { return player.getItemOnCursor(); }
	public void close() { player.closeInventory(); }

	private boolean crafting() { return top.getType() == InventoryType.CRAFTING; }
	private int topRaw() { return crafting() ? 9 : top.getSize(); }
	public int countSlots() { return topRaw() + 36 + (crafting() ? 1 : 0); }

	public Inventory getInventory(int raw) {
		// Any raw slot outside 0 to countSlots() - 1 gives null here; Bukkit gives null only for
		// OUTSIDE and -1 and throws for other out-of-range slots.
		if (raw < 0 || raw >= countSlots()) return null;
		return raw < top.getSize() ? top : bottom;
	}

	public int convertSlot(int raw) {
		if (raw < top.getSize()) return raw;
		if (raw < topRaw()) return 39 - (raw - 5);
		int s = raw - topRaw();
		return s < 27 ? s + 9 : s < 36 ? s - 27 : 40;
	}

	public ItemStack getItem(int raw) {
		Inventory inv = getInventory(raw);
		return inv == null ? null : inv.getItem(convertSlot(raw));
	}

	public void setItem(int raw, ItemStack item) {
		Inventory inv = getInventory(raw);
		if (inv != null) inv.setItem(convertSlot(raw), item);
		else if (item != null && player.getWorld() != null) player.getWorld().dropItemNaturally(player.getLocation(), item);
	}
}
