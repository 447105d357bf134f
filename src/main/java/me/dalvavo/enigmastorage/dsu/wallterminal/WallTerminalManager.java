package me.dalvavo.enigmastorage.dsu.wallterminal;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.managers.WirelessManager;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTItem;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manages Wall Terminal items (Glow Item Frames) and their PDC-based link data.
 * <p>
 * Once placed, the frame holds an invisible internal placeholder item.
 * Link data (x, y, z, world) lives in the Persistent Data Container on the frame entity.
 */
public class WallTerminalManager {

    public static final int     WALL_TERMINAL_CMD          = 13005;
    public static final int     WALL_TERMINAL_INTERNAL_CMD = 13006;  // internal placeholder CMD
    /** NBT key for the wall terminal tag */
    public static final String  NBT_WALL_TERMINAL_ITEM     = "es_wall_terminal";

    // ── PDC Keys (lazily created on first use) ──
    private static NamespacedKey keyWallTerminal;
    private static NamespacedKey keyPlacer;
    private static NamespacedKey keyX;
    private static NamespacedKey keyY;
    private static NamespacedKey keyZ;
    private static NamespacedKey keyWorld;

    private static NamespacedKey kWall()   { if (keyWallTerminal == null) keyWallTerminal = new NamespacedKey(EnigmaStorage.getInstance(), "es_wall_terminal"); return keyWallTerminal; }
    private static NamespacedKey kPlacer() { if (keyPlacer        == null) keyPlacer        = new NamespacedKey(EnigmaStorage.getInstance(), "es_placer_uuid");   return keyPlacer; }
    private static NamespacedKey kX()      { if (keyX             == null) keyX             = new NamespacedKey(EnigmaStorage.getInstance(), "es_link_x");        return keyX; }
    private static NamespacedKey kY()      { if (keyY             == null) keyY             = new NamespacedKey(EnigmaStorage.getInstance(), "es_link_y");        return keyY; }
    private static NamespacedKey kZ()      { if (keyZ             == null) keyZ             = new NamespacedKey(EnigmaStorage.getInstance(), "es_link_z");        return keyZ; }
    private static NamespacedKey kWorld()  { if (keyWorld         == null) keyWorld         = new NamespacedKey(EnigmaStorage.getInstance(), "es_link_world");    return keyWorld; }

    // ── Item builder ──────────────────────────────────────────────────────

