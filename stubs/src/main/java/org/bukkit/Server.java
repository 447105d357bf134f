// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.*;
import host.core.TaskScheduler;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.*;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.*;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.BukkitScheduler;
import java.io.*;
import java.util.*;
import java.util.logging.*;
import org.bukkit.command.*;

/**
 * The server core. Host entry points (not Bukkit): new Server(folder), loadPlugins(), enablePlugins(), tick(),
 * join/quit, createWorld, tabComplete, awaitAsync, shutdown; output and messages are the print hooks.
 */
public class Server {
	private final File folder;
	private final Logger logger = Logger.getLogger("Minecraft");
	private final PluginManager pluginManager = new PluginManager(this);
	private final TaskScheduler scheduler = new TaskScheduler();
	private final Map<String, World> worlds = new LinkedHashMap<>();
	private final List<Entity> entities = new CopyOnWriteArrayList<>();
	private final Map<UUID, Player> known = new HashMap<>();
	private final List<Player> online = new CopyOnWriteArrayList<>();
	private final Map<String, PluginCommand> commands = new TreeMap<>();
	private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
	private final ConsoleCommandSender console = new ConsoleCommandSender();
	private volatile Thread mainThread = Thread.currentThread();
	/** Not Bukkit: where log lines and messages are printed. */
	public volatile Consumer<String> output = System.out::println;
	/** Not Bukkit: a message (colour codes stripped) to a player or the console. */
	public volatile BiConsumer<CommandSender, String> messages = (to, msg) -> output.accept(to instanceof Player ? "[to " + to.getName() + "] " + msg : msg);

