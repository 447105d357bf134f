// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

public class Hanging extends Entity {
	private BlockFace facing = BlockFace.SOUTH;

	public Hanging(Location location) { super(location); }

	public BlockFace getFacing() { return facing; }

	public boolean setFacingDirection(BlockFace face, boolean force) {
		// Always true; Bukkit can refuse when not forced.
		facing = face;
		return true;
	}
}
