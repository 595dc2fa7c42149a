package com.calravio.webtop.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil
{
    /**
     * The date as yyyy-MM-dd HH:mm:ss in the server's time zone, or "" for null.
     */
    public static String asString(Date a_date)
    {
        return a_date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(a_date);
    }
}
