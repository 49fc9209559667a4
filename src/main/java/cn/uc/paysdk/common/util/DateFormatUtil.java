package cn.uc.paysdk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Formats the date with the pattern, or with yyyy-MM-dd HH:mm:ss when the pattern is empty.
     */
    public static String format(Date date, String pattern) {
        if (pattern == null || pattern.length() == 0) {
            pattern = DEFAULT_PATTERN;
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
