package de.belrevel.plugin.util;

import de.belrevel.plugin.BelreVelPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Liefert alle Texte des Plugins in der eingestellten Sprache. Die Texte stehen
 * in {@code messages_<code>.yml} im Plugin-Jar, die gewaehlte Sprache steht in der
 * config.yml unter {@code language}. Platzhalter haben die Form {@code %name%},
 * Farbcodes werden mit {@code &} geschrieben, mehrzeilige Lore trennt {@code |}.
 */
public class MessageUtil {

    /** Sprachen, fuer die eine Sprachdatei im Jar liegt. */
    public static final List<String> AVAILABLE_LANGUAGES = List.of("de", "en");

    private static final String DEFAULT_LANGUAGE = "de";

    private final BelreVelPlugin plugin;
    private YamlConfiguration texts;

    public MessageUtil(BelreVelPlugin plugin) {
        this.plugin = plugin;
        load(plugin.getConfig().getString("language", DEFAULT_LANGUAGE));
    }

    /**
     * Wechselt die Sprache und speichert die Wahl in der config.yml.
     * Gibt {@code false} zurueck, wenn es die Sprache nicht gibt.
     */
    public boolean setLanguage(String code) {
        if (!AVAILABLE_LANGUAGES.contains(code)) return false;
        load(code);
        plugin.getConfig().set("language", code);
        plugin.saveConfig();
        return true;
    }

    /** Text zum Schluessel mit uebersetzten Farbcodes; ein unbekannter Schluessel kommt selbst zurueck. */
    public String raw(String key) {
        return color(text(key));
    }

    /**
     * Text zum Schluessel, in dem jedes {@code %name%} durch seinen Wert ersetzt ist.
     * Die Farbcodes werden erst nach dem Ersetzen uebersetzt, damit auch Werte wie
     * {@code &e} wirken.
     *
     * @param key          Schluessel
     * @param placeholders Paare aus Name und Wert
     */
    public String get(String key, String... placeholders) {
        String result = text(key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String value = placeholders[i + 1];
            result = result.replace("%" + placeholders[i] + "%", value != null ? value : "-");
        }
        return color(result);
    }

    /** Schickt Prefix und Text (siehe {@link #get}) an den Empfaenger. */
    public void send(CommandSender sender, String key, String... placeholders) {
        sender.sendMessage(prefix() + get(key, placeholders));
    }

    /** Prefix vor Chat-Nachrichten. */
    public String prefix() {
        return raw("prefix");
    }

    /** Mehrzeiliger Text als Lore-Zeilen, getrennt an {@code |}. */
    public String[] getLoreLines(String key) {
        return raw(key).split("\\|");
    }

    /** Uebersetzt {@code &}-Farbcodes. */
    public String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    private String text(String key) {
        String value = texts != null ? texts.getString(key) : null;
        return value != null ? value : key;
    }

    /** Laedt die Sprachdatei aus dem Jar; fehlt sie, bleiben nur die Schluessel. */
    private void load(String code) {
        String file = "messages_" + code + ".yml";
        InputStream in = plugin.getResource(file);
        if (in == null) {
            plugin.getLogger().warning("Sprachdatei " + file + " fehlt im Plugin.");
            texts = YamlConfiguration.loadConfiguration(new StringReader(""));
            return;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            texts = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Sprachdatei " + file + " konnte nicht gelesen werden.", e);
        }
    }
}
