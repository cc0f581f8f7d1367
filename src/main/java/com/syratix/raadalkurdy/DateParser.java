package com.syratix.raadalkurdy;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates found in RSS feeds: RFC 822 (with or without the weekday, a 2- or 4-digit year,
 * zone as +0000 or a name like GMT).
 */
public class DateParser {

    private static final String[] PATTERNS = {
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm:ss z"
    };

    private DateParser() {
    }

    /**
     * Returns null for null or text in none of the known forms.
     */
    public static Date parse(String text) {
        if(text == null) {
            return null;
        }
        // The weekday adds nothing and is often wrong in feeds; "yy" also reads a 4-digit year.
        text = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for(String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if((date != null) && (position.getIndex() == text.length())) {
                return date;
            }
        }
        return null;
    }
}
