/*
 * Builds, recognises, places and removes routers: a carried router is a PAPER item marked by a
 * boolean NBT tag, and a placed router is an invisible upward-facing ItemFrame marked by a byte in
 * its persistent data container. The frame holds a separate unmarked PAPER item whose custom model
 * data shows the on or off look. An optional rack anchor lives in item NBT on the carried token
 * and in the frame's PDC once placed, under the same key names but in separate storage.
 * RouterNetworkManager reads the frame-side anchor and powered flag and drives setRouterPowered.
 * The PDC keys are built on first use from the plugin instance, so they must not be touched before
 * that instance exists.
 */
package me.dalvavo.enigmastorage.router;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.nbtapi.changeme.nbtapi.NBTItem;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Gestor de Routers (ItemFrames decorativos con enlace opcional a un Rack).
 *
 * Identificación del Router (estable, no visual):
 *  - Ítem: PAPER con NBT propio (RouterManager.NBT_ROUTER_ITEM).
 *  - Entidad colocada: ItemFrame con PDC "es_router_frame" = 1
 *    y CustomModelData opcional para pack.
 *
 * Enlace opcional al anchor rack (PDC del ItemFrame):
 *   - es_router_ax / ay / az (int), es_router_aw (String world name).
 */
public class RouterManager {

    /**
     * Marca NBT del ítem de router.
     */
    public static final String NBT_ROUTER_ITEM = "es_router";
    /**
     * Anchor tag names for the item NBT; the kAnchor* keys below reuse the same strings as PDC key
     * names on the frame.
     */
    public static final String NBT_ANCHOR_X = "es_router_ax";
    public static final String NBT_ANCHOR_Y = "es_router_ay";
    public static final String NBT_ANCHOR_Z = "es_router_az";
    public static final String NBT_ANCHOR_WORLD = "es_router_aw";

    /** Lookup stable (persistencia entre runtime/restart). */
    private static NamespacedKey keyFrame;

    /**
     * Created on the first call rather than in a static initializer, because the key needs the
     * plugin instance from EnigmaStorage.getInstance().
     */
    private static NamespacedKey kFrame() {
        if (keyFrame == null) {
            keyFrame = new NamespacedKey(EnigmaStorage.getInstance(), "es_router_frame");
        }
        return keyFrame;
    }