    /**
     * Creates a new Wall Terminal item (Glow Item Frame, unlinked).
     */
    public static ItemStack createWallTerminal() {
        ItemStack item = new ItemStack(Material.GLOW_ITEM_FRAME);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + LanguageManager.getValue("wallterminal_name"));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.setCustomModelData(WALL_TERMINAL_CMD);
        meta.setLore(Arrays.asList(
            ChatColor.GRAY + "---------------------",
            ChatColor.RED.toString() + ChatColor.BOLD + LanguageManager.getValue("unlinked"),
            ChatColor.GRAY + LanguageManager.getValue("clicktolink"),
            ChatColor.GRAY + "---------------------",
            ChatColor.AQUA + LanguageManager.getValue("wallterminal_marker")
        ));
        item.setItemMeta(meta);
        NBTItem nbt = new NBTItem(item);
        nbt.setBoolean(NBT_WALL_TERMINAL_ITEM, true);
        return nbt.getItem();
    }

    /**
     * Writes link data to an existing Wall Terminal item via lore.
     * Also writes the NBT link data.
     */
    public static void updateWallTerminal(ItemStack terminal, int x, int y, int z, World world) {
        ItemMeta meta = terminal.getItemMeta();
        meta.setCustomModelData(WALL_TERMINAL_CMD);
        meta.setLore(Arrays.asList(
            ChatColor.GREEN.toString() + ChatColor.BOLD + LanguageManager.getValue("linked"),
            ChatColor.GRAY + "X: " + ChatColor.RED + x,
            ChatColor.GRAY + "Y: " + ChatColor.RED + y,
            ChatColor.GRAY + "Z: " + ChatColor.RED + z,
            ChatColor.GRAY + LanguageManager.getValue("world") + ": " + ChatColor.RED + world.getName(),
            "",
            ChatColor.AQUA + LanguageManager.getValue("wallterminal_marker")
        ));
        terminal.setItemMeta(meta);

        // Also write NBT link data
        WirelessManager.writeLinkToNBT(terminal, x, y, z, world);
    }

    // ── Item identity ─────────────────────────────────────────────────────

    public static boolean isWallTerminalItem(ItemStack item) {
        if (item == null || item.getType() != Material.GLOW_ITEM_FRAME) return false;
        if (!item.hasItemMeta()) return false;

        try {
            NBTItem nbt = new NBTItem(item);
            return nbt.hasTag(NBT_WALL_TERMINAL_ITEM) && nbt.getBoolean(NBT_WALL_TERMINAL_ITEM);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Returns true if the item is linked to a DSU. */
    public static boolean isLinked(ItemStack item) {
        if (!isWallTerminalItem(item)) return false;
        // Primary check: NBT link data
        if (WirelessManager.hasLinkNBT(item)) return true;
        // Fallback: check lore for linked state
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return false;
        List<String> lore = meta.getLore();
        if (lore == null || lore.isEmpty()) return false;
        return lore.get(0).equals(ChatColor.GREEN.toString() + ChatColor.BOLD + LanguageManager.getValue("linked"));
    }


    // ── Frame identity ────────────────────────────────────────────────────

    /** Returns true if the ItemFrame has been activated as a Wall Terminal. */
    public static boolean isWallTerminalFrame(ItemFrame frame) {
        if (frame == null) return false;
        try {
            PersistentDataContainer pdc = frame.getPersistentDataContainer();
            Byte v = pdc.get(kWall(), PersistentDataType.BYTE);
            return v != null && v == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    // ── Link parsing ──────────────────────────────────────────────────────

    /**
     * Parses DSU location from the Wall Terminal item's NBT link data first,
     * falling back to lore-based parsing.
     * Expected lore format (linked):
     *   line 1 = linked marker
     *   line 2 = "X: NNN"
     *   line 3 = "Y: NNN"
     *   line 4 = "Z: NNN"
     *   line 5 = "World: WORLDNAME"
     * Returns null if unlinked or world is missing.
     */
    public static Location parseLocFromItem(ItemStack item) {
        if (!isWallTerminalItem(item) || !item.hasItemMeta()) return null;

        // Primary: NBT link data
        Location nbtLoc = WirelessManager.readLinkFromNBT(item);
        if (nbtLoc != null) return nbtLoc;

        // Fallback: lore parsing
        List<String> lore = item.getItemMeta().getLore();
        if (lore == null || lore.size() < 5) return null;

        try {
            int x = parseIntFromLine(lore.get(1));
            int y = parseIntFromLine(lore.get(2));
            int z = parseIntFromLine(lore.get(3));
            String worldLine = ChatColor.stripColor(lore.get(4));
            String worldPrefix = LanguageManager.getValue("world") + ":";
            int idx = worldLine.indexOf(worldPrefix);
            if (idx < 0) return null;
            String worldName = worldLine.substring(idx + worldPrefix.length()).trim();
            World w = Bukkit.getWorld(worldName);
            if (w == null) return null;
            return new Location(w, x, y, z);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** Extracts the integer value after the first ':' in a stripped lore line.
     *  @throws NumberFormatException if no ':' is found or the value is not a number */
    private static int parseIntFromLine(String line) throws NumberFormatException {
        String clean = ChatColor.stripColor(line);
        int colon = clean.indexOf(':');
        if (colon < 0) throw new NumberFormatException(line);
        return Integer.parseInt(clean.substring(colon + 1).trim());
    }

    // ── Frame activation ──────────────────────────────────────────────────

    /**
     * Sets up an ItemFrame as an active Wall Terminal.
     * Called by the listener one tick after the frame is placed so we can set PDC
     * after vanilla's placement logic has set up the frame state.
     *
     * @param frame       the freshly placed ItemFrame
     * @param rackLoc     the target DSU Rack location
     * @param placerUUID  UUID of the player who placed the frame (may be null)
     */
    public static void activateFrame(ItemFrame frame, Location rackLoc, UUID placerUUID) {
        // Place the internal item and hide the frame
        ItemStack internal = createWallTerminalInternal();
        frame.setItem(internal, false);
        frame.setVisible(false);

        // Hidden custom name
        String label = ChatColor.AQUA + LanguageManager.getValue("wallterminal_label") + " "
                + ChatColor.GRAY + rackLoc.getBlockX() + ", "
                + rackLoc.getBlockY() + ", "
                + rackLoc.getBlockZ();
        frame.setCustomName(label);
        frame.setCustomNameVisible(false);

        // PDC link data
        PersistentDataContainer pdc = frame.getPersistentDataContainer();
        pdc.set(kWall(), PersistentDataType.BYTE, (byte) 1);
        if (placerUUID != null) {
            pdc.set(kPlacer(), PersistentDataType.STRING, placerUUID.toString());
        }
        pdc.set(kX(), PersistentDataType.INTEGER, rackLoc.getBlockX());
        pdc.set(kY(), PersistentDataType.INTEGER, rackLoc.getBlockY());
        pdc.set(kZ(), PersistentDataType.INTEGER, rackLoc.getBlockZ());
        if (rackLoc.getWorld() != null) {
            pdc.set(kWorld(), PersistentDataType.STRING, rackLoc.getWorld().getName());
        }
    }

    /**
     * Extracts link coordinates from an active Wall Terminal frame.
     * Returns null if any PDC key is missing or the world is not loaded.
     */
    public static Location extractCoords(ItemFrame frame) {
        try {
            PersistentDataContainer pdc = frame.getPersistentDataContainer();
            Integer x = pdc.get(kX(), PersistentDataType.INTEGER);
            Integer y = pdc.get(kY(), PersistentDataType.INTEGER);
            Integer z = pdc.get(kZ(), PersistentDataType.INTEGER);
            String worldName = pdc.get(kWorld(), PersistentDataType.STRING);
            if (x == null || y == null || z == null || worldName == null) return null;
            World w = Bukkit.getWorld(worldName);
            if (w == null) return null;
            return new Location(w, x, y, z);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reconstructs a Wall Terminal item stack from an active frame's PDC data.
     * Used when a player breaks the frame with a Sorter Wrench to reclaim their terminal.
     */
    public static ItemStack reconstructItemStack(ItemFrame frame) {
        ItemStack item = createWallTerminal();
        Location loc = extractCoords(frame);
        if (loc != null && loc.getWorld() != null) {
            updateWallTerminal(item, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), loc.getWorld());
        }
        return item;
    }

    /**
     * Creates the internal placeholder item placed in the frame.
     * Uses an unbreakable STONE_AXE with its own custom model data.
     */
    public static ItemStack createWallTerminalInternal() {
        ItemStack item = new ItemStack(Material.STONE_AXE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + LanguageManager.getValue("wallterminal_marker"));
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.setCustomModelData(WALL_TERMINAL_INTERNAL_CMD);
        item.setItemMeta(meta);
        return item;
    }
}
