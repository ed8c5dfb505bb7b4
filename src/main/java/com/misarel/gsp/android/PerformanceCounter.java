package com.misarel.gsp.android;

import android.os.SystemClock;
import android.util.Log;

/**
 * Keeps time marks and logs, for each new one, the time since the previous mark.
 */
public class PerformanceCounter {
    private static final String TAG = "PerformanceCounter";
    private static final PerformanceCounter instance = new PerformanceCounter();

    private long lastMark = -1;

    public static PerformanceCounter getInstance() {
        return instance;
    }

    /**
     * Records a mark now. The first mark logs 0 ms.
     */
    public synchronized void add(String label) {
        long now = SystemClock.elapsedRealtime();
        long since = lastMark < 0 ? 0 : now - lastMark;
        lastMark = now;
        Log.d(TAG, label + " +" + since + "ms");
    }
}
