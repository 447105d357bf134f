// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

import java.util.*;
import java.util.function.Consumer;
import org.bukkit.block.*;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.*;
import org.bukkit.persistence.PersistentDataContainer;

/** A flat world: stone below y 63, grass at 63, air above; every chunk starts loaded. */
public class World {
	/** Not Bukkit: what the world keeps for one block position. */
	public static class Cell {
		public Material type;
		public BlockData data;
		public Inventory inventory;
		public String customName;
		int x, y, z;
		/** The NBT-API stand-in's block data. */
		public final Map<String, Object> nbt = new LinkedHashMap<>();
	}

	private final Server server;
	private final String name;
	private final Map<Long, Cell> cells = new HashMap<>();
	private final Map<Long, Chunk> chunks = new HashMap<>();
	private final Map<Long, DoubleChestInventory> doubles = new HashMap<>();

	public World(Server server, String name) { this.server = server; this.name = name; }

	/**
	 * Packs x and z into 26 bits each and y into the low 12 bits, so (1, 64, 2) gives 1<<38 |
	 * 2<<12 | 64; getChunkAt reuses it with y 0 for chunk coordinates.
	 */
	private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

	public String getName() { return name; }

	/** Not Bukkit: the stored state of a block (made on first use). */
	public synchronized Cell cell(int x, int y, int z) {
		return cells.computeIfAbsent(key(x, y, z), k -> {
			Cell c = new Cell();
			c.x = x; c.y = y; c.z = z;
			c.type = y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
			c.data = new BlockData(c.type);
			return c;
		});
	}

	/** Not Bukkit: sets a block's type; a new type gets fresh block data, inventory and NBT. */
	public void setCell(int x, int y, int z, Material type) {
		Cell c = cell(x, y, z);
		if (c.type == type) return;
		c.type = type;
		c.data = type == Material.NOTE_BLOCK ? new NoteBlock() : new BlockData(type);
		c.nbt.clear();
		c.customName = null;
		InventoryType it = switch (type) {
			case CHEST, TRAPPED_CHEST -> InventoryType.CHEST;
			case BARREL -> InventoryType.BARREL;
			case HOPPER -> InventoryType.HOPPER;
			case DROPPER -> InventoryType.DROPPER;
			case DISPENSER -> InventoryType.DISPENSER;
			case FURNACE -> InventoryType.FURNACE;
			case SHULKER_BOX -> InventoryType.SHULKER_BOX;
			default -> null;
		};
		c.inventory = it == null ? null : new Inventory(null, it, it.getDefaultSize(), null, new Block(this, x, y, z));
	}

	public Block getBlockAt(int x, int y, int z) {
		getChunkAt(x >> 4, z >> 4).load();
		return new Block(this, x, y, z);
	}

	public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

	/** Not Bukkit: the 54-slot inventory of a chest and its neighbour, or null for a single chest. */
	public DoubleChestInventory doubleChestInventory(Block b) {
		Block p = partner(b);
		if (p == null) return null;
		Block left = p.getX() < b.getX() || p.getZ() < b.getZ() ? p : b, right = left == b ? p : b;
		Inventory li = cell(left.getX(), left.getY(), left.getZ()).inventory, ri = cell(right.getX(), right.getY(), right.getZ()).inventory;
		long k = key(left.getX(), left.getY(), left.getZ());
		DoubleChestInventory d = doubles.get(k);
		if (d == null || d.getLeftSide() != li || d.getRightSide() != ri) doubles.put(k, d = new DoubleChestInventory(li, ri));
		return d;
	}

	private Block firstNeighbour(Block b) {
		if (b.getType() != Material.CHEST && b.getType() != Material.TRAPPED_CHEST) return null;
		for (BlockFace f : new BlockFace[] {BlockFace.WEST, BlockFace.EAST, BlockFace.NORTH, BlockFace.SOUTH}) {
			Block n = new Block(this, b.getX() + f.getModX(), b.getY(), b.getZ() + f.getModZ());
			if (n.getType() == b.getType()) return n;
		}
		return null;
	}

