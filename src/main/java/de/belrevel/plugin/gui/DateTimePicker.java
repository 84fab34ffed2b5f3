/*
 * Lets a player assemble a date and time in a 27-slot inventory and hands the result, as epoch
 * milliseconds, to a confirm callback. The value is held in current. Clicking one of the five
 * field slots asks the GUI listener to collect a new number, which is meant to come back through
 * applyFieldValue before open is called again to redraw. Cancel and confirm close the inventory
 * and then run the matching callback supplied by the caller. promptKeyFor gives the message key of
 * the input prompt for each field.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Generischer Zeit-Picker (Jahr/Monat/Tag/Stunde/Minute). Ein Klick auf einen
 * Ziffernblock startet ueber den GUI-Listener die Eingabe des neuen Werts.
 */
public class DateTimePicker implements GUIHolder {

    public enum Field { YEAR, MONTH, DAY, HOUR, MINUTE }

    private static final int SLOT_YEAR = 2;
    private static final int SLOT_MONTH = 3;
    private static final int SLOT_DAY = 4;
    private static final int SLOT_HOUR = 5;
    private static final int SLOT_MINUTE = 6;
    private static final int SLOT_CANCEL = 18;
    private static final int SLOT_PREVIEW = 22;
    private static final int SLOT_CONFIRM = 26;

    /**
     * Used only for the preview item; the other menus here format dates with the configurable
     * date-format entry.
     */
    private static final DateTimeFormatter DISPLAY_FORMAT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private final BelreVelPlugin plugin;
    private final String titleKey;
    private final Consumer<Long> onConfirm;
    private final Runnable onCancel;
    private LocalDateTime current;
    private Inventory inventory;

    public DateTimePicker(BelreVelPlugin plugin, String titleKey, LocalDateTime initial,
                          Consumer<Long> onConfirm, Runnable onCancel) {
        this.plugin = plugin;
        this.titleKey = titleKey;
        // Seconds and nanoseconds are dropped because no field edits them. An initial 14:30:45
        // becomes 14:30:00, and since the with calls keep them at zero, the confirmed millis are
        // whole minutes.
        this.current = initial.withSecond(0).withNano(0);
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        // The inventory is created once and reused on later opens, so the same holder stays valid
        // while the player types a value. render then redraws every item from current.
        if (inventory == null) {
            inventory = Bukkit.createInventory(this, 27, messages.raw(titleKey));
        }
        render();
        player.openInventory(inventory);
    }

    private void render() {
        MessageUtil messages = plugin.getMessageUtil();
        // The year is shown unpadded, while the other four fields are padded to two digits; month
        // 3 shows as 03 and minute 5 as 05.
        inventory.setItem(SLOT_YEAR, field(String.valueOf(current.getYear()), messages.raw("gui-datetime-year")));
        inventory.setItem(SLOT_MONTH, field(String.format("%02d", current.getMonthValue()), messages.raw("gui-datetime-month")));
        inventory.setItem(SLOT_DAY, field(String.format("%02d", current.getDayOfMonth()), messages.raw("gui-datetime-day")));
        inventory.setItem(SLOT_HOUR, field(String.format("%02d", current.getHour()), messages.raw("gui-datetime-hour")));
        inventory.setItem(SLOT_MINUTE, field(String.format("%02d", current.getMinute()), messages.raw("gui-datetime-minute")));

        inventory.setItem(SLOT_CANCEL, ItemBuilder.of(Material.BARRIER)
                .name(messages.raw("gui-datetime-cancel"))
                .build());

        inventory.setItem(SLOT_PREVIEW, ItemBuilder.of(Material.CLOCK)
                .name(messages.get("gui-datetime-preview", "date", current.format(DISPLAY_FORMAT)))
                .build());

        inventory.setItem(SLOT_CONFIRM, ItemBuilder.of(Material.EMERALD)
                .name(messages.raw("gui-datetime-confirm"))
                .build());
    }

    private ItemStack field(String value, String fieldName) {
        MessageUtil messages = plugin.getMessageUtil();
        return ItemBuilder.of(Material.PAPER)
                .name("&e" + fieldName + ": &f" + value)
                .lore(messages.raw("gui-datetime-click-hint"))
                .build();
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        Field field = fieldForSlot(slot);
        if (field != null) {
            // A field click only starts the input through the GUI listener, passing this picker
            // and the field; current is not changed here.
            plugin.getGuiListener().startDateTimeFieldInput(player, this, field);
            return;
        }
        if (slot == SLOT_CANCEL) {
            player.closeInventory();
            onCancel.run();
            return;
        }
        if (slot == SLOT_CONFIRM) {
            player.closeInventory();
            // The local time is read in the server's default time zone. A local time that falls
            // into a daylight-saving gap is moved later by the length of the gap by atZone.
            long millis = current.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            onConfirm.accept(millis);
        }
    }

    private Field fieldForSlot(int slot) {
        return switch (slot) {
            case SLOT_YEAR -> Field.YEAR;
            case SLOT_MONTH -> Field.MONTH;
            case SLOT_DAY -> Field.DAY;
            case SLOT_HOUR -> Field.HOUR;
            case SLOT_MINUTE -> Field.MINUTE;
            // Any slot other than the five fields yields null, which lets onClick go on to the
            // cancel and confirm checks.
            default -> null;
        };
    }

    /**
     * Setzt den eingegebenen Wert fuer das Feld. Liefert {@code false}, wenn das
     * Datum dadurch ungueltig wuerde.
     */
    public boolean applyFieldValue(Field field, int value) {
        // Each with call returns a new value and throws DateTimeException for an out-of-range
        // number, such as hour 24, minute 60 or day 31 in April. current is assigned only after a
        // successful call, so a failed input leaves it unchanged. Month and year changes clamp the
        // day instead: 31 January with month 2 becomes 28 February in a non-leap year.
        try {
            LocalDateTime updated = switch (field) {
                case YEAR -> current.withYear(value);
                case MONTH -> current.withMonth(value);
                case DAY -> current.withDayOfMonth(value);
                case HOUR -> current.withHour(value);
                case MINUTE -> current.withMinute(value);
            };
            current = updated;
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }

    public static String promptKeyFor(Field field) {
        // The switch covers all five constants without a default, so adding a Field constant makes
        // this method, like applyFieldValue, need a new case.
        return switch (field) {
            case YEAR -> "prompt-datetime-year";
            case MONTH -> "prompt-datetime-month";
            case DAY -> "prompt-datetime-day";
            case HOUR -> "prompt-datetime-hour";
            case MINUTE -> "prompt-datetime-minute";
        };
    }

    public Inventory getInventory() {
        return inventory;
    }
}
