/*
 * Stand-in for the maker's statistics library, which cannot be had here: it writes each tracked
 * event to the log.
 */
package cn.uc.stat.sdk.core.event.track;

import android.util.Log;

public class Tracker {

    public static void track(int event) {
        Log.i("Tracker", "track " + event);
    }
}
