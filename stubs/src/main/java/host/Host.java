// The stand-in host (not part of any real server): boots the Bukkit API stand-in on a server folder, loads the plug-ins,
// and runs console lines: commands and the verbs of a player's actions (see HELP). Used by host.Main and by tests.
package host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public class Host {
	static final String HELP = String.join("\n",
		"A console command (es help), `as P /<command>`, or a verb (P player; x y z in P's world, else [world] or \"world\"):",
		" join P | quit P | op P [false] | perm P <node> [true|false|unset] | slot P <0-8> | sneak P [false] | tp P x y z [world]",
		" give P <material> [amount] [name <text>] [lore <line>|<line>...]",
		" place P x y z | use P x y z <face> | use P air | break P x y z | hang P x y z <face> | interact P <id> | hit P <id>",
		" click P <slot|inv<N>> [left|right|shift|key <0-8>] | drag P <slot>... | close P | chat P <text>",
		" hopper x y z x2 y2 z2 [world] | setblock x y z <material> [world] | unload cx cz | load cx cz [world] | world <name>",
		" save | wait <ticks> | show P | block x y z [world] | entities | tab [P] /<line>",
		" region <name> x1 y1 z1 x2 y2 z2 [member...] | regionflag <name> <flag> allow|deny|unset | wgfail on|off",
		" modrinth <port> <version>... | modrinth stop | reload | stop | help");

	final Server server;
	private final boolean classpath, worldGuard, echo;
	private final StringBuilder cap = new StringBuilder(), all = new StringBuilder();
	private final Play play = new Play(this);
	private ModrinthStandIn modrinth;
	private boolean stopped;

	/** In-process (tests): loads the plug-in whose plugin.yml is on the class path, and jars in dir/plugins. The calling thread is the main thread. */
	public static Host startInProcess(Path dir, String... options) {
		return new Host(dir.toFile(), true, false, List.of(options).contains("worldguard"));
	}

	/** host.Main: jars in folder/plugins; prints as it goes. */
	static Host startConsole(File folder) {
		return new Host(folder, false, true, false);
	}

	private Host(File folder, boolean classpath, boolean echo, boolean worldGuard) {
		this.classpath = classpath;
		this.echo = echo;
		this.worldGuard = worldGuard || new File(folder, "worldguard.yml").exists();
		File bstats = new File(folder, "plugins/bStats/config.yml");
		try {
			if (!bstats.exists()) {
				bstats.getParentFile().mkdirs();
				Files.writeString(bstats.toPath(), "# bStats turned off by the server admin: nothing is sent.\nenabled: false\nserverUuid: "
					+ UUID.randomUUID() + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + bstats, e);
		}
		for (String k : new String[] { "http", "https" }) { // the host has no outside network: outside addresses go to a closed
			if (System.getProperty(k + ".proxyHost") == null) { // local port (127.* stays direct, Java's default nonProxyHosts)
				System.setProperty(k + ".proxyHost", "127.0.0.1");
				System.setProperty(k + ".proxyPort", "9");
			}
		}
		server = new Server(folder);
		regions().clear();
		server.output = this::print;
		loadAll();
		server.enablePlugins();
	}

	private void loadAll() {
		PluginManager pm = server.getPluginManager();
		if (worldGuard) {
			String yml = "name: WorldGuard\nversion: 7.0.0-standin\nmain: com.sk89q.worldguard.bukkit.WorldGuardPlugin\n";
			pm.loadPlugin(new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8))), Host.class.getClassLoader(), null);
		}
		server.loadPlugins();
		if (classpath) pm.loadPluginFromClasspath(Thread.currentThread().getContextClassLoader());
	}

	void print(String s) {
		synchronized (cap) {
			cap.append(s).append('\n');
			if (!echo) all.append(s).append('\n');
		}
		if (echo) System.out.println(s);
	}

	/** Runs one console line on the calling (main) thread; returns what was printed meanwhile. */
	public String exec(String line) {
		synchronized (cap) { cap.setLength(0); }
		try {
			run(line.stripLeading());
		} catch (HostException e) {
			print("error: " + e.getMessage());
		} catch (NumberFormatException e) {
			print("error: not a number (" + e.getMessage() + ")");
		} catch (RuntimeException e) {
			print("error: " + e);
			for (StackTraceElement el : e.getStackTrace()) print("\tat " + el);
		}
		synchronized (cap) { return cap.toString(); }
	}

	/** Runs n ticks; returns what was printed meanwhile. */
	public String ticks(int n) { return exec("wait " + n); }

	/** Everything printed since the start (in-process only). */
	public String out() { synchronized (cap) { return all.toString(); } }

	public Server server() { return server; }
	public Plugin plugin(String name) { return server.getPluginManager().getPlugin(name); }
	public boolean isStopped() { return stopped; }

	/** The online player, joining him first if he is not online. */
	public Player player(String name) {
		Player p = server.getPlayerExact(name);
		return p != null ? p : server.join(name);
	}

	public void reload() { exec("reload"); }
	public void stop() { exec("stop"); }

	static final class HostException extends RuntimeException {
		HostException(String m) { super(m); }
	}

	private void run(String line) {
		line = line.replaceFirst("\\s+#\\s.*$", ""); // "  # a comment" after a line
		if (line.isEmpty() || line.startsWith("#")) return;
		String[] a = line.split("\\s+");
		switch (a[0].toLowerCase()) {
			case "help" -> print(HELP);
			case "as" -> {
				need(a, 3);
				Player p = online(a[1]);
				String cmd = line.split("\\s+", 3)[2];
				if (!cmd.startsWith("/")) throw new HostException("`as` runs a command: as <player> /<command>");
				p.performCommand(cmd.substring(1));
			}
			case "join" -> { need(a, 2); server.join(a[1]); }
			case "quit" -> { need(a, 2); Player p = online(a[1]); play.closeTable(p); server.quit(p); }
			case "op" -> { need(a, 2); online(a[1]).setOp(a.length < 3 || Boolean.parseBoolean(a[2])); print(a[1] + " op: " + online(a[1]).isOp()); }
			case "perm" -> {
				need(a, 3);
				online(a[1]).setPermission(a[2], a.length < 4 || a[3].equals("true") ? Boolean.TRUE : a[3].equals("unset") ? null : Boolean.FALSE);
				print(a[1] + " " + a[2] + ": " + online(a[1]).hasPermission(a[2]));
			}
			case "give" -> give(a, line);
			case "slot" -> { need(a, 3); online(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2])); }
			case "sneak" -> { need(a, 2); online(a[1]).setSneaking(a.length < 3 || Boolean.parseBoolean(a[2])); }
			case "tp" -> { need(a, 5); online(a[1]).teleport(new Location(world(a, 5), num(a[2]), num(a[3]), num(a[4]))); }
			case "place", "use", "break", "hang", "interact", "hit", "click", "drag", "close", "chat", "hopper" -> play.run(a, line);
			case "setblock" -> { need(a, 5); block(world(a, 5), a, 1).setType(material(a[4])); }
			case "unload", "load" -> {
				need(a, 3);
				var c = world(a, 3).getChunkAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
				boolean ok = a[0].equalsIgnoreCase("load") ? c.load() : c.unload();
				print(c + (a[0].equalsIgnoreCase("load") ? " loaded: " : " unloaded: ") + ok);
			}
			case "world" -> { need(a, 2); server.createWorld(a[1]); }
			case "save" -> server.getWorlds().forEach(World::save);
			// In-process, `wait` runs its ticks back to back with no pause, unlike a real server,
			// which spaces ticks fifty milliseconds apart; only the console run started by
			// host.Main sleeps between ticks (see tick).
			case "wait" -> { need(a, 2); for (int i = Integer.parseInt(a[1]); i > 0; i--) tick(); }
			case "show" -> { need(a, 2); show(online(a[1])); }
			case "block" -> { need(a, 4); showBlock(block(null, a, 1)); }
			case "entities" -> {
				for (Entity e : server.entities()) {
					if (e instanceof Player) continue;
					Location l = e.getLocation();
					print("#" + e.getEntityId() + " " + e.getType() + " " + l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ()
						+ (e.isValid() ? "" : " (not loaded)") + (e.getCustomName() != null ? " name=\"" + strip(e.getCustomName()) + "\"" : "")
						+ (e instanceof ItemFrame f ? " facing " + f.getFacing() + " " + f.getRotation() + " item " + item(f.getItem()) : "")
						+ (e instanceof org.bukkit.entity.Item i ? " " + item(i.getItemStack()) : ""));
				}
			}
			case "tab" -> {
				need(a, 2);
				boolean console = a[1].startsWith("/");
				String rest = line.substring(line.indexOf('/'));
				print(String.join(", ", server.tabComplete(console ? server.getConsoleSender() : online(a[1]), rest)));
			}
			case "region" -> {
				need(a, 8);
				int[] c1 = { (int) num(a[2]), (int) num(a[3]), (int) num(a[4]) }, c2 = { (int) num(a[5]), (int) num(a[6]), (int) num(a[7]) };
				// Every region defined here lies in the world named "world", whatever world the
				// coordinates were meant for, unlike WorldGuard, which keeps a separate set of
				// regions for each world.
				regions().define(a[1], "world", c1, c2, Arrays.asList(a).subList(8, a.length));
				print("region " + a[1] + " defined");
			}
			case "regionflag" -> {
				need(a, 4);
				RegionContainer.Region r = regions().get(a[1]);
				if (r == null) throw new HostException("no region " + a[1]);
				if (a[3].equalsIgnoreCase("unset")) r.flags.remove(a[2].toLowerCase());
				else r.flags.put(a[2].toLowerCase(), StateFlag.State.valueOf(a[3].toUpperCase()));
				print("region " + a[1] + " " + a[2] + ": " + a[3].toLowerCase());
			}
			case "wgfail" -> { need(a, 2); RegionContainer.failing = a[1].equalsIgnoreCase("on"); }
			case "modrinth" -> {
				need(a, 2);
				if (modrinth != null) modrinth.stop();
				modrinth = null;
				if (a[1].equalsIgnoreCase("stop")) return;
				try {
					modrinth = new ModrinthStandIn(Integer.parseInt(a[1]), Arrays.asList(a).subList(2, a.length));
				} catch (IOException e) {
					throw new HostException("cannot start the Modrinth stand-in: " + e);
				}
				print("Modrinth stand-in on http://127.0.0.1:" + modrinth.port() + " serving " + Arrays.asList(a).subList(2, a.length));
			}
			case "reload" -> {
				for (Player p : server.getOnlinePlayers()) play.closeTable(p);
				PluginManager pm = server.getPluginManager();
				pm.disablePlugins();
				pm.clearPlugins();
				loadAll();
				server.enablePlugins();
			}
			case "stop" -> {
				if (stopped) return;
				stopped = true;
				for (Player p : server.getOnlinePlayers()) play.closeTable(p);
				server.shutdown();
				if (modrinth != null) modrinth.stop();
				print("stopped");
			}
			default -> server.dispatchCommand(server.getConsoleSender(), line);
		}
	}

	private void tick() {
		long next = System.nanoTime() + 50_000_000L;
		server.tick();
		if (echo) { // host.Main: twenty ticks a second
			long ms = (next - System.nanoTime()) / 1_000_000L;
			if (ms > 0) try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}

	/** One tick of host.Main's loop. */
	void tickOnce() { server.tick(); }

	private static RegionContainer regions() {
		return WorldGuard.getInstance().getPlatform().getRegionContainer();
	}

	private void give(String[] a, String line) {
		need(a, 3);
		Player p = online(a[1]);
		ItemStack it = new ItemStack(material(a[2]), a.length > 3 && a[3].matches("\\d+") ? Integer.parseInt(a[3]) : 1);
		int n = line.indexOf(" name "), l = line.indexOf(" lore ");
		if (n >= 0 || l >= 0) {
			ItemMeta m = it.getItemMeta();
			if (n >= 0) m.setDisplayName(color(line.substring(n + 6, l > n ? l : line.length()).trim()));
			if (l >= 0) m.setLore(Arrays.stream(line.substring(l + 6, n > l ? n : line.length()).trim().split("\\|")).map(s -> color(s.trim())).toList());
			it.setItemMeta(m);
		}
		int left = p.getInventory().addItem(it.clone()).values().stream().mapToInt(ItemStack::getAmount).sum();
		print("Gave " + (it.getAmount() - left) + " " + it.getType() + " to " + p.getName() + (left > 0 ? " (" + left + " did not fit)" : ""));
	}

	private void show(Player p) {
		Location l = p.getLocation();
		print(p.getName() + ": " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + ", " + p.getGameMode()
			+ ", op " + p.isOp() + ", sneaking " + p.isSneaking() + ", held slot " + p.getInventory().getHeldItemSlot());
		slots(" inv ", p.getInventory());
		print(" cursor: " + item(p.getItemOnCursor()));
		InventoryView v = p.getOpenInventory();
		if (v.getTopInventory() == null || v.getType() == org.bukkit.event.inventory.InventoryType.CRAFTING) {
			print(" view: none");
			return;
		}
		print(" view: \"" + strip(v.getTitle()) + "\" " + v.getType() + " " + v.getTopInventory().getSize() + " slots");
		slots(" slot ", v.getTopInventory());
	}

	private void showBlock(Block b) {
		World.Cell c = b.getWorld().cell(b.getX(), b.getY(), b.getZ());
		print(b.getWorld().getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + b.getBlockData().getAsString()
			+ (b.getState() instanceof Container ct && ct.getCustomName() != null ? " name=\"" + strip(ct.getCustomName()) + "\"" : "")
			+ (c.nbt.isEmpty() ? "" : " nbt=" + c.nbt) + (b.getChunk().isLoaded() ? "" : " (chunk not loaded)"));
		if (b.getState() instanceof Container ct) {
			slots(" slot ", ct.getInventory());
		}
	}

	/** The filled slots of an inventory, runs of equal items in one line ("slot 0-3: ..."). */
	private void slots(String label, org.bukkit.inventory.Inventory inv) {
		for (int i = 0; i < inv.getSize(); i++) {
			if (inv.getItem(i) == null) continue;
			String it = item(inv.getItem(i));
			int j = i;
			while (j + 1 < inv.getSize() && inv.getItem(j + 1) != null && item(inv.getItem(j + 1)).equals(it)) j++;
			print(label + i + (j > i ? "-" + j : "") + ": " + it);
			i = j;
		}
	}

	/** An item in one line: type, amount, name, lore, custom model data; "-" for none. */
	static String item(ItemStack it) {
		if (it == null || it.isEmpty()) return "-";
		StringBuilder sb = new StringBuilder(it.getType() + " x" + it.getAmount());
		ItemMeta m = it.hasItemMeta() ? it.getItemMeta() : null;
		if (m != null && m.hasDisplayName()) sb.append(" \"").append(strip(m.getDisplayName())).append('"');
		if (m != null && m.hasLore()) sb.append(" [").append(String.join(" | ", m.getLore().stream().map(Host::strip).toList())).append(']');
		if (m != null && m.hasCustomModelData()) sb.append(" cmd=").append(m.getCustomModelData());
		return sb.toString();
	}

	static String strip(String s) { return ChatColor.stripColor(s); }
	private static String color(String s) { return ChatColor.translateAlternateColorCodes('&', s); }

	static void need(String[] a, int n) {
		if (a.length < n) throw new HostException("too few words for `" + a[0] + "` (help lists the verbs)");
	}

	Player online(String name) {
		Player p = server.getPlayerExact(name);
		if (p == null) throw new HostException(name + " is not online (join " + name + ")");
		return p;
	}

	World world(String[] a, int i) {
		World w = server.getWorld(a.length > i ? a[i] : "world");
		if (w == null) throw new HostException("no world " + a[i]);
		return w;
	}

	/** The block at a[i..i+2] in the given world, or, when null, in the world named after the coordinates (default "world"). */
	Block block(World w, String[] a, int i) {
		if (w == null) w = world(a, i + 3);
		return w.getBlockAt((int) Math.floor(num(a[i])), (int) Math.floor(num(a[i + 1])), (int) Math.floor(num(a[i + 2])));
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new HostException("not a number: " + s);
		}
	}

	static Material material(String s) {
		Material m = Material.matchMaterial(s);
		if (m == null) throw new HostException("no material " + s);
		return m;
	}
}
