// Stand-in for the Bukkit API type org.bukkit.command.TabCompleter, written for the plug-in's own build; not the real server.
package org.bukkit.command;

import java.util.List;

/** Offers completions for a command's arguments (the stand-in console never asks). */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
