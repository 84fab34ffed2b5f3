// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Consumer;
import java.util.logging.*;

import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Kleiner Server, der ein Plugin lädt und betreibt: in-process für JUnit-Tests und als Konsolenprogramm
 * ({@link StandInConsole}). Alles läuft auf dem aufrufenden Thread; fällige Aufgaben laufen bei {@link #tick(long)}
 * und nach jeder Aktion des Harness (join, command, chat, click, ...).
 */
public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler, ScoreboardManager {
    private static Consumer<String> defaultOutput;

    private final File root;
    private Consumer<String> output = defaultOutput;
    private JavaPlugin plugin;
    private Closeable pluginLoader;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<StandInPlayer> online = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> fireworks = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final StandInWorld world = new StandInWorld(this, "world");
    private final StandInScoreboard mainScoreboard = new StandInScoreboard();
    private final StandInEconomy economy = new StandInEconomy(this);
    private final StandInLuckPerms luckPerms = new StandInLuckPerms(this);
    private long currentTick;
    private int nextTaskId = 1;

    private record Registration(Listener listener, Method method, EventPriority priority, Plugin plugin) {
    }

    private record Unknown(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override
        public boolean hasPlayedBefore() {
            return false;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    private StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
        Plugin vault = hostPlugin("Vault");
        plugins.put("Vault", vault);
        register(Economy.class, economy, vault);
        Plugin lp = hostPlugin("LuckPerms");
        plugins.put("LuckPerms", lp);
        luckPerms.register();
        register(LuckPerms.class, luckPerms.api, lp);
    }

    // --- Start und Stopp

    /** Startet den Server im Ordner {@code root} (Datenordner {@code root/plugins/<name>}) mit dieser Plugin-Klasse. */
    public static StandInServer start(File root, Class<? extends JavaPlugin> mainClass) {
        return new StandInServer(root).load(mainClass.getClassLoader(), mainClass);
    }

    /** Startet den Server mit einem Plugin-Jar (eigener Class-Loader, Hauptklasse aus dessen plugin.yml). */
    public static StandInServer start(File root, File pluginJar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()},
                StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(root);
        server.pluginLoader = loader;
        return server.load(loader, null);
    }

    /** Ausgabe für neu gestartete Server ({@code null} = aus, so in Tests), z. B. {@code System.out::println}. */
    public static void setDefaultOutput(Consumer<String> out) {
        defaultOutput = out;
    }

    public void setOutput(Consumer<String> out) {
        this.output = out;
    }

    @SuppressWarnings("unchecked")
    private StandInServer load(ClassLoader loader, Class<? extends JavaPlugin> mainClass) {
        Map<String, Object> yml;
        URL url = loader.getResource("plugin.yml");
        if (url == null) {
            throw new IllegalArgumentException("plugin.yml not found");
        }
        try (InputStream in = url.openStream()) {
            yml = (Map<String, Object>) new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        String name = String.valueOf(yml.get("name"));
        String main = String.valueOf(yml.get("main"));
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), main);
        try {
            Class<? extends JavaPlugin> type = mainClass != null ? mainClass
                    : Class.forName(main, true, loader).asSubclass(JavaPlugin.class);
            plugin = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + main, e);
        }
        plugin.init(this, description, new File(root, "plugins/" + name), loader, logger(name));
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> permissionDefaults.put(lower(k),
                    v instanceof Map<?, ?> m && m.get("default") != null ? lower(m.get("default")) : "op"));
        }
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            List<PluginCommand> created = new ArrayList<>();
            cmds.forEach((k, v) -> {
                Map<?, ?> props = v instanceof Map<?, ?> m ? m : Map.of();
                PluginCommand cmd = new PluginCommand(lower(k), plugin);
                cmd.setAliases(list(props.get("aliases")));
                commands.put(cmd.getName(), cmd);
                created.add(cmd);
            });
            for (PluginCommand cmd : created) {
                // Only bare labels and aliases are registered, while Bukkit also registers each
                // command under a label prefixed with the plugin name and a colon.
                cmd.getAliases().forEach(a -> commands.putIfAbsent(lower(a), cmd));
            }
        }
        plugins.put(name, plugin);
        plugin.getLogger().info("Enabling " + description.getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            error("Error occurred while enabling " + description.getFullName(), t);
            disablePlugin(plugin);
        }
        runDue();
        return this;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** onDisable, alle Aufgaben abbrechen, Bukkit zurücksetzen. */
    public void stop() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
        tasks.clear();
        luckPerms.unregister();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        if (pluginLoader != null) {
            try {
                pluginLoader.close();
            } catch (IOException ignored) {
                // egal beim Beenden
            }
        }
    }

    // --- Spieler

    /** Ein Spieler kommt online; wer schon einmal da war, behält sein Objekt. UUID wie im Offline-Modus. */
    public StandInPlayer join(String name) {
        StandInPlayer p = players.computeIfAbsent(lower(name), k -> newPlayer(name));
        // Joining fires no PlayerJoinEvent or login events here, unlike Bukkit, so plugins only
        // see the player through later actions.
        if (!p.online) {
            p.online = true;
            p.playedBefore = true;
            online.add(p);
            print(p.getName() + " joined the game");
        }
        runDue();
        return p;
    }

    /** PlayerQuitEvent, dann offline. */
    public void quit(String name) {
        StandInPlayer p = player(name);
        if (p == null || !p.online) {
            return;
        }
        PlayerQuitEvent event = new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game");
        callEvent(event);
        p.closeInventory();
        p.online = false;
        online.remove(p);
        if (event.getQuitMessage() != null) {
            print(event.getQuitMessage());
        }
        runDue();
    }

    /** Macht den Spieler zum Operator (alle Rechte); ein unbekannter Name wird angelegt, bleibt aber offline. */
    public void op(String name) {
        players.computeIfAbsent(lower(name), k -> newPlayer(name)).op = true;
        print("Made " + name + " a server operator");
    }

    /** Der Spieler mit diesem Namen (online oder nicht) oder {@code null}. */
    public StandInPlayer player(String name) {
        return players.get(lower(name));
    }

    private StandInPlayer newPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new StandInPlayer(this, name, id, new Location(world, 0, 64, 0));
    }

    String nameOf(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).map(StandInPlayer::getName)
                .findFirst().orElse(id.toString());
    }

    /** Ops haben jede Berechtigung, andere die mit {@code default: true} (oder {@code not op}) in plugin.yml. */
    boolean hasPermission(StandInPlayer p, String permission) {
        // Ops get every permission here, even ones whose plugin.yml default is false or not op,
        // whereas Bukkit denies those to ops.
        if (p.op) {
            return true;
        }
        String def = permissionDefaults.get(lower(permission));
        return def != null && Set.of("true", "not op", "notop", "!op", "not_op").contains(def);
    }

    // --- Aktionen

    public StandInConsoleSender console() {
        return console;
    }

    /** Führt eine Befehlszeile wie {@code /wahl liste} (Schrägstrich optional) für den Absender aus. */
    public void command(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split(" ");
        String label = lower(parts[0]);
        PluginCommand cmd = commands.get(label);
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            try {
                cmd.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
            } catch (Throwable t) {
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
                error("Unhandled exception executing command '" + label + "' in plugin " + cmd.getPlugin().getName(), t);
            }
        }
        runDue();
    }

    /** Vervollständigung wie Bukkit: ein Leerzeichen am Ende ergibt ein leeres letztes Argument. */
    public List<String> tab(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        List<String> result = new ArrayList<>();
        if (space < 0) {
            commands.keySet().stream().filter(c -> c.startsWith(lower(text))).sorted()
                    .forEach(c -> result.add("/" + c));
            return result;
        }
        PluginCommand cmd = commands.get(lower(text.substring(0, space)));
        if (cmd != null) {
            try {
                List<String> found = cmd.tabComplete(sender, lower(text.substring(0, space)),
                        text.substring(space + 1).split(" ", -1));
                if (found != null) {
                    result.addAll(found);
                }
            } catch (Throwable t) {
                error("Exception when " + sender.getName() + " attempted to tab complete " + line, t);
            }
        }
        runDue();
        return result;
    }

    /** AsyncPlayerChatEvent; nicht abgebrochen geht die Zeile als {@code <NAME> text} an alle. */
    public void chat(StandInPlayer p, String text) {
        // The asynchronous chat event is fired on the calling thread. Bukkit refuses with
        // IllegalStateException to fire an asynchronous event from the main server thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(online));
        callEvent(event);
        if (!event.isCancelled()) {
            // The line is always built as <name> message and ignores any format a handler sets on
            // the event, unlike Bukkit, which applies getFormat to the display name and message.
            String line = "<" + p.getName() + "> " + event.getMessage();
            print(line);
            event.getRecipients().forEach(r -> ((StandInPlayer) r).receive(line, false));
        }
        runDue();
    }

    public void click(StandInPlayer p, int slot) {
        click(p, slot, ClickType.LEFT);
    }

    /** InventoryClickEvent im offenen Menü des Spielers (Slot im oberen Inventar). */
    public void click(StandInPlayer p, int slot, ClickType type) {
        if (p.openInventory() == null) {
            print("(" + p.getName() + " has no menu open)");
            return;
        }
        // Only the event is fired. The click never moves items, whether or not a handler cancels
        // it, while Bukkit performs the move for an uncancelled click.
        callEvent(new InventoryClickEvent(p.getOpenInventory(), slot, type));
        runDue();
    }

    /** Lässt n Ticks vergehen (20 = 1 s) und führt die fälligen Aufgaben aus. */
    public void tick(long n) {
        for (long i = 0; i < n; i++) {
            currentTick++;
            runDue();
        }
    }

    public long currentTick() {
        return currentTick;
    }

    // --- Beobachten

    /** Alle Rundrufe ohne Farbcodes. */
    public List<String> broadcasts() {
        return Collections.unmodifiableList(broadcasts);
    }

    /** Alle gezündeten Feuerwerke als Text. */
    public List<String> fireworks() {
        return Collections.unmodifiableList(fireworks);
    }

    /** Ausnahmen aus Ereignissen, Befehlen und Aufgaben, die der Server (wie Bukkit) nur protokolliert hat. */
    public List<Throwable> errors() {
        return Collections.unmodifiableList(errors);
    }

    public void setBalance(String name, double amount) {
        economy.set(uuidOf(name), amount);
        print("[Vault] " + name + ": " + economy.format(amount));
    }

    public double getBalance(String name) {
        return economy.balance(uuidOf(name));
    }

    /** Die LuckPerms-Gruppen des Spielers. */
    public Set<String> groups(UUID id) {
        return luckPerms.groups(id);
    }

    private UUID uuidOf(String name) {
        StandInPlayer p = player(name);
        return p != null ? p.getUniqueId() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Offenes Menü (Titel, dann {@code SLOT MATERIAL name | lore...}), letzte Aktionsleiste, Seitenleiste. */
    public List<String> describe(StandInPlayer p) {
        List<String> lines = new ArrayList<>(menuLines(p.openInventory()));
        if (p.actionBar() != null) {
            lines.add("Actionbar: " + p.actionBar());
        }
        if (p.getScoreboard() instanceof StandInScoreboard board) {
            lines.addAll(board.sidebarLines());
        }
        return lines;
    }

    private static List<String> menuLines(Inventory inv) {
        List<String> lines = new ArrayList<>();
        if (inv == null) {
            lines.add("(no menu open)");
            return lines;
        }
        lines.add(ChatColor.stripColor(inv.getTitle()));
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item != null) {
                StringBuilder sb = new StringBuilder().append(slot).append(' ').append(item.getType());
                ItemMeta meta = item.getItemMeta();
                if (meta.hasDisplayName()) {
                    sb.append(' ').append(ChatColor.stripColor(meta.getDisplayName()));
                }
                if (meta.getLore() != null) {
                    meta.getLore().forEach(l -> sb.append(" | ").append(ChatColor.stripColor(l)));
                }
                lines.add(sb.toString());
            }
        }
        return lines;
    }

    void printMenu(StandInPlayer p, Inventory inv) {
        List<String> lines = menuLines(inv);
        print("[" + p.getName() + "] menu: " + lines.get(0));
        lines.subList(1, lines.size()).forEach(l -> print("  " + l));
    }

    void firework(String text) {
        fireworks.add(text);
        print("[Firework] " + text);
    }

    /** Eine Ausgabezeile (ohne Farbcodes) an die Ausgabe, falls eingeschaltet. */
    void print(String text) {
        if (output != null) {
            for (String line : String.valueOf(text).split("\n")) {
                output.accept(ChatColor.stripColor(line));
            }
        }
    }

    private void error(String message, Throwable t) {
        errors.add(t);
        print("[Server] " + message + ": " + t);
        System.err.println("[StandInServer] " + message);
        t.printStackTrace();
    }

    private Logger logger(String name) {
        Logger log = new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                String level = r.getLevel().intValue() > Level.INFO.intValue() ? r.getLevel().getName() + ": " : "";
                print("[" + name + "] " + level + new SimpleFormatter().formatMessage(r)
                        + (r.getThrown() != null ? " (" + r.getThrown() + ")" : ""));
            }
        };
        log.setUseParentHandlers(false);
        return log;
    }

    /** Die vom Server gestellten Plugins "Vault" und "LuckPerms" (immer aktiv). */
    private Plugin hostPlugin(String name) {
        return (Plugin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Plugin.class},
                (self, m, a) -> switch (m.getName()) {
                    case "isEnabled" -> true;
                    case "getServer" -> this;
                    case "getLogger" -> logger(name);
                    case "hashCode" -> name.hashCode();
                    case "equals" -> self == a[0];
                    case "getName", "toString" -> name;
                    // Unlisted methods return null, so getDescription and getDataFolder give null,
                    // unlike a real plugin, and a method with a primitive return type throws
                    // NullPointerException from the proxy.
                    default -> null;
                });
    }

    private static String lower(Object o) {
        return String.valueOf(o).toLowerCase(Locale.ENGLISH);
    }

    private static List<String> list(Object o) {
        if (o instanceof List<?> l) {
            return l.stream().map(String::valueOf).toList();
        }
        return o == null ? List.of() : List.of(String.valueOf(o));
    }

    // --- Server

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got "
                    + size + ")");
        }
        return new StandInInventory(owner, size, title == null ? "Chest" : title);
    }

    @Override
    public List<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .<OfflinePlayer>map(p -> p).orElse(new Unknown(null, id));
    }

    /** Ein bekannter Name liefert den Spieler; ein nie gesehener einen ohne Namen, der nie gespielt hat. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = player(name);
        return p != null ? p : new Unknown(null, uuidOf(name));
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public int broadcastMessage(String message) {
        // Every online player receives the broadcast here, while Bukkit sends it only to the
        // console and to holders of bukkit.broadcast.user.
        for (String line : String.valueOf(message).split("\n")) {
            broadcasts.add(ChatColor.stripColor(line));
        }
        online.forEach(p -> p.receive(message, false));
        print("[Broadcast] " + message);
        return online.size();
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(lower(name));
    }

    // --- PluginManager und ServicesManager

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh != null && !m.isBridge() && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Registration(listener, m, eh.priority(), owner));
            }
        }
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    /** Reicht das Ereignis in Prioritätsreihenfolge (LOWEST … MONITOR) an die @EventHandler-Methoden. */
    @Override
    public void callEvent(Event event) {
        for (Registration r : List.copyOf(handlers)) {
            // The EventHandler ignoreCancelled flag is not checked, so handlers still receive
            // cancelled events, which Bukkit skips for them.
            if (!r.plugin().isEnabled() || !r.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                error("Could not pass event " + event.getEventName() + " to " + r.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                error("Could not pass event " + event.getEventName() + " to " + r.plugin().getName(), e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin target) {
        if (!target.isEnabled()) {
            return;
        }
        if (target instanceof JavaPlugin jp) {
            jp.getLogger().info("Disabling " + jp.getDescription().getFullName());
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                error("Error occurred while disabling " + jp.getDescription().getFullName(), t);
            }
        }
        // The plugin's tasks and listeners are dropped but its service registrations remain,
        // whereas Bukkit also unregisters all of the plugin's services on disable.
        tasks.forEach(t -> t.cancelled |= t.owner == target);
        handlers.removeIf(r -> r.plugin() == target);
    }

    public <T> void register(Class<T> service, T provider, Plugin owner) {
        // There is one provider per service class, so a later call replaces the earlier one
        // regardless of owner, while Bukkit keeps several and picks by priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, owner));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // --- Scheduler

    private final class Task implements BukkitTask {
        private final int id = nextTaskId++;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;
        private boolean done;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(0, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private BukkitTask schedule(Plugin owner, Runnable runnable, long delay, long period) {
        if (owner == null || !owner.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(owner, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    /** Führt alle jetzt fälligen Aufgaben aus, auch solche, die dabei neu mit Verzögerung 0 geplant werden. */
    private void runDue() {
        for (int guard = 0; guard < 10_000; guard++) {
            tasks.removeIf(t -> t.cancelled || t.done);
            Task next = null;
            for (Task t : tasks) {
                if (t.nextRun <= currentTick && (next == null || t.nextRun < next.nextRun)) {
                    next = t;
                }
            }
            if (next == null) {
                return;
            }
            if (next.period > 0) {
                next.nextRun += next.period;
            } else {
                next.done = true;
            }
            try {
                next.runnable.run();
            } catch (Throwable t) {
                error("Task #" + next.id + " for " + next.owner.getName() + " generated an exception", t);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        // A delay of 0 runs the task before the current harness action returns, still on the same
        // tick, whereas Bukkit runs it on the next server tick.
        return schedule(owner, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return schedule(owner, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        // A negative period becomes 1 here and repeats every tick. Bukkit runs a task with a
        // negative period only once and, as here, turns a period of 0 into 1.
        return schedule(owner, task, delay, Math.max(1, period));
    }

    // --- Scoreboards

    @Override
    public Scoreboard getMainScoreboard() {
        return mainScoreboard;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}
