/*
 * Boots the auction-house plugin in a fixed order: default config and language files are copied,
 * then merged with their bundled copies, items-categories.yml and items-gui.yml are loaded, and
 * the Vault economy is hooked. Storage is then chosen from config, and tables are set up on an
 * async task before the processors and GUI listeners start back on the main thread. Protected
 * hooks that return false, null or nothing let a subclass edition add MySQL, multiserver services
 * and extra commands, while this class rejects those modes. Loaded YAML, its files and the
 * persistent-data keys sit in static fields that GUI code reads. onDisable cancels the processor
 * tasks and closes the data source.
 */
package org.raltaria.modernHDV;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.raltaria.modernHDV.Auction.AuctionRepositoryInterface;
import org.raltaria.modernHDV.Auction.db.DatabaseManager;
import org.raltaria.modernHDV.Auction.sqlite.SqliteAuctionRepository;
import org.raltaria.modernHDV.Economy.MoneyBackendInterface;
import org.raltaria.modernHDV.Economy.VaultBackend;
import org.raltaria.modernHDV.Gui.Manager.ChatListener;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.categories.HdvCategories;
import org.raltaria.modernHDV.Gui.categories.HdvCategoriesListener;
import org.raltaria.modernHDV.Gui.confirm.HdvConfirmPurchase;
import org.raltaria.modernHDV.Gui.confirm.HdvConfirmPurchaseListener;
import org.raltaria.modernHDV.Gui.confirm.HdvMyAuctionsConfirmRemove;
import org.raltaria.modernHDV.Gui.confirm.HdvMyAuctionsConfirmRemoveListener;
import org.raltaria.modernHDV.Gui.home.HdvHome;
import org.raltaria.modernHDV.Gui.home.HdvHomeListener;
import org.raltaria.modernHDV.Gui.myauctions.HdvMyAuctions;
import org.raltaria.modernHDV.Gui.myauctions.HdvMyAuctionsListener;
import org.raltaria.modernHDV.Gui.sell.HdvPrix;
import org.raltaria.modernHDV.Gui.sell.HdvPrixListener;
import org.raltaria.modernHDV.Gui.sell.HdvSelectItem;
import org.raltaria.modernHDV.Gui.sell.HdvSelectListener;
import org.raltaria.modernHDV.Multiserver.DeliveryProcessor;
import org.raltaria.modernHDV.Multiserver.ListingProcessor;
import org.raltaria.modernHDV.Multiserver.PayoutProcessor;
import org.raltaria.modernHDV.Search.Gui.HdvSearch;
import org.raltaria.modernHDV.Search.Gui.HdvSearchListener;
import org.raltaria.modernHDV.Search.SearchChatListener;
import org.raltaria.modernHDV.Search.SearchManager;
import org.raltaria.modernHDV.Utils.UpdateChecker.PlayerJoinMessage;
import org.raltaria.modernHDV.Utils.UpdateChecker.UpdateCheckResult;
import org.raltaria.modernHDV.Utils.UpdateChecker.UpdateChecker;
import org.raltaria.modernHDV.commands.HdvCommand;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

/**
 * Free edition of the plugin; a subclass may override the protected edition hooks to unlock what
 * this class refuses or leaves empty.
 */
public class ModernHDV extends JavaPlugin {

    /**
     * Set first in onEnable; the static helpers langOrError and reloadItemsGUI read it and take a
     * simpler path while it is still null.
     */
    private static ModernHDV instance;

    /**
     * Set to true on the main thread only after the async table setup succeeded and listeners were
     * registered; volatile so other threads read the current value. It stays false when startup
     * aborts.
     */
    public volatile boolean startupReady = false;

    /**
     * Chosen in continueStartup from storage.type and null before that point.
     */
    protected AuctionRepositoryInterface auctionRepositoryInterface; //base de données des enchères
    protected MoneyBackendInterface moneyBackend; //gestion de l'économie
    /**
     * The three processors are created only after tables are initialized, which is why onDisable
     * checks each for null.
     */
    protected PayoutProcessor payoutProcessor;
    protected DeliveryProcessor deliveryProcessor;
    protected ListingProcessor listingProcessor;
    /**
     * Read only when multiserver.enabled is true; stays null in single-server mode.
     */
    public String serverName;
    /**
     * Kept so the processors can use it and onDisable can close it; null if startup stopped before
     * storage was chosen.
     */
    public DataSource dataSource;
    /**
     * Static so GUI classes can read messages without a plugin reference; reloadLang replaces the
     * whole object.
     */
    public static YamlConfiguration lang;
    public static YamlConfiguration itemscategories;
    public static YamlConfiguration itemsgui;

    /**
     * Active language file; buildLangErrorHint reads it to point at the line of a bad key.
     */
    public static File langFile;
    public static File itemscategoriesFile;
    public static File itemsguiFile;

    //pdc key
    public static NamespacedKey  catpagekey;
    /**
     * All seven keys stay null until continueStartup creates them, so item tags must not be built
     * before that.
     */
    public static NamespacedKey cattitle;
    public static NamespacedKey catyml;
    public static NamespacedKey itemid;
    public static NamespacedKey itemymlsection;
    public static NamespacedKey auctionid;
    public static NamespacedKey auctionprice;

