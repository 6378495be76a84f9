// Stand-in for the Bukkit API type org.bukkit.command.ConsoleCommandSender, written for the plug-in's own build; not the real server.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
