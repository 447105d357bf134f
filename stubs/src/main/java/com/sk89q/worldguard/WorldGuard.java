// Stand-in for WorldGuard's com.sk89q.worldguard.WorldGuard (WorldGuard cannot be had): the singleton holding the flag
// registry and the platform. Its state lives as long as the host's class loader (the stubs jar).
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

public final class WorldGuard {
	private static final WorldGuard INSTANCE = new WorldGuard();
	private final FlagRegistry flagRegistry = new FlagRegistry();
	private final WorldGuardPlatform platform = new WorldGuardPlatform();

	private WorldGuard() { }

	public static WorldGuard getInstance() { return INSTANCE; }
	public FlagRegistry getFlagRegistry() { return flagRegistry; }
	public WorldGuardPlatform getPlatform() { return platform; }
}
