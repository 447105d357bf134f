package me.dalvavo.enigmastorage.router;

import java.util.HashSet;
import java.util.Set;

import me.dalvavo.enigmastorage.EnigmaStorage;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;

/**
 * Item-frame entities do not load with their chunk; they arrive through
 * {@link EntitiesLoadEvent}. Router frames that are not yet registered are
 * registered here and their meshes recomputed.
 */
public class RouterEntitiesLoadListener implements Listener {

    private final EnigmaStorage main;

    public RouterEntitiesLoadListener(EnigmaStorage plugin) {
        this.main = plugin;
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        Set<Location> affectedAnchors = new HashSet<>();
        for (Entity e : event.getEntities()) {
            if (!(e instanceof ItemFrame)) {
                continue;
            }
            ItemFrame frame = (ItemFrame) e;
            if (!RouterManager.isRouterFrame(frame)) {
                continue;
            }
            if (RouterNetworkManager.isRegistered(frame.getUniqueId())) {
                continue;
            }
            Location anchor = RouterNetworkManager.registerFromFrame(frame);
            if (anchor != null) {
                affectedAnchors.add(anchor);
            }
        }
        if (affectedAnchors.isEmpty()) {
            return;
        }
        // One recompute request per affected mesh.
        for (Location anchor : affectedAnchors) {
            RouterNetworkManager.requestRecompute(anchor);
        }
    }
}
