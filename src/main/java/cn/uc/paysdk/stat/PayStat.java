/*
 * Formats pay-step statistics as Logs.stat lines. report, reportError and reportTime use the
 * PayStat tag and write rs=Succ, rs=Fail with a code, or a time in ms. recordEvent uses the
 * caller's tag.
 */
package cn.uc.paysdk.stat;

import cn.uc.paysdk.lib.logger.Logs;

/**
 * Statistics of the pay steps, written to the log.
 */
public class PayStat {
    private static final String TAG = "PayStat";

    public static void report(String key) {
        Logs.stat(TAG, key, "rs=Succ");
    }

    public static void reportError(String key, String code) {
        Logs.stat(TAG, key, "rs=Fail&code=" + code);
    }

    public static void reportTime(String key, long ms) {
        Logs.stat(TAG, key, "time=" + ms);
    }

    public static void recordEvent(String tag, String category, String action, String label, boolean realtime) {
        Logs.stat(tag, action, "category=" + category + "&label=" + label + "&realtime=" + realtime);
    }
}