	private Block partner(Block b) {
		Block n = firstNeighbour(b);
		return n != null && b.equals(firstNeighbour(n)) ? n : null;
	}

	public synchronized Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(key(x, 0, z), k -> new Chunk(this, x, z)); }
	public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
	public boolean isChunkLoaded(int x, int z) { return getChunkAt(x, z).isLoaded(); }

	public List<Entity> getEntities() {
		List<Entity> l = new ArrayList<>();
		for (Entity e : server.entities()) if (e.getWorld() == this && e.isValid()) l.add(e);
		return l;
	}

	public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
		List<T> l = new ArrayList<>();
		for (Entity e : getEntities()) if (cls.isInstance(e)) l.add(cls.cast(e));
		return l;
	}

	/**
	 * Tests only each entity's position against the box, where Bukkit checks whether the entity's
	 * bounding box overlaps it.
	 */
	public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
		List<Entity> l = new ArrayList<>();
		for (Entity e : getEntities()) {
			Location p = e.getLocation();
			if (Math.abs(p.getX() - c.getX()) <= dx && Math.abs(p.getY() - c.getY()) <= dy && Math.abs(p.getZ() - c.getZ()) <= dz) l.add(e);
		}
		return l;
	}

	public <T extends Entity> T spawn(Location location, Class<T> clazz) { return spawn(location, clazz, null); }

	public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
		Location l = location.clone();
		l.setWorld(this);
		T e;
		try {
			e = clazz.getConstructor(Location.class).newInstance(l);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
		}
		if (function != null) function.accept(e);
		return server.addEntity(e);
	}

	public Item dropItem(Location location, ItemStack item) {
		if (item == null || item.isEmpty()) throw new IllegalArgumentException("Cannot drop air");
		Location l = location.clone();
		l.setWorld(this);
		return server.addEntity(new Item(l, item));
	}

	/**
	 * Drops at exactly the given location, without the random offset Bukkit adds.
	 */
	public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

	public void removeEntity(Entity e) { server.entities().remove(e); }

	/** Also writes the world (changed blocks and the entities) to <server folder>/<name>/world.yml, which a new Server reads back. */
	public void save() {
		server.getPluginManager().callEvent(new WorldSaveEvent(this));
		write();
	}

	private java.io.File file() { return new java.io.File(server.folder(), name + "/world.yml"); }

	/** Not Bukkit: saves without the event (server shutdown). */
	public synchronized void write() {
		YamlConfiguration y = new YamlConfiguration();
		for (Cell c : cells.values()) {
			NoteBlock nb = c.data instanceof NoteBlock n ? n : null;
			boolean noItems = c.inventory == null || c.inventory.isEmpty(), plain = nb == null || nb.getAsString().equals(new NoteBlock().getAsString());
			// A cell that still has its flat-world default type and no NBT, name, items or changed
			// note is left out, because cell() rebuilds that state on read.
			if (c.type == (c.y < 63 ? Material.STONE : c.y == 63 ? Material.GRASS_BLOCK : Material.AIR)
					&& c.nbt.isEmpty() && c.customName == null && noItems && plain) continue;
			String k = "blocks." + c.x + "," + c.y + "," + c.z + ".";
			y.set(k + "type", c.type.name());
			if (nb != null) y.set(k + "note", nb.getInstrument().name() + " " + nb.getNote().getId());
			if (!c.nbt.isEmpty()) y.set(k + "nbt", PersistentDataContainer.encodeTyped(c.nbt));
			y.set(k + "name", c.customName);
			if (!noItems) y.set(k + "items", Arrays.asList(c.inventory.getContents()));
		}
		List<Map<String, Object>> es = new ArrayList<>();
		for (Entity e : server.entities()) {
			if (e.getWorld() != this || e instanceof Player) continue;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("class", e.getClass().getSimpleName());
			m.put("uuid", e.getUniqueId().toString());
			m.put("at", List.of(e.getLocation().getX(), e.getLocation().getY(), e.getLocation().getZ()));
			m.put("pdc", e.getPersistentDataContainer().serialize());
			m.put("name", e.getCustomName());
			if (e instanceof Item i) m.put("item", i.getItemStack());
			if (e instanceof ItemFrame f) {
				m.put("item", f.getItem().isEmpty() ? null : f.getItem());
				m.put("frame", f.getRotation() + " " + f.getFacing() + " " + f.isVisible() + " " + f.isFixed());
			}
			es.add(m);
		}
		y.set("entities", es);
		try {
			y.save(file());
		} catch (java.io.IOException ex) {
			server.getLogger().log(java.util.logging.Level.SEVERE, "Could not save world " + name, ex);
		}
	}

	/** Not Bukkit: reads world.yml (no events). */
	@SuppressWarnings("unchecked")
	public void read() {
		YamlConfiguration y = YamlConfiguration.loadConfiguration(file());
		ConfigurationSection b = y.getConfigurationSection("blocks");
		if (b != null) for (String k : b.getKeys(false)) {
			String[] p = k.split(",");
			int x = Integer.parseInt(p[0]), yy = Integer.parseInt(p[1]), z = Integer.parseInt(p[2]);
			// setCell runs first so that a container type gets its inventory before the items are
			// put in, and a note block gets NoteBlock data before its note is set.
			setCell(x, yy, z, Material.valueOf(b.getString(k + ".type")));
			Cell c = cell(x, yy, z);
			if (c.data instanceof NoteBlock nb && b.getString(k + ".note") != null) {
				String[] n = b.getString(k + ".note").split(" ");
				nb.setInstrument(Instrument.valueOf(n[0]));
				nb.setNote(new Note(Integer.parseInt(n[1])));
			}
			if (b.get(k + ".nbt") instanceof ConfigurationSection s) c.nbt.putAll((Map<String, Object>) PersistentDataContainer.decodeTyped(s.getValues(false)));
			c.customName = b.getString(k + ".name");
			List<?> items = b.getList(k + ".items");
			if (items != null) for (int i = 0; i < items.size(); i++) c.inventory.setItem(i, (ItemStack) items.get(i));
		}
		for (Object o : y.getList("entities", List.of())) {
			Map<String, Object> m = (Map<String, Object>) o;
			List<Number> at = (List<Number>) m.get("at");
			Location l = new Location(this, at.get(0).doubleValue(), at.get(1).doubleValue(), at.get(2).doubleValue());
			// Any class other than Item or GlowItemFrame, and an Item without a stored stack, is
			// rebuilt as an ItemFrame.
			Entity e = m.get("item") instanceof ItemStack s && "Item".equals(m.get("class")) ? new Item(l, s)
					: "GlowItemFrame".equals(m.get("class")) ? new GlowItemFrame(l) : new ItemFrame(l);
			e.setUniqueId(UUID.fromString((String) m.get("uuid")));
			e.getPersistentDataContainer().copyFrom(PersistentDataContainer.deserialize((Map<?, ?>) m.get("pdc")));
			e.setCustomName((String) m.get("name"));
			if (e instanceof ItemFrame f) {
				String[] fr = ((String) m.get("frame")).split(" ");
				f.setItem((ItemStack) m.get("item"), false);
				f.setRotation(Rotation.valueOf(fr[0]));
				f.setFacingDirection(BlockFace.valueOf(fr[1]), true);
				f.setVisible(Boolean.parseBoolean(fr[2]));
				f.setFixed(Boolean.parseBoolean(fr[3]));
			}
			server.addEntity(e);
		}
	}

	@Override public String toString() { return "World{name=" + name + "}"; }
}
