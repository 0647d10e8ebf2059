// Stand-in for the Vault economy API (stubs/), a small in-memory economy; not the real class.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class Economy {
    /**
     * Unknown players read as 0.0 here, whereas real Vault Economy is an interface backed by an
     * economy plugin.
     */
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(Player player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public boolean has(Player player, double amount) {
        return getBalance(player) >= amount;
    }

    public synchronized EconomyResponse withdrawPlayer(Player player, double amount) {
        if (!has(player, amount)) {
            return new EconomyResponse(amount, getBalance(player), false);
        }
        return depositPlayer(player, -amount);
    }

    public synchronized EconomyResponse depositPlayer(Player player, double amount) {
        double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(Math.abs(amount), balance, true);
    }
}
