package me.dalvavo.enigmastorage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;

/** The host's loader loads the plug-in by the class path's plugin.yml, enables and disables it. */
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

	/** A language with no file falls back to English with a warning; en.json holds every key the code asks for. */
	@Test
	void languageFallsBackToEnglishAndEveryKeyIsThere(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("plugins/EnigmaStorage"));
		Files.writeString(dir.resolve("plugins/EnigmaStorage/config.yml"), "language: de\n");
		Host h = Host.startInProcess(dir);
		assertTrue(h.out().contains("[WARNING] [EnigmaStorage] Language file 'de.json' not found"), h.out());
		assertTrue(h.exec("es help").contains("/es reload - Reload the config"));
		h.stop();
		String en = new String(getClass().getResourceAsStream("/languages/en.json").readAllBytes());
		try (var files = Files.walk(Path.of("../src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				var m = java.util.regex.Pattern.compile("getValue\\(\"([^\"]+)\"").matcher(Files.readString(f));
				while (m.find()) assertTrue(en.contains("\"" + m.group(1) + "\":"), f + ": " + m.group(1));
			}
		}
	}
}
