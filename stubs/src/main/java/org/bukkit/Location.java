// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

import java.util.Objects;
import org.bukkit.block.Block;

/** Without yaw and pitch. */
public class Location implements Cloneable {
	private World world;
	private double x, y, z;

	public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }

	public World getWorld() { return world; }
	public void setWorld(World world) { this.world = world; }
	public Block getBlock() { return world.getBlockAt(this); }
	public Chunk getChunk() { return world.getChunkAt(this); }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
	public int getBlockX() { return (int) Math.floor(x); }
	public int getBlockY() { return (int) Math.floor(y); }
	public int getBlockZ() { return (int) Math.floor(z); }
	public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
	/**
	 * Unlike Bukkit, which throws IllegalArgumentException when the two locations are in different
	 * worlds, this adds the coordinates whatever the other world is.
	 */
	public Location add(Location o) { return add(o.x, o.y, o.z); }
	public Location multiply(double m) { x *= m; y *= m; z *= m; return this; }

	@Override
	public Location clone() {
		try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
	}

	@Override public boolean equals(Object o) { return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z; }
	@Override public int hashCode() { return Objects.hash(world == null ? null : world.getName(), x, y, z); }
	@Override public String toString() { return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + "}"; }
}
