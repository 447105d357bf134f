// The stand-in host (not part of any real server): a player's actions. Each fires the event a server fires, then, when
// no handler cancelled it, does what vanilla does (places, opens, drops, moves items in the open view, crafts).
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.entity.Entity;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent.RemoveCause;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;

import host.Host.HostException;

final class Play {
	private final Host h;
	/** Crafting views the host opened for a CRAFTING_TABLE: slot 0 the result, 1-9 the grid. */
	private final Set<Inventory> tables = Collections.newSetFromMap(new WeakHashMap<>());

	Play(Host h) { this.h = h; }

	void run(String[] a, String line) {
		Host.need(a, 2);
		if (a[0].equalsIgnoreCase("hopper")) {
			hopper(a);
			return;
		}
		Player p = h.online(a[1]);
		switch (a[0].toLowerCase()) {
			case "place" -> { Host.need(a, 5); place(p, h.block(p.getWorld(), a, 2)); }
			case "use" -> use(p, a);
			case "break" -> { Host.need(a, 5); breakBlock(p, h.block(p.getWorld(), a, 2)); }
			case "hang" -> { Host.need(a, 6); hang(p, h.block(p.getWorld(), a, 2), face(a[5])); }
			case "interact" -> { Host.need(a, 3); interact(p, entity(a[2])); }
			case "hit" -> { Host.need(a, 3); hit(p, entity(a[2])); }
			case "click" -> { Host.need(a, 3); click(p, raw(p, a[2]), a.length > 3 ? a[3].toLowerCase() : "left", a.length > 4 ? a[4] : null); }
			case "drag" -> { Host.need(a, 3); drag(p, a); }
			case "close" -> close(p);
			case "chat" -> { Host.need(a, 3); chat(p, line.split("\\s+", 3)[2]); }
			default -> throw new HostException("unknown verb " + a[0]);
		}
	}

	private boolean call(Event e) {
		h.server.getPluginManager().callEvent(e);
		return !(e instanceof org.bukkit.event.Cancellable c && c.isCancelled());
	}

	private void say(String s) { h.print("* " + s); }

	private static ItemStack held(Player p) {
		ItemStack it = p.getInventory().getItemInMainHand();
		return it == null || it.isEmpty() ? null : it;
	}

	/** Uses up one of the held item (not in creative). */
	private static void useOne(Player p) {
		if (p.getGameMode() == GameMode.CREATIVE) return;
		int slot = p.getInventory().getHeldItemSlot();
		ItemStack it = p.getInventory().getItem(slot);
		if (it == null) return;
		it = it.clone();
		it.setAmount(it.getAmount() - 1);
		p.getInventory().setItem(slot, it.getAmount() > 0 ? it : null);
	}

