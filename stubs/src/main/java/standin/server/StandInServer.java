// Stand-in server (not the real one), written for the plug-in's own build: the host, run from the command line or in-process by tests.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A stand-in Minecraft server: loads plugins/*.jar, registers a "Vault" plug-in with an in-memory
 * economy, and takes console lines (see {@link ConsoleCommands#USAGE}). main() reads them from
 * standard input; tests start it in-process and call {@link #console(String)}. Both use the same
 * start and the same main thread.
 */
public final class StandInServer implements Server {
    private final File folder;
    private final File pluginsFolder;
    private final File playerNames;
    private final boolean vault;
    private final boolean economyProvider;
    private final List<String> extraPlugins;
    private final Console console;
    private final ConsoleLogger logger;
    private final Scheduler scheduler;
    private final Plugins plugins = new Plugins(this);
    private final Services services = new Services();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final Map<String, KnownPlayer> known = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final ConsoleSender consoleSender = new ConsoleSender(this);
    private final StandInWorld world = new StandInWorld(this);
    private final ConsoleCommands commands = new ConsoleCommands(this);
    private boolean stopped;

    private StandInServer(File folder, List<String> options, PrintStream out) {
        boolean noVault = false;
        boolean noEconomy = false;
        List<String> extra = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i)) {
                case "--no-vault" -> noVault = true;
                case "--no-economy" -> noEconomy = true;
                case "--with-plugin" -> {
                    if (i + 1 >= options.size()) throw new IllegalArgumentException("--with-plugin needs a NAME");
                    extra.add(options.get(++i));
                }
                default -> throw new IllegalArgumentException("Unknown option " + options.get(i)
                        + " (options: --no-vault, --no-economy, --with-plugin NAME)");
            }
        }
        this.folder = folder.getAbsoluteFile();
        this.pluginsFolder = new File(this.folder, "plugins");
        this.playerNames = new File(this.folder, "players.txt");
        this.vault = !noVault;
        this.economyProvider = !noVault && !noEconomy;
        this.extraPlugins = extra;
        this.console = new Console(out);
        this.logger = new ConsoleLogger("Server", console);
        this.scheduler = new Scheduler(logger);
    }

    // ================================================================ starting and stopping

    /**
     * From the command line: [--no-vault] [--no-economy] [--with-plugin NAME]... [FOLDER]. Reads
     * console lines from standard input until "stop" or the end of the input, then stops.
     */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        List<String> options = new ArrayList<>();
        File folder = new File(".");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--with-plugin") && i + 1 < args.length) {
                options.add(args[i]);
                options.add(args[++i]);
            } else if (args[i].startsWith("--")) {
                options.add(args[i]);
            } else {
                folder = new File(args[i]);
            }
        }
        StandInServer server;
        try {
            server = start(folder, options.toArray(new String[0]));
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
            System.out.println("Usage: java -jar standin-server-1.0.jar [--no-vault] [--no-economy] [--with-plugin NAME]... [FOLDER]");
            System.exit(2);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "Console line failed: " + line, e);
            }
        }
        if (!server.isStopped()) {
            server.print("[server] end of input: stopping");
            server.stop();
        }
        System.exit(0);
    }

    /**
     * Starts a server in the folder (plugins/ under it) with the main() options, loads and enables
     * plugins/*.jar, and returns once that is done; it reads no standard input.
     */
    public static StandInServer start(File folder, String... options) {
        keepWebRequestsLocal();
        StandInServer server = new StandInServer(folder, List.of(options), System.out);
        Bukkit.setServer(server);
        server.scheduler.startMainThread();
        try {
            server.callSync(() -> {
                server.startUp();
                return null;
            });
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /**
     * No traffic leaves this machine: unless the JVM already names a proxy, http(s) requests (the
     * plug-in's update check) go to a closed local port, so they fail without even a DNS lookup.
     * Loopback addresses are not proxied.
     */
    private static void keepWebRequestsLocal() {
        for (String scheme : new String[] {"http", "https"}) {
            if (System.getProperty(scheme + ".proxyHost") == null) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", "9");
            }
        }
    }

    private void startUp() throws IOException {
        logger.info("Starting the stand-in server in " + folder);
        Files.createDirectories(pluginsFolder.toPath());
        File bStats = new File(pluginsFolder, "bStats/config.yml");
        if (!bStats.exists()) {
            Files.createDirectories(bStats.getParentFile().toPath());
            Files.writeString(bStats.toPath(), "enabled: false\n", StandardCharsets.UTF_8);
        }
        if (playerNames.exists()) {
            for (String name : Files.readAllLines(playerNames.toPath(), StandardCharsets.UTF_8)) {
                if (!name.isBlank()) known(name, true).joinedEver = true;
            }
        }
        if (vault) {
            JavaPlugin vaultPlugin = builtIn("Vault", "1.7.3-standin");
            if (economyProvider) services.register(Economy.class, economy, vaultPlugin);
        }
        for (String name : extraPlugins) {
            builtIn(name, "1.0-standin");
        }
        plugins.loadJars(pluginsFolder);
        plugins.enableAll();
        logger.info("Done: " + Arrays.stream(plugins.getPlugins())
                .map(p -> p.getName() + (p.isEnabled() ? "" : " (disabled)")).collect(Collectors.joining(", ", "plugins [", "]")));
    }

    private JavaPlugin builtIn(String name, String version) {
        BuiltInPlugin plugin = new BuiltInPlugin();
        plugins.register(plugin, new PluginDescriptionFile(name, version),
                StandInServer.class.getClassLoader(), false, Map.of());
        return plugin;
    }

    /**
     * Loads the plug-in whose plugin.yml is on the calling thread's context class loader (in tests,
     * the build's classes), with data folder plugins/NAME/, and enables it on the main thread.
     */
    public Plugin enablePluginFromClasspath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return callSync(() -> {
            JavaPlugin plugin = plugins.loadFromClassPath(loader);
            plugins.enable(plugin);
            return plugin;
        });
    }

    /** Disables the plug-ins in reverse order, stops the threads; another server may start afterwards. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        if (isPrimaryThread()) throw new IllegalStateException("stop() cannot run on the main thread");
        try {
            if (scheduler.isRunning()) {
                callSync(() -> {
                    plugins.disableAll();
                    for (StandInPlayer player : online) {
                        player.goOffline();
                    }
                    online.clear();
                    return null;
                });
            }
        } finally {
            try {
                scheduler.stopMainThread();
                scheduler.stopWorkers();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            plugins.closeLoaders();
            logger.info("Stopped");
            if (Bukkit.getServer() == this) Bukkit.setServer(null);
        }
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    // ================================================================ in-process API for tests

    /**
     * Runs a console line as typed (see {@link ConsoleCommands#USAGE}) and returns when it is done:
     * "wait N" returns after N ticks, "chat" after the chat event ran, "stop" after stopping.
     */
    public void console(String line) {
        String trimmed = line == null ? "" : line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        print("> " + trimmed);
        String[] words = trimmed.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (verb.equals("stop")) {
            stop();
            return;
        }
        if (verb.equals("wait")) {
            if (isPrimaryThread()) throw new IllegalStateException("wait cannot run on the main thread");
            long ticks;
            try {
                ticks = words.length == 2 ? Long.parseLong(words[1]) : -1;
            } catch (NumberFormatException e) {
                ticks = -1;
            }
            if (ticks < 0) {
                print("[server] " + ConsoleCommands.USAGE);
                return;
            }
            try {
                scheduler.awaitTick(scheduler.currentTick() + ticks);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        Future<?> pending = callSync(() -> commands.run(trimmed));
        if (pending != null) {
            try {
                pending.get(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException e) {
                logger.log(Level.WARNING, "Console line did not finish: " + trimmed, e);
            }
        }
    }

    /** From now on, waitFor looks only at lines printed after this call. */
    public void mark() {
        console.mark();
    }

    /** Waits until a line containing the text has been printed since the last mark() (or the start). */
    public boolean waitFor(String text, long timeoutMillis) {
        try {
            return console.waitFor(text, timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Every line printed so far, joined with newlines. */
    public String output() {
        return String.join("\n", console.lines());
    }

    /** Every line printed so far. */
    public List<String> lines() {
        return console.lines();
    }

    /** Runs the task on the main thread and returns its result; its exception is thrown here. */
    public <T> T callSync(Callable<T> task) {
        try {
            if (isPrimaryThread()) return task.call();
            if (!scheduler.isRunning()) throw new IllegalStateException("The server is not running");
            FutureTask<T> future = new FutureTask<>(task);
            scheduler.handOff(future);
            while (true) {
                try {
                    return future.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    if (!scheduler.isRunning() && !future.isDone()) {
                        throw new IllegalStateException("The server stopped before running the task");
                    }
                }
            }
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw new IllegalStateException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The online player of that name, null when not online. */
    public Player player(String name) {
        return onlinePlayer(name);
    }

    // ================================================================ Server

    @Override
    public String getName() {
        return "StandInServer";
    }

    @Override
    public String getVersion() {
        return "1.0-standin";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (KnownPlayer player : known.values()) {
            if (player.uuid.equals(id) && player.joinedEver) {
                StandInPlayer session = player.session;
                return session != null ? session : player;
            }
        }
        return new UnknownPlayer(id);
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 (got " + size + ")");
        }
        return new SlotInventory(owner, size, title);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    // ================================================================ for the other classes here

    Console console() {
        return console;
    }

    File pluginsFolder() {
        return pluginsFolder;
    }

    Plugins plugins() {
        return plugins;
    }

    Scheduler scheduler() {
        return scheduler;
    }

    Services services() {
        return services;
    }

    MemoryEconomy economy() {
        return economy;
    }

    StandInWorld world() {
        return world;
    }

    void print(String line) {
        console.print(line);
    }

    /** What a player (or "console") is shown: "[name] line", one line each, colour codes removed. */
    void show(String who, String message) {
        for (String line : message.split("\n", -1)) {
            console.print("[" + who + "] " + ChatColor.stripColor(line));
        }
    }

    void showSlots(String who, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                console.print("[" + who + "]   slot " + slot + ": " + describe(item));
            }
        }
    }

    /** MATERIAL xAMOUNT, then name="..." lore=["...", ...] ench=[key:level, ...] when present. */
    static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                out.append(" name=\"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
            }
            if (meta.hasLore()) {
                out.append(" lore=").append(meta.getLore().stream()
                        .map(line -> "\"" + ChatColor.stripColor(line) + "\"")
                        .collect(Collectors.joining(", ", "[", "]")));
            }
            if (meta.hasEnchants()) {
                out.append(" ench=").append(meta.getEnchants().entrySet().stream()
                        .map(e -> e.getKey().getKey().getKey() + ":" + e.getValue())
                        .collect(Collectors.joining(", ", "[", "]")));
            }
        }
        return out.toString();
    }

    void requireMainThread(String what) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException(what + " may only be called on the main thread");
        }
    }

    /** Keeps the name of a first-time player in players.txt, as a server keeps its players between starts. */
    void rememberName(String name) {
        try {
            Files.writeString(playerNames.toPath(), name + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save the player name " + name, e);
        }
    }

    /** The player record of that name (any case); created when asked to. */
    KnownPlayer known(String name, boolean create) {
        String key = name.toLowerCase(Locale.ROOT);
        return create ? known.computeIfAbsent(key, k -> new KnownPlayer(name)) : known.get(key);
    }

    StandInPlayer onlinePlayer(String name) {
        KnownPlayer player = known(name, false);
        return player == null ? null : player.session;
    }

    void addOnline(StandInPlayer player) {
        online.add(player);
    }

    void removeOnline(StandInPlayer player) {
        online.remove(player);
    }

    /** Op, a permission granted (or denied) on the console, else the plugin.yml default (op when none declares it). */
    boolean hasPermission(KnownPlayer player, String permission) {
        if (permission == null) return false;
        Boolean granted = player.permissions.get(permission.toLowerCase(Locale.ROOT));
        if (granted != null) return granted;
        String fallback = plugins.permissionDefault(permission);
        if (fallback == null) return player.op;
        return switch (fallback) {
            case "true" -> true;
            case "false" -> false;
            case "notop" -> !player.op;
            default -> player.op;
        };
    }
}