    //updatechecker
    private UpdateChecker updateChecker;
    //runtime update status
    private UpdateCheckResult updateCheckResult;
    /**
     * State kept on the plugin so it outlives a single update check; this class only stores and
     * returns it.
     */
    private String lastConsoleNotifiedVersion;
    private boolean lastUpdateCheckFailed;

    /**
     * Runs the synchronous part of startup up to the economy hook; each failure disables the
     * plugin and returns, so later steps never run on half-set state.
     */
    @Override
    public void onEnable() {
        // Assigned before anything else, so static helpers can reach the instance even if startup
        // aborts later.
        instance = this;

        getLogger().info("-------------------- [ ModernHDV | " + editionName() + " ] --------------------");
        // Copies the bundled config.yml only when absent, so getConfig below reads the user's
        // values.
        saveDefaultConfig();

        // Créer le dossier lang s'il n'existe pas
        File langFolder = new File(getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        // Copier les fichiers de langue par défaut s'ils n'existent pas
        saveResourceIfNotExists("lang/fr_FR.yml");
        // Like the call above, each copy is skipped when the file is already on disk, so user
        // edits survive restarts.
        saveResourceIfNotExists("lang/en_US.yml");
        saveResourceIfNotExists("lang/es_ES.yml");
        saveResourceIfNotExists("lang/de_DE.yml");
        saveResourceIfNotExists("lang/it_IT.yml");
        saveResourceIfNotExists("lang/pt_BR.yml");
        saveResourceIfNotExists("lang/ru_RU.yml");
        saveResourceIfNotExists("lang/zh_CN.yml");
        saveResourceIfNotExists("lang/ja_JP.yml");

        // Lire la langue depuis la config
        String langconfig = getConfig().getString("language", "fr_FR") + ".yml";
        // Example: language: en_US gives lang/en_US.yml; without the key the name is fr_FR.yml.
        langFile = new File(langFolder, langconfig);

        // Si le fichier de langue n'existe pas, utiliser le fichier par défaut (fr_FR)
        if (!langFile.exists()) {
            // An unknown code such as xx_XX falls back to the French file, which was copied above.
            langFile = new File(langFolder, "fr_FR.yml");
        }

        // Loaded before any log line that uses getLangOrDefault; earlier calls would log a
        // missing-lang error and use the fallback text.
        lang = loadAndMigrateLang(langFile);
        // Brings the inactive language files up to date as well, so switching language later needs
        // no migration step.
        migrateOtherLanguageFiles(langFolder, langFile);

        getLogger().info(formatLang("log-startup-begin", "Starting ModernHDV ({edition})...", "{edition}", editionName()));
        getLogger().info(getLangOrDefault("log-config-loaded", "Config loaded"));
        // langconfig is the configured name, which is still printed when the French fallback was
        // loaded instead.
        getLogger().info("[OK] " + getLangOrDefault("translation-loaded", "Translations loaded") + " : " + langconfig);

        // Stops here when the other edition is loaded; that method has already disabled the
        // plugin.
        if (!disablingFreeVersionIfNeeded()) return;

        // === CHARGEMENT items-categories.yml ===
        itemscategoriesFile = new File(getDataFolder(), "items-categories.yml");
        // The bundled copy is written only on first run; categories are loaded as they are,
        // without the key migration items-gui.yml gets.
        if (!itemscategoriesFile.exists()) saveResource("items-categories.yml", false);
        itemscategories = YamlConfiguration.loadConfiguration(itemscategoriesFile);
        getLogger().info(getLangOrDefault("log-items-categories-loaded", "items-categories.yml loaded"));

        // === CHARGEMENT items-gui.yml ===
        itemsguiFile = new File(getDataFolder(), "items-gui.yml");
        if (!itemsguiFile.exists()) saveResource("items-gui.yml", false);
        // Goes through legacy renames and the missing-key merge, and may rewrite the file on disk.
        itemsgui = loadAndMigrateItemsGui();
        getLogger().info(getLangOrDefault("log-items-gui-loaded", "items-gui.yml loaded"));

        // === VAULT ===
        VaultBackend vaultBackend = new VaultBackend();
        // A false result means there is no economy; the recorded setup state selects which message
        // is logged.
        if (!vaultBackend.setupEconomy()) {
            if (vaultBackend.getLastSetupState() == VaultBackend.SetupState.VAULT_PLUGIN_MISSING) {
                getLogger().severe(getLangOrDefault("log-vault-missing", "Vault (Economy) not found! Install Vault + Economy plugin"));
            } else if (vaultBackend.getLastSetupState() == VaultBackend.SetupState.ECONOMY_PROVIDER_MISSING) {
                getLogger().severe(getLangOrDefault(
                        "log-vault-provider-missing",
                        "Vault is loaded, but no economy provider is registered."
                ));
                getLogger().severe(getLangOrDefault(
                        "log-vault-provider-install-hint",
                        "Install/enable an economy plugin compatible with Vault (EssentialsX Economy, CMI, etc.)."
                ));
            } else {
                // Any other setup state gets the generic missing-Vault message.
                getLogger().severe(getLangOrDefault("log-vault-missing", "Vault (Economy) not found! Install Vault + Economy plugin"));
            }
            // Purchases and payouts need an economy, so startup ends here without one.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Assigned only after a successful hook; continueStartup, the GUIs and the payout
        // processor all receive this value.
        this.moneyBackend = vaultBackend;
        getLogger().info("[OK] " + getLangOrDefault("log-vault-hook", "Vault Economy hook") + " : " + moneyBackend.name());

        continueStartup();
    }

    /**
     * Runs the config-dependent part of startup: edition checks, storage choice, GUI construction,
     * async table setup and the main-thread registration that follows it. Code after the runAsync
     * call runs at once, while tables may still be initializing.
     */
    private void continueStartup() {

        // === ERREUR SI MULTISERVER ACTIVÉ SUR UNE ÉDITION QUI NE LE SUPPORTE PAS ===
        boolean multiserverEnabled = getConfig().getBoolean("multiserver.enabled", false);
        // supportsMultiserver returns false in this edition, so enabling multiserver here always
        // disables the plugin.
        if (multiserverEnabled && !supportsMultiserver()) {
            getLogger().severe(getLangOrDefault("log-edition-no-multiserver", "This edition does not support multiserver mode."));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Only a warning; it is shown unless multiserver.bridge-warning is set to false.
        if (multiserverEnabled && getConfig().getBoolean("multiserver.bridge-warning", true)) {
            getLogger().warning(getLangOrDefault("log-multiserver-economy-warning", "Make sure you have a shared economy sync/bridge plugin."));
            getLogger().warning(getLangOrDefault("log-multiserver-warning-disable-hint", "You can disable this warning in config.yml: multiserver.bridge-warning"));
        }

        // === SQL ===
        String storagetype = getConfig().getString("storage.type", "sqlite").trim();
        // storage.type is trimmed and compared case-insensitively, so " MySQL " selects MySQL; any
        // value other than mysql or sqlite disables the plugin.
        DatabaseManager databaseManager = new DatabaseManager(this);

        if (storagetype.equalsIgnoreCase("mysql")) {
            // supportsMySqlStorage returns false here, so mysql disables the plugin before
            // createMySqlRepository, which throws, can be reached.
            if (!supportsMySqlStorage()) {
                getLogger().severe(getLangOrDefault("log-edition-no-mysql", "This edition does not support MySQL storage."));
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            String host = getConfig().getString("storage.mysql.host");
            int port = getConfig().getInt("storage.mysql.port");
            String database = getConfig().getString("storage.mysql.database");
            String user = getConfig().getString("storage.mysql.user");
            String password = getConfig().getString("storage.mysql.password");
            boolean sslEnabled = getConfig().getBoolean("storage.mysql.ssl.enabled", false);
            boolean sslRequire = getConfig().getBoolean("storage.mysql.ssl.require", false);
            boolean sslVerifyCertificate = getConfig().getBoolean("storage.mysql.ssl.verify-certificate", false);
            // All three SSL flags default to false when absent from config.
            dataSource = databaseManager.createMySqlDataSource(host, port, database, user, password, sslEnabled, sslRequire, sslVerifyCertificate);
            auctionRepositoryInterface = createMySqlRepository(dataSource, moneyBackend);
            getLogger().info(getLangOrDefault("log-storage-backend", "Storage backend") + " : MySQL");
        } else if (storagetype.equalsIgnoreCase("sqlite")) {
            // SQLite is a local file that other servers cannot share, so multiserver with sqlite
            // disables the plugin.
            if (multiserverEnabled) {
                getLogger().severe(getLangOrDefault("log-multiserver-sqlite", "Multi-server enabled but SQLite selected, disabling plugin"));
                getLogger().severe(getLangOrDefault("log-multiserver-requires-mysql", "Multi-server requires MySQL"));
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            // The database file lives in the plugin's data folder.
            dataSource = databaseManager.createSqliteDatasource(new File(getDataFolder(), "modernhdv.db"));
            auctionRepositoryInterface = new SqliteAuctionRepository(this, moneyBackend, dataSource);
            getLogger().info(getLangOrDefault("log-storage-backend", "Storage backend") + " : SQLite");
        } else {
            getLogger().severe(getLangOrDefault("storage-type-error", "Storage type error"));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Lire le nom du serveur pour multiserver
        if (multiserverEnabled) {
            // Both the empty default and the sample value your-server-name count as unset.
            serverName = getConfig().getString("multiserver.server-name", "").trim();
            if (serverName.isEmpty() || serverName.equalsIgnoreCase("your-server-name")) {
                getLogger().severe(getLangOrDefault("log-server-name-missing", "Server name not set in config.yml"));
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }

        // GUI objects are built now on the main thread and captured by the async lambda; their
        // listeners are registered only once tables are ready.
        HdvMyAuctions hdvMyAuctions = new HdvMyAuctions(this, auctionRepositoryInterface);
        HdvSearch hdvSearch = new HdvSearch(this, auctionRepositoryInterface, new SearchManager(this));
        HdvPrix hdvPrix = new HdvPrix(this);
        HdvSelectItem hdvSelectItem = createSelectItem();
        HdvHome hdvHome = new HdvHome(this, moneyBackend);
        HdvCategories hdvCategories = new HdvCategories(this, auctionRepositoryInterface, new GuiManager());
        HdvConfirmPurchase hdvConfirmPurchase = new HdvConfirmPurchase(this);
        getLogger().info(getLangOrDefault("log-db-init-start", "Initializing database tables..."));
        // Table creation, journal reconciliation and migration hooks run off the main thread;
        // every outcome goes back through runSync before touching the plugin manager or
        // registering anything.
        runAsync(() -> {
            try {
                // On false, the disable is queued on the main thread and the return keeps the rest
                // of the chain from running.
                if (!auctionRepositoryInterface.initTables()) {
                    runSync(() -> {
                        getLogger().severe(getLangOrDefault("log-db-init-failed", "Database initialization failed"));
                        getServer().getPluginManager().disablePlugin(this);
                    });
                    return;
                }
                // Order matters: tables exist first, then the purchase journal is reconciled, then
                // the edition migration hooks run, all before any processor starts reading the
                // database.
                auctionRepositoryInterface.reconcilePurchaseJournalAtStartup();
                migrationToolFreeToPremium();
                configMigrationDdbTransfer();
                transferDdbData();
                // Back on the main thread, where scheduler tasks and event listeners are
                // registered.
                runSync(() -> {
                    try {
                        getLogger().info(getLangOrDefault("log-tables-initialized", "Database tables initialized"));

                        // Both branches start the same three processors; multiserver picks the
                        // multiserver variants of delivery and payout and also starts the edition
                        // services keyed by serverName.
                        if (multiserverEnabled) {
                            // === MULTISERVER ===
                            listingProcessor = new ListingProcessor(this, dataSource);
                            listingProcessor.startListingProcessor();

                            deliveryProcessor = new DeliveryProcessor(dataSource, this);
                            deliveryProcessor.startDeliveryProcessorMultiServer();

                            payoutProcessor = new PayoutProcessor(moneyBackend, dataSource, this);
                            payoutProcessor.startPayoutProcessorMultiServer();
                            getLogger().info(getLangOrDefault("log-payouts-started", "Payout processor started"));

                            startPremiumMultiserverServices(dataSource, serverName);
                        } else {
                            // === SINGLE SERVER ===
                            listingProcessor = new ListingProcessor(this, dataSource);
                            listingProcessor.startListingProcessor();

                            deliveryProcessor = new DeliveryProcessor(dataSource, this);
                            deliveryProcessor.startDeliveryProcessorSingleServer();

                            payoutProcessor = new PayoutProcessor(moneyBackend, dataSource, this);
                            payoutProcessor.startPayoutProcessorSingleServer();
                            getLogger().info(getLangOrDefault("log-payouts-started", "Payout processor started"));
                        }

                        // Enregistrement des listeners
                        Bukkit.getPluginManager().registerEvents(new ChatListener(hdvPrix), this);
                        // Each listener gets the GUI objects it moves between; the purchase
                        // listener also gets deliveryProcessor, which only exists because the
                        // processors were started above.
                        Bukkit.getPluginManager().registerEvents(new SearchChatListener(this, hdvSearch), this);
                        Bukkit.getPluginManager().registerEvents(new HdvHomeListener(this, hdvHome, hdvMyAuctions, hdvCategories, hdvSelectItem), this);
                        Bukkit.getPluginManager().registerEvents(new HdvMyAuctionsListener(hdvHome, hdvMyAuctions, new HdvMyAuctionsConfirmRemove(this)), this);
                        Bukkit.getPluginManager().registerEvents(createSelectListener(hdvHome, hdvPrix), this);
                        Bukkit.getPluginManager().registerEvents(new HdvPrixListener(this, hdvPrix, auctionRepositoryInterface, hdvSelectItem), this);
                        Bukkit.getPluginManager().registerEvents(new HdvConfirmPurchaseListener(this, moneyBackend, auctionRepositoryInterface, hdvHome, deliveryProcessor), this);
                        Bukkit.getPluginManager().registerEvents(new HdvMyAuctionsConfirmRemoveListener(this, hdvMyAuctions, auctionRepositoryInterface), this);
                        Bukkit.getPluginManager().registerEvents(new HdvSearchListener(hdvHome, hdvSearch, hdvConfirmPurchase), this);
                        Bukkit.getPluginManager().registerEvents(new HdvCategoriesListener(hdvHome, hdvCategories, hdvConfirmPurchase), this);

                        // Signale que le démarrage est terminé.
                        startupReady = true;

                        // Logged only after startupReady is set, so these lines mean the async
                        // stage and all registration succeeded.
                        getLogger().info(getLangOrDefault("enabled", "Enabled"));
                        getLogger().info(getLangOrDefault("log-startup-ready", "ModernHDV is ready"));

                        // Config migration (UpdateChecker)
                        configMigrationUpdateChecker();

                        // === UPDATECHECKER ===
                        if (getConfig().getBoolean("update-checker.enabled", true)) {
                            // configMigrationUpdateChecker has just written the key if it was
                            // absent, so this read sees the stored value; the first check runs
                            // async at once, then the checker's processor is started.
                            Bukkit.getPluginManager().registerEvents(new PlayerJoinMessage(this), this);
                            updateChecker = new UpdateChecker(this);
                            runAsync(updateChecker::runUpdateCheckCycle);
                            updateChecker.startUpdateCheckProcessor();
                        }
                        getLogger().info("----------------------------------------------------------------");

                    } catch (Exception e) {
                        // Any exception while starting processors or registering listeners
                        // disables the plugin.
                        getLogger().severe(formatLang("log-db-init-failed-detail", "Database initialization failed: {error}", "{error}", e.getMessage()));
                        getServer().getPluginManager().disablePlugin(this);
                    }
                });
            } catch (Exception e) {
                // Failures from reconciliation or the migration hooks land here, off the main
                // thread, so the disable is queued with runSync.
                runSync(() -> {
                    getLogger().severe(formatLang("log-db-init-failed-detail", "Database initialization failed: {error}", "{error}", e.getMessage()));
                    getServer().getPluginManager().disablePlugin(this);
                });
            }
        });
        // Runs right after the async task is submitted, not after it ends; this edition passes a
        // null command handler to HdvCommand.
        registerEditionFeatures(hdvHome);
        new HdvCommand(this, hdvHome, getEditionCommandHandler()).register();
        getLogger().info(getLangOrDefault("log-commands-registered", "Commands registered"));

        // === ON CRÉE LES KEYS PDC ===
        catpagekey = new NamespacedKey(this, "hidden_int");
        // Keys are namespaced to this plugin and their fixed names are what stored items carry, so
        // renaming one leaves existing tags unread.
        cattitle = new NamespacedKey(this, "hidden_cattitle");
        catyml = new NamespacedKey(this, "hidden_catyml");
        itemid = new NamespacedKey(this, "hidden_itemid");
        itemymlsection = new NamespacedKey(this, "hidden_itemymlsection");
        auctionid = new NamespacedKey(this, "hidden_auctionid");
        auctionprice = new NamespacedKey(this, "hidden_auctionprice");
        getLogger().info(getLangOrDefault("log-keys-initialized", "PDC keys initialized"));

        // === MÉTRIQUES BSTATS ===
        if (getConfig().getBoolean("bstats", true)) {

            // Metrics are registered only when the bstats key is absent or true.
            int pluginId = 29356;
            Metrics metrics = new Metrics(this, pluginId);

            // Détection du stockage
            metrics.addCustomChart(new SimplePie("storage_provider", () -> {
                // Reports the configured value uppercased, e.g. " sqlite" becomes SQLITE; it
                // reflects config, not whether that storage was accepted.
                return getConfig().getString("storage.type", "SQLITE").trim().toUpperCase();
            }));

            // Réseau (Multiserver ou non)
            metrics.addCustomChart(new SimplePie("network_usage", () -> {
                boolean multiserver = getConfig().getBoolean("multiserver.enabled", false);
                // Reads config on each call, so the chart reflects the current setting.
                return multiserver ? "Multi Server" : "Single Server";
            }));

            // Langue
            metrics.addCustomChart(new SimplePie("language", () -> getConfig().getString("language", "fr_FR").trim()));
        }
    }

    /**
     * Each step checks for null because disable can follow an abort at any point in startup,
     * before the processors or checker were created.
     */
    @Override
    public void onDisable() {

        getLogger().info("-------------------- [ ModernHDV | " + editionName() + " ] --------------------");
        if (payoutProcessor != null && payoutProcessor.task != null) {
            payoutProcessor.task.cancel();
        }
        if (deliveryProcessor != null && deliveryProcessor.task != null) {
            deliveryProcessor.task.cancel();
        }
        if (listingProcessor != null && listingProcessor.task != null) {
            listingProcessor.task.cancel();
        }
        if (updateChecker != null) {
            updateChecker.stopUpdateCheckProcessor();
        }
        // Edition services are stopped before the data source they were started with is closed.
        stopPremiumEditionServices();
        // dataSource is null when startup stopped before storage was chosen.
        DatabaseManager.closeQuietly(dataSource);
        getLogger().info(getLangOrDefault("disabled", "Disabled"));
        getLogger().info("----------------------------------------------------------------");
    }

    /**
     * Used in the banners and the {edition} placeholder; a subclass may return another name.
     */
    protected String editionName() {
        return "Free";
    }

    public String getEditionName() {
        return editionName();
    }

    /**
     * Returns false after disabling this plugin when the premium edition plugin is loaded;
     * onEnable stops on false.
     */
    protected boolean disablingFreeVersionIfNeeded() {
        if (Bukkit.getPluginManager().getPlugin("ModernHDV-Premium") != null) {
            getLogger().info(getLangOrDefault("log-conflict-premium-detected", "Free version detected: shutting down"));
            getLogger().severe(getLangOrDefault("log-conflict-premium-installed", "Conflict detected: ModernHDV Premium is installed."));
            getLogger().severe(getLangOrDefault("log-conflict-editions-together", "Free and Premium cannot run together."));
            getLogger().severe(getLangOrDefault("log-conflict-remove-free-after-upgrade", "Remove the ModernHDV-Free .jar after upgrading to Premium, then restart the server."));
            getServer().getPluginManager().disablePlugin(this);
            return false;
        }
        return true;
    }

    /** Dernier résultat de l'{@link UpdateChecker}. */
    public UpdateCheckResult getUpdateCheckResult() {
        return updateCheckResult;
    }

    public void setUpdateCheckResult(UpdateCheckResult updateCheckResult) {
        this.updateCheckResult = updateCheckResult;
    }

    public String getLastConsoleNotifiedVersion() {
        return lastConsoleNotifiedVersion;
    }

    public void setLastConsoleNotifiedVersion(String lastConsoleNotifiedVersion) {
        this.lastConsoleNotifiedVersion = lastConsoleNotifiedVersion;
    }

    public boolean isLastUpdateCheckFailed() {
        return lastUpdateCheckFailed;
    }

    public void setLastUpdateCheckFailed(boolean lastUpdateCheckFailed) {
        this.lastUpdateCheckFailed = lastUpdateCheckFailed;
    }

    /**
     * Both checks return false here, which makes continueStartup reject mysql and multiserver.
     */
    protected boolean supportsMySqlStorage() {
        return false;
    }

    protected boolean supportsMultiserver() {
        return false;
    }

    /**
     * The empty hooks below do nothing in this edition; getEditionCommandHandler returns null.
     */
    protected void registerEditionFeatures(HdvHome hdvHome) {}

    protected HdvCommand.EditionCommandHandler getEditionCommandHandler() { return null; }

    /**
     * Factories called once each in continueStartup, so an edition can swap the item-selection
     * screen and its listener as a pair.
     */
    protected HdvSelectItem createSelectItem() {
        return new HdvSelectItem(this);
    }

    protected Listener createSelectListener(HdvHome hdvHome, HdvPrix hdvPrix) {
        return new HdvSelectListener(hdvHome, hdvPrix);
    }

    /**
     * Only reached when supportsMySqlStorage returns true; in this edition it throws.
     */
    protected AuctionRepositoryInterface createMySqlRepository(DataSource source, MoneyBackendInterface backend) {
        throw new UnsupportedOperationException("MySQL is not available in this edition");
    }

    protected void startPremiumMultiserverServices(DataSource source, String configuredServerName) {}

    protected void stopPremiumEditionServices() {}

    protected void afterItemsGuiReload() {}

    /**
     * Called on the async thread after journal reconciliation, together with
     * configMigrationDdbTransfer and transferDdbData, so overrides run off the main thread.
     */
    protected void migrationToolFreeToPremium() {}

    protected void transferDdbData() {}

    /**
     * Ajoute la clé {@code update-checker.enabled} manquante dans config.yml.
     */
    protected void configMigrationUpdateChecker() {
        // Runs on the main thread just before update-checker.enabled is read; the file is saved
        // only when the key was absent, so an existing false is kept.
        boolean changed = false;
        if (!getConfig().isSet("update-checker.enabled")) {
            getConfig().set("update-checker.enabled", true);
            changed = true;
        }
        if (changed) {
            saveConfig();
        }
    }

    /**
     * Hook de migration DDB, vide dans cette édition.
     */
    protected void configMigrationDdbTransfer() {}

    // === TECHNIQUE : Async / Sync (Bukkit scheduler) ===
    public void runAsync(Runnable r) { Bukkit.getScheduler().runTaskAsynchronously(this, r); }
    /**
     * runAsync hands work to a Bukkit async worker; runSync queues it for a later main-thread tick
     * and returns at once.
     */
    public void runSync(Runnable r) { Bukkit.getScheduler().runTask(this, r); }

    /**
     * Blocks the caller until the main thread has run the task, then returns its value; must be
     * called off the main thread, where get() would wait on a task that only that thread can run.
     * Any failure is logged and returned as null, so a null result and a failure look the same.
     */
    public <T> T callSync(java.util.concurrent.Callable<T> task) {
        try { return Bukkit.getScheduler().callSyncMethod(this, task).get(); }
        catch (Exception e) {
            getLogger().severe(formatLang("log-call-sync-failed", "callSync failed: {error}", "{error}", e.getMessage()));
            return null;
        }
    }

    /**
     * Rereads config.yml first so a changed language key takes effect, with the same French
     * fallback as onEnable; the other language files are not migrated again.
     */
    public void reloadLang() {
        reloadConfig();
        File langFolder = new File(getDataFolder(), "lang");
        String langconfig = getConfig().getString("language", "fr_FR") + ".yml";
        langFile = new File(langFolder, langconfig);
        if (!langFile.exists()) {
            langFile = new File(langFolder, "fr_FR.yml");
        }
        lang = loadAndMigrateLang(langFile);
    }

    /**
     * Rereads the file set in onEnable without any migration; itemscategoriesFile is null before
     * onEnable.
     */
    public static void reloadItemsCategories() {itemscategories = YamlConfiguration.loadConfiguration(itemscategoriesFile);}

    /**
     * Without an instance the file is just reread; with one it goes through migration and then the
     * edition's afterItemsGuiReload hook.
     */
    public static void reloadItemsGUI() {
        ModernHDV inst = instance;
        if (inst == null) {
            itemsgui = YamlConfiguration.loadConfiguration(itemsguiFile);
            return;
        }
        itemsgui = inst.loadAndMigrateItemsGui();
        inst.afterItemsGuiReload();
    }

    /**
     * Copies the bundled resource at the same relative path; the exists check and replace=false
     * keep user edits.
     */
    protected void saveResourceIfNotExists(String path) {
        File file = new File(getDataFolder(), path);
        if (!file.exists()) {
            saveResource(path, false);
        }
    }

    /**
     * Adds keys found in the bundled copy but missing from the file on disk, and keeps every
     * existing value. When no bundled file has the same name, the French bundle supplies the keys,
     * so a custom xx_XX.yml missing enabled gets the French text for it.
     */
    protected YamlConfiguration loadAndMigrateLang(File currentLangFile) {
        YamlConfiguration current = YamlConfiguration.loadConfiguration(currentLangFile);
        YamlConfiguration bundled = loadBundledYaml("lang/" + currentLangFile.getName());
        if (bundled == null && !"fr_FR.yml".equals(currentLangFile.getName())) {
            bundled = loadBundledYaml("lang/fr_FR.yml");
        }
        // With no bundled source at all, the file is returned unmerged.
        if (bundled == null) {
            return current;
        }

        // The file is saved only when a key was added; if the save fails, the merged keys still
        // stay in the returned object.
        boolean changed = mergeMissingYamlKeys(current, bundled, "");
        if (changed) {
            try {
                current.save(currentLangFile);
                getLogger().info(formatLang("log-lang-file-migrated", "{file} migrated automatically", "{file}", currentLangFile.getName()));
            } catch (IOException e) {
                getLogger().severe(formatLang("log-lang-file-save-failed", "Unable to save migrated {file}: {error}", "{file}", currentLangFile.getName(), "{error}", e.getMessage()));
            }
        }
        return current;
    }

    /**
     * Migrates each known language file except the active one, which onEnable has already
     * migrated; comparing absolute paths prevents a second pass over it.
     */
    private void migrateOtherLanguageFiles(File langFolder, File activeLangFile) {
        String[] langCodes = {"fr_FR", "en_US", "es_ES", "de_DE", "it_IT", "pt_BR", "ru_RU", "zh_CN", "ja_JP"};

        for (String langCode : langCodes) {
            File file = new File(langFolder, langCode + ".yml");
            if (file.exists() && !file.getAbsolutePath().equals(activeLangFile.getAbsolutePath())) {
                loadAndMigrateLang(file);
            }
        }
    }

    /**
     * Legacy renames run before the merge; the other way round, the merge would first add bundled
     * defaults under the new name, and the rename would then drop the user's old values.
     */
    protected YamlConfiguration loadAndMigrateItemsGui() {
        YamlConfiguration current = YamlConfiguration.loadConfiguration(itemsguiFile);
        YamlConfiguration bundled = loadBundledYaml("items-gui.yml");
        if (bundled == null) {
            return current;
        }

        boolean changed = false;
        // The |= operator evaluates both calls even after the first reports a change.
        changed |= migrateItemsGuiLegacyKeys(current);
        changed |= mergeMissingYamlKeys(current, bundled, "");

        if (changed) {
            try {
                current.save(itemsguiFile);
                getLogger().info(getLangOrDefault("log-items-gui-migrated", "items-gui.yml migrated automatically"));
            } catch (IOException e) {
                getLogger().severe(formatLang("log-items-gui-save-failed", "Unable to save migrated items-gui.yml: {error}", "{error}", e.getMessage()));
            }
        }
        return current;
    }

    /**
     * Moves each old path to its new one in insertion order; when the new path already exists, the
     * old value is dropped instead of copied. Example: a file with confirmpusrchase and no
     * confirmpurchase gets that section copied to confirmpurchase and the old key removed.
     */
    private boolean migrateItemsGuiLegacyKeys(YamlConfiguration yaml) {
        Map<String, String> renames = new LinkedHashMap<>();
        renames.put("confirmpusrchase", "confirmpurchase");
        renames.put("home.potion", "home.potions");

        boolean changed = false;
        for (Map.Entry<String, String> entry : renames.entrySet()) {
            String oldPath = entry.getKey();
            String newPath = entry.getValue();
            if (!yaml.contains(oldPath)) continue;

            if (!yaml.contains(newPath)) {
                yaml.set(newPath, yaml.get(oldPath));
            }
            // Setting null removes the key, which also counts as a change.
            yaml.set(oldPath, null);
            changed = true;
        }
        return changed;
    }

    /**
     * Walks source recursively from pathPrefix, where an empty prefix means the root, and copies
     * each leaf that target lacks; values already in target are never overwritten. Returns true if
     * anything was added.
     */
    protected boolean mergeMissingYamlKeys(YamlConfiguration target, YamlConfiguration source, String pathPrefix) {
        boolean changed = false;
        ConfigurationSection sourceSection = pathPrefix.isEmpty() ? source : source.getConfigurationSection(pathPrefix);
        for (String key : sourceSection.getKeys(false)) {
            String path = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            Object value = source.get(path);
            // Sections are descended into rather than copied whole, so a user section missing one
            // child gets only that child.
            if (value instanceof ConfigurationSection) {
                if (!target.isConfigurationSection(path) && !target.contains(path)) {
                    target.createSection(path);
                    changed = true;
                }
                changed |= mergeMissingYamlKeys(target, source, path);
            } else {
                if (!target.contains(path)) {
                    target.set(path, value);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Reads a resource from the plugin jar as UTF-8; when it is absent or unreadable it logs and
     * returns null, and callers then skip the migration. The try-with-resources closes the stream
     * either way.
     */
    protected YamlConfiguration loadBundledYaml(String resourcePath) {
        InputStream stream = getResource(resourcePath);
        if (stream == null) {
            getLogger().severe(formatLang("log-bundled-resource-missing", "Bundled resource missing: {resource}", "{resource}", resourcePath));
            return null;
        }
        try (InputStream input = stream; InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            getLogger().severe(formatLang("log-bundled-yaml-load-failed", "Unable to load bundled YAML {resource}: {error}", "{resource}", resourcePath, "{error}", e.getMessage()));
            return null;
        }
    }

    /**
     * Returns the string at key, or fallback after logging why: lang not loaded, key missing, or
     * key present but not readable as a string.
     */
    public String getLangOrDefault(String key, String fallback) {
        if (lang == null) {
            getLogger().severe("Lang file not loaded; fallback used for key: " + key);
            return fallback;
        }

        String value = lang.getString(key);
        if (value != null) return value;

        boolean exists = lang.contains(key);
        String hint = buildLangErrorHint(key, exists);
        if (exists) {
            getLogger().severe("Lang key type mismatch: " + hint);
        } else {
            getLogger().severe("Lang key missing: " + hint);
        }
        return fallback;
    }

    /**
     * Replacements are placeholder and value pairs applied in order, and an odd trailing element
     * is ignored. Example: with the key missing, "{error}" paired with a null message gives
     * "Database initialization failed: null".
     */
    public String formatLang(String key, String fallback, String... replacements) {
        String value = getLangOrDefault(key, fallback);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            value = value.replace(replacements[i], String.valueOf(replacements[i + 1]));
        }
        return value;
    }

    public void logItemsGuiSectionMissing(String section) {
        getLogger().severe(formatLang("log-items-gui-section-missing", "items-gui section {section} = null", "{section}", section));
    }

    /**
     * These logging helpers send fixed keys through formatLang, so callers pass only the variable
     * part.
     */
    public void logAuctionItemBytesInvalid(long id) {
        getLogger().warning(formatLang("log-auction-item-bytes-invalid", "Auction item bytes invalid (id={id}), skipped.", "{id}", String.valueOf(id)));
    }

    public void logSqlError(String operation) {
        getLogger().severe(formatLang("log-sql-error", "SQL error {operation}", "{operation}", operation));
    }

    /**
     * Usable from static code: before onEnable sets the instance it returns the key itself, after
     * that the fallback is a visible [lang missing: key] marker.
     */
    public static String langOrError(String key) {
        ModernHDV inst = instance;
        if (inst == null) return key;
        return inst.getLangOrDefault(key, "[lang missing: " + key + "]");
    }

    /**
     * Picks the hint from whether the key exists and whether a matching line was found: present
     * and located reports the actual type, absent and not located asks for the entry, and any
     * other mix points to the file position.
     */
    private String buildLangErrorHint(String key, boolean exists) {
        File file = langFile;
        if (file == null) return "key='" + key + "' (lang file not set)";

        int line = findKeyLineNumber(file, key);
        String location = file.getName() + (line > 0 ? (":" + line) : "");
        if (exists && line > 0) {
            Object raw = lang.get(key);
            String type = raw == null ? "null" : raw.getClass().getSimpleName();
            return key + " in " + location + " (found type " + type + ", expected String)";
        }
        if (!exists && line < 0) {
            return key + " not found in " + file.getName() + " (add the entry)";
        }
        return key + " check " + location;
    }

    /**
     * Returns the 1-based number of the first line that starts with the key, optionally quoted and
     * indented, followed by a colon, or -1 when none matches or the file cannot be read.
     * Pattern.quote makes dots literal, so a dotted key matches only a line written with the dots
     * and not its nested YAML form.
     */
    private int findKeyLineNumber(File file, String key) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "^\\s*['\\\"]?" + java.util.regex.Pattern.quote(key) + "['\\\"]?\\s*:"
        );
        try {
            java.util.List<String> lines = java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                if (p.matcher(lines.get(i)).find()) {
                    // Adding one turns the list index into a line number.
                    return i + 1;
                }
            }
        } catch (IOException ignored) {
        }
        return -1;
    }
}
