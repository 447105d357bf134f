// Stand-in for WorldEdit's com.sk89q.worldedit.bukkit.BukkitAdapter (WorldEdit cannot be had): Bukkit worlds/locations to WorldEdit's.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {
	private BukkitAdapter() { }

	public static World adapt(org.bukkit.World world) {
		return new World(world.getName());
	}

	public static Location adapt(org.bukkit.Location loc) {
		return new Location(adapt(loc.getWorld()), loc.getX(), loc.getY(), loc.getZ());
	}
}
