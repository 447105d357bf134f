// Stand-in for this NBT-API type (data on the Bukkit stand-in items and blocks).
package me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.iface;

import java.util.Set;

public interface ReadableItemNBT {
	boolean hasTag(String key);
	String getString(String key);
	Integer getInteger(String key);
	Boolean getBoolean(String key);
	ReadableItemNBT getCompound(String name);
	Set<String> getKeys();
}
