// Stand-in for WorldGuard's com.sk89q.worldguard.internal.platform.WorldGuardPlatform (WorldGuard cannot be had).
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public class WorldGuardPlatform {
	private final RegionContainer regionContainer = new RegionContainer();

	public RegionContainer getRegionContainer() { return regionContainer; }
}
