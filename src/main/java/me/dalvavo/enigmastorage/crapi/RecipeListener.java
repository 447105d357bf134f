/*
 * Starts a repeating craft check when a player opens an inventory whose title matches the
 * registered workbench result's display name, and stops it when they close any inventory. Tasks
 * are kept per player, so each player has at most one running check at a time.
 */
package me.dalvavo.enigmastorage.crapi;

import java.util.HashMap;
import java.util.Map;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.recipe.CraftItemTask;
import me.dalvavo.enigmastorage.recipe.RecipeRegistry;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.scheduler.BukkitTask;

public class RecipeListener implements Listener {

    /**
     * Maps each player to their running check task; entries are added on open and removed on close
     * or reopen.
     */
    Map<Player, BukkitTask> tasks = new HashMap<>();
    private EnigmaStorage main;

    RecipeListener(EnigmaStorage plugin){
        this.main = plugin;
    }

    @EventHandler
    private void  recipeCheck(InventoryOpenEvent event){
        if(!(event.getPlayer() instanceof Player)) { return; }
        if(RecipeRegistry.getWorkbench() == null){ return; }
        // Without item meta there is no display name to match a title against, so no inventory
        // counts as the workbench.
        if(!RecipeRegistry.getWorkbench().getResult().hasItemMeta()){ return; }
        String workbenchTitle = RecipeRegistry.getWorkbench().getResult().getItemMeta().getDisplayName();
        if(!event.getView().getTitle().equals(workbenchTitle)) { return; }
        Player player = (Player)event.getPlayer();
        // Cancels any earlier task before starting a new one, so reopening never leaves two timers
        // running for one player.
        if(tasks.containsKey(player)){
            tasks.get(player).cancel();
            tasks.remove(player);
        }
        // Check the open workbench for a matching recipe every 5 ticks
        BukkitTask task = new CraftItemTask(main, player, event.getInventory()).runTaskTimer(main, 5, 5);
        tasks.put(player, task);
    }

    @EventHandler
    private void onCraftingClose(InventoryCloseEvent event){
        if(!(event.getPlayer() instanceof Player)) { return; }
        Player player = (Player)event.getPlayer();
        // Any inventory close stops the check and drops the entry, which also keeps the map from
        // holding finished tasks.
        if(tasks.containsKey(player)){
            tasks.get(player).cancel();
            tasks.remove(player);
        }
    }

}
