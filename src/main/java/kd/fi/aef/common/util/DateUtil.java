package kd.fi.aef.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DateUtil {

    /** The date in the pattern; null for a null date. */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat per call, because instances are not safe to share across threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String getDateString(Date date, String pattern) {
        return format(date, pattern);
    }

    /** The text parsed with the pattern; null when the text is blank or does not fit. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing makes an out-of-range day or month fail instead of rolling into the
        // next month.
        format.setLenient(false);
        try {
            // parse(String) ignores any text left after the pattern matches.
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** "yyyy-MM", the period of the date. */
    public static String getShortStr(Date date) {
        return format(date, "yyyy-MM");
    }

    /** "yyyy-MM-dd". */
    public static String getTimeStr(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static Date getNextDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Adds one calendar day in the default time zone, rolling over month and year ends; date
        // must be non-null.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /**
     * Splits [start, end) at month starts: key = slice start (inclusive), value = slice end
     * (exclusive), in order. Empty when start is not before end.
     */
    public static Map<Date, Date> getIntervalTimeByMonth(Date start, Date end) {
        Map<Date, Date> slices = new LinkedHashMap<>(16);
        Date from = start;
        // Both start and end must be non-null.
        while (from.before(end)) {
            Calendar c = Calendar.getInstance();
            c.setTime(from);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Only the first slice can start mid-month. For example, from the 15th at 10:00 to the
            // 3rd two months later gives three slices: the 15th to the next 1st, a whole month,
            // then the 1st to the 3rd.
            c.add(Calendar.MONTH, 1);
            Date to = c.getTime().before(end) ? c.getTime() : end;
            slices.put(from, to);
            from = to;
        }
        return slices;
    }
}
