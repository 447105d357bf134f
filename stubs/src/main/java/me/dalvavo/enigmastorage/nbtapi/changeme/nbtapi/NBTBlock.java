// Stand-in for this NBT-API type (data on the Bukkit stand-in items and blocks).
package me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi;

import org.bukkit.block.Block;

/** Data kept by the world for one block position (cleared when the block's type changes). */
public class NBTBlock {
	private final Block block;

	public NBTBlock(Block block) { this.block = block; }

	public NBTCompound getData() { return new NBTCompound(block.getWorld().cell(block.getX(), block.getY(), block.getZ()).nbt); }
}
