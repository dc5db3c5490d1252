/*
 * Holds fixed rules shared by the location code: a UUID pattern that accepts either letter case, a
 * check that a position fix is plausible and recent, and localized notification texts chosen by
 * language code.
 */
package dev.belvario.workspace;

import unnamed.TextPattern;
import unnamed.TextTriple;

public final class NativeLocationPolicy {
    public static final TextPattern uuidPattern = new TextPattern(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    );

    public static boolean isValidFix(
        double latitude,
        double longitude,
        double accuracy,
        long timestamp,
        long now
    ) {
        // Rejects NaN and infinite values
        if (!(Math.abs(latitude) <= Double.MAX_VALUE) || !(Math.abs(longitude) <= Double.MAX_VALUE)
            || !(Math.abs(accuracy) <= Double.MAX_VALUE)) return false;
        // Latitude must be within ±90 and longitude within ±180 degrees. Accuracy must be between
        // 0 and 100,000.
        if (latitude < -90.0 || latitude > 90.0) return false;
        if (longitude < -180.0 || longitude > 180.0) return false;
        if (accuracy < 0.0 || accuracy > 100000.0) return false;
        // The timestamp may be up to 10 s ahead of now and at most 45 s old. With now = 100,000,
        // that accepts 55,000 through 110,000.
        if (timestamp > now + 10000L) return false;
        return now - timestamp <= 45000L;
    }

    public static TextTriple notificationStrings(String language) {
        // Any value other than "en" or "de", including "sr", gets the default texts. A null
        // language throws, as a Java string switch does.
        return switch (language) {
            case "en" -> new TextTriple("Transport · Location", "Sharing while driving", "Stop");
            case "de" -> new TextTriple("Transport · Standort", "Standortfreigabe während der Fahrt", "Stopp");
            default -> new TextTriple("Transport · Lokacija", "Deljenje tokom vožnje", "Zaustavi");
        };
    }

    public static final class WriteGate {
        /**
         * Boxed so the value can be null until it is first set.
         */
        public Long lastWrite;
    }
}
