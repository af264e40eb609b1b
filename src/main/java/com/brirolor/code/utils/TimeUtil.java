package com.brirolor.code.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server times are UTC strings "yyyy-MM-dd'T'HH:mm:ss'Z'"; display forms use the device time zone.
 */
public class TimeUtil {

    private TimeUtil() {}

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String dateToUTC(Date date) {
        return utcFormat().format(date);
    }

    /** null for a null or unreadable string. */
    public static Date utcStringToDate(String utc) {
        if (utc == null) {
            return null;
        }
        try {
            return utcFormat().parse(utc);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToMM_dd_HH_mm(Date date) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(date);
    }

    /** "" for a null date. */
    public static String dateToyyyy_MM_dd_HH_mm(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }
}
