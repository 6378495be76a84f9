// Stand-in server (not the real one), written for the plug-in's own build: the console as a command sender.
package standin.server;

import org.bukkit.command.ConsoleCommandSender;

/** The console: may do anything; what it is told is printed as "[console] message". */
final class ConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) server.show("console", message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
