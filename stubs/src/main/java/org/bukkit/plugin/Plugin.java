// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.plugin;

import java.io.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin extends CommandExecutor, TabCompleter {
	File getDataFolder();
	PluginDescriptionFile getDescription();
	FileConfiguration getConfig();
	InputStream getResource(String filename);
	void saveConfig();
	void saveDefaultConfig();
	void saveResource(String resourcePath, boolean replace);
	void reloadConfig();
	Server getServer();
	boolean isEnabled();
	void onLoad();
	void onEnable();
	void onDisable();
	Logger getLogger();
	String getName();
}
