// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.block;

import java.util.Objects;
import org.bukkit.*;
import org.bukkit.block.data.BlockData;

public class Block {
	private final World world;
	private final int x, y, z;

	public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

	private World.Cell cell() { return world.cell(x, y, z); }

	public World getWorld() { return world; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }
	public Location getLocation() { return new Location(world, x, y, z); }
	public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
	public Material getType() { return cell().type; }
	public void setType(Material type) { setType(type, true); }
	/**
	 * applyPhysics is ignored and no neighbour updates happen, unlike Bukkit, where true applies
	 * physics.
	 */
	public void setType(Material type, boolean applyPhysics) { world.setCell(x, y, z, type); }
	public BlockData getBlockData() { return cell().data.clone(); }
	public void setBlockData(BlockData data) { setBlockData(data, true); }

	public void setBlockData(BlockData data, boolean applyPhysics) {
		if (data.getMaterial() != getType()) setType(data.getMaterial());
		cell().data = data.clone();
	}

	public BlockState getState() {
		Material t = getType();
		if (t == Material.CHEST || t == Material.TRAPPED_CHEST) return new Chest(this);
		return cell().inventory != null ? new Container(this) : new BlockState(this);
	}

	public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
	public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
	public boolean isEmpty() { return getType().isAir(); }
	public boolean isReplaceable() { return getType().isReplaceableBlock(); }

	public boolean breakNaturally() {
		Material t = getType();
		if (t.isAir()) return false;
		World.Cell c = cell();
		if (c.inventory != null) for (var it : c.inventory.getContents()) if (it != null) world.dropItemNaturally(getLocation(), it.clone());
		setType(Material.AIR);
		// Drops the block's own material, where Bukkit uses the block's loot drops, so stone gives
		// cobblestone there.
		if (t.isItem()) world.dropItemNaturally(getLocation(), new org.bukkit.inventory.ItemStack(t));
		return true;
	}

	@Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
	@Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
	@Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
