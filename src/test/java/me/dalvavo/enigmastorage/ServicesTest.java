/*
 * Checks the plugin's outside services: WorldGuard regions deciding build and use through
 * ProtectionManager, including the access flag, WorldGuard failing and being disabled. It also
 * covers the update check against a local HTTP server answering with a list of versions, the
 * update notice for ops on join, the resource pack sent on join, and how compareVersions orders
 * version strings. start writes config.yml before the host starts and passes host options such as
 * "worldguard". stop clears the static failing flag on RegionContainer, because a static would
 * otherwise carry the failure into later tests.
 */
package me.dalvavo.enigmastorage;

import static me.dalvavo.enigmastorage.utils.UpdateChecker.compareVersions;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sk89q.worldguard.protection.regions.RegionContainer;

import host.Host;
import host.ModrinthStandIn;
import me.dalvavo.enigmastorage.protection.ProtectionManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WorldGuard protection, the update check and the resource pack. */
class ServicesTest {
	/**
	 * Turns update checks off; tests that are not about updates start with this, and reload
	 * prepends it.
	 */
	static final String NO_UPDATES = "update-checker:\n  enabled: false\n";
	@TempDir Path dir;
	Host h;

	void start(String config, String... options) throws Exception {
		Files.createDirectories(dir.resolve("plugins/EnigmaStorage"));
		Files.writeString(dir.resolve("plugins/EnigmaStorage/config.yml"), config);
		h = Host.startInProcess(dir, options);
	}
	@AfterEach void stop() {
		RegionContainer.failing = false;
		if (h != null) h.stop();
	}

	/**
	 * Replaces the whole config.yml, so each call must repeat every setting it needs, then runs
	 * /es reload and returns its output.
	 */
	String reload(String config) throws Exception {
		Files.writeString(dir.resolve("plugins/EnigmaStorage/config.yml"), config);
		return h.exec("es reload");
	}

	@Test void worldGuardDecidesBuildAndUse() throws Exception {
		start(NO_UPDATES, "worldguard");
		Player steve = h.player("Steve"), alex = h.player("Alex");
		Location in = new Location(h.server().getWorld("world"), 3, 64, 3), out = new Location(in.getWorld(), 30, 64, 30);
		// A region from 0 0 0 to 10 100 10 owned by Alex contains the rack spot 3 64 3, while 30
		// 64 30 lies outside it.
		h.exec("region base 0 0 0 10 100 10 Alex");
		h.exec("es give Steve server_rack");
		h.exec("es give Alex server_rack");
		assertTrue(h.exec("place Steve 3 64 3").contains("This area is protected."));
		assertTrue(h.exec("place Alex 3 64 3").contains("Server Rack created."));
		h.exec("close Alex");
		assertTrue(h.exec("use Steve 3 64 3 up").contains("This area is protected."));
		assertFalse(h.exec("use Alex 3 64 3 up").contains("protected"));
		assertTrue(ProtectionManager.canBuild(steve, out) && ProtectionManager.canUse(steve, out)); // outside the region
		// With the access flag set to allow, a non-member may use racks inside the region but
		// still not build there.
		h.exec("regionflag base enigmastorage-access allow");
		assertTrue(ProtectionManager.canUse(steve, in));
		assertFalse(ProtectionManager.canBuild(steve, in));
		h.exec("regionflag base enigmastorage-access deny");
		// With the flag set to deny, even the owner may not use racks.
		assertFalse(ProtectionManager.canUse(alex, in));
		// WorldGuard fails: denied, unless fail-open
		h.exec("wgfail on");
		// While WorldGuard fails, building is denied even outside the region.
		assertFalse(ProtectionManager.canBuild(alex, out));
		reload(NO_UPDATES + "worldguard:\n  fail-open: true\n");
		// With fail-open set, a failing check allows building, here for a non-member inside the
		// region.
		assertTrue(ProtectionManager.canBuild(steve, in));
		h.exec("wgfail off");
		reload(NO_UPDATES + "worldguard:\n  enabled: false\n");
		// With WorldGuard disabled in the config, Steve may place inside Alex's region.
		assertTrue(h.exec("place Steve 3 64 5").contains("Server Rack created."));
	}

	@Test void updateNoticeResourcePackAndNoWorldGuard() throws Exception {
		// The server answers with 1.0.1 and 1.0.0, and the log line shows the plugin runs 1.0.0,
		// so 1.0.1 is reported as new.
		ModrinthStandIn modrinth = new ModrinthStandIn(0, List.of("1.0.1", "1.0.0"));
		try {
			start("loadresourcepack: true\nresourcepack-url: http://127.0.0.1:1/pack.zip\n"
					+ "update-checker:\n  api-url: http://127.0.0.1:" + modrinth.port() + "/\n");
			h.server().awaitAsync(5000);
			assertTrue(h.out().contains("A new version 1.0.1 is available (you run 1.0.0)"), h.out());
			String join = h.exec("join Steve");
			// The pack URL is only sent to the joining player, so the check is on the message and
			// the confirmation.
			assertTrue(join.contains("[to Steve] [resource pack] http://127.0.0.1:1/pack.zip"), join);
			assertTrue(join.contains("The server resource pack has been sent"), join);
			// A non-op hears nothing about updates; after op and a rejoin he is told.
			assertFalse(join.contains("new version"));
			h.exec("op Steve");
			h.exec("quit Steve");
			assertTrue(h.exec("join Steve").contains("[to Steve] [ES] A new version 1.0.1"));
			// without WorldGuard a region protects nothing
			h.exec("region base 0 0 0 10 100 10 Alex");
			h.exec("es give Steve server_rack");
			assertTrue(h.exec("place Steve 3 64 3").contains("Server Rack created."));
		} finally {
			modrinth.stop();
		}
	}

	@Test void sameVersionOrNoAnswer() throws Exception {
		// The newest version offered equals the running one, so no notice appears anywhere, and
		// with no pack configured none is sent.
		ModrinthStandIn modrinth = new ModrinthStandIn(0, List.of("1.0.0", "0.9"));
		try {
			start("update-checker:\n  api-url: http://127.0.0.1:" + modrinth.port() + "\n");
			h.server().awaitAsync(5000);
			h.exec("join Steve");
			h.exec("op Steve");
			h.exec("quit Steve");
			String join = h.exec("join Steve");
			assertFalse((h.out() + join).contains("new version") || join.contains("resource pack"), h.out());
		} finally {
			modrinth.stop();
		}
		h.stop();
		// Nothing answers on this URL, and the failure is logged exactly once, at start, even
		// after a player joins.
		start("update-checker:\n  api-url: http://127.0.0.1:1\n");
		h.server().awaitAsync(5000);
		h.exec("join Steve");
		assertEquals(1, h.out().split("Could not check for updates").length - 1, h.out());
	}

	@Test void versionComparison() {
		// Parts compare as numbers, so 10 beats 9, and the first differing part decides, so 2
		// beats 1 in 2.0 against 1.9.9.
		assertTrue(compareVersions("1.10", "1.9") > 0);
		assertTrue(compareVersions("2.0", "1.9.9") > 0);
		// A leading "v" is ignored and a missing part counts as 0.
		assertEquals(0, compareVersions("v1.2", "1.2.0"));
		// A suffix ranks below the same release, but 1.2.1-beta is still above 1.2 because the
		// numbers already differ.
		assertTrue(compareVersions("1.2-beta", "1.2") < 0);
		assertTrue(compareVersions("1.2.1-beta", "1.2") > 0);
	}
}
