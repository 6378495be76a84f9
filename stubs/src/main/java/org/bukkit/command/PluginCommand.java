// Stand-in for the Bukkit API type org.bukkit.command.PluginCommand, written for the plug-in's own build; not the real server.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command from a plugin.yml: runs its executor, and prints the usage when the executor returns false. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner, String usage) {
        super(name, usage);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            String message = getPermissionMessage() != null ? getPermissionMessage()
                    : "You do not have permission to run this command.";
            if (!message.isEmpty()) {
                for (String line : message.replace("<permission>", getPermission()).split("\n")) {
                    sender.sendMessage(line);
                }
            }
            return true;
        }
        if (executor == null) {
            return false;
        }
        boolean ok = executor.onCommand(sender, this, commandLabel, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return ok;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** The stand-in console never completes, so the completer is not kept. */
    public void setTabCompleter(TabCompleter completer) {
    }
}
