// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.block.data.BlockData;

/**
 * Bukkit declares BlockState as an interface; here it is a concrete class built from the block's
 * current type and data.
 */
public class BlockState {
	protected final Block block;
	private Material type;
	private BlockData data;

	public BlockState(Block block) {
		this.block = block;
		this.type = block.getType();
		this.data = block.getBlockData();
	}

	public Block getBlock() { return block; }
	public Material getType() { return type; }
	public void setType(Material type) { if (type != this.type) { this.type = type; data = new BlockData(type); } }
	public BlockData getBlockData() { return data.clone(); }
	public void setBlockData(BlockData data) { this.data = data.clone(); type = data.getMaterial(); }
	public World getWorld() { return block.getWorld(); }
	public Location getLocation() { return block.getLocation(); }
	public Chunk getChunk() { return block.getChunk(); }
	public int getX() { return block.getX(); }
	public int getY() { return block.getY(); }
	public int getZ() { return block.getZ(); }
	public boolean update() { return update(false, true); }
	public boolean update(boolean force) { return update(force, true); }

	public boolean update(boolean force, boolean applyPhysics) {
		if (block.getType() != type) {
			if (!force) return false;
			block.setType(type);
		}
		block.setBlockData(data, applyPhysics);
		return true;
	}
}
