// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import java.util.*;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.*;

/** Scoreboard mit Zielen, Einträgen und Punkten; {@link #sidebarLines()} zeigt die Seitenleiste. */
public class StandInScoreboard implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();

    @Override
    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        // The criteria argument is dropped here. Bukkit keeps it on the objective and reports it
        // from getCriteria.
        Obj objective = new Obj(displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(o -> o.slot == slot).findFirst().orElse(null);
    }

    /** "Sidebar: TITEL", dann die Einträge (höchste Punktzahl zuerst); leer ohne Seitenleiste. */
    public List<String> sidebarLines() {
        List<String> lines = new ArrayList<>();
        Obj o = (Obj) getObjective(DisplaySlot.SIDEBAR);
        if (o != null) {
            lines.add("Sidebar: " + ChatColor.stripColor(o.displayName));
            o.scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .forEach(e -> lines.add("  " + ChatColor.stripColor(e.getKey())));
        }
        return lines;
    }

    private final class Obj implements Objective {
        private final String displayName;
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private DisplaySlot slot;

        Obj(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            objectives.values().forEach(o -> o.slot = o.slot == slot ? null : o.slot);
            this.slot = slot;
        }

        @Override
        public Score getScore(String entry) {
            return score -> scores.put(entry, score);
        }
    }
}
