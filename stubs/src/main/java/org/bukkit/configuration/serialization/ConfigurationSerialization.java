// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.configuration.serialization;

import java.lang.reflect.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ConfigurationSerialization {
	public static final String SERIALIZED_TYPE_KEY = "==";
	private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new ConcurrentHashMap<>();

	static {
		registerClass(ItemStack.class);
		registerClass(ItemMeta.class);
	}

	public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
		registerClass(clazz, getAlias(clazz));
		registerClass(clazz, clazz.getName());
	}

	public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
		aliases.put(alias, clazz);
	}

	public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
		SerializableAs as = clazz.getAnnotation(SerializableAs.class);
		return as != null ? as.value() : clazz.getName();
	}

	public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
		Object alias = args.get(SERIALIZED_TYPE_KEY);
		if (alias == null) throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
		Class<? extends ConfigurationSerializable> clazz = aliases.get(alias.toString());
		if (clazz == null) throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
		return deserializeObject(args, clazz);
	}

	public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
		try {
			for (String name : new String[] {"deserialize", "valueOf"}) {
				try {
					Method m = clazz.getDeclaredMethod(name, Map.class);
					if (Modifier.isStatic(m.getModifiers()) && clazz.isAssignableFrom(m.getReturnType())) {
						m.setAccessible(true);
						// The first matching static method's result is returned even when it is
						// null, and any throw ends the whole attempt; Bukkit falls through to
						// valueOf and then to the Map constructor when an earlier step gives null
						// or fails.
						return (ConfigurationSerializable) m.invoke(null, args);
					}
				} catch (NoSuchMethodException ignored) { }
			}
			var c = clazz.getDeclaredConstructor(Map.class);
			c.setAccessible(true);
			return c.newInstance(args);
		} catch (Throwable t) {
			Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
			Bukkit.getLogger().log(Level.SEVERE, "Could not call method 'deserialize' of " + clazz + " for deserialization", cause);
			return null;
		}
	}
}
