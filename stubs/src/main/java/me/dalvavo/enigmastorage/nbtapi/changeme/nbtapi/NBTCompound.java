// Stand-in for this NBT-API type (data on the Bukkit stand-in items and blocks).
package me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi;

import java.util.*;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.iface.ReadWriteItemNBT;

/** A live view of a tag map. As in NBT, booleans are bytes; missing values read as "", 0 or false; numbers read across types. */
public class NBTCompound implements ReadWriteItemNBT {
	protected Map<String, Object> data;

	protected NBTCompound(Map<String, Object> data) { this.data = data; }

	private Number num(String key) { return data.get(key) instanceof Number n ? n : 0; }
	private void put(String key, Object v) { if (v == null) data.remove(key); else data.put(key, v); }

	@Override public boolean hasTag(String key) { return data.containsKey(key); }
	@Override public String getString(String key) { return data.get(key) instanceof String s ? s : ""; }
	@Override public Integer getInteger(String key) { return num(key).intValue(); }
	@Override public Boolean getBoolean(String key) { return num(key).byteValue() != 0; }
	@Override public void setString(String key, String value) { put(key, value); }
	@Override public void setInteger(String key, Integer value) { put(key, value); }
	@Override public void setBoolean(String key, Boolean value) { put(key, value == null ? null : (byte) (value ? 1 : 0)); }
	@Override public void removeKey(String key) { data.remove(key); }
	@Override public Set<String> getKeys() { return new LinkedHashSet<>(data.keySet()); }

	@SuppressWarnings("unchecked")
	@Override
	public NBTCompound getCompound(String name) {
		return data.get(name) instanceof Map<?, ?> m ? new NBTCompound((Map<String, Object>) m) : null;
	}

	public NBTCompound addCompound(String name) { return getOrCreateCompound(name); }

	@Override
	public NBTCompound getOrCreateCompound(String name) {
		if (!(data.get(name) instanceof Map)) data.put(name, new LinkedHashMap<String, Object>());
		return getCompound(name);
	}

	/**
	 * Prints Java's map form, such as {key=value}, not the SNBT text that NBT-API's compound
	 * gives.
	 */
	@Override public String toString() { return data.toString(); }
}
