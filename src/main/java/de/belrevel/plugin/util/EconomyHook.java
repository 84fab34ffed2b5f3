package de.belrevel.plugin.util;

import de.belrevel.plugin.BelreVelPlugin;

import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Kapselt die optionale Integration mit Vault (Economy). Ohne Vault kosten
 * Parteigruendungen nichts.
 */
public class EconomyHook {

    private final BelreVelPlugin plugin;
    private Economy economy;

    public EconomyHook(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Versucht die Vault-Economy zu laden. Gibt {@code true} zurueck wenn die Integration aktiv ist.
     */
    public boolean setup() {
        // Vault is optional. Without it the hook stays inactive, and every query below falls back
        // to its no-economy result.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        try {
            RegisteredServiceProvider<Economy> provider =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            if (provider != null) {
                economy = provider.getProvider();
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "Vault-Economy konnte nicht geladen werden.", t);
            return false;
        }
        // Vault being installed with no economy provider registered also reports false.
        return economy != null;
    }

    public boolean isAvailable() {
        return economy != null;
    }

    /** Prueft ob der Spieler mindestens {@code amount} besitzt. */
    public boolean has(Player player, double amount) {
        // False here means either too little money or no economy at all. Use isAvailable to tell
        // the two apart.
        return economy != null && economy.has(player, amount);
    }

    /** Zieht dem Spieler {@code amount} ab; {@code true} bei Erfolg. */
    public boolean withdraw(Player player, double amount) {
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /** Schreibt dem Spieler {@code amount} gut; {@code true} bei Erfolg. */
    public boolean deposit(Player player, double amount) {
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    /** Formatiert einen Betrag in der Waehrung der Economy. */
    public String format(double amount) {
        // Without an economy the plain double is shown, e.g. "5.0" for 5.
        return economy != null ? economy.format(amount) : String.valueOf(amount);
    }
}
