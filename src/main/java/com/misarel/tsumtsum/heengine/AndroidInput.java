/*
 * Forwards Android touch events to the native engine while a static switch is on. onTouchEvent
 * maps the masked action to the native event types 1 to 4 documented on NativeAPI.PushTouchEvent.
 * Down, up and cancel send only the pointer that changed, and moves send every pointer, each with
 * its id, coordinates cut to int, event time and pressure. The flag is volatile, so a change made
 * on one thread is seen by the thread that delivers touches.
 */
package com.misarel.tsumtsum.heengine;

import android.view.MotionEvent;

public class AndroidInput {
    static volatile boolean mUseAndroidInput = false;

    public static boolean getUseAndroidInput(){
        return mUseAndroidInput;
    }

    public static void setUseAndroidInput(boolean value){
        mUseAndroidInput = value;
    }

    public static void onTouchEvent(MotionEvent me) {
        // While the switch is off, nothing reaches native code; action kinds not listed below are
        // also dropped.
        if( !mUseAndroidInput ) {
            return;
        }

        switch (me.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            PushEvent(1, me);
            break;
        case MotionEvent.ACTION_MOVE:
            PushEventsWithHistory(2, me);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            PushEvent(3, me);
            break;
        case MotionEvent.ACTION_CANCEL:
            PushEvent(4, me);
            break;
        }
    }

    public static void PushEvent(int type, MotionEvent me) {
        long time = me.getEventTime();
        // getActionIndex picks the pointer that changed, so when a second finger goes down at
        // index 1, only that finger's id is sent.
        int actionIndex = me.getActionIndex();
        NativeAPI.PushTouchEvent(me.getPointerId(actionIndex), type,
                (int)me.getX(actionIndex), (int)me.getY(actionIndex),
                time, me.getPressure(actionIndex));
    }

    public static void PushEventsWithHistory(int type, MotionEvent me) {
        int historySize = me.getHistorySize();
        int pointerCount = me.getPointerCount();
        // Of the batched history, only the newest sample is sent, then the current one; with 3
        // history entries and 2 pointers, 4 native calls are made and entries 0 and 1 are skipped.
        if(historySize > 0) {
            // Every pointer in one sample shares that sample's timestamp.
            long time = me.getHistoricalEventTime(historySize - 1);
            for(int ptrIdx = 0; ptrIdx < pointerCount; ptrIdx++){
                NativeAPI.PushTouchEvent(me.getPointerId(ptrIdx), type,
                        (int) me.getHistoricalX(ptrIdx, historySize - 1),
                        (int) me.getHistoricalY(ptrIdx, historySize - 1),
                        time, me.getHistoricalPressure(ptrIdx, historySize - 1));
            }
        }
        long time = me.getEventTime();
        for(int ptrIdx = 0; ptrIdx < pointerCount; ptrIdx++){
            NativeAPI.PushTouchEvent(me.getPointerId(ptrIdx), type,
                    (int) me.getX(ptrIdx),
                    (int) me.getY(ptrIdx),
                    time, me.getPressure(ptrIdx));
        }
    }
}
