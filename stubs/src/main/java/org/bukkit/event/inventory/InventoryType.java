// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.event.inventory;

public enum InventoryType {
	CHEST(27, "Chest"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), FURNACE(3, "Furnace"), WORKBENCH(10, "Crafting"),
	CRAFTING(5, "Crafting"), ENCHANTING(2, "Enchanting"), PLAYER(41, "Player"), CREATIVE(9, "Creative"), ENDER_CHEST(27, "Ender Chest"),
	ANVIL(3, "Repairing"), HOPPER(5, "Item Hopper"), SHULKER_BOX(27, "Shulker Box"), BARREL(27, "Barrel");

	private final int size;
	private final String title;

	InventoryType(int size, String title) { this.size = size; this.title = title; }

	public int getDefaultSize() { return size; }
	public String getDefaultTitle() { return title; }

	public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }
}
