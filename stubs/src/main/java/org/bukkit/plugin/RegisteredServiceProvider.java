// Stand-in for the Bukkit API type org.bukkit.plugin.RegisteredServiceProvider, written for the plug-in's own build; not the real server.
package org.bukkit.plugin;

/** One provider of a service, and the plug-in that registered it. */
public class RegisteredServiceProvider<T> {
    private final T provider;
    private final Plugin plugin;

    public RegisteredServiceProvider(T provider, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
