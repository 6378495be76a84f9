// Stand-in server (not the real one), written for the plug-in's own build: plug-ins without a jar ("Vault", --with-plugin NAME).
package standin.server;

import org.bukkit.plugin.java.JavaPlugin;

/** An empty plug-in that only exists by its name. */
public final class BuiltInPlugin extends JavaPlugin {
}
