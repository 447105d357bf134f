/*
 * Runs the in-game recipe editor in two phases: a locked grid view, then a chat message that names
 * the recipe. Pressing save takes a snapshot of the grid and the result as a nameless
 * CustomRecipe. It keeps this in the static naming map under the player's id, flags the player in
 * EnigmaStorage.gettingInput, and closes the view on the next tick. The snapshot holds clones, so
 * the close handler can hand the real items back without emptying the recipe. That player's next
 * chat line is swallowed and handled on the main thread, where it is checked, saved and written to
 * disk.
 */
package me.dalvavo.enigmastorage.recipe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Making recipes in the game (from the recipe book, with PERMISSION): ingredients on the grid, the result in the
 * result slot, the save button, then the name typed in chat. Removing one is the recipe view's remove button.
 */
public class RecipeCreator implements Listener {

    public static final String PERMISSION = "enigmastorage.recipe.create";
    /**
     * The last slot of the 27-slot view. It is a filler slot until open puts the button there.
     */
    public static final int SAVE_SLOT = 26;

    /** Recipes waiting for their name in chat. */
    private static final Map<UUID, CustomRecipe> naming = new ConcurrentHashMap<>();

    private final EnigmaStorage plugin;

    public RecipeCreator(EnigmaStorage plugin) {
        this.plugin = plugin;
    }

    /**
     * The view is recognised only by this title, which is rebuilt from the language file on every
     * call.
     */
    private static String title() {
        return ChatColor.DARK_BLUE + LanguageManager.getValue("recipecreator");
    }

    static void open(Player player) {
        Inventory inv = WorkbenchManager.gridView(null, title());
        inv.setItem(SAVE_SLOT, WorkbenchManager.button(Material.LIME_DYE, 0, ChatColor.GREEN + LanguageManager.getValue("saverecipe")));
        player.openInventory(inv);
    }

    /**
     * Removing a recipe rewrites the whole recipes file straight away.
     */
    static void remove(Player player, CustomRecipe recipe) {
        RecipeRegistry.removeRecipe(recipe);
        EnigmaStorage.getInstance().getRecipeConfigHandler().saveRecipes();
        player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN
                + LanguageManager.getValue("reciperemoved").replace("{name}", recipe.getPermission()));
    }

    @EventHandler
    private void onClick(InventoryClickEvent event) {
        if (!event.getView().getTitle().equals(title()) || !(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        int slot = event.getSlot();
        // Clicks in the player's own inventory, on the result slot or on grid cells go through
        // unchanged. Every other top slot is filler or the save button.
        if (event.getClickedInventory() != top || slot == WorkbenchManager.RESULT_SLOT
                || WorkbenchManager.indexOf(WorkbenchManager.GRID_SLOTS, slot) >= 0) return;
        event.setCancelled(true);
        if (slot != SAVE_SLOT) return;
        ItemStack result = top.getItem(WorkbenchManager.RESULT_SLOT);
        // A result that is null, air or zero in amount becomes null, so the check below rejects
        // it. The name stays null until the chat step.
        CustomRecipe recipe = new CustomRecipe(null, CustomRecipe.isEmpty(result) ? null : result.clone(), WorkbenchManager.grid(top));
        boolean noIngredients = true;
        // Stays true only if all nine cells are null after the constructor's cleanup.
        for (ItemStack ingredient : recipe.getIngredients()) noIngredients &= ingredient == null;
        if (recipe.getResult() == null || noIngredients) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("recipeneedsitems"));
            return;
        }
        naming.put(player.getUniqueId(), recipe);
        EnigmaStorage.gettingInput.put(player.getUniqueId(), true);
        // Closing the view inside its own click event is deferred to the next tick, as Bukkit
        // requires.
        Bukkit.getScheduler().runTask(plugin, () -> player.closeInventory());
        player.sendMessage(EnigmaStorage.prefix + ChatColor.YELLOW + LanguageManager.getValue("typerecipename"));
    }

    @EventHandler
    private void onClose(InventoryCloseEvent event) {
        if (!event.getView().getTitle().equals(title()) || !(event.getPlayer() instanceof Player player)) return;
        // This runs on every close, including the one after save, so the player always gets the
        // grid and result items back.
        WorkbenchManager.giveBack(player, event.getInventory(), WorkbenchManager.GRID_SLOTS);
        WorkbenchManager.giveBack(player, event.getInventory(), WorkbenchManager.RESULT_SLOT);
    }

    @EventHandler
    private void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // The remove both reads and claims the pending recipe, so only the first chat line after
        // save is used.
        CustomRecipe recipe = naming.remove(player.getUniqueId());
        if (recipe == null) return;
        // Cancelling keeps the typed name out of public chat.
        event.setCancelled(true);
        EnigmaStorage.gettingInput.remove(player.getUniqueId());
        String name = event.getMessage().trim();
        // The registry and file writes are done on the main thread, not on the async chat thread.
        Bukkit.getScheduler().runTask(plugin, () -> save(player, name, recipe));
    }

    private void save(Player player, String name, CustomRecipe recipe) {
        // Names are compared ignoring case, since canCraft lowercases them into the permission
        // node, so "Foo" and "foo" would share one node.
        boolean taken = RecipeRegistry.getRecipes().stream().anyMatch(r -> name.equalsIgnoreCase(r.getPermission()));
        // The whole message must have no whitespace: "core" passes, while "my core" fails. On
        // failure the pending recipe is already gone, so the player has to press save again.
        if (!name.matches("\\S+") || taken) {
            player.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("recipenameinvalid"));
            return;
        }
        RecipeRegistry.addRecipe(new CustomRecipe(name, recipe.getResult(), recipe.getIngredients()));
        plugin.getRecipeConfigHandler().saveRecipes();
        player.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN + LanguageManager.getValue("recipesaved").replace("{name}", name));
    }

    @EventHandler
    private void onQuit(PlayerQuitEvent event) {
        // The input flag is cleared only when a naming was pending, so flags set by other features
        // are left alone.
        if (naming.remove(event.getPlayer().getUniqueId()) != null) EnigmaStorage.gettingInput.remove(event.getPlayer().getUniqueId());
    }
}
