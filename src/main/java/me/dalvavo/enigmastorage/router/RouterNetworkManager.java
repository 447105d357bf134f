package me.dalvavo.enigmastorage.router;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.dsu.DSURackBlock;
import me.dalvavo.enigmastorage.dsu.managers.DSUManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;

/**
 * Gestor en RAM de la red de Routers y la cobertura de cada Rack DSU.
 *
 *  - Índice `frameUuid → RouterRecord` para O(1) por frame.
 *  - Índice inverso `anchorRack → set<frameUuid>` para consultas por rack.
 *  - Cálculo del "mesh" de cada rack bajo demanda. Los Routers vecinos
 *    propagan el rango iterativamente (por solape de zonas cúbicas).
 *  - `recompute(rackLoc)` actualiza el estado powered de los Routers afectados.
 *  - `registerFromFrame(frame)` / `unregister(frame)` mantienen el índice.
 *  - `onRackChanged(rackLoc)` invalida la caché del rack.
 */
public final class RouterNetworkManager {

    private RouterNetworkManager() {
    }

    /* =======================================================================
     * ESTADO INTERNO
     * ======================================================================= */

    /** frame UUID → record. */
    private static final Map<UUID, RouterRecord> routers = new ConcurrentHashMap<>();

    /** anchor (normalizado) → set de frame UUIDs con ese anchor. */
    private static final Map<Location, Set<UUID>> anchorIndex = new ConcurrentHashMap<>();

    /** rackLoc (normalizado) → mesh cacheado. */
    private static final Map<Location, List<MeshNode>> meshCache = new ConcurrentHashMap<>();

    private static void invalidateMesh(Location anchorNorm) {
        if (anchorNorm != null) meshCache.remove(anchorNorm);
    }

    public static void invalidateAllMesh() {
        meshCache.clear();
    }

    /** Llamar tras colocar/romper un rack: invalida su cache (para que su mesh se recalcule). */
    public static void onRackChanged(Location rackLoc) {
        invalidateMesh(normalize(rackLoc));
    }

    /* =======================================================================
     * RECORD DE ROUTER
     * ======================================================================= */

    public static final class RouterRecord {
        /** Bloque del frame (normalizado). */
        public final Location loc;
        /** Anchor rack vinculado (null = flotante). */
        public Location anchorRack;
        /** true = encendido (dentro del mesh). */
        public boolean powered;
        /** UUID del ItemFrame entity (para resolver si están cargadas chunks). */
        public final UUID frameUuid;

        RouterRecord(Location loc, Location anchorRack, boolean powered, UUID frameUuid) {
            this.loc = loc;
            this.anchorRack = anchorRack;
            this.powered = powered;
            this.frameUuid = frameUuid;
        }
    }

    /* =======================================================================
     * REGISTRO DE ROUTERS
     * ======================================================================= */

    public static void register(ItemFrame frame, Location anchorRack, boolean powered) {
        if (frame == null) return;
        UUID id = frame.getUniqueId();
        Location key = normalize(frame.getLocation());
        Location anchor = normalize(anchorRack);

        RouterRecord previous = routers.put(id, new RouterRecord(key, anchor, powered, id));
        if (previous != null) {
            removeFromAnchorIndex(previous.anchorRack, id);
            invalidateMesh(previous.anchorRack);
        }
        addToAnchorIndex(anchor, id);
        invalidateMesh(anchor);
    }

    public static Location registerFromFrame(ItemFrame frame) {
        if (frame == null || !RouterManager.isRouterFrame(frame)) return null;
        Location anchor = RouterManager.extractAnchor(frame);
        boolean powered = RouterManager.readPowered(frame);
        register(frame, anchor, powered);
        return normalize(anchor);
    }

    public static void unregister(UUID frameUuid) {
        if (frameUuid == null) return;
        RouterRecord removed = routers.remove(frameUuid);
        if (removed != null) {
            removeFromAnchorIndex(removed.anchorRack, frameUuid);
            invalidateMesh(removed.anchorRack);
        }
    }

    public static void unregister(ItemFrame frame) {
        if (frame != null) unregister(frame.getUniqueId());
    }

    public static boolean isRegistered(UUID frameUuid) {
        return frameUuid != null && routers.containsKey(frameUuid);
    }

