// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.plugin;

import java.util.logging.*;
import org.bukkit.Bukkit;

/** Prefixes each record with "[PluginName] " and passes it to the server's logger. */
public class PluginLogger extends Logger {
	private final String prefix;

	public PluginLogger(Plugin context) {
		super(context.getClass().getCanonicalName(), null);
		prefix = "[" + context.getDescription().getName() + "] ";
		setParent(Bukkit.getServer().getLogger());
		setLevel(Level.ALL);
	}

	@Override
	public void log(LogRecord r) {
		r.setMessage(prefix + r.getMessage());
		super.log(r);
	}
}
