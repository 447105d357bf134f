/*
 * Every handler runs at MONITOR, after other listeners have acted, and first asks EnigmaStorage
 * whether pending racks or unsaved changes exist, so most events cost a single check.
 */
package me.dalvavo.enigmastorage.dsu.listeners;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldSaveEvent;

/**
 * Binds racks left pending by loadRacks once their world or chunk loads, and gets unsaved rack changes
 * to racks.yml when the server saves a world or a chunk holding racks unloads.
 */
public class RackPersistenceListener implements Listener {
	private final EnigmaStorage main;

	public RackPersistenceListener(EnigmaStorage plugin) {
		this.main = plugin;
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onWorldLoad(WorldLoadEvent event) {
		// A newly loaded world may hold any pending rack, so all of them are retried.
		if (main.hasPendingRacks()) main.retryPendingRacks();
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onChunkLoad(ChunkLoadEvent event) {
		// A chunk load retries only the racks pending in that chunk, found by world name and chunk
		// coordinates.
		if (!main.hasPendingRacks()) return;
		Chunk chunk = event.getChunk();
		main.retryPendingRacksInChunk(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onWorldSave(WorldSaveEvent event) {
		if (main.hasUnsavedRackChanges()) main.saveRacksFlushing();
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onChunkUnload(ChunkUnloadEvent event) {
		Chunk chunk = event.getChunk();
		// A chunk unload saves only when there are unsaved changes and the chunk holds a rack; a
		// world save needs only the unsaved changes.
		if (main.hasUnsavedRackChanges() && DSUManager.hasRackInChunk(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
			main.saveRacksFlushing();
		}
	}
}
