/*
 * Starts a repeating CraftItemTask for each player who opens an inventory whose title matches the
 * display name of the registered workbench recipe's result. The task stops when that player closes
 * any inventory or quits. Tasks are keyed by player UUID, and cancelTask is the only path that
 * removes them.
 */
package me.dalvavo.enigmastorage.recipe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.dalvavo.enigmastorage.EnigmaStorage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public class RecipeListener implements Listener {

    /**
     * Holds at most one running task per player UUID; every entry is removed through cancelTask.
     */
    private final Map<UUID, BukkitTask> tasks = new ConcurrentHashMap<>();
    private final EnigmaStorage plugin;

    public RecipeListener(EnigmaStorage plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    private void onWorkbenchOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        if (RecipeRegistry.getWorkbench() == null) return;
        // Checking hasItemMeta first means getItemMeta below is only reached for results that
        // carry meta.
        if (!RecipeRegistry.getWorkbench().getResult().hasItemMeta()) return;

        // The workbench inventory is recognised by its title matching the workbench item's display name
        String title = RecipeRegistry.getWorkbench().getResult().getItemMeta().getDisplayName();
        if (!event.getView().getTitle().equals(title)) return;

        Player player = (Player) event.getPlayer();

        // Cancelling first means a second open event without a close replaces the old timer
        // instead of leaving two running.
        cancelTask(player.getUniqueId());

        // runTaskTimer with 5L, 5L runs the task first after 5 ticks and then every 5 ticks until
        // cancelled.
        BukkitTask task = new CraftItemTask(plugin, player, event.getInventory())
                .runTaskTimer(plugin, 5L, 5L);
        tasks.put(player.getUniqueId(), task);
    }

    @EventHandler
    private void onWorkbenchClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        cancelTask(event.getPlayer().getUniqueId());
    }

    @EventHandler
    private void onPlayerQuit(PlayerQuitEvent event) {
        cancelTask(event.getPlayer().getUniqueId());
    }

    /**
     * remove returns null for a UUID with no task, so calling this on close or quit without an
     * open is a no-op.
     */
    private void cancelTask(UUID uuid) {
        BukkitTask task = tasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }
}
