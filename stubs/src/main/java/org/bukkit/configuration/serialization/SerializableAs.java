// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.configuration.serialization;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SerializableAs {
	String value();
}
