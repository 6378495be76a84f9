/*
 * Adapts a Vault economy provider to MoneyBackendInterface. setupEconomy must succeed before the
 * money methods can work. It checks for the Vault plugin and a registered Economy service, and
 * records the outcome in lastSetupState. Balance, deposit and withdraw all throw when called off
 * the server's main thread.
 */
package org.raltaria.modernHDV.Economy;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultBackend implements MoneyBackendInterface {

    private Economy economy;

    public enum SetupState {
        OK,
        VAULT_PLUGIN_MISSING,
        ECONOMY_PROVIDER_MISSING
    }

    /**
     * Starts as ECONOMY_PROVIDER_MISSING, so reading the state before any setupEconomy call
     * reports a missing provider rather than OK.
     */
    private SetupState lastSetupState = SetupState.ECONOMY_PROVIDER_MISSING;

    @Override
    public String name(){
        // Throws NullPointerException until setupEconomy has succeeded, because economy is still
        // null.
        return this.economy.getName();
    }

    public boolean setupEconomy() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            lastSetupState = SetupState.VAULT_PLUGIN_MISSING;
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            lastSetupState = SetupState.ECONOMY_PROVIDER_MISSING;
            return false;
        }

        // Keeps the provider registered at this moment; a provider registered later is picked up
        // only if setupEconomy runs again.
        economy = rsp.getProvider();
        lastSetupState = SetupState.OK;
        return true;
    }

    public SetupState getLastSetupState() {
        return lastSetupState;
    }

    public Economy getEconomy(){return economy;}

    @Override
    public double getMoney(UUID uuid) {
        if (!Bukkit.isPrimaryThread()){
            throw new IllegalStateException("VaultEconomy must be called on main thread");
        }

        if (uuid == null) throw new IllegalArgumentException("uuid cannot be null");
        if (getEconomy() == null) throw new IllegalStateException("Vault economy not initialized");
        return getEconomy().getBalance(Bukkit.getOfflinePlayer(uuid));
    }

    @Override
    public EconomyResponse deposit(UUID uuid, double amount) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("VaultEconomy must be called on main thread");
        }
        if (uuid == null) throw new IllegalArgumentException("uuid cannot be null");
        // Zero is accepted; only negative amounts are rejected.
        if (amount < 0) throw new IllegalArgumentException("amount must be > 0");
        if (getEconomy() == null) throw new IllegalStateException("Vault economy not initialized");

        OfflinePlayer p = Bukkit.getOfflinePlayer(uuid);
        return getEconomy().depositPlayer(p, amount);
    }



    @Override
    public boolean withdraw(UUID uuid, double amount) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("VaultEconomy must be called on main thread");
        }
        // Unlike deposit, a negative amount or an uninitialized economy returns false instead of
        // throwing.
        if (amount < 0) return false;
        if (getEconomy() == null) return false;

        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        // An insufficient balance returns false without asking the provider to withdraw. After
        // that, the provider's transactionSuccess decides the result.
        if (!getEconomy().has(player, amount)) return false;

        EconomyResponse r = getEconomy().withdrawPlayer(player, amount);
        return r.transactionSuccess();
    }

}