	public Server(File folder) {
		this.folder = folder;
		for (Handler h : logger.getHandlers()) logger.removeHandler(h);
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord r) {
				String s = "[" + r.getLevel() + "] " + ChatColor.stripColor(new SimpleFormatter().formatMessage(r));
				if (r.getThrown() != null) {
					StringWriter w = new StringWriter();
					r.getThrown().printStackTrace(new PrintWriter(w));
					s += "\n" + w.toString().stripTrailing();
				}
				output.accept(s);
			}
			@Override public void flush() { }
			@Override public void close() { }
		});
		Bukkit.setServer(this);
		createWorld("world");
	}

	File folder() { return folder; }
	public String getName() { return "StandInServer"; }
	public String getVersion() { return "stand-in (MC: 1.20.6)"; }
	public boolean getOnlineMode() { return true; }
	public Logger getLogger() { return logger; }
	public PluginManager getPluginManager() { return pluginManager; }
	public BukkitScheduler getScheduler() { return scheduler; }
	public File getPluginsFolder() { return new File(folder, "plugins"); }
	public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
	public int getCurrentTick() { return (int) scheduler.getCurrentTick(); }
	public ConsoleCommandSender getConsoleSender() { return console; }

	/** Not Bukkit: one tick; the calling thread becomes the main thread. */
	public void tick() {
		mainThread = Thread.currentThread();
		scheduler.heartbeat();
	}

	/** Not Bukkit: waits for running async tasks; false on timeout. */
	public boolean awaitAsync(long millis) { return scheduler.awaitAsync(millis); }

	/** Not Bukkit: loads every jar in plugins/ (onLoad). */
	public Plugin[] loadPlugins() {
		getPluginsFolder().mkdirs();
		return pluginManager.loadPlugins(getPluginsFolder());
	}

	/** Not Bukkit: enables the loaded plug-ins in load order. */
	public void enablePlugins() { for (Plugin p : pluginManager.getPlugins()) pluginManager.enablePlugin(p); }

	/** Not Bukkit: players quit, plug-ins disabled (onDisable), worlds written, async pool stopped. */
	public void shutdown() {
		for (Player p : online) quit(p);
		pluginManager.disablePlugins();
		pluginManager.clearPlugins();
		worlds.values().forEach(World::write);
		scheduler.shutdown();
	}

	public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
	public World getWorld(String name) { return worlds.get(name); }

	/** Not Bukkit: makes (or returns) a world, with what its world.yml holds; a new one fires WorldLoadEvent. */
	public World createWorld(String name) {
		World w = worlds.get(name);
		if (w == null) {
			worlds.put(name, w = new World(this, name));
			w.read();
			pluginManager.callEvent(new WorldLoadEvent(w));
		}
		return w;
	}

	public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }
	public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

	public Player getPlayerExact(String name) { return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }

	public Entity getEntity(UUID id) {
		for (Entity e : entities) if (e.getUniqueId().equals(id) && e.isValid()) return e;
		return null;
	}

	/** Not Bukkit: every entity of every world, loaded or not. */
	public List<Entity> entities() { return entities; }

	public <T extends Entity> T addEntity(T e) {
		entities.add(e);
		return e;
	}

	/** Not Bukkit: a player (offline-mode UUID, same object across quit and join) joins at the spawn; PlayerJoinEvent. */
	public Player join(String name) {
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		Player p = known.computeIfAbsent(id, k -> new Player(name, id, new Location(getWorlds().get(0), 0.5, 64, 0.5)));
		if (online.contains(p)) return p;
		p.setOnline(true);
		online.add(p);
		addEntity(p);
		PlayerJoinEvent e = new PlayerJoinEvent(p, name + " joined the game");
		pluginManager.callEvent(e);
		if (e.getJoinMessage() != null) output.accept(ChatColor.stripColor(e.getJoinMessage()));
		return p;
	}

	/** Not Bukkit: closes the player's view, fires PlayerQuitEvent, the player leaves. */
	public void quit(Player p) {
		if (!online.contains(p)) return;
		p.closeInventory();
		PlayerQuitEvent e = new PlayerQuitEvent(p, p.getName() + " left the game");
		pluginManager.callEvent(e);
		if (e.getQuitMessage() != null) output.accept(ChatColor.stripColor(e.getQuitMessage()));
		online.remove(p);
		entities.remove(p);
		p.setOnline(false);
	}

	/** Not Bukkit: a player's explicit grant, else the plugin.yml default (undeclared permissions: op only). */
	public boolean hasPermission(CommandSender who, String perm) {
		if (who instanceof Player p && p.getPermission(perm) != null) return p.getPermission(perm);
		Permission def = pluginManager.getPermission(perm);
		return (def != null ? def.getDefault() : Permission.DEFAULT_PERMISSION).getValue(who.isOp());
	}

	/** Not Bukkit: prints a message to a player or the console, colour codes stripped. */
	public void deliver(CommandSender to, String message) { messages.accept(to, ChatColor.stripColor(message)); }

	public Inventory createInventory(InventoryHolder owner, int size, String title) {
		if (size % 9 != 0 || size < 9 || size > 54) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
		return new Inventory(owner, InventoryType.CHEST, size, title, null);
	}

	public Inventory createInventory(InventoryHolder owner, InventoryType type) { return createInventory(owner, type, null); }
	public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) { return new Inventory(owner, type, type.getDefaultSize(), title, null); }

	public boolean addRecipe(Recipe recipe) {
		NamespacedKey k = ((Keyed) recipe).getKey();
		if (recipes.containsKey(k)) throw new IllegalStateException("Duplicate recipe ignored with ID " + k);
		recipes.put(k, recipe);
		return true;
	}

	public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }
	public Iterator<Recipe> recipeIterator() { return new ArrayList<>(recipes.values()).iterator(); }

	public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

	public void registerCommand(PluginCommand c) {
		commands.put(c.getName().toLowerCase(), c);
		commands.put(c.getPlugin().getName().toLowerCase() + ":" + c.getName().toLowerCase(), c);
	}

	/** Runs a command line ("/" optional) as the sender; unknown commands and executor errors are answered as a server does. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] args = commandLine.replaceFirst("^/", "").trim().split(" +");
		PluginCommand c = commands.get(args[0].toLowerCase());
		if (c == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return false;
		}
		try {
			return c.execute(sender, args[0].toLowerCase(), Arrays.copyOfRange(args, 1, args.length)) || true;
		} catch (RuntimeException ex) {
			sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
			logger.log(Level.SEVERE, "Command exception: /" + commandLine, ex);
			return false;
		}
	}

	/** Not Bukkit: what tab gives for this line (its last word may be empty); null from the completer means player names. */
	public List<String> tabComplete(CommandSender sender, String line) {
		String s = line.replaceFirst("^/", "");
		int sp = s.indexOf(' ');
		if (sp < 0) return commands.keySet().stream().filter(k -> k.startsWith(s.toLowerCase())).toList();
		PluginCommand c = commands.get(s.substring(0, sp).toLowerCase());
		if (c == null) return List.of();
		String[] args = s.substring(sp + 1).split(" ", -1);
		List<String> r = c.tabComplete(sender, s.substring(0, sp), args);
		String last = args[args.length - 1].toLowerCase();
		return r != null ? r : online.stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(last)).toList();
	}
}
