// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
	private final FileConfiguration config;
	private String header;

	YamlConfigurationOptions(FileConfiguration config) { this.config = config; }

	public FileConfiguration configuration() { return config; }
	public String header() { return header; }
	public YamlConfigurationOptions header(String header) { this.header = header; return this; }
	public boolean copyDefaults() { return config.copyDefaultsFlag(); }
	public YamlConfigurationOptions copyDefaults(boolean value) { config.copyDefaultsFlag(value); return this; }
}
