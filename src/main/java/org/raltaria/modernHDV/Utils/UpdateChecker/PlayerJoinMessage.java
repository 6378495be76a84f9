/*
 * Listener that, on each join, tells operators and holders of the update-notify permission about a
 * newer version. The message is built from the update result last stored on the plugin. The check
 * is deferred by 20 ticks, and the stored result is read only when the task runs, so it reflects
 * whatever the periodic update check has recorded by then.
 */
package org.raltaria.modernHDV.Utils.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.raltaria.modernHDV.ModernHDV;

public class PlayerJoinMessage implements Listener {

    private final ModernHDV modernHDV;

    public PlayerJoinMessage(ModernHDV modernHDV) {
        this.modernHDV = modernHDV;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Read at join time and reused inside the delayed task, both for the message prefix and to
        // choose the download branch.
        String editionName = modernHDV.getEditionName();
        if (player.isOp() || player.hasPermission("modernhdv.update-notify")) {
            // Runs 20 ticks later, by which time the player may have left; the online check below
            // covers that.
            Bukkit.getScheduler().runTaskLater(modernHDV, () -> {
                UpdateCheckResult lastResult = modernHDV.getUpdateCheckResult();
                // A null or failed result sends nothing, so check failures are never shown to
                // players.
                if (lastResult == null) return;
                if (!lastResult.isSuccess()) return;
                if (!player.isOnline()) return;
                if (lastResult.isUpdateAvailable()) {
                    player.sendMessage("§7------- ModernHDV " + editionName + " -------");
                    // Fills the {current} and {latest} placeholders of the language string from
                    // the stored result.
                    player.sendMessage("§6[ModernHDV-" + editionName + "] §7" + ModernHDV.langOrError("update-checker-update-available")
                            .replace("{current}", lastResult.getCurrentVersion())
                            .replace("{latest}", lastResult.getLatestVersion()));
                    // Only the exact edition name "Free" gets a direct download line; any other
                    // edition gets the premium text and the account page.
                    if (editionName.equals("Free")) {
                        player.sendMessage("§6[ModernHDV-" + editionName + "] §7" + ModernHDV.langOrError("update-checker-download-free") + " " + "https://plugins.example/plugins/modernhdv/download/");
                        player.sendMessage("§7-----------------------------");
                    } else {
                        player.sendMessage("§6[ModernHDV-" + editionName + "] §7" + ModernHDV.langOrError("update-checker-download-premium"));
                        player.sendMessage("§6[ModernHDV-" + editionName + "] §ahttps://plugins.example/user/");
                        player.sendMessage("§7-------------------------------");
                    }
                }
            }, 20L);
        }
    }
}