	private static BlockFace face(String s) {
		try {
			return BlockFace.valueOf(s.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new HostException("no face " + s + " (up, down, north, south, east, west)");
		}
	}

	private Entity entity(String id) {
		for (Entity e : h.server.entities()) {
			if (String.valueOf(e.getEntityId()).equals(id.replace("#", ""))) {
				if (!e.isValid()) throw new HostException("entity #" + id + " is not loaded");
				return e;
			}
		}
		throw new HostException("no entity #" + id + " (see `entities`)");
	}

	private static String at(Block b) { return b.getX() + " " + b.getY() + " " + b.getZ(); }

	/** As a server does: the block is set, BlockPlaceEvent fires, a cancelled place is undone, else one item is used. */
	private void place(Player p, Block b) {
		ItemStack hand = held(p);
		if (hand == null || !hand.getType().isBlock()) throw new HostException(p.getName() + " holds no block");
		if (!b.isEmpty() && !b.isReplaceable()) throw new HostException("the block at " + at(b) + " is " + b.getType());
		var replaced = b.getState();
		Material oldType = b.getType();
		BlockData oldData = b.getBlockData();
		b.setType(hand.getType());
		// The block placed against is always the one below the new block, whatever face was
		// clicked; a server passes the block the player actually clicked against.
		BlockPlaceEvent e = new BlockPlaceEvent(b, replaced, b.getRelative(BlockFace.DOWN), hand, p, true, EquipmentSlot.HAND);
		if (!call(e) || !e.canBuild()) {
			b.setType(oldType);
			b.setBlockData(oldData);
			say("placing at " + at(b) + " was cancelled");
			return;
		}
		useOne(p);
		say(p.getName() + " placed " + b.getType() + " at " + at(b));
	}

	private void use(Player p, String[] a) {
		Host.need(a, 3);
		if (a[2].equalsIgnoreCase("air")) {
			call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held(p), null, BlockFace.SELF, EquipmentSlot.HAND));
			return;
		}
		Host.need(a, 6);
		Block b = h.block(p.getWorld(), a, 2);
		PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held(p), b, face(a[5]), EquipmentSlot.HAND);
		call(e);
		boolean useBlock = e.useInteractedBlock() != Event.Result.DENY && !(p.isSneaking() && held(p) != null); // vanilla: sneaking with an item skips the block
		if (useBlock && b.getType() == Material.CRAFTING_TABLE) {
			Inventory t = h.server.createInventory(null, InventoryType.WORKBENCH);
			if (p.openInventory(t) != null) tables.add(t);
		} else if (useBlock && b.getState() instanceof Container c) {
			p.openInventory(c.getInventory());
		} else if (useBlock && b.getBlockData() instanceof NoteBlock nb) { // vanilla: right-clicking a note block tunes it one step up
			// Tuning only changes the note here; a server also plays the note when a note block is
			// right-clicked.
			nb.setNote(new Note((nb.getNote().getId() + 1) % 25));
			b.setBlockData(nb);
			say("note block at " + at(b) + " tuned to " + nb.getNote().getId());
		} else if (e.useItemInHand() != Event.Result.DENY && held(p) != null && held(p).getType().isBlock()) {
			Block to = b.isReplaceable() ? b : b.getRelative(face(a[5])); // vanilla: the held block is placed against the face
			if (to.isEmpty() || to.isReplaceable()) place(p, to);
		} else if (e.useInteractedBlock() == Event.Result.DENY) {
			say("using " + b.getType() + " at " + at(b) + " was cancelled");
		}
	}

	private void breakBlock(Player p, Block b) {
		if (b.isEmpty()) throw new HostException("no block at " + at(b));
		BlockBreakEvent e = new BlockBreakEvent(b, p);
		if (!call(e)) {
			say("breaking " + b.getType() + " at " + at(b) + " was cancelled");
			return;
		}
		Material t = b.getType();
		if (e.isDropItems() && p.getGameMode() != GameMode.CREATIVE) {
			b.breakNaturally();
		} else {
			if (b.getState() instanceof Container c) { // contents drop even when the block itself does not
				for (ItemStack it : c.getBlockInventory().getContents()) if (it != null) b.getWorld().dropItemNaturally(b.getLocation(), it.clone());
			}
			b.setType(Material.AIR);
		}
		say(p.getName() + " broke " + t + " at " + at(b));
	}

	private void hang(Player p, Block b, BlockFace f) {
		ItemStack hand = held(p);
		if (hand == null || (hand.getType() != Material.ITEM_FRAME && hand.getType() != Material.GLOW_ITEM_FRAME)) {
			throw new HostException(p.getName() + " holds no item frame");
		}
		Class<? extends ItemFrame> cls = hand.getType() == Material.GLOW_ITEM_FRAME ? GlowItemFrame.class : ItemFrame.class;
		ItemFrame frame = b.getWorld().spawn(b.getRelative(f).getLocation(), cls, fr -> fr.setFacingDirection(f, true));
		if (!call(new HangingPlaceEvent(frame, p, b, f, EquipmentSlot.HAND, hand))) {
			frame.remove();
			say("hanging the frame was cancelled");
			return;
		}
		useOne(p);
		say(p.getName() + " hung " + frame.getType() + " #" + frame.getEntityId() + " on " + at(b) + " " + f);
	}

	private void interact(Player p, Entity e) {
		if (!call(new PlayerInteractEntityEvent(p, e, EquipmentSlot.HAND))) say("interacting with #" + e.getEntityId() + " was cancelled");
	}

	/** As a server does: a frame that holds an item lets the item go (dropped at its drop chance) and stays up. */
	private void hit(Player p, Entity e) {
		boolean holds = e instanceof ItemFrame f && !f.getItem().isEmpty();
		if (!call(new EntityDamageByEntityEvent(p, e, DamageCause.ENTITY_ATTACK, 1.0))) {
			say("hitting #" + e.getEntityId() + " was cancelled");
			return;
		}
		if (holds) {
			ItemFrame f = (ItemFrame) e;
			ItemStack item = f.getItem();
			f.setItem(null);
			if (!item.isEmpty() && Math.random() < f.getItemDropChance()) f.getWorld().dropItemNaturally(f.getLocation(), item);
			say(p.getName() + " knocked the item out of #" + e.getEntityId());
			return;
		}
		if (!(e instanceof Hanging hg)) return;
		if (!call(new HangingBreakByEntityEvent(hg, p, RemoveCause.ENTITY))) {
			say("breaking #" + e.getEntityId() + " was cancelled");
			return;
		}
		if (!hg.isValid()) return;
		if (hg instanceof ItemFrame f && !f.getItem().isEmpty()) hg.getWorld().dropItemNaturally(hg.getLocation(), f.getItem());
		hg.getWorld().dropItemNaturally(hg.getLocation(), new ItemStack(hg instanceof GlowItemFrame ? Material.GLOW_ITEM_FRAME : Material.ITEM_FRAME));
		hg.remove();
		say(p.getName() + " broke #" + e.getEntityId());
	}

	// ---- the open view ----

	private static ItemStack orNull(ItemStack it) { return it == null || it.isEmpty() ? null : it.clone(); }

	private static int max(ItemStack it, Inventory inv) { return Math.min(it.getMaxStackSize(), inv == null ? 64 : inv.getMaxStackSize()); }

	/** A raw slot of the open view: a number, or inv<N> for slot N of the player's inventory (as `show` lists it). */
	private static int raw(Player p, String s) {
		if (!s.startsWith("inv")) return Integer.parseInt(s);
		int n = Integer.parseInt(s.substring(3)), start = bottomSlots(p.getOpenInventory(), false).get(0);
		if (n < 0 || n > 35) throw new HostException("inventory slots are inv0-inv35");
		return start + (n < 9 ? 27 + n : n - 9);
	}

	private void click(Player p, int raw, String mode, String keyArg) {
		InventoryView v = p.getOpenInventory();
		Inventory top = v.getTopInventory();
		boolean table = tables.contains(top), result = table && raw == 0;
		if (raw != InventoryView.OUTSIDE && (raw < 0 || raw >= v.countSlots())) throw new HostException("no raw slot " + raw + " in the open view (0-" + (v.countSlots() - 1) + ")");
		ItemStack cur = raw == InventoryView.OUTSIDE ? null : orNull(v.getItem(raw)), c = orNull(p.getItemOnCursor());
		int key = mode.matches("\\d") ? Integer.parseInt(mode) : mode.equals("key") && keyArg != null ? Integer.parseInt(keyArg) : -1;
		int m = cur != null ? max(cur, v.getInventory(raw)) : 64;
		ClickType ct;
		InventoryAction act;
		if (key >= 0) {
			ct = ClickType.NUMBER_KEY;
			act = cur == null && p.getInventory().getItem(key) == null ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
		} else if (mode.equals("shift")) {
			ct = ClickType.SHIFT_LEFT;
			act = cur == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
		} else if (mode.equals("left") || mode.equals("right")) {
			boolean right = mode.equals("right");
			ct = right ? ClickType.RIGHT : ClickType.LEFT;
			if (raw == InventoryView.OUTSIDE) act = c == null ? InventoryAction.NOTHING : right ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
			else if (result) act = cur != null && (c == null || c.isSimilar(cur) && c.getAmount() + cur.getAmount() <= max(c, null)) ? InventoryAction.PICKUP_ALL : InventoryAction.NOTHING;
			else if (c == null) act = cur == null ? InventoryAction.NOTHING : right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
			else if (cur == null) act = right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
			else if (!c.isSimilar(cur)) act = InventoryAction.SWAP_WITH_CURSOR;
			else if (cur.getAmount() >= m) act = InventoryAction.NOTHING;
			else act = right ? InventoryAction.PLACE_ONE : cur.getAmount() + c.getAmount() <= m ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
		} else {
			throw new HostException("click mode: left, right, shift or key <0-8>");
		}
		SlotType type = raw == InventoryView.OUTSIDE ? SlotType.OUTSIDE : raw < top.getSize() ? (table ? (raw == 0 ? SlotType.RESULT : SlotType.CRAFTING) : SlotType.CONTAINER)
			: v.convertSlot(raw) < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
		InventoryClickEvent e = new InventoryClickEvent(v, type, raw, ct, act);
		if (!call(e)) {
			say("click cancelled");
			return;
		}
		if (p.getOpenInventory() != v) return; // a handler closed or changed the view
		cur = raw == InventoryView.OUTSIDE ? null : orNull(v.getItem(raw));
		c = orNull(p.getItemOnCursor());
		switch (act) {
			case PICKUP_ALL -> {
				if (result) {
					if (cur == null) break;
					craft(v);
					p.setItemOnCursor(c == null ? cur : amount(c, c.getAmount() + cur.getAmount()));
				} else {
					p.setItemOnCursor(cur);
					v.setItem(raw, null);
				}
			}
			case PICKUP_HALF -> {
				if (cur == null) break;
				int half = (cur.getAmount() + 1) / 2;
				p.setItemOnCursor(amount(cur, half));
				v.setItem(raw, amount(cur, cur.getAmount() - half));
			}
			case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
				if (c == null) break;
				int have = cur == null ? 0 : cur.getAmount();
				int n = act == InventoryAction.PLACE_ONE ? 1 : Math.min(c.getAmount(), max(c, v.getInventory(raw)) - have);
				if (cur != null && !cur.isSimilar(c) || n <= 0) break;
				v.setItem(raw, amount(c, have + n));
				p.setItemOnCursor(amount(c, c.getAmount() - n));
			}
			case SWAP_WITH_CURSOR -> {
				v.setItem(raw, c);
				p.setItemOnCursor(cur);
			}
			case DROP_ALL_CURSOR, DROP_ONE_CURSOR -> {
				if (c == null) break;
				int n = act == InventoryAction.DROP_ALL_CURSOR ? c.getAmount() : 1;
				p.getWorld().dropItemNaturally(p.getLocation(), amount(c, n));
				p.setItemOnCursor(amount(c, c.getAmount() - n));
			}
			case HOTBAR_SWAP -> {
				ItemStack hot = orNull(p.getInventory().getItem(key));
				if (raw == InventoryView.OUTSIDE) break;
				v.setItem(raw, hot);
				p.getInventory().setItem(key, cur);
			}
			case MOVE_TO_OTHER_INVENTORY -> {
				if (cur == null) break;
				if (result) {
					for (int i = 0; i < 64 && orNull(v.getItem(0)) != null; i++) {
						ItemStack r = orNull(v.getItem(0));
						if (!fits(v, r, bottomSlots(v, true))) break;
						moveInto(v, r, bottomSlots(v, true));
						craft(v);
					}
				} else {
					int b0 = bottomSlots(v, false).get(0); // storage: b0.., hotbar: b0 + 27..
					List<Integer> to = raw < b0 ? bottomSlots(v, true)
						: table || top.getType() == InventoryType.CRAFTING ? (raw >= b0 + 27 ? range(b0, b0 + 27) : range(b0 + 27, b0 + 36))
						: range(0, top.getSize());
					v.setItem(raw, moveInto(v, cur, to));
				}
			}
			default -> { }
		}
		if (table) updateResult(top);
	}

	private static ItemStack amount(ItemStack it, int n) {
		if (it == null || n <= 0) return null;
		ItemStack c = it.clone();
		c.setAmount(n);
		return c;
	}

	private static List<Integer> range(int from, int to) {
		List<Integer> l = new ArrayList<>();
		for (int i = from; i < to; i++) l.add(i);
		return l;
	}

	/** The player-inventory raw slots of a view; reversed as vanilla fills them from a container (hotbar from the right first). */
	private static List<Integer> bottomSlots(InventoryView v, boolean reversed) {
		int start = v.countSlots() - 36 - (v.getTopInventory().getType() == InventoryType.CRAFTING ? 1 : 0);
		List<Integer> l = range(start, start + 36);
		if (reversed) Collections.reverse(l);
		return l;
	}

	/** Puts the stack into the given raw slots: first onto similar stacks, then into empty slots. Returns what is left. */
	private static ItemStack moveInto(InventoryView v, ItemStack it, List<Integer> slots) {
		int left = it.getAmount();
		for (int pass = 0; pass < 2 && left > 0; pass++) {
			for (int s : slots) {
				if (left <= 0) break;
				ItemStack there = orNull(v.getItem(s));
				if (pass == 0 ? there == null || !there.isSimilar(it) : there != null) continue;
				int have = there == null ? 0 : there.getAmount();
				int n = Math.min(left, max(it, v.getInventory(s)) - have);
				if (n <= 0) continue;
				v.setItem(s, amount(it, have + n));
				left -= n;
			}
		}
		return amount(it, left);
	}

	private static boolean fits(InventoryView v, ItemStack it, List<Integer> slots) {
		int room = 0;
		for (int s : slots) {
			ItemStack there = orNull(v.getItem(s));
			if (there == null) room += max(it, null);
			else if (there.isSimilar(it)) room += Math.max(0, max(it, null) - there.getAmount());
		}
		return room >= it.getAmount();
	}

	private void drag(Player p, String[] a) {
		InventoryView v = p.getOpenInventory();
		ItemStack c = orNull(p.getItemOnCursor());
		if (c == null) throw new HostException(p.getName() + " has nothing on the cursor");
		Map<Integer, ItemStack> put = new HashMap<>();
		int each = c.getAmount() / (a.length - 2), used = 0;
		for (int i = 2; i < a.length && each > 0; i++) {
			int raw = raw(p, a[i]);
			ItemStack there = orNull(v.getItem(raw));
			if (there != null && !there.isSimilar(c)) continue;
			int have = there == null ? 0 : there.getAmount(), n = Math.min(each, max(c, v.getInventory(raw)) - have);
			if (n <= 0) continue;
			put.put(raw, amount(c, have + n));
			used += n;
		}
		// Every drag here is a left drag that splits the cursor evenly: with three empty slots and
		// 10 items on the cursor, each slot gets 3 and 1 stays on the cursor. A server also has
		// right drags, which put one item in each slot.
		InventoryDragEvent e = new InventoryDragEvent(v, amount(c, c.getAmount() - used), c.clone(), false, put);
		if (!call(e)) {
			say("drag cancelled");
			return;
		}
		put.forEach(v::setItem);
		p.setItemOnCursor(e.getCursor());
		if (tables.contains(v.getTopInventory())) updateResult(v.getTopInventory());
	}

	private void close(Player p) {
		Inventory top = p.getOpenInventory().getTopInventory();
		p.closeInventory();
		if (!tables.remove(top)) return;
		for (int i = 1; i < top.getSize(); i++) { // vanilla: the grid goes back to the player
			ItemStack it = orNull(top.getItem(i));
			top.clear(i);
			if (it != null) for (ItemStack rest : p.getInventory().addItem(it).values()) p.getWorld().dropItemNaturally(p.getLocation(), rest);
		}
		top.clear(0);
	}

	/** Closes the player's crafting view the host opened, giving back the grid (quit, reload, stop). */
	void closeTable(Player p) {
		if (tables.contains(p.getOpenInventory().getTopInventory())) close(p);
	}

	// ---- crafting tables: the shaped recipes registered with the server ----

	private void updateResult(Inventory t) {
		Material[][] g = new Material[3][3];
		for (int i = 0; i < 9; i++) {
			ItemStack it = t.getItem(i + 1);
			g[i / 3][i % 3] = it == null || it.isEmpty() ? null : it.getType();
		}
		ItemStack res = null;
		for (Iterator<Recipe> it = h.server.recipeIterator(); it.hasNext() && res == null;) {
			// Only shaped recipes are matched, so shapeless and other kinds of recipe never
			// produce a result here, though a server crafts them too.
			if (it.next() instanceof ShapedRecipe r && (matches(r, g, false) || matches(r, g, true))) res = r.getResult();
		}
		t.setItem(0, res);
	}

	/** The grid holds the recipe's shape somewhere (mirrored if asked), nothing else. */
	private static boolean matches(ShapedRecipe r, Material[][] g, boolean mirror) {
		String[] shape = r.getShape();
		Map<Character, ItemStack> ing = r.getIngredientMap();
		int rows = shape.length, cols = 0;
		for (String s : shape) cols = Math.max(cols, s.length());
		for (int dy = 0; dy + rows <= 3; dy++) {
			next:
			for (int dx = 0; dx + cols <= 3; dx++) {
				for (int y = 0; y < 3; y++) {
					for (int x = 0; x < 3; x++) {
						int sy = y - dy, sx = mirror ? cols - 1 - (x - dx) : x - dx;
						Material want = null;
						if (sy >= 0 && sy < rows && x - dx >= 0 && x - dx < cols && sx < shape[sy].length()) {
							// Each ingredient is matched by material alone, through
							// getIngredientMap, whereas a server also honours a recipe choice that
							// holds several materials or an exact item.
							ItemStack i = ing.get(shape[sy].charAt(sx));
							want = i == null || i.getType().isAir() ? null : i.getType();
						}
						if (want != g[y][x]) continue next;
					}
				}
				return true;
			}
		}
		return false;
	}

	/** Uses up one item of each grid slot and works out the next result. */
	private void craft(InventoryView v) {
		Inventory t = v.getTopInventory();
		for (int i = 1; i < 10; i++) {
			ItemStack it = orNull(t.getItem(i));
			if (it != null) t.setItem(i, amount(it, it.getAmount() - 1));
		}
		updateResult(t);
	}

	// ---- chat and hoppers ----

	private void chat(Player p, String msg) {
		Thread t = new Thread(() -> { // chat events are asynchronous on a server
			AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, msg, new HashSet<>(h.server.getOnlinePlayers()));
			if (call(e)) h.print(String.format(e.getFormat(), p.getDisplayName(), e.getMessage()));
			else say("chat cancelled");
		}, "Async Chat Thread");
		t.start();
		try {
			// The main thread waits for the chat thread to finish, so chat handlers run to
			// completion before the next line; on a server the main thread does not wait for chat
			// events.
			t.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	private void hopper(String[] a) {
		Host.need(a, 7);
		Block from = h.block(h.world(a, 7), a, 1), to = h.block(h.world(a, 7), a, 4);
		if (!(from.getState() instanceof Container src) || !(to.getState() instanceof Container dst)) throw new HostException("both blocks must be containers");
		Inventory si = src.getInventory(), di = dst.getInventory();
		int slot = -1;
		for (int i = 0; i < si.getSize() && slot < 0; i++) if (orNull(si.getItem(i)) != null) slot = i;
		if (slot < 0) {
			say("nothing to move");
			return;
		}
		ItemStack one = amount(si.getItem(slot), 1);
		InventoryMoveItemEvent e = new InventoryMoveItemEvent(si, one, di, true);
		if (!call(e)) {
			say("hopper move cancelled");
			return;
		}
		if (!di.addItem(e.getItem()).isEmpty()) {
			say("no room for " + Host.item(e.getItem()));
			return;
		}
		ItemStack rest = orNull(si.getItem(slot));
		if (rest != null) si.setItem(slot, amount(rest, rest.getAmount() - 1));
		say("hopper moved " + Host.item(e.getItem()));
	}
}
