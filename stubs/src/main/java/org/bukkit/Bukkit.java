// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

import java.util.*;
import java.util.logging.Logger;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	/**
	 * Unlike Bukkit, whose setServer refuses a second server, setServer here replaces the one
	 * held, so each host run or test installs its own.
	 */
	private static Server server;

	private Bukkit() { }

	public static Server getServer() { return server; }
	/** A new Server replaces the previous one (one per host run or test). */
	public static void setServer(Server s) { server = s; }
	public static String getName() { return server.getName(); }
	public static String getVersion() { return server.getVersion(); }
	public static boolean getOnlineMode() { return server.getOnlineMode(); }
	public static Logger getLogger() { return server.getLogger(); }
	public static PluginManager getPluginManager() { return server.getPluginManager(); }
	public static BukkitScheduler getScheduler() { return server.getScheduler(); }
	public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
	public static List<World> getWorlds() { return server.getWorlds(); }
	public static World getWorld(String name) { return server.getWorld(name); }
	public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
	public static Player getPlayer(UUID id) { return server.getPlayer(id); }
	public static Entity getEntity(UUID id) { return server.getEntity(id); }
	public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
	public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }
	public static java.util.Iterator<Recipe> recipeIterator() { return server.recipeIterator(); }
	public static Inventory createInventory(InventoryHolder owner, org.bukkit.event.inventory.InventoryType type, String title) { return server.createInventory(owner, type, title); }
	public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
}
