/*
 * Checks DateFormatter's round trip: parsing a zoned timestamp, formatting it in the formatter's
 * zone, returning null for an invalid date or null input, and daysBetween undoing addDays.
 */
package dates;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Date;

public class DateFormatterTest {

    @Test
    public void parsesServerDatesAndFailsWithNull() {
        Date d = DateFormatter.parse("2024-05-01T10:15:00+0200", "yyyy-MM-dd'T'HH:mm:ssZZZ", DateFormatter.LOCALE, DateFormatter.ZONE);
        // 10:15 at +0200 prints as 08:15, so ZONE is at zero offset at that instant.
        assertEquals("2024-05-01 08:15", DateFormatter.format(d, "yyyy-MM-dd HH:mm", DateFormatter.LOCALE, DateFormatter.ZONE));
        assertNull(DateFormatter.parse("2024-13-45", "yyyy-MM-dd"));
        assertNull(DateFormatter.parse(null, "yyyy-MM-dd"));
        assertEquals(60, DateFormatter.daysBetween(d, DateFormatter.addDays(d, 60)));
    }
}
