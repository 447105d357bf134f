/*
 * Debounces sort requests per container location through the shared recentSortCalls map. Each
 * request schedules a sort five ticks later, which is skipped when the stored timestamp is less
 * than minTimeSinceLast old.
 */
package me.dalvavo.enigmastorage.dsu.managers;

import me.dalvavo.enigmastorage.EnigmaStorage;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;

public class SorterUpdateManager {
  
  private EnigmaStorage main;
  
  public SorterUpdateManager(EnigmaStorage plugin) {
    this.main = plugin;
  }
  
  public void sortItems(Inventory inv, Long minTimeSinceLast) {
    if (inv.getLocation() == null) return;
    
    // Seeding 0 makes the first request pass the age check.
    if (!EnigmaStorage.recentSortCalls.containsKey(inv.getLocation())) {
      EnigmaStorage.recentSortCalls.put(inv.getLocation(), 0l);
    }
    
    Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(main, new Runnable() {
      @Override
      public void run() {
        // The entry can be gone here, because a seeded 0 is older than the other manager's
        // one-minute cleanup TTL.
        if (!EnigmaStorage.recentSortCalls.containsKey(inv.getLocation())) return;
        if (System.currentTimeMillis() - EnigmaStorage.recentSortCalls.get(inv.getLocation()) < minTimeSinceLast) return;
        
        // A failed sort pushes the timestamp into the future to back off further attempts
        if (SorterManager.sortItems(inv)) {
          EnigmaStorage.recentSortCalls.put(inv.getLocation(), System.currentTimeMillis());
        } else {
          // Example: a failure at time T stores T+30000, so with minTimeSinceLast of 200 the next
          // sort can run only from T+30200.
          EnigmaStorage.recentSortCalls.put(inv.getLocation(), System.currentTimeMillis() + 30000l);
        }
        
      }
    }, 5l);
  }
}
