/*
 * Dispatches the /es subcommands and their tab completion, checking a separate permission for each
 * subcommand before it does anything. onCommand lowercases the first argument and sends control to
 * one handler per subcommand; unknown or missing subcommands fall back to the help listing. The
 * give and craft handlers share one shape: they resolve a recipient, then a quantity, then an item
 * template, and hand out clones through giveOrDrop. The items and recipes handlers build a sorted
 * name list and share paginatedList. Every handler returns true, so Bukkit never prints the
 * command's registered usage text.
 */
package me.dalvavo.enigmastorage.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import me.dalvavo.enigmastorage.EnigmaStorage;
import me.dalvavo.enigmastorage.db.DSUMigrator;
import me.dalvavo.enigmastorage.recipe.BookManager;
import me.dalvavo.enigmastorage.recipe.CustomRecipe;
import me.dalvavo.enigmastorage.recipe.RecipeRegistry;
import me.dalvavo.enigmastorage.utils.ItemList;
import me.dalvavo.enigmastorage.utils.LanguageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles the /es subcommands with per-subcommand permission gating.
 */
public class CommandHandler implements CommandExecutor, TabCompleter {

    /**
     * Upper bound for one give or craft call; parseQty clamps larger numbers down to this value
     * rather than rejecting them.
     */
    private static final int MAX_GIVE_QTY = 1000;
    /**
     * Page size shared by both paginated listings; changing it changes the page count that
     * paginatedList reports.
     */
    private static final int ITEMS_PER_PAGE = 20;

    /**
     * Candidates for first-argument tab completion; "?" is accepted by onCommand but is absent
     * here, so it is never suggested.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "help", "book", "give", "items", "recipes", "craft", "migrate", "reload"
    );

    /**
     * Supplies both the item lookup for give and the key set of itemListMap used for listing and
     * completion; it is only read here, never modified.
     */
    private final ItemList itemList;

