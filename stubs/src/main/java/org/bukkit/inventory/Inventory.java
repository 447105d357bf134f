// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
	private final ItemStack[] items;
	private final InventoryType type;
	private final InventoryHolder holder;
	private final String title;
	/** Not Bukkit: the block whose inventory this is (holder, location and title come from it). */
	protected final Block block;
	private final List<HumanEntity> viewers = new ArrayList<>();
	/**
	 * Always 64, because this stub has no setMaxStackSize, unlike Bukkit.
	 */
	private int maxStack = 64;

	public Inventory(InventoryHolder holder, InventoryType type, int size, String title, Block block) {
		if (size < 0 || size > 54 || (type == InventoryType.CHEST && size % 9 != 0))
			throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
		this.items = new ItemStack[size];
		this.holder = holder; this.type = type; this.title = title; this.block = block;
	}

	protected ItemStack get0(int i) { return items[i]; }
	protected void set0(int i, ItemStack s) { items[i] = s; }
	protected int storageSize() { return getSize(); }

	public int getSize() { return items.length; }
	public int getMaxStackSize() { return maxStack; }
	public InventoryType getType() { return type; }
	public List<HumanEntity> getViewers() { return viewers; }

	/** Not Bukkit: the title a view of this inventory shows. */
	public String title() {
		if (block == null) return title != null ? title : type.getDefaultTitle();
		String n = block.getWorld().cell(block.getX(), block.getY(), block.getZ()).customName;
		return n != null ? n : type.getDefaultTitle();
	}

	public InventoryHolder getHolder() {
		return block != null && block.getState() instanceof InventoryHolder h ? h : holder;
	}

	public Location getLocation() {
		if (block != null) return block.getLocation();
		return holder instanceof HumanEntity e ? e.getLocation() : null;
	}

	public ItemStack getItem(int index) {
		ItemStack s = get0(index);
		if (s != null && s.isEmpty()) set0(index, s = null);
		return s;
	}

	public void setItem(int index, ItemStack item) { set0(index, item == null || item.isEmpty() ? null : item.clone()); }

	public ItemStack[] getContents() {
		ItemStack[] out = new ItemStack[getSize()];
		for (int i = 0; i < out.length; i++) out[i] = getItem(i);
		return out;
	}

	public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
		HashMap<Integer, ItemStack> leftover = new HashMap<>();
		for (int i = 0; i < stacks.length; i++) {
			// A null element fails here with a NullPointerException on the next line; Bukkit
			// rejects it first with an IllegalArgumentException.
			ItemStack item = stacks[i];
			int max = Math.min(item.getMaxStackSize(), maxStack);
			while (true) {
				int partial = firstPartial(item, max);
				if (partial == -1) {
					int free = firstEmpty();
					if (free == -1) { leftover.put(i, item); break; }
					if (item.getAmount() > max) {
						ItemStack part = item.clone();
						part.setAmount(max);
						setItem(free, part);
						item.setAmount(item.getAmount() - max);
					} else {
						setItem(free, item);
						break;
					}
				} else {
					ItemStack p = getItem(partial);
					int sum = item.getAmount() + p.getAmount();
					if (sum <= max) { p.setAmount(sum); break; }
					p.setAmount(max);
					item.setAmount(sum - max);
				}
			}
		}
		return leftover;
	}

	private int firstPartial(ItemStack item, int max) {
		for (int i = 0; i < storageSize(); i++) {
			ItemStack s = getItem(i);
			if (s != null && s.getAmount() < max && s.isSimilar(item)) return i;
		}
		return -1;
	}

	public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
		HashMap<Integer, ItemStack> leftover = new HashMap<>();
		for (int i = 0; i < stacks.length; i++) {
			ItemStack item = stacks[i];
			int toDelete = item.getAmount();
			while (toDelete > 0) {
				int first = first(item, false);
				if (first == -1) { item.setAmount(toDelete); leftover.put(i, item); break; }
				ItemStack s = getItem(first);
				if (s.getAmount() <= toDelete) { toDelete -= s.getAmount(); clear(first); }
				else { s.setAmount(s.getAmount() - toDelete); toDelete = 0; }
			}
		}
		return leftover;
	}

	private int first(ItemStack item, boolean withAmount) {
		if (item == null) return -1;
		for (int i = 0; i < storageSize(); i++) {
			ItemStack s = getItem(i);
			if (s != null && (withAmount ? item.equals(s) : item.isSimilar(s))) return i;
		}
		return -1;
	}

	public int firstEmpty() {
		for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
		return -1;
	}

	public boolean contains(Material m) {
		for (int i = 0; i < storageSize(); i++) if (getItem(i) != null && getItem(i).getType() == m) return true;
		return false;
	}

	public void clear(int index) { set0(index, null); }
	public void clear() { for (int i = 0; i < getSize(); i++) clear(i); }

	public boolean isEmpty() {
		for (int i = 0; i < getSize(); i++) if (getItem(i) != null) return false;
		return true;
	}

}
