// Stand-in for Vault's API type net.milkbowl.vault.economy.Economy, written for the plug-in's own build; not the real Vault.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** The economy service that Vault hands out. */
public interface Economy {
    String getName();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
