/*
 * Tests DateUtil parsing, formatting, next-day arithmetic and the splitting of a date range into
 * month slices.
 */
package kd.fi.aef.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DateUtilTest {

    private static Date day(String text) {
        return DateUtil.stringToDate(text, "yyyy-MM-dd");
    }

    @Test
    public void parsesAndFormats() {
        assertEquals("2023-12", DateUtil.getShortStr(DateUtil.stringToDate("202312", "yyyyMM")));
        // The next-day cases cover a year end and a leap day.
        assertEquals("2024-01-01", DateUtil.getTimeStr(DateUtil.getNextDate(day("2023-12-31"))));
        assertEquals("2024-03-01", DateUtil.getTimeStr(DateUtil.getNextDate(day("2024-02-29"))));
        // Unparsable or null text yields null rather than an exception.
        assertNull(DateUtil.stringToDate("not a date", "yyyy-MM-dd"));
        assertNull(DateUtil.stringToDate(null, "yyyy-MM-dd"));
    }

    @Test
    public void splitsByMonthAcrossYearEnd() {
        // The end is passed as the day after 2024-01-10, so the last slice ends at 2024-01-11.
        // Slices break on the first of each month, and the string check also fixes their order.
        Map<Date, Date> slices = DateUtil.getIntervalTimeByMonth(day("2023-11-15"), DateUtil.getNextDate(day("2024-01-10")));
        List<String> text = new ArrayList<>();
        slices.forEach((from, to) -> text.add(DateUtil.getTimeStr(from) + ".." + DateUtil.getTimeStr(to)));
        assertEquals("[2023-11-15..2023-12-01, 2023-12-01..2024-01-01, 2024-01-01..2024-01-11]", text.toString());
        // Equal start and end dates give no slice.
        assertEquals(0, DateUtil.getIntervalTimeByMonth(day("2024-01-10"), day("2024-01-10")).size());
    }
}
