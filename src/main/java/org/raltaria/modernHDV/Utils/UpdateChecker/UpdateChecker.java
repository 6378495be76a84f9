/*
 * Fetches a remote text file naming the newest release of the plugin's edition and compares it
 * with the running version. checkForUpdates does one blocking HTTPS GET and wraps the outcome in
 * an UpdateCheckResult, holding either success or an error message. updateAvailable compares
 * dotted numeric versions. runUpdateCheckCycle stores the result on the plugin, then logs through
 * runSync, using plugin flags to warn once per run of failures and to announce each new version
 * once. startUpdateCheckProcessor puts the cycle on an async repeating timer kept in task, which
 * stopUpdateCheckProcessor cancels.
 */
package org.raltaria.modernHDV.Utils.UpdateChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.raltaria.modernHDV.ModernHDV;

public class UpdateChecker {

    private final ModernHDV modernHDV;
    /**
     * Handle of the repeating timer; it is null before start and after stop.
     */
    public BukkitTask task;

    public UpdateChecker(ModernHDV modernHDV) {
        this.modernHDV = modernHDV;
    }

    /**
     * Returns success false with a message for a status other than 200, a missing or blank first
     * line, or any exception. Only a non-empty trimmed first line leads on to the version
     * comparison and success.
     */
    public UpdateCheckResult checkForUpdates(String currentversion, String editionname) {
        boolean success = false;
        String latestVersion = null;
        boolean updateAvailable = false;
        String errorMessage = null;
        try {
            // The lowercased edition name is part of the file name, so each edition reads its own
            // latest-version file.
            URL url = new URL("https://plugins.example/plugins/modernhdv/latest-"+editionname.toLowerCase()+".txt");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            // Exceeding the 5 s connect or 15 s read limit raises SocketTimeoutException, which
            // maps to the timed-out message below.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.connect();
            if(connection.getResponseCode() != 200) {
                errorMessage = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                connection.disconnect();
                return new UpdateCheckResult(success, currentversion, latestVersion, updateAvailable, errorMessage);
            }
            // Only the first line is read; trimming drops surrounding whitespace, so "1.4.2 "
            // becomes "1.4.2".
            try (InputStream input = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
                String firstline = reader.readLine();
                if (firstline == null) {
                    errorMessage = "No latest version found";
                    return new UpdateCheckResult(success, currentversion, latestVersion, updateAvailable, errorMessage);
                }
                latestVersion = firstline.trim();
                if (latestVersion.isEmpty()) {
                    errorMessage = "No latest version found";
                    return new UpdateCheckResult(success, currentversion, latestVersion, updateAvailable, errorMessage);
                }
            }
            connection.disconnect();
        } catch (UnknownHostException e) {
            errorMessage = "Unable to reach update server (DNS resolution failed)";
            return new UpdateCheckResult(success, currentversion, latestVersion, updateAvailable, errorMessage);
        } catch (SocketTimeoutException e) {
            errorMessage = "Unable to reach update server (connection timed out)";
            return new UpdateCheckResult(success, currentversion, latestVersion, updateAvailable, errorMessage);
        } catch (IOException e) {
            errorMessage = "Unable to reach update server (network I/O error)";
            return new UpdateCheckResult(success, currentversion, latestVersion, updateAvailable, errorMessage);
        } catch (Exception e) {
            errorMessage = "Unexpected error while checking for updates";
            return new UpdateCheckResult(success, currentversion, latestVersion, updateAvailable, errorMessage);
        }
        // Compare
        updateAvailable = updateAvailable(currentversion, latestVersion);
        // Reached only after the comparison returns; a non-numeric version makes updateAvailable
        // throw before success is set.
        success = true;
        return new UpdateCheckResult(success, currentversion, latestVersion, updateAvailable, errorMessage);
    }

