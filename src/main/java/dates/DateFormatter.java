package dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Formats and parses dates by pattern; without a locale and zone, Locale.US and the device's zone.
 */
public class DateFormatter {

    public static final Locale LOCALE = Locale.US;
    public static final TimeZone ZONE = TimeZone.getTimeZone("UTC");

    private static SimpleDateFormat formatter(String pattern, Locale locale, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setTimeZone(zone);
        f.setLenient(false);
        return f;
    }

    public static String format(Date date, String pattern) {
        return format(date, pattern, LOCALE, TimeZone.getDefault());
    }

    public static String format(Date date, String pattern, Locale locale, TimeZone zone) {
        return formatter(pattern, locale, zone).format(date);
    }

    public static Date parse(String text, String pattern) {
        return parse(text, pattern, LOCALE, TimeZone.getDefault());
    }

    /**
     * The date, or null when the text is null or does not match.
     */
    public static Date parse(String text, String pattern, Locale locale, TimeZone zone) {
        if (text == null) {
            return null;
        }
        try {
            return formatter(pattern, locale, zone).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /**
     * Whole days from a to b, negative when b is earlier.
     */
    public static long daysBetween(Date a, Date b) {
        return TimeUnit.MILLISECONDS.toDays(b.getTime() - a.getTime());
    }
}
