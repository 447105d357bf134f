// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.configuration;

import java.util.*;
import org.bukkit.inventory.ItemStack;

/** One class for Bukkit's ConfigurationSection, MemorySection and MemoryConfiguration. */
public class ConfigurationSection {
	protected final Map<String, Object> map = new LinkedHashMap<>();
	private final ConfigurationSection root;
	private final String path, name;
	protected ConfigurationSection defaults;
	protected boolean copyDefaults;

	public ConfigurationSection() {
		root = this; path = ""; name = "";
	}

	protected ConfigurationSection(ConfigurationSection parent, String name) {
		this.root = parent.root; this.name = name;
		this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
	}

	public String getName() { return name; }
	public void setDefaults(ConfigurationSection d) { root.defaults = d; }

	public void addDefault(String p, Object value) {
		if (root.defaults == null) root.defaults = new ConfigurationSection();
		root.defaults.set(full(p), value);
	}

	private String full(String p) { return path.isEmpty() ? p : path + "." + p; }

	public ConfigurationSection getDefaultSection() {
		if (root.defaults == null) return null;
		return path.isEmpty() ? root.defaults : root.defaults.getConfigurationSection(path);
	}

	public Object getDefault(String p) { return root.defaults == null ? null : root.defaults.get(full(p), null); }

	public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

	public Map<String, Object> getValues(boolean deep) {
		Map<String, Object> out = new LinkedHashMap<>();
		ConfigurationSection d = getDefaultSection();
		if (root.copyDefaults && d != null && d != this) out.putAll(d.getValues(deep));
		collect(this, out, "", deep);
		return out;
	}

	private static void collect(ConfigurationSection s, Map<String, Object> out, String prefix, boolean deep) {
		for (Map.Entry<String, Object> e : s.map.entrySet()) {
			out.put(prefix + e.getKey(), e.getValue());
			if (deep && e.getValue() instanceof ConfigurationSection cs) collect(cs, out, prefix + e.getKey() + ".", true);
		}
	}

	public boolean contains(String p) { return get(p) != null; }
	public boolean contains(String p, boolean ignoreDefault) { return (ignoreDefault ? get(p, null) : get(p)) != null; }
	public boolean isSet(String p) { return root.copyDefaults ? contains(p) : get(p, null) != null; }

	public Object get(String p) { return get(p, getDefault(p)); }

	public Object get(String p, Object def) {
		if (p.isEmpty()) return this;
		int i = p.indexOf('.');
		if (i < 0) {
			Object v = map.get(p);
			return v == null ? def : v;
		}
		Object s = map.get(p.substring(0, i));
		return s instanceof ConfigurationSection cs ? cs.get(p.substring(i + 1), def) : def;
	}

	public void set(String p, Object value) {
		int i = p.indexOf('.');
		if (i < 0) {
			if (value == null) map.remove(p);
			else map.put(p, value);
			return;
		}
		String k = p.substring(0, i);
		Object s = map.get(k);
		if (!(s instanceof ConfigurationSection)) {
			if (value == null) return;
			map.put(k, s = new ConfigurationSection(this, k));
		}
		((ConfigurationSection) s).set(p.substring(i + 1), value);
	}

	public ConfigurationSection createSection(String p) {
		int i = p.indexOf('.');
		if (i < 0) {
			ConfigurationSection s = new ConfigurationSection(this, p);
			map.put(p, s);
			return s;
		}
		String k = p.substring(0, i);
		Object s = map.get(k);
		if (!(s instanceof ConfigurationSection)) map.put(k, s = new ConfigurationSection(this, k));
		return ((ConfigurationSection) s).createSection(p.substring(i + 1));
	}

	public ConfigurationSection createSection(String p, Map<?, ?> values) {
		ConfigurationSection s = createSection(p);
		for (Map.Entry<?, ?> e : values.entrySet()) {
			String k = e.getKey().toString();
			// A nested ConfigurationSection value is copied into a new child section here, while
			// Bukkit recurses only on Map values and sets any other value, a section included, as
			// it is.
			if (e.getValue() instanceof Map<?, ?> m) s.createSection(k, m);
			else if (e.getValue() instanceof ConfigurationSection cs) s.createSection(k, cs.getValues(false));
			else s.set(k, e.getValue());
		}
		return s;
	}

	public String getString(String p) {
		Object d = getDefault(p);
		return getString(p, d != null ? d.toString() : null);
	}

	public String getString(String p, String def) {
		Object v = get(p, def);
		return v != null ? v.toString() : def;
	}

	public int getInt(String p) { return getInt(p, getDefault(p) instanceof Number n ? n.intValue() : 0); }
	public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
	public boolean getBoolean(String p) { return getBoolean(p, getDefault(p) instanceof Boolean b && b); }
	public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }
	public List<?> getList(String p) { return getList(p, getDefault(p) instanceof List<?> l ? l : null); }
	public List<?> getList(String p, List<?> def) { return get(p, def) instanceof List<?> l ? l : def; }

	public List<String> getStringList(String p) {
		List<?> l = getList(p);
		List<String> out = new ArrayList<>();
		if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
		return out;
	}

	public ConfigurationSection getConfigurationSection(String p) {
		Object v = get(p, null);
		if (v != null) return v instanceof ConfigurationSection cs ? cs : null;
		// When only the defaults hold a section, this returns the defaults' own section, so writes
		// to it change the defaults; Bukkit instead creates a new empty section at that path in
		// this configuration.
		return get(p) instanceof ConfigurationSection cs ? cs : null;
	}

	public ItemStack getItemStack(String p) { return getItemStack(p, null); }
	public ItemStack getItemStack(String p, ItemStack def) { return get(p, def) instanceof ItemStack s ? s : def; }

	@Override
	public String toString() { return getClass().getSimpleName() + "[path='" + path + "', values=" + map + "]"; }
}
