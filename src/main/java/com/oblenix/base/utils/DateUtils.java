package com.oblenix.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the records store them: days as "yyyy-MM-dd", moments as "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtils {
    private static final String DAY = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    public static String nowDayFormat() {
        return new SimpleDateFormat(DAY).format(new Date());
    }

    public static String nowFormat() {
        return new SimpleDateFormat(TIME).format(new Date());
    }

    /**
     * Returns null when the text is not "yyyy-MM-dd HH:mm:ss".
     */
    public static Date StringToDate(String time) {
        try {
            return new SimpleDateFormat(TIME).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "2024-05-06 07:08:09" gives "07:08".
     */
    public static String StringToDateToHHmm(String time) {
        return new SimpleDateFormat("HH:mm").format(StringToDate(time));
    }
}
