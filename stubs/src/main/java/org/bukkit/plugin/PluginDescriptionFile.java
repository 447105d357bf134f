// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.plugin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.permissions.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, version, main, description, authors, api-version, depend, softdepend, commands, permissions. */
public final class PluginDescriptionFile {
	private final Map<?, ?> map;
	private final String name, version, main;

	public PluginDescriptionFile(InputStream stream) { this(new InputStreamReader(stream, StandardCharsets.UTF_8)); }

	public PluginDescriptionFile(Reader reader) {
		Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
		if (!(o instanceof Map<?, ?> m)) throw new IllegalArgumentException("plugin.yml is not a map");
		map = m;
		name = str("name");
		version = str("version");
		main = str("main");
		// Errors here are IllegalArgumentException, not Bukkit's InvalidDescriptionException, and
		// the name is not checked for the characters Bukkit rejects.
		if (name == null || version == null || main == null) throw new IllegalArgumentException("plugin.yml needs name, version and main");
	}

	public PluginDescriptionFile(String name, String version, String main) {
		map = Map.of();
		this.name = name; this.version = version; this.main = main;
	}

	private String str(String k) { return map.get(k) == null ? null : map.get(k).toString(); }

	private List<String> list(String k) {
		List<String> l = new ArrayList<>();
		// A single scalar becomes a one-item list here; Bukkit rejects a depend or softdepend
		// value that is not a list.
		if (map.get(k) instanceof List<?> x) x.forEach(v -> l.add(String.valueOf(v)));
		else if (map.get(k) != null) l.add(str(k));
		return l;
	}

	public String getName() { return name; }
	public String getVersion() { return version; }
	public String getMain() { return main; }
	public String getFullName() { return name + " v" + version; }
	public String getDescription() { return str("description"); }
	public List<String> getDepend() { return list("depend"); }
	public List<String> getSoftDepend() { return list("softdepend"); }

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		Map<String, Map<String, Object>> out = new LinkedHashMap<>();
		if (map.get("commands") instanceof Map<?, ?> c)
			c.forEach((k, v) -> out.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
		return out;
	}

	public List<Permission> getPermissions() {
		List<Permission> out = new ArrayList<>();
		if (map.get("permissions") instanceof Map<?, ?> p) p.forEach((k, v) -> {
			Map<?, ?> d = v instanceof Map<?, ?> m ? m : Map.of();
			Object def = d.get("default");
			out.add(new Permission(k.toString(), d.get("description") == null ? null : d.get("description").toString(),
					def == null ? null : PermissionDefault.getByName(def.toString())));
		});
		return out;
	}
}