    public CommandHandler(ItemList itemList) {
        this.itemList = itemList;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // A bare /es shows help instead of failing, which is why true is returned.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Only the subcommand is lowercased; item, recipe and player arguments keep the case the
        // sender typed.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "help":
            case "?":
                sendHelp(sender);
                return true;
            case "book":
                return handleBook(sender);
            case "give":
                return handleGive(sender, args);
            case "items":
                return handleItems(sender, args);
            case "recipes":
                return handleRecipes(sender, args);
            case "craft":
                return handleCraft(sender, args);
            case "migrate":
                return handleMigrate(sender);
            case "reload":
                return handleReload(sender);
            default:
                sendHelp(sender);
                return true;
        }
    }

    // ── Help ──────────────────────────────────────────────────────────────

    private void sendHelp(CommandSender sender) {
        // The title is sent whatever the sender's permissions are, so a sender with no permissions
        // still sees this header above an empty list.
        sender.sendMessage(EnigmaStorage.prefix + ChatColor.YELLOW + LanguageManager.getValue("helptitle"));
        sendHelpLine(sender, "/es book",                          LanguageManager.getValue("helpbook"),           "enigmastorage.recipe.book");
        sendHelpLine(sender, "/es give <item> [qty]",             LanguageManager.getValue("helpgiveself"),       "enigmastorage.give");
        sendHelpLine(sender, "/es give <player> <item> [qty]",    LanguageManager.getValue("helpgiveother"),      "enigmastorage.give");
        sendHelpLine(sender, "/es items [page]",                  LanguageManager.getValue("helpitems"),          "enigmastorage.give");
        sendHelpLine(sender, "/es recipes [page]",                LanguageManager.getValue("helprecipes"),        "enigmastorage.recipe.give");
        sendHelpLine(sender, "/es craft <recipe> [qty]",          LanguageManager.getValue("helpcraftself"),      "enigmastorage.recipe.give");
        sendHelpLine(sender, "/es craft <player> <recipe> [qty]", LanguageManager.getValue("helpcraftother"),     "enigmastorage.recipe.give");
        sendHelpLine(sender, "/es migrate",                       LanguageManager.getValue("helpmigrate"),        "enigmastorage.migrate");
        sendHelpLine(sender, "/es reload",                        LanguageManager.getValue("helpreload"),         "enigmastorage.reload");
    }

    private static void sendHelpLine(CommandSender sender, String usage, String desc, String perm) {
        // Lines are hidden rather than greyed out when the sender lacks the permission; passing a
        // null permission would show the line to everyone.
        if (perm != null && !sender.hasPermission(perm)) return;
        sender.sendMessage(ChatColor.GREEN + "  " + usage + ChatColor.GRAY + " - " + desc);
    }

    // ── book ──────────────────────────────────────────────────────────────

    private boolean handleBook(CommandSender sender) {
        // Pattern matching binds player only when the sender is a player, so console and command
        // blocks get the players-only message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(LanguageManager.getValue("playersonly"));
            return true;
        }
        if (!player.hasPermission("enigmastorage.recipe.book")) {
            noPerms(sender);
            return true;
        }
        // Opens the recipe book at index 0, its first page.
        player.openInventory(BookManager.getRecipeBook(player, 0));
        return true;
    }

    // ── give ──────────────────────────────────────────────────────────────

    /**
     * Handles both forms:
     * <pre>
     *   /es give &lt;item&gt; [qty]                — gives to the sender (player only)
     *   /es give &lt;player&gt; &lt;item&gt; [qty] — gives to a named player
     * </pre>
     * The two forms are disambiguated by checking whether the first token matches an online player.
     */
    private boolean handleGive(CommandSender sender, String[] args) {
        if (!sender.hasPermission("enigmastorage.give")) {
            noPerms(sender);
            return true;
        }
        // Needs at least "give" plus one more token; which form is meant is decided only after the
        // player lookup below.
        if (args.length < 2) {
            sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("usagegive"));
            return true;
        }

        // First token might be a player name vs. an item name. The player interpretation
        // wins whenever args[1] resolves to an online player.
        Player target = findOnlinePlayer(args[1]);
        Player recipient;
        String itemName;
        int qty = 1;

        // A player name wins over an item of the same name. For example, if an online player is
        // called "Diamond" and an item key is also "Diamond", "/es give Diamond" is read as a give
        // to that player and fails for lack of an item.
        if (target != null) {
            // /es give <player> <item> [qty]
            if (args.length < 3) {
                sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("usagegive"));
                return true;
            }
            recipient = target;
            itemName = args[2];
            // parseQty never reports an error: "abc" and "-3" both become 1 and "5000" becomes
            // 1000, so a bad quantity silently turns into a valid one.
            if (args.length >= 4) qty = parseQty(args[3]);
        } else {
            // /es give <item> [qty] — requires sender to be a player
            if (!(sender instanceof Player p)) {
                sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("usagegive"));
                return true;
            }
            recipient = p;
            itemName = args[1];
            if (args.length >= 3) qty = parseQty(args[2]);
        }

        if (qty <= 0 || qty > MAX_GIVE_QTY) {
            sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("invalidqty"));
            return true;
        }

        // The lookup uses the name exactly as typed. Whether it ignores case depends on
        // ItemList.getItem.
        Optional<org.bukkit.inventory.ItemStack> item = itemList.getItem(itemName);
        if (item.isEmpty()) {
            sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("itemnotfound").replace("{name}", ChatColor.stripColor(itemName)));
            return true;
        }

        // Each unit is a separate clone of the template stack handed to giveOrDrop. If the
        // template's own amount is above 1, qty multiplies it; for example, qty 3 of a stack of 2
        // gives 6 items.
        for (int i = 0; i < qty; i++) {
            giveOrDrop(recipient, item.get().clone());
        }

        // The confirmation goes to the sender, not the recipient, and echoes the name as typed.
        sender.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN
                + LanguageManager.getValue("givenitemto")
                .replace("{item}", itemName)
                .replace("{player}", recipient.getName()));
        return true;
    }

    /** Add item to inventory; drop overflow at player's feet. */
    private static void giveOrDrop(Player player, org.bukkit.inventory.ItemStack item) {
        // addItem returns the parts it could not place, keyed by their index in the argument list;
        // an empty map means everything fit.
        Map<Integer, org.bukkit.inventory.ItemStack> leftover = player.getInventory().addItem(item);
        // Without a world there is nowhere to drop, so any overflow is not placed anywhere.
        if (!leftover.isEmpty() && player.getWorld() != null) {
            for (org.bukkit.inventory.ItemStack rest : leftover.values()) {
                // Null and air leftovers are skipped because there is nothing physical to drop.
                if (rest != null && rest.getType() != org.bukkit.Material.AIR) {
                    player.getWorld().dropItemNaturally(player.getLocation(), rest);
                }
            }
        }
    }

    // ── items ─────────────────────────────────────────────────────────────

    private boolean handleItems(CommandSender sender, String[] args) {
        if (!sender.hasPermission("enigmastorage.give")) {
            noPerms(sender);
            return true;
        }
        // The keys are copied before sorting so the map itself is untouched. Natural String order
        // is case-sensitive, so uppercase names sort before lowercase ones.
        List<String> sorted = new ArrayList<>(itemList.itemListMap.keySet());
        Collections.sort(sorted);
        // parsePage already returns at least 1; a page past the end is clamped later in
        // paginatedList.
        int page = args.length >= 2 ? Math.max(1, parsePage(args[1])) : 1;
        paginatedList(sender, LanguageManager.getValue("itemslistheader"), sorted, page);
        return true;
    }

    // ── recipes ───────────────────────────────────────────────────────────

    private boolean handleRecipes(CommandSender sender, String[] args) {
        if (!sender.hasPermission("enigmastorage.recipe.give")) {
            noPerms(sender);
            return true;
        }
        // A recipe's listed name is its permission string. Recipes with a null or empty permission
        // are left out, and names shared by several recipes appear once.
        List<String> names = RecipeRegistry.getRecipes().stream()
                .map(CustomRecipe::getPermission)
                .filter(s -> s != null && !s.isEmpty())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
        int page = args.length >= 2 ? Math.max(1, parsePage(args[1])) : 1;
        paginatedList(sender, LanguageManager.getValue("recipeslistheader"), names, page);
        return true;
    }

    private static void paginatedList(CommandSender sender, String header, List<String> all, int page) {
        // An empty list returns early, which also keeps the page count below from being zero.
        if (all.isEmpty()) {
            sender.sendMessage(EnigmaStorage.prefix + ChatColor.GRAY + LanguageManager.getValue("emptylist"));
            return;
        }
        // Example: 45 names give ceil(45 / 20) = 3 pages. Asking for page 7 clamps to page 3, so
        // start is 40 and end is 45, and the header reads (3/3).
        int total = (int) Math.ceil(all.size() / (double) ITEMS_PER_PAGE);
        page = Math.min(page, total);
        int start = (page - 1) * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, all.size());

        sender.sendMessage(EnigmaStorage.prefix + ChatColor.YELLOW + header + ChatColor.GRAY + " (" + page + "/" + total + ")");
        StringBuilder buf = new StringBuilder();
        for (int i = start; i < end; i++) {
            // The separator goes before every entry except the first, so no trailing comma is
            // printed.
            if (buf.length() > 0) buf.append(ChatColor.GRAY).append(", ");
            buf.append(ChatColor.GREEN).append(all.get(i));
        }
        // The whole page is sent as one chat message with comma separators, not one line per
        // entry.
        sender.sendMessage("  " + buf);
    }

    // ── craft ─────────────────────────────────────────────────────────────

    /** Supports both /es craft <recipe> [qty] and /es craft <player> <recipe> [qty]. */
    private boolean handleCraft(CommandSender sender, String[] args) {
        if (!sender.hasPermission("enigmastorage.recipe.give")) {
            noPerms(sender);
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("usagecraft"));
            return true;
        }

        // Uses the same player-first test as give, so a recipe name equal to an online player's
        // name is read as a recipient.
        Player target = findOnlinePlayer(args[1]);
        Player recipient;
        String recipeName;
        int qty = 1;

        if (target != null) {
            if (args.length < 3) {
                sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("usagecraft"));
                return true;
            }
            recipient = target;
            recipeName = args[2];
            if (args.length >= 4) qty = parseQty(args[3]);
        } else {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("usagecraft"));
                return true;
            }
            recipient = p;
            recipeName = args[1];
            // As in give, bad or out-of-range quantity text is turned into 1 or MAX_GIVE_QTY by
            // parseQty.
            if (args.length >= 3) qty = parseQty(args[2]);
        }

        if (qty <= 0 || qty > MAX_GIVE_QTY) {
            sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("invalidqty"));
            return true;
        }

        // Returns the result of the first recipe whose permission string matches, or null when
        // none match.
        org.bukkit.inventory.ItemStack item = getRecipeItemByName(recipeName);
        if (item == null) {
            sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED
                    + LanguageManager.getValue("recipenotfound").replace("{name}", ChatColor.stripColor(recipeName)));
            return true;
        }

        for (int i = 0; i < qty; i++) {
            // The registry's result stack is cloned for every unit, so the shared result item is
            // never handed out or changed.
            giveOrDrop(recipient, item.clone());
        }

        sender.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN
                + LanguageManager.getValue("givenitemto")
                .replace("{item}", recipeName)
                .replace("{player}", recipient.getName()));
        return true;
    }

    private org.bukkit.inventory.ItemStack getRecipeItemByName(String name) {
        for (CustomRecipe r : RecipeRegistry.getRecipes()) {
            // Matching ignores case. Recipes with a null permission never match, because
            // equalsIgnoreCase returns false for null. Registry order decides which recipe wins
            // when names repeat.
            if (name.equalsIgnoreCase(r.getPermission())) return r.getResult();
        }
        return null;
    }

    // ── migrate ───────────────────────────────────────────────────────────

    private boolean handleMigrate(CommandSender sender) {
        if (!sender.hasPermission("enigmastorage.migrate")) {
            noPerms(sender);
            return true;
        }
        EnigmaStorage plugin = EnigmaStorage.getInstance();
        // Migration needs the legacy database; when it is null the command stops with a message
        // and nothing is reset.
        if (plugin.legacyDatabase == null) {
            sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("legacydbnotfound"));
            return true;
        }
        sender.sendMessage(EnigmaStorage.prefix + ChatColor.YELLOW + LanguageManager.getValue("migrationstart"));
        // The NBT migration state is reset before the migrator is built, so every /es migrate
        // starts a fresh run.
        plugin.legacyDatabase.resetNbtMigration();
        // The completion message is sent from the callback that runMigration receives, not right
        // after this call.
        new DSUMigrator(plugin, plugin.legacyDatabase).runMigration(() ->
                sender.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN + LanguageManager.getValue("migrationdone")));
        return true;
    }

    // ── reload ────────────────────────────────────────────────────────────

    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("enigmastorage.reload")) {
            noPerms(sender);
            return true;
        }
        EnigmaStorage plugin = EnigmaStorage.getInstance();
        // The config is reloaded first so that the language setup and the cached config values
        // read the new file, not the old one.
        plugin.reloadConfig();
        me.dalvavo.enigmastorage.utils.LanguageManager.setup(plugin);
        plugin.loadConfigValues();
        // This message is looked up after LanguageManager.setup, so it already uses the reloaded
        // language strings.
        sender.sendMessage(EnigmaStorage.prefix + ChatColor.GREEN + LanguageManager.getValue("reloaded"));
        return true;
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static Player findOnlinePlayer(String name) {
        if (name == null) return null;
        // Only online players are checked, case-insensitively, and the first match is returned;
        // offline names always fall through to the item or recipe form.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    private void noPerms(CommandSender sender) {
        sender.sendMessage(EnigmaStorage.prefix + ChatColor.RED + LanguageManager.getValue("nopermissionforthis"));
    }

    private static int parseQty(String s) {
        if (s == null) return 1;
        try {
            int v = Integer.parseInt(s);
            // Zero and negative numbers become 1 instead of an error.
            if (v <= 0) return 1;
            // Values above the cap are clamped, for example "2500" becomes 1000.
            if (v > MAX_GIVE_QTY) return MAX_GIVE_QTY;
            return v;
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    private static int parsePage(String s) {
        if (s == null) return 1;
        try {
            // Example: "0" and "-4" give 1, "3" gives 3, and "x" throws and gives 1.
            return Math.max(1, Integer.parseInt(s));
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    // ── Tab completion ────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // An empty argument array has nothing to complete.
        if (args.length == 0) return Collections.emptyList();

        // arg[0] — subcommand, filtered by permission
        if (args.length == 1) {
            // Suggestions are the subcommands the sender may use whose name starts with the typed
            // text, case-insensitively, in sorted order.
            return filterByPermission(sender, SUBCOMMANDS).stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .sorted()
                    .collect(Collectors.toList());
        }

        String sub = args[0].toLowerCase();
        switch (sub) {
            case "give":   return tabGive(sender, args);
            case "craft":  return tabCraft(sender, args);
            case "items":
            case "recipes":
                // Only a page number is suggested, and only for the second argument.
                if (args.length == 2) return Collections.singletonList("1");
                return Collections.emptyList();
            default:
                return Collections.emptyList();
        }
    }

    private List<String> tabGive(CommandSender sender, String[] args) {
        // Without the give permission nothing is suggested, which matches what onCommand would
        // refuse.
        if (!sender.hasPermission("enigmastorage.give")) return Collections.emptyList();

        // The second argument may be an item or a player, so both kinds are merged and sorted
        // together; a name that is both appears twice.
        if (args.length == 2) {
            // Suggest both item names and online player names.
            List<String> out = new ArrayList<>();
            String prefix = args[1].toLowerCase();
            for (String s : itemList.itemListMap.keySet()) {
                if (s.toLowerCase().startsWith(prefix)) out.add(s);
            }
            for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(prefix)) out.add(p.getName());
            }
            java.util.Collections.sort(out);
            return out;
        }

        if (args.length == 3) {
            Player maybePlayer = findOnlinePlayer(args[1]);
            // With a player in the second slot the third slot is the item name; otherwise the
            // third slot is the quantity of the give-to-self form.
            if (maybePlayer != null) {
                String prefix = args[2].toLowerCase();
                return itemList.itemListMap.keySet().stream()
                        .filter(s -> s.toLowerCase().startsWith(prefix))
                        .sorted()
                        .collect(Collectors.toList());
            }
            // These are fixed quantity suggestions; they are not checked against any stack size.
            return Arrays.asList("1", "16", "32", "64");
        }

        // A fourth argument is a quantity only in the give-to-player form.
        if (args.length == 4 && findOnlinePlayer(args[1]) != null) {
            return Arrays.asList("1", "16", "32", "64");
        }
        return Collections.emptyList();
    }

    private List<String> tabCraft(CommandSender sender, String[] args) {
        if (!sender.hasPermission("enigmastorage.recipe.give")) return Collections.emptyList();
        // Recipe names are built the same way as in handleRecipes, and sorting happens on each
        // returned list.
        List<String> recipeNames = RecipeRegistry.getRecipes().stream()
                .map(CustomRecipe::getPermission)
                .filter(s -> s != null && !s.isEmpty())
                .distinct()
                .collect(Collectors.toList());

        // Recipe names and online player names are merged and sorted, mirroring the ambiguity
        // handleCraft resolves.
        if (args.length == 2) {
            List<String> out = new ArrayList<>();
            String prefix = args[1].toLowerCase();
            for (String s : recipeNames) {
                if (s.toLowerCase().startsWith(prefix)) out.add(s);
            }
            for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(prefix)) out.add(p.getName());
            }
            java.util.Collections.sort(out);
            return out;
        }

        if (args.length == 3) {
            Player maybePlayer = findOnlinePlayer(args[1]);
            if (maybePlayer != null) {
                String prefix = args[2].toLowerCase();
                return recipeNames.stream()
                        .filter(s -> s.toLowerCase().startsWith(prefix))
                        .sorted()
                        .collect(Collectors.toList());
            }
            return Arrays.asList("1", "16", "32", "64");
        }

        // As in tabGive, a fourth argument is a quantity only when the second one names an online
        // player.
        if (args.length == 4 && findOnlinePlayer(args[1]) != null) {
            return Arrays.asList("1", "16", "32", "64");
        }
        return Collections.emptyList();
    }

    private static List<String> filterByPermission(CommandSender sender, List<String> subs) {
        List<String> out = new ArrayList<>();
        for (String s : subs) {
            // The gates here must stay in step with the checks inside each handler, or completion
            // would offer commands that then refuse the sender. Unknown names default to visible.
            boolean ok = switch (s) {
                case "help", "?"   -> true;
                case "book"        -> sender.hasPermission("enigmastorage.recipe.book");
                case "give", "items"         -> sender.hasPermission("enigmastorage.give");
                case "recipes", "craft"      -> sender.hasPermission("enigmastorage.recipe.give");
                case "migrate"     -> sender.hasPermission("enigmastorage.migrate");
                case "reload"      -> sender.hasPermission("enigmastorage.reload");
                default            -> true;
            };
            if (ok) out.add(s);
        }
        return out;
    }
}
