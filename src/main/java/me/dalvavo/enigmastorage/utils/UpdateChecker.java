package me.dalvavo.enigmastorage.utils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import me.dalvavo.enigmastorage.EnigmaStorage;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Asks Modrinth's API (config update-checker.api-url) off the main thread for the project's versions.
 * When the newest is newer than the running version it is logged, and operators who join are told
 * when notify-ops is on. An unreachable API gives one warning.
 */
public class UpdateChecker implements Listener {

    public static final String DEFAULT_API = "https://api.modrinth.com";

    private final EnigmaStorage plugin;
    private final String slug;
    private final boolean notifyOps;
    /** The newer version found, or null. */
    private volatile String newer;

    public UpdateChecker(EnigmaStorage plugin, String slug, boolean notifyOps) {
        this.plugin = plugin;
        this.slug = slug;
        this.notifyOps = notifyOps;
    }

    public void check() {
        String base = plugin.getConfig().getString("update-checker.api-url", DEFAULT_API);
        String current = plugin.getDescription().getVersion();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String newest = fetchNewest(base.replaceAll("/+$", "") + "/v2/project/" + slug + "/version");
                if (newest != null && compareVersions(newest, current) > 0) {
                    newer = newest;
                    plugin.getLogger().info(message(newest, current));
                }
            } catch (Exception e) {
                plugin.getLogger().warning(LanguageManager.getValue("updatecheckfailed").replace("{error}", String.valueOf(e)));
            }
        });
    }

    /** The highest version_number of the list, or null when the list is empty. */
    private static String fetchNewest(String address) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        con.setRequestProperty("User-Agent", "EnigmaStorage update checker");
        if (con.getResponseCode() != 200) throw new java.io.IOException("HTTP " + con.getResponseCode() + " from " + address);
        String newest = null;
        try (Reader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
            for (JsonElement v : JsonParser.parseReader(in).getAsJsonArray()) {
                String number = v.getAsJsonObject().get("version_number").getAsString();
                if (newest == null || compareVersions(number, newest) > 0) newest = number;
            }
        } finally {
            con.disconnect();
        }
        return newest;
    }

    private String message(String version, String current) {
        return LanguageManager.getValue("updateavailable").replace("{version}", version)
                .replace("{current}", current).replace("{slug}", slug);
    }

    /**
     * Compares dotted versions number by number ("1.10" is newer than "1.9", "v1.2" equals "1.2",
     * missing parts count as 0); at equal numbers a version with a suffix ("1.2-beta") is older.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = numbers(a).split("\\.");
        String[] pb = numbers(b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return Boolean.compare(numbers(a).length() == core(a).length(), numbers(b).length() == core(b).length());
    }

    private static String core(String v) {
        return v.trim().replaceFirst("^[vV]", "");
    }

    /** The leading "1.2.3" of a version. */
    private static String numbers(String v) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[0-9]+(\\.[0-9]+)*").matcher(core(v));
        return m.find() ? m.group() : "";
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (notifyOps && newer != null && event.getPlayer().isOp()) {
            event.getPlayer().sendMessage(EnigmaStorage.prefix + ChatColor.YELLOW
                    + message(newer, plugin.getDescription().getVersion()));
        }
    }
}
