// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Slots 0-8 hotbar, 9-35 storage, 36-39 boots..helmet, 40 off hand. */
public class PlayerInventory extends Inventory {
	private final HumanEntity owner;
	private int held;

	public PlayerInventory(HumanEntity owner) {
		super(owner, InventoryType.PLAYER, 41, "Player", null);
		this.owner = owner;
	}

	@Override protected int storageSize() { return 36; }
	@Override public HumanEntity getHolder() { return owner; }
	public int getHeldItemSlot() { return held; }

	public void setHeldItemSlot(int slot) {
		if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
		held = slot;
	}

	private ItemStack orAir(ItemStack s) { return s != null ? s : new ItemStack(Material.AIR, 0); }
	public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
	public void setItemInMainHand(ItemStack item) { setItem(held, item); }

	private int slotOf(EquipmentSlot s) {
		return switch (s) { case HAND -> held; case OFF_HAND -> 40; case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39; };
	}

	public ItemStack getItem(EquipmentSlot slot) { return orAir(getItem(slotOf(slot))); }
	public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slotOf(slot), item); }
}
