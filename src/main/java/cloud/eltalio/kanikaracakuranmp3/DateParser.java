package cloud.eltalio.kanikaracakuranmp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates feeds carry: RFC 822 (RSS pubDate, e.g. "Tue, 10 Jun 2003 04:00:00 GMT" or
 * "+0000", with or without the weekday and the seconds) and ISO 8601 (e.g.
 * "2003-06-10T04:00:00Z", with an offset, with milliseconds, or a date only). ISO times without
 * an offset and bare dates are taken as UTC.
 */
final class DateParser {
    private static final String[] RFC_822_PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm z",
    };

    private static final String[] ISO_8601_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ssXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd'T'HH:mmXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date the text gives, or null when it is null, empty or in none of the formats. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.length() >= 10 && Character.isDigit(text.charAt(0)) && text.charAt(4) == '-') {
            return parseWith(ISO_8601_PATTERNS, text);
        }
        String rfc = normalizeRfc822Zone(text);
        Date date = parseWith(RFC_822_PATTERNS, rfc);
        int comma = rfc.indexOf(',');
        if (date == null && comma >= 0) {
            // A weekday that does not match the date fails the strict parse; the rest still counts.
            date = parseWith(RFC_822_PATTERNS, rfc.substring(comma + 1).trim());
        }
        return date;
    }

    /** RFC 822 allows "UT" and "Z" for UTC, which SimpleDateFormat does not read. */
    private static String normalizeRfc822Zone(String text) {
        if (text.endsWith(" UT") || text.endsWith(" Z")) {
            return text.substring(0, text.lastIndexOf(' ')) + " GMT";
        }
        return text;
    }

    /** The first pattern that reads the whole text decides; null when none does. */
    private static Date parseWith(String[] patterns, String text) {
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
