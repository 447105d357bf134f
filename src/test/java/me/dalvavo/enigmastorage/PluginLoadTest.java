package me.dalvavo.enigmastorage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;

/** J1: the host's loader loads the plug-in by the class path's plugin.yml, enables and disables it. */
class PluginLoadTest {
	@Test
	void loadsEnablesAndDisables(@TempDir Path dir) {
		Host h = Host.startInProcess(dir);
		Plugin plugin = h.plugin("EnigmaStorage");
		String log = h.out();
		assertTrue(plugin.isEnabled(), log);
		assertTrue(log.contains("Enigma Storage enabled!"), log);
		assertFalse(log.contains("SEVERE") || log.contains("\tat "), log); // no error, no stack trace
		assertTrue(Files.exists(dir.resolve("plugins/EnigmaStorage/config.yml")));
		assertFalse(h.exec("es help").isBlank());

		h.stop();
		assertFalse(plugin.isEnabled());
		assertTrue(Files.exists(dir.resolve("plugins/EnigmaStorage/racks.yml")));
	}
}
