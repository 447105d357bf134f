// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionContainer (WorldGuard cannot be had): holds
// the regions in memory (a cuboid in a world, its members, its flag values), defined by the host's `region` verbs.
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class RegionContainer {
	/** One cuboid region; members by player name (case-insensitive). */
	public static final class Region {
		public final String name, world;
		final int[] min = new int[3], max = new int[3];
		public final Set<String> members = ConcurrentHashMap.newKeySet();
		public final Map<String, StateFlag.State> flags = new ConcurrentHashMap<>();

		Region(String name, String world, int[] a, int[] b) {
			this.name = name; this.world = world;
			for (int i = 0; i < 3; i++) { min[i] = Math.min(a[i], b[i]); max[i] = Math.max(a[i], b[i]); }
		}

		boolean contains(Location loc) {
			double[] p = { Math.floor(loc.getX()), Math.floor(loc.getY()), Math.floor(loc.getZ()) };
			if (!loc.getExtent().getName().equals(world)) return false;
			for (int i = 0; i < 3; i++) if (p[i] < min[i] || p[i] > max[i]) return false;
			return true;
		}
	}

	private final List<Region> regions = new CopyOnWriteArrayList<>();
	/** Host side (verb `wgfail on|off`, or tests): while true every region query throws, as a broken WorldGuard would. */
	public static volatile boolean failing;

	public RegionQuery createQuery() { return new RegionQuery(this); }

	/** Host side: defines (or replaces) a region. */
	public Region define(String name, String world, int[] corner1, int[] corner2, List<String> members) {
		regions.removeIf(r -> r.name.equalsIgnoreCase(name));
		Region r = new Region(name, world, corner1, corner2);
		for (String m : members) r.members.add(m.toLowerCase());
		regions.add(r);
		return r;
	}

	/** Host side: a new server starts with no regions. */
	public void clear() {
		regions.clear();
		failing = false;
	}

	/** Host side: a region by name, or null. */
	public Region get(String name) {
		for (Region r : regions) if (r.name.equalsIgnoreCase(name)) return r;
		return null;
	}

	List<Region> at(Location loc) {
		return regions.stream().filter(r -> r.contains(loc)).toList();
	}
}
