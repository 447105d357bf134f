// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements ConfigurationSerializable, Cloneable {
	private Material type;
	private int amount;
	private ItemMeta meta;

	public ItemStack(Material type) { this(type, 1); }

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public ItemStack(ItemStack stack) {
		this(stack.type, stack.amount);
		if (stack.meta != null) meta = stack.meta.clone();
	}

	public Material getType() { return type; }
	public void setType(Material type) { this.type = type; }
	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }
	public int getMaxStackSize() { return type.getMaxStackSize(); }
	public boolean isEmpty() { return type.isAir() || amount <= 0; }
	public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
	public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }

	/**
	 * Always returns true here, even for air; Bukkit returns false when the meta cannot be applied
	 * to the item's material.
	 */
	public boolean setItemMeta(ItemMeta itemMeta) {
		meta = itemMeta == null ? null : itemMeta.clone();
		return true;
	}

	/** Not Bukkit: this stack's own meta (made when missing), for the NBT-API stand-in. */
	public ItemMeta liveMeta() {
		if (meta == null) meta = new ItemMeta();
		return meta;
	}

	public void addUnsafeEnchantment(Enchantment e, int level) { liveMeta().addEnchant(e, level, true); }

	public boolean isSimilar(ItemStack stack) {
		if (stack == null) return false;
		if (stack == this) return true;
		return type == stack.type && Objects.equals(metaOrNull(), stack.metaOrNull());
	}

	private ItemMeta metaOrNull() { return hasItemMeta() ? meta : null; }

	@Override
	public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

	@Override
	public int hashCode() { return Objects.hash(type, amount, metaOrNull()); }

	@Override
	public ItemStack clone() { return new ItemStack(this); }

	@Override
	public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.serialize() : "") + "}"; }

	@Override
	public Map<String, Object> serialize() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", type.name());
		if (amount != 1) m.put("amount", amount);
		if (hasItemMeta()) m.put("meta", meta.clone());
		return m;
	}

	public static ItemStack deserialize(Map<String, Object> args) {
		Material mat = Material.getMaterial(String.valueOf(args.get("type")));
		ItemStack s = new ItemStack(mat == null ? Material.AIR : mat, args.get("amount") instanceof Number n ? n.intValue() : 1);
		if (args.get("meta") instanceof ItemMeta m) s.setItemMeta(m);
		return s;
	}
}
