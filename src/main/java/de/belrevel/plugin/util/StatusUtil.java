package de.belrevel.plugin.util;

import de.belrevel.plugin.model.ElectionStatus;

/**
 * Zentralisiert Mapping von {@link ElectionStatus} auf Chat-Farben und
 * sprachabhaengige Label.
 */
public final class StatusUtil {

    private StatusUtil() {}

    /**
     * Liefert das sprachabhaengige Label zum Status aus der MessageUtil.
     */
    public static String label(MessageUtil messages, ElectionStatus status) {
        // The key is "status-" plus the lowercased constant name, e.g. CAMPAIGN gives
        // "status-campaign".
        return messages.raw("status-" + status.name().toLowerCase());
    }

    /**
     * Liefert eine Chat-Farbe passend zum Status ({@link ElectionStatus}).
     */
    public static String color(ElectionStatus status) {
        // A switch expression without default must cover every constant, so a new ElectionStatus
        // fails to compile until it gets a colour here.
        return switch (status) {
            case PENDING -> "&e";
            case CAMPAIGN -> "&6";
            case ACTIVE -> "&a";
            case ENDED -> "&c";
        };
    }
}
