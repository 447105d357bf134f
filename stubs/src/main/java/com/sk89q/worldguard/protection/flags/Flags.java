// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.Flags (WorldGuard cannot be had): the built-in flags
// the plug-in asks about. BUILD is special: in a region it is ALLOW for members unless the region sets it.
package com.sk89q.worldguard.protection.flags;

public final class Flags {
	public static final StateFlag BUILD = new StateFlag("build", true);

	private Flags() { }
}
