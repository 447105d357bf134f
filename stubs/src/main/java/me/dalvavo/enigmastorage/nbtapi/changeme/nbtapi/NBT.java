// Stand-in for this NBT-API type (data on the Bukkit stand-in items and blocks).
package me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi;

import java.util.LinkedHashMap;
import java.util.function.*;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.iface.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Only the item forms of get and modify exist here; NBT-API's NBT also reads and modifies entities
 * and block states.
 */
public final class NBT {
	private NBT() { }

	public static <T> T get(ItemStack item, Function<ReadableItemNBT, T> getter) {
		ItemMeta meta = item.getItemMeta();
		return getter.apply(new NBTCompound(meta == null ? new LinkedHashMap<>() : meta.nbt()));
	}

	public static void modify(ItemStack item, Consumer<ReadWriteItemNBT> modifier) {
		modifier.accept(new NBTItem(item, true));
	}
}
