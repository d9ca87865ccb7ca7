package com.elbetec.praxis_app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date formatting, parsing and arithmetic. A null date formats as "" and stays null through the
 * arithmetic; a null time zone means the device zone.
 */
public class DateHelper {

    public static final Locale locale_en_US_POSIX = new Locale("en", "US", "POSIX");
    public static final TimeZone timezone_UTC = TimeZone.getTimeZone("UTC");
    public static final TimeZone timezone_Berlin = TimeZone.getTimeZone("Europe/Berlin");

    /**
     * Timestamps of the account properties (settings): UTC with milliseconds, e.g.
     * "2024-05-01T08:15:00.123+0000", so that two saves within a second still compare in order.
     */
    private static final String TS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Device locale and zone.
     */
    public static String format(Date date, String pattern) {
        return format(date, pattern, Locale.getDefault(), TimeZone.getDefault());
    }

    public static String format(Date date, String pattern, Locale locale, TimeZone timeZone) {
        if (date == null) return "";
        return formatter(pattern, locale, timeZone).format(date);
    }

    /**
     * Null when the text is null or does not match the pattern.
     */
    public static Date parse(String text, String pattern, Locale locale, TimeZone timeZone) {
        if (text == null) return null;
        try {
            return formatter(pattern, locale, timeZone).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseAsTS(String text) {
        return parse(text, TS_PATTERN, locale_en_US_POSIX, timezone_UTC);
    }

    public static String formatAsTS(Date date) {
        return format(date, TS_PATTERN, locale_en_US_POSIX, timezone_UTC);
    }

    /**
     * b - a in the given unit, truncated; negative when b lies before a.
     */
    public static long getDateDiff(Date a, Date b, TimeUnit unit) {
        return unit.convert(b.getTime() - a.getTime(), TimeUnit.MILLISECONDS);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addSeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static SimpleDateFormat formatter(String pattern, Locale locale, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
        sdf.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        sdf.setLenient(false);
        return sdf;
    }
}
