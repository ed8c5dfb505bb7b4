package com.misarel.tsumtsum.heengine;

/**
 * JNI bridge. The native library must be loaded before PushTouchEvent is called.
 */
public class NativeAPI {

    // event_type: 1, touch began, 2, touch moved, 3, touch ended, 4, touch cancelled
    public static native int PushTouchEvent(int pointer_id, int event_type, int x, int y, long time, float weight);
}
