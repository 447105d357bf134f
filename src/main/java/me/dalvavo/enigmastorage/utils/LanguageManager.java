/*
 * Loads translation maps from JSON language files and serves translated strings by key. setup must
 * run first: it clears the caches, loads every bundled language into allLangMaps, loads English as
 * the fallback and then loads the configured language into translateMap. getValue checks the
 * active map, then the fallback, turns '&' color codes into chat colors and caches the result.
 * getValueAllLangs collects a key's raw texts across all loaded languages. All state is static and
 * shared, and only setup clears the caches, so edited language files show only after another setup
 * call.
 */
package me.dalvavo.enigmastorage.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.dalvavo.enigmastorage.EnigmaStorage;

import org.bukkit.ChatColor;

public class LanguageManager {

    private static final String FALLBACK_LANG = "en";
    private static final Gson GSON = new Gson();
    /**
     * Gson parses each language file into a flat key-to-text map of this type.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>(){}.getType();

    // Поддерживаемые языки (bundled resources)
    private static final String[] BUNDLED_LANGS = {"en", "ru", "de", "fr", "es", "pl", "cn"};

    /**
     * setup replaces this with a new map instead of modifying it. It stays empty until setup gets
     * past the fallback check, and until then getValue relies on fallbackMap.
     */
    private static Map<String, String> translateMap = new HashMap<>();
    private static Map<String, String> fallbackMap = new HashMap<>();

    // Кэш результатов переведённых сообщений для производительности
    private static final Map<String, String> translatedCache = new ConcurrentHashMap<>();
    // Кэш для getValueAllLangs
    private static final Map<String, List<String>> allLangValuesCache = new HashMap<>();
    // Все языки загруженные в память
    private static final Map<String, Map<String, String>> allLangMaps = new HashMap<>();

    public static void setup(EnigmaStorage main) {
        String lang = main.getConfig().getString("language", FALLBACK_LANG);
        if (lang == null) lang = FALLBACK_LANG;

        // Очистка кэшей
        allLangMaps.clear();
        // Both caches hold results built from the previous maps, so they are cleared before
        // reloading; otherwise old texts would survive a language change.
        allLangValuesCache.clear();
        translatedCache.clear();

        // Загружаем все bundled языки для getValueAllLangs
        for (String l : BUNDLED_LANGS) {
            // loadLanguage prefers a file in the data folder, so these maps can hold server-edited
            // texts. A language that loads empty is left out of getValueAllLangs.
            Map<String, String> m = loadLanguage(main, l);
            if (!m.isEmpty()) {
                allLangMaps.put(l, m);
            }
        }

        // Загружаем fallback (en) всегда
        fallbackMap = loadLanguage(main, FALLBACK_LANG);
        // getValue depends on English as its last lookup. If setup returns here, translateMap
        // keeps whatever it held before.
        if (fallbackMap.isEmpty()) {
            main.getLogger().log(Level.SEVERE, "Fallback language 'en.json' not found or empty - disabling plugin.");
            main.getServer().getPluginManager().disablePlugin(main);
            return;
        }

        // Если выбран English, используем fallback
        if (lang.equals(FALLBACK_LANG)) {
            // A copy, so translateMap and fallbackMap are separate map objects.
            translateMap = new HashMap<>(fallbackMap);
            return;
        }

        // Загружаем выбранный язык (файл или bundled)
        translateMap = loadLanguage(main, lang);
        if (translateMap.isEmpty()) {
            main.getLogger().warning("Language file '" + lang + ".json' not found or empty. Falling back to '" + FALLBACK_LANG + "'.");
            translateMap = new HashMap<>(fallbackMap);
        }
    }

    /**
     * Загружает язык из файла /languages/&lt;lang&gt;.json если он есть (с поддержкой кириллицы), иначе пробует bundled resource.
     * Возвращает пустой map если не удалось.
     */
    private static Map<String, String> loadLanguage(EnigmaStorage main, String lang) {
        // 1) пробуем внешний файл в dataFolder/languages/<lang>.json
        File externalFile = new File(main.getDataFolder(), "languages/" + lang + ".json");
        if (externalFile.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(externalFile), StandardCharsets.UTF_8)) {
                Map<String, String> map = GSON.fromJson(reader, MAP_TYPE);
                // A null result, as from an empty file, falls through to the bundled resource
                // instead of being returned.
                if (map != null) return map;
            } catch (IOException | JsonSyntaxException e) {
                main.getLogger().log(Level.WARNING, "Failed to read external language file: " + externalFile.getPath(), e);
                // продолжаем с попыткой прочитать bundled resource
            }
        }

        // 2) пробуем bundled resource: /languages/<lang>.json в jar
        String resourcePath = "languages/" + lang + ".json";
        // getResource returns null when the jar has no such entry, and try-with-resources skips
        // closing a null resource.
        try (InputStream is = main.getResource(resourcePath)) {
            if (is != null) {
                try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    Map<String, String> map = GSON.fromJson(reader, MAP_TYPE);
                    return map != null ? map : new HashMap<>();
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            main.getLogger().log(Level.WARNING, "Failed to read bundled language resource: " + resourcePath, e);
        }

        // не нашли
        return new HashMap<>();
    }

    public static String getValue(String key) {
        // Проверяем кэш
        String cachedValue = translatedCache.get(key);
        if (cachedValue != null) {
            return cachedValue;
        }

        String value = translateMap.get(key);
        if (value == null) value = fallbackMap.get(key);
        // The placeholder is not cached, so each call for a missing key repeats both lookups.
        if (value == null) return "[Missing: " + key + "]";

        // Converts '&' codes to section-sign color codes, so "&aReady" becomes "§aReady". The
        // cache stores this converted text.
        String translated = ChatColor.translateAlternateColorCodes('&', value);
        translatedCache.put(key, translated);
        return translated;
    }

    /**
     * Возвращает все значения для ключа, найденные во всех загруженных языках.
     * Если значение не найдено ни в одном из языков, возвращается пустой список.
     */
    public static List<String> getValueAllLangs(String key) {
        // Проверяем кэш
        List<String> cached = allLangValuesCache.get(key);
        if (cached != null) return cached;

        // The set drops duplicates, so a key with identical text in en and de yields one entry.
        // The order follows allLangMaps, which is a HashMap, not the order of BUNDLED_LANGS.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (Map<String, String> m : allLangMaps.values()) {
            String v = m.get(key);
            if (v != null && !v.isEmpty()) {
                values.add(v);
            }
        }
        List<String> result = new ArrayList<>(values);
        // Empty results are cached too, and every caller receives this same list instance.
        allLangValuesCache.put(key, result);
        return result;
    }
}
