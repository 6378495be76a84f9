// Stand-in for the Bukkit API type org.bukkit.command.CommandSender, written for the plug-in's own build; not the real server.
package org.bukkit.command;

/** Whoever runs a command: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
