// Stand-in for this NBT-API type (data on the Bukkit stand-in items and blocks).
package me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.iface;

public interface ReadWriteItemNBT extends ReadableItemNBT {
	void setString(String key, String value);
	void setInteger(String key, Integer value);
	void setBoolean(String key, Boolean value);
	void removeKey(String key);
	ReadWriteItemNBT getOrCreateCompound(String name);
}
