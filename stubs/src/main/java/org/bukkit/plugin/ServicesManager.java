// Stand-in for the Bukkit API type org.bukkit.plugin.ServicesManager, written for the plug-in's own build; not the real server.
package org.bukkit.plugin;

/** Services that plug-ins provide to each other (here: Vault's Economy). */
public interface ServicesManager {
    /** The provider registered for the service, null when none. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
