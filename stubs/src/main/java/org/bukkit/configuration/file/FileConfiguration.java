// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.*;

public abstract class FileConfiguration extends ConfigurationSection {
	private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

	public YamlConfigurationOptions options() { return options; }
	boolean copyDefaultsFlag() { return copyDefaults; }
	void copyDefaultsFlag(boolean v) { copyDefaults = v; }

	public abstract String saveToString();

	public abstract void loadFromString(String contents) throws InvalidConfigurationException;

	public void save(File file) throws IOException {
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
	}

	public void save(String file) throws IOException { save(new File(file)); }

	public void load(File file) throws IOException, InvalidConfigurationException {
		loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}

	public void load(String file) throws IOException, InvalidConfigurationException { load(new File(file)); }

	public void load(Reader reader) throws IOException, InvalidConfigurationException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		// Copies characters as they are read, so carriage returns stay; Bukkit reads line by line
		// and rejoins the lines with newlines.
		for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
		reader.close();
		loadFromString(sb.toString());
	}
}