    public static void clearAll() {
        routers.clear();
        anchorIndex.clear();
        meshCache.clear();
        pendingRecompute.clear();
        recomputeScheduled.set(false);
    }

    private static void addToAnchorIndex(Location anchor, UUID id) {
        if (anchor == null) return;
        anchorIndex.computeIfAbsent(anchor, k -> ConcurrentHashMap.newKeySet()).add(id);
    }

    private static void removeFromAnchorIndex(Location anchor, UUID id) {
        if (anchor == null) return;
        Set<UUID> set = anchorIndex.get(anchor);
        if (set != null) {
            set.remove(id);
            if (set.isEmpty()) anchorIndex.remove(anchor);
        }
    }

    /* =======================================================================
     * MESH (propagación iterativa)
     * ======================================================================= */

    /**
     * ¿Punto p dentro de la zona de un nodo?
     * Box (cubo alineado a ejes) centrado en bloque del nodo, cuyo lado
     * total es 2*radius+1 (radius=2 → 5 bloques; radius=5 → 11 bloques).
     */
    public static boolean withinZone(Location p, MeshNode n) {
        if (p == null || n == null || p.getWorld() == null || n.pos.getWorld() == null) return false;
        if (!p.getWorld().equals(n.pos.getWorld())) return false;
        int dx = Math.abs(p.getBlockX() - n.pos.getBlockX());
        int dy = Math.abs(p.getBlockY() - n.pos.getBlockY());
        int dz = Math.abs(p.getBlockZ() - n.pos.getBlockZ());
        return dx <= n.radius && dy <= n.radius && dz <= n.radius;
    }

    /** ¿Están dos nodos conectados? Zona de A contiene B o viceversa. */
    public static boolean nodesConnected(MeshNode a, MeshNode b) {
        return withinZone(b.pos, a) || withinZone(a.pos, b);
    }

    /**
     * Devuelve el mesh del rack en rackLoc (cacheado). vacío si el rack no existe.
     * El rack-raíz SIEMPRE aparece primero.
     */
    public static List<MeshNode> buildMesh(Location rackLoc) {
        Location norm = normalize(rackLoc);
        if (norm == null || !rackExists(norm)) return new ArrayList<>();

        List<MeshNode> cached = meshCache.get(norm);
        if (cached != null) return cached;

        MeshNode root = new MeshNode(MeshNode.Kind.RACK, norm, EnigmaStorage.rackRange, null);
        List<MeshNode> candidates = routersAnchoredTo(norm);

        List<MeshNode> connected = new ArrayList<>();
        connected.add(root);
        Set<Location> visited = new HashSet<>();
        visited.add(norm);

        boolean changed = true;
        while (changed) {
            changed = false;
            Iterator<MeshNode> it = candidates.iterator();
            while (it.hasNext()) {
                MeshNode cand = it.next();
                if (visited.contains(cand.pos)) {
                    it.remove();
                    continue;
                }
                for (MeshNode in : connected) {
                    if (nodesConnected(cand, in)) {
                        connected.add(cand);
                        visited.add(cand.pos);
                        it.remove();
                        changed = true;
                        break;
                    }
                }
            }
        }

        meshCache.put(norm, connected);
        return connected;
    }

    /** ¿Punto p cubierto por algún nodo del mesh del rack? */
    public static boolean isPointCovered(Location rackLoc, Location p) {
        for (MeshNode n : buildMesh(rackLoc)) {
            if (withinZone(p, n)) return true;
        }
        return false;
    }

    /* =======================================================================
     * RE-COMPUTACIÓN POST-MUTACIÓN
     * ======================================================================= */

    /** Devuelve los Routers vinculados a rackLoc (encendidos o apagados). */
    private static List<MeshNode> routersAnchoredTo(Location rackLoc) {
        Location norm = normalize(rackLoc);
        List<MeshNode> result = new ArrayList<>();
        if (norm == null) return result;
        for (RouterRecord r : recordsAnchoredTo(norm)) {
            if (r.loc == null || r.loc.getWorld() == null) continue;
            result.add(new MeshNode(MeshNode.Kind.ROUTER, r.loc, EnigmaStorage.routerRange, null));
        }
        return result;
    }

