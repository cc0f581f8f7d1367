package com.syratix.raadalkurdy;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates found in RSS feeds: RFC 822 (with or without the weekday, zone as +0000 or a
 * name like GMT) and ISO 8601 (e.g. 2026-12-01T10:00:00Z).
 */
public class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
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
        text = text.trim();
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
