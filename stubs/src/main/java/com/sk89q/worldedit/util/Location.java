// Stand-in for WorldEdit's com.sk89q.worldedit.util.Location (WorldEdit cannot be had): a world and block coordinates.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.world.World;

public class Location {
	private final World world;
	private final double x, y, z;

	public Location(World world, double x, double y, double z) {
		this.world = world; this.x = x; this.y = y; this.z = z;
	}

	public World getExtent() { return world; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
}
