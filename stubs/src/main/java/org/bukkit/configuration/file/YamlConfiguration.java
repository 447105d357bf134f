// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.configuration.file;

import java.io.*;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.*;
import org.bukkit.configuration.serialization.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

	private static Yaml yaml() {
		DumperOptions d = new DumperOptions();
		d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		d.setIndent(2);
		d.setSplitLines(false);
		LoaderOptions l = new LoaderOptions();
		l.setMaxAliasesForCollections(Integer.MAX_VALUE);
		l.setCodePointLimit(Integer.MAX_VALUE);
		return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
	}

	@Override
	public String saveToString() {
		String dump = yaml().dump(toYaml(this));
		if (dump.equals("{}\n")) dump = "";
		String header = options().header();
		if (header == null || header.isEmpty()) return dump;
		StringBuilder sb = new StringBuilder();
		for (String line : header.split("\n", -1)) sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
		return sb.append('\n').append(dump).toString();
	}

	private static Object toYaml(Object v) {
		if (v instanceof ConfigurationSection cs) return toYaml(cs.getValues(false));
		if (v instanceof ConfigurationSerializable s) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(s.getClass()));
			s.serialize().forEach((k, x) -> m.put(k, toYaml(x)));
			return m;
		}
		if (v instanceof Map<?, ?> map) {
			Map<String, Object> m = new LinkedHashMap<>();
			map.forEach((k, x) -> m.put(String.valueOf(k), toYaml(x)));
			return m;
		}
		if (v instanceof Iterable<?> it) {
			List<Object> l = new ArrayList<>();
			it.forEach(x -> l.add(toYaml(x)));
			return l;
		}
		if (v instanceof Object[] arr) return toYaml(List.of(arr));
		if (v instanceof Enum<?> e) return e.name();
		return v;
	}

	@Override
	public void loadFromString(String contents) throws InvalidConfigurationException {
		Object input;
		try {
			input = yaml().load(contents);
		} catch (RuntimeException e) {
			throw new InvalidConfigurationException("Invalid YAML", e);
		}
		// The leading comment block is never read back into options().header(), unlike Bukkit,
		// which restores the header on load.
		map.clear();
		if (input == null) return;
		if (!(input instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.");
		fill(this, m);
	}

	private static void fill(ConfigurationSection sec, Map<?, ?> m) {
		for (Map.Entry<?, ?> e : m.entrySet()) {
			Object v = fromYaml(e.getValue());
			if (v instanceof Map<?, ?> sub) fill(sec.createSection(String.valueOf(e.getKey())), sub);
			else sec.set(String.valueOf(e.getKey()), v);
		}
	}

	private static Object fromYaml(Object v) {
		if (v instanceof Map<?, ?> m) {
			Map<String, Object> c = new LinkedHashMap<>();
			m.forEach((k, x) -> c.put(String.valueOf(k), fromYaml(x)));
			return c.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY) ? ConfigurationSerialization.deserializeObject(c) : c;
		}
		if (v instanceof List<?> l) {
			List<Object> c = new ArrayList<>();
			for (Object x : l) c.add(fromYaml(x));
			return c;
		}
		return v;
	}

	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration c = new YamlConfiguration();
		try {
			c.load(file);
		} catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
		} catch (Exception e) {
			Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
		}
		return c;
	}

	public static YamlConfiguration loadConfiguration(Reader reader) {
		YamlConfiguration c = new YamlConfiguration();
		try {
			c.load(reader);
		} catch (Exception e) {
			Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
		}
		return c;
	}
}
