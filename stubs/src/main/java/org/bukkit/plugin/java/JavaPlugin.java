// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
	private static final ThreadLocal<Object[]> INIT = new ThreadLocal<>();
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder, file, configFile;
	private ClassLoader classLoader;
	private Logger logger;
	private FileConfiguration newConfig;
	private boolean isEnabled;

	public JavaPlugin() {
		Object[] i = INIT.get();
		if (i == null) throw new IllegalStateException("JavaPlugin requires the server's plugin loader");
		server = (Server) i[0];
		description = (PluginDescriptionFile) i[1];
		dataFolder = (File) i[2];
		file = (File) i[3];
		classLoader = (ClassLoader) i[4];
		configFile = new File(dataFolder, "config.yml");
		logger = new PluginLogger(this);
	}

	/** Not Bukkit: makes the plug-in's main class, initialised (server, description, data folder, logger) before its constructor body. */
	public static JavaPlugin create(Class<?> main, Server server, PluginDescriptionFile d, File dataFolder, File file, ClassLoader cl) throws ReflectiveOperationException {
		INIT.set(new Object[] {server, d, dataFolder, file, cl});
		try {
			var c = main.asSubclass(JavaPlugin.class).getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} finally {
			INIT.remove();
		}
	}

	@Override public final File getDataFolder() { return dataFolder; }
	@Override public final PluginDescriptionFile getDescription() { return description; }
	@Override public final Server getServer() { return server; }
	@Override public final boolean isEnabled() { return isEnabled; }
	@Override public Logger getLogger() { return logger; }
	@Override public final String getName() { return description.getName(); }

	/** Not Bukkit: the loader's switch (Bukkit's loader reaches the protected method from this package). */
	public static void setEnabled(JavaPlugin plugin, boolean enabled) { plugin.setEnabled(enabled); }

	/** false runs onDisable, true runs onEnable. */
	protected final void setEnabled(boolean enabled) {
		if (isEnabled == enabled) return;
		isEnabled = enabled;
		if (enabled) onEnable();
		else onDisable();
	}

	@Override
	public FileConfiguration getConfig() {
		if (newConfig == null) reloadConfig();
		return newConfig;
	}

	@Override
	public void reloadConfig() {
		newConfig = YamlConfiguration.loadConfiguration(configFile);
		InputStream def = getResource("config.yml");
		if (def != null) newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(def, StandardCharsets.UTF_8)));
	}

	@Override
	public void saveConfig() {
		try {
			getConfig().save(configFile);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
		}
	}

	@Override
	public void saveDefaultConfig() {
		if (!configFile.exists()) saveResource("config.yml", false);
	}

	@Override
	public void saveResource(String resourcePath, boolean replace) {
		if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
		resourcePath = resourcePath.replace('\\', '/');
		InputStream in = getResource(resourcePath);
		if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
		File outFile = new File(dataFolder, resourcePath);
		try (in) {
			outFile.getParentFile().mkdirs();
			if (!outFile.exists() || replace) Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
		}
	}

	@Override
	public InputStream getResource(String filename) {
		// A null filename is not rejected up front here, whereas Bukkit throws
		// IllegalArgumentException for it.
		try {
			URL url = classLoader.getResource(filename);
			if (url == null) return null;
			URLConnection c = url.openConnection();
			c.setUseCaches(false);
			return c.getInputStream();
		} catch (IOException ex) {
			return null;
		}
	}

	public PluginCommand getCommand(String name) {
		// Bukkit also retries the lookup as the plugin's lowercased name, a colon and the alias;
		// this stub looks up only the lowercased name.
		PluginCommand c = server.getPluginCommand(name.toLowerCase());
		return c != null && c.getPlugin() == this ? c : null;
	}

	@Override public void onLoad() { }
	@Override public void onEnable() { }
	@Override public void onDisable() { }
	@Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
	@Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

	public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
		// Unlike Bukkit, which finds the plugin through the class loader of clazz, this returns
		// the first loaded plugin that is an instance of clazz and throws IllegalArgumentException
		// when none is.
		for (Plugin p : Bukkit.getPluginManager().getPlugins()) if (clazz.isInstance(p)) return clazz.cast(p);
		throw new IllegalArgumentException(clazz + " is not provided by a loaded plugin");
	}

	@Override public String toString() { return description.getFullName(); }
}
