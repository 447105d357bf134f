// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.inventory.meta;

import java.util.*;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.*;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * One concrete class serves every material here; in Bukkit ItemMeta is an interface whose
 * implementing class, and so its extra fields, depends on the item's material.
 */
@SerializableAs("ItemMeta")
public class ItemMeta implements ConfigurationSerializable, Cloneable {
	private String displayName;
	private List<String> lore;
	private Integer customModelData;
	private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
	private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
	private boolean unbreakable;
	private PersistentDataContainer pdc = new PersistentDataContainer();
	/** Not Bukkit: the item's own NBT compound, read and written by the NBT-API stand-in. */
	private Map<String, Object> nbt = new LinkedHashMap<>();

	public boolean hasDisplayName() { return displayName != null; }
	public String getDisplayName() { return displayName == null ? "" : displayName; }
	public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
	public boolean hasLore() { return lore != null; }
	public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
	public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
	public boolean hasCustomModelData() { return customModelData != null; }
	public int getCustomModelData() {
		if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
		return customModelData;
	}
	public void setCustomModelData(Integer data) { customModelData = data; }

	public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
		if (!ignoreLevelRestriction && (level < e.getStartLevel() || level > e.getMaxLevel())) return false;
		return !Objects.equals(enchants.put(e, level), level);
	}

	public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
	public void setUnbreakable(boolean u) { unbreakable = u; }
	public PersistentDataContainer getPersistentDataContainer() { return pdc; }

	/** Not Bukkit: the live NBT compound of this meta. */
	public Map<String, Object> nbt() { return nbt; }

	/** Not Bukkit: true when nothing is set, so the stack counts as having no meta. */
	public boolean isEmpty() {
		return displayName == null && lore == null && customModelData == null && enchants.isEmpty() && flags.isEmpty()
				&& !unbreakable && pdc.isEmpty() && nbt.isEmpty();
	}

	@Override
	public ItemMeta clone() {
		try {
			ItemMeta m = (ItemMeta) super.clone();
			m.lore = lore == null ? null : new ArrayList<>(lore);
			m.enchants = new LinkedHashMap<>(enchants);
			m.flags = EnumSet.noneOf(ItemFlag.class);
			m.flags.addAll(flags);
			m.pdc = pdc.copy();
			m.nbt = deepCopy(nbt);
			return m;
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> deepCopy(Map<String, Object> m) {
		Map<String, Object> c = new LinkedHashMap<>();
		m.forEach((k, v) -> c.put(k, v instanceof Map ? deepCopy((Map<String, Object>) v) : v instanceof List<?> l ? new ArrayList<>(l) : v));
		return c;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
				&& Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants) && flags.equals(m.flags)
				&& unbreakable == m.unbreakable && pdc.equals(m.pdc) && nbt.equals(m.nbt);
	}

	@Override
	public int hashCode() { return Objects.hash(displayName, lore, customModelData, enchants, flags, unbreakable, pdc, nbt); }

	@Override
	public Map<String, Object> serialize() {
		Map<String, Object> m = new LinkedHashMap<>();
		// Written for every item here; Bukkit writes the meta type of the item's own
		// implementation, such as SKULL or BOOK, and UNSPECIFIC only for plain items.
		m.put("meta-type", "UNSPECIFIC");
		if (displayName != null) m.put("display-name", displayName);
		if (lore != null) m.put("lore", new ArrayList<>(lore));
		if (customModelData != null) m.put("custom-model-data", customModelData);
		if (!enchants.isEmpty()) {
			Map<String, Object> e = new LinkedHashMap<>();
			enchants.forEach((k, v) -> e.put(k.getKey().toString(), v));
			m.put("enchants", e);
		}
		if (!flags.isEmpty()) m.put("ItemFlags", flags.stream().map(Enum::name).toList());
		if (unbreakable) m.put("Unbreakable", true);
		if (!pdc.isEmpty()) m.put("PublicBukkitValues", pdc.serialize());
		if (!nbt.isEmpty()) m.put("custom", PersistentDataContainer.encodeTyped(nbt));
		return m;
	}

	@SuppressWarnings("unchecked")
	public static ItemMeta deserialize(Map<String, Object> m) {
		ItemMeta meta = new ItemMeta();
		meta.displayName = (String) m.get("display-name");
		if (m.get("lore") instanceof List<?> l) meta.setLore(l.stream().map(String::valueOf).toList());
		if (m.get("custom-model-data") instanceof Number n) meta.customModelData = n.intValue();
		if (m.get("enchants") instanceof Map<?, ?> e)
			e.forEach((k, v) -> meta.enchants.put(Enchantment.getByKey(NamespacedKey.fromString(k.toString())), ((Number) v).intValue()));
		meta.enchants.remove(null);
		if (m.get("ItemFlags") instanceof List<?> l) l.forEach(f -> meta.flags.add(ItemFlag.valueOf(f.toString())));
		meta.unbreakable = Boolean.TRUE.equals(m.get("Unbreakable"));
		if (m.get("PublicBukkitValues") instanceof Map<?, ?> p) meta.pdc = PersistentDataContainer.deserialize(p);
		if (m.get("custom") instanceof Map<?, ?> c) meta.nbt = (Map<String, Object>) PersistentDataContainer.decodeTyped(c);
		return meta;
	}
}
