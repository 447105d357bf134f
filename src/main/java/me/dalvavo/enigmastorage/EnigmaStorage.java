/*
 * Plugin entry point that wires up the storage system's listeners, managers and command, and keeps
 * Server Rack inventories in racks.yml. onEnable reads config, loads recipes and registers its
 * listeners, then loads racks, starts a three-minute autosave timer, and schedules a router scan
 * and, when an old database file exists, a one-off migration. Rack changes set a dirty flag. A
 * save builds a YAML snapshot on the main thread and writes it through a temp file, fsync, a .bak
 * copy and an atomic rename; debounced and periodic saves do that write off-thread. Rack entries
 * whose world or note block is not yet present are kept as raw maps in pendingRacks, written back
 * unchanged on save, and retried later. Static maps hold GUI, cooldown and cache state shared with
 * other classes and are cleared on disable.
 */
package me.dalvavo.enigmastorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import me.dalvavo.enigmastorage.db.DSUDatabase;
import me.dalvavo.enigmastorage.db.DSUMigrator;
import me.dalvavo.enigmastorage.dsu.DSUInventoryData;
import me.dalvavo.enigmastorage.dsu.listeners.IOListener;
import me.dalvavo.enigmastorage.dsu.listeners.InventoryListener;
import me.dalvavo.enigmastorage.dsu.listeners.RackPersistenceListener;
import me.dalvavo.enigmastorage.dsu.listeners.StorageBreakListener;
import me.dalvavo.enigmastorage.dsu.listeners.WirelessListener;
import me.dalvavo.enigmastorage.dsu.listeners.WrenchListener;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;
import me.dalvavo.enigmastorage.dsu.managers.DSUUpdateManager;
import me.dalvavo.enigmastorage.dsu.managers.SorterManager;
import me.dalvavo.enigmastorage.dsu.managers.SorterUpdateManager;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.dsu.wallterminal.WallTerminalListener;
import me.dalvavo.enigmastorage.io.CommandHandler;
import me.dalvavo.enigmastorage.io.ConfigManager;
import me.dalvavo.enigmastorage.protection.ProtectionManager;
import me.dalvavo.enigmastorage.recipe.BookListener;
import me.dalvavo.enigmastorage.recipe.CustomRecipe;
import me.dalvavo.enigmastorage.recipe.RecipeConfigHandler;
import me.dalvavo.enigmastorage.recipe.RecipeCreator;
import me.dalvavo.enigmastorage.recipe.RecipeListener;
import me.dalvavo.enigmastorage.recipe.RecipeRegistry;
import me.dalvavo.enigmastorage.router.RouterEntitiesLoadListener;
import me.dalvavo.enigmastorage.router.RouterListener;
import me.dalvavo.enigmastorage.router.RouterNetworkManager;
import me.dalvavo.enigmastorage.utils.ItemList;
import me.dalvavo.enigmastorage.utils.LanguageManager;
import me.dalvavo.enigmastorage.utils.RecipeManager;
import me.dalvavo.enigmastorage.utils.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class EnigmaStorage extends JavaPlugin
{
	/**
	 * Assigned at the start of onEnable and returned by getInstance.
	 */
	private static EnigmaStorage plugin;
	public static String prefix;
	public static boolean loadpack;
	public static boolean packmsg;
	public static int rackRange;
	public static int routerRange;
	
	/**
	 * Reassigned in onEnable from the language file's terminalname value; this initial text only
	 * holds until then.
	 */
	public static String DSUname = ChatColor.BLUE.toString() + "" + ChatColor.BOLD + "Terminal";
	public static String sortername = ChatColor.BLUE.toString() + "" + ChatColor.BOLD + "Enigma Storage Sorter";
	
	public static final long minTimeSinceLastSortPlayer = 500;
	public static final long minTimeSinceLastSortHopper = 30000;
	/**
	 * Static state shared with listeners and managers. ConcurrentHashMap tolerates access from
	 * more than one thread. Every one of these maps is cleared in onDisable.
	 */
	public static Map<UUID, Inventory> stashedDSU = new ConcurrentHashMap<UUID, Inventory>();
	public static Map<UUID, Inventory> stashedIO = new ConcurrentHashMap<UUID, Inventory>();
	public static Map<UUID, Boolean> gettingInput = new ConcurrentHashMap<UUID, Boolean>();
	public static Map<UUID, Boolean> openIOInv = new ConcurrentHashMap<UUID, Boolean>();
	public static Map<Location, Long> recentDSUCalls = new ConcurrentHashMap<Location, Long>();
	public static Map<Location, Long> recentSortCalls = new ConcurrentHashMap<Location, Long>();
	public static Map<Location, Map<org.bukkit.Material, Set<Location>>> sorterLocationCache = new ConcurrentHashMap<Location, Map<org.bukkit.Material, Set<Location>>>();
	public static Map<UUID, org.bukkit.Chunk> loadedChunks = new ConcurrentHashMap<UUID, org.bukkit.Chunk>();
	public static Map<Location, Integer> dsuPages = new ConcurrentHashMap<Location, Integer>();
	public static Map<org.bukkit.inventory.Inventory, Integer> wirelessPages = new ConcurrentHashMap<org.bukkit.inventory.Inventory, Integer>();
	public static Map<UUID, Location> openDSULoc = new ConcurrentHashMap<UUID, Location>();
	public static Map<UUID, String> playerSortPrefs = new ConcurrentHashMap<UUID, String>();

	/**
	 * Null when no database file was found at enable time.
	 */
	public DSUDatabase legacyDatabase; //read-only source for the NBT migration

	/**
	 * Set by markRacksDirty and cleared by performAsyncSave just before it snapshots; a skipped or
	 * failed write sets it again so the next autosave retries.
	 */
	private final java.util.concurrent.atomic.AtomicBoolean racksDirty = new java.util.concurrent.atomic.AtomicBoolean(false);
	/**
	 * Timer handle, cancelled in onDisable before the final synchronous save.
	 */
	private org.bukkit.scheduler.BukkitTask autosaveTask;
	/** YAML maps for rack entries whose world/block isn't available yet; retried later. */
	private final Map<String, Map<String, Object>> pendingRacks = new java.util.concurrent.ConcurrentHashMap<>();

	private ItemList itemList;
	private InventoryListener inventorylistener;
	private WrenchListener wrenchlistener;
	private WirelessListener wirelesslistener;
	private IOListener iolistener;
	private StorageBreakListener storagebreakslistener;
	private WallTerminalListener wallterminallistener;
	private RouterListener routerlistener;
	private RouterEntitiesLoadListener routerentitiesloadlistener;
	private RecipeManager recipemanager;
	public DSUUpdateManager dsuupdatemanager;
	public DSUManager dsumanager;
	public SorterUpdateManager sorterUpdateManager;
	public SorterManager sorterManager;
	ConfigManager configmanager;
	private RecipeConfigHandler recipeConfigHandler;

	@Override
	public void onLoad() {
		// Registered here in the load phase, before loadConfigValues later calls
		// ProtectionManager.init during onEnable.
		ProtectionManager.registerFlag(this);
	}

	/**
	 * Reads config into the static settings, using the defaults given here for absent keys. It
	 * also drops the cached router mesh so no mesh is kept from an earlier routerRange value.
	 */
	public void loadConfigValues() {
		String rawPrefix = getConfig().getString("prefix", "&8[&6ES&8]");
		// Ampersand codes become colour codes and a trailing space is added, so callers can append
		// a message directly; the default "&8[&6ES&8]" becomes the coloured tag plus a space.
		prefix = ChatColor.translateAlternateColorCodes('&', rawPrefix) + " ";
		loadpack = getConfig().getBoolean("loadresourcepack", false);
		packmsg = getConfig().getBoolean("resourcepackmessage", true);
		rackRange = getConfig().getInt("rack-range", 16);
		routerRange = getConfig().getInt("router-range", 64);
		RouterNetworkManager.invalidateAllMesh();
		// Passes the four region-protection switches in order: enabled, build protection, access
		// protection, and fail-open, which defaults to false.
		ProtectionManager.init(this,
				getConfig().getBoolean("worldguard.enabled", true),
				getConfig().getBoolean("worldguard.protect-build", true),
				getConfig().getBoolean("worldguard.protect-access", true),
				getConfig().getBoolean("worldguard.fail-open", false));
	}

	@Override
	public void onEnable() {
		// Set first, because the managers and listeners built below receive this instance and
		// other code reaches it through getInstance.
		plugin = this;
		saveDefaultConfig();
		// Follows saveDefaultConfig, so a fresh install reads the bundled defaults rather than an
		// empty config.
		loadConfigValues();
		LanguageManager.setup(plugin);
		// Depends on LanguageManager.setup having run on the line before.
		DSUname = ChatColor.BLUE.toString() + "" + ChatColor.BOLD + LanguageManager.getValue("terminalname");

		// Registered before RecipeConfigHandler loads, so CustomRecipe entries serialized in its
		// YAML can be rebuilt as objects.
		org.bukkit.configuration.serialization.ConfigurationSerialization.registerClass(CustomRecipe.class);

		recipeConfigHandler = new RecipeConfigHandler(this);
		recipeConfigHandler.setup();
		recipeConfigHandler.loadRecipes();
		recipeConfigHandler.loadWorkbench();

		itemList = new ItemList(plugin);
		dsuupdatemanager = new DSUUpdateManager(plugin);
		dsumanager = new DSUManager(plugin);
		sorterUpdateManager = new SorterUpdateManager(plugin);
		sorterManager = new SorterManager(plugin);
		recipemanager = new RecipeManager(plugin, itemList);
		configmanager = new ConfigManager(plugin);
		inventorylistener = new InventoryListener(plugin);
		wrenchlistener = new WrenchListener(plugin);
		wirelesslistener = new WirelessListener(plugin);
		iolistener = new IOListener(plugin);
		storagebreakslistener = new StorageBreakListener(plugin);
		wallterminallistener = new WallTerminalListener(plugin);
		routerlistener = new RouterListener(plugin);
		routerentitiesloadlistener = new RouterEntitiesLoadListener(plugin);
		// addText runs before the listener is registered, so it has finished before any event
		// reaches that listener.
		inventorylistener.addText();
		getServer().getPluginManager().registerEvents(inventorylistener, plugin);
		getServer().getPluginManager().registerEvents(wrenchlistener, plugin);
		getServer().getPluginManager().registerEvents(wirelesslistener, plugin);
		getServer().getPluginManager().registerEvents(iolistener, plugin);
		getServer().getPluginManager().registerEvents(storagebreakslistener, plugin);
		getServer().getPluginManager().registerEvents(wallterminallistener, plugin);
		getServer().getPluginManager().registerEvents(routerlistener, plugin);
		getServer().getPluginManager().registerEvents(routerentitiesloadlistener, plugin);
		getServer().getPluginManager().registerEvents(configmanager, plugin);
		getServer().getPluginManager().registerEvents(new RackPersistenceListener(plugin), plugin);
		getServer().getPluginManager().registerEvents(new RecipeListener(plugin), plugin);
		getServer().getPluginManager().registerEvents(new BookListener(plugin), plugin);
		getServer().getPluginManager().registerEvents(new RecipeCreator(plugin), plugin);
		getServer().getPluginManager().registerEvents(new me.dalvavo.enigmastorage.recipe.WorkbenchManager(plugin), plugin);

		// Without the es entry in plugin.yml the plugin disables itself and returns, so metrics,
		// the update checker, rack loading, autosave, the router scan and migration never start.
		org.bukkit.command.PluginCommand esCmd = getCommand("es");
		if (esCmd == null) {
			getLogger().severe("Command 'es' is not registered in plugin.yml - plugin will not work!");
			setEnabled(false); // Disable plugin instead of crashing
			return;
		}
		CommandHandler handler = new CommandHandler(itemList);
		esCmd.setExecutor(handler);
		esCmd.setTabCompleter(handler);

		new Metrics(plugin, 31869);

		// Optional. Its slug and op-notification switch come from config, and the checker is
		// registered as a listener as well as run once now.
		if (getConfig().getBoolean("update-checker.enabled", true)) {
			String slug = getConfig().getString("update-checker.modrinth-slug", "enigma-storage");
			boolean notifyOps = getConfig().getBoolean("update-checker.notify-ops", true);
			UpdateChecker updateChecker = new UpdateChecker(this, slug, notifyOps);
			getServer().getPluginManager().registerEvents(updateChecker, plugin);
			updateChecker.check();
		}

		// Racks load before the autosave timer starts, so its first snapshot includes them;
		// entries whose world or note block is missing go to pendingRacks instead.
		loadRacks();
		startAutosaveTask();
		// runTask defers the scan to a later tick on the main thread instead of running it inside
		// onEnable.
		getServer().getScheduler().runTask(this, this::scanLoadedRouters);

		// The old database is opened only when its file exists. The migration then runs on a later
		// main-thread tick, and any exception it throws is logged rather than propagated.
		legacyDatabase = new DSUDatabase(this);
		if (legacyDatabase.openIfExists(getDataFolder())) {
			getServer().getScheduler().runTask(this, () -> {
				try {
					new DSUMigrator(this, legacyDatabase).runMigration();
				} catch (Exception e) {
					getLogger().log(Level.SEVERE, "Error during NBT migration", e);
				}
			});
		} else {
			legacyDatabase = null; // no database file: /es migrate answers "legacydbnotfound"
		}

		getLogger().log(Level.INFO, prefix + ChatColor.GREEN + "Enigma Storage enabled!");
	}

	@Override
	public void onDisable() {
		// Players with a stashed DSU, an open terminal location or a wireless GUI on top get their
		// inventory closed before rack state is saved and the static maps are emptied.
		for (org.bukkit.entity.Player p : getServer().getOnlinePlayers()) {
			if (stashedDSU.containsKey(p.getUniqueId()) || openDSULoc.containsKey(p.getUniqueId())
					|| WirelessManager.isWirelessGUI(p.getOpenInventory().getTopInventory())) {
				p.closeInventory();
			}
		}

		// The null checks cover an onEnable that stopped before these objects were created.
		InventoryListener.releaseAllChunks();
		if (inventorylistener != null) inventorylistener.stop();
		if (dsuupdatemanager != null) dsuupdatemanager.cancelPendingUpdates();

		// Cancelling the timer first stops a new async save from starting during shutdown.
		if (autosaveTask != null) { autosaveTask.cancel(); autosaveTask = null; }

		// Waits for a running async write: it polls every 10 ms, at most 200 times, so for about 2
		// seconds at most. An interrupt ends the wait and re-sets the thread's interrupt flag.
		for (int i = 0; i < 200 && asyncSaveInProgress.get(); i++) {
			try { Thread.sleep(10); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
		}

		racksDirty.set(true);
		// The final save runs synchronously on this thread, not through the scheduler. saveRacks
		// writes whether or not the flag is set, so pending entries and live racks are both
		// written.
		saveRacks();
		racksDirty.set(false);
		if (recipeConfigHandler != null) {
			recipeConfigHandler.saveRecipes();
			recipeConfigHandler.saveWorkbench();
		}
		if (legacyDatabase != null) legacyDatabase.close();

		// Clear static state.
		RecipeRegistry.clear();
		// These static maps outlive the plugin instance. Without clearing, a reload would start
		// with GUI, cooldown and cache entries left from the previous run.
		stashedDSU.clear();
		stashedIO.clear();
		gettingInput.clear();
		openIOInv.clear();
		recentDSUCalls.clear();
		recentSortCalls.clear();
		sorterLocationCache.clear();
		loadedChunks.clear();
		dsuPages.clear();
		wirelessPages.clear();
		openDSULoc.clear();
		playerSortPrefs.clear();
		WirelessManager.wirelessToDSU.clear();
		DSUManager.clearAllRacks();
		DSUManager.invalidateDSUWallCache();
		RouterNetworkManager.clearAll();
		pendingRacks.clear();
		racksDirty.set(false);
	}

	/**
	 * Other classes call markRacksDirty after changing a rack, then saveRacksFlushing to ask for a
	 * debounced background save.
	 */
	public void markRacksDirty() { racksDirty.set(true); }
	public boolean hasUnsavedRackChanges() { return racksDirty.get(); }
	public boolean hasPendingRacks() { return !pendingRacks.isEmpty(); }
	public void saveRacksFlushing() { requestAsyncSave(); }

	/**
	 * Time of the last successful async write, which requestAsyncSave uses to space writes
	 * ASYNC_SAVE_DEBOUNCE_MS apart. It is volatile because the write thread sets it and the main
	 * thread reads it.
	 */
	private volatile long lastAsyncSaveMs = 0L;
	/**
	 * True while a delayed save task is queued, so repeated requests share one task.
	 */
	private final java.util.concurrent.atomic.AtomicBoolean asyncSaveScheduled = new java.util.concurrent.atomic.AtomicBoolean(false);
	/**
	 * True while the async file write runs. onDisable waits on it, and performAsyncSave won't
	 * start a second write.
	 */
	private final java.util.concurrent.atomic.AtomicBoolean asyncSaveInProgress = new java.util.concurrent.atomic.AtomicBoolean(false);
	private static final long ASYNC_SAVE_DEBOUNCE_MS = 5000L;

	/**
	 * Returns at once if nothing changed, the plugin is disabled or a save is already queued. The
	 * delay is what remains of the 5000 ms window since the last successful write, turned into 50
	 * ms ticks with a floor of one: a save 1200 ms ago gives 3800 ms, or 76 ticks; a save 10 s ago
	 * gives 0 ms, or 1 tick.
	 */
	private void requestAsyncSave() {
		if (!racksDirty.get()) return;
		if (!isEnabled()) return;
		if (!asyncSaveScheduled.compareAndSet(false, true)) return;

		long sinceLast = System.currentTimeMillis() - lastAsyncSaveMs;
		long delayMs = Math.max(0L, ASYNC_SAVE_DEBOUNCE_MS - sinceLast);
		long delayTicks = Math.max(1L, delayMs / 50L);

		getServer().getScheduler().runTaskLater(this, () -> {
			// Cleared before saving, so changes made during the save can queue another one.
			asyncSaveScheduled.set(false);
			performAsyncSave();
		}, delayTicks);
	}

	/**
	 * Runs on the main thread, from the delayed task or the autosave timer. The dirty flag is
	 * cleared atomically before the snapshot, so edits after that point mark it dirty again.
	 */
	private void performAsyncSave() {
		if (!isEnabled()) return;
		if (!racksDirty.compareAndSet(true, false)) return;
		// If a previous write is still running, the flag is restored and this call gives up; the
		// next autosave or request picks up the changes.
		if (!asyncSaveInProgress.compareAndSet(false, true)) {
			racksDirty.set(true);
			return;
		}

		String data;
		try {
			// The YAML string is built on the calling thread, so the background task only writes a
			// finished string and never reads live inventories.
			data = buildRacksSnapshot().saveToString();
		} catch (Throwable t) {
			racksDirty.set(true);
			asyncSaveInProgress.set(false);
			getLogger().log(Level.SEVERE, "Building racks.yml snapshot failed", t);
			return;
		}

		File racksFile = new File(getDataFolder(), "racks.yml");
		// Only the file write runs off-thread. A false return or a throw both set the dirty flag
		// again, and the in-progress flag is always released in finally.
		getServer().getScheduler().runTaskAsynchronously(this, () -> {
			try {
				if (writeStringAtomically(data, racksFile)) lastAsyncSaveMs = System.currentTimeMillis();
				else racksDirty.set(true);
			} catch (Throwable t) {
				racksDirty.set(true);
				getLogger().log(Level.SEVERE, "Async save of racks.yml failed", t);
			} finally {
				asyncSaveInProgress.set(false);
			}
		});
	}

	private void startAutosaveTask() {
		// 20 ticks per second × 60 × 3 = 3600 ticks, so the first autosave comes three minutes
		// after enable and then repeats every three minutes. performAsyncSave returns at once when
		// nothing is dirty.
		long period = 20L * 60L * 3L;
		autosaveTask = getServer().getScheduler().runTaskTimer(this, () -> performAsyncSave(), period, period);
	}

	/**
	 * Blocking save used at shutdown; synchronized so two callers of this method cannot write the
	 * file at the same time.
	 */
	public synchronized void saveRacks() {
		File racksFile = new File(getDataFolder(), "racks.yml");
		writeStringAtomically(buildRacksSnapshot().saveToString(), racksFile);
	}

	/**
	 * Pending entries are written first, copied as they are. Then each live rack in
	 * DSUManager.rackInventories is written under the key world_x_y_z, for example world_10_64_-5.
	 * A live rack with the same key as a pending entry overwrites its fields. Locations without a
	 * world are skipped.
	 */
	private org.bukkit.configuration.file.YamlConfiguration buildRacksSnapshot() {
		org.bukkit.configuration.file.YamlConfiguration cfg = new org.bukkit.configuration.file.YamlConfiguration();
		for (Map.Entry<String, Map<String, Object>> pending : pendingRacks.entrySet()) {
			cfg.createSection("racks." + pending.getKey(), pending.getValue());
		}
		for (Map.Entry<Location, Inventory> entry : DSUManager.rackInventories.entrySet()) {
			Location loc = entry.getKey();
			Inventory inv = entry.getValue();
			if (loc.getWorld() == null) continue;
			String key = loc.getWorld().getName() + "_"
					+ loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
			java.util.List<ItemStack> cells = new ArrayList<>();
			// Saved in CELL_SLOTS order, and loadSingleRack reads them back by the same index, so
			// that array's order must match between save and load.
			for (int slot : DSUInventoryData.CELL_SLOTS) cells.add(inv.getItem(slot));
			cfg.set("racks." + key + ".cells", cells);
			// The item in DSU_LOCK_SLOT is saved under io and put back in the same slot on load.
			cfg.set("racks." + key + ".io", inv.getItem(DSUManager.DSU_LOCK_SLOT));
			cfg.set("racks." + key + ".world", loc.getWorld().getName());
			cfg.set("racks." + key + ".x", loc.getBlockX());
			cfg.set("racks." + key + ".y", loc.getBlockY());
			cfg.set("racks." + key + ".z", loc.getBlockZ());
		}
		return cfg;
	}

	/** Returns false, after logging, when the file could not be written. */
	private boolean writeStringAtomically(String data, File target) {
		// Creates the parent folder if needed, then writes to a .tmp sibling, so a failure
		// mid-write leaves the previous racks.yml untouched.
		java.io.File dir = target.getParentFile();
		if (dir != null && !dir.exists()) dir.mkdirs();

		java.io.File tmp = new java.io.File(target.getParentFile(), target.getName() + ".tmp");
		try {
			try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
				fos.write(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
				fos.flush();
				// sync forces the bytes to disk before the rename, so the renamed file is never
				// partly written.
				fos.getFD().sync();
			}

			// The current file is copied to .bak before it is replaced; loadRacks falls back to
			// that copy when racks.yml is missing. A failed copy only logs a warning.
			if (target.exists()) {
				java.io.File bak = new java.io.File(target.getParentFile(), target.getName() + ".bak");
				try {
					java.nio.file.Files.copy(target.toPath(), bak.toPath(),
							java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				} catch (java.io.IOException bakEx) {
					// A failed backup does not abort the save.
					getLogger().log(Level.WARNING, "Failed to update " + bak.getName(), bakEx);
				}
			}

			// Uses an atomic rename where the file system supports it; otherwise it does a plain
			// replacing move.
			try {
				java.nio.file.Files.move(tmp.toPath(), target.toPath(),
						java.nio.file.StandardCopyOption.ATOMIC_MOVE,
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} catch (java.nio.file.AtomicMoveNotSupportedException atomicEx) {
				java.nio.file.Files.move(tmp.toPath(), target.toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (java.io.IOException e) {
			getLogger().log(Level.SEVERE, "Failed to save " + target.getName(), e);
			return false;
		} finally {
			// After a successful move the temp file is gone. This only removes a leftover from a
			// failed write, or schedules its deletion at JVM exit if deleting fails.
			if (tmp.exists() && !tmp.delete()) tmp.deleteOnExit();
		}
	}

	/**
	 * Reads racks.yml, or racks.yml.bak when the main file is missing. It returns quietly if
	 * neither file exists or there is no racks section.
	 */
	public void loadRacks() {
		File racksFile = new File(getDataFolder(), "racks.yml");

		if (!racksFile.exists()) {
			// Fall back to the backup copy; with neither file there is nothing to load.
			File bak = new File(getDataFolder(), "racks.yml.bak");
			if (!bak.exists()) return;
			getLogger().warning("racks.yml is missing - restoring from racks.yml.bak");
			racksFile = bak;
		}

		org.bukkit.configuration.file.YamlConfiguration cfg =
			org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(racksFile);

		ConfigurationSection racksSection = cfg.getConfigurationSection("racks");
		if (racksSection == null) return;

		int loaded = 0;
		// Each entry loads on its own. One that throws is logged and stashed as pending, so a
		// single bad entry neither stops the rest nor gets dropped on the next save.
		for (String key : racksSection.getKeys(false)) {
			ConfigurationSection rackSec = racksSection.getConfigurationSection(key);
			if (rackSec == null) continue;
			try {
				if (loadSingleRack(key, rackSec)) loaded++;
			} catch (Throwable t) {
				getLogger().log(Level.WARNING,
					"Failed to load rack entry '" + key + "' - keeping it as pending", t);
				stashPending(key, rackSec);
			}
		}

		if (loaded > 0) getLogger().info("Loaded " + loaded + " Server Rack(s) from racks.yml");
		if (!pendingRacks.isEmpty()) {
			getLogger().info(pendingRacks.size() + " rack entry(ies) deferred "
				+ "(world/chunk not ready) - will be bound later.");
		}
	}

	/** Materialise a single rack YAML section. Returns false (and stashes it as pending) when the world or block isn't available. */
	private boolean loadSingleRack(String key, ConfigurationSection rackSec) {
		// A missing x, y or z reads as 0 via getInt. A missing world name makes world null, and
		// the entry goes pending.
		String worldName = rackSec.getString("world");
		int x = rackSec.getInt("x");
		int y = rackSec.getInt("y");
		int z = rackSec.getInt("z");

		org.bukkit.World world = worldName != null ? org.bukkit.Bukkit.getWorld(worldName) : null;
		if (world == null) {
			stashPending(key, rackSec);
			return false;
		}

		Location loc = new Location(world, x, y, z);
		Block block = loc.getBlock();

		// The rack must already stand as a note block at its coordinates; any other block type
		// keeps the entry pending rather than discarding it.
		if (block.getType() != org.bukkit.Material.NOTE_BLOCK) {
			stashPending(key, rackSec);
			return false;
		}

		me.dalvavo.enigmastorage.dsu.DSURackBlock.place(block);

		Inventory inv = DSUManager.createRackInventory(loc);

		java.util.List<?> rawCells = rackSec.getList("cells");
		if (rawCells != null) {
			int[] cellSlots = me.dalvavo.enigmastorage.dsu.DSUInventoryData.CELL_SLOTS;
			// Copies at most CELL_SLOTS.length items and ignores extra saved entries. Null or
			// non-cell items leave their slot empty: three saved entries with the second null fill
			// only the first and third cell slots.
			for (int i = 0; i < Math.min(rawCells.size(), cellSlots.length); i++) {
				Object obj = rawCells.get(i);
				if (obj instanceof ItemStack cell
					&& me.dalvavo.enigmastorage.dsu.DSUData.isCell(cell)) {
					inv.setItem(cellSlots[i], cell);
				}
			}
		}

		ItemStack io = rackSec.getItemStack("io");
		// A missing io entry leaves DSU_LOCK_SLOT as createRackInventory made it.
		if (io != null) inv.setItem(DSUManager.DSU_LOCK_SLOT, io);

		// Registers the rack, syncs its note, and only then removes the pending entry, so an
		// exception earlier leaves the entry pending.
		DSUManager.registerRack(loc, inv);
		DSUManager.syncRackNote(loc);
		pendingRacks.remove(key);
		return true;
	}

	/** Capture a rack YAML section into the pending list keyed by its original map-key. */
	private void stashPending(String key, ConfigurationSection rackSec) {
		// getValues(true) copies the section's values, nested ones included, into a LinkedHashMap.
		// The entry then outlives the YAML object it came from, and buildRacksSnapshot can write
		// it back unchanged. A later stash under the same key replaces the earlier one.
		pendingRacks.put(key, new java.util.LinkedHashMap<>(rackSec.getValues(true)));
	}

	/** Attempts to re-bind all pending rack entries. No-op when the pending list is empty. */
	public void retryPendingRacks() {
		// Loops over a copy, because loadSingleRack removes entries when they bind and re-stashes
		// them when they don't.
		if (pendingRacks.isEmpty()) return;
		boolean any = false;
		for (Map.Entry<String, Map<String, Object>> e : new HashMap<>(pendingRacks).entrySet()) {
			// Re-hydrate a YamlConfiguration-shaped view so loadSingleRack can reuse the rest of its code path.
			org.bukkit.configuration.file.YamlConfiguration tmp = new org.bukkit.configuration.file.YamlConfiguration();
			ConfigurationSection sec = tmp.createSection("r", e.getValue());
			try {
				if (loadSingleRack(e.getKey(), sec)) any = true;
			} catch (Throwable t) {
				getLogger().log(Level.WARNING, "Re-binding rack '" + e.getKey() + "' failed", t);
			}
		}
		// A rebound rack marks the data dirty, so the next save writes it from the live inventory.
		if (any) markRacksDirty();
	}

	/**
	 * Per-chunk retry - only attempts pending rack entries whose coordinates lie inside the given chunk.
	 */
	public void retryPendingRacksInChunk(String worldName, int cx, int cz) {
		if (pendingRacks.isEmpty()) return;
		boolean any = false;
		for (Map.Entry<String, Map<String, Object>> e : new java.util.ArrayList<>(pendingRacks.entrySet())) {
			Map<String, Object> v = e.getValue();
			Object w = v.get("world");
			// Entries with a missing or non-string world, or a non-numeric x or z, are skipped
			// here and stay pending.
			if (!(w instanceof String) || !w.equals(worldName)) continue;
			Object ox = v.get("x"); Object oz = v.get("z");
			if (!(ox instanceof Number) || !(oz instanceof Number)) continue;
			// Block coordinates map to chunk coordinates by an arithmetic shift of 4: x = 37 gives
			// chunk 2, and x = -1 gives chunk -1, because the shift rounds toward negative
			// infinity.
			if ((((Number) ox).intValue() >> 4) != cx || (((Number) oz).intValue() >> 4) != cz) continue;
			org.bukkit.configuration.file.YamlConfiguration tmp = new org.bukkit.configuration.file.YamlConfiguration();
			ConfigurationSection sec = tmp.createSection("r", v);
			try {
				if (loadSingleRack(e.getKey(), sec)) any = true;
			} catch (Throwable t) {
				getLogger().log(Level.WARNING, "Re-binding rack '" + e.getKey() + "' failed", t);
			}
		}
		if (any) markRacksDirty();
	}

	/**
	 * Registers each router item frame in every loaded world and collects the anchors returned.
	 * The HashSet merges frames that share an anchor, so a recompute is requested once per
	 * distinct anchor after the scan.
	 */
	private void scanLoadedRouters() {
		java.util.Set<Location> anchors = new java.util.HashSet<>();
		for (World world : Bukkit.getWorlds()) {
			for (org.bukkit.entity.ItemFrame frame : world.getEntitiesByClass(org.bukkit.entity.ItemFrame.class)) {
				if (!me.dalvavo.enigmastorage.router.RouterManager.isRouterFrame(frame)) continue;
				Location anchor = me.dalvavo.enigmastorage.router.RouterNetworkManager.registerFromFrame(frame);
				if (anchor != null) anchors.add(anchor);
			}
		}
		for (Location anchor : anchors) {
			me.dalvavo.enigmastorage.router.RouterNetworkManager.requestRecompute(anchor);
		}
	}
	
	public RecipeConfigHandler getRecipeConfigHandler() {
		return recipeConfigHandler;
	}

	/**
	 * Returns the instance assigned at the start of onEnable; null until onEnable has run.
	 */
	public static EnigmaStorage getInstance() {
		return plugin;
	}
}
