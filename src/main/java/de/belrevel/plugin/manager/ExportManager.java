/*
 * Writes an election result record as a CSV or JSON text file under an "exports" folder inside the
 * plugin's data folder. exportRecord picks the format from elections-advanced.export-format and
 * falls back to CSV for any value other than "json". Both builders assemble the whole text in
 * memory, escape free-text values through their own helpers, then hand it to writeFile. File names
 * combine a sanitized election name with the record's timestamp, so exporting the same record
 * twice overwrites the earlier file. Write failures are logged and reported as a null return, not
 * thrown.
 */
package de.belrevel.plugin.manager;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.ElectionRecord;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Exportiert Wahlergebnisse nach CSV und JSON.
 */
public class ExportManager {

    private final BelreVelPlugin plugin;
    private final File exportDir;

    public ExportManager(final BelreVelPlugin plugin) {
        this.plugin = plugin;
        this.exportDir = new File(plugin.getDataFolder(), "exports");
        // A missing folder that cannot be created only logs a warning; construction still
        // succeeds, and later writes fail in writeFile with an IOException and return null.
        if (!exportDir.exists() && !exportDir.mkdirs()) {
            plugin.getLogger().warning("Konnte den Export-Ordner nicht erstellen: " + exportDir.getPath());
        }
    }

    public File getExportDir() { return exportDir; }

    /**
     * Exportiert ein ElectionRecord in das konfigurierte Format.
     * @return die geschriebene Datei oder null bei Fehler
     */
    public File exportRecord(final ElectionRecord record) {
        // Matching ignores case, so "JSON" selects JSON; any other value, such as "xml", yields
        // CSV.
        final String format = plugin.getConfig().getString("elections-advanced.export-format", "csv").toLowerCase();
        if (format.equals("json")) return exportJson(record);
        return exportCsv(record);
    }

    public File exportCsv(final ElectionRecord record) {
        final StringBuilder sb = new StringBuilder();
        // The file holds two tables: a one-row summary, a blank line, then one row per candidate.
        sb.append("election_name,election_date,winner,total_votes,rounds,runoff,postal\n");
        sb.append(csv(record.getElectionName())).append(",")
          .append(csv(formatDate(record.getElectionDate()))).append(",")
          .append(csv(record.getWinnerName())).append(",")
          .append(record.getTotalVotes()).append(",")
          .append(record.getRounds()).append(",")
          .append(record.hadRunoff() ? "ja" : "nein").append(",")
          .append(record.isPostalUsed() ? "ja" : "nein").append("\n\n");

        sb.append("rank,candidate,party,votes,percentage\n");
        // Rows follow the order of getEntries, and the rank column comes from each entry, not the
        // loop index. Locale.US forces a dot as decimal mark, e.g. 33.3333 becomes 33.33, so a
        // locale comma cannot split the field.
        for (final ElectionRecord.Entry e : record.getEntries()) {
            sb.append(e.getRank()).append(",")
              .append(csv(e.getPlayerName())).append(",")
              .append(csv(e.getPartyName())).append(",")
              .append(e.getVotes()).append(",")
              .append(String.format(Locale.US, "%.2f", e.getPercentage())).append("\n");
        }
        return writeFile(fileName(record, "csv"), sb.toString());
    }

    public File exportJson(final ElectionRecord record) {
        final StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"electionName\": \"").append(json(record.getElectionName())).append("\",\n");
        sb.append("  \"electionDate\": \"").append(json(formatDate(record.getElectionDate()))).append("\",\n");
        sb.append("  \"winner\": \"").append(json(record.getWinnerName())).append("\",\n");
        sb.append("  \"totalVotes\": ").append(record.getTotalVotes()).append(",\n");
        sb.append("  \"rounds\": ").append(record.getRounds()).append(",\n");
        sb.append("  \"runoff\": ").append(record.hadRunoff()).append(",\n");
        sb.append("  \"postal\": ").append(record.isPostalUsed()).append(",\n");
        sb.append("  \"results\": [\n");
        final List<ElectionRecord.Entry> entries = record.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            final ElectionRecord.Entry e = entries.get(i);
            sb.append("    {\n");
            sb.append("      \"rank\": ").append(e.getRank()).append(",\n");
            sb.append("      \"candidate\": \"").append(json(e.getPlayerName())).append("\",\n");
            sb.append("      \"party\": \"").append(json(e.getPartyName())).append("\",\n");
            sb.append("      \"votes\": ").append(e.getVotes()).append(",\n");
            sb.append("      \"percentage\": ").append(String.format(Locale.US, "%.2f", e.getPercentage())).append("\n");
            // Every object except the last gets a trailing comma; with three entries only the
            // third closes with a bare "}", keeping the array valid JSON.
            sb.append("    }").append(i < entries.size() - 1 ? "," : "").append("\n");
        }
        sb.append("  ]\n");
        sb.append("}\n");
        return writeFile(fileName(record, "json"), sb.toString());
    }

    private File writeFile(final String name, final String content) {
        final File file = new File(exportDir, name);
        try {
            // With no open options the file is created, or truncated if one with that name already
            // exists.
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            plugin.getLogger().info("Wahlergebnis exportiert: " + file.getName());
            return file;
        } catch (final IOException e) {
            plugin.getLogger().log(Level.WARNING, "Konnte Export nicht schreiben: " + name, e);
            return null;
        }
    }

    private String fileName(final ElectionRecord r, final String ext) {
        // Characters outside the class, such as spaces, slashes or umlauts, become underscores,
        // e.g. "Wahl 2/Runde" becomes "Wahl_2_Runde".
        final String safeName = r.getElectionName().replaceAll("[^a-zA-Z0-9-_]", "_");
        // An eight-digit date, a hyphen and a six-digit time in the JVM's default time zone, so
        // one election's exports sort chronologically.
        final String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(r.getElectionDate()));
        return safeName + "_" + stamp + "." + ext;
    }

    /**
     * Day.month.year hours:minutes in the default time zone; seconds are dropped.
     */
    private String formatDate(final long millis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(millis));
    }

    private String csv(final String value) {
        if (value == null) return "";
        // Null becomes an empty field. Only values containing a comma, quote or newline are
        // wrapped in quotes, with inner quotes doubled, e.g. say "hi" becomes "say ""hi""".
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private String json(final String value) {
        if (value == null) return "";
        // Backslashes are escaped first so those added for quotes and newlines are not doubled
        // again; e.g. a"b becomes a\"b. Null yields an empty quoted string.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
