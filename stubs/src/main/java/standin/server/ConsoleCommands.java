// Stand-in server (not the real one), written for the plug-in's own build: the console's commands.
package standin.server;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The console commands that run on the main thread (wait and stop are handled by the caller).
 * Answers are printed as "[server] ...".
 */
final class ConsoleCommands {
    /**
     * Printed whenever a line is malformed, so it should list every form that run and the handlers
     * below accept.
     */
    static final String USAGE = "Commands: join NAME [MONEY] | quit NAME | op NAME | perm NAME PERMISSION [true|false]"
            + " | give NAME MATERIAL [AMOUNT] [name=Display_Name] [ench=KEY:LEVEL]... | money NAME [AMOUNT]"
            + " | NAME /COMMAND [ARGS] | console /COMMAND [ARGS] | click NAME SLOT | click NAME inv SLOT"
            + " | chat NAME TEXT | show NAME | wait TICKS | stop";
    /**
     * The first word ("chat") is skipped, group 1 is the player name and group 2 keeps the rest
     * verbatim, inner spaces included: "chat Alex hi  there" gives Alex and "hi  there".
     */
    private static final Pattern CHAT = Pattern.compile("^\\S+\\s+(\\S+)\\s+(.*)$");

    private final StandInServer server;

    ConsoleCommands(StandInServer server) {
        this.server = server;
    }

