/*
 * Routes clicks in plugin GUI inventories to their holders, and runs multi-step chat dialogs that
 * collect typed values for elections, parties, candidate campaigns and government offices. A start
 * method closes the inventory, sends a prompt and registers a handler through beginPrompt. The
 * player's next chat line is cancelled in onChat, the prompt is cleared, and the handler runs on
 * the main server thread. A handler either finishes the step and reopens a menu, or chains to a
 * next step or a retry by calling beginPrompt again. The pending map is the only shared state:
 * each entry holds one handler and its 60-second timeout task, and quitting clears it.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.campaign.MyCampaignMenu;
import de.belrevel.plugin.gui.government.DeputyMenu;
import de.belrevel.plugin.gui.government.GovernmentMenu;
import de.belrevel.plugin.gui.government.OfficeCreateMenu;
import de.belrevel.plugin.gui.government.OfficeDetailMenu;
import de.belrevel.plugin.gui.government.OfficeEditMenu;
import de.belrevel.plugin.gui.party.PartyEditMenu;
import de.belrevel.plugin.gui.party.PartyMainMenu;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.util.MessageUtil;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitTask;

/**
 * Central event glue for the GUI system and the "enter a value in chat" flow.
 * Because a chat message has to drive GUI steps (the date-time picker, the
 * election/party/government prompts), pending value entries live here.
 */
public class GUIListener implements Listener {

    /**
     * Serves as the owner of the timeout and main-thread tasks, and as the source of the message,
     * election, party, government and economy services.
     */
    private final BelreVelPlugin plugin;

    /** Seconds a pending prompt waits for chat input before it times out. */
    private static final long PROMPT_TIMEOUT_SECONDS = 60L;

    /**
     * One registered chat dialog step: the code to run with the typed line, and the scheduled task
     * that drops the entry if no line arrives in time. The task is kept so clearPrompt can cancel
     * it once the prompt is answered or replaced.
     */
    private static final class PendingPrompt {
        final Consumer<String> handler;
        final BukkitTask timeout;
        PendingPrompt(Consumer<String> handler, BukkitTask timeout) {
            this.handler = handler;
            this.timeout = timeout;
        }
    }

    /** At most one pending prompt per player. */
    private final Map<UUID, PendingPrompt> pending = new ConcurrentHashMap<>();

