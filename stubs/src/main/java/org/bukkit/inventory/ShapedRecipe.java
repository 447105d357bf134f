// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.*;

public class ShapedRecipe implements Recipe, Keyed {
	private final NamespacedKey key;
	private final ItemStack output;
	private String[] rows;
	private Map<Character, ItemStack> ingredients = new HashMap<>();

	public ShapedRecipe(NamespacedKey key, ItemStack result) {
		if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
		this.key = key;
		this.output = result.clone();
	}

	public ShapedRecipe shape(String... shape) {
		if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not " + (shape == null ? 0 : shape.length));
		int len = shape[0].length();
		Map<Character, ItemStack> next = new HashMap<>();
		for (String row : shape) {
			if (row.isEmpty() || row.length() > 3 || row.length() != len) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, all the same length");
			for (char c : row.toCharArray()) if (c != ' ') next.put(c, ingredients.get(c));
		}
		rows = shape.clone();
		ingredients = next;
		return this;
	}

	public ShapedRecipe setIngredient(char key, Material ingredient) {
		if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
		ingredients.put(key, new ItemStack(ingredient));
		return this;
	}

	public Map<Character, ItemStack> getIngredientMap() {
		Map<Character, ItemStack> out = new HashMap<>();
		ingredients.forEach((c, s) -> out.put(c, s == null ? null : s.clone()));
		return out;
	}

	public String[] getShape() { return rows.clone(); }
	@Override public ItemStack getResult() { return output.clone(); }
	@Override public NamespacedKey getKey() { return key; }
}