    /**
     * Returns an unlinked token with only the description line as lore; linkAnchor later replaces
     * that lore and adds the anchor tags.
     */
    public static ItemStack createRouter() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + LanguageManager.getValue("router_name"));
            meta.setCustomModelData(ROUTER_CMD);

            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.setLore(Collections.singletonList(ChatColor.GRAY + LanguageManager.getValue("router_desc")));
            item.setItemMeta(meta);
        }

        // The boolean tag is written after the meta, and isRouterItem checks only this tag, not
        // the name or the model data.
        NBTItem nbt = new NBTItem(item);
        nbt.setBoolean(NBT_ROUTER_ITEM, true);
        return nbt.getItem();
    }

    /**
     * All three checks must pass: PAPER type, existing meta, and the tag present and true; any
     * exception while reading NBT counts as not a router.
     */
    public static boolean isRouterItem(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER) return false;
        if (!item.hasItemMeta()) return false;
        try {
            NBTItem nbt = new NBTItem(item);
            return nbt.hasTag(NBT_ROUTER_ITEM) && nbt.getBoolean(NBT_ROUTER_ITEM);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Carries no router tag, so isRouterItem is false for the item shown inside a frame; only the
     * model data separates powered (ROUTER_CMD) from unpowered (ROUTER_OFF_CMD).
     */
    private static ItemStack createInternalItem(boolean powered) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(powered ? ROUTER_CMD : ROUTER_OFF_CMD);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Vincula un ItemStack de Router con un anchor (para token que se colocará como frame). */
    public static ItemStack linkAnchor(ItemStack router, int x, int y, int z, World w) {
        // A null router is returned as null, but w must not be null, because w.getName() is called
        // on it.
        if (router == null) return router;
        ItemMeta meta = router.getItemMeta();
        if (meta != null) {
            // Builds fresh lore that replaces the existing lines: a linked header, X, Y, Z, the
            // world name, then the description again.
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GREEN + "" + ChatColor.BOLD + LanguageManager.getValue("linked"));
            lore.add(ChatColor.GRAY + "X: " + ChatColor.RED + x);
            lore.add(ChatColor.GRAY + "Y: " + ChatColor.RED + y);
            lore.add(ChatColor.GRAY + "Z: " + ChatColor.RED + z);
            lore.add(ChatColor.GRAY + LanguageManager.getValue("world") + ": " + ChatColor.RED + w.getName());
            lore.add(ChatColor.GRAY + LanguageManager.getValue("router_desc"));
            meta.setLore(lore);
            router.setItemMeta(meta);
        }
        // Block coordinates go in as ints and the world as its name; getAnchor resolves that name
        // back to a loaded world.
        NBTItem nbt = new NBTItem(router);
        nbt.setInteger(NBT_ANCHOR_X, x);
        nbt.setInteger(NBT_ANCHOR_Y, y);
        nbt.setInteger(NBT_ANCHOR_Z, z);
        nbt.setString(NBT_ANCHOR_WORLD, w.getName());
        return nbt.getItem();
    }

    /** True si el router-token (item) tiene marca de anchor. */
    public static boolean isLinked(ItemStack item) {
        // All four anchor tags are required, so a token with only some of them counts as unlinked.
        if (!isRouterItem(item)) return false;
        try {
            NBTItem nbt = new NBTItem(item);
            return nbt.hasTag(NBT_ANCHOR_X)
                && nbt.hasTag(NBT_ANCHOR_Y)
                && nbt.hasTag(NBT_ANCHOR_Z)
                && nbt.hasTag(NBT_ANCHOR_WORLD);
        } catch (Exception e) {
            return false;
        }
    }

    /** Coordenadas ancla guardadas en el NBT del token de router. */
    public static Location getAnchor(ItemStack item) {
        // Returns null when the token is unlinked, the named world is not loaded, or reading
        // fails; for example, stored 10, 64, -3 becomes a Location at 10.0, 64.0, -3.0.
        if (!isLinked(item)) return null;
        try {
            NBTItem nbt = new NBTItem(item);
            int x = nbt.getInteger(NBT_ANCHOR_X);
            int y = nbt.getInteger(NBT_ANCHOR_Y);
            int z = nbt.getInteger(NBT_ANCHOR_Z);
            World w = Bukkit.getWorld(nbt.getString(NBT_ANCHOR_WORLD));
            if (w == null) return null;
            return new Location(w, x, y, z);
        } catch (Exception e) {
            return null;
        }
    }

    /** ¿La entidad es un Router colocado? Lee PDC. */
    public static boolean isRouterFrame(Entity entity) {
        // Only a stored byte equal to 1 counts; a frame without the key, or with any other value,
        // is not a router.
        if (!(entity instanceof ItemFrame frame)) return false;
        try {
            PersistentDataContainer pdc = frame.getPersistentDataContainer();
            Byte v = pdc.get(kFrame(), PersistentDataType.BYTE);
            return v != null && v == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Coloca un Router como ItemFrame decorativo sobre la cara superior del
     * soporte.
     */
    public static ItemFrame placeRouter(Location supportBlockLoc, Player player, Location anchorRack) {
        // player must be non-null because its location sets the rotation after the spawn.
        World world = supportBlockLoc.getWorld();
        if (world == null) return null;

        // The frame sits in the cell above the support: a support at (5, 63, 5) gives a frame cell
        // of (5, 64, 5).
        Location frameBlock = supportBlockLoc.clone().add(0, 1, 0);
        // Any router frame already in that cell is unregistered and deleted first, so this path
        // never leaves two routers in one cell.
        clearFramesInCell(world, frameBlock);

        ItemFrame frame;
        try {
            // Bukkit runs this consumer before the entity joins the world, so the router and
            // powered tags already exist when other code first sees the frame.
            frame = world.spawn(frameBlock, ItemFrame.class, f -> {
                f.setFacingDirection(BlockFace.UP, true);
                // A new router always starts powered, with its byte set to 1 below; a drop chance
                // of 0 keeps the internal item from dropping when the frame breaks.
                f.setItem(createInternalItem(true), false);
                f.setVisible(false);
                f.setFixed(false);
                f.setPersistent(true);
                f.setItemDropChance(0f);

                PersistentDataContainer pdc = f.getPersistentDataContainer();
                pdc.set(kFrame(), PersistentDataType.BYTE, (byte) 1);
                pdc.set(kPowered(), PersistentDataType.BYTE, (byte) 1);

                // Anchor keys are written only for a rack location with a world; otherwise the
                // frame has no anchor and extractAnchor returns null for it.
                if (anchorRack != null && anchorRack.getWorld() != null) {
                    pdc.set(kAnchorX(), PersistentDataType.INTEGER, anchorRack.getBlockX());
                    pdc.set(kAnchorY(), PersistentDataType.INTEGER, anchorRack.getBlockY());
                    pdc.set(kAnchorZ(), PersistentDataType.INTEGER, anchorRack.getBlockZ());
                    pdc.set(kAnchorWorld(), PersistentDataType.STRING, anchorRack.getWorld().getName());
                }
            });
        } catch (IllegalArgumentException ex) {
            // Failure to spawn the frame here is reported as a null return, just like a missing
            // world or an invalid frame.
            return null;
        }

        if (!frame.isValid()) return null;

        // Rotation is measured from the centre of the frame cell, so a player standing on the same
        // block still gets a defined direction.
        frame.setRotation(rotationTowards(frameBlock.clone().add(0.5, 0, 0.5), player.getLocation()));
        return frame;
    }

    /** Quita un Router colocado y devuelve el ítem de vuelta. */
    public static ItemStack removeRouter(ItemFrame frame) {
        // Frames that are not routers are left alone and null is returned. The result is a fresh
        // createRouter item, so the frame's anchor is not copied into it.
        if (!isRouterFrame(frame)) return null;
        frame.setItem(null, false);
        frame.remove();
        return createRouter();
    }

    // ---------------------------------------------------------------------
    // Persistencia de anchor y powered en el PDC del ItemFrame
    // ---------------------------------------------------------------------

    private static NamespacedKey keyAnchorX;
    private static NamespacedKey keyAnchorY;
    private static NamespacedKey keyAnchorZ;
    private static NamespacedKey keyAnchorWorld;
    private static NamespacedKey keyPowered;

    /**
     * These lazy keys mirror kFrame; the anchor keys match the NBT_ANCHOR_* strings.
     */
    private static NamespacedKey kAnchorX() {
        if (keyAnchorX == null) keyAnchorX = new NamespacedKey(EnigmaStorage.getInstance(), "es_router_ax");
        return keyAnchorX;
    }

    private static NamespacedKey kAnchorY() {
        if (keyAnchorY == null) keyAnchorY = new NamespacedKey(EnigmaStorage.getInstance(), "es_router_ay");
        return keyAnchorY;
    }

    private static NamespacedKey kAnchorZ() {
        if (keyAnchorZ == null) keyAnchorZ = new NamespacedKey(EnigmaStorage.getInstance(), "es_router_az");
        return keyAnchorZ;
    }

    private static NamespacedKey kAnchorWorld() {
        if (keyAnchorWorld == null) keyAnchorWorld = new NamespacedKey(EnigmaStorage.getInstance(), "es_router_aw");
        return keyAnchorWorld;
    }

    private static NamespacedKey kPowered() {
        if (keyPowered == null) keyPowered = new NamespacedKey(EnigmaStorage.getInstance(), "es_router_powered");
        return keyPowered;
    }

    /** Lee el anchor guardado en el PDC del ItemFrame. */
    public static Location extractAnchor(ItemFrame frame) {
        // Like getAnchor, this needs all four values and a loaded world, otherwise it returns
        // null.
        if (frame == null) return null;
        try {
            PersistentDataContainer pdc = frame.getPersistentDataContainer();
            Integer x = pdc.get(kAnchorX(), PersistentDataType.INTEGER);
            Integer y = pdc.get(kAnchorY(), PersistentDataType.INTEGER);
            Integer z = pdc.get(kAnchorZ(), PersistentDataType.INTEGER);
            String worldName = pdc.get(kAnchorWorld(), PersistentDataType.STRING);
            if (x == null || y == null || z == null || worldName == null) return null;
            World w = Bukkit.getWorld(worldName);
            if (w == null) return null;
            return new Location(w, x, y, z);
        } catch (Exception e) {
            return null;
        }
    }

    /** Lee el estado powered del frame (PDC). */
    public static boolean readPowered(ItemFrame frame) {
        // A missing value or a read error counts as powered; only a stored 0 gives false, and a
        // null frame gives false.
        if (frame == null) return false;
        try {
            Byte v = frame.getPersistentDataContainer().get(kPowered(), PersistentDataType.BYTE);
            return v == null || v == 1;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Actualiza el powered del Router: reemplaza el ítem con CustomModelData
     * correspondiente (encendido/apagado) y persiste en PDC.
     */
    public static void setRouterPowered(ItemFrame frame, boolean powered) {
        // The item is swapped before the PDC write, so the model changes even if that write throws
        // and is ignored.
        if (frame == null) return;
        frame.setItem(createInternalItem(powered), false);
        try {
            frame.getPersistentDataContainer().set(kPowered(), PersistentDataType.BYTE, (byte) (powered ? 1 : 0));
        } catch (Exception ignored) {
        }
    }

    /** Borra los Routers ya colocados en el mismo bloque de colocación. */
    private static void clearFramesInCell(World world, Location frameBlock) {
        // The search box of 1.1 around the cell centre also reaches nearby cells; the
        // block-coordinate check below keeps only frames in the exact cell.
        Location center = frameBlock.clone().add(0.5, 0.5, 0.5);
        for (Entity e : world.getNearbyEntities(center, 1.1, 1.1, 1.1)) {
            if (!isRouterFrame(e)) continue;
            Location l = e.getLocation();
            if (l.getBlockX() == frameBlock.getBlockX()
                && l.getBlockY() == frameBlock.getBlockY()
                && l.getBlockZ() == frameBlock.getBlockZ()) {
                // Limpia el indice RAM antes de borrar la entidad.
                RouterNetworkManager.unregister((ItemFrame) e);
                ((ItemFrame) e).setItem(null, false);
                e.remove();
            }
        }
    }

    /** Calcula la rotación (8 direcciones) del frame respecto al jugador. */
    private static Rotation rotationTowards(Location router, Location player) {
        // atan2(dx, dz) measures the angle from +Z toward +X: a player due +X gives 90 degrees and
        // index 2 (CLOCKWISE); due -X gives -90 degrees, shifted to 270, and index 6.
        double dx = player.getX() - router.getX();
        double dz = player.getZ() - router.getZ();

        double angle = Math.toDegrees(Math.atan2(dx, dz));
        if (angle < 0) angle += 360;

        // Rounding to 45-degree steps can produce 8 for angles of 337.5 and above; for example 350
        // gives round(7.78) = 8, which % 8 wraps to 0 (NONE).
        int step = (int) Math.round(angle / 45.0) % 8;
        return ROTATIONS[step];
    }

    /**
     * Index i means i steps of 45 degrees clockwise, matching the step computed in
     * rotationTowards.
     */
    private static final Rotation[] ROTATIONS = {
        Rotation.NONE,
        Rotation.CLOCKWISE_45,
        Rotation.CLOCKWISE,
        Rotation.CLOCKWISE_135,
        Rotation.FLIPPED,
        Rotation.FLIPPED_45,
        Rotation.COUNTER_CLOCKWISE,
        Rotation.COUNTER_CLOCKWISE_45
    };

    /**
     * Custom model data values for the powered and unpowered internal item; ROUTER_CMD is also set
     * on the carried router item.
     */
    public static final int ROUTER_CMD     = 13007;
    public static final int ROUTER_OFF_CMD = 13008;

}