    public GUIListener(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    // ---------------------------------------------------------------------
    // "Enter a value in chat" plumbing
    // ---------------------------------------------------------------------

    private void beginPrompt(UUID uuid, Consumer<String> handler) {
        // Clearing first makes a new prompt replace an older one instead of stacking on it. It
        // also stops the older timeout from firing later and removing the new entry, since both
        // share the same key.
        clearPrompt(uuid); // cancel any earlier pending prompt + its timeout
        // The timeout only reports when an entry is still present. If the player answered,
        // clearPrompt already removed it, remove returns null and nothing is sent. The player may
        // have gone offline, hence the null check. The delay is in ticks: 60 seconds times 20
        // ticks per second gives 1200 ticks.
        BukkitTask timeout = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (pending.remove(uuid) != null) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    MessageUtil m = plugin.getMessageUtil();
                    p.sendMessage(m.prefix() + m.raw("prompt-timeout"));
                }
            }
        }, PROMPT_TIMEOUT_SECONDS * 20L);
        // The entry is stored after the task is scheduled, so it always carries a timeout that can
        // be cancelled.
        pending.put(uuid, new PendingPrompt(handler, timeout));
    }

    /**
     * Removing and cancelling together keep the map and the scheduler in step. A missing entry is
     * a no-op, which is why onQuit and beginPrompt can call this unconditionally.
     */
    private void clearPrompt(UUID uuid) {
        PendingPrompt pt = pending.remove(uuid);
        if (pt != null) pt.timeout.cancel();
    }

    public void startElectionCreation(UUID adminUuid) {
        // Only registers the handler; no prompt text is sent here. The typed line becomes the new
        // election's name.
        beginPrompt(adminUuid, message -> handleElectionNameInput(adminUuid, message));
    }

    /** Asks for a single date/time field value and reopens the picker after it. */
    public void startDateTimeFieldInput(Player player, DateTimePicker picker,
                                        DateTimePicker.Field field) {
        // The inventory is closed so the player can type in chat. The handler keeps the same
        // picker object and reopens it after the answer.
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();
        player.closeInventory();
        player.sendMessage(m.prefix() + m.raw(DateTimePicker.promptKeyFor(field))
                + m.raw("prompt-cancel-hint"));
        beginPrompt(uuid, message -> handleDateTimeFieldInput(uuid, picker, field, message));
    }

    // ---------------------------------------------------------------------
    // Inventory clicks – only GUIHolder inventories are intercepted
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Inventories whose holder is not a GUIHolder pass through untouched.
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof GUIHolder)) return;
        // Every click in a GUI view is cancelled, including clicks in the player's own lower
        // inventory. Items therefore cannot be taken out of the menu or shift-clicked into it.
        event.setCancelled(true);
        // Only players can be routed to onClick; for any other clicker the click simply stays
        // cancelled.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only reactions to clicks in the GUI itself, not to the own inventory next to it
        if (event.getClickedInventory() == null
                || !event.getClickedInventory().equals(event.getView().getTopInventory())) return;
        ((GUIHolder) holder).onClick(player, event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A player who leaves loses the pending prompt and its timeout, so after rejoining their
        // first chat line is not routed into an old dialog.
        clearPrompt(event.getPlayer().getUniqueId());
    }

    // ---------------------------------------------------------------------
    // Chat input handler – async, therefore back onto the main thread
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // LOWEST priority makes this listener run first, so later chat listeners already see the
        // event cancelled. The event fires off the main thread, and the map is a ConcurrentHashMap
        // so this lookup can run alongside the main-thread writes in beginPrompt and the timeout
        // task.
        UUID uuid = event.getPlayer().getUniqueId();
        PendingPrompt pt = pending.get(uuid);
        // Players without a pending prompt chat normally.
        if (pt == null) return;

        event.setCancelled(true); // do not send into public chat
        // The prompt is removed before its handler runs, so a handler can register a follow-up or
        // retry prompt with beginPrompt without it being cleared afterwards. Clearing also cancels
        // the timeout, so no timeout message follows an answer.
        clearPrompt(uuid);

        // The input is trimmed once here, so every handler sees it without surrounding spaces; for
        // example, " cancel " still counts as cancel.
        String message = event.getMessage().trim();
        // Handlers open inventories and change plugin data, so they run on the main thread in a
        // later tick rather than on the chat thread. pt is the captured entry and stays usable
        // even though it was already removed from the map.
        Bukkit.getScheduler().runTask(plugin, () -> pt.handler.accept(message));
    }

    /**
     * Accepts either word in any letter case; the text was already trimmed in onChat.
     */
    private boolean isCancel(String message) {
        return message.equalsIgnoreCase("cancel") || message.equalsIgnoreCase("abbrechen");
    }

    private void handleElectionNameInput(UUID uuid, String message) {
        // Handlers run a tick after the chat line, so the player may have left by then; in that
        // case the input is dropped.
        Player admin = Bukkit.getPlayer(uuid);
        if (admin == null) return;
        MessageUtil m = plugin.getMessageUtil();

        if (isCancel(message)) {
            admin.sendMessage(m.prefix() + m.raw("prompt-cancelled"));
            new ElectionsMenu(plugin).open(admin);
            return;
        }

        // If an election with the typed name already exists, the admin is sent back to the same
        // prompt through startElectionCreation rather than to the menu.
        if (plugin.getElectionManager().getElection(message) != null) {
            admin.sendMessage(m.prefix() + m.raw("prompt-election-name-taken"));
            startElectionCreation(uuid);
            return;
        }
        // The name is not stored yet. It is carried through the two pickers' callbacks and only
        // used in finalizeElectionCreation.
        openStartDateTimePicker(admin, message);
    }

    private void handleDateTimeFieldInput(UUID uuid, DateTimePicker picker,
                                          DateTimePicker.Field field, String message) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        MessageUtil m = plugin.getMessageUtil();

        // Cancel reopens the same picker, keeping the values it already held.
        if (isCancel(message)) {
            picker.open(player);
            return;
        }
        int value;
        // Non-numeric text such as "abc" or "12.5" fails here. Both failure paths below ask again
        // for the same field instead of reopening the picker.
        try {
            value = Integer.parseInt(message.trim());
        } catch (NumberFormatException e) {
            player.sendMessage(m.prefix() + m.raw("prompt-datetime-invalid"));
            retryDateTimeFieldInput(player, picker, field);
            return;
        }
        // The picker decides whether the number fits the field; a false result counts as invalid
        // input and the player is asked again.
        if (!picker.applyFieldValue(field, value)) {
            player.sendMessage(m.prefix() + m.raw("prompt-datetime-invalid"));
            retryDateTimeFieldInput(player, picker, field);
            return;
        }
        // On success the same picker instance is reopened, so more fields can be set on it before
        // confirming.
        picker.open(player);
    }

    private void retryDateTimeFieldInput(Player player, DateTimePicker picker,
                                         DateTimePicker.Field field) {
        // Unlike startDateTimeFieldInput, this closes no inventory, because the player is already
        // in chat after the first answer.
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();
        player.sendMessage(m.prefix() + m.raw(DateTimePicker.promptKeyFor(field))
                + m.raw("prompt-cancel-hint"));
        beginPrompt(uuid, message -> handleDateTimeFieldInput(uuid, picker, field, message));
    }

    // ---------------------------------------------------------------------
    // Election creation: two graphical date/time pickers in a row
    // ---------------------------------------------------------------------

    /** Opens the start-date picker, defaulting to this time tomorrow on the full hour. */
    private void openStartDateTimePicker(Player admin, String electionName) {
        // The default starts from the current time, moves one day ahead and sets the minutes to
        // zero; seconds and smaller units are kept. Example: at 14:37:12 the default is 14:00:12
        // tomorrow.
        LocalDateTime initial = LocalDateTime.now().plusDays(1).withMinute(0);
        // Confirming passes the chosen start, as epoch milliseconds, to the end picker. Cancelling
        // ends the whole creation.
        DateTimePicker picker = new DateTimePicker(plugin, "gui-datetime-start-title", initial,
                startMillis -> openEndDateTimePicker(admin, electionName, startMillis),
                () -> cancelCreation(admin));
        picker.open(admin);
    }

    /** Opens the end-date picker, defaulting to two hours after the start picker's default. */
    private void openEndDateTimePicker(Player admin, String electionName, long startMillis) {
        // The default is computed from the current time again, not from startMillis, so it is two
        // hours after the start picker's default whatever start was chosen. Example: at 14:37 it
        // is 16:00 tomorrow. If the admin picked a start of 18:00 tomorrow, this default is
        // earlier and must be changed, or finalizeElectionCreation rejects it.
        LocalDateTime initial = LocalDateTime.now().plusDays(1).plusHours(2).withMinute(0);
        DateTimePicker picker = new DateTimePicker(plugin, "gui-datetime-end-title", initial,
                endMillis -> finalizeElectionCreation(admin, electionName, startMillis, endMillis),
                () -> cancelCreation(admin));
        picker.open(admin);
    }

    private void finalizeElectionCreation(Player admin, String electionName,
                                          long startMillis, long endMillis) {
        MessageUtil m = plugin.getMessageUtil();
        // Equal times are rejected as well, so the end must be at least one millisecond after the
        // start.
        if (endMillis <= startMillis) {
            m.send(admin, "invalid-date-order");
            new ElectionsMenu(plugin).open(admin);
            return;
        }
        // The code reports a null result as a duplicate name. The name was only checked when it
        // was typed, so another election with that name may have been created while the pickers
        // were open.
        Election el = plugin.getElectionManager().createElection(electionName, startMillis, endMillis);
        if (el == null) {
            m.send(admin, "election-already-exists", "name", electionName);
            new ElectionsMenu(plugin).open(admin);
            return;
        }
        m.send(admin, "election-created", "name", electionName);
        new ElectionsMenu(plugin).open(admin);
    }

    /**
     * Both pickers' cancel callbacks use this. Nothing has been created at that point, so
     * returning to the elections menu is all that is needed.
     */
    private void cancelCreation(Player admin) {
        MessageUtil m = plugin.getMessageUtil();
        admin.sendMessage(m.prefix() + m.raw("prompt-cancelled"));
        new ElectionsMenu(plugin).open(admin);
    }

    // ---------------------------------------------------------------------
    // Party creation via chat prompts (name, tag, optional cost)
    // ---------------------------------------------------------------------

    /** Entry point from the party menu: validates eligibility, then prompts for the name. */
    public void startPartyCreation(Player player) {
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();

        // The checks run in this order, and the first one that fails ends the attempt with its
        // message, before the inventory is closed or a prompt begins.
        if (!plugin.getPartyManager().isEnabled()) {
            m.send(player, "party-disabled");
            return;
        }
        if (plugin.getPartyManager().isInAnyParty(uuid)) {
            m.send(player, "party-already-in");
            return;
        }
        if (!player.hasPermission("belrevel.party.create")) {
            m.send(player, "no-permission");
            return;
        }
        // A limit of zero or less means no cap. Example: max 5 with 5 existing parties blocks
        // creation, while max 0 with 5 parties allows it.
        int max = plugin.getPartyManager().getMaxParties();
        if (max > 0 && plugin.getPartyManager().getPartyCount() >= max) {
            m.send(player, "party-create-limit");
            return;
        }

        player.closeInventory();
        player.sendMessage(m.prefix() + m.raw("party-prompt-name")
                + m.raw("prompt-cancel-hint"));
        beginPrompt(uuid, msg -> handlePartyNameInput(uuid, msg));
    }

    private void handlePartyNameInput(UUID uuid, String message) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        MessageUtil m = plugin.getMessageUtil();

        if (isCancel(message)) {
            player.sendMessage(m.prefix() + m.raw("party-prompt-cancelled"));
            new PartyMainMenu(plugin).open(player);
            return;
        }
        int maxLen = plugin.getPartyManager().getMaxNameLength();
        // Length is counted in chars on the trimmed text, so a line of only spaces arrives empty
        // and fails the blank check.
        if (message.isBlank() || message.length() > maxLen) {
            m.send(player, "party-invalid-name-length", "max", String.valueOf(maxLen));
            // retry the same prompt
            restartPartyName(player);
            return;
        }
        // Each failed check retries the name step through restartPartyName, so the tag step is
        // only reached with a name that passed both checks.
        if (plugin.getPartyManager().isNameTaken(message)) {
            m.send(player, "party-name-taken");
            restartPartyName(player);
            return;
        }
        // The accepted name is captured in the next handler's closure. Nothing is created until
        // the tag step succeeds.
        String name = message;
        int minT = plugin.getPartyManager().getMinTagLength();
        int maxT = plugin.getPartyManager().getMaxTagLength();
        player.sendMessage(m.prefix()
                + m.get("party-prompt-tag", "min", String.valueOf(minT), "max", String.valueOf(maxT))
                + m.raw("prompt-cancel-hint"));
        beginPrompt(uuid, msg -> handlePartyTagInput(uuid, name, msg));
    }

    private void restartPartyName(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        player.sendMessage(m.prefix() + m.raw("party-prompt-name")
                + m.raw("prompt-cancel-hint"));
        // Re-registers the name handler so the name is asked for again, with a fresh 60-second
        // timeout.
        beginPrompt(player.getUniqueId(), msg -> handlePartyNameInput(player.getUniqueId(), msg));
    }

    private void handlePartyTagInput(UUID uuid, String partyName, String message) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        MessageUtil m = plugin.getMessageUtil();

        if (isCancel(message)) {
            player.sendMessage(m.prefix() + m.raw("party-prompt-cancelled"));
            new PartyMainMenu(plugin).open(player);
            return;
        }
        int minT = plugin.getPartyManager().getMinTagLength();
        int maxT = plugin.getPartyManager().getMaxTagLength();
        // Both bounds are inclusive. Example: with min 2 and max 5, "AB" and "ABCDE" pass, while
        // "A" and "ABCDEF" fail and the tag prompt is repeated with the same party name.
        String tag = message.trim();
        if (tag.length() < minT || tag.length() > maxT) {
            m.send(player, "party-invalid-tag-length", "min", String.valueOf(minT), "max", String.valueOf(maxT));
            player.sendMessage(m.prefix()
                    + m.get("party-prompt-tag", "min", String.valueOf(minT), "max", String.valueOf(maxT))
                    + m.raw("prompt-cancel-hint"));
            beginPrompt(uuid, msg -> handlePartyTagInput(uuid, partyName, msg));
            return;
        }
        // A taken tag repeats only the tag prompt; the name chosen earlier is kept.
        if (plugin.getPartyManager().isTagTaken(tag)) {
            m.send(player, "party-tag-taken");
            player.sendMessage(m.prefix()
                    + m.get("party-prompt-tag", "min", String.valueOf(minT), "max", String.valueOf(maxT))
                    + m.raw("prompt-cancel-hint"));
            beginPrompt(uuid, msg -> handlePartyTagInput(uuid, partyName, msg));
            return;
        }

        // Charge the optional creation cost
        double charged = 0;
        // A cost applies only when it is enabled and an economy is available. Otherwise creation
        // is free and charged stays 0.
        if (plugin.getPartyManager().isCostEnabled() && plugin.getEconomyHook().isAvailable()) {
            double cost = plugin.getPartyManager().getCostAmount();
            // The balance is checked first, and a withdraw that still reports failure is handled
            // the same way. In both cases no party is created and no money was taken.
            if (!plugin.getEconomyHook().has(player, cost)) {
                m.send(player, "party-not-enough-money", "cost", plugin.getEconomyHook().format(cost));
                new PartyMainMenu(plugin).open(player);
                return;
            }
            if (!plugin.getEconomyHook().withdraw(player, cost)) {
                m.send(player, "party-not-enough-money", "cost", plugin.getEconomyHook().format(cost));
                new PartyMainMenu(plugin).open(player);
                return;
            }
            // The amount is remembered so it can be paid back if createParty returns null below;
            // if nothing was charged, nothing is deposited.
            charged = cost;
            m.send(player, "party-cost-charged", "cost", plugin.getEconomyHook().format(cost));
        }

        // The new party gets white as its colour, two empty strings and a white banner, and the
        // typing player is passed by id and name. On success the player is taken to PartyEditMenu
        // for the new party.
        Party party = plugin.getPartyManager().createParty(partyName, tag,
                ChatColor.WHITE, "", "",
                Material.WHITE_BANNER, uuid, player.getName());
        if (party == null) {
            // Creation failed (e.g. the name was taken meanwhile): refund the cost
            if (charged > 0) plugin.getEconomyHook().deposit(player, charged);
            m.send(player, "party-name-taken");
            new PartyMainMenu(plugin).open(player);
            return;
        }
        m.send(player, "party-created", "name", partyName);
        new PartyEditMenu(plugin, party).open(player);
    }

    // ---------------------------------------------------------------------
    // Party edit prompts
    // ---------------------------------------------------------------------

    /** Asks for a new value for the given party field. */
    public void startPartyFieldEdit(Player player, Party party, String field) {
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();
        // Unknown field names fall back to the name prompt text; the handler then matches no case
        // and changes nothing.
        String promptKey = switch (field) {
            case "name" -> "party-prompt-name";
            case "tag" -> "party-prompt-tag";
            case "description" -> "party-prompt-description";
            case "program" -> "party-prompt-program";
            default -> "party-prompt-name";
        };
        player.closeInventory();
        int minT = plugin.getPartyManager().getMinTagLength();
        int maxT = plugin.getPartyManager().getMaxTagLength();
        // The tag limits are passed to every prompt because the tag prompt text uses them.
        String prompt = m.get(promptKey, "min", String.valueOf(minT), "max", String.valueOf(maxT));
        player.sendMessage(m.prefix() + prompt + m.raw("prompt-cancel-hint"));
        // Only the party id is captured. The handler looks the party up again, so a party deleted
        // while the player types is detected.
        beginPrompt(uuid, msg -> handlePartyFieldEdit(uuid, party.getId(), field, msg));
    }

    private void handlePartyFieldEdit(UUID uuid, int partyId, String field, String message) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        MessageUtil m = plugin.getMessageUtil();
        Party party = plugin.getPartyManager().getPartyById(partyId);
        if (party == null) {
            m.send(player, "party-not-found");
            new PartyMainMenu(plugin).open(player);
            return;
        }
        // Cancel is checked after the lookup, so it can return to the edit menu of the party,
        // which is known to still exist.
        if (isCancel(message)) {
            player.sendMessage(m.prefix() + m.raw("party-prompt-cancelled"));
            new PartyEditMenu(plugin, party).open(player);
            return;
        }
        // An invalid value only sends its error and breaks out of the switch. Unlike creation
        // there is no retry prompt, and the edit menu is reopened below for every outcome.
        switch (field) {
            case "name" -> {
                int maxLen = plugin.getPartyManager().getMaxNameLength();
                if (message.isBlank() || message.length() > maxLen) {
                    m.send(player, "party-invalid-name-length", "max", String.valueOf(maxLen));
                    break;
                }
                // The party's own current name is exempt, compared ignoring case, so a party can
                // keep its name or change only its letter case, for example from "Blue" to "BLUE".
                if (plugin.getPartyManager().isNameTaken(message) && !message.equalsIgnoreCase(party.getName())) {
                    m.send(player, "party-name-taken");
                    break;
                }
                plugin.getPartyManager().setName(party, message);
            }
            case "tag" -> {
                int minT = plugin.getPartyManager().getMinTagLength();
                int maxT = plugin.getPartyManager().getMaxTagLength();
                String tag = message.trim();
                if (tag.length() < minT || tag.length() > maxT) {
                    m.send(player, "party-invalid-tag-length", "min", String.valueOf(minT), "max", String.valueOf(maxT));
                    break;
                }
                // The party's current tag gets the same exemption, and the length bounds are
                // inclusive as in creation.
                if (plugin.getPartyManager().isTagTaken(tag) && !tag.equalsIgnoreCase(party.getTag())) {
                    m.send(player, "party-tag-taken");
                    break;
                }
                plugin.getPartyManager().setTag(party, tag);
            }
            case "description" -> {
                int maxLen = plugin.getPartyManager().getMaxDescriptionLength();
                // Only an upper bound applies, so an empty description is accepted.
                if (message.length() > maxLen) {
                    m.send(player, "party-invalid-description-length", "max", String.valueOf(maxLen));
                    break;
                }
                plugin.getPartyManager().setDescription(party, message);
            }
            // The program text is stored without any check.
            case "program" -> plugin.getPartyManager().setProgram(party, message);
            default -> {
            }
        }
        // The party is fetched again by id, so the reopened menu shows the change just made.
        new PartyEditMenu(plugin, plugin.getPartyManager().getPartyById(partyId)).open(player);
    }

    // ---------------------------------------------------------------------
    // Candidate campaign prompts (intended office + program fields)
    // ---------------------------------------------------------------------

    /** Asks for a candidate's intended office or a program text; returns to {@link MyCampaignMenu}. */
    public void startCandidateFieldEdit(Player player, Election election, String field,
                                        Consumer<Player> returnAction) {
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();
        // Unrecognised field names get the office prompt, and the handler then stores nothing for
        // them.
        String promptKey = switch (field) {
            case "office" -> "campaign-prompt-office";
            case "title" -> "campaign-prompt-title";
            case "slogan" -> "campaign-prompt-slogan";
            case "text" -> "campaign-prompt-text";
            default -> "campaign-prompt-office";
        };
        player.closeInventory();
        player.sendMessage(m.prefix() + m.raw(promptKey) + m.raw("prompt-cancel-hint"));
        // The election is captured by id, and returnAction is passed through unchanged so
        // MyCampaignMenu can be rebuilt later with the same way back.
        beginPrompt(uuid, msg -> handleCandidateFieldEdit(uuid, election.getId(), field, msg, returnAction));
    }

    private void handleCandidateFieldEdit(UUID uuid, int electionId, String field,
                                          String message, Consumer<Player> returnAction) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        MessageUtil m = plugin.getMessageUtil();

        // Revalidate that the election still exists and the player is still a candidate
        Election election = null;
        // A linear search by id over all elections, since the election may have been removed while
        // the player was typing.
        for (Election e : plugin.getElectionManager().getAllElections()) {
            if (e.getId() == electionId) { election = e; break; }
        }
        // In this failure case and the next one, the input is dropped and no menu is reopened.
        // Both checks come before the cancel check.
        if (election == null) {
            m.send(player, "election-not-found", "name", "#" + electionId);
            return;
        }
        Candidate candidate = null;
        // The candidate is matched by the typing player's UUID, so players can only change their
        // own entry.
        for (Candidate c : election.getCandidates()) {
            if (c.getPlayerUuid().equals(uuid)) { candidate = c; break; }
        }
        if (candidate == null) {
            m.send(player, "gui-mycampaign-not-candidate");
            return;
        }

        if (isCancel(message)) {
            player.sendMessage(m.prefix() + m.raw("party-prompt-cancelled"));
            new MyCampaignMenu(plugin, election, returnAction).open(player);
            return;
        }

        switch (field) {
            case "office" -> {
                // The trimmed text is stored as typed; none of the four fields has a length or
                // content check.
                plugin.getElectionManager().setCandidateOffice(candidate, message);
                m.send(player, "campaign-office-set", "office", message);
            }
            case "title" -> {
                plugin.getElectionManager().setCandidateProgramTitle(candidate, message);
                m.send(player, "campaign-title-set");
            }
            case "slogan" -> {
                plugin.getElectionManager().setCandidateProgramSlogan(candidate, message);
                m.send(player, "campaign-slogan-set");
            }
            case "text" -> {
                plugin.getElectionManager().setCandidateProgramText(candidate, message);
                m.send(player, "campaign-text-set");
            }
            default -> {
            }
        }
        // The election is looked up again by name so the menu shows the updated data; if that
        // lookup returns null, the earlier object is used.
        Election refreshed = plugin.getElectionManager().getElection(election.getName());
        new MyCampaignMenu(plugin, refreshed != null ? refreshed : election, returnAction).open(player);
    }

    // ---------------------------------------------------------------------
    // Government value prompts (office name, permission group, deputy, impeach reason)
    // ---------------------------------------------------------------------

    /** Creates a new office from a typed name. */
    public void startOfficeName(Player player) {
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();
        player.closeInventory();
        player.sendMessage(m.prefix() + m.raw("gov-prompt-office-name") + m.raw("prompt-cancel-hint"));
        // The handler is inline, and m is the MessageUtil captured when the prompt started.
        beginPrompt(uuid, msg -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) return;
            if (isCancel(msg)) {
                p.sendMessage(m.prefix() + m.raw("party-prompt-cancelled"));
                new OfficeCreateMenu(plugin).open(p);
                return;
            }
            // The trimmed name is only checked for duplicates, then used for a new office together
            // with the icon name GOLDEN_HELMET, 0L and an empty string.
            String name = msg.trim();
            if (plugin.getGovernmentManager().isNameTaken(name)) {
                m.send(p, "gui-office-exists");
                new OfficeCreateMenu(plugin).open(p);
                return;
            }
            Office o = plugin.getGovernmentManager().createOffice(name, "GOLDEN_HELMET", 0L, "");
            // A null result sends a generic error and reopens no menu. On success the new office
            // opens in its edit menu.
            if (o == null) {
                m.send(p, "generic-error");
            } else {
                m.send(p, "gui-office-created", "name", name);
                new OfficeEditMenu(plugin, o).open(p);
            }
        });
    }

    /** Renames an existing office. */
    public void startOfficeRename(Player player, int officeId) {
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();
        player.closeInventory();
        player.sendMessage(m.prefix() + m.raw("gov-prompt-office-rename") + m.raw("prompt-cancel-hint"));
        beginPrompt(uuid, msg -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) return;
            // The office is fetched by id when the answer arrives, and if it was deleted in the
            // meantime the input is dropped without a message. The office prompts below follow the
            // same pattern.
            Office o = plugin.getGovernmentManager().getOffice(officeId);
            if (o == null) return;
            if (isCancel(msg)) {
                p.sendMessage(m.prefix() + m.raw("party-prompt-cancelled"));
                new OfficeEditMenu(plugin, o).open(p);
                return;
            }
            String name = msg.trim();
            // A taken name returns to the edit menu without renaming, and there is no retry
            // prompt.
            if (plugin.getGovernmentManager().isNameTaken(name)) {
                m.send(p, "gui-office-exists");
                new OfficeEditMenu(plugin, o).open(p);
                return;
            }
            plugin.getGovernmentManager().setName(o, name);
            m.send(p, "gov-office-renamed", "name", name);
            // The menu is reopened with the office fetched again, so it shows the new name.
            new OfficeEditMenu(plugin, plugin.getGovernmentManager().getOffice(officeId)).open(p);
        });
    }

    /** Sets the permission group of an office ("keine"/"none" clears it). */
    public void startOfficeGroup(Player player, int officeId) {
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();
        player.closeInventory();
        player.sendMessage(m.prefix() + m.raw("gov-prompt-group") + m.raw("prompt-cancel-hint"));
        beginPrompt(uuid, msg -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) return;
            Office o = plugin.getGovernmentManager().getOffice(officeId);
            if (o == null) return;
            if (isCancel(msg)) {
                p.sendMessage(m.prefix() + m.raw("party-prompt-cancelled"));
                new OfficeEditMenu(plugin, o).open(p);
                return;
            }
            String group = msg.trim();
            // Either word, in any letter case, stores an empty group. Any other text is stored as
            // the group name without checking that such a group exists.
            if (group.equalsIgnoreCase("keine") || group.equalsIgnoreCase("none")) {
                plugin.getGovernmentManager().setPermissionGroup(o, "");
                m.send(p, "gov-group-cleared");
            } else {
                plugin.getGovernmentManager().setPermissionGroup(o, group);
                m.send(p, "gov-group-set", "group", group);
            }
            new OfficeEditMenu(plugin, plugin.getGovernmentManager().getOffice(officeId)).open(p);
        });
    }

    /** Appoints a deputy by player name. */
    public void startDeputyName(Player player, int officeId) {
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();
        player.closeInventory();
        player.sendMessage(m.prefix() + m.raw("gov-prompt-deputy") + m.raw("prompt-cancel-hint"));
        beginPrompt(uuid, msg -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) return;
            Office o = plugin.getGovernmentManager().getOffice(officeId);
            if (o == null) return;
            if (isCancel(msg)) {
                p.sendMessage(m.prefix() + m.raw("party-prompt-cancelled"));
                new DeputyMenu(plugin, o).open(p);
                return;
            }
            String targetName = msg.trim();
            // Looking up a player by name is deprecated in the Bukkit API; it is used here to turn
            // the typed name into an OfflinePlayer.
            @SuppressWarnings("deprecation")
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            // A name that has never joined and is not online counts as not found, so unknown names
            // are never stored as deputies.
            if (target == null || (!target.hasPlayedBefore() && !target.isOnline())) {
                m.send(p, "gov-deputy-not-found");
                new DeputyMenu(plugin, o).open(p);
                return;
            }
            // The server's stored name is preferred because it can differ in letter case from what
            // was typed; the typed text is the fallback.
            String resolvedName = target.getName() != null ? target.getName() : targetName;
            plugin.getGovernmentManager().setDeputy(o, target.getUniqueId(), resolvedName);
            m.send(p, "gov-deputy-set", "player", resolvedName);
            new DeputyMenu(plugin, plugin.getGovernmentManager().getOffice(officeId)).open(p);
        });
    }

    /** Asks for an impeachment reason, then impeaches the office holder. */
    public void startImpeachReason(Player player, int officeId) {
        UUID uuid = player.getUniqueId();
        MessageUtil m = plugin.getMessageUtil();
        player.closeInventory();
        player.sendMessage(m.prefix() + m.raw("gov-prompt-impeach-reason") + m.raw("prompt-cancel-hint"));
        beginPrompt(uuid, msg -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) return;
            Office o = plugin.getGovernmentManager().getOffice(officeId);
            if (o == null) return;
            if (isCancel(msg)) {
                p.sendMessage(m.prefix() + m.raw("party-prompt-cancelled"));
                new OfficeDetailMenu(plugin, o).open(p);
                return;
            }
            // Vacancy is checked when the answer arrives, after cancel, because the holder may
            // have left the office while the player was typing.
            if (o.isVacant()) {
                m.send(p, "gov-office-vacant-action");
                new OfficeDetailMenu(plugin, o).open(p);
                return;
            }
            String reason = msg.trim();
            // These are read before impeach is called, so the broadcast names the office and
            // holder as they were at that moment.
            String officeName = o.getName();
            String holderName = o.getHolderName();
            plugin.getGovernmentManager().impeach(o, reason);
            m.send(p, "gov-impeached-done");
            // Broadcasts default to on when the config key is missing; the acting player gets the
            // confirmation either way.
            if (plugin.getConfig().getBoolean("government.broadcasts", true)) {
                Bukkit.broadcastMessage(m.prefix() + m.get("gov-impeached-broadcast",
                        "player", holderName,
                        "office", officeName));
            }
            new GovernmentMenu(plugin).open(p);
        });
    }
}
