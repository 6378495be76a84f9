// Stand-in server (not the real one), written for the plug-in's own build: the economy provider behind the stand-in Vault.
package standin.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** Balances in memory, an account for each player who has joined; anyone else's deposit or withdrawal fails. */
final class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    void openAccount(UUID player) {
        balances.putIfAbsent(player, 0.0);
    }

    void setBalance(UUID player, double amount) {
        balances.put(player, amount);
    }

    /** The balance, null when the player has no account. */
    Double balance(UUID player) {
        return balances.get(player);
    }

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        Double balance = balances.get(player.getUniqueId());
        if (balance == null) {
            return new EconomyResponse(amount, 0, ResponseType.FAILURE, "The player has no account");
        }
        if (amount < 0) {
            return new EconomyResponse(amount, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (balance < amount) {
            return new EconomyResponse(amount, balance, ResponseType.FAILURE, "Insufficient funds");
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        Double balance = balances.get(player.getUniqueId());
        if (balance == null) {
            return new EconomyResponse(amount, 0, ResponseType.FAILURE, "The player has no account");
        }
        if (amount < 0) {
            return new EconomyResponse(amount, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }
}
