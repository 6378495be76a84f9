// Stand-in for the Bukkit API type org.bukkit.command.Command, written for the plug-in's own build; not the real server.
package org.bukkit.command;

/** A named command with its usage, permission and permission message. */
public abstract class Command {
    private final String name;
    private final String usage;
    private String permission;
    private String permissionMessage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage == null ? "" : usage;
    }

    /** Runs the command; true when it was handled. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }
}
