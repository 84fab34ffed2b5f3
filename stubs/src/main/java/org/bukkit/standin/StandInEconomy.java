// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import java.util.*;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** Vault-Economy im Speicher: Kontostände beginnen bei 0. */
class StandInEconomy implements Economy {
    private final StandInServer server;
    private final Map<UUID, Double> balances = new HashMap<>();

    StandInEconomy(StandInServer server) {
        this.server = server;
    }

    double balance(UUID id) {
        return balances.getOrDefault(id, 0.0);
    }

    void set(UUID id, double amount) {
        balances.put(id, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId());
        if (amount < 0) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (balance < amount) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        }
        set(player.getUniqueId(), balance - amount);
        server.print("[Vault] " + server.nameOf(player.getUniqueId()) + " -" + format(amount)
                + " (" + format(balance - amount) + ")");
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId()) + amount;
        set(player.getUniqueId(), balance);
        server.print("[Vault] " + server.nameOf(player.getUniqueId()) + " +" + format(amount) + " (" + format(balance) + ")");
        return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
    }

    @Override
    public String format(double amount) {
        // The amount is always shown with a German decimal comma, two decimal places and the unit
        // "Taler". In Vault this text comes from whichever economy plugin is installed.
        return String.format(Locale.GERMANY, "%.2f Taler", amount);
    }
}
