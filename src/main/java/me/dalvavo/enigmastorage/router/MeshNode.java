package me.dalvavo.enigmastorage.router;

import org.bukkit.Location;
import org.bukkit.entity.ItemFrame;

/**
 * Immutable node in the mesh: either the DSU rack itself (signal source) or an
 * extra Router, with its own signal radius.
 */
public final class MeshNode {

    public enum Kind { RACK, ROUTER }

    public final Kind kind;
    public final Location pos;
    public final int radius;
    public final ItemFrame frame;

    public MeshNode(Kind kind, Location pos, int radius, ItemFrame frame) {
        this.kind = kind;
        this.pos = pos;
        this.radius = radius;
        this.frame = frame;
    }
}
