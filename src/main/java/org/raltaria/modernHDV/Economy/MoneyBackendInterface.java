/*
 * Economy backend contract: a name, a balance lookup, a withdrawal that reports success as a
 * boolean, and a deposit that returns Vault's EconomyResponse.
 */
package org.raltaria.modernHDV.Economy;

import java.util.UUID;

import net.milkbowl.vault.economy.EconomyResponse;

public interface MoneyBackendInterface{

    String name();

    double getMoney(UUID playerUUID);

    boolean withdraw(UUID playerUUID, double amount);

    EconomyResponse deposit(UUID playerUUID, double amount);

}
