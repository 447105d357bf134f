// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.plugin;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.jar.JarFile;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;
import java.util.*;
import org.bukkit.event.*;

/** Events, permissions, and the plug-in loader (each jar in its own class loader, or a plugin.yml on the class path). */
public class PluginManager {
	private final Server server;
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final Map<Plugin, File> jars = new HashMap<>();
	private final Map<String, Permission> permissions = new HashMap<>();

	public PluginManager(Server server) { this.server = server; }

	public Plugin getPlugin(String name) { return plugins.get(name); }
	public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
	public Permission getPermission(String name) { return permissions.get(name.toLowerCase()); }
	public void addPermission(Permission perm) { permissions.put(perm.getName().toLowerCase(), perm); }

	public void registerEvents(Listener listener, Plugin plugin) {
		if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
		Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
		methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
		for (Method m : methods) {
			EventHandler eh = m.getAnnotation(EventHandler.class);
			if (eh == null || m.isBridge()) continue;
			if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
				plugin.getLogger().severe("attempted to register an invalid EventHandler method signature \"" + m + "\"");
				continue;
			}
			Class<?> type = m.getParameterTypes()[0];
			handlerList(type).register(new RegisteredListener(listener, m, type, eh.priority(), plugin, eh.ignoreCancelled()));
		}
	}

	private static HandlerList handlerList(Class<?> c) {
		for (Class<?> k = c; k != null && Event.class.isAssignableFrom(k); k = k.getSuperclass()) {
			try {
				Method m = k.getDeclaredMethod("getHandlerList");
				m.setAccessible(true);
				return (HandlerList) m.invoke(null);
			} catch (NoSuchMethodException ignored) {
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("Unable to find handler list for event " + c.getName() + ". Static getHandlerList method required!");
	}

	/** Handlers in priority order; their exceptions are logged. A sync event off the main thread throws, as in Bukkit. */
	public void callEvent(Event event) {
		if (!event.isAsynchronous() && !server.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
		for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
			if (!l.getPlugin().isEnabled()) continue;
			try {
				l.callEvent(event);
			} catch (Throwable ex) {
				Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
				server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + l.getPlugin().getDescription().getFullName(), cause);
			}
		}
	}

	/** Registers the plug-in's plugin.yml commands and permissions, then onEnable (an exception disables it again). */
	public void enablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) return;
		PluginDescriptionFile d = plugin.getDescription();
		d.getPermissions().forEach(this::addPermission);
		d.getCommands().forEach((name, m) -> {
			PluginCommand c = new PluginCommand(name, plugin);
			if (m.get("usage") != null) c.setUsage(m.get("usage").toString());
			server.registerCommand(c);
		});
		server.getLogger().info("[" + d.getName() + "] Enabling " + d.getFullName());
		try {
			JavaPlugin.setEnabled((JavaPlugin) plugin, true);
		} catch (Throwable ex) {
			server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + d.getFullName() + " (Is it up to date?)", ex);
			disablePlugin(plugin);
		}
	}

	/** onDisable, then the plug-in's tasks are cancelled and its listeners unregistered. */
	public void disablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
			try {
				JavaPlugin.setEnabled((JavaPlugin) plugin, false);
			} catch (Throwable ex) {
				server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
			}
		}
		server.getScheduler().cancelTasks(plugin);
		HandlerList.unregisterAll(plugin);
	}

	public void disablePlugins() {
		List<Plugin> l = new ArrayList<>(plugins.values());
		Collections.reverse(l);
		l.forEach(this::disablePlugin);
	}

	private static PluginDescriptionFile describe(File jar) throws IOException {
		try (JarFile jf = new JarFile(jar)) {
			if (jf.getEntry("plugin.yml") == null) throw new IOException("Jar does not contain plugin.yml");
			try (InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) { return new PluginDescriptionFile(in); }
		}
	}

	/** Loads a plug-in jar in a new class loader (parent: the host's), then onLoad. */
	public Plugin loadPlugin(File jar) {
		try {
			return loadPlugin(describe(jar), new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), jar);
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not load " + jar, e);
		}
	}

	/** Not Bukkit: makes the description's main class from the class loader (jar: null for the class path), then onLoad. */
	public Plugin loadPlugin(PluginDescriptionFile d, ClassLoader cl, File jar) {
		if (plugins.containsKey(d.getName())) throw new IllegalArgumentException("Ambiguous plugin name `" + d.getName() + "'");
		JavaPlugin p;
		try {
			p = JavaPlugin.create(Class.forName(d.getMain(), true, cl), server, d, new File(server.getPluginsFolder(), d.getName()), jar, cl);
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new IllegalArgumentException("Cannot load main class `" + d.getMain() + "'", e);
		}
		plugins.put(d.getName(), p);
		if (jar != null) jars.put(p, jar);
		server.getLogger().info("[" + d.getName() + "] Loading " + d.getFullName());
		try {
			p.onLoad();
		} catch (Throwable ex) {
			server.getLogger().log(Level.SEVERE, "Error occurred while loading " + d.getFullName(), ex);
		}
		return p;
	}

	/** Not Bukkit: loads the plug-in whose plugin.yml the class loader finds (tests). */
	public Plugin loadPluginFromClasspath(ClassLoader cl) {
		try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
			return loadPlugin(new PluginDescriptionFile(Objects.requireNonNull(in, "no plugin.yml on the class path")), cl, null);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Loads every jar in the folder (those with a depend or softdepend last), then onLoad; a broken jar is logged and skipped. */
	public Plugin[] loadPlugins(File folder) {
		List<Plugin> loaded = new ArrayList<>();
		List<File> files = new ArrayList<>(List.of(folder.listFiles((dir, n) -> n.endsWith(".jar"))));
		files.sort(Comparator.comparing((File f) -> {
			try { return describe(f).getSoftDepend().size() + describe(f).getDepend().size() > 0; } catch (IOException e) { return false; }
		}).thenComparing(File::getName));
		for (File f : files) {
			try {
				loaded.add(loadPlugin(f));
			} catch (RuntimeException e) {
				server.getLogger().log(Level.SEVERE, "Could not load '" + f + "' in folder '" + folder + "'", e);
			}
		}
		return loaded.toArray(new Plugin[0]);
	}

	/** Not Bukkit: onDisable, the jar again in a new class loader (class path: the same loader), onLoad, onEnable. */
	public Plugin reloadPlugin(Plugin old) {
		disablePlugin(old);
		plugins.remove(old.getName());
		File jar = jars.remove(old);
		if (jar == null) {
			Plugin p = loadPlugin(old.getDescription(), old.getClass().getClassLoader(), null);
			enablePlugin(p);
			return p;
		}
		close(old);
		Plugin p = loadPlugin(jar);
		enablePlugin(p);
		return p;
	}

	private static void close(Plugin p) {
		try {
			if (p.getClass().getClassLoader() instanceof URLClassLoader u && u != Server.class.getClassLoader()) u.close();
		} catch (IOException ignored) { }
	}

	/** Not Bukkit: forgets every plug-in (after disablePlugins). */
	public void clearPlugins() {
		jars.keySet().forEach(PluginManager::close);
		plugins.clear();
		jars.clear();
	}
}
