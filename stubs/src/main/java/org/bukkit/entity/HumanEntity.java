// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;

public class HumanEntity extends Entity implements InventoryHolder {
	protected final String name;
	private final PlayerInventory inventory = new PlayerInventory(this);
	private final InventoryView craftingView;
	private InventoryView view;
	private ItemStack cursor;
	/**
	 * Fixed at survival with no setter, unlike Bukkit's player, whose game mode can be changed.
	 */
	private final GameMode gameMode = GameMode.SURVIVAL;

	public HumanEntity(String name, Location location) {
		super(location);
		this.name = name;
		craftingView = new InventoryView(new Inventory(this, InventoryType.CRAFTING, 5, "Crafting", null), this);
	}

	@Override public String getName() { return name; }
	@Override public PlayerInventory getInventory() { return inventory; }
	public GameMode getGameMode() { return gameMode; }
	public InventoryView getOpenInventory() { return view != null ? view : craftingView; }
	public ItemStack getItemOnCursor() { return cursor != null && !cursor.isEmpty() ? cursor : new ItemStack(Material.AIR, 0); }
	public void setItemOnCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item.clone(); }

	/** Closes the open view first; null when an InventoryOpenEvent handler cancels. */
	public InventoryView openInventory(Inventory inv) { return openInventory(new InventoryView(inv, this)); }

	public InventoryView openInventory(InventoryView v) {
		closeInventory();
		if (!new InventoryOpenEvent(v).callEvent()) return null;
		view = v;
		v.getTopInventory().getViewers().add(this);
		return v;
	}

	public void closeInventory() {
		InventoryView v = view;
		if (v == null) return;
		view = null;
		Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(v));
		v.getTopInventory().getViewers().remove(this);
		if (cursor != null && !cursor.isEmpty()) {
			ItemStack c = cursor;
			cursor = null;
			for (ItemStack rest : inventory.addItem(c).values()) getWorld().dropItemNaturally(getLocation(), rest);
		}
	}
}
