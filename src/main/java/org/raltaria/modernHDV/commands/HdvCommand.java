/*
 * Routes the /hdv command: register binds this object as the executor and tab completer of the
 * plugin's "hdv" command. Until the plugin's startupReady flag is set, every invocation only gets
 * a loading notice. A bare /hdv checks the modernhdv.hdv permission and opens the home GUI for
 * players. Any argument is lowercased and passed, with the remaining arguments, to the optional
 * edition handler; without a handler, arguments get an unknown-argument message and tab completion
 * offers nothing.
 */
package org.raltaria.modernHDV.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.raltaria.modernHDV.Gui.home.HdvHome;
import org.raltaria.modernHDV.ModernHDV;

public class HdvCommand implements CommandExecutor, TabCompleter {
    @FunctionalInterface
    public interface EditionCommandHandler {
        boolean handle(CommandSender sender, String subCommand, String[] args);

        /**
         * Defaults to no suggestions, so a handler can be written as a lambda over handle alone.
         */
        default List<String> tabComplete(CommandSender sender, String[] args) {
            return Collections.emptyList();
        }
    }

    private final ModernHDV modernHDV;
    private final HdvHome hdvHome;
    /**
     * May be null; onCommand and onTabComplete both check it before use.
     */
    private final EditionCommandHandler editionCommandHandler;

    public HdvCommand(ModernHDV modernHDV, HdvHome hdvHome, EditionCommandHandler editionCommandHandler) {
        this.modernHDV = modernHDV;
        this.hdvHome = hdvHome;
        this.editionCommandHandler = editionCommandHandler;
    }

    public void register() {
        PluginCommand hdv = modernHDV.getCommand("hdv");
        // getCommand yields null when plugin.yml has no such entry; logging and returning leaves
        // /hdv unbound instead of throwing.
        if (hdv == null) {
            modernHDV.getLogger().severe(modernHDV.getLangOrDefault("log-command-hdv-missing", "Command /hdv not found in plugin.yml"));
            return;
        }
        hdv.setExecutor(this);
        hdv.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!modernHDV.startupReady) {
            sender.sendMessage(ChatColor.YELLOW + modernHDV.getLangOrDefault(
                "cmd-hdv-startup-loading",
                "ModernHDV is still initializing, please retry in a few seconds."
            ));
            return true;
        }

        // The modernhdv.hdv permission is checked only for the bare form; subcommands are not
        // checked here.
        if (args.length == 0) {
            if (!sender.hasPermission("modernhdv.hdv")) {
                sender.sendMessage(ChatColor.RED + modernHDV.getLangOrDefault(
                    "cmd-hdv-no-permission",
                    "You do not have permission to use this command."
                ));
                return true;
            }
            return openHome(sender);
        }

        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String subCommand = args[0].toLowerCase(Locale.ROOT);
        if (editionCommandHandler == null) {
            sender.sendMessage(ChatColor.RED + modernHDV.getLangOrDefault(
                "cmd-hdv-free-unknown-subcommand-prefix",
                "Unknown /hdv argument: "
            ) + subCommand);
            sender.sendMessage(ChatColor.RED + modernHDV.getLangOrDefault(
                "cmd-hdv-free-usage",
                "Usage: /hdv"
            ));
            return true;
        }

        // Drops the subcommand word: for "/hdv reload now", remaining is ["now"]; for "/hdv
        // reload" it is an empty array, never null.
        String[] remaining = new String[args.length - 1];
        if (args.length > 1) {
            System.arraycopy(args, 1, remaining, 0, args.length - 1);
        }

        boolean handled = editionCommandHandler.handle(sender, subCommand, remaining);
        if (!handled) {
            sender.sendMessage(ChatColor.RED + modernHDV.getLangOrDefault(
                "cmd-hdv-premium-unknown-subcommand-prefix",
                "Unknown /hdv subcommand: "
            ) + subCommand);
            sender.sendMessage(ChatColor.RED + modernHDV.getLangOrDefault(
                "cmd-hdv-premium-usage",
                "Usage: /hdv, /hdv reload, /hdv config"
            ));
        }
        // Always true, so Bukkit never prints the plugin.yml usage; problems are reported through
        // messages instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (editionCommandHandler == null) {
            return Collections.emptyList();
        }
        // Unlike handle, tabComplete receives args unsplit, including the partly typed first word.
        return editionCommandHandler.tabComplete(sender, args);
    }

    private boolean openHome(CommandSender sender) {
        // Only a Player can be shown the home GUI; other senders get the only-player message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ModernHDV.langOrError("only-player-execute"));
            return true;
        }
        hdvHome.open(player);
        return true;
    }
}
