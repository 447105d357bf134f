// Stand-in for WorldGuard's com.sk89q.worldguard.protection.association.RegionAssociable (WorldGuard cannot be had):
// whoever a region query is about.
package com.sk89q.worldguard.protection.association;

public interface RegionAssociable {
}
