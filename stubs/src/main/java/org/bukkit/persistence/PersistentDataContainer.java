// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.persistence;

import java.util.*;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
	private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

	public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
		// A null value is stored as a null entry here, and BOOLEAN fails when unboxing it; Bukkit
		// rejects a null value with IllegalArgumentException.
		values.put(key, type.toPrimitive(value));
	}

	public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
		Object v = values.get(key);
		if (v == null) return null;
		if (!type.getPrimitiveType().isInstance(v))
			throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
		return type.fromPrimitive(type.getPrimitiveType().cast(v));
	}

	public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
		C v = get(key, type);
		return v != null ? v : def;
	}

	public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
		return type.getPrimitiveType().isInstance(values.get(key));
	}

	public boolean has(NamespacedKey key) { return values.containsKey(key); }
	public void remove(NamespacedKey key) { values.remove(key); }
	public Set<NamespacedKey> getKeys() { return new java.util.LinkedHashSet<>(values.keySet()); }
	public boolean isEmpty() { return values.isEmpty(); }

	public void copyFrom(PersistentDataContainer o) { values.putAll(o.values); }

	public PersistentDataContainer copy() {
		PersistentDataContainer c = new PersistentDataContainer();
		c.values.putAll(values);
		return c;
	}

	public Map<String, Object> serialize() {
		Map<String, Object> m = new LinkedHashMap<>();
		values.forEach((k, v) -> m.put(k.toString(), encodeTyped(v)));
		return m;
	}

	public static PersistentDataContainer deserialize(Map<?, ?> m) {
		PersistentDataContainer c = new PersistentDataContainer();
		if (m != null) m.forEach((k, v) -> c.values.put(NamespacedKey.fromString(k.toString()), decodeTyped(v)));
		return c;
	}

	/** Not Bukkit: a value kept with its Java type ("i:5", "s:text", nested maps and lists), so YAML gives back the same type. */
	public static Object encodeTyped(Object v) {
		if (v instanceof Map<?, ?> m) {
			Map<String, Object> out = new LinkedHashMap<>();
			m.forEach((k, x) -> out.put(k.toString(), encodeTyped(x)));
			return out;
		}
		if (v instanceof List<?> l) {
			List<Object> out = new ArrayList<>();
			for (Object x : l) out.add(encodeTyped(x));
			return out;
		}
		String t = v instanceof Boolean ? "z" : v instanceof Byte ? "b" : v instanceof Short ? "h" : v instanceof Integer ? "i"
				: v instanceof Long ? "l" : v instanceof Float ? "f" : v instanceof Double ? "d" : "s";
		return t + ":" + v;
	}

	public static Object decodeTyped(Object v) {
		if (v instanceof Map<?, ?> m) {
			Map<String, Object> out = new LinkedHashMap<>();
			m.forEach((k, x) -> out.put(k.toString(), decodeTyped(x)));
			return out;
		}
		if (v instanceof List<?> l) {
			List<Object> out = new ArrayList<>();
			for (Object x : l) out.add(decodeTyped(x));
			return out;
		}
		String s = String.valueOf(v), b = s.length() > 1 ? s.substring(2) : "";
		switch (s.charAt(0)) {
			case 'z': return Boolean.valueOf(b);
			case 'b': return Byte.valueOf(b);
			case 'h': return Short.valueOf(b);
			case 'i': return Integer.valueOf(b);
			case 'l': return Long.valueOf(b);
			case 'f': return Float.valueOf(b);
			case 'd': return Double.valueOf(b);
			default: return b;
		}
	}

	@Override public boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.values.equals(values); }
	@Override public int hashCode() { return values.hashCode(); }
}
