// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.*;

import org.bukkit.event.inventory.ClickType;

/**
 * Konsolenprogramm: {@code java -jar belrevel-standin-1.0.0-server.jar BelreVel.jar}. Datenordner ist der aktuelle
 * Ordner; Ticks (20/s) laufen auf dem Hauptthread, Eingabezeilen werden auf einem zweiten Thread gelesen.
 */
public final class StandInConsole {
    private static final String EOF = new String("<eof>");
    private static final String HELP = "Input: join NAME | quit NAME | op NAME | NAME: /cmd args | NAME: chat text"
            + " | /cmd args | click NAME SLOT [left|right|shift_left|shift_right] | tab NAME /cmd arg"
            + " | look NAME | money NAME AMOUNT | stop";

    private final StandInServer server;
    private final PrintStream out;

    private StandInConsole(StandInServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        if (args.length != 1) {
            out.println("Usage: java -jar belrevel-standin-1.0.0-server.jar path/to/Plugin.jar");
            System.exit(2);
        }
        StandInServer.setDefaultOutput(out::println);
        StandInServer server = StandInServer.start(new File("."), new File(args[0]));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (IOException e) {
                out.println("[Server] input: " + e);
            }
            input.add(EOF);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        new StandInConsole(server, out).run(input);
        server.stop();
        System.exit(0);
    }

    private void run(BlockingQueue<String> input) throws InterruptedException {
        long next = System.nanoTime();
        while (true) {
            String line = input.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == EOF) {
                return;
            }
            if (line != null) {
                if (!handle(line)) {
                    return;
                }
                continue;
            }
            server.tick(1);
            next += 50_000_000L;
            if (System.nanoTime() - next > 1_000_000_000L) {
                next = System.nanoTime();
            }
        }
    }

    /** Verarbeitet eine Eingabezeile; {@code false} bei {@code stop}. */
    private boolean handle(String raw) {
        String line = raw.replace("\r", "").stripLeading();
        if (line.isBlank()) {
            return true;
        }
        if (System.console() == null) {
            out.println("> " + line);
        }
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].endsWith(":") && w[0].length() > 1) {
                StandInPlayer p = online(w[0].substring(0, w[0].length() - 1));
                String text = line.substring(w[0].length()).stripLeading();
                if (p != null && text.startsWith("/")) {
                    server.command(p, text);
                } else if (p != null) {
                    server.chat(p, text);
                }
                return true;
            }
            if (line.startsWith("/")) {
                server.command(server.console(), line);
                return true;
            }
            switch (w[0].toLowerCase(Locale.ENGLISH)) {
                case "stop" -> {
                    return false;
                }
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(w[1]);
                case "op" -> server.op(w[1]);
                case "look" -> {
                    StandInPlayer p = known(w[1]);
                    if (p != null) {
                        out.println("[look " + p.getName() + "]");
                        server.describe(p).forEach(l -> out.println("  " + l));
                    }
                }
                case "money" -> server.setBalance(w[1], Double.parseDouble(w[2].replace(',', '.')));
                case "click" -> {
                    StandInPlayer p = online(w[1]);
                    ClickType type = w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ENGLISH)) : ClickType.LEFT;
                    if (p != null) {
                        server.click(p, Integer.parseInt(w[2]), type);
                    }
                }
                case "tab" -> {
                    StandInPlayer p = online(w[1]);
                    if (p != null) {
                        String rest = line.split("\\s+", 3).length < 3 ? "" : line.split("\\s+", 3)[2];
                        out.println("[tab] " + String.join(", ", server.tab(p, rest)));
                    }
                }
                default -> out.println(HELP);
            }
        } catch (RuntimeException e) {
            out.println("[Server] " + e + "\n" + HELP);
        }
        return true;
    }

    private StandInPlayer known(String name) {
        StandInPlayer p = server.player(name);
        if (p == null) {
            out.println("[Server] unknown player " + name);
        }
        return p;
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = known(name);
        if (p != null && !p.isOnline()) {
            out.println("[Server] " + name + " is not online (join " + name + ")");
            return null;
        }
        return p;
    }
}
