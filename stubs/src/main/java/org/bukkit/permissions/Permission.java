// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.permissions;

public class Permission {
	public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
	private final String name, description;
	private PermissionDefault defaultValue;

	public Permission(String name) { this(name, null, DEFAULT_PERMISSION); }
	public Permission(String name, PermissionDefault defaultValue) { this(name, null, defaultValue); }
	public Permission(String name, String description) { this(name, description, DEFAULT_PERMISSION); }
	public Permission(String name, String description, PermissionDefault defaultValue) {
		// A null description stays null here; Bukkit stores an empty string in its place.
		this.name = name; this.description = description; this.defaultValue = defaultValue != null ? defaultValue : DEFAULT_PERMISSION;
	}

	public String getName() { return name; }
	public String getDescription() { return description; }
	public PermissionDefault getDefault() { return defaultValue; }
}