    /**
     * Splits both versions on dots, parses each part as an int, pads the shorter list with zeros,
     * then compares part by part. It is true only when the first differing part is larger in
     * lastversion. Example: 1.2 vs 1.2.1 pads to 1.2.0, and 0 < 1 gives true. 1.10 vs 1.9 gives
     * false because 10 > 9 numerically, and equal versions give false.
     */
    public boolean updateAvailable(String currentversion, String lastversion) {
        String[] currentsplit = currentversion.split("\\.");
        String[] lastsplit = lastversion.split("\\.");
        List<Integer> currentlist = new ArrayList<>();
        List<Integer> lastlist = new ArrayList<>();
        try {
            for (String number : currentsplit) {
                currentlist.add(Integer.parseInt(number));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version number : " + currentversion);
        }
        try {
            for (String number : lastsplit) {
                lastlist.add(Integer.parseInt(number));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version number : " + lastversion);
        }
        int maxLenght = Integer.max(currentlist.size(), lastlist.size());
        if (currentlist.size() != maxLenght) {
            int iterations = maxLenght - currentlist.size();
            for (int i = 0; i < iterations; i++) {
                currentlist.add(0);
            }
        }
        if (lastlist.size() != maxLenght) {
            int iterations = maxLenght - lastlist.size();
            for (int i = 0; i < iterations; i++) {
                lastlist.add(0);
            }
        }
        for (int i = 0; i < maxLenght; i++) {
            if (currentlist.get(i) < lastlist.get(i)) {
                return true;
            } else if (currentlist.get(i) > lastlist.get(i)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the update check (blocking). Must be called from an async context.
     * Stores the result and notifies console when a new update is available.
     */
    public void runUpdateCheckCycle() {
        // Blocks on the network, which is why the cycle runs from the async timer.
        UpdateCheckResult updateCheckResult = checkForUpdates(modernHDV.getDescription().getVersion(), modernHDV.getEditionName());
        // Stored before the runSync block, so the join listener can read the newest result even
        // before the logging step runs.
        modernHDV.setUpdateCheckResult(updateCheckResult);
        modernHDV.runSync(() -> {
            if (!updateCheckResult.isSuccess()) {
                // Only the first failure after a success, or after startup, is logged; the flag
                // holds back repeats until a successful check clears it just below.
                if (!modernHDV.isLastUpdateCheckFailed()) {
                    modernHDV.getLogger().warning(modernHDV.getLangOrDefault("log-update-check-failed", "Update check failed") + " : " + updateCheckResult.getErrorMessage());
                    modernHDV.setLastUpdateCheckFailed(true);
                }
                return;
            }
            modernHDV.setLastUpdateCheckFailed(false);
            if (!updateCheckResult.isUpdateAvailable()) return;

            String lastConsoleNotifiedVersion = modernHDV.getLastConsoleNotifiedVersion();
            String latest = updateCheckResult.getLatestVersion();
            // Each latest version is announced once: if 1.5 was already logged, later cycles
            // returning 1.5 log nothing, while 1.6 logs again.
            if (latest != null && latest.equals(lastConsoleNotifiedVersion)) return;
            modernHDV.setLastConsoleNotifiedVersion(latest);

            modernHDV.getLogger().info(modernHDV.getLangOrDefault("log-update-available", "A new version is available: {current} → {latest}")
                    .replace("{current}", updateCheckResult.getCurrentVersion())
                    .replace("{latest}", updateCheckResult.getLatestVersion()));
            if (modernHDV.getEditionName().equals("Free")) {
                modernHDV.getLogger().info(modernHDV.getLangOrDefault("update-checker-download-free", "Download:") + " https://plugins.example/plugins/modernhdv/download/");
            } else {
                modernHDV.getLogger().info(modernHDV.getLangOrDefault("update-checker-download-premium", "Premium download: log in to your PluginStore account"));
                modernHDV.getLogger().info("https://plugins.example/user/");
            }
        });
    }

    /**
     * The first check runs only after one full period has passed, not at start.
     */
    public void startUpdateCheckProcessor() {
        // Periodic task (every 12 hours)
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(modernHDV, this::runUpdateCheckCycle, 864000L, 864000L);
    }

    /**
     * Nulling task after cancel makes a second call do nothing.
     */
    public void stopUpdateCheckProcessor() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

}
