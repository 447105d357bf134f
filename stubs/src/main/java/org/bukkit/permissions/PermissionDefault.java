// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.permissions;

public enum PermissionDefault {
	TRUE, FALSE, OP, NOT_OP;

	public boolean getValue(boolean op) {
		return this == TRUE || (this == OP && op) || (this == NOT_OP && !op);
	}

	public static PermissionDefault getByName(String name) {
		String n = name.toLowerCase().replaceAll("[^a-z!]", "");
		return switch (n) {
			case "true" -> TRUE;
			case "false" -> FALSE;
			case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
			case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
			default -> null;
		};
	}
}