    /** Records anclados a rackLoc (usando anchorIndex). */
    private static List<RouterRecord> recordsAnchoredTo(Location anchorNorm) {
        List<RouterRecord> result = new ArrayList<>();
        if (anchorNorm == null) return result;
        Set<UUID> ids = anchorIndex.get(anchorNorm);
        if (ids == null || ids.isEmpty()) return result;
        for (UUID id : new ArrayList<>(ids)) {
            RouterRecord r = routers.get(id);
            if (r != null) result.add(r);
        }
        return result;
    }

    /* =======================================================================
     * COALESCING DE RECOMPUTES POR TICK
     * ----------------------------------------------------------------------
     * Las ubicaciones pedidas se acumulan en un Set y se procesan todas en
     * una sola tarea programada para el siguiente tick.
     * ======================================================================= */

    /** Locations pendientes de recompute (normalizadas). */
    private static final Set<Location> pendingRecompute = ConcurrentHashMap.newKeySet();

    /** True si hay un runTask encolado procesando el batch. */
    private static final AtomicBoolean recomputeScheduled = new AtomicBoolean(false);

    /**
     * Encola un recompute de red para la ubicación dada. Coalescencia automática:
     * N llamadas en el mismo tick se procesan en UN SOLO recompute del batch.
     */
    public static void requestRecompute(Location rackLoc) {
        Location norm = normalize(rackLoc);
        if (norm == null) return;
        pendingRecompute.add(norm);

        if (!recomputeScheduled.compareAndSet(false, true)) return;

        EnigmaStorage main = EnigmaStorage.getInstance();
        if (main == null || !main.isEnabled()) {
            recomputeScheduled.set(false);
            return;
        }

        Bukkit.getScheduler().runTask(main, () -> {
            recomputeScheduled.set(false);
            List<Location> batch = new ArrayList<>(pendingRecompute);
            pendingRecompute.clear();
            for (Location anchor : batch) {
                recompute(anchor);
            }
        });
    }

    /**
     * Recomputa el powered de todos los Routers anclados a rackLoc.
     */
    public static void recompute(Location rackLoc) {
        Location norm = normalize(rackLoc);
        if (norm == null) return;

        Set<Location> poweredNow = new HashSet<>();
        for (MeshNode n : buildMesh(norm)) {
            if (n.kind == MeshNode.Kind.ROUTER) poweredNow.add(n.pos);
        }

        for (RouterRecord r : recordsAnchoredTo(norm)) {
            boolean shouldBePowered = poweredNow.contains(r.loc);
            ItemFrame f = resolveFrame(r);
            if (f == null || !f.isValid()) continue;
            if (shouldBePowered == r.powered) continue;
            r.powered = shouldBePowered;
            RouterManager.setRouterPowered(f, shouldBePowered);
        }
    }

    /** Apaga todos los Routers anclados a rackLoc (rack eliminado). */
    public static void onRackRemoved(Location rackLoc) {
        Location norm = normalize(rackLoc);
        if (norm == null) return;
        invalidateMesh(norm);
        for (RouterRecord r : recordsAnchoredTo(norm)) {
            if (!r.powered) continue;
            r.powered = false;
            ItemFrame f = resolveFrame(r);
            if (f != null && f.isValid()) {
                RouterManager.setRouterPowered(f, false);
            }
        }
    }

    /** Resuelve frame por UUID. Desregistra si el chunk está cargado pero el frame ya no. */
    private static ItemFrame resolveFrame(RouterRecord r) {
        if (r == null || r.frameUuid == null) return null;
        Entity e = Bukkit.getEntity(r.frameUuid);
        if (e instanceof ItemFrame f) return f;

        if (r.loc != null && r.loc.getWorld() != null
            && r.loc.getWorld().isChunkLoaded(r.loc.getBlockX() >> 4, r.loc.getBlockZ() >> 4)) {
            unregister(r.frameUuid);
        }
        return null;
    }

    /* =======================================================================
     * UTILIDADES INTERNAS
     * ======================================================================= */

    private static boolean rackExists(Location norm) {
        if (norm == null) return false;
        if (DSUManager.getRackInventory(norm) != null) return true;
        return DSURackBlock.isRack(norm);
    }

    private static Location normalize(Location loc) {
        if (loc == null || loc.getWorld() == null) return loc;
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }
}
