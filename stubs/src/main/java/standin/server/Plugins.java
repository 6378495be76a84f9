// Stand-in server (not the real one), written for the plug-in's own build: loading plug-ins, their events, commands and permissions.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The plug-ins in load order, their @EventHandler methods, their plugin.yml commands and the
 * defaults of their plugin.yml permissions.
 */
final class Plugins implements PluginManager {
    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<URLClassLoader> loaders = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType) {
    }

    // ---- loading

    /** Loads each plugins/*.jar by its plugin.yml, each in its own class loader; a broken jar is logged and skipped. */
    void loadJars(File pluginsFolder) {
        File[] jars = pluginsFolder.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order only; depend, softdepend and loadbefore in plugin.yml are
        // not read, whereas Bukkit orders loading by them.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                Map<String, Object> yml;
                try (JarFile file = new JarFile(jar)) {
                    JarEntry entry = file.getJarEntry("plugin.yml");
                    if (entry == null) throw new IOException("the jar has no plugin.yml");
                    try (InputStream in = file.getInputStream(entry)) {
                        yml = readYaml(in);
                    }
                }
                URLClassLoader loader = new URLClassLoader(new java.net.URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
                loaders.add(loader);
                load(yml, loader, true);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar.getPath() + "': " + t, t);
            }
        }
    }

    /** Loads the plug-in whose plugin.yml is on this class loader's path (the build's classes, in tests). */
    JavaPlugin loadFromClassPath(ClassLoader loader) throws Exception {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            return load(readYaml(in), loader, false);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> readYaml(InputStream in) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        if (!(loaded instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        return (Map<String, Object>) loaded;
    }

    private JavaPlugin load(Map<String, Object> yml, ClassLoader loader, boolean ownJar) throws Exception {
        String name = text(yml.get("name"));
        String main = text(yml.get("main"));
        String version = text(yml.get("version"));
        if (name == null || main == null || version == null) {
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
        if (getPlugin(name) != null) throw new IllegalArgumentException("A plugin named " + name + " is already loaded");
        Class<?> mainClass = Class.forName(main, true, loader);
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) throw new IllegalArgumentException(main + " does not extend JavaPlugin");
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        register(plugin, new PluginDescriptionFile(name, version), loader, ownJar, yml);
        return plugin;
    }

    /** Adds a plug-in (loaded from a jar or built in), with its commands and permission defaults. */
    void register(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader, boolean ownJar, Map<String, Object> yml) {
        File dataFolder = new File(server.pluginsFolder(), description.getName());
        plugin.initStandIn(server, description, dataFolder, loader, ownJar,
                new ConsoleLogger(description.getName(), server.console()), this::command);
        plugins.add(plugin);
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<?, ?> spec = entry.getValue() instanceof Map<?, ?> m ? m : Collections.emptyMap();
                List<String> aliases = new ArrayList<>();
                if (spec.get("aliases") instanceof List<?> list) {
                    list.forEach(a -> aliases.add(String.valueOf(a)));
                } else if (spec.get("aliases") != null) {
                    aliases.add(String.valueOf(spec.get("aliases")));
                }
                PluginCommand command = new PluginCommand(String.valueOf(entry.getKey()), plugin, text(spec.get("usage")));
                command.setPermission(text(spec.get("permission")));
                command.setPermissionMessage(text(spec.get("permission-message")));
                // A clashing name or alias keeps the first plug-in's command, and no
                // plugin-name:command label is added, unlike Bukkit, which also registers each
                // command under that prefixed label.
                commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
                for (String alias : aliases) {
                    commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                }
            }
        }
        if (yml.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                // Only the default key of a permission is read: its children are ignored, and an
                // unrecognised default falls to op, where Bukkit rejects it as an error.
                Object value = entry.getValue() instanceof Map<?, ?> spec ? spec.get("default") : null;
                permissionDefaults.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT), permissionDefault(value));
            }
        }
    }

    private static String permissionDefault(Object value) {
        if (value == null) return "op";
        String text = String.valueOf(value).toLowerCase(Locale.ROOT).replace(" ", "");
        return switch (text) {
            case "true" -> "true";
            case "false" -> "false";
            case "notop", "!op", "notoperator", "!operator" -> "notop";
            default -> "op";
        };
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** The plugin.yml default of a permission: true, false, op or notop; null when no plug-in declares it. */
    String permissionDefault(String permission) {
        return permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
    }

    PluginCommand command(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    // ---- enabling and disabling

    void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            // No PluginEnableEvent is called here, unlike Bukkit, whose plug-in loader calls one
            // after enabling a plug-in.
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disablePlugin(plugin);
        }
    }

    void enableAll() {
        for (JavaPlugin plugin : plugins) {
            enable(plugin);
        }
    }

    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    void closeLoaders() {
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            // No PluginDisableEvent is called either, unlike Bukkit.
            javaPlugin.setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.services().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) return plugin;
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    // ---- events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException in this case; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            if (method.getAnnotation(EventHandler.class) == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0]) || Modifier.isStatic(method.getModifiers())) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, parameters[0]));
        }
    }

    @Override
    public void callEvent(Event event) {
        boolean main = server.isPrimaryThread();
        if (event.isAsynchronous() && main) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !main) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        // Handlers run in registration order: the priority and ignoreCancelled of @EventHandler
        // are not read, whereas Bukkit runs handlers from LOWEST to MONITOR priority and skips
        // ignoreCancelled ones for a cancelled event.
        for (Handler handler : handlers) {
            // A handler gets every event that is an instance of its parameter type, subclasses
            // included, whereas Bukkit dispatches through the HandlerList of each event class.
            if (!handler.plugin().isEnabled() || !handler.eventType().isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.getLogger().log(Level.SEVERE, "Could not call " + handler.method(), e);
            }
        }
    }

    // ---- commands

    /** Runs "name args" for the sender; an unknown command, or one of a disabled plug-in, says so. */
    void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = command(label);
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, args);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }
}
