/*
 * Bukkit plugin entry point that builds every shared service once in onEnable and hands them to
 * commands, menus and tasks through getters. Startup runs in a fixed order: config defaults,
 * messages, database, managers with the optional LuckPerms and Vault hooks, the GUI listener,
 * three command executors, then three background tasks. A failed database connection disables the
 * plugin and leaves every later field null. onDisable stops the tasks before closing the database,
 * and checks each field for null because enabling may have stopped early.
 */
package de.belrevel.plugin;

import de.belrevel.plugin.commands.ElectionCommand;
import de.belrevel.plugin.commands.ElectionTabCompleter;
import de.belrevel.plugin.commands.GovernmentCommand;
import de.belrevel.plugin.commands.PartyCommand;
import de.belrevel.plugin.data.DatabaseManager;
import de.belrevel.plugin.gui.GUIListener;
import de.belrevel.plugin.manager.ElectionManager;
import de.belrevel.plugin.manager.ExportManager;
import de.belrevel.plugin.manager.GovernmentManager;
import de.belrevel.plugin.manager.PartyManager;
import de.belrevel.plugin.task.CountdownTask;
import de.belrevel.plugin.task.ElectionScheduler;
import de.belrevel.plugin.task.InviteCleanupTask;
import de.belrevel.plugin.util.EconomyHook;
import de.belrevel.plugin.util.LuckPermsHook;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Haupt-Klasse des BelreVel-Plugins.
 *
 * Das Plugin ermöglicht die digitale Verwaltung von Wahlen in Minecraft –
 * inklusive Kandidatenverwaltung, Stimmabgabe per GUI, Export,
 * Regierungsaemtern und integriertem Parteien-System.
 */
public final class BelreVelPlugin extends JavaPlugin {

    /**
     * Fields are set only in onEnable; when the database connect fails, every field after
     * messageUtil and databaseManager stays null, so the getters below can return null in that
     * case.
     */
    private DatabaseManager databaseManager;
    private ElectionManager electionManager;
    private PartyManager partyManager;
    private ExportManager exportManager;
    private GovernmentManager governmentManager;
    private LuckPermsHook luckPermsHook;
    private MessageUtil messageUtil;
    private GUIListener guiListener;
    private EconomyHook economyHook;
    private ElectionScheduler electionScheduler;
    private InviteCleanupTask inviteCleanupTask;
    private CountdownTask countdownTask;

    /**
     * MessageUtil is built before anything else because each command executor reads it through
     * getMessageUtil in its constructor and keeps that reference.
     */
    @Override
    public void onEnable() {
        // Konfiguration sicherstellen
        saveDefaultConfig();

        // Nachrichtensystem initialisieren
        messageUtil = new MessageUtil(this);

        // Datenbank verbinden
        databaseManager = new DatabaseManager(this);
        // connect() reports failure by returning false; the early return skips all managers,
        // listeners, commands and tasks, which is why onDisable has to cope with null fields.
        if (!databaseManager.connect()) {
            getLogger().severe("Datenbankverbindung fehlgeschlagen! Plugin wird deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Manager initialisieren
        electionManager = new ElectionManager(this);
        partyManager = new PartyManager(this);
        exportManager = new ExportManager(this);
        luckPermsHook = new LuckPermsHook(this);
        // A false result from setup() is not fatal: only the log line differs, and the hook object
        // is still stored and exposed by getLuckPermsHook. GovernmentManager is created only after
        // this setup has run.
        if (luckPermsHook.setup()) {
            getLogger().info("LuckPerms gefunden - Regierungsaemter koennen Rechtegruppen setzen.");
        } else {
            getLogger().info("Kein LuckPerms gefunden - Regierungsaemter arbeiten ohne Rechtegruppen.");
        }
        governmentManager = new GovernmentManager(this);

        // GUI-Listener erzeugen
        guiListener = new GUIListener(this);

        // Economy-Hook initialisieren (Vault, optional)
        economyHook = new EconomyHook(this);
        // Vault is optional in the same way; a false result changes only the log message.
        if (economyHook.setup()) {
            getLogger().info("Vault-Economy gefunden - Parteigruendungskosten sind aktiv.");
        } else {
            getLogger().info("Keine Vault-Economy gefunden - Parteien koennen kostenlos gegruendet werden.");
        }

        // Registration happens before any command is wired up, so no command can open a menu while
        // the listener is still unregistered.
        getServer().getPluginManager().registerEvents(guiListener, this);

        // Wahl-Befehl registrieren
        ElectionCommand electionCommand = new ElectionCommand(this);
        // getCommand returns null for a name not declared in the plugin description; the check
        // skips wiring instead of throwing, and that command is then left without this executor.
        PluginCommand wahlCommand = getCommand("wahl");
        if (wahlCommand != null) {
            wahlCommand.setExecutor(electionCommand);
            wahlCommand.setTabCompleter(new ElectionTabCompleter(this));
        }

        // Partei-Befehl registrieren
        PartyCommand partyCommand = new PartyCommand(this);
        PluginCommand parteiCommand = getCommand("partei");
        if (parteiCommand != null) {
            parteiCommand.setExecutor(partyCommand);
        }

        // Regierungs-Befehl registrieren
        PluginCommand regierungCommand = getCommand("regierung");
        if (regierungCommand != null) {
            regierungCommand.setExecutor(new GovernmentCommand(this));
        }

        // Wahl-Scheduler starten
        electionScheduler = new ElectionScheduler(this);
        // Each task object is kept in a field so onDisable can cancel it later.
        electionScheduler.start();

        // Einladungs-Bereinigung starten
        inviteCleanupTask = new InviteCleanupTask(this);
        inviteCleanupTask.start();

        // Countdown-Task starten
        countdownTask = new CountdownTask(this);
        countdownTask.start();

        getLogger().info("BelreVel v" + getDescription().getVersion() + " wurde aktiviert.");
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled first and the database is closed last. The null checks cover an
        // onEnable that returned after a failed connect, when only the database manager had been
        // created.
        if (electionScheduler != null) {
            electionScheduler.cancel();
        }
        if (inviteCleanupTask != null) {
            inviteCleanupTask.cancel();
        }
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        if (databaseManager != null) {
            databaseManager.disconnect();
        }
        getLogger().info("BelreVel wurde deaktiviert.");
    }

    // --- Getter für andere Klassen ---

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public ElectionManager getElectionManager() {
        return electionManager;
    }

    public PartyManager getPartyManager() {
        return partyManager;
    }

    public ExportManager getExportManager() {
        return exportManager;
    }

    public GovernmentManager getGovernmentManager() {
        return governmentManager;
    }

    public LuckPermsHook getLuckPermsHook() {
        return luckPermsHook;
    }

    public MessageUtil getMessageUtil() {
        return messageUtil;
    }

    public GUIListener getGuiListener() {
        return guiListener;
    }

    public EconomyHook getEconomyHook() {
        return economyHook;
    }
}
