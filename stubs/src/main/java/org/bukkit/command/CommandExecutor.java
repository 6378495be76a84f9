// Stand-in for the Bukkit API type org.bukkit.command.CommandExecutor, written for the plug-in's own build; not the real server.
package org.bukkit.command;

/** Runs a command; false makes the host print the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
