/*
 * On each join while EnigmaStorage.loadpack is set, the URL under resourcepack-url is read from
 * the plugin config and sent to the player as a resource pack, followed by a localized notice when
 * packmsg is set. A missing or blank URL logs a warning on every join and sends nothing, because
 * the empty default makes a missing key take the blank branch.
 */
package me.dalvavo.enigmastorage.io;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Sends the plug-in's resource pack (config resourcepack-url) to joining players when
 * loadresourcepack is on, and tells them about it when resourcepackmessage is on.
 */
public class ConfigManager implements Listener {

    private final EnigmaStorage plugin;

    public ConfigManager(EnigmaStorage plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!EnigmaStorage.loadpack) return;
        String url = plugin.getConfig().getString("resourcepack-url", "");
        if (url == null || url.isBlank()) {
            plugin.getLogger().warning("loadresourcepack is on but resourcepack-url is empty");
            return;
        }
        Player player = event.getPlayer();
        player.setResourcePack(url);
        if (EnigmaStorage.packmsg) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN + LanguageManager.getValue("resourcepackmsg"));
        }
    }
}
