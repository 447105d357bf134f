// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
	Map<String, Object> serialize();
}
