package cn.uc.paysdk.lib.logger;

import android.util.Log;

/**
 * SDK log lines: d for debug, a for action records, stat for statistics, w and e with an error
 * code.
 */
public class Logs {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void a(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void a(String tag, String action, String info) {
        Log.i(tag, action + ": " + info);
    }

    public static void stat(String tag, String action, String info) {
        Log.i(tag, "stat " + action + ": " + info);
    }

    public static void w(String tag, int code, String msg) {
        Log.w(tag, code + ": " + msg);
    }

    public static void e(String tag, int code, String msg) {
        Log.e(tag, code + ": " + msg);
    }
}
