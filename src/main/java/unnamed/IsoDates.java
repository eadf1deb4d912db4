package unnamed;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ISO-8601 date-times as the API sends them, and the clock times the notices show.
public final class IsoDates {
    // Fractional seconds, which SimpleDateFormat cannot read at any length.
    private static final Pattern FRACTION = Pattern.compile("\\.(\\d+)");

    private IsoDates() {
    }

    /** The Date of "2026-12-16T09:00:00+03:00" or "...T06:00:00.000000Z"; null for null, "" or
     *  text that does not parse. */
    public static Date parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        long millis = 0;
        Matcher fraction = FRACTION.matcher(text);
        if (fraction.find()) {
            millis = Long.parseLong((fraction.group(1) + "00").substring(0, 3));
            text = text.substring(0, fraction.start()) + text.substring(fraction.end());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            return null;
        }
        return new Date(date.getTime() + millis);
    }

    /** The clock time of date in the IANA zone (the device's when none), in Arabic unless lang is
     *  "en". */
    public static String format(Date date, String timezone, String lang) {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT,
                "en".equals(lang) ? Locale.ENGLISH : new Locale("ar"));
        format.setTimeZone(timezone == null || timezone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
        return format.format(date);
    }
}