    /** Runs one line; returns work still going on a worker thread (chat), else null. */
    Future<?> run(String line) {
        // A blank line splits to one empty word and falls through to usage.
        String[] w = line.trim().split("\\s+");
        // Checked before the keyword switch, so any line whose second word starts with a slash is
        // a command, even "join /x", which dispatches /x for a player named join.
        if (w.length >= 2 && w[1].startsWith("/")) {
            // indexOf finds the second word in the raw line and +1 drops its slash, keeping the
            // original spacing of the arguments: "Alex /pay Bob 5" dispatches "pay Bob 5".
            String commandLine = line.substring(line.indexOf(w[1]) + 1);
            if (commandLine.isBlank()) {
                say("no command after /");
            } else if (w[0].equalsIgnoreCase("console")) {
                server.plugins().dispatch(server.getConsoleSender(), commandLine);
            } else {
                StandInPlayer player = online(w[0]);
                if (player != null) server.plugins().dispatch(player, commandLine);
            }
            return null;
        }
        // Every handler parses its numbers before it changes any state, so a NumberFormatException
        // caught here leaves nothing half done.
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(w);
                case "quit" -> quit(w);
                case "op" -> op(w);
                case "perm" -> perm(w);
                case "give" -> give(w);
                case "money" -> money(w);
                case "click" -> click(w);
                case "chat" -> {
                    return chat(line);
                }
                case "show" -> show(w);
                default -> usage();
            }
        } catch (NumberFormatException e) {
            say("not a number: " + e.getMessage());
            usage();
        }
        return null;
    }

    private void say(String text) {
        server.print("[server] " + text);
    }

    private void usage() {
        say(USAGE);
    }

    /**
     * The counts include the command word itself: arity(w, 2, 3) accepts "money Alex" and "money
     * Alex 10".
     */
    private boolean arity(String[] w, int min, int max) {
        if (w.length < min || w.length > max) {
            usage();
            return false;
        }
        return true;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = server.onlinePlayer(name);
        if (player == null) say(name + " is not online");
        return player;
    }

    /**
     * Refuses both an unknown name and a record whose joinedEver flag is unset, so give and money
     * reach only players that joined at least once, whether online or not.
     */
    private KnownPlayer joinedBefore(String name) {
        KnownPlayer known = server.known(name, false);
        if (known == null || !known.joinedEver) {
            say(name + " has never joined");
            return null;
        }
        return known;
    }

    private void join(String[] w) {
        if (!arity(w, 2, 3)) return;
        String name = w[1];
        // "console" is refused because "console /COMMAND" is routed to the console sender and
        // could never reach such a player.
        if (!name.matches("[A-Za-z0-9_]{1,16}") || name.equalsIgnoreCase("console")) {
            say("not a player name: " + name);
            return;
        }
        // Parsed before the record is looked up, so a bad amount aborts the join with no record
        // touched.
        Double money = w.length == 3 ? Double.parseDouble(w[2]) : null;
        KnownPlayer known = server.known(name, true);
        if (known.session != null) {
            say(known.name + " is already online");
            return;
        }
        StandInPlayer player = new StandInPlayer(server, known);
        // Tested before joinedEver is set on the next line, so the name is remembered only on a
        // player's first join.
        if (!known.joinedEver) server.rememberName(known.name);
        known.joinedEver = true;
        known.session = player;
        known.inventory.setOwner(player);
        // Account, balance, online list and inventory owner are all set up before PlayerJoinEvent
        // fires, so listeners see a complete player with the given money.
        server.economy().openAccount(known.uuid);
        if (money != null) server.economy().setBalance(known.uuid, money);
        server.addOnline(player);
        say(known.name + " joined the game (uuid " + known.uuid + ")");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String[] w) {
        if (!arity(w, 2, 2)) return;
        StandInPlayer player = online(w[1]);
        if (player == null) return;
        // The inventory is closed and PlayerQuitEvent fired while the player is still online; only
        // afterwards is the session ended and removed.
        player.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.goOffline();
        server.removeOnline(player);
        say(player.getName() + " left the game");
    }

    private void op(String[] w) {
        if (!arity(w, 2, 2)) return;
        // Unlike give and money, op and perm take any valid-looking name, online or not, joined or
        // not.
        KnownPlayer known = server.known(w[1], true);
        known.op = true;
        say("made " + known.name + " a server operator");
    }

    private void perm(String[] w) {
        if (!arity(w, 3, 4)) return;
        KnownPlayer known = server.known(w[1], true);
        // A missing value means true; parseBoolean never throws and gives false for anything
        // except "true" in any case.
        boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
        known.permissions.put(w[2].toLowerCase(Locale.ROOT), value);
        say((value ? "granted " : "denied ") + w[2] + " for " + known.name);
    }

    private void give(String[] w) {
        // No upper bound, because ench= may repeat.
        if (w.length < 3) {
            usage();
            return;
        }
        KnownPlayer known = joinedBefore(w[1]);
        if (known == null) return;
        Material material = Material.matchMaterial(w[2]);
        if (material == null || material == Material.AIR) {
            say("unknown material: " + w[2]);
            return;
        }
        int amount = 1;
        ItemStack item = new ItemStack(material);
        // Never null here: AIR was refused above.
        ItemMeta meta = item.getItemMeta();
        for (int i = 3; i < w.length; i++) {
            String arg = w[i];
            if (arg.startsWith("name=")) {
                // Underscores become spaces, since words are split on whitespace: name=Iron_Blade
                // gives "Iron Blade".
                meta.setDisplayName(arg.substring(5).replace('_', ' '));
            } else if (arg.startsWith("ench=")) {
                String spec = arg.substring(5);
                // The last colon splits off the level, so "minecraft:sharpness:5" gives key
                // sharpness and level 5, while "unbreaking" without a colon gives level 1.
                int colon = spec.lastIndexOf(':');
                String key = (colon < 0 ? spec : spec.substring(0, colon)).toLowerCase(Locale.ROOT);
                if (key.startsWith("minecraft:")) key = key.substring("minecraft:".length());
                int level = colon < 0 ? 1 : Integer.parseInt(spec.substring(colon + 1));
                // Only keys of lowercase letters, digits and underscores reach the lookup; any
                // other key counts as unknown.
                Enchantment enchantment = key.matches("[a-z0-9_]+") ? Enchantment.getByKey(NamespacedKey.minecraft(key)) : null;
                if (enchantment == null) {
                    say("unknown enchantment: " + spec);
                    // An unknown enchantment aborts the whole give; nothing is added.
                    return;
                }
                meta.addEnchant(enchantment, level, true);
            } else if (i == 3) {
                amount = Integer.parseInt(arg);
            } else {
                usage();
                return;
            }
        }
        item.setItemMeta(meta);
        item.setAmount(amount);
        Map<Integer, ItemStack> leftover = known.inventory.addItem(item);
        // addItem hands back what did not fit; their amounts are summed to report the loss, and
        // that part is dropped.
        int lost = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
        say("gave " + known.name + " " + StandInServer.describe(item) + (lost > 0 ? " (" + lost + " did not fit)" : ""));
    }

    private void money(String[] w) {
        if (!arity(w, 2, 3)) return;
        KnownPlayer known = joinedBefore(w[1]);
        if (known == null) return;
        if (w.length == 3) {
            // The balance is set first, so the printed line shows the new value.
            server.economy().setBalance(known.uuid, Double.parseDouble(w[2]));
        }
        say("money " + known.name + ": " + server.economy().balance(known.uuid));
    }

    private void click(String[] w) {
        if (!arity(w, 3, 4)) return;
        // Four words mean "click NAME inv SLOT" on the player's own 36 slots; three mean a slot of
        // the inventory the player has open.
        boolean own = w.length == 4;
        if (own && !w[2].equalsIgnoreCase("inv")) {
            usage();
            return;
        }
        StandInPlayer player = online(w[1]);
        if (player == null) return;
        int slot = Integer.parseInt(w[own ? 3 : 2]);
        Inventory top = player.top();
        Inventory clicked = own ? player.getInventory() : top;
        if (clicked == null) {
            say(player.getName() + " has no inventory open");
            return;
        }
        if (slot < 0 || slot >= clicked.getSize()) {
            say("no slot " + slot + " (0 to " + (clicked.getSize() - 1) + ")");
            return;
        }
        // The event's first inventory is the open one, or the player's own when none is open;
        // clicked is the one the slot index belongs to.
        InventoryClickEvent event = new InventoryClickEvent(player, top != null ? top : player.getInventory(), clicked, slot);
        server.getPluginManager().callEvent(event);
        // An uncancelled click removes the whole stack from the slot and only reports it; the item
        // goes nowhere else.
        if (!event.isCancelled()) {
            ItemStack taken = clicked.getItem(slot);
            if (taken != null) {
                clicked.setItem(slot, null);
                server.show(player.getName(), "picks up " + StandInServer.describe(taken) + " from slot " + slot);
            }
        }
    }

    private Future<?> chat(String line) {
        Matcher m = CHAT.matcher(line.trim());
        if (!m.matches()) {
            usage();
            return null;
        }
        StandInPlayer player = online(m.group(1));
        if (player == null) return null;
        String text = m.group(2);
        // The event is built as asynchronous and fired on a worker thread; the returned future
        // lets the caller wait for it, and the printed text is the message as listeners left it.
        return server.scheduler().submitAsync(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                server.print("<" + player.getName() + "> " + event.getMessage());
            }
        });
    }

    private void show(String[] w) {
        if (!arity(w, 2, 2)) return;
        StandInPlayer player = online(w[1]);
        if (player == null) return;
        SlotInventory top = player.top();
        if (top == null) {
            server.show(player.getName(), "has no inventory open");
        } else {
            server.show(player.getName(), "has open \"" + top.title() + "\" (" + top.getSize() + " slots)");
            server.showSlots(player.getName(), top);
        }
        // The player's own inventory is always listed, whether or not another one is open.
        server.show(player.getName(), "own inventory (36 slots)");
        server.showSlots(player.getName(), player.data.inventory);
    }
}
