package cloud.eltalio.kanikaracakuranmp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates feeds carry: RFC 822 (RSS pubDate, e.g. "Tue, 10 Jun 2003 04:00:00 GMT" or
 * "+0000", with or without the weekday and the seconds).
 */
final class DateParser {
    /**
     * Tried in this order, longest forms first. For parsing, z also reads numeric offsets such as
     * "+0000".
     */
    private static final String[] RFC_822_PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm z",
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
        return parseWith(RFC_822_PATTERNS, text);
    }

    /** The first pattern that reads the whole text decides; null when none does. */
    private static Date parseWith(String[] patterns, String text) {
        for (String pattern : patterns) {
            // A new format for each pattern and call, since SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict: out-of-range fields such as day 32 fail instead of rolling over into the
            // next month.
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A ParsePosition shows how far the parse got, so trailing text makes the pattern
            // fail.
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
