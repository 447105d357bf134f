// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.*;
import org.bukkit.plugin.Plugin;

public class Chunk {
	private final World world;
	private final int x, z;
	private volatile boolean loaded = true;
	private final java.util.Set<Plugin> tickets = java.util.concurrent.ConcurrentHashMap.newKeySet();

	public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

	public World getWorld() { return world; }
	public int getX() { return x; }
	public int getZ() { return z; }
	public boolean isLoaded() { return loaded; }
	public boolean load() { return load(true); }

	/** Loading fires ChunkLoadEvent, then EntitiesLoadEvent with the chunk's entities. */
	public boolean load(boolean generate) {
		if (loaded) return true;
		loaded = true;
		Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(this, false));
		Bukkit.getPluginManager().callEvent(new EntitiesLoadEvent(this, List.of(getEntities())));
		return true;
	}

	public boolean unload() { return unload(true); }

	/** A chunk with a plug-in ticket stays loaded: unload() gives false. */
	public boolean unload(boolean save) {
		if (!loaded) return true;
		if (!tickets.isEmpty()) return false;
		Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(this, save));
		loaded = false;
		return true;
	}

	public boolean addPluginChunkTicket(Plugin plugin) { load(); return tickets.add(plugin); }
	public boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }

	public Entity[] getEntities() {
		// An unloaded chunk gives no entities here, while CraftBukkit loads the chunk first and
		// then lists its entities.
		if (!loaded) return new Entity[0];
		return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
	}

	@Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
