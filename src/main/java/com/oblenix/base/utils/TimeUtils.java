package com.oblenix.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    /**
     * The current time as "HH:mm".
     */
    public static String getHHMM() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    /**
     * A line's "HH:mm:ss" time shown as "HH:mm"; shorter texts are shown as they are.
     */
    public static String getHHMMHandTime(String time) {
        if (time == null || time.length() < 5) {
            return "" + time;
        }
        return time.substring(0, 5);
    }
}
