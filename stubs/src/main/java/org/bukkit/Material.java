// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

import java.util.Locale;

/** Kinds: 0 item (64), 1 block (64), 2 item (16), 3 item (1), 4 air, 5 block without item form, 6 replaceable block. */
public enum Material {
	AIR(4), CAVE_AIR(4), VOID_AIR(4), WATER(5), LAVA(5), SHORT_GRASS(6), FIRE(5),
	STONE(1), COBBLESTONE(1), DIRT(1), GRASS_BLOCK(1), SAND(1), GRAVEL(1), BEDROCK(1), OBSIDIAN(1), OAK_LOG(1), OAK_PLANKS(1),
	SPRUCE_PLANKS(1), GLASS(1), GLASS_PANE(1), WHITE_STAINED_GLASS_PANE(1), GRAY_STAINED_GLASS_PANE(1),
	LIGHT_GRAY_STAINED_GLASS_PANE(1), BLACK_STAINED_GLASS_PANE(1), BLUE_STAINED_GLASS_PANE(1), LIGHT_BLUE_STAINED_GLASS_PANE(1),
	RED_STAINED_GLASS_PANE(1), LIME_STAINED_GLASS_PANE(1), GREEN_STAINED_GLASS_PANE(1), YELLOW_STAINED_GLASS_PANE(1),
	ORANGE_STAINED_GLASS_PANE(1), PURPLE_STAINED_GLASS_PANE(1), CYAN_STAINED_GLASS_PANE(1), CHEST(1), TRAPPED_CHEST(1), ENDER_CHEST(1),
	BARREL(1), HOPPER(1), DROPPER(1), DISPENSER(1), FURNACE(1), CRAFTING_TABLE(1), NOTE_BLOCK(1), IRON_BLOCK(1), GOLD_BLOCK(1),
	DIAMOND_BLOCK(1), EMERALD_BLOCK(1), REDSTONE_BLOCK(1), LAPIS_BLOCK(1), QUARTZ_BLOCK(1), TORCH(1), STRUCTURE_VOID(1), BARRIER(1),
	PLAYER_HEAD(1), COMPARATOR(1), TRIPWIRE_HOOK(6), SHULKER_BOX(7), OAK_SIGN(8),
	DIAMOND(0), EMERALD(0), IRON_INGOT(0), GOLD_INGOT(0), COPPER_INGOT(0), NETHERITE_INGOT(0), IRON_NUGGET(0), GOLD_NUGGET(0),
	REDSTONE(0), COAL(0), LAPIS_LAZULI(0), QUARTZ(0), STICK(0), PAPER(0), BOOK(0), STRING(0), LEATHER(0), SLIME_BALL(0),
	GLOWSTONE_DUST(0), NETHER_STAR(0), AMETHYST_SHARD(0), ECHO_SHARD(0), ENDER_EYE(0), COMPASS(0), CLOCK(0), ARROW(0),
	APPLE(0), BREAD(0), LIME_DYE(0), RED_DYE(0), GREEN_DYE(0), YELLOW_DYE(0), BLUE_DYE(0), BLACK_DYE(0), WHITE_DYE(0), GRAY_DYE(0), ITEM_FRAME(0), GLOW_ITEM_FRAME(0), ENDER_PEARL(2), SNOWBALL(2), EGG(2), BUCKET(2),
	WRITTEN_BOOK(2), WRITABLE_BOOK(3), KNOWLEDGE_BOOK(3), ENCHANTED_BOOK(3), WATER_BUCKET(3), LEATHER_HORSE_ARMOR(3), IRON_HORSE_ARMOR(3), GOLDEN_HORSE_ARMOR(3), DIAMOND_HORSE_ARMOR(3), SHEARS(3), FISHING_ROD(3),
	WOODEN_PICKAXE(3), STONE_PICKAXE(3), IRON_PICKAXE(3), DIAMOND_PICKAXE(3), STONE_AXE(3), IRON_AXE(3), DIAMOND_AXE(3),
	WOODEN_SWORD(3), STONE_SWORD(3), IRON_SWORD(3), DIAMOND_SWORD(3), NETHERITE_SWORD(3);

	private final int kind;

	Material(int kind) { this.kind = kind; }

	public boolean isAir() { return kind == 4; }
	public boolean isBlock() { return kind == 1 || kind >= 4; }
	public boolean isItem() { return kind != 4 && kind != 5 && kind != 6; }
	public int getMaxStackSize() { return kind == 2 || kind == 8 ? 16 : kind == 3 || kind == 7 ? 1 : 64; }
	/**
	 * Unlike Bukkit's Material, this enum does not implement Keyed, so a cast to Keyed fails.
	 */
	public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
	/** Not Bukkit: blocks a placed block may replace. */
	public boolean isReplaceableBlock() { return kind == 4 || kind == 5 || kind == 6; }

	public static Material getMaterial(String name) {
		try { return name == null ? null : valueOf(name); } catch (IllegalArgumentException e) { return null; }
	}

	public static Material matchMaterial(String name) {
		// A null name gives null here, where Bukkit rejects it with IllegalArgumentException.
		if (name == null) return null;
		String s = name.startsWith("minecraft:") ? name.substring(10) : name;
		return getMaterial(s.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", ""));
	}
}
